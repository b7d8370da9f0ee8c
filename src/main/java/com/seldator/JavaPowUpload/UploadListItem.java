/*
 * Represents one entry of the upload/download list, backed by a DataNode. The node's attributes
 * (name, length, id, description, delete, uncompress) and its url and thumbnailurl child elements
 * carry the item's data. At construction the node gets the item's id, either a random UUID or a
 * given custom name, and the file list panel later looks items up by that id. Status changes drive
 * the row panel's border and progress bar and the thumbnail cell's icon, while start creates the
 * panel and may fetch the remote length. File work such as length, modified date, checksum and
 * image encoding goes through AccessController.doPrivileged with ActionTask codes.
 */
package com.seldator.JavaPowUpload;

import com.seldator.JavaPowUpload.xml.DataNode;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.UIManager;

public class UploadListItem extends ImageItem
{
  /**
   * Row component; getPanel or start builds it once, and later calls reuse it.
   */
  private CheckBoxComponent panel;
  private BufferedImage thumbnail = null;
  private boolean isFile = false;
  /**
   * Drives isEffectivelyChecked; init sets it from Common.FilesCheckedByDefault.
   */
  protected boolean active = true;
  protected DataNode node = null;
  private File file;
  private boolean done = false;
  private boolean loaded = false;
  private boolean queued = false;
  /**
   * Read only by the debug message in fetchChecksum.
   */
  private int index = -1;
  /**
   * 0 at construction, 1 in progress, 2 completed, 4 error, matching the values createIcon and
   * markError use.
   */
  private int status = 0;
  /**
   * getProgress reports this truncated to two decimal places.
   */
  protected double progress = 0.0D;
  private String thumbnailPath = null;
  protected long fileCount = 0;
  protected String instanceId;
  /**
   * fetchLengthFromServer fills this on HTTP or FTP failure, and the panel receives it when it is
   * created.
   */
  protected String errorMessage = "";
  protected boolean highlighted = false;
  protected String customName = null;
  /**
   * The item id: random by default and replaced in init by a non-empty customName; init also
   * copies it onto the node.
   */
  private String uuid = UUID.randomUUID().toString();
  protected HashMap attributes = null;
  public Dimension size;
  private boolean locked = false;
  /**
   * Read from Common.SkipCompletedFiles once, in init, so later parameter changes don't affect
   * this item.
   */
  private boolean m_skipCompleted = true;
  /** Thumbnail flag of the file-system entry (CachedFile.checked) this item was added from. */
  protected boolean thumbChecked = false;
  /** Thumbnail flag handed back to the CachedFile that replaces this item in a file view. */
  protected boolean allowEdit = false;
  /** True once an upload thumbnail file has been written for this item. */
  protected boolean thumbnailDirty = false;
  /** Set when a thumbnail parameter changed after the upload thumbnail was written. */
  protected boolean thumbnailStale = false;
  /** Width x height of the last written upload thumbnail, or null. */
  public Dimension thumbnailSize = null;

  public UploadListItem(String managerId, DataNode node, String customName)
  {
    super(managerId);
    init(managerId, node, customName);
  }

  public UploadListItem(String managerId, DataNode node)
  {
    super(managerId);
    init(managerId, node, null);
  }

  private void init(String managerId, DataNode node, String customName)
  {
    // The node must not be null, because its id is set unconditionally below; uuid is never null
    // at that point.
    this.instanceId = managerId; 
    m_skipCompleted = Manager.getInstance(this.instanceId).getParamBool("Common.SkipCompletedFiles");
    // An empty or null customName keeps the random UUID.
    if ((customName != null) && (!customName.equals(""))) {
      this.uuid = customName;
    }
    this.node = node;
    
    if(uuid!=null)
    {
    	node.setId(uuid);
    }
    
    // The inherited checked flag comes from AppUtils.checkFilename on the node's name, so the node
    // has to be assigned first; it also seeds thumbChecked and allowEdit.
    this.checked = AppUtils.checkFilename(getFilename());
    this.thumbChecked = this.allowEdit = this.checked;
    setActive(Manager.getInstance(this.instanceId).getParamBool("Common.FilesCheckedByDefault"));
    // status is already 0, so the change guard in setStatus makes this call update nothing.
    setStatus(0);
  }

  protected void setActive(boolean active)
  {
    this.active = active;
  }

