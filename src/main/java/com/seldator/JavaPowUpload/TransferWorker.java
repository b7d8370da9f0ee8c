/*
 * Runs as a background thread that, on request, walks the file list tree and transfers each
 * checked item: HTTP or FTP downloads into a chosen local folder, or FTP or HTTP uploads to a
 * configured upload URL. run polls every 250 ms and starts a pass once stopRequested turns false,
 * which the button handler in actionPerformed does. A pass goes through processRoot, which
 * generates thumbnails, optionally packs files into archive items and then calls processItems; the
 * pass ends by posting results and restoring the controls. processItems keeps per-item state in
 * shared fields (currentItem, currentNode, mode, targetFile, sourceUrl, connection, ftpClient,
 * httpUploader), and the check, transfer and error helpers read those fields, so they must run on
 * this thread in the order processItems calls them. On a lost connection, scheduleRetry ends the
 * pass and starts a Swing timer whose ticks reach actionPerformed, which probes the connection and
 * starts a new pass with resume preset as the overwrite choice.
 */
package com.seldator.JavaPowUpload;

import com.seldator.JavaPowUpload.dialog.OverwriteDialog;
import com.seldator.JavaPowUpload.exceptions.UploadAbortException;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.border.Border;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.http.HttpResponse;

/**
 * Acts both as the worker thread and as the listener for the download button, the show/hide check
 * box and the retry timer; those handlers run on the Swing event thread and communicate with the
 * loop in run only through the flags below.
 */
public class TransferWorker extends Thread implements ActionListener{
  /**
   * Starts true so the loop idles. actionPerformed sets it false to request a pass; run sets it
   * back to true after each pass, so one request gives one pass. Setting it true mid-pass ends the
   * item loops and the copy loops, which check it between buffers; resolveScheme,
   * resolveUploadUrl, scheduleRetry and an upload abort also set it.
   */
  protected volatile boolean stopRequested = true;
  /**
   * Copied from started when a pass begins and handed to processRoot as selectedOnly, so only the
   * selected nodes (and whole subtrees of selected folders) are transferred; cleared when the pass
   * ends and when the user stops.
   */
  protected boolean recheckRequested = false;
  // true while no pass runs; "start selected" asks for a pass over the selected nodes through started
  protected boolean ready = true;
  /**
   * Read once at the start of a pass, turned into recheckRequested and cleared, so one request
   * affects only the pass that follows it.
   */
  protected boolean started = false;
  private javax.swing.tree.DefaultTreeModel treeModel;
  private FileTreeNode rootNode;
  private Manager manager;
  /**
   * Static, so every worker shares one pair of borders; each constructor call and applyBorderColor
   * replaces the line border for all of them.
   */
  public static Border lineBorder;
  public static Border emptyBorder;
  private Random random = new Random();
  /**
   * Height of the log area measured when the list is hidden, added back to the frame height when
   * it is shown again (download mode only).
   */
  private int hiddenLogHeight = 0;
  /**
   * Height of the log split's top component when the list was hidden, restored on show.
   */
  private int topHeight = 0;
  private ServerUrl uploadUrl = null;
  private URL codeBase = null;
  /**
   * Counts items handled in this pass: files, and folders only when empty folders are allowed.
   * HTTP uploads compare it with progressInfo.sentCount to detect the last item and send the
   * pending request.
   */
  private int processedCount = 0;
  /**
   * Sum of the lengths of files queued into the HTTP request that has not been sent yet; reset to
   * 0 after every send and on upload exceptions.
   */
  private long chunkBytes = 0L;
  /**
   * Number of files queued into the unsent HTTP request. addUploadParts returns the new count;
   * comparing it with this value tells whether the current file was added.
   */
  private int pendingFiles = 0;
  private FileTreeNode currentNode = null;
  private UploadListItem currentItem = null;
  private String relativePath = null;
  private File targetDir = null;
  private File targetFile = null;
  private ServerUrl sourceUrl = null;
  /**
   * Last HTTP connection opened by a check, download or result post; handleError reads its
   * response code and message when a download fails.
   */
  private HttpURLConnection connection = null;
  private FtpTransfer ftpClient = null;
  private FileOutputStream outputStream;
  private HttpUploader httpUploader = null;
  /**
   * Set true once the transfer code for an item ran without leaving the loop early; finishItem
   * only uncompresses downloads when it is true. Cleared per item by resetItemState.
   */
  private boolean finished = false;
  // 0 HTTP download, 1 FTP download, 2 FTP upload, 3 HTTP upload; negative values mark errors
  private int mode = 0;
  /**
   * Reply code from the last check (HTTP status or FTP reply), reset to 200 before each check and
   * tested by isSuccessStatus to decide whether the transfer starts.
   */
  private int responseCode = 200;
  private String responseMessage = "";
  private String instanceId;
  /**
   * Volatile because run reads it on the worker thread while scheduleRetry and the timer handler
   * set it; non-null means a retry is pending, which suppresses the result post and the idle
   * status text.
   */
  private volatile javax.swing.Timer retryTimer;
  /**
   * Time the retry began, in milliseconds; the timer handler measures the elapsed seconds from it
   * against the check timeout.
   */
  private long retryStartTime = 0L;
  /**
   * Archive item currently being filled by addItemsToZip; null before the first file is packed or
   * after a failed compression.
   */
  private ZipUploadItem zipItem;
  /**
   * Files written into the current archive, compared with Upload.Compress.MaxFilesInArchive to
   * start a new archive.
   */
  private long zipFileCount = 0L;
  /**
   * Status and body of the last HTTP upload response, reset at the start of every pass.
   */
  protected int httpStatus = 0;
  protected String responseBody = "";
  /**
   * The outer loop of run keeps the thread alive only while this stays true.
   */
  protected volatile boolean running = true;
  /**
   * Limits the missing-FTP-library dialog in checkFtpDownload to the first occurrence per worker;
   * each item row still shows the error.
   */
  private boolean showFtpLibWarning = true;
  /**
   * Whether the next HTTP download may send a Range header to continue a partial file;
   * checkHttpDownload decides it and downloadHttp clears it if the server answers the ranged
   * request with a full 200 response.
   */
  private boolean rangeSupported = true;
  /**
   * Thumbnails generated so far in this pass; drives the total progress bar during generation.
   */
  private int thumbnailCount = 0;
  /**
   * Thumbnails that need generating, counted before generation starts; used as the progress
   * maximum and the denominator of the percentage event.
   */
  private long thumbnailTotal = 0;

  /**
   * The thread starts from the constructor, so the worker begins polling as soon as it exists. In
   * offline mode codeBase stays null, and new URL(null, spec) then accepts only absolute upload
   * URLs.
   */
  protected TransferWorker(String id) {
    this.instanceId = id;
    manager = Manager.getInstance(instanceId);
    if (!manager.offline) codeBase = manager.getCodeBase();
    lineBorder = BorderFactory.createLineBorder(manager.getColorParam("Common.ListArea.Row.BorderColor"));
    emptyBorder = BorderFactory.createEmptyBorder();
    start();
  }

  /**
   * The uploader is created lazily by the first HTTP upload item and set to null by
   * closeHttpUploader, so this may return null.
   */
  protected HttpUploader getHttpUploader() {
    return httpUploader;
  }



  /**
   * Outer loop lives while running is true; the inner loop performs one pass per request because
   * it ends by setting stopRequested to true. Between passes it only updates the status line and
   * sleeps.
   */
  @Override
  public void run() {
    while(running) {
      while(!stopRequested) {
        // ready is false for the whole pass and only turns true after the pass has ended and
        // stopRequested was reset.
        ready = false;
        if (started) {
          recheckRequested = true;
          started = false;
        }
        // A new pass, whether started by the user or by the retry timer through the manager, makes
        // any pending retry obsolete, so the timer is stopped and dropped.
        if (retryTimer != null) {
          retryTimer.stop();
          retryTimer = null;
        }

        if (!manager.getParamBool("Common.UploadMode")) {
          manager.getEventDispatcher().fireEvent(10,new Object[0]);
          manager.showStatus(manager.getParam("Download.ProgressArea.StatusMessage.StartingDownloads"));
        } else {
          manager.getEventDispatcher().fireEvent(14,new Object[0]);
          manager.showStatus(manager.getParam("Upload.ProgressArea.StatusMessage.StartingUploads"));
        }
        // Download folder and tree model are read at every pass, so changes made between passes
        // take effect.
        File downloadDir = manager.getHeaderPanel().getSelectedPath();
        treeModel = manager.getFileListPanel().getTreeModel();
        rootNode = (FileTreeNode) treeModel.getRoot();
        // Clears the overwrite choice remembered by OverwriteDialog so an earlier pass's answer is
        // not reused.
        OverwriteDialog.resetChoice();
        manager.progressInfo.reset();
        processedCount = 0;
        httpStatus = 0;
        responseBody = "";
        manager.getTotalProgress().setStringPainted(true);



        // Progress stats and total bytes cover only the selected items when this pass was started
        // for the selection.
        manager.progressInfo.setStats(manager.getFileListPanel().getStatusCounts(recheckRequested));
        manager.progressInfo.setTotalBytes(manager.getFileListPanel().calcTotalSize(recheckRequested,null,false));

        if (!manager.ready) {
          manager.showRegistrationDialog();
        } else {
          // nextInt(12) % 3 == 0 holds for 0, 3, 6 and 9, so the trial dialog appears on about one
          // pass in three.
          if (manager.trialMode && random.nextInt(12)%3==0) manager.showTrialDialog();
        }

        //WORKAROUND FOR UPLOAD TO AMAZON S3
        applyS3Settings();

        // All transfers of the pass happen inside this call; it returns when the tree is exhausted
        // or stopRequested becomes true.
        processRoot(rootNode,downloadDir,"",recheckRequested);
        try {
          // No result post while a retry timer is pending, so an interrupted pass does not report
          // its partial state.
          if (manager.progressInfo.getFilesCount()>0 && retryTimer == null) {
            TransferWorker.this.postResultUrl();
          }
        } catch (Exception e) {
          Logger.info("Execption while make result post: "+e.getMessage());
          e.printStackTrace();
        }
        // Clearing the selection means a later plain start transfers the whole list again.
        manager.getFileListPanel().clearSelection();



        // Stats are recomputed over the whole list, no longer restricted to the selection, so the
        // idle display shows the overall state.
        manager.progressInfo.setStats(manager.getFileListPanel().getStatusCounts(false));
        manager.progressInfo.selectedFilesCount = manager.progressInfo.getFilesCount();
        manager.progressInfo.setTotalBytes(manager.getFileListPanel().calcTotalSize(false,null,false));
        manager.getTotalProgress().setStringPainted(false);
        recheckRequested = false;
        // Returns the button to its start state and command, undoing the STOP label that
        // actionPerformed set when the pass began.
        manager.getControlPanel().getDownloadButton().setText(manager.getControlPanel().getButtonText());
        manager.getControlPanel().getDownloadButton().setIcon(manager.getControlPanel().getButtonIcon());
        manager.getControlPanel().getDownloadButton().setActionCommand("DOWNLOAD");
        // open folder
        if (!manager.getParamBool("Common.UploadMode") && manager.getParamBool("Download.OpenFolderOnCompletion")) {
          try {
            AppUtils.openFolder(manager.getHeaderPanel().pathField.getText());
          } catch (Exception e) {
             Logger.info("Could not open folder in shell explorer/finder.");
          }
        }
        // finish
        if (stopRequested) {
          if (!manager.getParamBool("Common.UploadMode")) {
            manager.getEventDispatcher().fireEvent(13,null);
          } else {
            manager.getEventDispatcher().fireEvent(17,null);
          }
        } else if (mode == 3 && httpUploader!=null && manager.progressInfo.selectedFilesCount == 0 && manager.progressInfo.sentCount > 0) {
          manager.getTotalProgress().setValue(100);
        }
        // Captured before the flag is reset, so the finish URL below is skipped for a stopped
        // pass.
        boolean canceled = stopRequested;
        stopRequested = true;
        ready = true;
        // FTP uploads keep the connection across items, so it is closed here once per pass; mode
        // holds the value of the last item handled.
        if (mode > 1 && ftpClient != null && ftpClient.isConnected()) {
          ftpClient.disconnect();
        }
        if (!manager.getParamBool("Common.UploadMode")) {
          manager.getEventDispatcher().fireEvent(12,new Object[0]);
        } else {
          manager.getEventDispatcher().fireEvent(16,new Object[0]);
        }
        manager.repaint();
        // The finish URL is opened only when it is set and non-empty, the pass was not stopped,
        // and, if LoadOnlyWithoutErrors is on, the file list has no errors.
        if (!manager.getParam("Common.FinishUrl").equals(AppUtils.UNSET) && manager.getParam("Common.FinishUrl").length()>0 && !canceled && (!manager.getParamBool("Common.FinishUrl.LoadOnlyWithoutErrors") || (manager.getParamBool("Common.FinishUrl.LoadOnlyWithoutErrors") && !manager.getFileListPanel().haveErrors()))) {
          manager.showDocumentInTarget(manager.getParam("Common.FinishUrl"),manager.getParam("Common.FinishUrl.Target"));
        }
      }
      // Idle status is shown only when no retry is pending and no file-adding thread is alive;
      // which message appears depends on progressInfo.cancelled.
      if (retryTimer == null && (manager.getWorkerThread() == null || !manager.getWorkerThread().isAlive())) {
        if (!manager.progressInfo.cancelled) {
          if (!manager.getParamBool("Common.UploadMode")) {
            manager.showStatus(manager.getParam("Download.ProgressArea.StatusMessage.NoDownloadsInProgress"));
          } else {
            manager.showStatus(manager.getParam("Upload.ProgressArea.StatusMessage.NoUploadsInProgress"));
          }
        } else {
          if (!manager.getParamBool("Common.UploadMode")) {
            manager.showStatus(manager.getParam("Download.ProgressArea.StatusMessage.Complete"));
          } else {
            manager.showStatus(manager.getParam("Upload.ProgressArea.StatusMessage.Complete"));
          }
        }
      } else if (manager.getWorkerThread() != null && manager.getWorkerThread().getName().equals("Loaddata")) {
        manager.showStatus(manager.getParam("Common.ProgressArea.StatusMessage.AddingFilesPleaseWait"));
      }



      //keep thread in waiting mode
      try { sleep(250L); } catch (InterruptedException ex) {}
    }
  }

