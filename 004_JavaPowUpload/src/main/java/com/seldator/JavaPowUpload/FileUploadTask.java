/*
 * Tracks one file's upload through the httpclient part callbacks and shows each stage in the
 * file's list row, its tree node and the per-instance progress info reached through
 * Manager.getInstance(instanceId). startUpload does its bookkeeping once per started flag: it
 * records the file size and name in progressInfo and marks the row active. sendData forwards each
 * sent byte count to the uploader or, once the uploader is canceled, stops its worker and aborts
 * the HTTP method. finishUpload and complete close the file out, while fail and cancel reset the
 * row and the tree check.
 */
package com.seldator.JavaPowUpload;

import javax.swing.BorderFactory;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.multipart.FilePartProgress;

/** class implementing the start, end and progress callback for file upload */
public final class FileUploadTask implements FilePartProgress {

	private CheckTreeNode node = null;
	private UploadListItem file = null;
	private String instanceId;
	private boolean thumbnail = false;
	/**
	 * Set by the five-argument constructor. It changes the value sendData returns on cancel and
	 * makes finishUpload skip all of complete's work.
	 */
	private boolean resumed = false;
	/**
	 * Guards startUpload so its bookkeeping, including the filesStarted increment, runs once until
	 * complete, fail or cancel clears it.
	 */
	private boolean started = false;
	private HttpMethod method = null;
	
	/** returns the UploadListItem that is associated with this task */
	protected final UploadListItem getFile() {
		return this.file;
	}
	protected FileUploadTask(String instanceId, CheckTreeNode item, HttpMethod method, boolean thumbnail) {
		this.instanceId = instanceId;
		this.method = method;
		this.node = item;
		// The node's user object must be an UploadListItem; every other method works on this
		// cached item.
		this.file = ((UploadListItem)this.node.getUserObject());
		this.thumbnail = thumbnail;
	}
	protected FileUploadTask(String instanceId, CheckTreeNode item, HttpMethod method, boolean thumbnail, boolean resumed) {
		this(instanceId, item, method, thumbnail);
		this.resumed = true;
	}

	// httpclient callback: called with the number of bytes sent
	public final boolean sendData(int length) {
		// The canceled flag is checked on each callback, so a cancel takes effect at the next
		// block of sent bytes.
		if (Manager.getInstance(this.instanceId).getControlPanel().getUploader().canceled) {
			try {
				this.file.setStatus(3);
				Manager.getInstance(this.instanceId).getControlPanel().getUploader().getWorker().stop();
				this.file.getRow().setBorder(Manager.getInstance(this.instanceId).getControlPanel().getUploader().canceledBorder);
				if (this.method != null) this.method.abort();
			} catch (Exception de) {
				DebugLog.log(de.getMessage());
				// Returns true for a normal task and false for a resumed one, whether the cleanup
				// threw or not.
				return this.resumed?false:true;
			}
			return this.resumed?false:true;
		}
		// Normal path: the byte count is added to the uploader's progress for this node and item,
		// and false is returned.
		Manager.getInstance(this.instanceId).getControlPanel().getUploader().addProgress(length, this.node, this.file);
		return false;
	}

	public final void finishUpload() {
		// A resumed task passes false, so complete does nothing for it.
		this.complete(!this.resumed);
	}