  // status 2 is the completed state
  protected boolean isEffectivelyChecked()
  {
    // True when the item is active and either completed items aren't skipped or the status isn't
    // 2. For example, an active completed item with SkipCompletedFiles on reports unchecked.
    if ((this.active) && (((this.m_skipCompleted) && (this.status != 2)) || (!this.m_skipCompleted)))
      return true;
    return false;
  }

  /** Selected in the list tree (the tree selection handler sets it). */
  protected boolean isHighlighted()
  {
    return this.highlighted;
  }

  protected void setQueued(boolean queued)
  {
    this.queued = queued;
  }

  protected void resetPanel()
  {
    // getPanel builds the panel if none exists and runs updateUI on an existing one at each call.
    getPanel().setBorder(BorderFactory.createEmptyBorder());
    getPanel().invalidate();
    getPanel().updateUI();
  }

  protected void markInProgress()
  {
    setStatus(1);
  }

  protected void markError()
  {
    setStatus(4);
    // Clearing the value and the painted text leaves no stale percentage on an errored row.
    getPanel().getProgressBar().setValue(0);
    getPanel().getProgressBar().setStringPainted(false);
  }

  protected int getItemCount()
  {
    if (this.node != null) {
      // Works on a clone, so removing the leading url child doesn't change the node's own children
      // list.
      ArrayList children = (ArrayList)this.node.getChildren().clone();

      // Only a url element in first position is skipped. For example, children [url, a, b] on a
      // folder node count 2.
      if ((children.size() > 0) && (((DataNode)children.get(0)).getTagName().equalsIgnoreCase("url")))
      {
        children.remove(0);
      }

      // A node tagged file always counts 0 children.
      if ((!this.node.getTagName().equalsIgnoreCase("file")) && 
        (children != null)) {
        return children.size();
      }

    }

    return 0;
  }

  protected UploadListItem getChildItem(int index)
  {
    // Uses the same url-skipping view as getItemCount, so index 0 is the first non-url child; an
    // out-of-range index returns null.
    if ((this.node != null) && (getItemCount() > index)) {
      ArrayList children = (ArrayList)this.node.getChildren().clone();

      if ((children.size() > 0) && (((DataNode)children.get(0)).getTagName().equalsIgnoreCase("url")))
      {
        children.remove(0);
      }

      if ((children.size() > index) && (children.get(index) != null)) {
        // The child item is found in the file list panel by the child node's id.
        return Manager.getInstance(this.instanceId).getFileListPanel().getItemById(((DataNode)children.get(index)).getId());
      }

    }

    return null;
  }

  protected boolean isContainer() {
    if (this.node != null) {
      return this.node.isFolder();
    }
    return false;
  }

  protected boolean isQueued()
  {
    return this.queued;
  }

  protected void setLoaded(boolean loaded)
  {
    this.loaded = loaded;
  }

  protected boolean isLoaded()
  {
    return this.loaded;
  }

  protected void setLength(long len)
  {
    if ((this.node != null) && (this.node.getAttributes() != null)) {
      this.node.getAttributes().remove("length");
      this.node.getAttributes().put("length", String.valueOf(len));
    } 
  }

  protected int getQueuePosition() {
    // The position is looked up in the file list panel each time, not stored on the item.
    return Manager.getInstance(this.instanceId).getFileListPanel().indexOfItem(this);
  }

  public String getId()
  {
    return this.uuid;
  }

  public boolean isChecked()
  {
    // Reports the effective state (active and not skipped as completed), not the inherited checked
    // flag derived from the filename.
    return isEffectivelyChecked();
  }

  public void setChecked(boolean checked)
  {
    // Searches the list panel from its root for this item's tree node and applies the state to it
    // through ReloadTreeAction under doPrivileged.
    FileTreeNode node = Manager.getInstance(this.instanceId).getFileListPanel().findNodeByItem(Manager.getInstance(this.instanceId).getFileListPanel().getRootNode(), this);
    AccessController.doPrivileged(new ReloadTreeAction(this, node, checked));
  }

  @Override
  public void setRotateAngle(int angle)
  {
    super.setRotateAngle(angle);
  }

  @Override
  public int getRotateAngle()
  {
    return super.getRotateAngle();
  }

