/*
 * JSONWriter that writes into an in-memory buffer.
 */
package org.lorvitix.json;

import java.io.StringWriter;

import org.json.JSONWriter;

public class JSONStringer extends JSONWriter{
    
    public JSONStringer(){
        super (new StringWriter());
    }
    
    @Override
    public String toString(){
        // Returns the text only in mode 'd', which JSONWriter sets once the top-level value is
        // closed; otherwise it returns null.
        return this.mode == 'd'? this.writer.toString():null;
    }
    
}
