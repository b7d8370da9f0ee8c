/*
 * Copies an UploadListItem's state into public fields once, at construction, so callers read a
 * fixed snapshot rather than the live item. The constructor treats UploadItem and DownloadItem
 * differently for path, full path and description, and fills the download-only fields just for
 * download items. The getters return only the snapshot. The setters, post-field methods, image
 * methods and copy or move look up the live item by id through the Manager instance named by
 * managerId and act on it. They do not update the snapshot fields, so those can go stale.
 */
package com.seldator.JavaPowUpload;

import java.util.Date;

public class JSListItem {
    // upload & download common attributes
    public String id;
    public String managerId;
    public boolean file;
    public long index;
    public boolean checked;
    public String fileName;
    public java.util.Date modificationDate;
    public String path;
    public String fullPath;
    public long length;
    public String thumbnailUrl;
    public String description;
    public String fileSystemPath;
    public int status;

    public String remoteFileName;

    /* download-only attributes */
    public String url;
    private boolean uncompress; // getter fn provided below
    private boolean deleteAfter;

    public JSListItem(UploadListItem uloadItem) {
        managerId = uloadItem.instanceId;
        id = uloadItem.getId();
        // The file flag is passed through unchanged, since DownloadItem.isFile just returns the
        // inherited value.
        file = uloadItem.isFile();
        index = (uloadItem.getQueuePosition());
        checked = uloadItem.isChecked();
        fileName = uloadItem.getFilename();
        modificationDate = uloadItem.fetchModifiedDate();
        // Any item that is not an UploadItem is cast to DownloadItem. For a download item, path
        // gets the parent path and fullPath gets the item's own path, because DownloadItem swaps
        // these two methods.
        path = (uloadItem instanceof UploadItem) ? (((UploadItem) uloadItem).getPath())
                : (((DownloadItem) uloadItem).getPath());
        fullPath = (uloadItem instanceof UploadItem) ? (((UploadItem) uloadItem).getFullPath())
                : (((DownloadItem) uloadItem).getFullPath());
        // The double length is truncated to a long, so 1023.9 is stored as 1023. getLength and
        // getLengthDouble then widen it back to 1023.0.
        length = (long) (uloadItem.getLength());
        // The thumbnail URL is left null for every item; the item's own thumbnail URL is not
        // copied.
        thumbnailUrl = null;
        // Download items take getDescription2, the same value DownloadItem.getDescription returns;
        // other items take getDescriptionText.
        description = (uloadItem instanceof DownloadItem) ? (uloadItem.getDescription2()) : uloadItem.getDescriptionText();
        // fileSystemPath comes from getUrl2, the same method DownloadItem.getUrl calls. For
        // download items, url and fileSystemPath therefore hold the same value.
        fileSystemPath = uloadItem.getUrl2();
        status = uloadItem.getStatus();
        remoteFileName = uloadItem.getDisplayName();
        // following attributes are only used by downloader
        url = (uloadItem instanceof DownloadItem) ? (((DownloadItem) uloadItem).getUrl()) : ("");
        uncompress = (uloadItem instanceof DownloadItem) ? (((DownloadItem) uloadItem).getUncompress())
                : (false);
        deleteAfter = (uloadItem instanceof DownloadItem) ? (((DownloadItem) uloadItem).getDelete())
                : (false);
    }

    public String getUrl() {
        return url;
    }

    public boolean getUncompress() {
        return uncompress;
    }

    public boolean getDelete() {
        return deleteAfter;
    }

    public String getId() {
        return id;
    }

    public long getIndex() {
        return index;
    } // position in queue

    public int getStatus() {
        return status;
    }

    public boolean isFile() {
        return file;
    }

    public boolean isChecked() {
        return checked;
    }

    public java.util.Date getModificationDate() {
        return modificationDate;
    }

    public String getPath() {
        return path;
    }

    public String getFullPath() {
        return fullPath;
    }

    public double getLength() {
        return length;
    }

    /**
     * This prints the truncated long, so a length of 1023.9 gives "1023".
     * DownloadItem.getLengthString prints the double instead and would give "1023.9".
     */
    public String getLengthString() {
        return String.valueOf(length);
    }

    public double getLengthDouble() {
        return length;
    }

