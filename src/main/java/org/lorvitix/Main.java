/*
 * Validates the single role argument, makes sure the configured DB folder exists, then starts the
 * matching replicator role. A wrong argument count or an unknown name prints the usage and exits
 * with status 2.
 */
package org.lorvitix;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.lorvitix.core.DBProperties;
import org.lorvitix.replicator.UDPSuperNode;
import org.lorvitix.rsync.Node;
import org.lorvitix.rsync.SuperNode;

/**
 * Starts one role of the replicator.
 */
public class Main {

    public static void main(String[] args) {
        List<String> roles = Arrays.asList("supernode", "rsync-supernode", "rsync-node");
        if (args.length != 1 || !roles.contains(args[0])) {
            System.err.println("Usage: java -jar lorvitix-replicator.jar " + String.join("|", roles));
            System.exit(2);
        }
        // Runs before any role starts, so each role finds the DB folder in place.
        new File(DBProperties.getInstance().getPathToDB()).mkdirs();
        if (args[0].equals("supernode")) {
            UDPSuperNode.getInstance();
        } else if (args[0].equals("rsync-supernode")) {
            SuperNode.startSuperNodeReplicator();
        } else {
            Node.startNodeReplicator();
        }
    }
}
