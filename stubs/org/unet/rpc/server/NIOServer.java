/*
 * Stand-in for the org.unet.rpc library, which no registry serves: only what
 * the replicator calls. The server side: runs each Mediator it receives and
 * sends back the result.
 */
package org.unet.rpc.server;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.unet.rpc.Mediator;

public class NIOServer {

    private static final Logger LOG = Logger.getLogger(NIOServer.class.getName());
    private final InetSocketAddress address;
    private volatile boolean started = false;

    public NIOServer(String host, int port) {
        address = new InetSocketAddress(host, port);
    }

    public void setDebugLevel(Level level) {
        LOG.setLevel(level);
    }

    /**
     * Binds, then accepts on a background thread.
     */
    public void startServer() {
        try {
            ServerSocket serverSocket = new ServerSocket();
            serverSocket.bind(address);
            started = true;
            LOG.log(Level.INFO, "RPC server started on {0}", address);
            new Thread(() -> accept(serverSocket), "NIOServer " + address).start();
        } catch (IOException e) {
            LOG.log(Level.SEVERE, address.toString(), e);
        }
    }

    public boolean isStarted() {
        return started;
    }

    private void accept(ServerSocket serverSocket) {
        while (true) {
            try {
                Socket socket = serverSocket.accept();
                new Thread(() -> answer(socket)).start();
            } catch (IOException e) {
                LOG.log(Level.SEVERE, address.toString(), e);
                return;
            }
        }
    }

    private void answer(Socket socket) {
        try (socket) {
            Mediator mediator = (Mediator) new ObjectInputStream(socket.getInputStream()).readObject();
            LOG.log(Level.INFO, "Call {0}", mediator);
            Object result = mediator.invoke();
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeObject(result);
            out.flush();
        } catch (Exception e) {
            LOG.log(Level.WARNING, address.toString(), e);
        }
    }
}
