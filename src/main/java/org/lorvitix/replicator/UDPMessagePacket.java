/*
 * Serializable packet holding a marker, a number, a count and a byte payload; equals and hashCode
 * use all four fields, comparing the payload by content, and getSerailData turns the packet into
 * bytes with Java serialization.
 */
package org.lorvitix.replicator;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UDPMessagePacket implements Serializable {
        
    private long     marker;
    private int      number;
    private int      count;
    /**
     * setData stores the caller's array itself and getData returns it, so changing that array
     * later alters this packet and its hash.
     */
    private byte []  data;
    
    public static final long serialVersionUID = 1L;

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

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final UDPMessagePacket other = (UDPMessagePacket) obj;
        if (this.marker != other.marker) {
            return false;
        }
        if (this.number != other.number) {
            return false;
        }
        if (this.count != other.count) {
            return false;
        }
        if (!Arrays.equals(this.data, other.data)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Seed 7 with multiplier 67; marker folds its two 32-bit halves, and Arrays.hashCode gives
        // 0 for a null payload.
        int hash = 7;
        hash = 67 * hash + (int) (this.marker ^ (this.marker >>> 32));
        hash = 67 * hash + this.number;
        hash = 67 * hash + this.count;
        hash = 67 * hash + Arrays.hashCode(this.data);
        return hash;
    }
    
    /**
     * After a logged failure this returns null, because the return in finally yields buf whether
     * or not the try block completed.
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
        } 
        finally{return buf;}
    }

    @Override
    public String toString() {
        // The payload is left out, so the text shows only marker, number and count.
        return "UDPMessagePacket{" + "marker=" + marker + ", number=" + number + ", count=" + count + '}';
    }

    

    
}
