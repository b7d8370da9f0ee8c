/*
 * Takes a serializable snapshot of a FileItem's id, path, system path and length at construction.
 * For an UploadItem, the full path is stored instead of the relative path that its getPath
 * returns.
 */
package com.seldator.JavaPowUpload;

import java.io.Serializable;

/**
 * Helper class (serializable) for the FileItem
 */
public class SerListItem implements Serializable {
    public String id;
    public String path;
    public String kind;
    public double length;

    public SerListItem(FileItem li) {
        id = li.getId();
        path = (li instanceof UploadItem) ? ((UploadItem) li).getFullPath() : li.getPath();
        kind = li.systemPath();
        length = li.getLength();

    }

}
