/*
 * Tracks one file's upload through the http.UploadListener callbacks and shows each stage in the
 * file's list row, its tree node and the per-instance progress info reached through
 * Manager.getInstance(instanceId). onStart does its bookkeeping once per started flag: it
 * records the file size and name in progressInfo and marks the row active. onProgress forwards each
 * sent byte count to the transfer worker or, once the worker is stopped, aborts
 * the HTTP request. onFinish and finish close the file out, while onError and resetProgress reset the
 * row and the tree check.
 */
package com.seldator.JavaPowUpload;

import javax.swing.BorderFactory;

import org.apache.http.client.methods.HttpPost;

import com.seldator.JavaPowUpload.http.UploadListener;

/** class implementing the start, end and progress callback for file upload */
public final class FileUploadTask implements UploadListener {

	private FileTreeNode node = null;
	private UploadListItem item = null;
	private String instanceId;
	private boolean thumbnail = false;
	/**
	 * Set by the six-argument constructor. It changes the value onProgress returns on cancel and
	 * makes onFinish skip all of finish's work.
	 */
	private boolean resumed = false;
	/**
	 * Guards onStart so its bookkeeping, including the currentFileIndex increment, runs once until
	 * finish, onError or resetProgress clears it.
	 */
	private boolean started = false;
	private HttpPost method = null;
	
	/** returns the UploadListItem that is associated with this task */
	protected final UploadListItem getItem() {
		return this.item;
	}
	protected FileUploadTask(String instanceId, FileTreeNode node, UploadListItem item, HttpPost method, boolean thumbnail) {
		this.instanceId = instanceId;
		this.method = method;
		this.node = node;
		// Every other method works on this item.
		this.item = item;
		this.thumbnail = thumbnail;
	}
	protected FileUploadTask(String instanceId, FileTreeNode node, UploadListItem item, HttpPost method, boolean thumbnail, boolean resumed) {
		this(instanceId, node, item, method, thumbnail);
		this.resumed = true;
	}

	// UploadListener callback: called with the number of bytes sent
	public final boolean onProgress(int length) {
		// The canceled flag is checked on each callback, so a cancel takes effect at the next
		// block of sent bytes.
		if (Manager.getInstance(this.instanceId).getControlPanel().getActionHandler().stopRequested) {
			try {
				this.item.setStatus(3);
				this.item.getPanel().setBorder(TransferWorker.emptyBorder);
				if (this.method != null) this.method.abort();
			} catch (Exception e) {
				Logger.log(e.getMessage());
				// Returns true for a normal task and false for a resumed one, whether the cleanup
				// threw or not.
				return this.resumed?false:true;
			}
			return this.resumed?false:true;
		}
		// Normal path: the byte count is added to the worker's progress for this node and item,
		// and false is returned.
		this.addProgress(length);
		return false;
	}

	/** adds the byte count (negative to take bytes back) to the progress of this node and item */
	protected final void addProgress(int length) {
		Manager.getInstance(this.instanceId).getControlPanel().getActionHandler().onProgress(length, this.node, this.item);
	}

	public final void onFinish() {
		// A resumed task passes false, so finish does nothing for it.
		this.finish(!this.resumed);
	}

