/*
 * Holds one applet instance's localized texts and settings, and answers lookups in a fixed order:
 * values put through setValue win, then resolve tries the primary ConfigStore, the resource bundle
 * set from outside, the bundle loaded at construction, and finally AppUtils.defaultValue. A second
 * ConfigStore, the store, keeps persisted key/value pairs and can be written to a stream.
 * initListeners ties some keys to the Manager's top panel so that setValue and refreshListeners
 * push text into it, and it must run before refreshListeners. decodeSections is a separate static
 * helper that merges several byte sections into one result object.
 */
package com.seldator.JavaPowUpload;

import com.a.a.b.k;
import com.a.a.c.d;
import com.a.a.c.e;
import com.a.c.a.b;
import com.seldator.JavaPowUpload.config.ConfigStore;
import com.seldator.JavaPowUpload.util.BundleLoader;
import com.seldator.JavaPowUpload.util.TextUpdatable;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Keeps the localized messages
 *
 */
public class MessageCatalog {
	//ID of appleti instance
	private String instanceId;
	
	//Resource bundle for lookup
	private ResourceBundle resourceBundle;
	
	//Applet parameters and translations
	private Hashtable values = new Hashtable();
	
	//Bundle name
	private String bundleName = "com.seldator.JavaPowUpload.Messages";
	
	//Primary source for message lookup
	private ConfigStore primarySource = null;

	//Default resource bundle
	private ResourceBundle defaultBundle = null;	
	
	//Listeners for values update
	private Hashtable listeners;
	
	//Store associated with current applet instance
	private ConfigStore store;
	