  /**
   * When an Amazon S3 access key is configured, overrides the upload parameters: one file per
   * request, no chunking, the thumbnail and file body both sent in a field named file, no MD5,
   * info fields, original file, test request or browser cookie, and no retry on lost connections.
   * The values are written into the manager's parameters, so they stay in effect for later passes
   * as well.
   */
  private void applyS3Settings() {

    if (manager.getParam("Upload.AmazonS3.AccessKeyId") != null && !manager.getParam("Upload.AmazonS3.AccessKeyId").equals(AppUtils.UNSET) && !manager.getParam("Upload.AmazonS3.AccessKeyId").equals("")) {
      manager.setParam("Upload.HttpUpload.MaxFilesCountPerRequest","1");
      manager.setParam("Upload.HttpUpload.ChunkedUpload.Enabled","false");
      manager.setParam("Upload.HttpUpload.FieldName.ThumbnailBody","file");
      manager.setParam("Upload.HttpUpload.FieldName.FileBody","file");
      manager.setParam("Upload.HttpUpload.SendFileMD5","false");
      manager.setParam("Upload.HttpUpload.SendFileInfoFields","false");
      manager.setParam("Upload.Thumbnails.UploadOriginalFile","false");
      manager.setParam("Upload.HttpUpload.SendTestRequest","false");
      manager.setParam("Upload.HttpUpload.SendBrowserCookie","false");
      manager.setParam("Common.RetryWhenConnectionLost", "false");
    }

  }

  /**
   * Runs thumbnail generation first, using calculateTotal twice: once to count, once to generate.
   * Then it either transfers the tree directly or, when compression is on without chunking, packs
   * eligible files into archive items first and then transfers the list, in which the archive
   * items stand in for the packed files.
   */
  private void processRoot(FileTreeNode root,File downloadDir,String folder,boolean selectedOnly) {

    thumbnailCount=0;
    // Counting pass: with countOnly true nothing is generated, only matching files are counted.
    thumbnailTotal=calculateTotal(root, downloadDir, folder, selectedOnly, true);

    manager.getTotalProgress().setValue(0);
    // During generation the total bar counts thumbnails; thumbnailTotal is a long, cast to int for
    // the maximum.
    manager.getTotalProgress().setMaximum((int)thumbnailTotal);
    if (manager.getParamBool("Upload.Thumbnails.Upload") && thumbnailTotal>0)  manager.getEventDispatcher().fireEvent(60,new Object[0]);
    // Generating pass over the same nodes with the same rules, advancing the bar once per
    // thumbnail.
    calculateTotal(root, downloadDir, folder, selectedOnly, false);
    if (manager.getParamBool("Upload.Thumbnails.Upload") && thumbnailTotal>0)  manager.getEventDispatcher().fireEvent(62,new Object[0]);


    // Back to a percentage scale for the transfer.
    manager.getTotalProgress().setMaximum(100);
    manager.getTotalProgress().setValue(0);

    manager.progressInfo.setStats(manager.getFileListPanel().getStatusCounts(false));
    manager.progressInfo.selectedFilesCount = manager.progressInfo.getFilesCount();
    manager.progressInfo.setTotalBytes(manager.getFileListPanel().calcTotalSize(selectedOnly,null,false));
    Logger.info("Upload.Compress.Enabled"+manager.getParamBool("Upload.Compress.Enabled"));

    // Reduces to: compression disabled, or chunked upload enabled. Either way files go out without
    // archiving.
    if (!manager.getParamBool("Upload.Compress.Enabled") || (manager.getParamBool("Upload.Compress.Enabled") && manager.getParamBool("Upload.HttpUpload.ChunkedUpload.Enabled"))) {
      processItems((UploadListItem) root.getUserObject(),downloadDir,folder,null,selectedOnly);
    } else {
      try {
        if (false) throw new IOException();
        zipItem = null;
        // MODE_COMPRESS keeps onProgress from firing per-item transfer events while files are only
        // being written into archives.
        manager.progressInfo.setMode(ProgressInfo.MODE_COMPRESS);
        if (manager.progressInfo.getFilesCount()>0) {
          newZipItem(selectedOnly);
          manager.getFileListPanel().getItems();
          addItemsToZip((UploadListItem) root.getUserObject(),downloadDir,selectedOnly);
          // An archive that ended empty, or whose packing was stopped, is removed from the list so
          // it is not uploaded.
          if (zipItem!=null && zipItem.getArchiveStream()!=null) {
            zipItem.finish(selectedOnly);
            if (zipItem.getTotalCompressedSize() <= 0 || stopRequested) manager.getFileListPanel().removeItemById(zipItem.getId());
          }
        }
      } catch (IOException e) {
        // On an I/O failure an archive with no compressed data is removed; zipItem is cleared so
        // later passes start a new archive.
        if (zipItem!=null && zipItem.getTotalCompressedSize() <= 0) manager.getFileListPanel().removeItemById(zipItem.getId());
        e.printStackTrace();
        zipItem = null;
      } catch (NoClassDefFoundError e) {
        manager.showError(manager.getParam("ErrorMessage.CompressLibraryNotInstalled"),mode);
      } finally {
        manager.showStatus(manager.getParam("Upload.ProgressArea.StatusMessage.StartingUploads"));
        manager.progressInfo.setMode(ProgressInfo.MODE_TRANSFER);
        manager.progressInfo.setStats(manager.getFileListPanel().getStatusCounts(recheckRequested));
        manager.progressInfo.setTotalBytes(manager.getFileListPanel().calcTotalSize(recheckRequested,null,false));
      }
      // Archive items were added to the list by newZipItem, so this call uploads them; the packed
      // originals are skipped in processItems because they report isInArchive.
      processItems((UploadListItem) root.getUserObject(),downloadDir,folder,null,selectedOnly);
    }
  }

  /**
   * True for the two download modes (0 and 1), the only ones that write into a local targetFile.
   */
  private boolean isSimpleMode(int m) {
    return(m==0 || m==1);
  }

  /**
   * Clears every per-item field so nothing from the previous item leaks into the next; requires
   * currentItem to be set. mode is reset to 0 here and resolved again by processItems right after.
   */
  private void resetItemState() {
    currentItem.getPanel().getProgressBar().setMaximum(100);
    // relativePath starts as the item's parent path; prepareTargetDir turns it into the local
    // folder.
    relativePath = currentItem.getParentPath();
    targetDir = null;
    targetFile = null;
    sourceUrl = null;
    outputStream = null;
    finished = false;
    mode = 0;
    responseCode = 200;
  }

  /**
   * Acts only in download modes (mode below 2): FTP upload connections stay open between items and
   * run closes them at the end of the pass.
   */
  private void disconnectFtp() {
    if (mode < 2) {
      if (connection != null) {
        connection.disconnect();
      }
      if (ftpClient != null && ftpClient.isConnected()) {
        ftpClient.disconnect();
      }
    }
  }

  /**
   * Setting the field to null makes the next HTTP upload item build a fresh HttpUploader.
   */
  private void closeHttpUploader() {
    if (httpUploader != null) {
      httpUploader.closeConnection();
      httpUploader = null;
    }
  }

  /**
   * Needs progressInfo.currentFileName to be set first, as processItems does before calling it.
   * Example: download folder /home/u/dl and relative path a\b on a non-Windows system give the
   * folder /home/u/dl/a/b and the file /home/u/dl/a/b/<current file name>.
   */
  private void prepareTargetDir(File downloadDir) {
    if (!AppUtils.isWindows()) {
      // normalize path separators
      relativePath = relativePath.replace("\\", "/");
    }
    targetDir = new File(downloadDir,relativePath);
    // mkdirs also returns false when the folder already exists, so this is only logged and the
    // download continues.
    if (!targetDir.mkdirs()) {
      Logger.info(manager.getParam("DebugMessage.Downloading")+" can't make dirs for file or dir already exist");
    }
    targetFile = new File(targetDir,manager.progressInfo.currentFileName);
    Logger.info(manager.getParam("DebugMessage.Downloading")+currentItem.getUrlInfo()+" to "+targetFile);
    currentItem.setFile(targetFile);
  }

  /**
   * Prepares an FTP upload of the current item: reuses or creates the FTP client for currentNode,
   * connects to uploadUrl, moves into remoteFolder and queries the remote size. For the original
   * file that size becomes currentFileBytesRead, the offset the upload later continues from.
   * Returns true only when the reply code of the last command is 2xx; failures mark the row and
   * return false.
   */
  private boolean checkFtpUpload(String remoteFolder, boolean thumbnail) {
    try {


      Logger.info("ftpUploadCheckFile ftp  "+ftpClient+" and uploadUrl"+uploadUrl);

      if (ftpClient == null) {
        // The client is kept in a field and reused across items; only its node is switched so
        // progress goes to the right row.
        ftpClient = new FtpTransfer(instanceId,currentNode);
      } else {
        ftpClient.setNode(currentNode);
      }
      try {
        Logger.info("ftpUploadCheckFile testFtpConnection begin "+uploadUrl);
        connectFtp(uploadUrl);
        Logger.info("ftpUploadCheckFile testFtpConnection complete");
      } catch (Exception e) {
        String errorCode = "undefined";
        String errorResponse = "undefined";
        if (ftpClient != null) {
          errorCode = String.valueOf(ftpClient.getReplyCode());
          errorResponse = ftpClient.getReply();
        }
        // The server reply is preferred in the message; when it is empty the exception text is
        // used instead.
        if ("".equals(errorResponse))
          errorResponse = e.getMessage();
        manager.showError(AppUtils.replaceTokens(AppUtils.replaceTokens(AppUtils.replaceTokens(manager.getParam("ErrorMessage.CannotMakeFTPConnection"),"#HOST#",uploadUrl.getHost()),
            "#ERROR#",errorCode),"#RESPONSE#",errorResponse),mode);
        currentItem.getPanel().showError("FTP "+errorCode+" "+errorResponse);
        currentItem.setStatus(4);
        return false;
      }
      // When a remote folder is given and changing into it fails, the item is shown as an FTP
      // error and skipped.
      if (remoteFolder != "" && !ftpClient.changeDirectory(remoteFolder)) {
        manager.showError("Error uploading file to ftp server. "+ftpClient.getStatusMessage(),1);
        currentItem.getPanel().showError("FTP: "+ftpClient.getStatusMessage());
        currentItem.setStatus(4);
        return false;
      } else {
        // Folder items move one level deeper, into remoteFolder followed by the item's string
        // form.
        if (!currentItem.isFile()) {
          ftpClient.changeDirectory(remoteFolder + currentItem);
        }
        long remoteSize=0;
        if (!thumbnail) {
          // A remote size of 0 or more means the file is there and that many bytes are already
          // uploaded; negative means none, so the upload starts at 0.
          remoteSize = ftpClient.getFileSize(currentItem.getDisplayName());
          if (remoteSize >= 0) {
            manager.progressInfo.currentFileBytesRead = remoteSize;
          }
          else {
            manager.progressInfo.currentFileBytesRead = 0;
          }
        } else {
          // For thumbnails the size is only queried so the reply code checked next reflects the
          // thumbnail name.
          ftpClient.getFileSize(currentItem.buildThumbnailFilename());
        }
        // The result rests on the reply code left by the size query.
        if (isSuccessStatus(ftpClient.getReplyCode(),mode)) {
          return true;
        } else {
          manager.showError(manager.getParam("ErrorMessage.ErrorFtpChdir")+ftpClient.getStatusMessage(),mode);
          currentItem.getPanel().showError("FTP "+ftpClient.getStatusMessage());
        }
      }
      return false;
    } catch (NoClassDefFoundError e) {
      manager.showError(manager.getParam("ErrorMessage.FtpLibraryNotInstalled"),mode);
      currentItem.getPanel().showError(manager.getParam("ErrorMessage.FtpLibraryNotInstalled"));
      return false;
    }
  }

  /**
   * Connects only when needed, then always changes to the current directory, so every call sends
   * at least one command over the session even when it was already connected.
   */
  private void connectFtp(ServerUrl params) {
    if (!ftpClient.isConnected()) {
      ftpClient.connect(params);
    }
    ftpClient.changeDirectory("./");
  }

  /**
   * Looks up the original's display name or the thumbnail name in the current remote directory,
   * matching the names checkFtpUpload queried.
   */
  private boolean checkFileExists(boolean thumbnail) {
    if (!thumbnail) {
      return ftpClient.exists(currentItem.getDisplayName());
    }
    return ftpClient.exists(currentItem.buildThumbnailFilename());
  }

  /**
   * Probe used by the retry timer for HTTP downloads: opens, connects with a 1 second connect
   * timeout and disconnects. Any failure propagates as an exception, which checkConnection turns
   * into false; null params do nothing.
   */
  private void testConnection(ServerUrl params) throws IOException {
    if (params!=null) {
      Proxy proxy = AppUtils.getProxy(instanceId,params.getUrl());
      URLConnection conn = null;
      // An explicit proxy from AppUtils.getProxy is used only when AppUtils.useProxy() is false
      // and a proxy was found; otherwise the JVM default selection applies.
      if (!AppUtils.useProxy() && !proxy.equals(Proxy.NO_PROXY)) {
        conn = params.getUrl().openConnection(proxy);
      } else {
        conn = params.getUrl().openConnection();
      }
      ((HttpURLConnection) conn).setInstanceFollowRedirects(manager.getParamBool("Common.FollowRedirects"));
      conn.setConnectTimeout(1000);
      conn.setRequestProperty("Referer",manager.getDocumentBase().toString());
      conn.setRequestProperty("User-Agent",AppUtils.getUserAgent(instanceId));
      conn.connect();
      ((HttpURLConnection) conn).disconnect();
    }
  }

