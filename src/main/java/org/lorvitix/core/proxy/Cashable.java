/*
 * Declares accessors for a string id and a byte array payload.
 */
package org.lorvitix.core.proxy;

public interface Cashable {
    
    public String getCashableId();
    public void setCashableId(String id);
    public byte[] getCashableData();
    public void setCashableData(byte[] cashableData);
    
}