	// called when the upload of the file has finished
	public final void finish(boolean stop) {
		if (stop) {
			try {
				Manager.getInstance(this.instanceId).getTotalProgress().setValue((int)Manager.getInstance(this.instanceId).progressInfo.getTotalPercent());
				Manager.getInstance(this.instanceId).getFileListPanel().getTreeModel().nodeChanged(this.node);
			} catch (Exception e) {
				Logger.log(e.getMessage());
			}
			Logger.log("finish "+this.item.toString());
			this.item.getPanel().setBorder(BorderFactory.createEmptyBorder());
			this.item.getPanel().invalidate();
			this.item.getPanel().updateUI();
			Manager.getInstance(instanceId).getFileListPanel().getTreeModel().nodeChanged(this.node);
			if (!Manager.getInstance(this.instanceId).getControlPanel().getActionHandler().stopRequested) {
				// currentFileTotalSize was set from getLength in onStart. Status 2 is set
				// only when the shared byte counter equals it exactly, or always for a thumbnail.
				// Clearing started lets onStart run again for this task.
				if (Manager.getInstance(this.instanceId).progressInfo.currentFileBytesRead == Manager.getInstance(this.instanceId).progressInfo.currentFileTotalSize || this.thumbnail) {
					this.item.setStatus(2);             			
					this.started = false;
				}
			}
			// log finish message only if the file is not a thumbnail or the "UploadOriginalFile" option is not set
			if (!this.thumbnail || !Manager.getInstance(this.instanceId).getParamBool("Upload.Thumbnails.UploadOriginalFile")) {
				Manager.getInstance(this.instanceId).getControlPanel().getActionHandler().finishItem(node, this.item, false);
                AppUtils.log(this.instanceId, 3, AppUtils.replace(Manager.getInstance(this.instanceId).getParam("Common.LogArea.StatusMessage.FinishFile"), "#FILENAME#", this.item.getFilename()), 1);
			}
		}
	}

	/** marks the start of a chunked upload, whose entities do not call onStart */
	protected final void start() { this.onStart(); }

	public final void onStart() {
		if (!this.started) {
			// log start message only if the file is not a thumbnail or the "UploadOriginalFile" option is not set
			if (!this.thumbnail || !Manager.getInstance(this.instanceId).getParamBool("Upload.Thumbnails.UploadOriginalFile")) {
				Manager.getInstance(this.instanceId).getEventDispatcher().fireEvent(20, new Object[]{this.item});
				// With chunked upload or a resumed task the byte counter keeps its earlier value,
				// so the equality test in finish also counts bytes sent before; otherwise the
				// count starts at 0 for this file.
				if (!Manager.getInstance(this.instanceId).getParamBool("Upload.HttpUpload.ChunkedUpload.Enabled") && !this.resumed) {
					Manager.getInstance(this.instanceId).progressInfo.currentFileBytesRead = 0;
				}
				Manager.getInstance(this.instanceId).progressInfo.currentFileTotalSize = (long) this.item.getLength();
				Manager.getInstance(this.instanceId).progressInfo.currentFileName = item.getFilename();
				Manager.getInstance(this.instanceId).progressInfo.currentFileIndex++;
				Manager.getInstance(this.instanceId).getFileListPanel().scrollToNode(this.node);
                AppUtils.log(this.instanceId, 3, AppUtils.replace(Manager.getInstance(this.instanceId).getParam("Common.LogArea.StatusMessage.StartingFile"), "#FILENAME#", this.item.getFilename()), 1);
			}
			// These row updates also run for a thumbnail whose original is uploaded too, where the
			// progress info above is left untouched.
			this.item.getPanel().setBorder(TransferWorker.lineBorder);
			this.item.setStatus(1);
			this.item.getPanel().getProgressBar().setStringPainted(true);
			this.started = true;
		}
	}

	protected final void onError() {
		Logger.log("error "+this.item.toString());        
		// Unlike resetProgress, onError leaves progressInfo.currentFileIndex unchanged.
		this.started = false;
		this.node.applyCheckState(this.instanceId, true, false);
		this.item.setStatus(4);
		this.item.getPanel().getProgressBar().setValue(0);
		this.item.getPanel().getProgressBar().setStringPainted(false);        
	}
	
	protected final void resetProgress() {
		// Only rows with status 1, 2 or 5 are reset. The decrement undoes the increment from
		// onStart.
		if (this.item.getStatus() == 1 || this.item.getStatus() == 2 || this.item.getStatus() == 5) {
			this.started = false;
			this.node.applyCheckState(this.instanceId, true, false);
			this.item.getPanel().getProgressBar().setValue(0);
			this.item.setStatus(0);        
			Manager.getInstance(this.instanceId).getFileListPanel().getTreeModel().nodeChanged(this.node);
			if (!this.thumbnail || !Manager.getInstance(this.instanceId).getParamBool("Upload.Thumbnails.UploadOriginalFile")) {
				--Manager.getInstance(this.instanceId).progressInfo.currentFileIndex;
			}
		}
	}

}
