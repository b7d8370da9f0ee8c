/*
 * Exposes an UploadListItem's inherited data under download-oriented accessor names, each
 * delegating to a single superclass method.
 */
package com.seldator.JavaPowUpload;

import com.seldator.JavaPowUpload.TransferTypes.FileNode;

public class DownloadItem extends UploadListItem {
  public DownloadItem(String owner, FileNode entry) {
    super(owner, entry);
  }

  public boolean isFile() {
    return super.isLengthChecked();
  }

  @Override
  public String getId() {
    return super.getEntryId();
  }

  /**
   * Overriding getPath changes its meaning for download items: it returns the parent path, and
   * getFullPath gives the superclass path.
   */
  @Override
  public String getPath() {
    return super.getParentPath();
  }

  public String getFullPath() {
    return super.getPath();
  }

  public double getLength() {
    return super.getStoredLength();
  }

  /**
   * The length accessors all read getStoredLength. This one renders it with String.valueOf.
   */
  public String getLengthString() {
    return String.valueOf(super.getStoredLength());
  }

  public double getLengthDouble() {
    return super.getStoredLength();
  }

  public String getMD5Hash() {
    return super.computeChecksum();
  }

  public String getUrl() {
    return super.getFilePath();
  }

  public boolean getUncompress() {
    return super.isUncompressed();
  }

  public boolean getDelete() {
    return super.shouldDelete();
  }

  public String getFileName() {
    return super.getFilename();
  }

  public String getDescription() {
    return super.getEntryDescription();
  }
}
