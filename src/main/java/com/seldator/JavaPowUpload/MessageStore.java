/*
 * Resolves UI text for one application key. A lookup returns the override for that key if one was
 * put. Otherwise it takes the first hit from the primary XML store, then the fallback bundle, then
 * the built-in Messages bundle, and ends with AppUtils.DEFAULT_TEXT. A separate backing XML store
 * holds stored values that can be read, changed and written out. exportParams writes every key in
 * paramKeys with its current Manager parameter value. Putting an override pushes the new text to a
 * TextUpdatable registered for that key.
 */
package com.seldator.JavaPowUpload;

import com.seldator.JavaPowUpload.xml.XmlResourceBundle;
import com.seldator.JavaPowUpload.utils.ResourceLoader;
import com.seldator.JavaPowUpload.utils.TextUpdatable;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class MessageStore {
	/**
	 * Base name ResourceLoader uses to load defaultBundle; also returned by getBundleName.
	 */
	private String bundleName = "com.seldator.JavaPowUpload.Messages";
	/**
	 * Second lookup source, consulted after primaryStore.
	 */
	private ResourceBundle fallbackBundle;
	/**
	 * First lookup source when set; while null, lookups start at fallbackBundle.
	 */
	private XmlResourceBundle primaryStore = null;
	/**
	 * Behind getStored, putStored, removeStored and writeStore; getMessage never reads it.
	 */
	private XmlResourceBundle backingStore;
	/**
	 * Last source before DEFAULT_TEXT, loaded in the constructor.
	 */
	private ResourceBundle defaultBundle = null;
	/**
	 * Key to message text, checked before any bundle; as a Hashtable it throws
	 * NullPointerException for a null key or message.
	 */
	private Hashtable overrides = new Hashtable();
	private String appKey;
	/**
	 * Key to the UI object told about override changes; null until initListeners runs.
	 */
	private Hashtable listeners;
	
	/**
	 * Keys exportParams writes out, each paired with its Manager parameter value.
	 */
	private String[] paramKeys = new String[] {
			"Common.ProgressArea.StatusMessage.AddingFilesPleaseWait",
			"Common.ProgressArea.StatusMessage.AddingFile",
			"Common.ProgressArea.StatusMessage.GenerateThumbnail",
			"Download.ProgressArea.StatusMessage.StartingDownloads",
			"Upload.ProgressArea.StatusMessage.StartingUploads",
			"Common.ProgressArea.StatusMessage.Waiting",
			"Download.ProgressArea.StatusMessage.Downloading",
			"Upload.ProgressArea.StatusMessage.Uploading",
			"Download.ProgressArea.StatusMessage.NoDownloadsInProgress",
			"Upload.ProgressArea.StatusMessage.NoUploadsInProgress",
			"Common.ProgressArea.StatusMessage.FileComplete",
			"Upload.ProgressArea.StatusMessage.Compress",
			"Common.LogArea.StatusMessage.StartingFile",
			"Common.LogArea.StatusMessage.FinishFile",
			"Common.LogArea.StatusMessage.Error",
			"Common.LogArea.StatusMessage.HttpDownloadMode",
			"Common.LogArea.StatusMessage.HttpUploadMode",
			"Common.LogArea.StatusMessage.FtpDownloadMode",
			"Common.LogArea.StatusMessage.FtpUploadMode",
			"Upload.ProgressArea.StatusMessage.Complete",
			"Download.ProgressArea.StatusMessage.Complete",
			"Common.ProgressArea.StatusMessage.CheckConnection",
			"ErrorMessage.CouldNotLoadData",
			"ErrorMessage.FileSizeMoreThanAllowedRequestSize",
			"ErrorMessage.AddingFileWithJavaScriptInUploadMode",
			"ErrorMessage.NotValidSSL",
			"ErrorMessage.OldJREVersionAlert",
			"ErrorMessage.CannotMakeHTTPConnection",
			"ErrorMessage.HttpClientLibraryNotInstalled",
			"ErrorMessage.FtpLibraryNotInstalled",
			"ErrorMessage.CompressLibraryNotInstalled",
			"ErrorMessage.JCIFSLibraryNotInstalled",
			"ErrorMessage.CannotMakeFTPConnection",
			"ErrorMessage.DownloadedMoreThanFilesize",
			"ErrorMessage.HttpError",
			"ErrorMessage.FtpError",
			"ErrorMessage.RequestMethod",
			"ErrorMessage.ResponseCode",
			"ErrorMessage.ResponseMessage",
			"ErrorMessage.FolderAlreadyExists",
			"ErrorMessage.ErrorMakingFolder",
			"ErrorMessage.OverwritingFile",
			"ErrorMessage.UncompressingFilesizeDoNotMatch",
			"ErrorMessage.Uncompressing",
			"ErrorMessage.AccessingFile",
			"ErrorMessage.AppletNotSigned",
			"ErrorMessage.WrongUploadUrl",
			"ErrorMessage.LocalFilesInDownloadMode",
			"ErrorMessage.RemoteFilesInUploadMode",
			"ErrorMessage.UploadUrlEmpty",
			"ErrorMessage.WrongFileUrl",
			"ErrorMessage.ErrorFtpChdir",
			"ErrorMessage.CannotCreateFile",
			"ErrorMessage.FileSizeExceeded",
			"ErrorMessage.TotalFileSizeExceeded",
			"ErrorMessage.TotalFileCountExceeded",
			"ErrorMessage.WrongFileType",
			"ErrorMessage.NoDataURLSpecified",
			"Upload.FileSystemTree.TabName",
			"Common.ListArea.TabName",
			"Upload.FileSystemTree.RootName",
			"Download.ListArea.RootNodeLabel.Download",
			"Upload.ListArea.RootNodeLabel.Upload",
			"Common.ListArea.Row.File.Label",
			"Common.ListArea.Row.File.ErrorLabel",
			"Common.ListArea.Row.File.Description.DefaultText",
			"Common.ListArea.Row.Folder.Label",
			"Common.ListArea.Row.Progress.Downloading",
			"Download.ListArea.Row.Progress.Uncompressed",
			"Download.ListArea.Row.Progress.Uncompressing",
			"Download.TopArea.BrowseLabel.Label",
			"Download.TopArea.BrowseButton.ToolTip",
			"Upload.TopArea.BrowseButton.ToolTip",
			"Common.TopArea.BrowseButton.Label",
			"Upload.TopArea.RemoveButton.Label",
			"Upload.TopArea.RemoveButton.ToolTip",
			"Upload.TopArea.ClearButton.Label",
			"Upload.TopArea.ClearButton.ToolTip",
			"Upload.FileSystemTree.ToolTip",
			"Upload.ListArea.ToolTip",
			"Common.DetailsArea.Thumbnails.ToolTip",
			"Common.DetailsArea.DetailView.ToolTip",
			"Common.TopArea.BrowseDialog.ApproveButton",
			"Download.TopArea.BrowseDialog.Title",
			"Upload.TopArea.BrowseDialog.Title",
			"Common.TopArea.DisplayDetailsButton.Label",
			"Common.TopArea.DisplayDetailsButton.ToolTip",
			"Download.ProgressArea.DownloadButton.Label",
			"Upload.ProgressArea.DownloadButton.Label",
			"Common.ProgressArea.DownloadButton.StopLabel",
			"Download.ProgressArea.DownloadButton.ToolTip",
			"Upload.ProgressArea.DownloadButton.ToolTip",
			"Common.ProgressArea.ShowHideLabel.Show",
			"Common.ProgressArea.TotalProgress.Text",
			"Common.DetailsArea.FileDetails.Caption",
			"Common.DetailsArea.FileDetails.FileNameLabel",
			"Common.DetailsArea.FileDetails.FileSizeLabel",
			"Common.DetailsArea.FileDetails.FilePathLabel",
			"Common.DetailsArea.FileDetails.FileLastModifiedLabel",
			"Common.DetailsArea.FileDetails.FileStatus",
			"Common.DetailsArea.FileDetails.FileDescriptionLabel",
			"Common.DetailsArea.FileDetails.BackLink",
			"Common.DetailsArea.FileDetails.FolderNameLabel",
			"Common.DetailsArea.FileDetails.FolderSizeLabel",
			"Common.DetailsArea.FileDetails.FolderFilesCount",
			"Common.DetailsArea.Thumbnails.Cell.RotateLeftIcon.ToolTipText",
			"Common.DetailsArea.Thumbnails.Cell.RotateRightIcon.ToolTipText",
			"Common.DetailsArea.Thumbnails.Cell.CropIcon.ToolTipText",
			"Common.DetailsArea.Thumbnails.Cell.ResetCropIcon.ToolTipText",
			"Common.DetailsArea.Thumbnails.TabName",
			"Common.DetailsArea.DetailView.TabName",
			"Common.DetailsArea.DetailView.Columns.Name",
			"Common.DetailsArea.DetailView.Columns.Size",
			"Common.DetailsArea.DetailView.Columns.Date",
			"Common.DetailsArea.DetailView.Columns.Path",
			"Common.DetailsArea.DetailView.Columns.Check",
			"Common.DetailsArea.DetailView.Columns.Thumbnail",
			"Common.DetailsArea.DetailView.Columns.Status",
			"Common.FileStatus.Ready", "Common.FileStatus.Processing",
			"Common.FileStatus.Complete", "Common.FileStatus.Stopped",
			"Common.FileStatus.Error", "Common.OverwriteDialog.Message",
			"Common.OverwriteDialog.Title",
			"Common.OverwriteDialog.Overwrite",
			"Common.OverwriteDialog.OverwriteAll",
			"Common.OverwriteDialog.Skip", "Common.OverwriteDialog.SkipAll",
			"Common.OverwriteDialog.Resume", "Common.OverwriteDialog.ResumeAll",
			"Common.LoginDialog.LoginLabel", "Common.LoginDialog.Message",
			"Common.LoginDialog.PasswordLabel", "Common.LoginDialog.DomainLabel",
			"Common.LoginDialog.SavePasswordLabel", "Common.LoginDialog.Caption",
			"Common.LoginDialog.Ok", "Common.LoginDialog.Cancel",
			"Common.RenameDialog.Message", "Common.RenameDialog.Caption",
			"Common.RenameDialog.NameLabel", "Common.RenameDialog.Ok",
			"Common.RenameDialog.Cancel", "Common.PopupMenu.Check",
			"Common.PopupMenu.Uncheck", "Common.PopupMenu.ProxySettings",
			"Download.PopupMenu.DownloadSelected",
			"Upload.PopupMenu.UploadSelected", "Common.PopupMenu.Open",
			"Common.PopupMenu.Remove", "Common.PopupMenu.Rename",
			"Common.PopupMenu.CheckAll", "Common.PopupMenu.UncheckAll",
			"Common.PopupMenu.AddFolder", "Common.WindowMode.Caption",
			"Common.SettingsWindow.Caption", "Common.SettingsWindow.ProxyTab",
			"Common.SettingsWindow.ProxyTab.TypeLabel",
			"Common.SettingsWindow.ProxyTab.HostLabel",
			"Common.SettingsWindow.ProxyTab.PortLabel",
			"Common.SettingsWindow.ProxyTab.LoginLabel",
			"Common.SettingsWindow.ProxyTab.PasswordLabel",
			"Common.SettingsWindow.ProxyTab.DomainLabel",
			"Common.SettingsWindow.ProxyTab.UseProxyLabel",
			"Common.SettingsWindow.ProxyTab.SavePasswordLabel",
			"Common.SettingsWindow.ProxyTab.UseBrowserSettings",
			"Common.SettingsWindow.MainTab",
			"Common.SettingsWindow.MainTab.LanguageLabel",
			"Common.TopArea.FileViewButton.Label",
			"Common.TopArea.FileViewButton.ToolTip",
			"Common.DetailsArea.DetailView.Columns.Progress",
			"Common.PopupMenu.View",
			"Common.PopupMenu.View.Tree",
			"Common.PopupMenu.View.Table",
			"Common.PopupMenu.View.Thumbnails",
			"Upload.FileFilter.Description",
			"Upload.FileFilter.Description.FileSizeLimit",
			"Constants.Bytes",
			"Constants.KiloBytes",
			"Constants.MegaBytes",
			"Constants.GigaBytes" };
	

	/**
	 * Only the default bundle is loaded here; until the setters supply the other stores, every
	 * lookup falls through to it.
	 */
	protected MessageStore(String _appKey) {
		appKey = _appKey;
		defaultBundle = ResourceLoader.loadBundle(bundleName);
	}

	/**
	 * Returns null before initListeners has run.
	 */
	protected Hashtable getListeners() {
		return listeners;
	}

	/**
	 * Each call builds a new table and drops earlier registrations; without a Manager for appKey
	 * the table stays empty.
	 */
	protected void initListeners() {
		try {
			Manager manager = Manager.getInstance(appKey);
			listeners = new Hashtable();
			if (manager != null) {
				// All seven top-area keys map to the same header panel, which receives the key
				// along with the text.
				listeners.put("Download.TopArea.BrowseLabel.Label", manager.getHeaderPanel());
				listeners.put("Common.TopArea.BrowseButton.Label", manager.getHeaderPanel());
				listeners.put("Upload.TopArea.RemoveButton.Label", manager.getHeaderPanel());
				listeners.put("Upload.TopArea.ClearButton.Label", manager.getHeaderPanel());
				listeners.put("Common.TopArea.BrowseDialog.ApproveButton", manager.getHeaderPanel());
				listeners.put("Download.TopArea.BrowseDialog.Title", manager.getHeaderPanel());
				listeners.put("Upload.TopArea.BrowseDialog.Title", manager.getHeaderPanel());
			}
		} catch (Exception e) {
			// The failure is only printed, so listeners may be left null if the Manager lookup
			// threw, or partly filled if getHeaderPanel did.
			e.printStackTrace();
		}
	}

	/**
	 * Returns the array itself, so a caller's changes also affect exportParams.
	 */
	protected String[] getParamKeys() {
		return paramKeys;
	}

	/** Dispose overrides */
	protected void clearOverrides() {
		// Afterwards getMessage resolves every key through the stores again; listeners are not
		// notified.
		overrides.clear();
	}

	protected void setFallbackBundle(ResourceBundle fallbackProp) {
		fallbackBundle = fallbackProp;
	}

	protected void setPrimaryStore(XmlResourceBundle store) {
		primaryStore = store;
	}

	protected void setBackingStore(XmlResourceBundle store) {
		backingStore = store;
	}

	protected String getBundleName() {
		return bundleName;
	}

	/**
	 * Retrieves the message with the specified name: the override if one is set, otherwise the resolved message.
	 * 
	 * @see java.util.ResourceBundle#getString(java.lang.String)
	 * @param key
	 * @return message
	 */
	public String getMessage(String key) {
		// A Hashtable cannot hold null values, so a null override always means none was put.
		if (getOverride(key) == null) {
			return resolveMessage(key);
		} else {
			return getOverride(key);
		}

	}

	/**
	 * Adds (or overrides) a message.
	 *  
	 * @param key
	 * @param message
	 */
	public void putOverride(String key, String message) {
		// Listeners are told only after the override is stored, so one that calls getMessage sees
		// the new text.
		overrides.put(key, message);
		if (listeners != null) {
			Object o = listeners.get(key);
			// A registered object that is not TextUpdatable is skipped.
			if ((o != null) && (o instanceof TextUpdatable)) {
				TextUpdatable updatable = (TextUpdatable) o;
				updatable.updateText(key, message);
			}
		}
	}

	public String getOverride(String key) {
		return (String) overrides.get(key);
	}

	public boolean getBoolean(String key) {
		try {
			// Reads the override only; a missing key or any text other than true (case ignored)
			// gives false.
			return Boolean.valueOf((String) overrides.get(key)).booleanValue();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Gets a message from the backing store.
	 *  
	 * @param key
	 * @return the stored message, or the default text if there is no backing store.
	 */
	public String getStored(String key) {
		if (backingStore != null) {
			return backingStore.getValue(key);
		}
		// Without a backing store callers get DEFAULT_TEXT, the same result as an unresolved
		// message.
		return AppUtils.DEFAULT_TEXT;
	}

	/**
	 * Removes a message from the backing store
	 *  
	 * @param key
	 * @see #putStored(String, String)
	 */
	protected void removeStored(String key) {
		// Without a backing store the call does nothing.
		if (backingStore != null) {
			backingStore.removeValue(key);
		}
	}

	/**
	 * Adds a message to the backing store.
	 *  
	 * @param key
	 * @param message
	 * @see #removeStored(String)
	 */
	public void putStored(String key, String message) {
		// Without a backing store the value is dropped.
		if (backingStore != null) {
			backingStore.setValue(key, message);
		}

	}

	/**
	 * Trace: with primaryStore set, a key it lacks but fallbackBundle has returns the fallback
	 * text; a key in neither goes to getDefaultMessage. Any exception, including one from a null
	 * fallbackBundle, moves on to the next source.
	 */
	protected String resolveMessage(String key) {
		String retVal;
		if (primaryStore != null) {
			try {
				retVal = primaryStore.getString(key);
				return retVal;
			} catch (Exception e) {}
			try {
				retVal = fallbackBundle.getString(key);
				return retVal;
			} catch (Exception e1) {}
			return getDefaultMessage(key);
		}
		// Without a primary store the fallback bundle is tried only when set.
		if (fallbackBundle != null) {
			try {
				retVal = fallbackBundle.getString(key);
				return retVal;
			} catch (Exception e1) {
				return getDefaultMessage(key);
			}
		}
		return getDefaultMessage(key);
	}

	/**
	 * @see java.util.ResourceBundle#getString(java.lang.String)
	 */
	protected String getDefaultMessage(String key) {
		// A key absent from the default bundle, or no default bundle at all, yields DEFAULT_TEXT.
		if (defaultBundle != null) {
			try {
				return defaultBundle.getString(key);
			} catch (MissingResourceException e) {}
		}
		return AppUtils.DEFAULT_TEXT;
	}

	protected void writeStore(OutputStream out) {
		// setBackingStore must have been called first.
		backingStore.save(appKey, out);
	}

	/**
	 * Writes a new store built from the current Manager parameters, not the backing store's
	 * contents.
	 */
	protected void exportParams(OutputStream out) {
		Manager manager = Manager.getInstance(appKey);
		XmlResourceBundle store = null;
		try {
			// If the store cannot be created, the error is printed and nothing is written.
			store = new XmlResourceBundle(null);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if (store != null) {
			for (int i = 0; i < paramKeys.length; i++) {
				// Each key's value comes from manager.getParam, so Manager.getInstance(appKey)
				// must return an instance.
				store.setValue(paramKeys[i], manager.getParam(paramKeys[i]));
			}
			store.save(appKey, out);
		}
	}

	/**
	 * Sends each listener its key's current Manager parameter value, not the override, through
	 * updateText. initListeners must run first because the table is read without a null check.
	 */
	public void refreshListeners() {
		String key = null;
		Object listener = null;

		Hashtable table = getListeners();
		Iterator iterator = table.keySet().iterator();
		while (iterator.hasNext()) {
			key = (String) iterator.next();
			listener = table.get(key);
			if ((listener != null) && (listener instanceof TextUpdatable)) {}
			((TextUpdatable) listener).updateText(key, Manager.getInstance(appKey).getParam(key));
		}
	}

}
