package com.seldator.JavaPowUpload;

import com.seldator.JavaPowUpload.xml.DataNode;

import java.security.AccessController;
import java.util.Date;
import java.util.HashMap;

/**
 * This class represents a file in the upload or browse list.  It provides a convenience wrapper around the UploadListItem, 
 * exposing class methods that fit better with the POW API.
 */
public class UploadItem extends UploadListItem {

	private String archiveId = null;
	/**
	 * -1 means no compressed size has been set. setCompressedSize ignores negative values.
	 */
	private long compressedSizeOverride = -1;
	
	/**
	 * Creates an UploadItem with the given id and data node.
	 */
	public UploadItem(String id, DataNode n) {
		super(id, n);

		attributes = new HashMap<String,String>();
	}
	
	public UploadItem(String id, DataNode n, String rootContext) {
		super(id, n, rootContext);
		
		attributes = new HashMap<String,String>();
	}
	
	/**
	 * Checks if a file is part of an archive.
	 * @return true if this file is added to an archive.
	 */
	public boolean isInArchive(){
		if (archiveId != null){
			return true;
		}
		return false;
	}
	
	/**
	 * Sets the archive to which the current UploadItem will be added.
	 * @param archiveId ZipUploadItem ID of archive in which this item is posted
	 */
	public void setArchive(String archiveId){
		this.archiveId = archiveId;
	}
	
	/**
	 * Leaving an archive also clears the compressed size override, so getLength falls back to the
	 * file's own size.
	 */
	public void removeFromArchive(){
		if (archiveId != null){
			archiveId = null;
		}
		compressedSizeOverride = -1;
	}
	
	public void setCompressedSize(long size){
		if (size >= 0){
			compressedSizeOverride = size;
		}
	}
	
	public String getArchiveId(){
		return archiveId;
	}
	
	/**
	 * Returns the ZipUploadItem to which this item belongs, or null if it is not in an archive.
	 */
	public UploadListItem getArchiveItem(){
		if (isInArchive()){
			return Manager.getInstance(instanceId).getFileListPanel().getItemById(getArchiveId());
		}
		return null;
	}

	public long compressedSize(){
		if (isInArchive()){
			// compressedSize uses the override only when it is above 0, while getLength uses it
			// from 0 up. An override of 0 is therefore skipped here and the archive's entry size
			// is asked for instead.
			if (compressedSizeOverride > 0) return compressedSizeOverride;
			ZipUploadItem zipItem = (ZipUploadItem)getArchiveItem();
			if (zipItem != null){
				return zipItem.getEntryCompressedSize(getFullPath());
			}
		}
		// -1 is returned when the item is not in an archive or the archive item can't be found.
		return -1;
	}
	
	/**
	 * Adds a POST field for this item.
	 */
	public void addPostField(String key, String value){
		attributes.put(key, value);
	}

	/**
	 * Get the value of a post field by name.  Returns null if no post field with the given name is defined.
	 * @param key name of field
	 */
	public String getPostField(String key){
		return (String)attributes.get(key);
	}

	/**
	 * Remove a post field by name.
	 * @param key name of field
	 */
	public void removePostField(String key){
		attributes.remove(key);
	}

	/**
	 * Removes all additional post fields for this item.
	 */
	public void clearPostFields(){
		attributes.clear();
	}
	
	/**
	 * Checks if the item is a file or not.
	 * @return true if the item is a file as opposed to a folder.
	 */
	public boolean isFile(){
		return super.isFile();
	}
	
	/**
	 * Returns the last modified date information for the file system item represented by this upload item.
	 * @return the date on which the file system item for this upload item was last modified.
	 */
	public Date getModificationDate(){
		return super.fetchModifiedDate();
	}
	
	/**
	 * Returns the remote path for this upload item.
	 * @return the remote path or directory path for this file.
	 */
	public String getPath(){
		// In this class getPath gives the parent directory, and getFullPath gives the superclass
		// path including the name.
		return super.getParentPath();
	}
	
