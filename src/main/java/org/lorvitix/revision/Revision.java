package org.lorvitix.revision;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

import org.lorvitix.core.DBProperties;
import org.lorvitix.core.proxy.ProxyIO;

/**
 * Revisions of the object files, keyed by the file path and saved to the file
 * revision at the root of the DB folder.
 */
public class Revision {

    private static Revision self = null;
    private String path;
    private HashMap<String, Long> revisionMap;

    @SuppressWarnings("unchecked")
    private Revision() {
        path = Paths.get(DBProperties.getInstance().getPathToDB(), "revision").toString();
        Object obj = Files.exists(Paths.get(path)) ? ProxyIO.read(path) : null;
        revisionMap = obj == null ? new HashMap<>() : (HashMap<String, Long>) obj;
    }

    public synchronized static Revision getInstance() {
        if (self == null) {
            self = new Revision();
        }
        return self;
    }

    private String key(String className, long id) {
        return Paths.get(DBProperties.getInstance().getPathToDB(), className, "" + id).toString();
    }

    /**
     * Recorded revision of pathToDB/className/id, 0 when none is recorded.
     */
    public synchronized long getRevision(String className, long id) {
        return revisionMap.getOrDefault(key(className, id), 0L);
    }

    public synchronized void setRevision(String className, long id, long revision) {
        revisionMap.put(key(className, id), revision);
        ProxyIO.write(path, revisionMap);
    }

    /**
     * Drops the record of the deleted object file.
     */
    public synchronized void setDeleted(String filePath) {
        if (revisionMap.remove(filePath) != null) {
            ProxyIO.write(path, revisionMap);
        }
    }
}