  /**
   * Finds the size and response code of the current HTTP download before transferring. Without
   * length checking and for items not yet loaded it takes the list's length without any request.
   * Otherwise it sends a request (HEAD if configured) and reads Content-Length and Accept-Ranges.
   * Returns false when the item should be skipped; with retry on lost connections enabled, a
   * connection failure is thrown so processItems schedules the retry.
   */
  private boolean checkHttpDownload() throws IOException {

    //  HTTP CHECK
    rangeSupported = false;
    if (!manager.getParamBool("Download.CheckFileLength") && !currentItem.isLoaded()) {
      manager.progressInfo.currentFileTotalSize = (long) currentItem.getLength();
    } else {
      URLConnection urlConn;
      // Sets the JVM-wide default; the per-connection setting from Common.FollowRedirects right
      // after overrides it for this request.
      HttpURLConnection.setFollowRedirects(true);

      Proxy proxy = AppUtils.getProxy(instanceId,sourceUrl.getUrl());
      if (!AppUtils.useProxy() && !proxy.equals(Proxy.NO_PROXY)) {
        urlConn = sourceUrl.getUrl().openConnection(proxy);
      } else {
        urlConn = sourceUrl.getUrl().openConnection();
      }
      if (urlConn instanceof HttpURLConnection || urlConn instanceof HttpsURLConnection) {
        connection = (HttpURLConnection) urlConn;
        connection.setInstanceFollowRedirects(manager.getParamBool("Common.FollowRedirects"));
        connection.disconnect();

        // Credentials in the URL win over the configured login; the header carries the Base64
        // encoding of login:password.
        if (manager.getParamBool("Download.BasicAuth")) {
          String userInfo = null;
          if (sourceUrl.getUrl().getUserInfo() != null) {
            userInfo = sourceUrl.getUrl().getUserInfo();
          }
          if (userInfo == null && manager.getParam("Download.BasicAuth.Login")!=AppUtils.UNSET && manager.getParam("Download.BasicAuth.Password") != AppUtils.UNSET) {
            userInfo = manager.getParam("Download.BasicAuth.Login") + ":" + manager.getParam("Download.BasicAuth.Password");
          }
          if (userInfo != null) {
            String authString = jcifs.util.Base64.encode(userInfo.getBytes());
            connection.setRequestProperty("Authorization", "Basic " + authString);
          }
        }
        if (manager.getParam("Download.UseHeadMethodToGetFileLength").equalsIgnoreCase("true")) {
          connection.setRequestMethod("HEAD");
        }
        connection.setConnectTimeout((int)manager.getParamLong("Common.ConnectionTimeOut"));
        connection.setReadTimeout((int)manager.getParamLong("Common.ReadTimeOut"));
        connection.setRequestProperty("Referer",manager.getDocumentBase().toString());
        connection.setRequestProperty("User-Agent",AppUtils.getUserAgent(instanceId));
        if (AppUtils.hasCookies(instanceId)) {
          connection.setRequestProperty("Cookie",AppUtils.getCookies(instanceId,sourceUrl.getUrl()));
        }
        try {
          connection.connect();
          // A missing header reaches Long.parseLong as null and throws NumberFormatException,
          // handled below by falling back to the list length.
          manager.progressInfo.currentFileTotalSize = Long.parseLong(connection.getHeaderField("Content-Length"));
          Logger.info("Set file size from headers: "+manager.progressInfo.currentFileTotalSize);
          // Ranges are assumed to work once a length is known; only an explicit Accept-Ranges:
          // none turns them off and zeroes the total, which later makes downloadHttp read to end
          // of stream.
          rangeSupported =true;
          if (connection.getHeaderField("Accept-Ranges")!=null && connection.getHeaderField("Accept-Ranges").equalsIgnoreCase("none")) {
            manager.progressInfo.currentFileTotalSize = 0;
            rangeSupported = false;
          }
          // Stored for the success test in processItems; a 404 passes through here and is rejected
          // there.
          responseCode = connection.getResponseCode();
          responseMessage = connection.getResponseMessage();


        } catch (IOException e) {
          currentItem.getPanel().showError("HTTP could not connect "+e.getMessage());
          currentItem.setStatus(4);
          // Rethrowing lets processItems' IOException handler schedule a retry instead of failing
          // the item.
          if (manager.getParamBool("Common.RetryWhenConnectionLost")) {
            throw e;
          } else {
            manager.showError(manager.getParam("ErrorMessage.CannotMakeHTTPConnection")+sourceUrl.toString()+" : "+e.getMessage(),mode);
            return false;
          }
        } catch (NumberFormatException e) {
          // No usable Content-Length: the length stored in the list is used and the response code
          // is still read.
          manager.progressInfo.currentFileTotalSize = (long)currentItem.getLength();
          Logger.info("File size from params: "+manager.progressInfo.currentFileTotalSize);
          responseCode = connection.getResponseCode();
          responseMessage = connection.getResponseMessage();
        }
        connection.disconnect();
      } else {
        manager.showError(manager.getParam("ErrorMessage.CannotMakeHTTPConnection")+sourceUrl.toString(),mode);
        return false;
      }
    }
    return true;
  }

  /**
   * Connects the FTP client to the source URL and reads the remote size. A negative size stores
   * reply code 550, which fails isSuccessStatus in mode 1, so processItems reports an FTP error
   * for that item. Missing FTP library classes return false.
   */
  private boolean checkFtpDownload() {
    try {
      if (ftpClient == null) {
        ftpClient = new FtpTransfer(instanceId,currentNode);
      } else {
        ftpClient.setNode(currentNode);
      }
      try {
        connectFtp(sourceUrl);
      } catch (Exception e) {
        currentItem.getPanel().showError("FTP "+ftpClient.getReply()+" "+e.getMessage());
        currentItem.setStatus(4);
        if (manager.getParamBool("Common.RetryWhenConnectionLost")) {
          // With retry enabled the failure propagates to processItems, which schedules a retry.
          throw e;
        } else {
          manager.showError(AppUtils.replaceTokens(AppUtils.replaceTokens(AppUtils.replaceTokens(manager.getParam("ErrorMessage.CannotMakeFTPConnection"),"#HOST#",sourceUrl.getHost()),"#RESPONSE#",ftpClient.getReply()),"#ERROR#",e.getMessage()),mode);
          return false;
        }
      }
      /* File size */
      manager.progressInfo.currentFileTotalSize = ftpClient.getRemoteSize();
      if (manager.progressInfo.currentFileTotalSize >=0 ) {//command success
        responseCode = ftpClient.getReplyCode();
      } else {
        responseCode = 550;  //file not found
      }
      return true;
    } catch (NoClassDefFoundError e) {
      if (showFtpLibWarning) {
        manager.showError(manager.getParam("ErrorMessage.FtpLibraryNotInstalled"),mode);
        showFtpLibWarning = false;
      }
      currentItem.getPanel().showError(manager.getParam("ErrorMessage.FtpLibraryNotInstalled"));
      return false;
    }
  }

  /**
   * Decides what to do when the target already exists, locally for downloads or remotely for FTP
   * uploads. Returns false to skip the item, true to go on after overwriting or resuming.
   * Configured policies are 3, 4 and 5; dialog answers 0, 1 and 2 are handled like 3, 4 and 5, and
   * -1 like a skip.
   */
  private boolean checkExistingFile(String remoteFolder, boolean thumbnail) {
    //  EXISTING FILE CHECK
    String filePath = "";
    boolean ok = true;
    if (isSimpleMode(mode)) {
      filePath = targetFile.getName();
    } else {
      if (!thumbnail) {
        filePath = currentItem.getFilename();
      } else {
        filePath = currentItem.buildThumbnailFilename();
      }
    }
    String existBehaviour = manager.getParam("Common.ExistanceBehaviour");
    if (existBehaviour == null) {
      existBehaviour = "resume";   //default anyway
    }
    existBehaviour = existBehaviour .toLowerCase();
    // policies: 3 overwrite, 4 skip, 5 resume
    if (existBehaviour.indexOf("resume") >= 0) {
      OverwriteDialog.setPendingChoice(5);
    }
    if (existBehaviour.indexOf("overwrite") >= 0) {
      OverwriteDialog.setPendingChoice(3);
    }
    if (existBehaviour.indexOf("skip") >= 0) {
      OverwriteDialog.setPendingChoice(4);
    }
    // A status of 3 is what finishItem sets when a pass is stopped, so downloads interrupted that
    // way always resume, whatever the configured behaviour.
    if (isSimpleMode(mode) && currentItem.getStatus() == 3) {
      OverwriteDialog.setPendingChoice(5);
    }
    // takeChoice returns the preset choice; a value below 3 means none was preset and the user is
    // asked below.
    int policy = OverwriteDialog.takeChoice();

    // Resuming is offered for files whose local target length differs from the upload length, and
    // always for FTP uploads.
    boolean canResume = currentItem!=null && currentItem.isFile() && (targetFile != null && currentItem.getUploadLength() != targetFile.length() || mode == 2);

    if (policy < 3) {
      OverwriteDialog.askOverwrite(instanceId,filePath,canResume);
      policy = OverwriteDialog.takeChoice();
    }
    switch (policy) {
      case -1:
      case 1:
      case 4:
        ok = false;
        break;
      case 0:
      case 3:
        if (mode < 2) {
          // Deleting the local file leaves length 0, so downloadHttp requests the whole file and
          // FTP downloads start at offset 0.
          targetFile.delete();
        } else {
          if (!thumbnail) {
            // The remote original is deleted only when originals are uploaded; its counted bytes
            // are reset so the upload restarts at 0.
            if (!manager.getParamBool("Upload.Thumbnails.Upload") || manager.getParamBool("Upload.Thumbnails.UploadOriginalFile")) {
              ftpClient.deleteRemote(remoteFolder+currentItem.getFilename());
              manager.progressInfo.currentFileBytesRead = 0; //we had just deleted previous file.
            }
          } else {
            if (manager.getParamBool("Upload.Thumbnails.Upload") && currentItem.getThumbnailPath() != null) {
              ftpClient.deleteRemote(remoteFolder+currentItem.getThumbnailPath());
            }
          }
        }
        break;
      case 2:
      case 5:
        // Resuming keeps the bytes already present: they are added to the total read count, and
        // the item is locked.
        currentItem.setLocked(true);
        manager.progressInfo.setBytesRead(manager.progressInfo.getBytesRead()+manager.progressInfo.currentFileBytesRead);
        break;
      default:
        break;
    }
    return ok;
  }

  /**
   * Reports the pass to Common.ResultUrl with a form-encoded POST. In download mode the body holds
   * the destination folder; in upload mode it holds the page form values from liveConnect. For
   * every file item returned by getItems(true) it then adds a path field and a status field whose
   * names have #COUNTER# replaced by a 0-based index: with a FilePath name of f#COUNTER#, two
   * files are sent as f0 and f1. The response is read and discarded; exceptions are only logged.
   */
  private void postResultUrl() {
    // Archive items are removed first, so they do not appear in the reported list.
    manager.getFileListPanel().removeZipItems();
    if (manager.getParam("Common.ResultUrl")!=null && !manager.getParam("Common.ResultUrl").equals("")) {
      try {
        URLConnection urlConn = null;
        HttpURLConnection.setFollowRedirects(true);

        // The result URL is resolved against the code base, so it may be relative.
        ServerUrl params = new ServerUrl(codeBase,manager.getParam("Common.ResultUrl"),true);

        Proxy proxy = AppUtils.getProxy(instanceId,params.getUrl());
        if (!AppUtils.useProxy() && !proxy.equals(Proxy.NO_PROXY)) {
          urlConn = params.getUrl().openConnection(proxy);
        } else {
          urlConn = params.getUrl().openConnection();
        }
        if (urlConn instanceof HttpURLConnection || urlConn instanceof HttpsURLConnection) {
          // do nothing
        } else {
          manager.showError(manager.getParam("ErrorMessage.CannotMakeHTTPConnection")+sourceUrl.toString(),mode);
          return;
        }


        // make post data
        String data = "";
        if (!manager.getParamBool("Common.UploadMode")) {
          data = manager.getParam("Common.ResultUrl.FieldName.DestinationFolder")+"="+URLEncoder.encode(manager.getHeaderPanel().getSelectedPath().getPath());
        } else {
          if (manager.liveConnect != null) {
            ArrayList formValues = manager.liveConnect.getFormValues(manager.getParam("Upload.HttpUpload.FormName"));
            String[] values = null;
            if (formValues!=null) {
              for (int i=0;i<formValues.size(); i++) {
                values = (String[])formValues.get(i);
                if (values.length > 1) {
                  if (data.length() != 0) {
                    data += "&";
                  }
                  data += values[0]+"="+URLEncoder.encode(values[1],"UTF-8");
                }
              }
            }
          }
        }

        // get successfully uploaded files
        ArrayList items = manager.getFileListPanel().getItems(true);
        int counter = 0;
        for (int i=0; i<items.size(); i++) {
          UploadListItem item = (UploadListItem)items.get(i);
          if (item.isFile()) {
            if (data.length() != 0) {
              data += "&";
            }
            data += AppUtils.replaceTokens(manager.getParam("Common.ResultUrl.FieldName.FilePath"),"#COUNTER#",String.valueOf(counter))+"="+URLEncoder.encode(item.getUrl2(),"UTF-8");
            data += "&"+AppUtils.replaceTokens(manager.getParam("Common.ResultUrl.FieldName.FileStatus"),"#COUNTER#",String.valueOf(counter))+"="+URLEncoder.encode(item.getStatus()+"","UTF-8");
            counter++;
          }
        }

        connection = (HttpURLConnection) urlConn;
        connection.setInstanceFollowRedirects(manager.getParamBool("Common.FollowRedirects"));
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");

        connection.setRequestProperty("Referer",manager.getDocumentBase().toString());
        // writeBytes emits one byte per char, so the character count matches the byte count for
        // the URL-encoded body.
        connection.setRequestProperty("Content-length",String.valueOf(data.length()));
        connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");

        // Send request
        DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
        wr.writeBytes(data);
        wr.flush();
        wr.close();

        // Get Response
        DataInputStream in = new DataInputStream(connection.getInputStream());
        int b = in.read();
        while (b != -1) {
          // drain the response
          b = in.read();
        }
        in.close();
      } catch (Exception e) {
        Logger.info(e.getMessage());
      } finally {
        connection.disconnect();
      }
    }
  }

