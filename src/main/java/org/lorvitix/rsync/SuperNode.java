/*
 * Runs the super node side of replication. startSuperNodeReplicator creates the single instance
 * and starts an RPC server on the super node's host and port, where nodes register via
 * ReplicationHandler.addNode. circuitReplication starts one thread per registered node, each
 * pushing this database to that node's rsync module. blockList holds the addresses with a push in
 * progress, so each address gets at most one push at a time.
 */
package org.lorvitix.rsync;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.lorvitix.core.DBProperties;
import org.unet.rpc.server.NIOServer;

public class SuperNode {

    private static SuperNode self = null;
    private DBProperties dbProp;
    /**
     * Registered node maps. Set equality compares map contents, so a node registering again with
     * identical info is not added twice.
     */
    private CopyOnWriteArraySet<Map<String, Object>> nodeSet = new CopyOnWriteArraySet<>();
    /**
     * Keyed by nodeAddress only, so registrations that share a host but differ in port block each
     * other.
     */
    private CopyOnWriteArrayList<String> blockList = new CopyOnWriteArrayList<>();

    private SuperNode() {
        dbProp = DBProperties.getInstance();
    }

    public static SuperNode getInstance() {
        if (self == null) {
            self = new SuperNode();
        }
        return self;
    }

    /**
     * The server only starts if no instance exists yet; an earlier getInstance call, such as one
     * made through addNode, stops it from starting.
     */
    public static void startSuperNodeReplicator() {
        if (self == null) {
            self = new SuperNode();
            self.startServer();
        }
    }

    private void startServer() {
        dbProp = DBProperties.getInstance();
        NIOServer nioServer = new NIOServer(dbProp.getSuperNodeHost(), dbProp.getSuperNodePort());
        nioServer.startServer();
    }

    /**
     * Returns this super node's own database path even when the map was already registered; Node
     * appends it to the rsync module name on both pull and push.
     */
    public String addNode(Map<String, Object> nodeInfo) {
        boolean success = nodeSet.add(nodeInfo);
        Logger.getGlobal().log(Level.INFO, "Add node {0} is {1}", new Object[]{nodeInfo, success});
        return dbProp.getPathToDB();
    }

    /**
     * Ring replication without topology check
     */
    public void circuitReplication(File file, String className, long id, long revision, int action) {
        Logger.getGlobal().log(Level.INFO, "Start circuit replication");
        // The copy-on-write iterator walks a snapshot, so nodes registered during the loop wait
        // for the next call.
        for (Map<String, Object> m : nodeSet) {
            Logger.getGlobal().log(Level.INFO, "Execute replication for node {0}", m);
            new Thread(replicator(m)).start();
        }
    }

    private Runnable replicator(final Map<String, Object> nodeInfo) {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                try {
                    // Skip nodes that are already being replicated, else block the node while replicating
                    if (!blockList.addIfAbsent("" + nodeInfo.get("nodeAddress"))) {
                        return;
                    }
                    replication(nodeInfo);
                } catch (Exception e) {
                    // Releases the address if replication throws anything other than the I/O and
                    // interrupt errors it handles itself.
                    blockList.remove("" + nodeInfo.get("nodeAddress"));
                    Logger.getGlobal().log(Level.WARNING, null, e);
                }
            }
        };
        return r;
    }

    private void replication(Map<String, Object> nodeInfo) {
        Process proc = null;
        try {
            // Temp dir for rsync is the parent directory of the database
            Path tmpPath = Paths.get(dbProp.getPathToDB()).toAbsolutePath().getParent();
            // "--" ends the options, so the following arguments are read as paths. --delete
            // removes files on the node that this database lacks. The target joins address, module
            // and path with no separator, e.g. "n1", "m" and "/db" give "n1::m/db".
            String[] cmd = new String[]{dbProp.getRsyncPath(), "-rvutp", "--delete", "--exclude=lastestid", "--exclude=revision", "--contimeout=5", "--temp-dir=" + tmpPath, "--", dbProp.getPathToDB(), nodeInfo.get("nodeAddress") + "::" + dbProp.getRsyncModule() + nodeInfo.get("nodeDBPath")};

            // Execute the command, its errors merged into its standard output
            proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();

            // Getting the standard output with the errors, and displaying it
            InputStream stdout = proc.getInputStream();
            InputStreamReader isrStd = new InputStreamReader(stdout);
            BufferedReader brStd = new BufferedReader(isrStd);

            // Storing the program's output
            String val = null;
            // Log the output and the error
            while ((val = brStd.readLine()) != null) {
                Logger.getGlobal().log(Level.INFO, val);
            }

            // Wait for the call to complete, and store the value returned by the call
            int exitVal = proc.waitFor();

            // Release the node from the block list
            blockList.remove("" + nodeInfo.get("nodeAddress"));

            // A non-zero exit is only logged, with the command; the node was already released
            // above, so it can be retried next call.
            if (exitVal != 0) {
                Logger.getGlobal().log(Level.INFO, "Replication complite with status {0} {1}", new Object[]{exitVal, Arrays.toString(cmd)});
            } else {
                Logger.getGlobal().log(Level.INFO, "Replication complite with status {0}", exitVal);
            }

        } catch (IOException | InterruptedException e) {
            // Release the node from the block list
            blockList.remove("" + nodeInfo.get("nodeAddress"));
            Logger.getGlobal().log(Level.WARNING, null, e);
        }
    }
}