  protected BufferedImage getThumbnailImage()
  {
    if ((getCell() != null) && (getCell().getSourceIcon() != null)) {
      // Casts the cell's source image to BufferedImage; returns null without a cell or a source
      // icon.
      return (BufferedImage)getCell().getSourceIcon().getImage();
    }
    return null;
  }

  public String getBase64EncodedImage()
  {
    try
    {
      Logger.debug("ListItem getBase64EncodedImage");
      // Delegates to ActionTask code 53 with the item id; any exception is printed and yields
      // null.
      return (String)AccessController.doPrivileged(new ActionTask(this.instanceId, 53, new Object[] { this.uuid }));
    } catch (Exception ex) {
      ex.printStackTrace();

      return null;
    }
  }

  protected DataNode getNode()
  {
    return this.node;
  }

  protected void setThumbnailPath(String filename)
  {
    // The previous thumbnail file is deleted before the new path is stored, and the inherited
    // dirty flag is cleared.
    deleteThumbnail();
    this.dirty = false;
    this.thumbnailPath = filename;
  }

  protected String getThumbnailPath()
  {
    return this.thumbnailPath;
  }

  protected String buildThumbnailFilename()
  {
    String baseName = null;
    baseName = AppUtils.stripExtension(getFilename());
    // FilePrefix parameter + stripped filename + "." + the lowercased Thumbnails.Format parameter;
    // for example, the format "JPG" gives a ".jpg" suffix.
    return Manager.getInstance(this.instanceId).getParam("Upload.Thumbnails.FilePrefix") + 
      baseName + "." + 
      Manager.getInstance(this.instanceId).getParam("Upload.Thumbnails.Format").toLowerCase();
  }

  public long getUploadThumbnailLength()
  {
    if (getThumbnailPath() != null) {
      long size = 0L;
      try {
        // Any failure of ActionTask code 9 is swallowed and reports 0, and so does having no
        // thumbnail path.
        size = ((Long)AccessController.doPrivileged(new ActionTask(this.instanceId, 9, new Object[] { new File(getThumbnailPath()) }))).longValue();
      } catch (Exception ex) {
      }
      return size;
    }
    return 0L;
  }

  protected long getUploadLength()
  {
    // Upload mode asks ActionTask code 9 about the local file named by the url text and returns 0
    // on failure. Download mode truncates the length attribute to a long.
    if (Manager.getInstance(this.instanceId).getParamBool("Common.UploadMode"))
      try {
        return ((Long)AccessController.doPrivileged(new ActionTask(this.instanceId, 9, new Object[] { new File(getUrl2()) }))).longValue();
      }
      catch (Exception ex) {
        return 0L;
      }
    return (long)getLength();
  }

