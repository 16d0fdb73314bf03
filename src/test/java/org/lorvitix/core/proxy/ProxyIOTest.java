/*
 * Writes a ProxyHolder with one mapping through ProxyIO to a temporary file and reads it back to
 * compare the maps. It then checks that reading a file that does not exist gives null.
 */
package org.lorvitix.core.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProxyIOTest {

    @Test
    void writeThenReadGivesTheObjectAndAMissingFileGivesNull(@TempDir Path dir) {
        ProxyHolder holder = new ProxyHolder();
        holder.setImageToObject("Alpha/1", 7L);
        String path = dir.resolve("holder").toString();
        ProxyIO.write(path, holder);
        assertEquals(holder.getProxyMap(), ((ProxyHolder) ProxyIO.read(path)).getProxyMap());
        assertNull(ProxyIO.read(dir.resolve("missing").toString()));
    }
}
