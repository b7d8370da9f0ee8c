/*
 * Serializable snapshot of an item's id, path, file system path and length. For an UploadItem the
 * path is the full path including the file name.
 */
package com.seldator.JavaPowUpload;

import java.io.Serializable;

public class SerListItem implements Serializable {

	public String id;
	public String path;
	public String fileSystemPath;
	public double length;
	
	
	public SerListItem(UploadListItem item){
		this.id = item.getId();
		this.path = (item instanceof UploadItem)?((UploadItem)item).getFullPath():item.getPath();
		this.fileSystemPath = item.getUrl2();
		this.length = item.getLength();
	}
	
}