  private void fetchLengthFromServer()
  {
    ServerUrl url = getUrlInfo();
    // Returns early unless a URL parses and the length attribute still reads 0, so a known length
    // is never fetched again.
    if ((url == null) || (getLength() != 0.0D)) {
      return;
    }
    try
    {
      // Only http, https and ftp URLs are queried; other protocols leave the length unchanged.
      if (url.getProtocol().equalsIgnoreCase("http") || url.getProtocol().equalsIgnoreCase("https"))
      {
        URLConnection uc = null;
        Proxy proxy = AppUtils.getProxy(this.instanceId, url.getUrl());
        // The proxy is used only when the connection isn't direct and AppUtils returns a real
        // proxy.
        if ((!AppUtils.isDirectConnection()) && (!proxy.equals(Proxy.NO_PROXY)))
        {
          uc = url.getUrl().openConnection(proxy);
        } else {
          uc = url.getUrl().openConnection();
        }

        // HttpsURLConnection extends HttpURLConnection, so the first test alone covers both kinds.
        if ((uc instanceof HttpURLConnection) || ((uc instanceof HttpsURLConnection)))
        {
          HttpURLConnection conn = (HttpURLConnection)uc;
          try
          {
            // HEAD is used only when Download.UseHeadMethodToGetFileLength is "true"; otherwise
            // the default GET is sent, and only the headers are read before the disconnect.
            if (Manager.getInstance(this.instanceId).getParam("Download.UseHeadMethodToGetFileLength").equalsIgnoreCase("true"))
              conn.setRequestMethod("HEAD");
          }
          catch (ProtocolException ex)
          {
            Logger.debug(new StringBuilder("DownloadItem.setLength(). Failed to set request method.").append(ex.getMessage()).toString());
          }

          conn.setRequestProperty("Referer", Manager.getInstance(this.instanceId).getDocumentBase().toString());
          conn.setRequestProperty("User-Agent", AppUtils.getUserAgent(this.instanceId));
          conn.connect();

          // If reading the response code throws, the code stays 404, and the item ends up with
          // "HTTP 404(Not found)".
          int responseCode = 404;
          try {
            responseCode = conn.getResponseCode();
          } catch (IOException e) {
            e.printStackTrace();
          }
          if ((responseCode == 200) || (responseCode == 206)) {
            // Content-Length is expected on 200/206; a missing or non-numeric header leaves the
            // length unknown.
            try {
              setLength(Long.parseLong(conn.getHeaderField("Content-Length")));
            } catch (NumberFormatException ex) {
              Logger.debug(new StringBuilder("DownloadItem.setLength(). No usable Content-Length. ").append(ex.getMessage()).toString());
            }
          }
          else {
            // Any other code becomes the error message, for example "HTTP 403", and the length
            // stays unset.
            this.errorMessage = new StringBuilder("HTTP ").append(responseCode).toString();

            if (responseCode == 404) {
              this.errorMessage = new StringBuilder(String.valueOf(this.errorMessage)).append("(Not found)").toString();
            }
          }

          conn.disconnect();
        } else {
          Logger.debug(new StringBuilder(String.valueOf(Manager.getInstance(this.instanceId).getMessages().getMessage("ErrorMessage.CannotMakeHTTPConnection"))).append(uc).toString());
        }
      }
      else if (url.getProtocol().equalsIgnoreCase("ftp")) {
        try {
          // If the FTP connect fails, the transfer's status message goes into errorMessage, and
          // getRemoteSize is still read and stored.
          FtpTransfer transfer = new FtpTransfer(this.instanceId, null);
          try {
            transfer.connect(url);
          } catch (Exception ex) {
            this.errorMessage = new StringBuilder("FTP ").append(transfer.getStatusMessage()).toString();
            Logger.debug(ex.getMessage());
          }
          setLength(transfer.getRemoteSize());
          transfer.disconnect();
        } catch (NoClassDefFoundError ex) {
          // NoClassDefFoundError means classes used by FtpTransfer can't be loaded; the user sees
          // the FtpLibraryNotInstalled message.
          Manager.getInstance(this.instanceId).showError(Manager.getInstance(this.instanceId).getParam("ErrorMessage.FtpLibraryNotInstalled"), -1);
        }
      }
    }
    catch (IOException e1) {
      e1.printStackTrace();
    }
  }

  protected Icon getIcon() {
    // Passing true lets statuses without a dedicated icon fall back to the system or default file
    // icon.
    return createIcon(true);
  }

  /**
   * Returns null whenever the item is not a file. init=false skips the default file icon, so
   * setStatus and setCell clear the icon for statuses without one.
   */
  protected Icon createIcon(boolean init) {
    Icon icon = null;
    if (isFile()) {
      switch (getStatus()) {
      case 1:
        icon = Manager.getInstance(this.instanceId).getIconParam("Common.ListArea.Row.File.Icon.Progress");
        break;
      case 2:
        icon = Manager.getInstance(this.instanceId).getIconParam("Common.ListArea.Row.File.Icon.Complete");
        break;
      case 4:
        icon = Manager.getInstance(this.instanceId).getIconParam("Common.ListArea.Row.File.Icon.Error");
        break;
      default:
        if (init)
          if (Manager.getInstance(this.instanceId).getParamBool("Common.UploadMode")) {
            // Upload mode shows the platform icon of the local file named by the url text.
            icon = AppUtils.getSystemIcon(new File(getUrl2()));
          }
          else {
            icon = UIManager.getIcon("FileView.fileIcon");
          }
      }
    }
    return icon;
  }

  protected void setStatus(int status)
  {
    // The guard means a repeated call with the same status rebuilds neither the icon nor the
    // borders.
    if (this.status != status) {
      this.status = status;
      if (this.cell != null) {
        this.cell.setStatusIcon(createIcon(false));
      }
      // status 1 is the in-progress state
      if (this.status == 1) {
        // A line border and painted progress text mark the row as running; getPanel creates the
        // panel here if none exists.
        getPanel().setBorder(TransferWorker.lineBorder);
        getPanel().getProgressBar().setStringPainted(true);
        if (this.cell != null)
          this.cell.setBorder(TransferWorker.lineBorder);
      }
      else {
        // Leaving status 1 doesn't turn off the progress text painting; only markError clears it.
        getPanel().setBorder(TransferWorker.emptyBorder);
        if (this.cell != null)
          this.cell.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
      }
    }
  }