	/**
	 * Returns the remote path for this upload item including the file name.
	 * @return the full remote path for this file including the file name.
	 */
	public String getFullPath(){
		return super.getPath();
	}
	
	/**
	 * Returns the size of the file in bytes, or the compressed size set for it when it is in an archive.
	 * @return the size in bytes of the file represented by this upload item.
	 */
	public double getLength(){
		if (this.isInArchive() && compressedSizeOverride >= 0d){
			return compressedSizeOverride;
		}
		return super.getLength();
	}
	
	/**
	 * Returns the size of this upload item's file system item as a String.
	 * @return returns the size as a String
	 */
	public String getLengthString(){
		// Uses the file system size and ignores any compressed size override.
		return String.valueOf(super.getLength());
	}
	
	/**
	 * Returns the size of the of this upload items file system item as a double
	 * @return returns the size as a double
	 */
	public double getLengthDouble(){
		return super.getLength();
	}
	
	/**
	 * Returns the MD5 hash of this upload item's file system item.
	 */
	public String getMD5Hash(){
		return super.fetchChecksum();
	}
	
	/**
	 * Returns the full file system path for this upload item.
	 * 
	 * @return the absolute path on the end user's system where this upload item's file system item resides.
	 */
	public String getFileSystemPath(){
		return super.getUrl2();
	}
	
	/**
	 * Returns the filename of the file system item for this upload item.
	 * 
	 * @return the name of the file or directory that this upload represents.
	 */
	public String getFileName(){
		return super.getFilename();
	}
	
	/**
	 * Returns the filename of the file system item for this upload item.
	 * @see getFileName
	 */
	public String getFilename(){
		return super.getFilename(); 
	}
	
	/**
	 * Returns a description for this upload item.
	 * @return a description associated with this upload item.
	 */
	public String getDescription(){
		return super.getDescriptionText();
	}
	
	/**
	 * Sets the description for this upload item.
	 * @param description the new description for this upload item.
	 */
	public void setDescription(String description){
		super.setDescriptionText(description);
	}
	
	/**
	 * Returns the remote filename for this upload item.
	 * @return the remote file name of this upload item.
	 */
	public String getRemoteFileName(){
		return super.getDisplayName();
	}
	
	/**
	 * Sets the remote filename for this upload item.  
	 * @param filename the new remote file name for this upload item.
	 */
	public void setRemoteFileName(String filename){
		this.customName = filename;
	}
	
	/**
	 * Copies this UploadItem's file system item to another location on the end user's file system.
	 * Only works when Upload.AllowRemoveFilesFromJS is enabled.
	 * @param destination the location on the end user's system where to place a copy of this file system item.
	 * @return true if the copy operation is successful.
	 */
	public boolean copyTo(String destination){
		if (Manager.getInstance(instanceId).getParamBool("Upload.AllowRemoveFilesFromJS")){
			// runs the copy as a privileged action
			Object returnValue = AccessController.doPrivileged(new ActionTask(instanceId, 54, new Object[]{getFileSystemPath(), destination}));
			return ((Boolean)returnValue).booleanValue();
		}
		else{
			return false;
		}
	}
	
	public boolean moveTo(String destination){
		if (Manager.getInstance(instanceId).getParamBool("Upload.AllowRemoveFilesFromJS")){
			// runs the move as a privileged action
			Object returnValue = AccessController.doPrivileged(new ActionTask(instanceId, 55, new Object[]{getFileSystemPath(), destination}));
			return ((Boolean)returnValue).booleanValue();
		}
		else{
			return false;
		}
	}		
	
	void deleteTempFiles(){
		super.deleteTempFiles();
		try{
			// Also deletes the parent archive's temp files. A failure there is only logged, so the
			// item's own cleanup has already happened.
			if (this.isInArchive()) this.getArchiveItem().deleteTempFiles();
		}catch (Exception e){
			Logger.write("Can dispose parent archive");
		}
	}
	
}
