/*
 * Declares one method that writes an object using a FileInfo and returns a long.
 */
package org.lorvitix.core;

import org.lorvitix.utils.FileInfo;

public interface Serializabler {
    public long serialaizable(FileInfo fileInfo, Object obj);
}