  public int getStatus()
  {
    return this.status;
  }

  protected boolean isFile()
  {
    return this.isFile;
  }

  protected boolean isDone()
  {
    return this.done;
  }

  protected void setDone(boolean done)
  {
    this.done = done;
  }

  protected boolean hasPanel()
  {
    if (this.panel == null) {
      return false;
    }
    return true;
  }

  protected void setPanel(CheckBoxComponent panel)
  {
    this.panel = panel;
  }

  protected CheckBoxComponent getPanel() {
    // Builds the panel on first use, passing true as the fourth argument only for nodes tagged
    // download; when no panel exists yet, the node must not be null.
    if (this.panel != null)
      this.panel.updateUI();
    else if (getNode().getTagName().equals("download")) {
      setPanel(new CheckBoxComponent(this.instanceId, isFile(), asString(), true, this.errorMessage, this));
    }
    else
      setPanel(new CheckBoxComponent(this.instanceId, isFile(), asString(), false, this.errorMessage, this));
    return this.panel;
  }

  protected ServerUrl getUrlInfo()
  {
    return parseUrl(false);
  }

  protected ServerUrl parseUrl(boolean isThumbnail) {
    // Returns null when the node has no children, since the url lives in a child element.
    if ((this.node == null) || (this.node.getChildren().size() <= 0)) {
      return null;
    }
    String url = isThumbnail ? getThumbnailUrl2() : getUrl2();
    // Encoding applies only in download mode with Download.EncodeURL on.
    boolean encodeURL = (!Manager.getInstance(this.instanceId).getParamBool("Common.UploadMode")) && (Manager.getInstance(this.instanceId).getParamBool("Download.EncodeURL"));
    try
    {
      ServerUrl newUrl = new ServerUrl(url, encodeURL);
      // FTP and FTPS URLs are always rebuilt without encoding.
      if ((newUrl.getProtocol().toLowerCase().equals("ftp")) || 
        (newUrl.getProtocol().toLowerCase().equals("ftps")))
      {
        newUrl = new ServerUrl(url, false);
      }
      return newUrl;
    }
    catch (Exception ex)
    {
      // Text that doesn't parse on its own is retried relative to the code base in download mode,
      // or as a file: URL in upload mode. A MalformedURLException on the retry is printed and
      // returns null.
      try {
        ServerUrl newUrl;
        if (!Manager.getInstance(this.instanceId).getParamBool("Common.UploadMode")) {
          newUrl = new ServerUrl(Manager.getInstance(this.instanceId).getCodeBase(), url, Manager.getInstance(this.instanceId).getParamBool("Download.EncodeURL"));
          if ((newUrl.getProtocol().toLowerCase().equals("ftp")) || 
            (newUrl.getProtocol().toLowerCase().equals("ftps")))
          {
            newUrl = new ServerUrl(Manager.getInstance(this.instanceId).getCodeBase(), url, false);
          }
        }
        else
        {
          newUrl = new ServerUrl(new StringBuilder("file:").append(url).toString(), encodeURL);
        }
        return newUrl;
      }
      catch (MalformedURLException e) {
        e.printStackTrace();
      }
    }
    return null;
  }

  protected String getUrl2()
  {
    if (this.node == null) {
      return null;
    }
    List children = this.node.getChildren();
    if (children.size() > 0) {
      // Returns the text of the first url child in any position, or null without a node or such a
      // child.
      for (int i = 0; i < children.size(); ++i) {
        if (((DataNode)children.get(i)).getTagName().equalsIgnoreCase("url"))
        {
          return ((DataNode)children.get(i)).getText();
        }
      }

      return null;
    }
    return null;
  }

  protected String getThumbnailUrl2()
  {
    if (this.node == null) {
      return null;
    }
    List children = this.node.getChildren();
    if (children.size() > 0) {
      // Same search as getUrl2, but for the first thumbnailurl child.
      for (int i = 0; i < children.size(); ++i) {
        if (((DataNode)children.get(i)).getTagName().equalsIgnoreCase("thumbnailurl"))
        {
          return ((DataNode)children.get(i)).getText();
        }
      }

      return null;
    }
    return null;
  }

