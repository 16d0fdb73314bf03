/*
 * Runs a super node inside this JVM and node processes started through Launcher, all using one
 * rsync daemon, and checks replication through node logs and copied files. Setup order matters:
 * the daemon starts first, the super database is seeded with Alpha/1, and lorvitix.properties is
 * set before startSuperNodeReplicator is called. The shared node gets the same super node port.
 * The second test starts a node whose super node port has nothing listening and checks that no
 * scheduled replication is logged.
 */
package org.lorvitix.rsync;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.lorvitix.rsync.Rsync.read;
import static org.lorvitix.rsync.Rsync.write;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorvitix.Launcher;

/**
 * The super node in this JVM, nodes started by the launcher beside it.
 */
class SuperNodeTest {

    @TempDir
    static Path dir;
    static Path superDb;
    static Path nodeDb;
    static Path nodeLog;
    static Process daemon;
    static Process node;

    @BeforeAll
    static void startBothRoles() throws Exception {
        daemon = Rsync.startDaemon();
        superDb = dir.resolve("super");
        nodeDb = dir.resolve("node");
        write(superDb.resolve("Alpha/1"), "one");
        int superNodePort = Rsync.freePort();
        System.setProperty("lorvitix.properties", Rsync.settings(dir.resolve("super.properties"), superNodePort, superDb, 600).toString());
        SuperNode.startSuperNodeReplicator();
        nodeLog = dir.resolve("node.log");
        node = Launcher.start(Rsync.settings(dir.resolve("node.properties"), superNodePort, nodeDb, 600), nodeLog, "rsync-node");
    }

    @AfterAll
    static void stopBothRoles() throws Exception {
        // The node is stopped before the daemon it replicates through.
        Rsync.stop(node);
        Rsync.stop(daemon);
    }

    @Test
    void circuitReplicationCopiesTheDBToEveryNode() throws Exception {
        // Splitting on the phrase gives 3 parts when it occurs twice with text after the last one;
        // split drops trailing empty parts, so a log ending with the phrase gives fewer.
        Launcher.await(() -> Files.readString(nodeLog).split("Replication complite").length == 3);
        Path file = write(superDb.resolve("Alpha/2"), "two");
        SuperNode.getInstance().circuitReplication(file.toFile(), "Alpha", 2, 1, 0);
        // read returns null until the file exists, so the check stays false until Alpha/2 has been
        // copied to the node.
        Launcher.await(() -> "two".equals(read(nodeDb.resolve("Alpha/2"))));
    }

    @Test
    void nodeWithoutSuperNodeSchedulesNoReplication() throws Exception {
        Path log = dir.resolve("alone.log");
        // A free port with nothing bound to it stands for an absent super node, and the heartbeat
        // is 1 instead of 600.
        Path settings = Rsync.settings(dir.resolve("alone.properties"), Rsync.freePort(), dir.resolve("alone"), 1);
        Process alone = Launcher.start(settings, log, "rsync-node");
        try {
            Launcher.await(() -> Files.readString(log).contains("RPC server started"));
            // The fixed pause gives the node time to log a scheduling message after its RPC server
            // starts, if it were going to.
            Thread.sleep(3000);
            assertFalse(Files.readString(log).contains("Try start schedilled replication"));
        } finally {
            Rsync.stop(alone);
        }
    }
}
