/*
 * Declares a getter and a setter for an object's long id.
 */
package org.lorvitix.core.proxy;

public interface KnowsId {
    
    public long getId();
    public void setId(long id);
    
}
