/*
 * Declares per-class file operations: a FileInfo for saving under a base directory, a load path by
 * id, deletion by id, and a list of files.
 */
package org.lorvitix.core;

import java.io.File;
import java.util.ArrayList;

import org.lorvitix.utils.FileInfo;

public interface FileStorage {
    
    public FileInfo getSaveFileInfo(File pathToBaseDirectory);
    public String getLoadFile (long id, Class clazz);
    public boolean deleteFile(long id, Class clazz);
    public ArrayList <File> getAllFilesList(String className);
            
    
}
