/*
 * Tests how the two exceptions build their text. InitException keeps the plain message in
 * getMessage but adds the "Can't init database." prefix in getError and toString. SizeException
 * uses the given message unchanged and shows its own default text only when built with no
 * argument.
 */
package org.lorvitix.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ExceptionMessageTest {

    @Test
    void initExceptionPrefixesTheDefaultText() {
        InitException e = new InitException("no folder");
        assertEquals("no folder", e.getMessage());
        // The prefix and message are joined with one space, so "no folder" becomes "Can't init
        // database. no folder".
        assertEquals("Can't init database. no folder", e.getError());
        assertEquals("Can't init database. no folder", e.toString());
        assertEquals("Can't init database.", new InitException().getError());
    }

    @Test
    void sizeExceptionReplacesTheDefaultText() {
        SizeException e = new SizeException("too many");
        assertEquals("too many", e.getMessage());
        assertEquals("too many", e.getError());
        assertEquals("too many", e.toString());
        assertEquals("The amount requested is very large collections", new SizeException().getError());
    }
}
