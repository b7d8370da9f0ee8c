/*
 * Accepts only directories by default; the other mode accepts only entries that are not
 * directories.
 */
package com.seldator.JavaPowUpload;

import java.io.File;
import java.io.FileFilter;

/**
 * A filter that uses an abstract pathname's kind (file or folder) to perform the filtering.
 */
public final class FileKindFilter implements FileFilter {
    private boolean directoriesOnly = true;

    public FileKindFilter() {
    }

    /**
     * Any call of this constructor selects the non-directory mode, whatever filesOnly holds.
     */
    public FileKindFilter(boolean filesOnly) {
        this.directoriesOnly = false;
    }

    public final boolean accept(File pathname) {

        if(directoriesOnly) {
            return pathname.isDirectory();
        } else if(pathname.isDirectory()) {
            return false;
        } else {
            return true;
        }
    }
}
