/*
 * Runs a node's side of rsync replication with a super node. startNodeReplicator creates the
 * single instance, starts an RPC server on the node's host and port, then registers the node
 * through a remote ReplicationHandler.addNode call. The path that call returns becomes
 * superNodeDBPath and starts a repeating task. On each heartbeat the task pulls the super node's
 * database into the local one, then pushes local files back. replicationToSuperNode pushes on
 * demand. Every rsync run goes through replicator, whose isReplicatorBusy flag lets only one
 * process run at a time; a request made while busy is skipped, not queued.
 */
package org.lorvitix.rsync;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.lorvitix.core.DBProperties;
import org.unet.rpc.JRPC;
import org.unet.rpc.Mediator;
import org.unet.rpc.server.NIOServer;

public class Node {

    /**
     * Shared instance, created lazily by whichever of startNodeReplicator or getInstance runs
     * first.
     */
    private static Node self = null;
    private InetSocketAddress superNodeAddress;
    private DBProperties dbProp;
    /**
     * True while an rsync process runs. replicator claims it with compareAndSet and clears it when
     * the process ends.
     */
    private AtomicBoolean isReplicatorBusy = new AtomicBoolean(false);
    /**
     * Remote database path received at registration. While it is null, no scheduled task exists
     * and replicationToSuperNode does nothing.
     */
    private String superNodeDBPath = null;

    private Node() {
        dbProp = DBProperties.getInstance();
        superNodeAddress = new InetSocketAddress(dbProp.getSuperNodeHost(), dbProp.getSuperNodePort());
    }

    /**
     * The server only starts if no instance exists yet. If getInstance ran first, this call does
     * nothing, so it must come first for the node to register.
     */
    public static void startNodeReplicator() {
        if (self == null) {
            self = new Node();
            self.startServer();
        }
    }

    public static Node getInstance() {
        if (self == null) {
            self = new Node();
        }
        return self;
    }

    private void startServer() {
        NIOServer nioServer = new NIOServer(dbProp.getNodeHost(), dbProp.getNodePort());
        Logger.getGlobal().log(Level.INFO, "{0} {1}", new Object[]{dbProp.getNodeHost(), dbProp.getNodePort()});
        nioServer.setDebugLevel(Level.INFO);
        nioServer.startServer();
        // Polls every 100000000 ns (0.1 s) until the server reports that it has started, so the
        // super node is only contacted once this node can accept calls.
        while (!nioServer.isStarted()) {
            Logger.getGlobal().info("Wait while server started...");
            LockSupport.parkNanos(100000000);
        }
        // SuperNode reads the keys nodeAddress and nodeDBPath from this map to build its push
        // target, so these key names must match there.
        Map<String, Object> nodeInfo = new HashMap<>();
        nodeInfo.put("nodeAddress", dbProp.getNodeHost());
        nodeInfo.put("nodePort", dbProp.getNodePort());
        nodeInfo.put("nodeDBPath", dbProp.getPathToDB());
        Mediator mediator = new Mediator(ReplicationHandler.class.getName(), "addNode", new Object[]{nodeInfo});
        Object obj = JRPC.getResult(JRPC.newClientAddress(dbProp.getNodeHost()), superNodeAddress, mediator, 5);
        // A null result leaves superNodeDBPath null, so replication never starts for this process.
        if (obj != null) {
            // Set destination folder...
            superNodeDBPath = "" + obj;
            runScheduledReplication();
        }
        Logger.getGlobal().log(Level.FINE, Objects.toString(obj));
    }

    private void runScheduledReplication() {
        // Runs at once (delay 0), then waits heartbeat seconds after each run ends before starting
        // the next, so runs from this executor never overlap.
        Executors.newSingleThreadScheduledExecutor()
                .scheduleWithFixedDelay(
                        scheduledReplication(),
                        0, dbProp.getHeartbeat(),
                        TimeUnit.SECONDS);
    }