    public String getFileSystemPath() {
        return fileSystemPath;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * This returns the same field as getFileName; both spellings are kept for callers.
     */
    public String getFilename() {
        return fileName;
    }

    public String getDescription() {
        return description;
    }

    public String getRemoteFileName() {
        return remoteFileName;
    }

    /**
     * Returns MD5 hash of this file.
     * 
     * @return
     */
    public String getMD5Hash() {
        // The hash is read from the live item, not the snapshot. The id must still resolve in this
        // manager instance, and the item must be an UploadItem. The methods below use the same
        // lookup and cast.
        Manager manager = Manager.getInstance(managerId);
        UploadItem concreteItem = (UploadItem) manager.getItemById(id, false);
        return concreteItem.fetchChecksum();
    }

    public void setDescription(String description) {
        Manager manager = Manager.getInstance(managerId);
        UploadItem concreteItem = (UploadItem) manager.getItemById(id, false);
        concreteItem.setDescription(description);
    }

    public void setChecked(boolean checked) {
        Manager manager = Manager.getInstance(managerId);
        // Unlike the other setters, this casts only to UploadListItem, so it also accepts download
        // items. The snapshot's checked field keeps its old value, so isChecked does not reflect
        // this call.
        UploadListItem concreteItem = (UploadListItem) manager.getItemById(id, false);
        concreteItem.setChecked(checked);
    }

    public void setRemoteFileName(String remoteFileName) {
        Manager manager = Manager.getInstance(managerId);
        UploadItem concreteItem = (UploadItem) manager.getItemById(id, false);
        concreteItem.setRemoteFileName(remoteFileName);
    }

    public void addPostField(String paramName, String paramValue) {
        Manager manager = Manager.getInstance(managerId);
        UploadItem concreteItem = (UploadItem) manager.getItemById(id, false);
        concreteItem.addPostField(paramName, paramValue);
    }

    public String getPostField(String paramName) {
        Manager manager = Manager.getInstance(managerId);
        UploadItem concreteItem = (UploadItem) manager.getItemById(id, false);
        return concreteItem.getPostField(paramName);
    }

    public void removePostField(String paramName) {
        Manager manager = Manager.getInstance(managerId);
        UploadItem concreteItem = (UploadItem) manager.getItemById(id, false);
        concreteItem.removePostField(paramName);
    }

    public void clearPostFields() {
        Manager manager = Manager.getInstance(managerId);
        UploadItem concreteItem = (UploadItem) manager.getItemById(id, false);
        concreteItem.clearPostFields();
    }

    public String getBase64EncodedImage() {
        Manager manager = Manager.getInstance(managerId);
        UploadItem concreteItem = (UploadItem) manager.getItemById(id, false);
        return concreteItem.getBase64EncodedImage();
    }

    /**
     * Returns the image rotation angle of the underlying upload item.
     * 
     * @return image rotation angle
     */
    public int getRotateAngle() {
        Manager manager = Manager.getInstance(managerId);
        UploadItem concreteItem = (UploadItem) manager.getItemById(id, false);
        return concreteItem.getRotateAngle();
    }
    
    /**
     * Returns the upload thumbnail length of the underlying upload item.
     * 
     * @return
     */
    public long getUploadThumbnailLength() {
        Manager manager = Manager.getInstance(managerId);
        UploadItem concreteItem = (UploadItem) manager.getItemById(id, false);
        return concreteItem.getUploadThumbnailLength();
    }

    /**
     * Sets the image rotation angle of the underlying upload item.
     * 
     * @param rotateAngle image rotation angle
     */
    public void setRotateAngle(int rotateAngle) {
        Manager manager = Manager.getInstance(managerId);
        UploadItem concreteItem = (UploadItem) manager.getItemById(id, false);
        concreteItem.setRotateAngle(rotateAngle);
    }

    public boolean copyTo(String dest) {
        Manager manager = Manager.getInstance(managerId);
        UploadItem concreteItem = (UploadItem) manager.getItemById(id, false);
        // The result is whatever the live item reports. The snapshot's path and fullPath are not
        // refreshed afterwards.
        return concreteItem.copyTo(dest);
    }

    public boolean moveTo(String dest) {
        Manager manager = Manager.getInstance(managerId);
        UploadItem concreteItem = (UploadItem) manager.getItemById(id, false);
        // After a move, this snapshot still holds the old path, fullPath and fileSystemPath; a new
        // JSListItem is needed to see the new location.
        return concreteItem.moveTo(dest);
    }

}
