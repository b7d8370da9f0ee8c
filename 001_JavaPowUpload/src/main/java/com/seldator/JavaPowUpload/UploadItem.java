package com.seldator.JavaPowUpload;

import com.seldator.JavaPowUpload.xml.XmlNode;

import java.util.Date;

/**
 * Contains information abount item, what can be uploaded to server.
 *
 */
public class UploadItem extends ListItem {

    /**
     * Class constructor
     *     
     * @param uid String applet identifier
     * @param rootNode root XMLnode, what described current item     
     */
    public UploadItem(String uid, XmlNode rootNode) {
        super(uid, rootNode);
    }

    /**
     * Checks if this item are file or folder
     *
     * @return True, if item is file, or false - if item is directory
     */
    public boolean isFile() {
        // Items that are not downloadable are treated as directories.
        return super.isDownloadable();
    }

    /**
     * Returns last modification date of this item
     *
     * @return last modification date of this item
     */
    public Date getModificationDate() {
        return super.getLatModifiedDate();
    }

    /**
     * Returns path on server, where this item will be uploaded
     *
     * @return path on server, where this item will be uploaded
     */
    @Override
    public String getPath() {
        return super.getParents();
    }

    public String getFullPath() {
        return super.getPath();
    }

    /**
     * Returns size of this item when it will uploaded to server
     *
     * @return size of this item when it will uploaded to server
     */
    public long getLength() {
        return super.getLengthAttr();
    }

    /**
     * Returns MD5 hash string of this item
     *
     * @return MD5 hash string of this item
     */
    public String getMD5Hash() {
        return super.getMD5HashString();
    }

    /**
     * Returns local system path to this item
     *
     * @return system file path to this item
     */
    public String getFileSystemPath() {
        return super.getStringURL();
    }
}
