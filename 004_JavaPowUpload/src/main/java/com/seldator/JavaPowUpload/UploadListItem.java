/*
 * Wraps one tree entry of the upload or download list and derives what the list shows from it:
 * name and path from the node and its ancestors, the local file or URL from the first child node,
 * and the length from the "length" attribute or the file itself. Nearly every method branches on
 * the Common.UploadMode parameter read through Manager.getInstance(managerKey), so the
 * constructor's key must resolve for every call. prepare() runs an optional remote length probe
 * and then creates the FileRowPanel. getRow() builds that panel lazily when prepare() was skipped,
 * and setStatus, rename and the description accessors act on it.
 */
package com.seldator.JavaPowUpload;

import com.seldator.JavaPowUpload.tree.FileNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

/** Represents file in Upload/Download modes. Acts as a container for Thumbnail or download info representation.*/
public class UploadListItem extends CropRotateImage{
	/**
	 * Panel shown for this item; built by prepare() or getRow() and reused afterwards.
	 */
	private FileRowPanel row;
	/**
	 * Set to true at the start of prepare() and passed to every FileRowPanel built, so only a row
	 * made by getRow() before prepare() sees false.
	 */
	private boolean lengthCheckDone = false;
	/**
	 * Pushed into each ThumbnailCell by setCell; setChecked does not assign it.
	 */
	protected boolean checked = true;
	private FileNode entry = null;
	private File file;
	private boolean ready = false;
	private boolean completed = false;
	private boolean paused = false;
	/**
	 * Stays -1 until setIndex is called; computeChecksum also prints it in its log line.
	 */
	private int index = -1;
	private int status = 0;
	protected double progress = 0;
	private String thumbnailPath = null;
	protected long cachedLength = 0;
	private String managerKey;
	/**
	 * Filled by prepare() with "HTTP <code>" or "FTP <reply>" when the length probe fails, and
	 * handed to the row panel when that panel is created.
	 */
	protected String statusText = "";
	protected boolean enabled = false;
	protected String displayName = null;
	/**
	 * Random per instance, so two items for the same file still get different ids from getId().
	 */
	private String uniqueId = UUID.randomUUID().toString();

	protected HashMap extras = null;

	protected final void setPaused(boolean pause){
		paused = pause;
	}

	protected final boolean isPaused(){
		return paused;
	}

	protected final void setCompleted(boolean c){
		completed = c;
	}

	protected final boolean isCompleted(){
		return completed;
	}

    /**
     * Writes the length as a decimal string into the entry attributes, where getStoredLength reads
     * it back; nothing is stored when the entry or its attribute map is null.
     */
    protected final void setLengthAttribute(long length){
        if(entry != null && entry.getAttributes() != null){
            entry.getAttributes().remove("length");
            entry.getAttributes().put("length", String.valueOf(length));
        }
    }

	protected final void setIndex(int _index){
		index = _index;
	}

	public int getIndex(){
		return index;
	}

	public String getId(){
		return uniqueId;
	}

	public boolean isChecked(){
		return checked;
	}

	/**
	 * The checked field is not assigned here: the change goes through updateCheck on the tree node
	 * found for this item under the download root, and nothing happens when no node holds it.
	 */
	public void setChecked(boolean newValue){
		CheckTreeNode currentNode = Manager.getInstance(managerKey).getListArea().findNode(Manager.getInstance(managerKey).getListArea().getDownloadRoot(), this);
		if(currentNode != null){
			currentNode.updateCheck(managerKey, newValue, true);
		}
	}

	protected final FileNode getEntry(){
		return entry;
	}

	/**
	 * Deletes the file at the previous thumbnail path before replacing it, and clears the
	 * inherited dirty flag.
	 */
	protected final void setThumbnailPath(String _thumbnailPath){
	    deleteThumbnailFile();
	    dirty = false;
		thumbnailPath = _thumbnailPath;
	}

	protected final String getThumbnailPath(){
		return thumbnailPath;
	}

	/**
	 * Joins the configured prefix, the safe form of the file name and the lowercased format as
	 * extension; with prefix "t_" and format "PNG" the result is "t_" + AppUtils.toSafeName(name)
	 * + ".png".
	 */
	protected final String buildThumbnailName(){
		String thumbName = Manager.getInstance(managerKey).getParam("Upload.Thumbnails.FilePrefix") + AppUtils.toSafeName(getFilename()) + "." + Manager.getInstance(managerKey).getParam("Upload.Thumbnails.Format").toLowerCase();
		return thumbName;
	
	}

