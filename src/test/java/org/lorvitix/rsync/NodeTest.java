/*
 * Runs the rsync node role in this JVM against an rsync super node that the launcher starts in a
 * child JVM, after an rsync daemon is up. The two temporary DBs start with one conflicting file, a
 * file on each side only and distinct revision files, so the tests can tell which way each copy
 * ran and what it left alone. The node's rsync is a logging wrapper whose log shows the order of
 * the runs.
 */
package org.lorvitix.rsync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lorvitix.rsync.Rsync.read;
import static org.lorvitix.rsync.Rsync.write;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorvitix.Launcher;

/**
 * The node in this JVM, the super node started by the launcher beside it.
 */
class NodeTest {

    @TempDir
    static Path dir;
    static Path superDb;
    static Path nodeDb;
    static Path superLog;
    static Path rsyncLog;
    static Process daemon;
    static Process superNode;

    @BeforeAll
    static void startBothRoles() throws Exception {
        daemon = Rsync.startDaemon();
        superDb = dir.resolve("super");
        nodeDb = dir.resolve("node");
        // The super node's Alpha/1 is dated in the past, older than the node's copy, whose content
        // the tests expect to reach the super node.
        Files.setLastModifiedTime(write(superDb.resolve("Alpha/1"), "old"), FileTime.fromMillis(1_600_000_000_000L));
        write(superDb.resolve("Alpha/2"), "two");
        write(superDb.resolve("revision"), "super revision");
        write(nodeDb.resolve("Alpha/1"), "new");
        write(nodeDb.resolve("Beta/3"), "three");
        write(nodeDb.resolve("revision"), "node revision");
        int superNodePort = Rsync.freePort();
        superLog = dir.resolve("super.log");
        superNode = Launcher.start(Rsync.settings(dir.resolve("super.properties"), superNodePort, superDb, 600), superLog, "rsync-supernode");
        // The node starts only once the super node logs its RPC server as started.
        Launcher.await(() -> Files.readString(superLog).contains("RPC server started"));
        // The node's rsync: a wrapper that fills stderr past a pipe's buffer and logs each run
        rsyncLog = Files.createFile(dir.resolve("rsync.log"));
        // The wrapper logs start with its second argument and end after the real rsync, and exits
        // with that rsync's status.
        Path rsync = Files.writeString(dir.resolve("rsync"), "#!/bin/sh\necho start $2 >> " + rsyncLog
                + "\nhead -c 70000 /dev/zero | tr '\\0' . >&2\n/usr/bin/rsync \"$@\"\nstatus=$?\necho end >> " + rsyncLog + "\nexit $status\n");
        rsync.toFile().setExecutable(true);
        Path settings = Rsync.settings(dir.resolve("node.properties"), superNodePort, nodeDb, 600);
        // Same settings as the super node's but the rsync path; set before the node's first
        // DBProperties read, as settings are read once per JVM.
        System.setProperty("lorvitix.properties", Files.writeString(settings, Files.readString(settings).replace("/usr/bin/rsync", rsync.toString())).toString());
        Node.startNodeReplicator();
    }

    @AfterAll
    static void stopBothRoles() throws Exception {
        Rsync.stop(superNode);
        Rsync.stop(daemon);
    }

    @Test
    void nodeRegistersAndGetsTheDBPathOfTheSuperNode() throws Exception {
        // The super node logs the new node with its DB path, trailing separator included, and its
        // address; Alpha/2, only on the super node, then reaches the node.
        Launcher.await(() -> Files.readString(superLog).contains("Add node"));
        String log = Files.readString(superLog);
        assertTrue(log.contains("nodeDBPath=" + nodeDb + File.separator), log);
        assertTrue(log.contains("nodeAddress=127.0.0.1"), log);
        Launcher.await(() -> "two".equals(read(nodeDb.resolve("Alpha/2"))));
    }

    @Test
    void scheduledReplicationCopiesTheSuperNodeDownThenTheNodeUp() throws Exception {
        Launcher.await(() -> "new".equals(read(superDb.resolve("Alpha/1"))));
        assertEquals("two", read(nodeDb.resolve("Alpha/2")));
        // Beta/3, which only the node had, is gone, and neither revision file was copied over.
        assertFalse(Files.exists(nodeDb.resolve("Beta/3")));
        assertEquals("node revision", read(nodeDb.resolve("revision")));
        assertEquals("super revision", read(superDb.resolve("revision")));
        // The first two runs, with --delete then --contimeout=5, each end before the next starts.
        Launcher.await(() -> Files.readString(rsyncLog).startsWith("start --delete\nend\nstart --contimeout=5\nend\n"));
    }

    @Test
    void replicationToSuperNodeCopiesTheNodeUpNow() throws Exception {
        Launcher.await(() -> "new".equals(read(superDb.resolve("Alpha/1"))));
        Thread.sleep(1000);
        Path file = write(nodeDb.resolve("Gamma/4"), "four");
        // The same file is pushed twice in a row; the log must then hold only whole start and end
        // pairs, at least three, so no runs overlapped.
        Node.getInstance().replicationToSuperNode(file.toFile(), "Gamma", 4, 1, 0);
        Node.getInstance().replicationToSuperNode(file.toFile(), "Gamma", 4, 1, 0);
        Launcher.await(() -> "four".equals(read(superDb.resolve("Gamma/4"))));
        // One rsync at a time
        Launcher.await(() -> Files.readString(rsyncLog).matches("(start [^\n]+\nend\n){3,}"));
    }
}
