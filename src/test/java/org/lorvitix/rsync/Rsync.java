/*
 * Test helpers that start a local rsync daemon from rsyncd.conf in the working directory and write
 * node settings files. startDaemon returns only once the daemon accepts TCP on port 873, so
 * replication tests can rely on it; stop ends any process the helpers or Launcher started.
 */
package org.lorvitix.rsync;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.lorvitix.Launcher;

/**
 * The rsync daemon of rsyncd.conf, and settings files for the rsync roles.
 */
class Rsync {

    static Process startDaemon() throws Exception {
        Process daemon = new ProcessBuilder("/usr/bin/rsync", "--daemon", "--no-detach", "--config=rsyncd.conf").inheritIO().start();
        // The probe returns true only when a connection to port 873 succeeds, so while the daemon
        // is still starting each attempt gives false.
        Launcher.await(() -> {
            try (Socket socket = new Socket("127.0.0.1", 873)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        return daemon;
    }

    static void stop(Process process) throws InterruptedException {
        // Waiting after destroy makes sure the process has exited before the caller goes on, so
        // the next start can reuse its port.
        process.destroy();
        process.waitFor();
    }

    static Path settings(Path file, int superNodePort, Path db, int heartbeat) throws IOException {
        // The node port is freshly picked on each call, and pathToDB ends with the separator, so
        // /tmp/x/super becomes /tmp/x/super/.
        return Files.writeString(file, "superNodeHost=127.0.0.1\nsuperNodePort=" + superNodePort + "\nnodeHost=127.0.0.1\nnodePort="
                + freePort() + "\npathToDB=" + db + File.separator + "\nheartbeat=" + heartbeat
                + "\nrsyncModule=lorvitix\nrsyncPath=/usr/bin/rsync\nreplicationDeny=\n");
    }

    static int freePort() throws IOException {
        // Port 0 lets the system choose a free port; closing the socket releases it so the node
        // can bind it later.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static Path write(Path file, String content) throws IOException {
        // Missing parents are created, so a nested path such as Alpha/1 under a new database
        // folder can be written directly.
        Files.createDirectories(file.getParent());
        return Files.writeString(file, content);
    }

    static String read(Path file) throws IOException {
        // Null for an absent file lets await keep polling until replication has created it.
        return Files.exists(file) ? Files.readString(file) : null;
    }
}