	//All message keys
	private String[] messageKeys = new String[] {
		//Status messages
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

		"ErrorMessage.FileSizeMoreThanAllowedRequestSize",
		"ErrorMessage.AddingFileWithJavaScriptInUploadMode",
		"ErrorMessage.NotValidSSL",
		"ErrorMessage.OldJREVersionAlert",
		"ErrorMessage.CannotMakeHTTPConnection",
		"ErrorMessage.HttpClientLibraryNotInstalled",
		"ErrorMessage.FtpLibraryNotInstalled",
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
		
		//Error messages
		"ErrorMessage.FileSizeExceeded",
		"ErrorMessage.TotalFileSizeExceeded",
		"ErrorMessage.TotalFileCountExceeded",
		"ErrorMessage.WrongFileType",
		"ErrorMessage.NoDataURLSpecified",

		//Trees tabs names
		"Upload.FileSystemTree.TabName",
		"Common.ListArea.TabName",
		
		//Tree
		"Upload.FileSystemTree.RootName",
		"Download.ListArea.RootNodeLabel.Download",
		"Upload.ListArea.RootNodeLabel.Upload",
		
		//Rows
		"Common.ListArea.Row.File.Label",
		"Common.ListArea.Row.File.ErrorLabel",
		"Common.ListArea.Row.File.Description.DefaultText",
		"Common.ListArea.Row.Folder.Label",
		"Common.ListArea.Row.Progress.Downloading",
		"Download.ListArea.Row.Progress.Uncompressed",
		"Download.ListArea.Row.Progress.Uncompressing",
		
		//Top area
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
				
		//Progress area
		"Download.ProgressArea.DownloadButton.Label",
		"Upload.ProgressArea.DownloadButton.Label",
		"Common.ProgressArea.DownloadButton.StopLabel",
		"Download.ProgressArea.DownloadButton.ToolTip",
		"Upload.ProgressArea.DownloadButton.ToolTip",
		"Common.ProgressArea.ShowHideLabel.Show",
		"Common.ProgressArea.TotalProgress.Text",

		//Details area, left panel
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
		
		//Thumbnails area
		"Common.DetailsArea.Thumbnails.Cell.RotateLeftIcon.ToolTipText",
		"Common.DetailsArea.Thumbnails.Cell.RotateRightIcon.ToolTipText",
		"Common.DetailsArea.Thumbnails.Cell.CropIcon.ToolTipText",
		"Common.DetailsArea.Thumbnails.Cell.ResetCropIcon.ToolTipText",
		"Common.DetailsArea.Thumbnails.TabName",
		
		//Details view
		"Common.DetailsArea.DetailView.TabName",
		"Common.DetailsArea.DetailView.Columns.Name",
		"Common.DetailsArea.DetailView.Columns.Size",
		"Common.DetailsArea.DetailView.Columns.Date",
		"Common.DetailsArea.DetailView.Columns.Path",
		"Common.DetailsArea.DetailView.Columns.Check",
		"Common.DetailsArea.DetailView.Columns.Thumbnail",
		"Common.DetailsArea.DetailView.Columns.Status",
		
		//File status
		"Common.FileStatus.Ready",
		"Common.FileStatus.Processing",
		"Common.FileStatus.Complete",
		"Common.FileStatus.Stopped",
		"Common.FileStatus.Error",
		
		//Overwrite dialog 
		"Common.OverwriteDialog.Message",
		"Common.OverwriteDialog.Overwrite",
		"Common.OverwriteDialog.OverwriteAll",
		"Common.OverwriteDialog.Skip",
		"Common.OverwriteDialog.SkipAll",
		"Common.OverwriteDialog.Resume",
		"Common.OverwriteDialog.ResumeAll",
		
		//Authorization dialog
		"Common.LoginDialog.LoginLabel",
		"Common.LoginDialog.Message",
		"Common.LoginDialog.PasswordLabel",
		"Common.LoginDialog.DomainLabel",
		"Common.LoginDialog.SavePasswordLabel",
		"Common.LoginDialog.Caption",
		"Common.LoginDialog.Ok",
		"Common.LoginDialog.Cancel",
		
		//Popup menus
		"Common.PopupMenu.Check",
		"Common.PopupMenu.Uncheck",
		"Common.PopupMenu.ProxySettings",
		"Download.PopupMenu.DownloadSelected",
		"Upload.PopupMenu.UploadSelected",
		"Common.PopupMenu.Remove",
		"Common.PopupMenu.CheckAll",
		"Common.PopupMenu.UncheckAll",
		"Common.PopupMenu.AddFolder",
		
		//Window Mode
		"Common.WindowMode.Caption",
		
		//Settings dialog
		"Common.SettingsWindow.Caption",		
		"Common.SettingsWindow.ProxyTab",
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
		
		//Filters
		"Upload.FileFilter.Description",
		"Upload.FileFilter.Description.FileSizeLimit",
		
		//Byte multiples
		"Constants.Bytes",
		"Constants.KiloBytes",
		"Constants.MegaBytes",
		"Constants.GigaBytes"
	};
		
	/**
	 * Creates the catalog for the given applet instance
	 */
	protected MessageCatalog(String appletInstanceId) {
		instanceId=appletInstanceId;
		// The fallback bundle is loaded once here; if it ends up null, resolveDefault skips it and
		// returns AppUtils.defaultValue for every key.
		defaultBundle = BundleLoader.load(bundleName);
	}
	
	/**
	 * Registers the components that show the listed messages
	 */	
	protected final void initListeners(){
		// The Manager is fetched by this catalog's instance id, so the registered components
		// belong to the same applet instance whose messages are kept here.
		final Manager m=Manager.getInstance(instanceId);

		// A new table replaces any earlier one, so calling this again drops previous
		// registrations; until this runs listeners is null, which setValue tolerates but
		// refreshListeners does not.
		listeners = new Hashtable();
		// Every registered key maps to the same top panel object; setValue forwards to it only
		// when it implements TextUpdatable, while refreshListeners casts it without that check.
		listeners.put("Download.TopArea.BrowseLabel.Label", m.getTopPanel());
		listeners.put("Common.TopArea.BrowseButton.Label", m.getTopPanel());
		listeners.put("Upload.TopArea.RemoveButton.Label", m.getTopPanel());
		listeners.put("Upload.TopArea.ClearButton.Label", m.getTopPanel());
		listeners.put("Common.TopArea.BrowseDialog.ApproveButton", m.getTopPanel());
		listeners.put("Download.TopArea.BrowseDialog.Title", m.getTopPanel());
		listeners.put("Upload.TopArea.BrowseDialog.Title", m.getTopPanel());
	}	
	
