/*
 * Extends the org.json JSONString interface, redeclaring its toJSONString method unchanged.
 */
package org.lorvitix.json;

public interface JSONString extends org.json.JSONString {
    
    String toJSONString ();
    
}
