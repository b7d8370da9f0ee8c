/*
 * Exposes an UploadListItem through public getters and setters, some under new names. It adds a
 * map of extra post fields, keyed by name, for each item.
 */
package com.seldator.JavaPowUpload;

import com.seldator.JavaPowUpload.nodes.FileNode;

import java.util.Date;
import java.util.HashMap;

/**
 * A file or folder to be uploaded, with its extra post fields.
 */
public class UploadItem extends UploadListItem {
    
    public UploadItem(String folderPath, FileNode associatedNode) {
        super(folderPath, associatedNode);
        
        // Each item gets its own empty field map.
        extras = new HashMap();
    }
    
    public void addPostField(String name, String value) {
        this.extras.put(name, value);
    }
    
    public String getPostField(String name) {
        // Returns null for a name that was never added; stored values are cast back to String.
        return (String)this.extras.get(name);
    }
    
    public void removePostField(String name) {
        this.extras.remove(name);
    }
    
    public void clearPostFields() {
        this.extras.clear();
    }
    
    public boolean isFile() {
        // Whether the item counts as a file is taken from isLengthChecked.
        return super.isLengthChecked();
    }
    
    public Date getModificationDate() {
        return super.getFileDate();
    }
    
    @Override
    public String getPath() {
        return super.getParentPath();
    }
    
    public String getFullPath() {
        return super.getPath();
    }
    
    /**
     * Returns the file length.
     */
    public double getLength() {
        // The three length accessors all read getStoredLength and differ only in return type.
        return super.getStoredLength();
    }
    
    /**
     * Returns the file length.
     */
    public String getLengthString() {
        return String.valueOf(super.getStoredLength());
    }
    
    /**
     * Returns the file length.
     */
    public double getLengthDouble() {
        return super.getStoredLength();
    }
    
    public String getMD5Hash() {
        return super.computeChecksum();
    }
    
    
    /**
     * Returns the real path.
     */
    public String getFileSystemPath() {
        return super.getFilePath();
    }
    
    /**
     * Returns the file name.
     */
    public String getFileName() {
        return super.getFilename();
    }
    
    public String getDescription() {
        return super.getRowDescription();
    }
    
    public void setDescription(String description) {
        super.setRowDescription(description);
    }

    public String getRemoteFileName() {
        // Reads and writes the inherited displayName field directly.
        return super.displayName;
    }

    public void setRemoteFileName(String remoteFileName) {
        super.displayName = remoteFileName;
    }
    
    
}
