/*
 * Tracks one file's multipart upload for the UI and the shared progress counters. The constructor
 * binds a tree node, its ListItem and the HTTP method object. startUpload sets status 1, repeated
 * sendData calls forward byte counts, and finishUpload sets 2. A stop seen in sendData sets 3 and
 * aborts the request, and errorOccured sets 4. For a thumbnail part when
 * Upload.Thumbnails.UploadOriginalFile is on, the per-file counters, events, logging and
 * completion handling are skipped, so only the original file counts.
 */
package com.seldator.JavaPowUpload;

import java.lang.reflect.Method;

import org.apache.commons.httpclient.methods.multipart.FilePartProgress;

public class HttpFileUploadMonitor implements FilePartProgress {

	private DownloadTreeNode dtn = null;
	private ListItem di = null;
	private Object httpMethod = null;
	private Class httpMethodClass = null;
	private Method method = null;
	private String uid;
	private boolean isThumbnmail = false;

	protected DownloadTreeNode getDtn() {
		return this.dtn;
	}

	protected ListItem getDi() {
		return this.di;
	}

	/**
	 * HttpMethod.abort is looked up by reflection. If that fails, method stays null and the later
	 * invoke in sendData fails into its catch, which only logs. The node's user object must be a
	 * ListItem.
	 */
	@SuppressWarnings("unchecked")
	protected HttpFileUploadMonitor(String id, DownloadTreeNode element, Object meth, boolean isThumb) {
		try {
			httpMethodClass = Class.forName("org.apache.commons.httpclient.HttpMethod");
			method = httpMethodClass.getDeclaredMethod("abort");
		} catch (Exception e) {
			Debug.println(e.getMessage());
		}
		this.uid = id;
		this.httpMethod = meth;
		this.dtn = element;
		this.di = ((ListItem) dtn.getUserObject());
		this.isThumbnmail = isThumb;
	}

	/**
	 * Returns false after forwarding the byte count while the shared download action runs, and
	 * true once it is stopped, whether or not the abort call succeeded.
	 */
	public boolean sendData(int length) {
		if (!Manager.getInstance(uid).getControlPanel().getActionDownload().stopped) {
			Manager.getInstance(uid).getControlPanel().getActionDownload().updateProgressInfo(length, dtn, di);
		} else {
			try {
				di.setStatus(3);
				Manager.getInstance(uid).getControlPanel().getActionDownload().clearParts();
				di.getCellComponent().setBorder(Manager.getInstance(uid).getControlPanel().getActionDownload().noBorder);
				method.invoke(httpMethod);
				return true;
			} catch (Exception e) {
				Debug.println(e.getMessage());
			}
			return true;
		}
		return false;
	}

	public void finishUpload() {
		Manager.getInstance(uid).setStatus(Manager.getInstance(uid).getParam("Common.ProgressArea.StatusMessage.FileComplete"));
		Manager.getInstance(uid).getProgressBar().setValue((int) Manager.getInstance(uid).progress.getTotalPercent());
		Manager.getInstance(uid).getExplorer().getTreeModel().nodeChanged(dtn);
		if (!isThumbnmail || !Manager.getInstance(uid).getParamBool("Upload.Thumbnails.UploadOriginalFile")) {
			Manager.getInstance(uid).getControlPanel().getActionDownload().handleDownloadComplete(dtn, di, false);
			Common.logForUser(uid, 3, Common.strReplace(Manager.getInstance(uid).getParam("Common.LogArea.StatusMessage.FinishFile"), "#FILENAME#", di.getFilename()), 1);
		}
		di.getCellComponent().setBorder(Manager.getInstance(uid).getControlPanel().getActionDownload().noBorder);
		// A stopped upload keeps the status 3 that sendData set instead of being marked 2.
		if (!Manager.getInstance(uid).getControlPanel().getActionDownload().stopped)
			di.setStatus(2);
	}

	public void startUpload() {
		if (!isThumbnmail || !Manager.getInstance(uid).getParamBool("Upload.Thumbnails.UploadOriginalFile")) {
			Manager.getInstance(uid).getEventDispatcher().fireEvent(20, new Object[] { di });
			// reset current bytes read for each file unless the PUT method is
			// used
			if (!Manager.getInstance(uid).getParamBool("Upload.HttpUpload.UsePutMethod"))
				Manager.getInstance(uid).progress.currentFileBytesRead = 0;

			Manager.getInstance(uid).progress.currentFileTotalBytes = di.getLengthAttr();
			Manager.getInstance(uid).progress.currentFileName = di.getFilename();
			Manager.getInstance(uid).progress.startTimer = System.currentTimeMillis();
			// Advances once per counted file, so thumbnail parts skipped above do not shift the
			// index.
			Manager.getInstance(uid).progress.currentFileIndex++;

			Manager.getInstance(uid).getExplorer().scrollTo(dtn);
			Common.logForUser(uid, 3, Common.strReplace(Manager.getInstance(uid).getParam("Common.LogArea.StatusMessage.StartingFile"), "#FILENAME#", di.getFilename()), 1);
		}
		di.getCellComponent().setBorder(Manager.getInstance(uid).getControlPanel().getActionDownload().dottedBorder);
		di.setStatus(1);
		di.getCellComponent().getProgressBar().setStringPainted(true);
	}

	protected void errorOccured() {
		dtn.toggle(uid, true, false);
		di.setStatus(4);
		di.getCellComponent().getProgressBar().setValue(0);
		di.getCellComponent().getProgressBar().setStringPainted(false);
	}
}