	/**
	 * Length of the thumbnail file from ManagerActionRunner action 9 inside doPrivileged; no
	 * thumbnail path, or any exception including a result that is not a Long, gives 0.
	 */
	protected final long getThumbnailLength(){
		long thumbLength = 0;
		if(thumbnailPath != null){
			try{
				thumbLength = ((Long)AccessController.doPrivileged(new ManagerActionRunner(managerKey, 9, new Object[]{new File(thumbnailPath)}))).longValue();
			} catch(Exception e){
				thumbLength = 0;
			}
		}
		return thumbLength;
	}

    /**
     * Upload mode reads the length of the local file at the first child path through the same
     * privileged action, returning 0 on any failure; download mode returns the stored "length"
     * attribute instead.
     */
    protected final long getFileLength(){
        if(Manager.getInstance(managerKey).getParamBool("Common.UploadMode")){
            try{
                return ((Long)AccessController.doPrivileged(new ManagerActionRunner(managerKey, 9, new Object[]{new File(getFilePath())}))).longValue();
            } catch(Exception e){
                return 0;
            }
        } else{
            return getStoredLength();
        }
    }

	/**
	 * Status starts at 0; the entry may be null, which most accessors below check, but prepare(),
	 * getRow() and rename() dereference it.
	 */
	protected UploadListItem(String _managerKey, FileNode _entry){
		super(_managerKey);
		managerKey = _managerKey;
		entry = _entry;
		status = 0;
	}

	/**
	 * Besides storing the status, repaints the details table only while the details tabs exist and
	 * the tab at index 1 is selected, and refreshes the list node only when the list area's target
	 * node holds this very item and a thumbnail list exists.
	 */
	protected final void setStatus(int s){
		status = s;
		// re paint details panel
		if(Manager.getInstance(managerKey) != null){
			if(Manager.getInstance(managerKey).getDetailTable() != null && Manager.getInstance(managerKey).getDetailsTabs() != null
				&& Manager.getInstance(managerKey).getDetailsTabs().getSelectedIndex() == 1){
				Manager.getInstance(managerKey).getDetailTable().updateUI();
			}
			// and list area
			CheckTreeNode nd = Manager.getInstance(managerKey).getListArea().getTargetNode(true);	
			if(nd != null && nd.getUserObject() instanceof UploadListItem && ((UploadListItem)nd.getUserObject()).equals(this) && Manager.getInstance(managerKey).getThumbnailList() != null){
				AppUtils.refreshNode(managerKey, nd);
			}
		}
	}

	public int getStatus(){
		return status;
	}

	protected final boolean isLengthChecked(){
		return lengthCheckDone;
	}

	protected final boolean isReady(){
		return ready;
	}

	protected final void setReady(boolean _ready){
		ready = _ready;
	}

	protected final boolean hasRow(){
		if(row == null){
			return false;
		} else{
			return true;
		}
	}

	protected final void setRow(FileRowPanel r){
		row = r;
	}

	/**
	 * Returns the existing row after calling updateUI on it, or builds one the same way prepare()
	 * does; the third FileRowPanel argument is true only for entries of type "download".
	 */
	protected final FileRowPanel getRow(){
		if(row != null){
			row.updateUI();
		} else{
			if(entry.getType().equals("download")){
				toString();
				row = new FileRowPanel(managerKey, lengthCheckDone, true, this.statusText, this);
			} else{
				toString();
				row = new FileRowPanel(managerKey, lengthCheckDone, false, this.statusText, this);
			}
		}
		return row;
	}

