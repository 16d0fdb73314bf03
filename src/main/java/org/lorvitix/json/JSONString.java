package org.lorvitix.json;

public interface JSONString {
    
    String toJSONString ();
    
}