  @Override
  public String toString()
  {
    return this.uuid;
  }

  public String asString() {
    if ((this.node != null) && (this.node.getName() != null)) {
      return this.node.getName();
    }
    // Without a node name, the root label parameter for the current mode is returned instead.
    if (Manager.getInstance(this.instanceId).getParam("Common.UploadMode").equalsIgnoreCase("true")) {
      return Manager.getInstance(this.instanceId).getParam("Upload.ListArea.RootNodeLabel.Upload");
    }
    return Manager.getInstance(this.instanceId).getParam("Download.ListArea.RootNodeLabel.Download");
  }

  public double getProgress()
  {
    // Truncates toward zero at two decimals: 45.678 gives 4567.8, cast to 4567, giving 45.67
    // rather than 45.68.
    return (int)(progress * 100.0D) / 100.0D;
  }

  public String getFilename()
  {
    return asString();
  }

  protected Date getLastModified() {
    // Upload mode reads the local file named by the url text, or returns the current time if there
    // is no url. A missing file has lastModified 0, which is the epoch.
    if (Manager.getInstance(this.instanceId).getParamBool("Common.UploadMode")) {
      if (getUrl2() != null) {
        File tmpFile = new File(getUrl2().toString());
        return new Date(tmpFile.lastModified());
      }
      return new Date();
    }

    // Download mode uses the saved file, or returns null if none was set.
    if ((this.file != null) && (this.file.getAbsolutePath() != null))
    {
      return new Date(this.file.lastModified());
    }
    return null;
  }

  protected Date fetchModifiedDate()
  {
    try {
      // Runs ActionTask code 4 with this item; any exception is printed and null is returned.
      return (Date)AccessController.doPrivileged(new ActionTask(this.instanceId, 4, new Object[] { this }));
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }return null;
  }

  protected String getParentPath() {
    if (this.node == null) {
      return null;
    }

    // Walks up to the root, prepending each named ancestor followed by a backslash and skipping
    // unnamed ones. For example, unnamed root > photos > trips gives photos\trips\ on every
    // platform.
    StringBuffer sb = new StringBuffer();
    DataNode n = this.node.getParent();
    while (n != null) {
      String name = n.getName();
      if (name != null) {
        sb.insert(0, new StringBuilder(String.valueOf(name)).append("\\").toString());
      }
      n = n.getParent();
    }
    return sb.toString();
  }

  protected String getPath() {
    // Parent path plus filename, for example photos\trips\a.jpg.
    return new StringBuilder(String.valueOf(getParentPath())).append(getFilename()).toString();
  }

  protected void setFile(File file) {
    this.file = file;
  }

  protected boolean shouldUncompress()
  {
    if (this.node == null) {
      return false;
    }
    if (this.node.getAttributes() == null) {
      return false;
    }
    if (this.node.getAttributes().get("uncompress") == null) {
      return false;
    }
    // Matches "true" exactly, with case; shouldDelete instead ignores case.
    if (((String)this.node.getAttributes().get("uncompress")).equals("true")) {
      return true;
    }
    return false;
  }

  protected File getFile() {
    return this.file;
  }

  protected void start(boolean isFile) {
    this.isFile = isFile;

    // The server length is fetched only for files, when CheckFileLengthAtStartup is "true", the
    // totalLength parameter is unset and the root node has no totalLength attribute.
    if ((this.isFile) && (Manager.getInstance(this.instanceId).getParam("Download.CheckFileLengthAtStartup").equalsIgnoreCase("true")) && 
      (Manager.getInstance(this.instanceId).getParam("totalLength").equals(AppUtils.UNSET_VALUE)) && (
      (this.node.getRoot().getAttributes() == null) || (this.node.getRoot().getAttributes().get("totalLength") == null)))
    {
      fetchLengthFromServer();
    }

    // A panel created earlier is kept as is, so its file flag reflects the first creation.
    if (!hasPanel()) {
      if (getNode().getTagName().equals("download")) {
        setPanel(new CheckBoxComponent(this.instanceId, isFile(), asString(), true, this.errorMessage, this));
      }
      else
        setPanel(new CheckBoxComponent(this.instanceId, isFile(), asString(), false, this.errorMessage, this));  
    }
  }