	/** Returns the URL of the first child entry. When the path is not a full URL it is resolved
	 * against the codebase, or in upload mode built with the file: protocol.
	 * Returns null when the entry has no children. */
	protected final FtpAwareUrl getConnectionUrl(){
		// entry must have at least one child
		if(entry != null && entry.getChildren().size() > 0){
			List childs = entry.getChildren();
			// Only the first child is used; any further children are ignored here and in
			// getFilePath.
			FileNode firstChild = (FileNode)childs.get(0);
			// reversed value of upload mode
			boolean upload = Manager.getInstance(managerKey).getParamBool("Common.UploadMode") ? false : true;
			try{
				FtpAwareUrl result = new FtpAwareUrl(firstChild.getPath(), upload);
				if(result.getProtocol().toLowerCase().equals("ftp") || result.getProtocol().toLowerCase().equals("ftps")){
					// replace upload param with false for ftp
					result = new FtpAwareUrl(firstChild.getPath(), false);
				}
				return result;
			} catch(Exception e){
				// not a full url, so build it manually
				try{
					FtpAwareUrl result;
					if(!Manager.getInstance(managerKey).getParamBool("Common.UploadMode")){
						result = new FtpAwareUrl(Manager.getInstance(managerKey).getCodeBase(), firstChild.getPath(), upload);
						if(result.getProtocol().toLowerCase().equals("ftp") || result.getProtocol().toLowerCase().equals("ftps")){
							// replace upload param with false for ftp
							result = new FtpAwareUrl(Manager.getInstance(managerKey).getCodeBase(), firstChild.getPath(), false);
						}
					} else{
						// build path manually with file: protocol
						result = new FtpAwareUrl("file:" + firstChild.getPath(), upload);
					}
					return result;
				} catch(MalformedURLException ue){
					// Only MalformedURLException is caught here; the caller then gets null, just
					// as when the entry has no children.
					ue.printStackTrace();
					return null;
				}
			}
		} else{
			return null;
		}
	}

	// Returns the path of the first child entry, or null when there is none
	protected final String getFilePath(){
		if(entry == null)
			return null;
		List childs = entry.getChildren();

		if(childs.size() > 0){
			FileNode childEntry = (FileNode)childs.get(0);
			return childEntry.getPath();
		} else{
			return null;
		}
	}

	/**
	 * Looks up the list item named like the parent node, or like the mode's root label when the
	 * parent is missing or unnamed, and returns that item's path; null when there is no entry or
	 * no matching item.
	 */
	public String getParentIndex(){
		if(entry != null){
			FileNode parent = entry.getParent();
			String parentName;
			if(parent != null && parent.getName() != null && parent.getName() != ""){
				parentName = parent.getName();
			} else{
				if(Manager.getInstance(managerKey).getParam("Common.UploadMode").equalsIgnoreCase("true")){
					parentName = 
					 Manager.getInstance(managerKey).getParam("Upload.ListArea.RootNodeLabel.Upload");
				} else{
					parentName = Manager.getInstance(managerKey).getParam("Download.ListArea.RootNodeLabel.Download");
				}
			}
            Manager.getInstance(managerKey).getListArea().getDownloadRoot();
            UploadListItem parentItem = 
            	Manager.getInstance(managerKey).getListArea().findItemByName(parentName);

			if(parentItem != null && !parentItem.getPath().equals(this.getPath())){
				return parentItem.getPath();
			} else{
				return null;
			}
		} else return null;
	}

	@Override
	public String toString(){
		if(entry != null && entry.getName() != null){
			return entry.getName();
		} else{
			if(Manager.getInstance(managerKey).getParam("Common.UploadMode").equalsIgnoreCase("true")){
				return
				Manager.getInstance(managerKey).getParam("Upload.ListArea.RootNodeLabel.Upload");
			}
			return Manager.getInstance(managerKey).getParam("Download.ListArea.RootNodeLabel.Download");
		}
	}

	/**
	 * For example progress 45.678 gives (int)4567.8 = 4567, then 45.67; values are cut toward
	 * zero, not rounded.
	 */
	public double getProgress(){
		// truncate to two decimal places
		return (int)(progress * 100) / 100.0;
	}

	public String getFilename(){
		return toString();
	}

	/**
	 * Upload mode dates the file at the first child path, download mode the file given to setFile;
	 * File.lastModified returns 0 for a missing file, so that case yields the epoch date rather
	 * than null.
	 */
	protected final Date getLastModified(){
		if(Manager.getInstance(managerKey).getParamBool("Common.UploadMode")){
			if(getFilePath() != null){
				File file = new File(getFilePath().toString());
				return new Date(file.lastModified());
			} else{
				return null;
			}
		} else{
			if(file != null && file.getAbsolutePath() != null){
				return new Date(file.lastModified());
			} else{
				return null;
			}
		}
	}

