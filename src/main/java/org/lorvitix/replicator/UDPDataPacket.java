/*
 * Serializable packet whose action code selects among an added, modified or deleted object, a
 * confirmation, a registration, an event, a checksum or a request from a node; id, revision,
 * timestamp, className and data describe the object. getSerailData serializes the whole packet to
 * bytes, the two factories build confirm and register packets, and an optional JSON event string
 * is capped at 1000 bytes.
 */
package org.lorvitix.replicator;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UDPDataPacket implements Serializable {
    
    private long marker;
    private int number;
    private int count;
    private int action;
    private long id;
    private long revision;
    private long timestamp;
    private long checkSum;
    private String className;
    private byte[] data;
    private SocketAddress serverSocketAddress;
    
    private boolean forceReplace = false;
    
    /**
     * Starts false and is set by isHasEvent once event is non-empty; no method sets it back to
     * false.
     */
    private boolean hasEvent = false;
    /**
     * Starts empty rather than null; setEvent can still store null, and getEvent then replaces it
     * with an empty string.
     */
    private String event = "";
    
    
    public static final long serialVersionUID = 1L;
    
    /**
     * Action codes stored in action; setAction accepts any int, so values outside 0 to 7 are not
     * rejected here.
     */
    public static final int ADD = 0;
    public static final int MODIFY = 1;
    public static final int DELETE = 2;
    
    public static final int CONFIRM = 3;
    public static final int REGISTER = 4;
    
    public static final int EVENT = 5;
    
    public static final int CHECKSUM = 6;
    public static final int REQUEST_FROM_NODE = 7;
    
    /**
     * Sets only action, so numeric fields stay 0 and className, data and serverSocketAddress stay
     * null.
     */
    public static UDPDataPacket newConfirmPacket() {
        UDPDataPacket pack = new UDPDataPacket();
        pack.setAction(CONFIRM);
        return pack;
    }
    
    /**
     * Stores the given address as given, null included, under action REGISTER.
     */
    public static UDPDataPacket newRegisterPacket(SocketAddress serverSocketAddress) {
        UDPDataPacket pack = new UDPDataPacket();
        pack.setAction(REGISTER);
        pack.setServerSocketAddress(serverSocketAddress);
        return pack;
    }

    public long getCheckSum() {
        return checkSum;
    }

    public void setCheckSum(long checkSum) {
        this.checkSum = checkSum;
    }    
    
    public String getEvent() {
        // Turns a stored null into an empty string, so this getter never returns null.
        if (this.event == null) this.event = "";
        return event;
    }

    /**Не более 1000 байт на json строку*/
    public void setEvent(String event) {
        // Size is measured with getBytes in the platform default charset, so the limit depends on
        // that charset; in UTF-8, for example, 400 Cyrillic characters are 800 bytes and are kept,
        // while 600 are 1200 bytes and are replaced by the fixed overflow text. Null passes
        // unchanged.
        if (event!= null && event.getBytes().length > 1000) event = "{eventType:jsonMessage, eventData:overflow}";
        this.event = event;
    }

    /**
     * Recomputes the flag from event on each call; once true it stays true, even if event is later
     * set to empty or null.
     */
    public boolean isHasEvent() {
        if (this.event != null && this.event.length() > 0) {
            this.hasEvent = true;
        }
        return hasEvent;
    }

    public boolean isForceReplace() {
        return forceReplace;
    }

    public void setForceReplace(boolean forceReplace) {
        this.forceReplace = forceReplace;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getMarker() {
        return marker;
    }

    public void setMarker(long marker) {
        this.marker = marker;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public long getRevision() {
        return revision;
    }

    public void setRevision(long revision) {
        this.revision = revision;
    }

    public SocketAddress getServerSocketAddress() {
        return serverSocketAddress;
    }

    public void setServerSocketAddress(SocketAddress serverSocketAddress) {
        this.serverSocketAddress = serverSocketAddress;
    }

    /**
     * Serializes the whole packet, including data, event and serverSocketAddress, into one byte
     * array; after a logged failure it returns null, because the return in finally replaces any
     * exception.
     */
    public byte[] getSerailData() {
        byte[] buf = null;
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos)) {
            oos.writeObject(this);
            oos.flush();
            baos.flush();
            buf = baos.toByteArray();
        } catch (Exception exception) {
            Logger.getGlobal().log(Level.SEVERE, null, exception);
        }finally{
            return buf;
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        // data prints as the array's identity string, not its bytes; checkSum, hasEvent and event
        // are left out.
        return "UDPDataPacket{" + "marker=" + marker + ", number=" + number + ", count=" + count 
                + ", action=" + action + ", id=" + id + ", revision=" + revision + ", timestamp=" 
                + timestamp + ", className=" + className + ", data=" + data + ", serverSocketAddress=" 
                + serverSocketAddress + ", forceReplace=" + forceReplace + '}';
    }

    /**
     * Compares every field except checkSum, hasEvent and event, with data compared by content, so
     * two packets that differ only in their event text are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final UDPDataPacket other = (UDPDataPacket) obj;
        if (this.marker != other.marker) {
            return false;
        }
        if (this.number != other.number) {
            return false;
        }
        if (this.count != other.count) {
            return false;
        }
        if (this.action != other.action) {
            return false;
        }
        if (this.id != other.id) {
            return false;
        }
        if (this.revision != other.revision) {
            return false;
        }
        if (this.timestamp != other.timestamp) {
            return false;
        }
        if (!Objects.equals(this.className, other.className)) {
            return false;
        }
        if (!Arrays.equals(this.data, other.data)) {
            return false;
        }
        if (!Objects.equals(this.serverSocketAddress, other.serverSocketAddress)) {
            return false;
        }
        if (this.forceReplace != other.forceReplace) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the same fields as equals with multiplier 79, so equal packets get equal hashes;
        // each long folds its two halves, so marker 1L<<32 gives (int)(0x100000001) = 1.
        int hash = 3;
        hash = 79 * hash + (int) (this.marker ^ (this.marker >>> 32));
        hash = 79 * hash + this.number;
        hash = 79 * hash + this.count;
        hash = 79 * hash + this.action;
        hash = 79 * hash + (int) (this.id ^ (this.id >>> 32));
        hash = 79 * hash + (int) (this.revision ^ (this.revision >>> 32));
        hash = 79 * hash + (int) (this.timestamp ^ (this.timestamp >>> 32));
        hash = 79 * hash + Objects.hashCode(this.className);
        hash = 79 * hash + Arrays.hashCode(this.data);
        hash = 79 * hash + Objects.hashCode(this.serverSocketAddress);
        hash = 79 * hash + (this.forceReplace ? 1 : 0);
        return hash;
    }

    
     
}