	/**
	 * Getter for all message keys
	 */		
	protected final String[] getMessageKeys(){
		// The live array is returned, so a caller writing into it changes the keys exportParams
		// writes out.
		return messageKeys;
	}
	
	/**
	 * Clears loaded settings and translations
	 */		
	protected final void clearValues(){
		// Only the override table is emptied; the bundles, primary source and store are kept, so
		// later lookups fall through to resolve.
		values.clear();
	}
	
	/**
	 * Sets the resource bundle used for lookup
	 */			
	protected final void setResourceBundle(ResourceBundle bundle) {
		// A null bundle is allowed; resolve then skips it, or with a primary source catches the
		// failure, and falls through to the default bundle.
		resourceBundle = bundle;
	}
		
	/**
	 * Sets primary source for message lookup
	 */	
	protected final void setPrimarySource(ConfigStore value){
		// When set, this source is consulted before resourceBundle; setting null switches resolve
		// back to the bundle path.
		primarySource = value;
	}
	
	/**
	 * Sets local store
	 */
	protected final void setStore(ConfigStore _store) {
		store = _store;
	}
	
	/**
	 * Returns bundle name
	 */
	protected final String getBundleName() {
		return bundleName;
	}	
	
	/**
	 * Lookup a localized message
	 */
	protected final String lookup(String name) {
		// A null from getValue means no override exists; after setValue("Common.FileStatus.Ready",
		// "Done") this returns "Done" without touching any bundle, reading the table a second time
		// on the else branch.
		if (getValue(name) == null) {
			return resolve(name);
		} else {
			return getValue(name);
		}
	}
	
	/**
	 * Sets the value in hashtable of properties, and refresh UI
	 */
	public final void setValue(String param, String value) {
		// Hashtable rejects null, so both param and value must be non-null or this throws
		// NullPointerException before any listener is told.
		values.put(param, value);
		//If any update required
		if (listeners!=null) {
			// Keys with no registered component, or whose component is not TextUpdatable, are only
			// stored; the UI sees them at the next lookup or refresh.
			Object listener = listeners.get(param);
			if (listener!=null && listener instanceof TextUpdatable){
				TextUpdatable l = (TextUpdatable)listener;
				l.update(param, value);
			}
		}
	}

	/**
	 * Gets the parameter or null if unavailable
	 */
	public final String getValue(String param) {
		return (String) values.get(param);
	}
	
	/**
	 * Gets the boolean config value or false if unavailable
	 */
	public final boolean getBoolean(String param) {
		try {
			// Boolean.valueOf yields true only for "true" in any letter case; a missing key gives
			// null, which also yields false, so the catch mainly covers a non-String entry failing
			// the cast.
			return Boolean.valueOf((String) values.get(param));
		} catch (Exception e) {
			return false;
		}
	}
		
	/**
	 * Gets a value from storage
	 */
	public final String getStored(String key) {
		// Without a store every read yields AppUtils.defaultValue, the same value resolveDefault
		// returns for unknown texts.
		if (store != null) {
		return store.get(key);
		} else {
			return AppUtils.defaultValue;
		}
	}

	/**
	 * Removes one stored value entry 
	 */		
	protected final void removeStored(String key) {
		// Removing is silently skipped when setStore has not been called; saveStored follows the
		// same rule.
		if (store != null) {
		store.remove(key);
		}
	}
	
	/**
	 * Saves value to storage
	 */	
	public final void saveStored(String key, String value) {
		if (store != null) {
		store.put(key, value);
		}
	}
	
