/*
 * Lazily creates one shared holder of the platform file separator, escaping a backslash by
 * doubling it, as regular expressions need.
 */
package org.lorvitix.utils;

import java.io.File;

public class FileSeparator {

    private static FileSeparator instance = null;
    public String separator = String.valueOf(File.separatorChar);

    private FileSeparator() {
        // On Windows "\" becomes "\\"; "/" stays unchanged.
        if (this.separator.equals("\\")) {
            this.separator = "\\\\";
        }
    }

    public static FileSeparator getInstance() {
        if (instance == null) {
            instance = new FileSeparator();
        }
        return instance;
    }
}