  /**
   * Downloads currentItem over HTTP into targetFile, using a buffer of Common.BufferSize bytes. It
   * continues a partial file with a Range request when possible, falls back to a full download
   * when the server ignores the range, corrects the total size from the response, and appends or
   * truncates accordingly. Stops at the known total, at end of stream, or when stopRequested turns
   * true. An IOException marks the item with status 4 and is rethrown when retry on lost
   * connections is on.
   */
  private void downloadHttp() throws IOException {
    byte[] data = new byte[Integer.parseInt(manager.getParam("Common.BufferSize"))];
    outputStream = null;
    HttpURLConnection.setFollowRedirects(true);
    Proxy proxy = AppUtils.getProxy(instanceId,currentItem.getUrlInfo().getUrl());
    if (!AppUtils.useProxy() && !proxy.equals(Proxy.NO_PROXY)) {
      connection = (HttpURLConnection) currentItem.getUrlInfo().getUrl().openConnection(proxy);
    } else {
      connection = (HttpURLConnection) currentItem.getUrlInfo().getUrl().openConnection();
    }
    connection.setInstanceFollowRedirects(manager.getParamBool("Common.FollowRedirects"));
    connection.setDoInput(true);
    if (manager.getParamBool("Download.BasicAuth")) {
      String userInfo = null;
      if (sourceUrl.getUrl().getUserInfo() != null) {
        userInfo = sourceUrl.getUrl().getUserInfo();
      }
      if (userInfo == null && manager.getParam("Download.BasicAuth.Login")!=AppUtils.UNSET && manager.getParam("Download.BasicAuth.Password") != AppUtils.UNSET) {
        userInfo = manager.getParam("Download.BasicAuth.Login") + ":" + manager.getParam("Download.BasicAuth.Password");
      }
      if (userInfo != null) {
        String authString = jcifs.util.Base64.encode(userInfo.getBytes());
        connection.setRequestProperty("Authorization", "Basic " + authString);
      }
    }
    connection.setRequestProperty("Referer",manager.getDocumentBase().toString());
    connection.setRequestProperty("User-Agent",AppUtils.getUserAgent(instanceId));
    if (AppUtils.hasCookies(instanceId)) {
      connection.setRequestProperty("Cookie",AppUtils.getCookies(instanceId,sourceUrl.getUrl()));
    }
    if (rangeSupported && targetFile.length() != 0) {
      // Example: 1000 bytes on disk and a total of 5000 send Range: bytes=1000-4999.
      connection.setRequestProperty("Range","bytes="+targetFile.length()+"-"+(manager.progressInfo.currentFileTotalSize - 1));
    } else {
      // No resume: bytes counted earlier for this file are taken back out of the total and the
      // file counter restarts at 0.
      manager.progressInfo.setBytesRead(manager.progressInfo.getBytesRead() - manager.progressInfo.currentFileBytesRead);
      manager.progressInfo.currentFileBytesRead = 0;
    }
    connection.setConnectTimeout((int)manager.getParamLong("Common.ConnectionTimeOut"));
    connection.setReadTimeout((int)manager.getParamLong("Common.ReadTimeOut"));
    connection.connect();
    // A server that ignores the Range header answers 200 with the whole file, which replaces the part on disk.
    if (rangeSupported && targetFile.length() != 0 && connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
      rangeSupported = false;
      manager.progressInfo.setBytesRead(manager.progressInfo.getBytesRead() - manager.progressInfo.currentFileBytesRead);
      manager.progressInfo.currentFileBytesRead = 0;
    }
    // With a working resume the response's Content-Length covers only the remaining part, so the
    // full size from checkHttpDownload is kept; otherwise the size is read from this response,
    // falling back to the list length.
    if (!rangeSupported || manager.progressInfo.currentFileTotalSize == 0) {
      try {
        manager.progressInfo.currentFileTotalSize = Long.parseLong(connection.getHeaderField("Content-Length"));
      } catch (Exception ex) {
        manager.progressInfo.currentFileTotalSize = (long) currentItem.getLength();
      }
    }
    // Example: the list said 4000 and the server says 5000, so in the download modes the total
    // grows by 1000 and the item length becomes 5000.
    if (manager.progressInfo.currentFileTotalSize != currentItem.getLength()) {
      if (isSimpleMode(mode)) {
        manager.progressInfo.setTotalBytes((long) (manager.progressInfo.getTotalSize() + manager.progressInfo.currentFileTotalSize - currentItem.getLength()));
      }
      currentItem.setLength(manager.progressInfo.currentFileTotalSize);
    }

    int read = 0;
    // An existing file is appended to only when resuming; otherwise it is truncated and rewritten
    // from byte 0.
    if (targetFile.exists()) {
           outputStream = new FileOutputStream(targetFile.toString(), rangeSupported);
   } else {
         try {
              outputStream = new FileOutputStream(targetFile);
       } catch (Exception e) {
              currentItem.errorMessage = manager.getParam("ErrorMessage.CannotCreateFile");
              throw new FileNotFoundException(manager.getParam("ErrorMessage.CannotCreateFile"));
       }
   }

    try {
      InputStream buf = connection.getInputStream();
        // A total of 0 is unknown (no length from the server or the list): the file is read to its end.
        while (!stopRequested && (manager.progressInfo.currentFileTotalSize == 0 || manager.progressInfo.currentFileBytesRead < manager.progressInfo.currentFileTotalSize)) {
           read = buf.read(data);
           if (outputStream != null) {
               if (read >= 0) {
                   // Clamps the last chunk so no more than the known total is written: with a
                   // total of 5000, 4900 already read and 200 just received, only 100 are written.
                   if (manager.progressInfo.currentFileTotalSize > 0 && manager.progressInfo.currentFileBytesRead + read >  manager.progressInfo.currentFileTotalSize ) {
                        read = (int) (manager.progressInfo.currentFileTotalSize - manager.progressInfo.currentFileBytesRead);
                   }
                   outputStream.write(data,0,read);

                   // onProgress passes the byte count to progressInfo, whose counters the loop
                   // condition reads.
                   onProgress(read, currentNode, currentItem);

               } else {
                 Logger.info("break cycle " + read );
                 // End of stream ends the download; the finally block still closes the file.
                 return;
              }
          }
        }
    } catch (IOException e) {
        currentItem.errorMessage = e.getMessage();

        if (currentItem.errorMessage == null) {
            currentItem.errorMessage = "Error while downloading file";
        }


      currentItem.setStatus(4);
      currentItem.getPanel().showError(currentItem.errorMessage);
      // Without retry the error is shown and the method returns normally, so processItems still
      // calls finishItem, which sees status 4.
      if (manager.getParamBool("Common.RetryWhenConnectionLost")) {
        throw e;
      } else {
        manager.showError(e.getMessage(),mode);
      }
    } finally {
      Logger.info("Download finally. readbytes: " + manager.progressInfo.currentFileBytesRead + " totalBytes: " +manager.progressInfo.currentFileTotalSize );
      if (outputStream != null) {
        outputStream.close();
      }
    }
  }

  /**
   * Resolves Upload.UploadUrl against the code base. When AddFormValuesToQueryString is on and
   * liveConnect exists, it first appends the page's form values as a query string. Example: up.php
   * with values a=1 and b=2 gives up.php?a=1&b=2, and up.php?x=1 gives up.php?x=1&a=1&b=2. Only
   * values are URL-encoded, names are appended as given.
   */
  private URL buildUploadUrl() throws MalformedURLException {
    String url = manager.getParam("Upload.UploadUrl");
    if (manager.getParamBool("Upload.HttpUpload.AddFormValuesToQueryString") && manager.liveConnect != null) {
      ArrayList formValues = manager.liveConnect.getFormValues(manager.getParam("Upload.HttpUpload.FormName"));
      Logger.info("Form values for get : "+formValues);
      String[] values = null;
      if (url.indexOf("?")>0) {
        url +="&";
      } else {
        url +="?";
      }
      if (formValues!=null) {
        for (int i=0;i<formValues.size(); i++) {
          values = (String[])formValues.get(i);
          if (values.length > 1) {
            url += values[0]+"="+ URLEncoder.encode(values[1]);
            if (i < formValues.size() - 1) {
              url +="&";
            }
          }
        }
      }

    }
    return new URL(codeBase,url);
  }

  /**
   * Walks the tree for thumbnails. With countOnly true it returns how many files need one;
   * otherwise it generates them, updates item lengths and totals, and advances the bar. With
   * selectedOnly, a selected folder's whole subtree is included and an unselected folder is
   * searched for selected children. It overwrites currentNode and currentItem as a side effect;
   * processItems sets them again.
   */
  private long calculateTotal(FileTreeNode root,File downloadDir,String folder,boolean selectedOnly, boolean countOnly) {
    int total = 0;
    for (int i = 0;i<root.getChildCount();i++) {
      if (stopRequested) {
        break;
      }
      currentNode = (FileTreeNode)root.getChildAt(i);

      // nodes with children are walked recursively
      if (currentNode.getChildCount() > 0) {
        if (!stopRequested) {
          String relFolder = folder;
          if (manager.getParam("Common.UploadMode").equalsIgnoreCase("true") && currentNode.getUserObject() instanceof UploadListItem && !((UploadListItem)currentNode.getUserObject()).getNode().getType().equalsIgnoreCase("download")) {
            relFolder += currentNode.toString()+"/";
          }
          if (selectedOnly) {
            if (manager.getFileListPanel().isNodeSelected(currentNode)) {

              total += calculateTotal(currentNode,downloadDir,relFolder,false,countOnly);
            } else {

              total += calculateTotal(currentNode,downloadDir,relFolder,true,countOnly);
            }
          } else {

            total += calculateTotal(currentNode,downloadDir,relFolder,false,countOnly);
          }
        }
      } else {
        if (!selectedOnly || (selectedOnly && manager.getFileListPanel().isNodeSelected(currentNode))) {
          currentItem = (UploadListItem)currentNode.getUserObject();

          /* THUMBNAILS */
          if (currentItem.isFile() && currentItem.isEffectivelyChecked() && currentItem.checked && (currentItem.dirty || currentItem.thumbnailStale) && manager.getParamBool("Common.UploadMode") && manager.getParamBool("Upload.Thumbnails.Upload") && (( manager.getParamBool("Upload.Thumbnails.GenerateOnAdd") && (currentItem.getRotatedRect()!=null || currentItem.getRotateAngle()!=0 || currentItem.getThumbnailPath()==null || currentItem.thumbnailStale) || !manager.getParamBool("Upload.Thumbnails.GenerateOnAdd"))))  {

            if (!countOnly) {
              thumbnailCount++;

              // Stores the path returned for the thumbnail; when it is null the item's length
              // stays unchanged.
              currentItem.setThumbnailPath(AppUtils.buildThumbnailPath(instanceId, currentItem));
              if (currentItem.getThumbnailPath() != null) {
                if (manager.getParamBool("Upload.Thumbnails.UploadOriginalFile")) {
                  // When the original is also sent, the item length becomes both sizes added, e.g.
                  // 2 000 000 + 50 000 = 2 050 000 bytes; otherwise only the thumbnail's size
                  // counts.
                  long fileSize = currentItem.getUploadLength() + (new File(currentItem.getThumbnailPath())).length();
                  Logger.info("Set new file length: " + fileSize + " orig file length:" + currentItem.getUploadLength() + " thb length: "+ (new File(currentItem.getThumbnailPath())).length());
                  currentItem.setLength(fileSize);
                } else {
                  currentItem.setLength((new File(currentItem.getThumbnailPath())).length());
                }
                manager.progressInfo.setTotalBytes(manager.getFileListPanel().calcTotalSize(selectedOnly,null,false));
                manager.getTotalProgress().setValue(thumbnailCount);
              }
              // Reports the count, the total and the percentage: 3 of 12 thumbnails gives 3 * 100
              // / 12 = 25.
              manager.getEventDispatcher().fireEvent(61,new Object[]{new Integer(thumbnailCount), new Long(thumbnailTotal), new Long( thumbnailCount * 100L / thumbnailTotal )});
            } else {
              total++;
            }
          }
        }
      }
    }
    return total;
  }

  /**
   * Finishes any open archive, creates an archive file whose name depends on the format and the
   * number of archive items already in the list, adds it to the list as an upload item and
   * restarts the per-archive file count.
   */
  private void newZipItem(boolean selectedOnly) {
    if (zipItem!=null) {
      zipItem.finish(selectedOnly);
    }
    File[] zipFile = new File[1];
    zipFile[0] = ZipUploadItem.buildArchiveFile(manager.getParam("Upload.Compress.Format"),instanceId,manager.getFileListPanel().countZipItems());
    zipItem = (ZipUploadItem) manager.getFileListPanel().addFileItem(zipFile);
    zipFileCount = 0L;
  }

