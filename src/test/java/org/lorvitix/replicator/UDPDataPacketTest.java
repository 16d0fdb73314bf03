/*
 * Checks the event size limit of UDPDataPacket: an 11-character prefix, 988 x's and a closing
 * brace make 1000 bytes and are kept, while 1001 bytes give the fixed overflow text.
 */
package org.lorvitix.replicator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class UDPDataPacketTest {

    @Test
    void eventOver1000BytesIsReplacedByTheOverflowText() {
        UDPDataPacket packet = new UDPDataPacket();
        String event = "{eventData:" + "x".repeat(988) + "}";
        packet.setEvent(event);
        assertEquals(event, packet.getEvent(), "1000 bytes are kept");
        packet.setEvent("{eventData:" + "x".repeat(989) + "}");
        assertEquals("{eventType:jsonMessage, eventData:overflow}", packet.getEvent());
    }
}
