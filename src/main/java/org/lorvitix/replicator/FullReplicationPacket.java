/*
 * Serializable carrier for one class name plus a checksum and a socket address for each of a super
 * node and a node; getSerialData turns the whole packet into a byte array with Java serialization.
 */
package org.lorvitix.replicator;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.SocketAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FullReplicationPacket implements Serializable{
    
    private String className;
    private long superNodeCheckSum;
    private long nodeCheckSum;
    private SocketAddress superNodeAddress;
    private SocketAddress nodeAddress;
    
    
    /**
     * A fixed stream version, so bytes from getSerialData can still be read after field-compatible
     * changes to the class.
     */
    public static final long serialVersionUID = 1L;
    
    
    public long getSuperNodeCheckSum() {
        return superNodeCheckSum;
    }

    public void setSuperNodeCheckSum(long checkSum) {
        this.superNodeCheckSum = checkSum;
    }

    public long getNodeCheckSum() {
        return nodeCheckSum;
    }

    public void setNodeCheckSum(long nodeCheckSum) {
        this.nodeCheckSum = nodeCheckSum;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public SocketAddress getSuperNodeAddress() {
        return superNodeAddress;
    }

    public void setSuperNodeAddress(SocketAddress superNodeAddress) {
        this.superNodeAddress = superNodeAddress;
    }

    public SocketAddress getNodeAddress() {
        return nodeAddress;
    }

    public void setNodeAddress(SocketAddress nodeAddress) {
        this.nodeAddress = nodeAddress;
    }
    
    /**
     * Writes this packet, including both SocketAddress fields, into a fresh byte array; a field
     * value that cannot be serialized makes the write fail.
     */
    public byte[] getSerialData(){
        byte[] buf = null;
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos)) {
            oos.writeObject(this);
            oos.flush();
            baos.flush();
            buf = baos.toByteArray();
        } catch (Exception exception) {
            Logger.getGlobal().log(Level.SEVERE, null, exception);
        } finally{
            // Returning from finally yields null after a logged failure and also discards any
            // exception thrown in the try, so callers see only the null.
            return buf;
        }
    }
     
    @Override
    public String toString() {
        return "FullReplicationPacket{" + "className=" + className + ", superNodeCheckSum=" + superNodeCheckSum 
                + ", nodeCheckSum=" + nodeCheckSum + ", superNodeAddress=" + superNodeAddress + ", nodeAddress=" 
                + nodeAddress + '}';
    }
    
    
    
}