  /**
   * Packs every eligible file under root into archive items, creating the first archive lazily and
   * starting a new one once Upload.CompressMaxFilesInArchive files are in it. Each file gets an
   * entry for the original (when originals are uploaded) and one for its thumbnail (when
   * thumbnails are uploaded). Selection follows the same rules as calculateTotal. A file that
   * fails is marked as an error and removed from the list.
   */
  private void addItemsToZip(UploadListItem root,File downloadDir,boolean selectedOnly) {
    FileTreeNode itemNode = null;
    for (int i=0;i<root.getItemCount();i++) {
      if (stopRequested) {
        break;
      }
      currentItem = (UploadItem)root.getChildItem(i);
      if (currentItem != null) {
        itemNode = manager.getFileListPanel().findNodeByItem(null,currentItem);
        if (zipItem==null) {
          try {
            newZipItem(selectedOnly);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        // items with children are walked recursively
        if (currentItem.getItemCount() > 0) {
          if (!stopRequested) {
            if (selectedOnly) {
              if (manager.getFileListPanel().isNodeSelected(itemNode)) {
                addItemsToZip(currentItem,downloadDir,false);
              } else {
                addItemsToZip(currentItem,downloadDir,true);
              }
            } else {
              addItemsToZip(currentItem,downloadDir,false);
            }
          }
        } else {
          if (!selectedOnly || (selectedOnly && manager.getFileListPanel().isNodeSelected(itemNode))) {
            // Eligible: passes the file filters, is a checked file, is not an archive item itself
            // and is not already packed.
            if (AppUtils.isAllowedFile(instanceId,currentItem.getFilename()) && currentItem.isFile() && currentItem.isEffectivelyChecked() && !(currentItem instanceof ZipUploadItem) && !((UploadItem) currentItem).isInArchive()) {
              InputStream bis = null;
              byte[] data = new byte[16 * 1024];
              int read = 0;
              manager.progressInfo.currentFileBytesRead = 0L;
              manager.progressInfo.currentFileTotalSize = (long)currentItem.getLength();
              manager.progressInfo.currentFileName = currentItem.getFilename();
              manager.progressInfo.currentFileId = currentItem.getId();
              manager.progressInfo.currentFileIndex++;
              try {
                currentItem.markInProgress();

                // The original is opened only when originals are uploaded; thumbnail-only uploads
                // pack just the thumbnail.
                if (!manager.getParamBool("Upload.Thumbnails.Upload") || (manager.getParamBool("Upload.Thumbnails.Upload") && manager.getParamBool("Upload.Thumbnails.UploadOriginalFile"))) {
                  bis = new FileInputStream(currentItem.getUrl2());
                }
                // Example with a limit of 10: after the tenth file the archive is flushed and
                // closed, and the eleventh goes into a new one.
                if (zipFileCount > 0 && manager.getParamLong("Upload.Compress.MaxFilesInArchive") > 0 && zipFileCount>= manager.getParamLong("Upload.Compress.MaxFilesInArchive")) {
                  zipItem.getArchiveStream().flush();
                  zipItem.getArchiveStream().close();
                  newZipItem(selectedOnly);
                  zipFileCount = 0;
                }
                ArchiveEntry ze = null;
                if (bis != null) {
                  ze = zipItem.createEntry(currentItem,false);
                  while ((read = bis.read(data)) > 0)
                  {
                    if (!stopRequested) {
                      // writeData returns the count passed to onProgress; while stopRequested is
                      // true the loop still reads to the end but reports nothing.
                      onProgress(zipItem.writeData(data, read),itemNode,currentItem);
                    }
                  }
                }

                if (manager.getParamBool("Upload.Thumbnails.Upload")) {
                  if (bis != null) {
                    bis.close();
                  }
                  bis = new FileInputStream(currentItem.getThumbnailPath());
                  zipItem.createEntry(currentItem,true);
                  while ((read = bis.read(data)) > 0)
                  {
                    if (!stopRequested) {
                      onProgress(zipItem.writeData(data, read),itemNode,currentItem);
                    }
                  }
                }
                // Packed files are reset to status 0 and a fresh panel; the archive item carries
                // the actual upload.
                currentItem.setStatus(0);
                currentItem.resetPanel();
                manager.redrawItemView(itemNode);

                zipFileCount++;
                zipItem.addItem(currentItem);
                zipItem.closeCurrentEntry();
                // The compressed size is recorded only when an entry for the original was written.
                if (ze != null) {
                  ((UploadItem)currentItem).setCompressedSize(zipItem.getCompressedSize2(ze));
                }
                bis.close();
              } catch (Exception e) {
                e.printStackTrace();
                currentItem.markError();
                manager.getFileListPanel().removeItem(currentItem);
              } finally {
                if (bis != null) {
                  try {
                    bis.close();
                  } catch (IOException e) {}
                }
              }
            }

          }
        }

      }
    }
  }

  /**
   * Main transfer loop over the children of root, recursing into folders with the same selection
   * rules as calculateTotal. For each file it resolves the mode, prepares the target, checks for
   * an existing target, runs the mode's check, transfers, and finishes the item. HTTP uploads are
   * batched: files are queued into one request until a limit, the last item, chunking or an
   * archive item forces a send. The item count is re-read each round because items can be removed
   * or added during the pass.
   */
  private void processItems(UploadListItem root,File downloadDir,String folder,HttpURLConnection prevConnection, boolean selectedOnly) {
    long itemCount = root.getItemCount();
    for (int i=0; i < itemCount;i++) {
      itemCount = root.getItemCount();
      currentItem = root.getChildItem(i);
      if (currentItem==null) {
        Logger.info("DI IS NULL");
      } else {
        // Reports the index of the item and the current child count.
        manager.getEventDispatcher().fireEvent(11, new Object[]{new Integer(i),new Integer(root.getItemCount())});

        if (manager.getParamBool("Common.UploadMode")) {
          // In upload mode the upload URL is parsed again for every item, which also refreshes the
          // uploadUrl field used by the FTP checks.
          mode =  resolveUploadUrl();
        } else {
          mode = 0;
        }
        Logger.info("mode is "+mode);
        if (stopRequested) {
          break;
        }
        currentNode = manager.getFileListPanel().findNodeByItem(null,currentItem);
        // folders and multi-file items are walked recursively
        if ((currentItem.getItemCount() > 0 || currentItem.isContainer())) {
          if (!stopRequested) {
            String relFolder = folder;
            // In upload mode a folder's name is added to the remote path; container items keep the
            // parent path.
            if (manager.getParamBool("Common.UploadMode")) {
              if (currentItem.isContainer()) {
                //NO PATH CHANGE
              } else {
                relFolder += currentItem.asString()+"/";
              }
            }
            if (selectedOnly) {
              if (currentNode != null  && manager.getFileListPanel().isNodeSelected(currentNode)) {
                processItems(currentItem,downloadDir,relFolder,prevConnection,false);
              } else {
                processItems(currentItem,downloadDir,relFolder,prevConnection,true);
              }
            } else {
              processItems(currentItem,downloadDir,relFolder,prevConnection,false);
            }
          }
        } else {
          if (!selectedOnly || (selectedOnly && currentNode != null && manager.getFileListPanel().isNodeSelected(currentNode))) {

            if (currentItem.isFile() && manager.getParamBool("Common.UploadMode") && currentItem.isEffectivelyChecked()
            ) {
              // Files already packed into an archive are skipped; the archive item uploads them.
              if ((currentItem instanceof UploadItem) && ((UploadItem) currentItem).isInArchive()) {
                continue;
              }
              // check that the file can be read
              FileInputStream fileInputStream = null;
              try {
                // Only checks that the file can be opened. On failure the item is unchecked, stats
                // and totals are recomputed without it, and it gets status 4.
                fileInputStream = new FileInputStream(currentItem.getUrl2());
              } catch (IOException e) {
                // File with errors
                currentItem.setChecked(false);
                currentItem.getPanel().showError("Can't read file.");
                manager.progressInfo.setStats(manager.getFileListPanel().getStatusCounts(recheckRequested));
                manager.progressInfo.setTotalBytes(manager.getFileListPanel().calcTotalSize(recheckRequested,null,false));
                currentItem.setStatus(4);
                manager.redrawItemView(currentNode);
              } finally {
                if (fileInputStream!=null) {
                  try {
                    fileInputStream.close();
                  } catch (Exception e) {}
                }
              }
            }

            if (currentItem.isEffectivelyChecked()) {
              currentItem.getPanel().clearError();
              manager.redrawItemView(currentNode);
              // Only files, and folders when empty folders are allowed, count toward
              // processedCount, which the HTTP batching compares with sentCount.
              if (currentItem.isFile() || (!currentItem.isFile() && manager.getParamBool("Common.AllowEmptyFolders"))) {
                processedCount++;
              }
              resetItemState();
              sourceUrl = currentItem.getUrlInfo();
              if (sourceUrl != null) {
                // For local files in upload mode this returns 2 or 3 from the upload URL; remote
                // URLs give 0 or 1 in download mode.
                mode = resolveScheme(sourceUrl.getUrl());
              }
              if (mode != 3) {
                manager.progressInfo.currentFileName = currentItem.getFilename();
                manager.progressInfo.currentFileId = currentItem.getId();
              }
              if (isSimpleMode(mode)) {
                //only if in folder and empty folders are allowed, we add them
                if (!currentItem.isFile() && manager.getParamBool("Common.AllowEmptyFolders")) {
                  // An empty folder in download mode is done once its directory exists, so
                  // prepareTargetDir creates it and the item is immediately unchecked and
                  // deactivated.
                  relativePath = ((DownloadItem)currentItem).getFullPath();
                  currentNode.applyCheckState(instanceId,false,false);
                  currentItem.setActive(false);
                }
                prepareTargetDir(downloadDir);
              }
              // Items without a URL stop here, after their folder was prepared.
              if (sourceUrl == null) continue;
              // -2 (bad upload URL) ends the pass; -1 skips only this item.
              if (mode < 0) {
                if (mode == -2)
                stopRequested = true;
                continue;
              }
              ///###  PREPARE PROGRESS AND OTHER DISPLAY OPTIONS
              if (mode != 3) {
                manager.getEventDispatcher().fireEvent(20,new Object[]{currentItem});
                if (currentNode != null) {
                  manager.getFileListPanel().scrollToNode(currentNode);
                }
              }
              if (!isSimpleMode(mode)) {
                if (mode == 2) {
                  Logger.info("File check for ftp upload begin");
                  // FTP uploads are checked first, which connects, changes into the remote folder
                  // and reads the remote size.
                  if (!checkFtpUpload(folder,false)) {
                    manager.redrawItemView(currentNode);
                    continue;
                  } else {
                    Logger.info("File check for ftp upload complete");
                  }
                }
              }
              ///###  FILE TO UPLOAD FOUND
              if (((isSimpleMode(mode) && targetFile.exists()) ||
                  (!isSimpleMode(mode)
                      && ftpClient != null && ftpClient.isConnected() && isSuccessStatus(ftpClient.getReplyCode(),mode)
                      && checkFileExists(false)))
                  && !checkExistingFile(folder,false)
                  ) {
                currentItem.setStatus(5);
                continue;
              }
              if (mode != 3) AppUtils.logMessage(instanceId,mode,AppUtils.replaceTokens(manager.getParam("Common.LogArea.StatusMessage.StartingFile"),"#FILENAME#",currentItem.getFilename()),1);
              /*
                   connection trying
               */
              try {
                // Reset so a mode that does not set a code passes the success test below.
                responseCode = 200;
                switch (mode) {
                  case 0:
                    if (!checkHttpDownload()) {
                      manager.redrawItemView(currentNode);
                      AppUtils.logFailure(instanceId,sourceUrl.toString());
                      continue;
                    }
                    break;
                  case 1:
                    if (!checkFtpDownload()) {
                      manager.redrawItemView(currentNode);
                      AppUtils.logFailure(instanceId,sourceUrl.toString());
                      continue;
                    }
                    break;
                  case 2:
                    Logger.info("We are in upload ftp mode");
                    // FTP uploads take the list length as the total; the reply code is the one
                    // left by checkFtpUpload.
                    manager.progressInfo.currentFileTotalSize = (long) currentItem.getLength();
                    responseCode = ftpClient.getReplyCode();
                    break;
                  case 3:
                    try {
                      if (false) throw new NoSuchMethodException();
                      if (false) throw new InvocationTargetException(null);
                      if (false) throw new ClassNotFoundException();
                      if (false) throw new IllegalAccessException();
                      if (false) throw new InstantiationException();

                      // The uploader is reused across items, but the URL is rebuilt each time
                      // because form values may have changed. With chunking, createChunkPost
                      // prepares a request for this single item; its flag says whether only the
                      // thumbnail is sent.
                      manager.progressInfo.currentFileTotalSize = (long) currentItem.getLength();
                      if (httpUploader == null) {
                        httpUploader = new HttpUploader(instanceId,buildUploadUrl());
                      } else {
                        httpUploader.setUrl(buildUploadUrl());
                      }
                      if (manager.getParamBool("Upload.HttpUpload.ChunkedUpload.Enabled")) {
                        httpUploader.createChunkPost(folder,manager.getParamBool("Upload.Thumbnails.Upload") && !manager.getParamBool("Upload.Thumbnails.UploadOriginalFile"),false,currentItem);
                      }
                    } catch (NoSuchMethodException e) {
                      e.printStackTrace();
                      manager.showError(manager.getParam("ErrorMessage.HttpClientLibraryNotInstalled"),mode);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                      System.out.println(e.getTargetException().getMessage());
                      throw (Exception)e.getTargetException();
                    } catch (NoClassDefFoundError e) {
                      e.printStackTrace();
                      manager.showError(manager.getParam("ErrorMessage.HttpClientLibraryNotInstalled"),mode);
                    } catch (ClassNotFoundException e) {
                      e.printStackTrace();
                      manager.showError(manager.getParam("ErrorMessage.HttpClientLibraryNotInstalled"),mode);
                    } catch (IllegalAccessException e) {
                      System.out.println(e.getMessage());
                    } catch (InstantiationException e) {
                      System.out.println(e.getMessage());
                    }
                    break;
                  default:
                    break;
                }

                // Folders have nothing more to transfer except in HTTP upload mode, where empty
                // folders are sent as request parts.
                if (!currentItem.isFile() && mode !=3) continue;
                if (isSimpleMode(mode)) {
                  // Bytes already on disk count as read: a 1000-byte partial file starts the item
                  // at 1000 and adds 1000 to the total.
                  manager.progressInfo.currentFileBytesRead = targetFile.length();
                  manager.progressInfo.setBytesRead(manager.progressInfo.getBytesRead()+manager.progressInfo.currentFileBytesRead);
                }
                if ((mode != 3) || (mode == 3 &&  manager.getParamBool("Upload.HttpUpload.ChunkedUpload.Enabled"))) {
                  if (mode != 3 ) {
                    manager.progressInfo.currentFileIndex++;
                  }
                }
                // FTP uploads also proceed when the reply says the file cannot be found, which is
                // the expected answer for a new remote file.
                if (isSuccessStatus(responseCode,mode) || (mode == 2 && ftpClient.getReply().indexOf("The system can not find file specified") > 0)) {
                  if (manager.progressInfo.currentFileTotalSize != currentItem.getLength()) {
                    if (isSimpleMode(mode)) {
                      manager.progressInfo.setTotalBytes((long) (manager.progressInfo.getTotalSize() + manager.progressInfo.currentFileTotalSize - currentItem.getLength()));
                    }
                    currentItem.setLength(manager.progressInfo.currentFileTotalSize);
                  }
                  // Downloads transfer only when the local file is shorter than the total or the
                  // total is unknown, so a complete 5000 of 5000 file skips straight to finishing;
                  // uploads always go on.
                  if ((manager.progressInfo.currentFileBytesRead < manager.progressInfo.currentFileTotalSize || manager.progressInfo.currentFileTotalSize == 0) && isSimpleMode(mode) || !isSimpleMode(mode)) {
                    if (mode != 3) {
                      manager.showStatus(manager.progressInfo.getFormattedStatus());
                      currentItem.setStatus(1);
                    }

                    if (mode == 0) {
                      downloadHttp();
                    }


                    if (mode == 1) {
                      // FTP downloads continue from the current local file length.
                      ftpClient.download(targetFile.getPath(), targetFile.length());
                    }
                    if (mode== 2) {
                      // The original goes up from the remote size found by checkFtpUpload, unless
                      // only thumbnails are uploaded.
                      if ((currentItem.getThumbnailPath() == null || !manager.getParamBool("Upload.Thumbnails.Upload")) || (manager.getParamBool("Upload.Thumbnails.Upload") && manager.getParamBool("Upload.Thumbnails.UploadOriginalFile"))) {
                        ftpClient.upload(currentItem.getUrl2().toString(),currentItem.getDisplayName(),manager.progressInfo.currentFileBytesRead);
                      }
                      if (currentItem.getThumbnailPath() != null && manager.getParamBool("Upload.Thumbnails.Upload")) {
                        // Runs the same existence check for the thumbnail; a skip gives status 5
                        // and leaves the item without calling finishItem.
                        if (checkFtpUpload(folder,true) && !isSimpleMode(mode) && ftpClient != null && ftpClient.isConnected() && isSuccessStatus(ftpClient.getReplyCode(),mode) && checkFileExists(true) && !checkExistingFile(folder,true)) {
                          currentItem.setStatus(5);
                          continue;
                        } else {
                          ftpClient.upload(currentItem.getThumbnailPath(),currentItem.buildThumbnailFilename(),0L);
                        }
                      }
                    }
                    if (mode == 3) {
                      try {
                        if (false) throw new NoSuchMethodException();
                        if (false) throw new InvocationTargetException(null);
                        if (false) throw new IllegalAccessException();
                        if (false) throw new InstantiationException();
                        if (false) throw new SocketException();
                        if (false) throw new SocketTimeoutException();
                        if (false) throw (UploadAbortException) null;
                        // fileIndex starts as the queued count; addUploadParts returns the new
                        // count, and if it grew, the file was added and its length joins
                        // chunkBytes.
                        int fileIndex = pendingFiles;
                        if (currentItem.isFile()) {
                          manager.getEventDispatcher().fireEvent(25,new Object[]{currentItem});

                          if (!currentItem.isEffectivelyChecked()) {
                            manager.progressInfo.setStats(manager.getFileListPanel().getStatusCounts(recheckRequested));
                            manager.progressInfo.setTotalBytes(manager.getFileListPanel().calcTotalSize(recheckRequested,null,false));
                          } else {
                            fileIndex = (int) httpUploader.addUploadParts(folder,currentItem,currentNode,chunkBytes,pendingFiles);
                            if (pendingFiles < fileIndex)  chunkBytes += (long) currentItem.getLength();
                          }
                        } else {
                          fileIndex ++;
                          // Empty folders are added as their own part and counted like a file for
                          // the request limit.
                          httpUploader.addEmptyFolder(((UploadItem)currentItem).getFullPath());
                        }
                        Logger.info("Before access to ZipUploadItem");
                        // Sends the request when the queued count reaches MaxFilesCountPerRequest,
                        // when the file was not added to a non-empty queue, when this was the last
                        // item, with chunking, or for archive items. Example with a limit of 3:
                        // two files are queued, the third brings fileIndex to 3 and triggers the
                        // send.
                        if (manager.getParamLong("Upload.HttpUpload.MaxFilesCountPerRequest") > 0 && fileIndex >= manager.getParamLong("Upload.HttpUpload.MaxFilesCountPerRequest") && fileIndex >0 || (fileIndex == pendingFiles && fileIndex != 0) || processedCount >= manager.progressInfo.sentCount || manager.getParamBool("Upload.HttpUpload.ChunkedUpload.Enabled") || (currentItem instanceof ZipUploadItem)) {
                          Logger.info("After access to ZipUploadItem");
                          int status = httpUploader.upload(folder,manager.getParam("Upload.UploadUrl"),false,currentItem,currentNode);
                          String response = "";
                          // When stopped, the body is not read and an empty response is recorded.
                          if (!stopRequested) {
                            response = httpUploader.getResponseBody((HttpResponse) null);
                            if (manager.getLogSplit() != null && manager.getParamBool("Common.LogArea.Visible") && manager.getParamBool("Common.LogArea.ShowServerResponse")) {
                              manager.appendLogMessage(response,0);
                              manager.getLogSplit().resetToPreferredSizes();
                              AppUtils.logMessage(instanceId,3,"",1);
                            }
                            httpStatus = status;
                            responseBody = response;
                          }
                          httpStatus = status;
                          responseBody = response;
                          // Success is any 2xx status, or a 3xx status when redirects are
                          // followed.
                          if ((status >= 200 && status <= 299) || (status >= 300 && status < 400 && manager.getParamBool("Common.FollowRedirects"))) {
                            if ((mode == 3 && !manager.getParamBool("Upload.HttpUpload.ChunkedUpload.Enabled"))) {

                              if ((!currentItem.isFile()) && manager.getParamBool("Common.AllowEmptyFolders") && httpUploader.getItemsArray()==null || httpUploader.getItemsArray().length == 0) {
                                currentNode.applyCheckState(instanceId,false,false);
                                currentItem.setActive(false);
                              }
                            } else {
                              // With chunking, the item is unchecked and deactivated once its
                              // status reaches 2.
                              if (currentItem.getStatus() == 2) {
                                if (currentNode != null) {
                                  currentNode.applyCheckState(instanceId,false,false);
                                }
                                currentItem.setActive(false);
                              }
                            }
                            if (!stopRequested) {
                              manager.getEventDispatcher().fireEvent(18,new Object[]{new Integer(status),response,httpUploader.getItemsArray()});
                            }
                          } else {
                            if (!stopRequested) {
                              AppUtils.logFailure(instanceId,buildUploadUrl().toString());
                              // HttpClient asks the credentials provider once per login, so a rejected saved login
                              // is forgotten here and the next attempt shows the login dialog again
                              if (status == 401) AppUtils.removeCredentials(instanceId,buildUploadUrl().toString());
                              // Cancels the uploader's remaining tasks, marks the item with status
                              // 4 and reports the failure event with the items of this request.
                              httpUploader.cancelTasks();
                              String errorMessage = httpUploader.getReasonPhrase();
                              currentItem.getPanel().showError("HTTP "+String.valueOf(status)+"-"+errorMessage);
                              currentItem.setStatus(4);
                              manager.redrawItemView(currentNode);
                              manager.getEventDispatcher().fireEvent(18,new Object[]{new Integer(status),response,httpUploader.getItemsArray()});
                              boolean retryable = false;
                              // Common.RetryOnHttpErrors is a comma-separated list such as
                              // 500,503; a status of 503 then schedules a retry instead of showing
                              // an error. Entries must be bare numbers, because the first one that
                              // fails to parse ends the scan.
                              if (!manager.getParam("Common.RetryOnHttpErrors").equals(AppUtils.UNSET) && !manager.getParam("Common.RetryOnHttpErrors").equals("")) {
                                String[] errorCodes = manager.getParam("Common.RetryOnHttpErrors").split(",");
                                try {
                                  for (int j = 0; j < errorCodes.length; j++) {
                                    if (Integer.parseInt(errorCodes[j]) == status) {
                                      retryable = true;
                                    }
                                  }
                                } catch (NumberFormatException ex) {
                                }
                              }
                              if (!retryable) {
                                manager.showError(AppUtils.replaceTokens(manager.getParam("ErrorMessage.HttpError"),"#RESPONSE#",String.valueOf(status)+"-"+errorMessage),mode);
                              } else {
                                scheduleRetry();
                              }
                              // The failed uploader is dropped, so the next item starts on a new
                              // one.
                              closeHttpUploader();
                            }
                          }
                          // step back to handle the current item again when it was not added to the sent request
                          int fileCount = 0;
                          // The step back applies only when the current file was not added to the
                          // request just sent and this was not past the last item, and only for
                          // files smaller than MaxFilesSizePerRequest. Example with a 10 MB limit:
                          // a 4 MB file that did not fit is handled again in an empty request,
                          // while a larger file is not retried.
                          if (pendingFiles == fileIndex) {
                            fileCount = 1;
                          }
                          if (processedCount > manager.progressInfo.sentCount) {
                            fileCount=0;
                          }

                          if (httpUploader != null) {
                            httpUploader.resetParts();
                          }

                          chunkBytes =0;
                          pendingFiles = 0;
                          if (fileCount != 0 && (currentItem.getLength() < manager.getParamLong("Upload.HttpUpload.MaxFilesSizePerRequest"))) {
                            i--;
                          }
                        } else {
                          // Nothing sent yet: the queued count is kept so the next item adds to
                          // the same request.
                          if (currentItem.isFile()) pendingFiles = fileIndex;
                        }
                      } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                        manager.showError(manager.getParam("ErrorMessage.HttpClientLibraryNotInstalled"),mode);
                        return;
                      } catch (java.lang.reflect.InvocationTargetException e) {
                        Exception ex = (Exception)e.getTargetException();
                        AppUtils.logMessage(instanceId,mode," Exception : "+ex.getMessage()+" - "+ex,2);
                        ex.printStackTrace();
                        Logger.info(ex.getMessage());
                        httpUploader.cancelTasks();
                        httpUploader.resetParts();
                        chunkBytes = 0;
                        pendingFiles = 0;
                        closeHttpUploader();
                        // Socket errors and timeouts go to the IOException handler below, which
                        // retries when retry on lost connections is on.
                        if (ex instanceof SocketException || ex instanceof SocketTimeoutException) {
                          throw ex;
                        } else if (ex instanceof SSLException)  {
                          manager.showError(manager.getParam("ErrorMessage.NotValidSSL"),mode);
                        } else {
                          manager.showError(ex.getMessage(),mode);
                        }
                      } catch (NoClassDefFoundError e) {
                        e.printStackTrace();
                        // Tells a missing JCIFS library from a missing HTTP client library; either
                        // way this level of the walk ends.
                        if (e.getMessage().contains("jcifs")) {
                          manager.showError(manager.getParam("ErrorMessage.JCIFSLibraryNotInstalled"),mode);
                          return;
                        }
                        manager.showError(manager.getParam("ErrorMessage.HttpClientLibraryNotInstalled"),mode);
                        return;
                      } catch (IllegalAccessException e) {
                        Logger.info(e.getMessage());
                      } catch (InstantiationException e) {
                        Logger.info(e.getMessage());
                      } catch (SocketException e) {
                        if (!stopRequested) {
                          httpUploader.cancelTasks();
                          throw e;
                        }
                      } catch (SocketTimeoutException e) {

                          httpUploader.cancelTasks();
                          throw e;

                      } catch (InterruptedIOException e) {

                            if (!stopRequested) {
                                httpUploader.cancelTasks();
                                manager.showError(e.getMessage(),mode);
                            }

                      } catch (UploadAbortException e) {
                        // An aborted upload stops the whole pass and is rethrown to the generic
                        // handler below, which calls handleError.
                        stopRequested = true;
                        if (httpUploader != null) {
                          httpUploader.cancelTasks();
                          httpUploader.closeConnection();
                          disconnectFtp();
                        }
                        throw e;
                      } catch (Exception e) {

                        e.printStackTrace();
                        if (httpUploader != null) {
                          httpUploader.cancelTasks();
                        }
                        manager.showError(e.getMessage(),mode);
                      }
                    }

                    // Reached by every mode once its transfer code ran without leaving the item.
                    finished = true;
                  }

                  if (mode != 3) {
                    // A byte count equal to the total sets the row bar to 100 and refreshes the
                    // total bar.
                    if (manager.progressInfo.currentFileBytesRead == manager.progressInfo.currentFileTotalSize) {
                      currentItem.getPanel().getProgressBar().setValue(100);
                      manager.getTotalProgress().setValue((int) manager.progressInfo.getTotalPercent());
                    }
                    // end of the upload/download of this item
                    AppUtils.logMessage(instanceId,mode,AppUtils.replaceTokens(manager.getParam("Common.LogArea.StatusMessage.FinishFile"),"#FILENAME#",currentItem.getFilename()),1);

                    // HTTP uploads skip finishItem here; their rows are updated by the upload
                    // response handling.
                    finishItem(currentNode,currentItem,finished);

                    currentItem.getPanel().getProgressBar().setStringPainted(false);
                    disconnectFtp();
                    manager.redrawItemView(currentNode);
                    currentItem.getPanel().invalidate();
                  }
                  if (manager.progressInfo.currentFileBytesRead > manager.progressInfo.currentFileTotalSize) {     //ok, this is not normal.
                    System.err.println(manager.getParam("ErrorMessage.DownloadedMoreThanFilesize"));
                  }
                } else {
                  // Failed check: HTTP downloads get status 4. In both HTTP modes the codes in
                  // Common.RetryOnHttpErrors schedule a retry instead of the error dialog.
                  if (mode == 0 || mode == 3) {
                    if (mode == 0) {
                      currentItem.setStatus(4);
                    }
                    AppUtils.logFailure(instanceId,sourceUrl.toString());
                    boolean retryable = false;
                    if (!manager.getParam("Common.RetryOnHttpErrors").equals(AppUtils.UNSET)) {
                      String[] errorCodes = manager.getParam("Common.RetryOnHttpErrors").split(",");
                      try {
                        for (int j = 0; j < errorCodes.length; j++) {
                          if (Integer.parseInt(errorCodes[j]) == responseCode) {
                            retryable = true;
                          }
                        }
                      } catch (NumberFormatException ex) {
                      }
                    }
                    currentItem.getPanel().showError("HTTP "+String.valueOf(responseCode)+" "+responseMessage);
                    if (!retryable) {
                      manager.showError(AppUtils.replaceTokens(manager.getParam("ErrorMessage.HttpError"),"#RESPONSE#",String.valueOf(responseCode)+" "+responseMessage),mode);
                    } else {
                      scheduleRetry();
                    }
                  }
                  // FTP failures are reported with the client's status message.
                  if (mode == 1 || mode == 2) {
                    currentItem.setStatus(4);
                    AppUtils.logFailure(instanceId,sourceUrl.toString());
                    manager.showError(AppUtils.replaceTokens(manager.getParam("ErrorMessage.FtpError"),"#RESPONSE#",ftpClient.getStatusMessage()),mode);
                    currentItem.getPanel().showError("FTP "+ftpClient.getStatusMessage());
                  }
                  disconnectFtp();
                  treeModel.nodeChanged(currentNode);
                }

              } catch (FileNotFoundException e)
              {
                handleError(e);
              } catch (IOException e) {
                // While stopping, I/O errors are ignored; otherwise they retry or fail the item
                // depending on Common.RetryWhenConnectionLost.
                if (!stopRequested) {
                  if (manager.getParamBool("Common.RetryWhenConnectionLost")) {
                    scheduleRetry();
                  } else {
                    handleError(e);
                  }
                }
              } catch (Exception e) {
                handleError(e);
              }

            }
          }
        }

        itemCount = root.getItemCount();
      }
    }
  }

  /**
   * Ends the current pass and starts polling the connection. FTP download connections and the HTTP
   * uploader are closed, stopRequested makes the item loops stop, and a Swing timer fires every
   * CheckInterval seconds into actionPerformed; 10 gives a 10000 ms delay. A fresh timer replaces
   * any running one, and the first event reports 0 ticks and 0 seconds.
   */
  private void scheduleRetry() {
    if (mode == 1 && ftpClient != null) {
      ftpClient.disconnect();
    }
    if (mode == 3 && httpUploader != null) {
      httpUploader.closeConnection();
      try {
        httpUploader.resetParts();
      } catch (Exception e) {
        e.printStackTrace();
      } 
    }
    stopRequested = true;
    if (retryTimer != null) {
      retryTimer.stop();
    }
    retryStartTime = System.currentTimeMillis();
    retryTimer = new javax.swing.Timer((int) manager.getParamLong("Common.RetryWhenConnectionLost.CheckInterval") * 1000,this);
    retryTimer.start();
    manager.getEventDispatcher().fireEvent(19,new Object[]{new Integer((int)(System.currentTimeMillis() - retryStartTime) / retryTimer.getDelay()), new Integer((int) (System.currentTimeMillis() - retryStartTime) / 1000)});
  }

  /**
   * Probes the transport of the current mode: an HTTP test request, an FTP (re)connection to the
   * source or upload URL, or an uploader test request. Any exception means the connection is still
   * down.
   */
  private boolean checkConnection() {
    try {
      switch (mode) {
        case 0:
          testConnection(sourceUrl);
          break;
        case 1:
          connectFtp(sourceUrl);
          break;
        case 2:
          connectFtp(uploadUrl);
          break;
        case 3:
          if (httpUploader != null) {
            // scheduleRetry shut the uploader's connection manager down: test on a new client
            URL testUrl = buildUploadUrl();
            httpUploader.setUrl(testUrl);
            httpUploader.testRequest(testUrl);
          }
          break;
        default:
          break;
      }
      return true;
    } catch (Exception e) {}
    return false;
  }

  /**
   * Marks the current item with status 4 and reports the error according to mode: FTP status
   * messages, the HTTP response or exception text for downloads, the exception text for HTTP
   * uploads. Then it redraws the row and closes download connections.
   */
  private void handleError(Exception e) {
    currentItem.setStatus(4);
    e.printStackTrace();
    if (mode == 1 || mode == 2) {
      AppUtils.logFailure(instanceId,sourceUrl.toString());
      System.err.println(manager.getParam("ErrorMessage.ResponseMessage")+ftpClient.getStatusMessage());
      manager.showError(manager.getParam("ErrorMessage.ResponseMessage")+ftpClient.getStatusMessage(),mode);
      currentItem.getPanel().showError("FTP "+e.getMessage());
    }
    if (mode == 0) {
      try {
        AppUtils.logFailure(instanceId,sourceUrl.toString());
        String errorMessage = "";
        // A FileNotFoundException here comes from the local side, such as a target file that
        // cannot be created, so no HTTP code is shown.
        if (e instanceof FileNotFoundException) { //it is not connection error
          errorMessage = e.getMessage();
          manager.showError(errorMessage,mode);
        } else {
          if (connection != null) {
            System.err.println(manager.getParam("ErrorMessage.RequestMethod")+connection.getRequestMethod());
            errorMessage = connection.getResponseMessage();
            manager.showError(AppUtils.replaceTokens(manager.getParam("ErrorMessage.HttpError"),"#RESPONSE#",String.valueOf(connection.getResponseCode()) + " "+errorMessage),mode);
          } else if (e instanceof ConnectException || e instanceof SocketException || e instanceof IOException) {
            errorMessage = e.getMessage();
            manager.showError(errorMessage,mode);
          }
        }
        System.err.println(manager.getParam("ErrorMessage.ResponseMessage")+errorMessage);
        currentItem.getPanel().showError("HTTP "+errorMessage);
      } catch (IOException e1) {
        e1.printStackTrace();
      }
    }
    if (mode == 3) {
      try {
        AppUtils.logFailure(instanceId,buildUploadUrl().toString());
      } catch (MalformedURLException e2) {
        e2.printStackTrace();
      }
      manager.showError(e.getMessage(),mode);
      currentItem.getPanel().showError("HTTP "+e.getMessage());
    }
    manager.redrawItemView(currentNode);
    disconnectFtp();
  }

  /**
   * Closes out a finished or stopped item. A stop sets status 3, which checkExistingFile later
   * turns into resume, and can delete the partial file. Otherwise a fully attempted archive
   * download is extracted and optionally deleted, and the item gets status 2 and is unchecked
   * unless it already has status 4, in which case its partial file may be removed. The completion
   * event fires in every case.
   */
  protected void finishItem(FileTreeNode currentNode,UploadListItem currentItem,boolean finished) {
    if (stopRequested) {
      currentItem.setStatus(3);
      manager.getEventDispatcher().fireEvent(23,new Object[]{currentItem});
      if (manager.getParamBool("Download.RemovePartiallyDownloadedFiles")) {
        if (currentItem.getFile() != null && currentItem.getFile().exists()) {
          currentItem.getFile().delete();
        }
      }
    } else {
      if (finished && currentItem.shouldUncompress()) {
        uncompressArchive(currentNode,currentItem);
        if (currentItem.shouldDelete()) {
          currentItem.getFile().delete();
        }
      }
      if (currentItem.getStatus()!=4) {
        currentItem.setStatus(2);
        if (currentNode != null) {
          currentNode.applyCheckState(instanceId,false,false);
        }
      } else {
        if (manager.getParamBool("Download.RemovePartiallyDownloadedFiles")) {
          if (currentItem.getFile() != null && currentItem.getFile().exists()) {
            currentItem.getFile().delete();
          }
        }
      }
    }
    Logger.info("Download of "+currentItem+" finished. id is "+currentItem.getId());
    manager.getEventDispatcher().fireEvent(22,new Object[]{currentItem,currentItem.getId()});
  }

  /**
   * Extracts a downloaded ZIP next to itself. A first pass over the entries sums their sizes so
   * progress can be a percentage of all bytes; the second pass creates folders and files, skipping
   * entries that would land outside the folder. Example: 3 000 000 of 12 000 000 bytes written
   * gives 25 percent. Each file's written length is compared with its entry size; I/O or ZIP
   * errors are shown and the remaining entries are not extracted.
   */
  private void uncompressArchive(FileTreeNode currentNode, UploadListItem item) {
    String parentFolderName = item.getFile().getParent();
    manager.getEventDispatcher().fireEvent(30,new Object[]{item,parentFolderName});
    ZipFile zipFile = null;
    InputStream fileReader = null;
    OutputStream fileWriter = null;
    try {
      zipFile = new ZipFile(item.getFile());
      Enumeration enumeration = zipFile.entries();
      item.getPanel().getProgressBar().setStringPainted(true);
      item.getPanel().getProgressBar().setString(manager.getParam("Download.ListArea.Row.Progress.Uncompressing"));
      item.getPanel().getProgressBar().setValue(0);
      long allSizes = 0L;
      long totalReadSoFar = 0L;
      while(enumeration.hasMoreElements()) {
        ZipEntry entry = (ZipEntry)enumeration.nextElement();
        allSizes += entry.getSize();
      }
      enumeration = zipFile.entries();
      while (!stopRequested && enumeration.hasMoreElements()) {
        ZipEntry entry = (ZipEntry) enumeration.nextElement();

        // An entry such as ../x resolves outside the archive's folder and is not extracted.
        if (!isInsideFolder(parentFolderName, new File(parentFolderName,entry.getName()))) {
          System.err.println(manager.getParam("ErrorMessage.Uncompressing")+entry.getName());
          continue;
        }

        if (entry.isDirectory()) {
          File theDir = new File(parentFolderName,entry.getName());
          if (theDir.exists()) {
            System.err.println(manager.getParam("ErrorMessage.FolderAlreadyExists")+theDir);
          } else {
            if (!theDir.mkdir()) {
              System.err.println(manager.getParam("ErrorMessage.ErrorMakingFolder")+theDir);
              manager.showError(manager.getParam("ErrorMessage.ErrorMakingFolder")+theDir,mode);
            }
          }
        } else {
          File theFile = new File(parentFolderName,entry.getName());
          if (theFile.exists()) {
            System.err.println(manager.getParam("ErrorMessage.OverwritingFile")+theFile);
          } else {
            // Parent folders are created first because entries may arrive before their folder
            // entries, or without any.
            theFile.getParentFile().mkdirs();
            theFile.createNewFile();
          }

          fileReader = zipFile.getInputStream(entry);
          fileWriter = new FileOutputStream(theFile);
          byte[] buffer = new byte[Integer.parseInt(manager.getParam("Common.BufferSize"))];
          int bytesIn = 0;
          int percentDone = 0;
          while (!stopRequested && (bytesIn = fileReader.read(buffer, 0, buffer.length)) > 0) {
            fileWriter.write(buffer, 0, bytesIn);
            totalReadSoFar += bytesIn;
            percentDone = (int)((totalReadSoFar / (double)allSizes) * 100D);
            item.getPanel().getProgressBar().setValue(percentDone);
          }
          manager.getEventDispatcher().fireEvent(31,new Object[]{item,entry.getName(),theFile.toString(),new Integer(percentDone),new Long(totalReadSoFar),new Long(allSizes)});
          manager.redrawItemView(currentNode);
          fileWriter.flush();
          fileWriter.close();
          fileReader.close();
          // A written length that differs from the entry size, for example because a stop cut the
          // copy short, is reported.
          if (theFile.length() != entry.getSize()) {
              System.err.println(manager.getParam("ErrorMessage.UncompressingFilesizeDoNotMatch")+theFile+" ("+theFile.length()+"/"+entry.getSize()+")");
              manager.showError(manager.getParam("ErrorMessage.UncompressingFilesizeDoNotMatch")+theFile+" ("+theFile.length()+"/"+entry.getSize()+")",mode);
          }
        }
      }
      item.getPanel().getProgressBar().setStringPainted(false);
      item.getPanel().getProgressBar().setValue(100);
      manager.redrawItemView(currentNode);
      zipFile.close();
    } catch (ZipException e) {
      System.err.println(manager.getParam("ErrorMessage.Uncompressing")+item.getFile());
      manager.showError(manager.getParam("ErrorMessage.Uncompressing")+item.getFile(),mode);
      e.printStackTrace();
    } catch (IOException e) {
      System.err.println(manager.getParam("ErrorMessage.AccessingFile")+item.getFile());
      manager.showError(manager.getParam("ErrorMessage.AccessingFile")+item.getFile(),mode);
      e.printStackTrace();
    } finally {
      if (fileWriter != null) {
        try {
          fileWriter.close();
        } catch (IOException e) {}
      }
      if (fileReader != null) {
        try {
          fileReader.close();
        } catch (IOException e) {}
      }
      if (zipFile != null) {
        try {
          zipFile.close();
        } catch (IOException e) {}
      }
    }
    if (stopRequested) {
      manager.getEventDispatcher().fireEvent(33,new Object[]{ item });
    }
    item.getPanel().getProgressBar().setString(manager.getParam("Download.ListArea.Row.Progress.Uncompressed"));
    manager.getEventDispatcher().fireEvent(32,new Object[]{item});
  }


  /**
   * Compares canonical paths, so .. and symbolic links are resolved first. The separator is added
   * to the prefix so that /data/out2 is not taken as inside /data/out; the folder itself counts as
   * inside. A null folder means the working directory.
   */
  private boolean isInsideFolder(String folder, File file) throws IOException {
    String base = new File(folder == null ? "." : folder).getCanonicalPath();
    String path = file.getCanonicalPath();
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    return path.equals(base) || path.startsWith(prefix);
  }

  /**
   * Handles three sources on the Swing event thread. The download button either starts a pass,
   * sets the button to STOP and clears stopRequested, or, when OnClick is not process, only fires
   * an event with upload or download. STOP ends the pass, and STOP_ADD cancels the file-adding
   * thread. The show/hide check box resizes the frame, and the retry timer probes the connection
   * and restarts the transfers.
   */
  public void actionPerformed(ActionEvent ae) {
    Logger.info("Action performed "+ ae.getSource());
    if (ae.getSource().equals(manager.getControlPanel().getDownloadButton())) {
      JButton buttonSource = (JButton)ae.getSource();
      Logger.info("download button clicked. current command: "+buttonSource.getActionCommand());

      if (buttonSource.getActionCommand().toLowerCase().startsWith("download")) {

          // In window or auto-start download mode with no folder chosen, the folder dialog opens
          // first, and nothing starts if it is still unchosen.
          if ((manager.getParam("Common.WindowMode").equalsIgnoreCase("true") || manager.getParam("Common.AutoStart").equalsIgnoreCase("true")) && !manager.getParamBool("Common.UploadMode") && (manager.getHeaderPanel().browseDialog.getSelectedFile() == null)) {
            Logger.info("manager.getHeaderPanel().jfc.getSelectedFile() is null");
            manager.getHeaderPanel().actionPerformed(null);
            if (manager.getHeaderPanel().browseDialog.getSelectedFile() == null)
              return;
          }

          if (manager.getParam("Common.ProgressArea.DownloadButton.OnClick").equalsIgnoreCase("process") || buttonSource.getActionCommand().equalsIgnoreCase("DOWNLOAD_JS")) {
            buttonSource.setText(" "+manager.getParam("Common.ProgressArea.DownloadButton.StopLabel"));
            buttonSource.setIcon(manager.getIconParam("Common.ProgressArea.DownloadButton.StopIcon"));
            buttonSource.setActionCommand("STOP");
            // The run loop sees the cleared flag within its 250 ms sleep and starts the pass.
            stopRequested = false;
          } else {

            manager.getEventDispatcher().fireEvent(38,new Object[]{manager.getParamBool("Common.UploadMode") ? "upload" : "download"});
          }

      } else if (buttonSource.getActionCommand().equalsIgnoreCase("STOP")) {
        buttonSource.setText(manager.getControlPanel().getButtonText());
        buttonSource.setIcon(manager.getControlPanel().getButtonIcon());
        buttonSource.setActionCommand("DOWNLOAD");
        recheckRequested  = false;
        stopRequested = true;
      }
      // Checked after the first branch; the three commands differ, so at most one of them acts per
      // click.
      if (buttonSource.getActionCommand().equalsIgnoreCase("STOP_ADD") && manager.getWorkerThread()!=null) {
        ((AddFilesThread)manager.getWorkerThread()).cancel();
        buttonSource.setText(manager.getControlPanel().getButtonText());
        buttonSource.setIcon(manager.getControlPanel().getButtonIcon());
        buttonSource.setActionCommand("DOWNLOAD");
        recheckRequested  = false;
      }
    } else if (ae.getSource().equals(manager.getControlPanel().getShowHideCheckBox())) {
      int size = 0;
      JCheckBox boxSource = (JCheckBox)ae.getSource();
      if (boxSource.getActionCommand().equalsIgnoreCase("SHOW")) {
        if (manager.getDetailsSplit()!=null) {
          manager.getDetailsSplit().setVisible(true);
        } else {
          manager.getFileListPanel().setVisible(true);
        }
        if (manager.getLogSplit()!=null) {
          manager.getLogSplit().getBottomComponent().setVisible(true);
        }
        if (!manager.getParamBool("Common.UploadMode")) {
          manager.getHeaderPanel().setVisible(true);
          size += manager.getHeaderPanel().getSize().height;
          if (manager.getLogSplit() != null && hiddenLogHeight>0) {
            size += hiddenLogHeight;
          }
        } else {
          manager.getHeaderPanel().removeButton.setVisible(true);
        }
        if (manager.getLogSplit()!=null){
          size+=manager.getLogSplit().getDividerSize();
        }
        boxSource.setActionCommand("HIDE");
        // The frame grows by the file list's height plus the header and, in download mode, the
        // remembered log height.
        manager.getFrame().setSize(new Dimension(manager.getFrame().getSize().width,manager.getFrame().getSize().height + (manager.getFileListPanel().getSize().height + size)));
        if (manager.getLogSplit()!=null) {
          manager.getLogSplit().getTopComponent().setSize(new Dimension(manager.getLogSplit().getTopComponent().getWidth(),topHeight));
        }

      } else if (boxSource.getActionCommand().equalsIgnoreCase("HIDE")) {
        if (manager.getDetailsSplit()!=null) {
          manager.getDetailsSplit().setVisible(false);
        } else {
          manager.getFileListPanel().setVisible(false);
        }
        if (manager.getLogSplit()!=null) {
          manager.getLogSplit().getBottomComponent().setVisible(true);
        }
        if (!manager.getParamBool("Common.UploadMode")) {
          manager.getHeaderPanel().setVisible(false);
          size += manager.getHeaderPanel().getSize().height;
          if (manager.getLogSplit()!=null) {
            // The measured log height is remembered so the SHOW branch can give it back.
            size += manager.getFrame().getSize().height - manager.getLogSplit().getDividerLocation() - 30;
            hiddenLogHeight = manager.getFrame().getSize().height - manager.getLogSplit().getDividerLocation() - 30;
          }
        }
        if (manager.getLogSplit()!=null){
          size-=manager.getLogSplit().getDividerSize();
        }
        boxSource.setText(manager.getParam("Common.ProgressArea.ShowHideLabel.Show"));
        boxSource.updateUI();
        boxSource.setActionCommand("SHOW");
        manager.getFrame().setSize(new Dimension(manager.getFrame().getSize().width,manager.getFrame().getSize().height - (manager.getFileListPanel().getSize().height + size)));
        if (manager.getLogSplit()!=null) {
          topHeight = manager.getLogSplit().getTopComponent().getHeight();
        }
      }
      manager.getFrame().validate();
    } else if (ae.getSource() instanceof javax.swing.Timer) {
      Logger.info("time to check connection");
      if (retryTimer != null) {
        // Example with a check timeout of 300: after more than 300 seconds the timer stops and the
        // transfers are not restarted.
        if ((System.currentTimeMillis() - retryStartTime) / 1000 > manager.getParamLong("Common.RetryWhenConnectionLost.CheckTimeout")) {
          retryTimer.stop();
          retryTimer = null;
        } else {
          if (checkConnection()) {
            retryTimer.stop();
            retryTimer = null;
            // resume the interrupted transfers
            OverwriteDialog.setPendingChoice(5);
            // The pass is started again through the manager with the resume choice just preset.
            manager.clickDownload();
          } else {
            // Reports the ticks so far (elapsed time divided by the delay) and the elapsed
            // seconds: 25 seconds at a 10 second delay give 2 and 25.
            manager.getEventDispatcher().fireEvent(19,new Object[]{new Integer((int) (System.currentTimeMillis() - retryStartTime) / retryTimer.getDelay()), new Integer((int) (System.currentTimeMillis() - retryStartTime) / 1000)});
          }
        }
      }
    }
  }

  /**
   * Shared by the HTTP download loop and the archive writer. Every call updates the total bar. The
   * total text, status line and row redraw follow the refresh timing of progressInfo, and the row
   * bar is also updated when the file reaches 100 percent. Item progress events fire only in
   * transfer mode, so packing files into archives does not report them.
   */
  protected void onProgress(int readBytes,FileTreeNode currentNode,UploadListItem currentItem) {
    manager.progressInfo.addBytes(readBytes);
    currentItem.progress = manager.progressInfo.getCurrentFilePercent();
    boolean needRedraw = manager.progressInfo.isRefreshDue();
    manager.getTotalProgress().setValue((int)manager.progressInfo.getTotalPercent());

    if (needRedraw) {
      manager.getTotalProgress().setString(manager.progressInfo.replaceTokens(manager.getParam("Common.ProgressArea.TotalProgress.Text")));
    }



    if (needRedraw||manager.progressInfo.getCurrentFilePercent()>=100) {
      currentItem.getPanel().getProgressBar().setString(
          manager.progressInfo.replaceTokens(manager.getParam("Common.ListArea.Row.Progress.Downloading"))
      );
      if (manager.getParamBool("Common.ListArea.Row.Progress.Visible")) {
        // The row bar shows when it is always visible, or else only for items whose status is not
        // 0.
        if (manager.getParamBool("Common.ListArea.Row.Progress.AlwaysVisible") || (!manager.getParamBool("Common.ListArea.Row.Progress.AlwaysVisible") && currentItem.getStatus()!= 0)) {
          currentItem.getPanel().getProgressBar().setValue((int)manager.progressInfo.getCurrentFilePercent());
          if (!currentItem.getPanel().getProgressBar().isVisible()) {
            currentItem.getPanel().show();
          }
        }
      } else {
        currentItem.getPanel().show();
      }

    }
    if (needRedraw) {
      manager.showStatus(manager.progressInfo.getFormattedStatus());
      manager.redrawItemView(currentNode);

    }
    // notify listeners about the progress
    if ((manager.progressInfo.isItemEventDue() || manager.progressInfo.getCurrentFilePercent()>=100) && manager.progressInfo.getMode()==ProgressInfo.MODE_TRANSFER) {
      manager.getEventDispatcher().fireEvent(21, new Object[]{currentItem});
    }
  }

  /**
   * Rebuilds the shared line border after the border color parameter changed; it affects every
   * worker because the field is static.
   */
  protected void applyBorderColor() {
    lineBorder = BorderFactory.createLineBorder(manager.getColorParam("Common.ListArea.Row.BorderColor"));
  }

  /**
   * HTTP modes accept only 200, 201 and 206, so other 2xx codes such as 204 count as failures; FTP
   * modes accept any 2xx reply, such as 226.
   */
  private boolean isSuccessStatus(int responseCode, int mode) {
    boolean result = false;
    if (mode == 0 || mode == 3) {
      if ((responseCode == 200 || responseCode == 206) || responseCode == 201) {
        result = true;
      }
    } else if (mode == 1 || mode == 2) {
      if (responseCode >= 200 && responseCode < 300) result = true;
    }
    return result;
  }

  /**
   * Maps an item URL to a mode. http/https and ftp are valid only in download mode (0 and 1). file
   * is valid only in upload mode with an upload URL set, and then resolveUploadUrl decides 2 or 3.
   * Every other case returns -1 with an error; an unknown scheme, or upload mode without an upload
   * URL, also ends the pass.
   */
  private int resolveScheme(URL url) {
    int resultMode = -1;
    if (url.getProtocol().equalsIgnoreCase("http") || url.getProtocol().equalsIgnoreCase("https")) {
      if (!manager.getParamBool("Common.UploadMode")) {
        resultMode = 0;
      } else {
        resultMode = -1;
        manager.showError(manager.getParam("ErrorMessage.RemoteFilesInUploadMode"),resultMode);
      }
    } else if (url.getProtocol().equalsIgnoreCase("ftp")) {
      if (!manager.getParamBool("Common.UploadMode")) {
        resultMode = 1;
      } else {
        resultMode = -1;
        manager.showError(manager.getParam("ErrorMessage.RemoteFilesInUploadMode"),resultMode);
      }
    } else if (url.getProtocol().equalsIgnoreCase("file")) {
      if (manager.getParamBool("Common.UploadMode") && !manager.getParam("Upload.UploadUrl").equals(AppUtils.UNSET) &&
          !manager.getParam("Upload.UploadUrl").equalsIgnoreCase("") && manager.getParam("Upload.UploadUrl") != null) {
        resultMode = resolveUploadUrl();
      } else {
        if (!manager.getParamBool("Common.UploadMode")) {
          resultMode = -1;
          manager.showError(manager.getParam("ErrorMessage.LocalFilesInDownloadMode"),resultMode);
        } else {
          if (manager.getParam("Upload.UploadUrl").equals(AppUtils.UNSET) ||
              manager.getParam("Upload.UploadUrl").equalsIgnoreCase("") || manager.getParam("Upload.UploadUrl") == null){
            resultMode = -1;
            manager.showError(manager.getParam("ErrorMessage.UploadUrlEmpty"),resultMode);
            stopRequested = true;
          }
        }
      }
    } else {
      resultMode = -1;
      manager.showError(manager.getParam("ErrorMessage.WrongFileUrl")+url.toString(),resultMode);
      stopRequested = true;
    }
    return resultMode;
  }

  /**
   * Parses Upload.UploadUrl against the code base and stores it in uploadUrl for the FTP checks
   * and checkConnection. ftp/ftps gives 2, http/https gives 3; any other scheme, or a malformed
   * URL, shows an error, ends the pass and returns -2.
   */
  private int resolveUploadUrl() {
    int resultMode = -2;
    try {
      uploadUrl = new ServerUrl(codeBase,manager.getParam("Upload.UploadUrl"),true);
      Logger.info("UploadUrl is "+uploadUrl+"protocol is "+uploadUrl.getProtocol());
      if (uploadUrl.getProtocol().equalsIgnoreCase("ftp") || uploadUrl.getProtocol().equalsIgnoreCase("ftps")) {
        resultMode = 2;
      } else if (uploadUrl.getProtocol().equalsIgnoreCase("http") || uploadUrl.getProtocol().equalsIgnoreCase("https")) {
        resultMode = 3;
      } else {
        throw new MalformedURLException();
      }
    } catch (MalformedURLException e) {
      e.printStackTrace();
      manager.showError(manager.getParam("ErrorMessage.WrongUploadUrl"),-1);
      stopRequested = true;
      resultMode = -2;
    }
    return resultMode;
  }
}