	/**
	 * Resolves localized text by the name
	 */
	protected final String resolve(String name) {
		// Any exception from a source moves on to the next one, so a primary source with no
		// resourceBundle still reaches resolveDefault: the NullPointerException from the null
		// bundle is caught just like a missing key.
		if (primarySource != null) {
			try {
				//From primary source
				return primarySource.getString(name);
			} catch (Exception e) { 
				try {
					return resourceBundle.getString(name);
				} catch (Exception exx) {					
					return resolveDefault(name);
				}
			}
		} else if (resourceBundle!=null) {
			// Reached only when no primary source is set; a key absent from resourceBundle throws
			// MissingResourceException, which hands over to the default bundle.
			try {
				return resourceBundle.getString(name);
			} catch (Exception exx) {
				return resolveDefault(name);
			}				
		}	else {
				// With neither source set, only the bundle loaded in the constructor is consulted.
				return resolveDefault(name);		
		}
	}
	
	/**
	 * Default locator of the message
	 */	
	private String resolveDefault(String name) {
		// Only MissingResourceException is caught here, which is what ResourceBundle.getString
		// throws for an absent key; it maps to AppUtils.defaultValue.
		if (defaultBundle!=null) {
			try {
				return defaultBundle.getString(name);
			} catch (MissingResourceException mrex) {
				return AppUtils.defaultValue;
			}
		} else {
		  return AppUtils.defaultValue;
		}
	}	
	
	/**
	 * Saves current configuration to specified output stream
	 */	
	protected final void writeStoreTo(OutputStream stream) {
		// Unlike getStored and saveStored there is no null check, so setStore must have been
		// called before this.
		store.save(stream);
	}
	
	
	/**
	 * Writes the message parameters of the current configuration to specified output stream
	 */	
	protected final void exportParams(OutputStream stream) {
		// Values come from Manager.getParam for each key, not from lookup, so the output shows
		// whatever the manager reports for every entry of messageKeys.
		Manager m = Manager.getInstance(instanceId);
		ConfigStore config = null;
		// A fresh ConfigStore collects the entries; if its constructor throws IOException the
		// trace is printed, config stays null and nothing is written to the stream.
		try {
			config = new ConfigStore(null);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (config!=null) {
			// One entry is put per message key, so the written configuration always covers the
			// full key list whether or not each key was ever set.
			for (int i=0; i<messageKeys.length; i++) {
				config.put(messageKeys[i], m.getParam(messageKeys[i]));
			}
			config.save(stream);
		}
	}	
	
	/**
	 * Pushes the current parameter values to the registered listeners
	 */	
	public final void refreshListeners(){
		// Needs initListeners to have run, since listeners is null before that; every registered
		// key is sent the manager's current parameter, changed or not.
		for(Object key : listeners.keySet()) {
			TextUpdatable l = (TextUpdatable)listeners.get(key);
			//Update from global settings
			l.update((String)key, Manager.getInstance(instanceId).getParam((String)key));
		}
	}
	
	/**
	 * Decodes the sections with markers 0xE1, 0xED, 0xC0 and 0xFE into one result
	 */
	public static com.a.a.c_2 decodeSections(b segment){
		// One result object collects the output of all four sections in turn, so each later
		// section writes into the same object after the earlier ones.
		com.a.a.c_2 map_=new com.a.a.c_2();
		try{
			// Markers are passed as signed bytes: (byte)-31 is 0xE1, -19 is 0xED, -64 is 0xC0 and
			// -2 is 0xFE.
			byte[] buffer=segment.a((byte)-31);
			(new k(buffer)).a(map_);
		}catch(com.a.c.a.c cex){};
		// Each try block stands alone: if fetching or handling a section throws com.a.c.a.c, only
		// that section is skipped and the rest still run, so the returned object may be partly
		// filled or empty.
		try{
			byte[] buffer=segment.a((byte)-19);
			(new com.a.a.a.c(buffer)).a(map_);
		}catch(com.a.c.a.c cex){};
		try{
			byte[] buffer=segment.a((byte)-64);
			(new d(buffer)).a(map_);				
		}catch(com.a.c.a.c cex){};
		try{
			byte[] buffer=segment.a((byte)-2);
			(new e(buffer)).a(map_);
		}catch(com.a.c.a.c cex){};
		return map_;
	}

	/**
	 * An instance made this way has no instance id and a null default bundle, so resolve ends at
	 * AppUtils.defaultValue unless a primary source or bundle is set.
	 */
	private MessageCatalog() {}
}