    private Runnable scheduledReplication() {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                // Catching every Exception keeps one failed run from stopping later scheduled
                // runs, since a scheduled task that throws is not run again.
                try {
                    Logger.getGlobal().log(Level.INFO, "Try start schedilled replication...");
                    // Check and replicate super node data to server.
                    if (!isReplicatorBusy.get()) {
                        // Temp dir for rsync is the parent directory of the database
                        Path tmpPath = Paths.get(dbProp.getPathToDB()).toAbsolutePath().getParent();
                        // Pull: super node module plus path into the local database. --delete
                        // removes local files absent on the super node, and lastestid and revision
                        // files are never transferred. Module and path are joined with no
                        // separator, e.g. module "m" and path "/db" give "host::m/db".
                        String[] cmd = new String[]{dbProp.getRsyncPath(), "-rvutp", "--delete", "--contimeout=5", "--exclude=lastestid", "--exclude=revision", "--temp-dir=" + tmpPath, dbProp.getSuperNodeHost() + "::" + dbProp.getRsyncModule() + superNodeDBPath, dbProp.getPathToDB()};
                        replicator(cmd);
                    } else {
                        Logger.getGlobal().log(Level.INFO, "Replicator is busy.");
                    }
                    // Check and replicate server data to super node.
                    if (!isReplicatorBusy.get()) {
                        Path tmpPath = Paths.get(dbProp.getPathToDB()).toAbsolutePath().getParent();
                        // Push: the same two ends reversed, without --delete, so files missing
                        // locally are left on the super node. -u skips files that are newer on the
                        // receiving side.
                        String[] cmd = new String[]{dbProp.getRsyncPath(), "-rvutp", "--contimeout=5", "--exclude=lastestid", "--exclude=revision", "--temp-dir=" + tmpPath, dbProp.getPathToDB(), dbProp.getSuperNodeHost() + "::" + dbProp.getRsyncModule() + superNodeDBPath};
                        replicator(cmd);
                    } else {
                        Logger.getGlobal().log(Level.INFO, "Replicator is busy.");
                    }
                } catch (Exception e) {
                    Logger.getGlobal().log(Level.WARNING, null, e);
                }
            }
        };
        return r;
    }

    /**
     * Pushes the whole local database in a new thread. The busy check here is only a quick skip;
     * replicator repeats it atomically.
     */
    public void replicationToSuperNode(File file, String className, long id, long revision, int action) {
        if (!isReplicatorBusy.get() && superNodeDBPath != null) {
            // Temp dir for rsync is the parent directory of the database
            Path tmpPath = Paths.get(dbProp.getPathToDB()).toAbsolutePath().getParent();
            String[] cmd = new String[]{dbProp.getRsyncPath(), "-rvutp", "--contimeout=5", "--exclude=lastestid", "--exclude=revision", "--temp-dir=" + tmpPath, dbProp.getPathToDB(), dbProp.getSuperNodeHost() + "::" + dbProp.getRsyncModule() + superNodeDBPath};
            new Thread(replication(cmd)).start();
        } else {
            Logger.getGlobal().log(Level.INFO, "Replicator is busy.");
        }
    }

    private Runnable replication(String[] cmd) {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                replicator(cmd);
            }
        };
        return r;
    }

    private void replicator(String[] cmd) {
        // The atomic claim lets exactly one caller proceed when the scheduled task and on-demand
        // threads race.
        if (!isReplicatorBusy.compareAndSet(false, true)) {
            Logger.getGlobal().log(Level.INFO, "Replicator is busy.");
            return;
        }

        Process proc = null;
        try {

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

            // A non-zero exit raises no error; it is only logged, with the full command.
            if (exitVal != 0) {
                Logger.getGlobal().log(Level.INFO, "Replication complite with status {0} {1}", new Object[]{exitVal, Arrays.toString(cmd)});
            } else {
                Logger.getGlobal().log(Level.INFO, "Replication complite with status {0}", exitVal);
            }

        } catch (IOException | InterruptedException e) {
            isReplicatorBusy.set(false);
            Logger.getGlobal().log(Level.WARNING, null, e);
        }
        // Also reached after the catch, so normal exits and I/O or interrupt failures all release
        // the flag.
        isReplicatorBusy.set(false);
    }

}
