/*
 * Builds a two-key object with JSONStringer and checks two things: toString is null until
 * endObject, and a JSONString value goes in as its own raw text, unquoted.
 */
package org.lorvitix.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class JSONStringerTest {

    @Test
    void writesKeysValuesAndJSONStringAsItsOwnText() {
        JSONString raw = () -> "{eventType:push}";
        JSONStringer stringer = new JSONStringer();
        stringer.object().key("action").value("forceAdd").key("event").value(raw);
        assertNull(stringer.toString(), "no text before the object is done");
        stringer.endObject();
        assertEquals("{\"action\":\"forceAdd\",\"event\":{eventType:push}}", stringer.toString());
    }
}
