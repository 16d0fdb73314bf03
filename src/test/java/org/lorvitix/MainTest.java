/*
 * Runs the launcher in a child JVM with an unknown role and checks that it exits with status 2 and
 * prints a usage line listing the three roles in order.
 */
package org.lorvitix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

    @Test
    void unknownRoleGivesUsageAndNonZeroExit(@TempDir Path dir) throws Exception {
        Path log = dir.resolve("log");
        assertEquals(2, Launcher.start(Path.of("lorvitix.properties"), log, "bogus").waitFor());
        String usage = Files.readString(log);
        assertTrue(usage.startsWith("Usage: java -jar lorvitix-replicator.jar supernode|rsync-supernode|rsync-node"), usage);
    }
}
