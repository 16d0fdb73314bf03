/*
 * Serializable map from path strings to long ids; a lookup for an unknown path returns null.
 */
package org.lorvitix.core.proxy;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ProxyHolder implements Serializable{
    
    static final long serialVersionUID = 1L;
    
    private Map <String,Long> map = new HashMap<>();
    
    public Long getIdProxyImage(String path){
        return map.get(path);
    }
    
    public void setImageToObject(String path, long id){
        map.put(path, id);
    }
    
    /**
     * Returns the live map, so changes made by callers alter this holder.
     */
    public Map<String, Long> getProxyMap(){
        return map;
    }
}