	/**
	 * Delegates to ManagerActionRunner action 4 with this item inside doPrivileged; any exception
	 * is printed and gives null.
	 */
	protected final Date getFileDate(){
		try{
			return ((Date)AccessController.doPrivileged(new ManagerActionRunner(managerKey, 4, new Object[]{this})));
		} catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds the ancestor names from the root down, each followed by a backslash, skipping unnamed
	 * nodes: parent "docs" under "root" gives "root\docs\". Returns null without an entry and an
	 * empty string when no ancestor has a name.
	 */
	protected final String getParentPath(){
		if(entry == null)
			return null;
		FileNode parent = entry.getParent();
		StringBuffer path = new StringBuffer();
		while(parent != null){
			String nodeName = parent.getName();
			if(nodeName != null){
				path.insert(0, nodeName + "\\");
			}
			parent = parent.getParent();
		}
		return path.toString();
	}

	protected String getPath(){
		return getParentPath() + getFilename();
	}

	protected final void setFile(File _file){
		file = _file;
	}

	/**
	 * Only the exact lowercase string "true" in the "uncompress" attribute counts, unlike
	 * shouldDelete, which ignores case.
	 */
	protected final boolean isUncompressed(){
		if(entry == null)
			return false;
		if(entry.getAttributes() == null)
			return false;
		if(entry.getAttributes().get("uncompress") == null)
			return false;
		String isUncompressed = (String)entry.getAttributes().get("uncompress");
		if(isUncompressed.equals("true")){
			return true;
		} else{
			return false;
		}
	}

	protected final File getFile(){
		return file;
	}

	/**
	 * Marks the length check as done, optionally asks the server for the file size, then makes
	 * sure a row exists.
	 */
	protected final void prepare(boolean lazy){
		lengthCheckDone = true;
		// if length is unknown and server able to provide that info checks it.
		if(lengthCheckDone && Manager.getInstance(managerKey).getParam("Download.CheckFileLengthAtStartup").equalsIgnoreCase("true") && Manager.getInstance(managerKey).getParam("totalLength").equals(AppUtils.zeroLength) && (entry.getRoot().getAttributes() == null || entry.getRoot().getAttributes().get("totalLength") == null)){
			FtpAwareUrl conn;
			// get connection
			if((conn = getConnectionUrl()) != null){
				// only when no length is stored yet
				if(getStoredLength() == 0){
					try{
						// Only the protocols "http" and "ftp" are probed; any other protocol
						// leaves the stored length unchanged.
						if(conn.getProtocol().equalsIgnoreCase("http") || conn.getProtocol().equalsIgnoreCase("https")){
							Proxy proxy;
							HttpURLConnection connection;

							proxy = AppUtils.resolveProxy(managerKey, conn.getUrl());
							URLConnection resultConnection;
							// The resolved proxy is used unless proxies are disabled globally or
							// resolution returned NO_PROXY, in which case the default connection
							// is opened.
							if(!AppUtils.isProxyDisabled() && !proxy.equals(Proxy.NO_PROXY)){
								resultConnection = conn.getUrl().openConnection(proxy);
							} else{
								resultConnection = conn.getUrl().openConnection();
							}
							if(resultConnection instanceof HttpURLConnection || resultConnection instanceof HttpsURLConnection){
								connection = (HttpURLConnection)resultConnection;
								try{
									// optionally use HEAD method to read content-length
									if(Manager.getInstance(managerKey).getParam("Download.UseHeadMethodToGetFileLength").equalsIgnoreCase("true")){
										connection.setRequestMethod("HEAD");
									}
								} catch(ProtocolException pe){
									DebugLog.log("DownloadItem.setLength(). Failed to set request method." + pe.getMessage());
								}
								connection.connect();
								// Starts at 404 so that a failing getResponseCode still reaches
								// the error branch and produces "HTTP 404(Not found)" as the
								// status text.
								int responseCode = 404;
								try{
									responseCode = connection.getResponseCode();
								} catch(IOException ioe){
									ioe.printStackTrace();
								}
								// 200 and 206 store the Content-Length header as the length
								// attribute; any other code, e.g. 403, leaves the length unknown
								// and sets statusText to "HTTP 403".
								if(responseCode == 200 || responseCode == 206){
									try{
										setLengthAttribute(Long.parseLong(connection.getHeaderField("Content-Length")));
									} catch(NumberFormatException nfe){
										DebugLog.log("DownloadItem.setLength(). No valid Content-Length. " + nfe.getMessage());
									}
								} else{
									this.statusText = "HTTP " + responseCode;
									if(responseCode == 404){
										this.statusText += "(Not found)";
									}
								}
								connection.disconnect();
							} else{
								DebugLog.log(Manager.getInstance(managerKey).getMessages().getText("ErrorMessage.CannotMakeHTTPConnection") + resultConnection);
							}
						} else if(conn.getProtocol().equalsIgnoreCase("ftp")){
							try{
								FtpTransfer ftpTransfer = new FtpTransfer(managerKey, null);
								try{
									ftpTransfer.connect(conn);
								} catch(Exception e){
									// A failed connect records the server reply in statusText, but
									// execution still continues to getRemoteSize and disconnect.
									this.statusText = "FTP " + ftpTransfer.getReply();
									DebugLog.log(e.getMessage());
								}
								setLengthAttribute(ftpTransfer.getRemoteSize());
								ftpTransfer.disconnect();
							} catch(NoClassDefFoundError ch){
								Manager.getInstance(managerKey).showError(Manager.getInstance(managerKey).getParam("ErrorMessage.FtpLibraryNotInstalled"), -1);
							}
						}
					} catch(IOException ioex){
						ioex.printStackTrace();
					}
				}
			}
		}			
		// if row not exists already
		if(!this.hasRow()){				
			if(entry.getType().equals("download")){
				toString();
				row = new FileRowPanel(managerKey, lengthCheckDone, true, this.statusText, this);
			} else{
				toString();
				row = new FileRowPanel(managerKey, lengthCheckDone, false, this.statusText, this);
			}
		}
	}

	/** Returns true when the entry's "delete" attribute is set to true.*/
	protected final boolean shouldDelete(){
		if(entry == null)
			return false;
		if(entry.getAttributes() == null)
			return false;
		if(entry.getAttributes().get("delete") == null)
			return false;
		String shouldDelete = (String)entry.getAttributes().get("delete");
		// Case is ignored, so "TRUE" also marks the entry for deletion.
		if(shouldDelete.equalsIgnoreCase("true")){
			return true;
		} else{
			return false;
		}
	}

	/** Returns the entry's "id" attribute, or null.*/
	protected final String getEntryId(){
		if(entry != null && entry.getAttributes() != null && entry.getAttributes().containsKey("id")){
			return (String)entry.getAttributes().get("id");
		} else{
			return null;
		}
	}

	/** Returns the entry's "description" attribute, or an empty string.*/
	protected final String getEntryDescription(){
		if(entry != null && entry.getAttributes() != null && entry.getAttributes().containsKey("description")){
			return (String)entry.getAttributes().get("description");
		} else{
			return "";
		}
	}

	/** Returns the stored "length" attribute, or 0 when it is missing or invalid.*/
	protected final long getStoredLength(){
		// A "length" of "2048" gives 2048, while "abc" or a missing attribute gives 0, so 0 also
		// means unknown; prepare() probes the server only in that case.
		long length = 0;
		if(entry != null && entry.getAttributes() != null && entry.getAttributes().containsKey("length")){
			try{
				length = Long.parseLong(((String)entry.getAttributes().get("length")).toString());
			} catch(Exception e){
				length = 0;
			}
		}
		return length;
	}

	/**
	 * Runs ManagerActionRunner action 1 with this item inside doPrivileged and returns its String
	 * result; any exception, including a non-String result, is printed and gives null.
	 */
	protected final String computeChecksum(){
		DebugLog.log("Getting checksum of " + index + " file.");
		try{
			return (String)AccessController.doPrivileged(new ManagerActionRunner(managerKey, 1, new Object[]{this}));
		} catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Download mode hashes the local file set via setFile; upload mode hashes the file at the
	 * first child path, but only when getConnectionUrl can build a URL for it; otherwise null.
	 */
	protected final String calculateMd5(){
		if(!Manager.getInstance(managerKey).getParamBool("Common.UploadMode") && this.file != null && this.file.getAbsolutePath() != null){
		    DebugLog.log("Calculating MD5 hash:" + this.file.getAbsolutePath());
			return md5OfFile(this.file.getAbsolutePath());
		} else if(Manager.getInstance(managerKey).getParamBool("Common.UploadMode") && getConnectionUrl() != null){
            DebugLog.log("Calculating MD5 hash:" + getConnectionUrl());
			return md5OfFile(this.getFilePath());
		} else{
			return null;
		}
	}

	protected final String calculateThumbnailMd5(){
		if(this.thumbnailPath != null && Manager.getInstance(managerKey).getParamBool("Common.UploadMode")){
			return md5OfFile(this.thumbnailPath);
		} else{
			// only for files thumbnails in "upload" mode
			return null;
		}
	}

	/**
	 * Streams the file in 1024-byte blocks into an MD5 digest and renders the 16 digest bytes as
	 * 32 lowercase hex digits; any exception, such as a missing file, is logged and gives null.
	 */
	private static String md5OfFile(String filePath){
		try{
			InputStream fis = new FileInputStream(filePath);
			byte[] buffer = new byte[1024];
			MessageDigest complete = MessageDigest.getInstance("MD5");
			int numRead;
			try{
				do{
					numRead = fis.read(buffer);
					if(numRead > 0){
						complete.update(buffer, 0, numRead);
					}
				} while(numRead != -1);
			} finally{
				fis.close();
			}
			byte[] byteArray = complete.digest();
			StringBuffer hexString = new StringBuffer();
			for(int i = 0; i < byteArray.length; i++){
				// The mask turns the signed byte into 0..255, and single digits are padded: byte
				// 0x0A gives "a", then "0a", keeping two characters per byte.
				String hex = Integer.toHexString(0xFF & byteArray[i]);
				if(hex.length() == 1)
					hex = "0" + hex;
				hexString.append(hex);
			}
			return hexString.toString();
		} catch(Exception e){
			DebugLog.log("Exception while calc checksum for file " + filePath + " . " + e.getMessage());
			return null;
		}		
	}

	/**
	 * Requires an entry with an attribute map and an existing row, since both are used
	 * unconditionally at the end.
	 */
	protected final void rename(String newName){
		// download mode: rename the local file
		if(!Manager.getInstance(managerKey).getParamBool("Common.UploadMode") && this.file != null && this.file.getAbsolutePath() != null && this.file.exists()){
			DebugLog.log(this.file.getParentFile().getPath() + File.separator + newName);
			File renamedFile = new File(this.file.getParentFile().getPath() + File.separator + newName);
			if(this.file.renameTo(renamedFile)){
				this.file = renamedFile;
			}
		}
		// upload mode
		if(Manager.getInstance(managerKey).getParamBool("Common.UploadMode") && this.getConnectionUrl() != null){
			// only the first child entry is renamed
			FileNode connectionNode = (FileNode)this.entry.getChildren().get(0);
			// The new name goes into the same directory as the old file, and when the rename succeeds
			// the node path is set to that location so getFilePath reports the new name.
			File fileToRename = new File(this.getFilePath());
			if(fileToRename.renameTo(new File(fileToRename.getParent() + File.separator + newName))){
	            // set node path.
	            connectionNode.setPath(fileToRename.getParent() + File.separator + newName);
			}
		}
		// rename node name
		this.entry.getAttributes().put("name", newName);
		// Refreshes the row label after the name attribute changes.
		row.updateLabel();

	}

	/**
	 * Deletes the current thumbnail file if it exists; failures are only logged, and thumbnailPath
	 * itself is left unchanged.
	 */
	private void deleteThumbnailFile(){
		try{
			if(thumbnailPath != null && (new File(thumbnailPath)).exists()){
				(new File(thumbnailPath)).delete();
			} else{
				return;
			}
		} catch(Exception e){
			DebugLog.log("Can not delete tmp thumbnail file...");
		}
	}

	/**
	 * Copies the checked flag into the cell before the inherited setCell runs.
	 */
	@Override
	protected final void setCell(ThumbnailCell c){
		c.setChecked(checked);
		super.setCell(c);
	}

	/**
	 * Returns null while the description still shows the configured default text, so callers can
	 * tell an untouched field from real input; getRow() builds the row if needed.
	 */
	protected final String getRowDescription(){
		if(getRow() == null || getRow().getDescriptionField() == null || getRow().getDescriptionField().getText().equals(Manager.getInstance(managerKey).getParam("Common.ListArea.Row.File.Description.DefaultText"))){
			return null;
		} else{
			return getRow().getDescriptionField().getText();
		}
	}

	protected final void setRowDescription(String text){
		if(getRow() != null && getRow().getDescriptionField() != null){
			getRow().getDescriptionField().setText(text);
		}
	}

	/**
	 * Falls back to the file name when no display name has been set.
	 */
	protected final String getDisplayName(){
		if(displayName != null && displayName != ""){
			return displayName;
		} else{
			return getFilename();
		}
	}

	/**
	 * Removes the thumbnail file but keeps thumbnailPath, so getThumbnailPath still returns the
	 * old path.
	 */
	final void clearThumbnail(){
		this.deleteThumbnailFile();
	}
}
