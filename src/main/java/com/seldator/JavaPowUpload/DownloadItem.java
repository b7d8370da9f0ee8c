package com.seldator.JavaPowUpload;

import com.seldator.JavaPowUpload.xml.DataNode;

/**
 * Download-side view of UploadListItem that renames inherited accessors to the names JSListItem
 * and callers expect; it adds no state of its own.
 */
public class DownloadItem extends UploadListItem {
    /**
     * Creates a download item; both arguments are passed on to UploadListItem.
     * 
     * @param id
     * @param dn
     */
    public DownloadItem(String id, DataNode dn) {
        super(id, dn);
    }

    /**
     * Reports the inherited isFile flag; JSListItem stores that same flag in its file field.
     */
    public boolean isFile() {
        return super.isFile();
    }

    @Override
    public String getIdAttr() {
        return super.getIdAttr();
    }

    @Override
    public String getPath() {
        // Returns the parent path, so getPath here is the containing folder and getFullPath gives
        // the inherited full path.
        return super.getParentPath();
    }

    public String getFullPath() {
        return super.getPath();
    }

    @Override
    public double getLength() {
        return super.getLength();
    }

    public String getLengthString() {
        // Built from the double length, so the text keeps a decimal part, e.g. 1024.0 rather than
        // 1024.
        return String.valueOf(super.getLength());
    }

    public double getLengthDouble() {
        return super.getLength();
    }

    public String getMD5Hash() {
        return super.fetchChecksum();
    }

    public String getUrl() {
        return super.getUrl2();
    }

    public boolean getUncompress() {
        return super.shouldUncompress();
    }

    public boolean getDelete() {
        return super.shouldDelete();
    }

    public String getFileName() {
        return super.getFilename();
    }

    /**
     * Returns description of this file.
     * 
     * @return description
     */
    public String getDescription() {
        return super.getDescription2();
    }

    public String getThumbnailUrl() {
        return super.getThumbnailUrl2();
    }

}