	// called when the upload of the file has finished
	public final void complete(boolean stop) {
		if (stop) {
			try {
				Manager.getInstance(this.instanceId).getTotalProgressBar().setValue((int)Manager.getInstance(this.instanceId).progressInfo.getTotalPercent());
				Manager.getInstance(this.instanceId).getListArea().getTreeModel().nodeChanged(this.node);
			} catch (Exception pe) {
				DebugLog.log(pe.getMessage());
			}
			DebugLog.log("finish "+this.file.toString());
			this.file.getRow().setBorder(BorderFactory.createEmptyBorder());
			this.file.getRow().invalidate();
			this.file.getRow().updateUI();
			Manager.getInstance(instanceId).getListArea().getTreeModel().nodeChanged(this.node);
			if (!Manager.getInstance(this.instanceId).getControlPanel().getUploader().canceled) {
				// currentFileSize was set from getStoredLength in startUpload. Status 2 is set
				// only when the shared byte counter equals it exactly, or always for a thumbnail.
				// Clearing started lets startUpload run again for this task.
				if (Manager.getInstance(this.instanceId).progressInfo.currentBytesSent == Manager.getInstance(this.instanceId).progressInfo.currentFileSize || this.thumbnail) {
					this.file.setStatus(2);             			
					this.started = false;
				}
			}
			// log finish message only if the file is not a thumbnail or the "UploadOriginalFile" option is not set
			if (!this.thumbnail || !Manager.getInstance(this.instanceId).getParamBool("Upload.Thumbnails.UploadOriginalFile")) {
				Manager.getInstance(this.instanceId).getControlPanel().getUploader().fileFinished(node, this.file, false);
                AppUtils.log(this.instanceId, 3, AppUtils.replace(Manager.getInstance(this.instanceId).getParam("Common.LogArea.StatusMessage.FinishFile"), "#FILENAME#", this.file.getFilename()), 1);
			}
		}
	}

	public final void startUpload() {
		if (!this.started) {
			// log start message only if the file is not a thumbnail or the "UploadOriginalFile" option is not set
			if (!this.thumbnail || !Manager.getInstance(this.instanceId).getParamBool("Upload.Thumbnails.UploadOriginalFile")) {
				Manager.getInstance(this.instanceId).getJobControl().request(20, new Object[]{this.file});
				// With chunked upload or a resumed task the byte counter keeps its earlier value,
				// so the equality test in complete also counts bytes sent before; otherwise the
				// count starts at 0 for this file.
				if (!Manager.getInstance(this.instanceId).getParamBool("Upload.HttpUpload.ChunkedUpload.Enabled") && !this.resumed) {
					Manager.getInstance(this.instanceId).progressInfo.currentBytesSent = 0;
				}
				Manager.getInstance(this.instanceId).progressInfo.currentFileSize = this.file.getStoredLength();
				Manager.getInstance(this.instanceId).progressInfo.currentFileName = file.getFilename();
				Manager.getInstance(this.instanceId).progressInfo.filesStarted++;
				Manager.getInstance(this.instanceId).getListArea().showNode(this.node);
                AppUtils.log(this.instanceId, 3, AppUtils.replace(Manager.getInstance(this.instanceId).getParam("Common.LogArea.StatusMessage.StartingFile"), "#FILENAME#", this.file.getFilename()), 1);
			}
			// These row updates also run for a thumbnail whose original is uploaded too, where the
			// progress info above is left untouched.
			this.file.getRow().setBorder(Manager.getInstance(this.instanceId).getControlPanel().getUploader().activeBorder);
			this.file.setStatus(1);
			this.file.getRow().getProgressBar().setStringPainted(true);
			this.started = true;
		}
	}

	protected final void fail() {
		DebugLog.log("error "+this.file.toString());        
		// Unlike cancel, fail leaves progressInfo.filesStarted unchanged.
		this.started = false;
		this.node.updateCheck(this.instanceId, true, false);
		this.file.setStatus(4);
		this.file.getRow().getProgressBar().setValue(0);
		this.file.getRow().getProgressBar().setStringPainted(false);        
	}
	
	protected final void cancel() {
		// Only rows with status 1, 2 or 5 are reset. The decrement undoes the increment from
		// startUpload.
		if (this.file.getStatus() == 1 || this.file.getStatus() == 2 || this.file.getStatus() == 5) {
			this.started = false;
			this.node.updateCheck(this.instanceId, true, false);
			this.file.getRow().getProgressBar().setValue(0);
			this.file.setStatus(0);        
			Manager.getInstance(this.instanceId).getListArea().getTreeModel().nodeChanged(this.node);
			--Manager.getInstance(this.instanceId).progressInfo.filesStarted;
		}
	}

}
