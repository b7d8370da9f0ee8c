/*
 * Upload-side FileItem that can belong to an archive item and carries its own post fields. Archive
 * membership is stored as an archive item id and resolved through the Manager's item tree. A
 * compressed size, once set, replaces the file's own length in getLength. Most getters delegate to
 * FileItem, with getPath giving the relative path and getFullPath the FileItem path. Disposing an
 * archived item also disposes its archive item.
 */
package com.seldator.JavaPowUpload;

import com.seldator.JavaPowUpload.items.DataTree;

import java.util.Date;
import java.util.HashMap;

/**
 * Helper class for the FileItem
 * holds data about each file selected to upload
 */
public class UploadItem extends FileItem {

    /**
     * Null means the item is not archived. isInArchive tests only this field.
     */
    private String archiveId = null; //id of archive upload item which contain this item (if any)
    /**
     * -1 means unknown. setCompressedSize ignores negative values, and removeFromArchive resets
     * this to -1.
     */
    private long compressedSize = -1; //size of compressed file (if archived)

    public UploadItem(String i, DataTree dti) {
        super(i, dti);
        // postFields is inherited and created empty by both constructors, so the post-field
        // helpers can use it directly.
        postFields = new HashMap();

    }

    public UploadItem(String i, DataTree dti, String pathname) {
        super(i, dti, pathname);
        postFields = new HashMap();
    }


    public boolean isInArchive() {
        if (archiveId != null) {
            return true;
        } else {
            return false;
        }
    }

    public void setArchive(String id) {
        archiveId = id;
    }

    public void removeFromArchive() {
        if (archiveId != null) {
            archiveId = null;
        }
        compressedSize = -1;
    }

    public void setCompressedSize(long size) {
        if (size >= 0) {
            compressedSize = size;
        }
    }

    public String getArchiveId() {
        return archiveId;
    }

    /**
     * Looks up the archive by id in the Manager's item tree, and returns null when the item is not
     * archived.
     */
    public FileItem getArchiveItem() {
        if (isInArchive()) {
            return Manager.getInstance(managerId).getItemTree().getItem(getArchiveId());
        } else {
            return null;
        }
    }

    /**
     * Casts the archive item to ZipUploadItem and asks it for the entry matching this item's full
     * path. Returns -1 when the item is not archived or the archive is not found. The
     * compressedSize field is not consulted.
     */
    public long compressedSize() {
        if (isInArchive()) {
            ZipUploadItem zip = (ZipUploadItem) getArchiveItem();
            if (zip != null) {
                return zip.entryCompressedSize(getFullPath());
            }
        }
        return -1;
    }

    public void addPostField(String name, String value) {
        postFields.put(name, value);
    }

    public String getPostField(String name) {
        return (String) postFields.get(name);
    }

    public void removePostField(String name) {
        postFields.remove(name);
    }

    public void clearPostFields() {
        postFields.clear();
    }

    public boolean isFile() {
        return super.isRegularFile();
    }


    public Date getModificationDate() {
        return super.lastModified();
    }

    public String getPath() {
        return super.relativePath();
    }

    public String getFullPath() {
        return super.getPath();
    }

    public double getLength() {
        // Example: an archived item with compressedSize 400 returns 400. An item that is not
        // archived, or whose size is still -1, returns the file's own length.
        if (isInArchive() && compressedSize >= 0) {  //i.e. compressed size is also specified
            return compressedSize;
        } else {
            return super.getLength();
        }
    }

    /**
     * Always reports the uncompressed length, even for archived items.
     */
    public String getLengthString() {
        return String.valueOf(super.getLength());
    }

    public double getLengthDouble() {
        return super.getLength();
    }

    public String getMD5Hash() {
        return super.md5();
    }

    public String getFileSystemPath() {
        return super.systemPath();
    }

    public String getFileName() {
        return super.getFilename();
    }

    public String getFilename() {
        return super.getFilename();
    }

    public String getDescription() {
        return super.descriptionText();
    }


    public void setDescription(String desc) {
        super.assignDescription(desc);
    }

    public String getRemoteFileName() {
        return super.remoteName();
    }

    public void setRemoteFileName(String name) {
        // Writes the inherited field directly, while getRemoteFileName reads through remoteName().
        remoteFileName = name;
    }


    @Override
    void dispose() {
        super.dispose();
        // The item's own dispose has already run. Any exception here, including one from a failed
        // archive lookup, is logged and not rethrown.
        try {
            // also dispose the archive item that contains this item
            if (isInArchive()) {
                getArchiveItem().dispose();
            }
        } catch (Exception ex) {
            Logger.log("Can dispose parent archive");
        }
    }


}