  protected boolean shouldDelete() {
    if (this.node == null) {
      return false;
    }
    if (this.node.getAttributes() == null) {
      return false;
    }
    if (this.node.getAttributes().get("delete") == null) {
      return false;
    }
    // Ignores case, so "TRUE" also counts.
    if (((String)this.node.getAttributes().get("delete")).equalsIgnoreCase("true")) {
      return true;
    }
    return false;
  }

  protected String getIdAttr() {
    // Reads the node's id attribute entry; getId instead returns the item's uuid field.
    if ((this.node != null) && (this.node.getAttributes() != null) && (this.node.getAttributes().containsKey("id"))) {
      return (String)this.node.getAttributes().get("id");
    }
    return null;
  }

  protected String getDescription2() {
    // Returns an empty string, not null, when there is no description attribute.
    if ((this.node != null) && (this.node.getAttributes() != null) && (this.node.getAttributes().containsKey("description"))) {
      return (String)this.node.getAttributes().get("description");
    }
    return "";
  }

  protected double getLength()
  {
    long len = 0L;

    // A missing or unparsable length attribute reads as 0, which fetchLengthFromServer treats as
    // not yet known.
    if ((this.node != null) && (this.node.getAttributes() != null) && (this.node.getAttributes().containsKey("length"))) {
      try {
        len = Long.parseLong(((String)this.node.getAttributes().get("length")).toString());
      } catch (Exception ex) {
        return 0.0D;
      }
      return len;
    }
    return 0.0D;
  }

  protected String fetchChecksum()
  {
    Logger.debug(new StringBuilder("Getting checksum of ").append(this.index).append(" file.").toString());
    try
    {
      // Runs ActionTask code 1 with this item; any exception is printed and null is returned.
      return (String)AccessController.doPrivileged(new ActionTask(this.instanceId, 1, new Object[] { this }));
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }return null;
  }

  protected String computeMd5()
  {
    // Download mode hashes the saved file; upload mode hashes the local file named by the url text
    // when that text parses. Otherwise the result is null.
    if ((!Manager.getInstance(this.instanceId).getParamBool("Common.UploadMode")) && (this.file != null) && (this.file.getAbsolutePath() != null)) {
      Logger.debug(new StringBuilder("Calculating MD5 hash:").append(this.file.getAbsolutePath()).toString());
      return computeFileMd5(this.file.getAbsolutePath());
    }
    if ((Manager.getInstance(this.instanceId).getParamBool("Common.UploadMode")) && (getUrlInfo() != null)) {
      Logger.debug(new StringBuilder("Calculating MD5 hash:").append(getUrlInfo()).toString());
      return computeFileMd5(getUrl2());
    }
    return null;
  }

  protected String computeThumbnailMd5() {
    if ((getThumbnailPath() != null) && (Manager.getInstance(this.instanceId).getParamBool("Common.UploadMode"))) {
      return computeFileMd5(getThumbnailPath());
    }
    return null;
  }

