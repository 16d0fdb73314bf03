package org.lorvitix.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Settings of the replicator, read once from the file named by the system
 * property lorvitix.properties, else from lorvitix.properties in the working
 * directory.
 */
public class DBProperties {

    private static DBProperties self = null;
    private Properties properties = new Properties();

    private DBProperties() {
        String path = System.getProperty("lorvitix.properties", "lorvitix.properties");
        try (InputStream is = Files.newInputStream(Paths.get(path))) {
            properties.load(is);
        } catch (IOException e) {
            Logger.getGlobal().log(Level.SEVERE, path, e);
        }
    }

    public synchronized static DBProperties getInstance() {
        if (self == null) {
            self = new DBProperties();
        }
        return self;
    }

    public String getSuperNodeHost() {
        return properties.getProperty("superNodeHost");
    }

    public int getSuperNodePort() {
        return Integer.parseInt(properties.getProperty("superNodePort"));
    }

    public String getNodeHost() {
        return properties.getProperty("nodeHost");
    }

    public int getNodePort() {
        return Integer.parseInt(properties.getProperty("nodePort"));
    }

    /**
     * Absolute DB folder, ending with the separator.
     */
    public String getPathToDB() {
        return properties.getProperty("pathToDB");
    }

    /**
     * Seconds between two replications.
     */
    public int getHeartbeat() {
        return Integer.parseInt(properties.getProperty("heartbeat"));
    }

    public String getRsyncModule() {
        return properties.getProperty("rsyncModule");
    }

    public String getRsyncPath() {
        return properties.getProperty("rsyncPath");
    }

    /**
     * Class folders left out of replication, comma-separated in the file.
     */
    public String[] getReplicationDeny() {
        String deny = properties.getProperty("replicationDeny", "").trim();
        return deny.isEmpty() ? new String[0] : deny.split("\\s*,\\s*");
    }
}
