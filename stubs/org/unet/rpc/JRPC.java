/*
 * Stand-in for the org.unet.rpc library, which no registry serves: only what
 * the replicator calls. The client side: sends a Mediator over TCP to an
 * NIOServer and returns the result.
 */
package org.unet.rpc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JRPC {

    /**
     * Local address for the client side, on any free port.
     */
    public static InetSocketAddress newClientAddress(String host) {
        return new InetSocketAddress(host, 0);
    }

    /**
     * Result of the call, or null on a failure or after timeout seconds.
     */
    public static Object getResult(InetSocketAddress clientAddress, InetSocketAddress serverAddress, Mediator mediator, int timeout) {
        try (Socket socket = new Socket()) {
            socket.bind(clientAddress);
            socket.connect(serverAddress, timeout * 1000);
            socket.setSoTimeout(timeout * 1000);
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeObject(mediator);
            out.flush();
            return new ObjectInputStream(socket.getInputStream()).readObject();
        } catch (IOException | ClassNotFoundException e) {
            Logger.getGlobal().log(Level.WARNING, "No result of " + mediator + " from " + serverAddress, e);
            return null;
        }
    }
}