  private String computeFileMd5(String filename) {
    try {
      InputStream fis = new FileInputStream(filename);
      byte[] buffer = new byte[1024];
      // Reads in 1024-byte chunks until read returns -1; the finally block closes the stream even
      // if reading fails.
      MessageDigest digest = MessageDigest.getInstance("MD5");

      int numBytes;
      try {
        do
        {
          numBytes = fis.read(buffer);
          if (numBytes > 0)
            digest.update(buffer, 0, numBytes);
        }while (numBytes != -1);
      } finally {
        fis.close();
      }
      byte[] b = digest.digest();
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < b.length; ++i) {
        // Each byte becomes two lowercase hex digits, padded with a leading zero (0x0a gives
        // "0a"), so the 16-byte digest yields 32 characters.
        String hex = Integer.toHexString(b[i] & 0xFF);
        if (hex.length() == 1)
          hex = new StringBuilder("0").append(hex).toString();
        sb.append(hex);
      }
      return sb.toString();
    } catch (Exception e) {
      // Any failure, including a missing file, is logged and returns null.
      Logger.debug(new StringBuilder("Exception while calc checksum for file ").append(filename).append(" . ").append(e.getMessage()).toString());
    }
    return null;
  }

  protected boolean rename(String name) {
    boolean result = false;

    // Download mode renames the saved file within its parent directory and keeps the new File only
    // if the rename succeeds.
    if ((!Manager.getInstance(this.instanceId).getParamBool("Common.UploadMode")) && (this.file != null) && (this.file.getAbsolutePath() != null) && (this.file.exists())) {
      Logger.debug(new StringBuilder(String.valueOf(this.file.getParentFile().getPath())).append(File.separator).append(name).toString());
      File newFile = new File(new StringBuilder(String.valueOf(this.file.getParentFile().getPath())).append(File.separator).append(name).toString());
      result = this.file.renameTo(newFile);
      if (result) {
        this.file = newFile;
      }
    }

    // Upload mode renames the local file named by the url text and, on success, writes the new
    // path into the node's first child.
    if ((Manager.getInstance(this.instanceId).getParamBool("Common.UploadMode")) && (getUrlInfo() != null)) {
      DataNode n = (DataNode)this.node.getChildren().get(0);
      File file = new File(getUrl2());
      File newFile = new File(new StringBuilder(String.valueOf(file.getParent())).append(File.separator).append(name).toString());
      result = file.renameTo(newFile);
      if (result) {
        n.setText(new StringBuilder(String.valueOf(file.getParent())).append(File.separator).append(name).toString());
      }
    }

    // Only a successful rename updates the name attribute and the panel label; the panel must
    // already exist at this point.
    if (result) {
      this.node.getAttributes().put("name", name);
      this.panel.updateLabel();
    }
    return result;
  }

  protected void deleteThumbnail() {
    try {
      // A failure is only logged, and the path field is left unchanged.
      if ((this.thumbnailPath != null) && (new File(this.thumbnailPath).exists()))
        new File(this.thumbnailPath).delete();
    }
    catch (Exception e)
    {
      Logger.debug("Can not delete tmp thumbnail file...");
    }
  }

  protected String getDescriptionText()
  {
    // Returns null while the field still shows the default placeholder text, so an untouched field
    // reads as no description.
    if ((getPanel() != null) && (getPanel().getDescriptionField() != null) && (!getPanel().getDescriptionField().getText().equals(Manager.getInstance(this.instanceId).getParam("Common.ListArea.Row.File.Description.DefaultText"))))
    {
      return getPanel().getDescriptionField().getText();
    }return null;
  }

  protected void setDescriptionText(String txt)
  {
    if ((getPanel() != null) && (getPanel().getDescriptionField() != null))
      getPanel().getDescriptionField().setText(txt); 
  }

  /**
   * customName takes precedence when set; otherwise the node name is used.
   */
  protected String getDisplayName() { if ((this.customName != null) && (this.customName != "")) {
      return this.customName;
    }
    return getFilename(); }

  protected String getDisplayUrl()
  {
    String url = getUrl2();
    // For file: URLs, every occurrence of the filename in the path is replaced by the display
    // name; for example, /tmp/a.jpg with the custom name b.jpg shows /tmp/b.jpg. Other URLs are
    // returned unchanged.
    if ((getUrlInfo() != null) && (getUrlInfo().getProtocol().equalsIgnoreCase("file"))) {
      return url.replace(getFilename(), getDisplayName());
    }
    return url;
  }

  public JSListItem cloneToJavaScript() {
    return new JSListItem(this);
  }

  void deleteTempFiles() {
    deleteThumbnail();
  }

  void dispose() {
    // Disposing only removes the temporary thumbnail file.
    deleteTempFiles();
  }

  protected void setLocked(boolean locked) {
    this.locked = locked;
  }

  protected boolean isLocked() {
    return this.locked;
  }

  @Override
  protected void setCell(ThumbnailCell cell) {
    // The check mark and status icon are set on the cell before the superclass stores it; event 63
    // fires only if the stored cell already has a source icon.
    cell.setChecked(isEffectivelyChecked());
    cell.setStatusIcon(createIcon(false));
    super.setCell(cell);

    if ((getCell() != null) && (getCell().getSourceIcon() != null))
      Manager.getInstance(this.instanceId).getEventDispatcher().fireEvent(63, new Object[] { this });
  }

  @Override
  protected void setIcon(ImageIcon icon)
  {
    super.setIcon(icon);
    // Fires the same event 63 as setCell once the new icon reaches a cell that has a source icon.
    if ((getCell() != null) && (getCell().getSourceIcon() != null))
      Manager.getInstance(this.instanceId).getEventDispatcher().fireEvent(63, new Object[] { this });
  }
}
