/*
 * Declares the storage contract: add returns a long id under which an object is then read, updated
 * or deleted; whole collections and the lowest and highest ids can also be fetched, each lookup
 * taking either a Class or a class name.
 */
package org.lorvitix.core;

import java.util.Map;

import org.lorvitix.utils.MetaInfoData;

public interface DBHandler {
    
    public long add(Object inObj);
    public Object get(long id, Class clazz);
    public Object get(long id, String className);
    public boolean update(long id, Object inObj);
    public boolean delete(long id, Class clazz);
    public boolean delete(long id, String className);
    public Map <Long, Object> getCollection(Class clazz);
    public Map <Long, Object> getCollection(String className) ;
    public long getMinId(Class clazz);
    public long getMinId(String className);
    public long getMaxId(Class clazz);
    public long getMaxId(String className);
    public MetaInfoData getMetaInfo(long idClass, Class clazz);
    
}
