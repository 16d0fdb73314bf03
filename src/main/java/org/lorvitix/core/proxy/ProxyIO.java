/*
 * Static helpers that store one object in a file with Java serialization and load it back; I/O and
 * class-lookup failures are logged at WARNING with the path rather than thrown.
 */
package org.lorvitix.core.proxy;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProxyIO {
    
    public static void write (String path, Object obj){
        // FileOutputStream replaces any existing file at the path, so an object stored there
        // earlier is lost.
        try (FileOutputStream fos = new FileOutputStream (path);
             ObjectOutputStream wos = new ObjectOutputStream (fos)) {
            wos.writeObject(obj);
            wos.flush();
            fos.flush();
        } catch (Exception ex) {
            Logger.getGlobal().log(Level.WARNING, path, ex);
        }
    }
    
    public static Object read (String path){
        Object obj = null;
        try (InputStream is = Files.newInputStream(Paths.get(path), StandardOpenOption.READ);
             ObjectInputStream ois = new ObjectInputStream (is)) {
            obj = ois.readObject();
        } catch (IOException | ClassNotFoundException ex){
            Logger.getGlobal().log(Level.WARNING, path, ex);
        }
        // Stays null when reading or class resolution fails, so callers must check for null.
        return obj;
    }
    
}
