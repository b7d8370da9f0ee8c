/*
 * Runs the list's downloads and uploads on a background thread that polls a volatile idle flag
 * every 250 ms. Once a button click clears the flag, run walks the list tree twice: processTree
 * first generates thumbnails and final lengths, then processTreeHttp moves each checked leaf over
 * HTTP or FTP. Shared fields such as currentNode, currentItem, currentUrl and protocolType hold
 * the item being handled, so the connect, transfer, overwrite and error helpers depend on the walk
 * having set them. Failed connections or listed HTTP errors can arm a Swing Timer whose ticks come
 * back through actionPerformed, test the link and restart the job.
 */
package com.seldator.JavaPowUpload;

import com.seldator.JavaPowUpload.io.ThrottledInputStream;
import com.seldator.JavaPowUpload.dialogs.OverwriteDialog;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.tree.DefaultTreeModel;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;

/**
 * Being both a Thread and the ActionListener for the action button, the show/hide box and the
 * retry Timer, the object links clicks on the Swing event thread to the transfer loop through the
 * idle flag, which is why that flag is volatile.
 */
public final class TransferThread extends Thread implements ActionListener {

    // status control
    protected volatile boolean idle = true;
    /**
     * When true, the tree walks handle only selected nodes, and a selected folder switches the
     * filter off for its whole subtree. run resets it to false after each job, and both button
     * actions clear it too.
     */
    protected boolean skipCurrent = false;

    // download helpers
    private DefaultTreeModel treeModel;
    private CheckTreeNode rootNode;
    /**
     * Manager for this instance id, looked up once in the constructor; it supplies the parameters,
     * the UI parts, the dispatcher and the shared progressInfo that every method here reads and
     * updates.
     */
    private Manager manager;
    /**
     * rowBorder outlines the row being transferred and emptyBorder is put back when the row
     * finishes or fails; refreshBorder rebuilds rowBorder from the current palette colour.
     */
    protected Border rowBorder, emptyBorder;
    /**
     * Used only for the trial message check in run.
     */
    private Random random = new Random();
    /**
     * Heights remembered when the list is hidden, so that showing it again can restore the log
     * area and the top component of the log split pane.
     */
    private int savedLogHeight = 0, savedTopHeight = 0;

    /**
     * Upload target resolved by detectUploadProtocol before each child in upload mode; prepareFtp
     * connects to it, and checkConnection reuses it to probe FTP uploads.
     */
    private FtpAwareUrl uploadUrl = null;
    private URL codeBase = null;

    /**
     * Number of leaves counted in this job: those with a checked length, plus empty folders when
     * Common.AllowEmptyFolders is set. HTTP upload batching compares it with
     * progressInfo.totalFiles to know when the last item has been reached.
     */
    private int processedCount = 0;
    /**
     * Bytes gathered into the pending multi-file HTTP upload request; the value carries over
     * between items until the request is sent, and it is zeroed after each send or failed send.
     */
    private long bytesInRequest = 0;
    /**
     * File count already in the pending HTTP upload request, compared with what addFilePart
     * returns to see whether the current item was added.
     */
    private int filesInRequest = 0;

    /**
     * Node being processed; set by both tree walks and read by the connect, transfer, overwrite
     * and error helpers, so those helpers must run only after the walk has filled it.
     */
    private CheckTreeNode currentNode = null;
    private UploadListItem currentItem = null;
    private String relativePath = null;
    private File targetDir = null, targetFile = null;
    private FtpAwareUrl currentUrl = null;
    /**
     * Last HTTP connection opened by httpConnect or by the result post; abortConnections and
     * handleError read it.
     */
    private HttpURLConnection connection = null;
    private FtpTransfer ftpClient = null;
    private FileOutputStream outputStream;
    private HttpUploader httpUploader = null;
    /**
     * Set once the transfer branch for the item has run; finishItem receives it and uncompresses a
     * finished archive only when it is true.
     */
    private boolean fileDone = false;
    /**
     * As assigned in processTreeHttp and detectUploadProtocol: 0 is HTTP download, 1 FTP download,
     * 2 FTP upload and 3 HTTP upload. -1 marks an item that cannot be handled in the current mode,
     * and -2 marks a bad upload URL.
     */
    private int protocolType = 0;
    /**
     * Reply code of the last connect step. It is checked with isSuccessCode before a transfer and
     * reset to 200 for every item, so types that do not probe the server start as successful.
     */
    private int responseCode = 200;
    private String responseMessage = "";
    private String instanceId;
    // connection retry
    private Timer retryTimer;
    /**
     * Start of the current retry period in milliseconds; actionPerformed compares the elapsed time
     * with Common.RetryWhenConnectionLost.CheckTimeout and reports progress from it.
     */
    private long retryStartTime = 0;
    /**
     * True while ftpConnect has not yet shown the missing FTP library message. It is cleared after
     * the first showing, so later items get only the row description.
     */
    private boolean ftpLibraryWarned = true;

    /**
     * Status code of the last HTTP upload request; run clears it at the start of a job, and other
     * code can read it after the job.
     */
    protected int uploadedCount = 0;
    /**
     * Response body of the last HTTP upload request, empty when the job was stopped before the
     * body was read.
     */
    protected String lastResponse = "";
    /**
     * Outer loop condition of run; while it stays true, the thread keeps polling even when no job
     * runs.
     */
    protected boolean alive=true;

    /**
     * Creating the object starts the thread at once, at minimum priority. Every field that run
     * reads must therefore be set before start is called at the end.
     */
    protected TransferThread(String pInstanceId) {
        super();
        instanceId = pInstanceId;
        manager = Manager.getInstance(instanceId);

        // Base against which the result, upload and finish URLs are resolved when they are
        // relative.
        codeBase = manager.getCodeBase();

        // create row border and find it in palette if present
        rowBorder = BorderFactory.createLineBorder(manager.getColorParam("Common.ListArea.Row.BorderColor"));
        emptyBorder = BorderFactory.createEmptyBorder();

        setPriority(MIN_PRIORITY);
        this.start();
    }

    /**
     * Returns the uploader that processTreeHttp creates for the first HTTP upload item; before
     * that it is null.
     */
    protected final HttpUploader getHttpUploader() {
        return httpUploader;
    }

    /**
     * Polls the idle flag. While actionPerformed or another caller keeps it false, one whole job
     * runs inside the inner loop, which ends by setting idle back to true. Between jobs the method
     * updates the status line and sleeps 250 ms.
     */
    public final void run() {

        //////////////////////////////////////////////
        //           DOWNLOAD TASKS CYCLE           //
        //////////////////////////////////////////////  
        while (alive) {
            while (!idle) {
                // stop retry timer if running
                if (retryTimer != null) {
                    // A new job supersedes any pending retry, including the retry whose timer tick
                    // just restarted the job through clickDownload.
                    retryTimer.stop();
                    retryTimer = null;
                }

                // advertise new task
                if (!manager.getParamBool("Common.UploadMode")) {
                    // Dispatches code 10 in download mode or 14 in upload mode before the status
                    // text switches to the starting message.
                    manager.getDispatcher().dispatch(10, new Object[0]);
                    manager.setTranslatedStatus(manager.getParam("Download.ProgressArea.StatusMessage.StartingDownloads"));
                } else {
                    manager.getDispatcher().dispatch(14, new Object[0]);
                    manager.setTranslatedStatus(manager.getParam("Upload.ProgressArea.StatusMessage.StartingUploads"));
                }


                // init environment attributes for whole task
                File baseDir = manager.getTopPanel().getSelectedFolder(); // download/upload directory
                // The tree model and root are cached in fields because processTreeHttp,
                // updateProgress and uncompress refresh nodes through treeModel.
                treeModel = manager.getListArea().getTreeModel();
                rootNode = (CheckTreeNode) treeModel.getRoot();

                // prepare overall structures and variables
                OverwriteDialog.resetChoice();
                // Progress and per-job counters start from zero, and uploadedCount and
                // lastResponse are cleared so they report only this job.
                manager.progressInfo.reset();
                processedCount = 0;
                uploadedCount = 0;
                lastResponse = "";

                // prepare total progress bar
                manager.getTotalProgressBar().setStringPainted(true);
                // File counts and total bytes use the same skipCurrent filter as the walks, so
                // percentages refer to the items that will really be processed.
                manager.progressInfo.setTotals(manager.getListArea().countByStatus(skipCurrent));
                manager.progressInfo.totals = manager.getListArea().computeTotalLength(skipCurrent, null);

                // check pro version
                if (!manager.serialValid) {
                    // random.nextInt(12) yields 0 to 11, and four of those (0, 3, 6, 9) leave no
                    // remainder when divided by 3, so a trial run shows the message for about one
                    // job in three.
                    manager.showRegistrationError();
                } else if (manager.trialMode && (random.nextInt(12) % 3) == 0) {
                    manager.showTrialMessage();
                }

                // process the tree
                processTree(rootNode, baseDir, "", skipCurrent);
                // processTree has already generated thumbnails and updated lengths and totals, so
                // this second walk transfers with final sizes and percentages.
                processTreeHttp(rootNode, baseDir, "", null, skipCurrent);

                /* post results */
                try {
                    // A result form is posted only when some item failed, no retry is waiting and
                    // Common.ResultUrl is set to a non-empty value.
                    if (manager.progressInfo.failedCount > 0 && retryTimer == null) {
                        if (manager.getParam("Common.ResultUrl") != null && !manager.getParam("Common.ResultUrl").equals("")) {

                            try {
                                HttpURLConnection.setFollowRedirects(true);
                                // The result URL is resolved against the code base. A proxy
                                // returned by AppUtils is used directly unless the system proxy
                                // setting applies or the proxy is NO_PROXY.
                                FtpAwareUrl url = new FtpAwareUrl(codeBase, manager.getParam("Common.ResultUrl"), true);
                                Proxy urlProxy = AppUtils.getProxy(instanceId, url.getUrl());

                                URLConnection conn;
                                if (!AppUtils.useSystemProxy() && !urlProxy.equals(java.net.Proxy.NO_PROXY)) {
                                    conn = url.getUrl().openConnection(urlProxy);
                                } else {
                                    conn = url.getUrl().openConnection();
                                }
                                if (!(conn instanceof HttpURLConnection) && !(conn instanceof HttpsURLConnection)) {
                                    manager.showError(manager.getParam("ErrorMessage.CannotMakeHTTPConnection") + currentUrl.toString(), protocolType);
                                } else {
                                    // Builds an application/x-www-form-urlencoded body. In
                                    // download mode the destination folder comes first; then each
                                    // item with a checked length adds a path field and a status
                                    // field whose names have #COUNTER# replaced by a running
                                    // index, so FilePath#COUNTER# becomes FilePath0, FilePath1 and
                                    // so on. Items without a checked length do not advance the
                                    // index.
                                    String content = "";
                                    // add item path
                                    if (!manager.getParamBool("Common.UploadMode")) {
                                        content += manager.getParam("Common.ResultUrl.FieldName.DestinationFolder") + "=" + URLEncoder.encode(manager.getTopPanel().getSelectedFolder().getPath());
                                    }
                                    ArrayList items = manager.getListArea().getItems();
                                    int index = 0;
                                    for (int i = 0; i < items.size(); i++) {
                                        UploadListItem item = (UploadListItem) items.get(i);
                                        if (item.isLengthChecked()) {
                                            // add additional parameter separator
                                            if (content.length() != 0) {
                                                // A separator is needed only when something
                                                // precedes, which in upload mode is not the case for
                                                // the first item.
                                                content = content + "&";
                                            }
                                            // add file path
                                            content = content
                                                    + AppUtils.replaceToken(manager.getParam("Common.ResultUrl.FieldName.FilePath"), "#COUNTER#", String.valueOf(index))
                                                    + "=" + URLEncoder.encode(item.getFilePath(), "UTF-8");
                                            // add file status
                                            content = content
                                                    + "&"
                                                    + AppUtils.replaceToken(manager.getParam("Common.ResultUrl.FieldName.FileStatus"), "#COUNTER#", String.valueOf(index))
                                                    + "=" + URLEncoder.encode(String.valueOf(item.getStatus()), "UTF-8");
                                            index++;
                                        }
                                    }

                                    // Content-length is set from the string length. That equals
                                    // the byte count, because writeBytes sends one byte per char
                                    // and URLEncoder output is ASCII.
                                    connection = (HttpURLConnection) conn;
                                    connection.setUseCaches(false);
                                    connection.setDoInput(true);
                                    connection.setDoOutput(true);
                                    connection.setRequestMethod("POST");
                                    connection.setRequestProperty("Referer", manager.getDocumentBase().toString());
                                    connection.setRequestProperty("Content-length", String.valueOf(content.length()));
                                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                                    DataOutputStream printout;
                                    DataInputStream input;
                                    // Writes the body, then reads the response to the end and
                                    // discards it, so the request completes before the connection
                                    // is released.
                                    printout = new DataOutputStream(connection.getOutputStream());
                                    printout.writeBytes(content);
                                    printout.flush();
                                    printout.close();
                                    // read and discard response data
                                    input = new DataInputStream(connection.getInputStream());
                                    int ch;
                                    while ((ch = input.read()) != -1);
                                    input.close();
                                }


                            } catch (Exception e) {
                                // some error making connection
                                DebugLog.log(e.getMessage());
                            } finally {
                                // disconnect
                                connection.disconnect();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Failures in building or sending the result post are only logged, so the job
                    // still finishes its UI reset below.
                    DebugLog.log("Execption while make result post: " + e.getMessage());
                    e.printStackTrace();
                }

                // reset selection
                manager.getListArea().clearSelection();

                // reset progress bar data
                manager.progressInfo.setTotals(manager.getListArea().countByStatus(false));
                // lastFailedCount keeps this job's failure count. Totals are recomputed without
                // the skip filter, so the idle display covers the whole list again.
                manager.progressInfo.lastFailedCount = manager.progressInfo.failedCount;
                manager.progressInfo.totals = manager.getListArea().computeTotalLength(false, null);
                manager.getTotalProgressBar().setStringPainted(false);
                skipCurrent = false;

                // reset button
                manager.getControlPanel().getActionButton().setText(manager.getControlPanel().getButtonText());
                manager.getControlPanel().getActionButton().setIcon(manager.getControlPanel().getButtonIcon());
                // Restores the DOWNLOAD command, so the next click on the button begins a new job
                // instead of stopping one.
                manager.getControlPanel().getActionButton().setActionCommand("DOWNLOAD");

                // open folder in explorer/finder
                if (!manager.getParamBool("Common.UploadMode") && manager.getParamBool("Download.OpenFolderOnCompletion")) {
                    // A failure to open the download folder in the system shell is only logged.
                    try {
                        AppUtils.openFolder(manager.getTopPanel().pathField.getText());
                    } catch (Exception e) {
                        DebugLog.log("Could not open folder in shell explorer/finder.");
                    }
                }
                // advertise completion result
                if (idle) {
                    // idle is already true here only when the job was cut short: by the stop
                    // button, a scheduled retry, a bad upload URL or a wrong file URL. That case
                    // dispatches 13 or 17. A job that ran through leaves idle false, and for HTTP
                    // uploads without failures the total bar is then forced to 100.
                    if (!manager.getParamBool("Common.UploadMode")) {
                        manager.getDispatcher().dispatch(13, null);
                    } else {
                        manager.getDispatcher().dispatch(17, null);
                    }
                } else {
                    // if in ajax and no errors
                    if (protocolType == 3 && httpUploader != null && manager.progressInfo.lastFailedCount == 0 && manager.progressInfo.totalFiles > 0) {
                        manager.getTotalProgressBar().setValue(100);
                    }
                }
                // finish task
                idle = true;

                // close ftp connection
                if (protocolType > 1 && ftpClient != null && ftpClient.isConnected()) {
                    // FTP uploads keep their connection across items, so it is closed here once
                    // per job; download connections are closed per item by abortConnections.
                    ftpClient.disconnect();
                }

                // advertise completion
                if (!manager.getParamBool("Common.UploadMode")) {
                    // Completion is dispatched as code 12 in download mode or 16 in upload mode,
                    // after idle has been set.
                    manager.getDispatcher().dispatch(12, new Object[0]);
                } else {
                    manager.getDispatcher().dispatch(16, new Object[0]);
                }

                // refresh
                manager.repaint();
                // if no uploads or downloads left then load finish url
                if (!manager.getParam("Common.FinishUrl").equals(AppUtils.EMPTY_VALUE)
                        && manager.getParam("Common.FinishUrl").length() > 0 && (!manager.getParamBool("Common.LoadFinishUrlOnlyWithotErrors")
                        || (manager.getParamBool("Common.LoadFinishUrlOnlyWithotErrors")
                        && !manager.getListArea().hasFailedItems()))) {
                    // The finish URL is opened when it is set and is not the empty marker, and
                    // either Common.LoadFinishUrlOnlyWithotErrors is off or no list item failed.
                    manager.showDocument2(manager.getParam("Common.FinishUrl"), manager.getParam("Common.FinishUrl.Target"));
                }
            }
            // The idle status text is written unless a retry is pending or a live worker thread
            // named AddFiles is running, so it does not overwrite their messages.
            // progressInfo.finished picks between the complete text and the nothing-in-progress
            // text.
            if (retryTimer == null && (manager.getWorkerThread() == null
                    || (manager.getWorkerThread() != null
                    && !((Thread) manager.getWorkerThread()).getName().equals("AddFiles")
                    || !((Thread) manager.getWorkerThread()).isAlive()))) {
                if (!manager.progressInfo.finished) {
                    if (!manager.getParamBool("Common.UploadMode")) {
                        manager.setTranslatedStatus(manager.getParam("Download.ProgressArea.StatusMessage.NoDownloadsInProgress"));
                    } else {
                        manager.setTranslatedStatus(manager.getParam("Upload.ProgressArea.StatusMessage.NoUploadsInProgress"));
                    }
                } else {
                    if (!manager.getParamBool("Common.UploadMode")) {
                        manager.setTranslatedStatus(manager.getParam("Download.ProgressArea.StatusMessage.Complete"));
                    } else {
                        manager.setTranslatedStatus(manager.getParam("Upload.ProgressArea.StatusMessage.Complete"));
                    }
                }
            }
            try {
                // The 250 ms pause bounds how late a start request from actionPerformed is picked
                // up.
                Thread.sleep(250);
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Protocol types 0 and 1 are downloads; 2 and 3 are uploads.
     */
    private static boolean isDownloadType(int protocol) {
        if (protocol == 0 || protocol == 1) {
            return true;
        }
        return false;
    }

    /**
     * Closes the per-item download connections for protocol types 0 and 1. For uploads it does
     * nothing, so the FTP upload session and the HTTP uploader stay open for the next item.
     */
    private void abortConnections() {
        if (protocolType < 2) {
            // abort connections
            if (connection != null) {
                connection.disconnect();
            }
            if (ftpClient != null && ftpClient.isConnected()) {
                ftpClient.disconnect();
            }
        }
    }

    /**
     * Asks the HTTP uploader to release its connections after each request; it does nothing before
     * the uploader exists.
     */
    private void flushHttpUploader() {
        if (httpUploader != null) {
            httpUploader.releaseConnections();
        }
    }

    /**
     * Readies the FTP upload session for currentItem: it binds the client to currentNode, connects
     * to uploadUrl if needed, enters path, reads the remote size to set the resume offset and
     * checks the reply code. It returns false after writing a row description, and on connect or
     * directory failures it also sets status 4, so the caller skips the item.
     */
    private boolean prepareFtp(String path, boolean thumbnail) {
        try {
            // One FtpTransfer is kept for the whole job and retargeted to the current node instead
            // of being rebuilt for each item.
            if (ftpClient == null) {
                ftpClient = new FtpTransfer(instanceId, currentNode);
            } else {
                ftpClient.setNode(currentNode);
            }

            // ftp connect and change directory
            try {
                ftpChangeDirectory(uploadUrl);
            } catch (Exception e) {
                // handle ftp connect
                String statusCode = "undefined";
                // The reply code and message start as undefined, and the exception text replaces
                // an empty reply message, so the #ERROR# and #RESPONSE# tokens of the error
                // template get some text.
                String statusMessage = "undefined";
                if (ftpClient != null) {
                    statusCode = String.valueOf(ftpClient.getReplyCode());
                    statusMessage = ftpClient.getStatusMessage();
                }
                if ("".equals(statusMessage)) {
                    statusMessage = e.getMessage();
                }
                manager.showError(
                        AppUtils.replaceToken(
                        AppUtils.replaceToken(
                        AppUtils.replaceToken(
                        manager.getParam("ErrorMessage.CannotMakeFTPConnection"), "#HOST#", uploadUrl.getHost()),
                        "#ERROR#", statusCode), "#RESPONSE#", statusMessage), protocolType);
                // set status message
                currentItem.getRow().setDescription("FTP " + statusCode + " " + statusMessage);
                currentItem.setStatus(4);
                return false;
            }
            // change target path on ftp server
            if (path != "") {
                // When the tree walk has built a subfolder path, the session enters it, and
                // failure to enter it fails the item with the server reply as its description.
                if (!ftpClient.changeDirectory(path)) {
                    // handle FTP change dir
                    Manager.getInstance(instanceId).showError("Error uploading file to ftp server. " + ftpClient.getReply(), 1);
                    // set status message
                    currentItem.getRow().setDescription("FTP: " + ftpClient.getReply());
                    currentItem.setStatus(4);
                    return false;
                }
            }
            // traverse folders if length not checked
            if (!currentItem.isLengthChecked()) {
                // For an item whose length was not checked, the session also changes into the path
                // followed by the item's string form, and the result of that change is not
                // checked.
                ftpClient.changeDirectory(path + currentItem);
            }
            // check if file exists on remote server and get its size
            if (!thumbnail) {
                // A non-negative remote size means part of the file is already on the server, so
                // the transfer resumes from there; 4096 of 10000 bytes stored gives transferred
                // 4096. A negative size starts the transfer at 0.
                long size = ftpClient.getFileSize(currentItem.getDisplayName());
                if (size >= 0) {
                    // adjust progress if we continue
                    manager.progressInfo.transferred = size;
                } else {
                    // reset progress - we are fresh new file
                    manager.progressInfo.transferred = 0;
                }
            } else {
                // For the thumbnail, the size is queried only for the reply code that the check
                // below inspects.
                ftpClient.getFileSize(currentItem.buildThumbnailName());
            }
            // A reply outside 200-299 after the size query fails the item with an error and a row
            // description, without changing its status.
            if (!isSuccessCode(ftpClient.getReplyCode(), protocolType)) {
                manager.showError(manager.getParam("ErrorMessage.ErrorFtpChdir") + ftpClient.getReply(), protocolType);
                // set status message
                currentItem.getRow().setDescription("FTP " + ftpClient.getReply());
                return false;
            }
        } catch (NoClassDefFoundError err) {
            // NoClassDefFoundError signals that the FTP library classes cannot be loaded; the item
            // gets the library message instead of the error ending the thread.
            manager.showError(manager.getParam("ErrorMessage.FtpLibraryNotInstalled"), protocolType);
            // set status message
            currentItem.getRow().setDescription(manager.getParam("ErrorMessage.FtpLibraryNotInstalled"));
            return false;
        }
        return true;
    }

    /**
     * Connects only when no session is open, then changes to the current directory, which also
     * exercises an existing session. checkConnection relies on a failure here surfacing as an
     * exception.
     */
    private void ftpChangeDirectory(FtpAwareUrl url) {
        if (!ftpClient.isConnected()) {
            ftpClient.connect(url);
        }
        ftpClient.changeDirectory("./");

    }

    /**
     * Returns whether the remote server already has the original name or the thumbnail name in the
     * current directory; processTreeHttp uses it to decide whether to ask about overwriting.
     */
    private boolean ftpTransferFile(boolean thumbnail) {
        boolean transfered = false;
        // check if file exists on remote server
        if (!thumbnail) {
            transfered = ftpClient.exists(currentItem.getDisplayName());
        } else {
            transfered = ftpClient.exists(currentItem.buildThumbnailName());
        }
        return transfered;
    }

    /**
     * Probes the HTTP download URL: it adds optional basic auth, optionally switches to HEAD,
     * connects, and records Content-Length in progressInfo.fileLength along with the response code
     * and message. It returns false when the URL does not give an HTTP connection, or when
     * connecting fails and retries are off. With retries on, the IOException propagates so that
     * processTreeHttp can schedule a retry.
     */
    private boolean httpConnect() throws IOException {
        HttpURLConnection.setFollowRedirects(true);
        Proxy urlProxy = AppUtils.getProxy(instanceId, currentUrl.getUrl());
        URLConnection conn;
        if (!AppUtils.useSystemProxy() && !urlProxy.equals(java.net.Proxy.NO_PROXY)) {
            conn = currentUrl.getUrl().openConnection(urlProxy);
        } else {
            conn = currentUrl.getUrl().openConnection();
        }
        // HttpsURLConnection extends HttpURLConnection, so the single cast below covers both
        // accepted types.
        if (!(conn instanceof HttpURLConnection) && !(conn instanceof HttpsURLConnection)) {
            manager.showError(manager.getParam("ErrorMessage.CannotMakeHTTPConnection") + currentUrl.toString(), protocolType);
            return false;
        } else {
            connection = (HttpURLConnection) conn;
        }
        connection.disconnect();

        // add basic authentication
        if (manager.getParamBool("Download.BasicAuth")) {
            // add userid and password embedded in url
            String userPass = null;
            // Credentials embedded in the URL user info take precedence over the login and
            // password parameters; when neither is available, no Authorization header is sent.
            if (currentUrl.getUrl().getUserInfo() != null) {
                userPass = currentUrl.getUrl().getUserInfo();
            }
            // or from parameters
            if (userPass == null && manager.getParam("Download.BasicAuth.Login") != AppUtils.EMPTY_VALUE
                    && manager.getParam("Download.BasicAuth.Password") != AppUtils.EMPTY_VALUE) {
                userPass = manager.getParam("Download.BasicAuth.Login")
                        + ":" + manager.getParam("Download.BasicAuth.Password");
            }
            // set authorization header
            if (userPass != null) {
                // The header value is Basic followed by the Base64 form of user:password.
                String enc = UploadEventHandler.encodeBase64(userPass.getBytes());
                String authorization = "Basic " + enc;
                connection.setRequestProperty("Authorization", authorization);
            }


        }

        // get length of file
        if (manager.getParam("Download.UseHeadMethodToGetFileLength").equalsIgnoreCase("true")) {
            // HEAD returns headers without the body, which is enough to learn the length before
            // downloadFile opens its own connection.
            connection.setRequestMethod("HEAD");
        }
        connection.setRequestProperty("Referer", manager.getDocumentBase().toString());
        try {
            connection.connect();
            // A missing or non-numeric Content-Length makes parseLong throw NumberFormatException,
            // which is handled below by falling back to the stored length.
            manager.progressInfo.fileLength = Long.parseLong(connection.getHeaderField("Content-Length"));
            responseCode = connection.getResponseCode();
            responseMessage = connection.getResponseMessage();
        } catch (IOException ex) {
            // The row is marked with status 4 before deciding between rethrowing for a retry and
            // showing the error directly.
            currentItem.getRow().setDescription("HTTP could not connect " + ex.getMessage());
            currentItem.setStatus(4);
            if (manager.getParamBool("Common.RetryWhenConnectionLost")) {
                throw ex;
            } else {
                // handle exception error
                manager.showError(manager.getParam("ErrorMessage.CannotMakeHTTPConnection") + currentUrl.toString() + " : " + ex.getMessage(), protocolType);
                return false;
            }
        } catch (NumberFormatException err) {
            // The response code is still read, so the success check in processTreeHttp works even
            // without a length header.
            manager.progressInfo.fileLength = currentItem.getStoredLength();
            responseCode = connection.getResponseCode();
            responseMessage = connection.getResponseMessage();
        }
        connection.disconnect();
        return true;
    }

    /**
     * FTP download counterpart of httpConnect: it connects to currentUrl, stores the remote size
     * in progressInfo.fileLength and the reply code in responseCode. With
     * Common.RetryWhenConnectionLost set, the connect exception is rethrown so processTreeHttp can
     * schedule a retry. Otherwise it shows an error built from host, response and message tokens
     * and returns false.
     */
    private boolean ftpConnect() throws Exception {
        try {
            if (ftpClient == null) {
                ftpClient = new FtpTransfer(instanceId, currentNode);
            } else {
                ftpClient.setNode(currentNode);
            }
            // handle ftp connection
            try {
                ftpChangeDirectory(currentUrl);
            } catch (Exception e) {
                currentItem.getRow().setDescription("FTP " + ftpClient.getStatusMessage() + " " + e.getMessage());
                currentItem.setStatus(4);
                if (manager.getParamBool("Common.RetryWhenConnectionLost")) {
                    throw e;
                } else {
                    manager.showError(
                            AppUtils.replaceToken(
                            AppUtils.replaceToken(
                            AppUtils.replaceToken(
                            manager.getParam("ErrorMessage.CannotMakeFTPConnection"),
                            "#HOST#",
                            currentUrl.getHost()),
                            "#RESPONSE#",
                            ftpClient.getStatusMessage()),
                            "#ERROR#",
                            e.getMessage()),
                            protocolType);
                    return false;
                }
            }
            manager.progressInfo.fileLength = ftpClient.getRemoteSize();
            responseCode = ftpClient.getReplyCode();
        } catch (NoClassDefFoundError err) {
            // The missing-library dialog appears once per thread; after that, only the row
            // description reports it.
            if (ftpLibraryWarned) {
                manager.showError(manager.getParam("ErrorMessage.FtpLibraryNotInstalled"), protocolType);
                ftpLibraryWarned = false;
            }
            currentItem.getRow().setDescription(manager.getParam("ErrorMessage.FtpLibraryNotInstalled"));
            return false;
        }
        return true;
    }

    /**
     * Decides whether an existing target may be replaced. A pending choice of 3 or more is used
     * without asking; below that, the overwrite dialog is shown and its result read back. Choices
     * -1, 1 and 4 skip the file and return false. 0 and 3 delete the local file, or the remote
     * file or thumbnail for uploads, and return true. Any other value, such as 5, returns true
     * without deleting, so the transfer continues from the existing data.
     */
    private boolean handleFileStatus(String ftpPath, boolean isThumbnail) {
        boolean action = true;
        String fileName;
        // Downloads name the local target file; uploads name either the original file or its
        // thumbnail.
        if (isDownloadType(protocolType)) {
            fileName = targetFile.getName();
        } else if (!isThumbnail) {
            fileName = currentItem.getFilename();
        } else {
            fileName = currentItem.buildThumbnailName();
        }
        // ask the user unless a choice for all files is pending
        int ovrStatus;
        if ((ovrStatus = OverwriteDialog.takePendingChoice()) < 3) {
            OverwriteDialog.confirm(instanceId, fileName);
            ovrStatus = OverwriteDialog.takePendingChoice();
        }
        switch (ovrStatus) {
            case -1:
            case 1:
            case 4:
                // do not transfer this file
                action = false;
                break;
            case 0:
            case 3:
                // overwrite the existing file
                if (protocolType < 2) {
                    // Deleting the local file makes downloadFile create a new file and start at
                    // byte 0, because processTreeHttp later sets transferred from
                    // targetFile.length().
                    targetFile.delete();
                } else {
                    if (!isThumbnail) {
                        // The remote original is deleted unless thumbnails are uploaded without
                        // the original, in which case no original is sent at all. Resetting
                        // transferred makes the upload start at byte 0 instead of at the remote
                        // size read by prepareFtp.
                        if (!manager.getParamBool("Upload.Thumbnails.Upload") || (manager.getParamBool("Upload.Thumbnails.Upload") && manager.getParamBool("Upload.Thumbnails.UploadOriginalFile"))) {
                            ftpClient.deleteRemote(ftpPath + currentItem.getFilename());
                            manager.progressInfo.transferred = 0;
                        }
                    } else {
                        // The remote thumbnail is deleted only when thumbnails are uploaded and
                        // the item has a thumbnail path.
                        if (manager.getParamBool("Upload.Thumbnails.Upload") && currentItem.getThumbnailPath() != null) {
                            ftpClient.deleteRemote(ftpPath + currentItem.getThumbnailPath());
                        }
                    }
                }
                break;
            default:
                break;
        }
        return action;
    }

    // download file from current connection to current file
    private void downloadFile() throws Exception {
        // allocate buffer
        byte buffer[] = new byte[Integer.parseInt(manager.getParam("Common.BufferSize"))];

        // Streams the HTTP download of currentItem into targetFile, resuming after the bytes
        // already on disk. It opens a fresh connection, adds basic auth and a Range header, then
        // copies through a ThrottledInputStream until progressInfo.transferred reaches fileLength,
        // the job goes idle, or a read returns no data. Errors give the item status 4 and are
        // rethrown when retries are enabled; otherwise they are shown.
        outputStream = null;
        // setFollowRedirects is a static setting of HttpURLConnection, so it applies to every HTTP
        // connection the JVM opens afterwards.
        HttpURLConnection.setFollowRedirects(true);
        Proxy urlProxy = AppUtils.getProxy(instanceId, currentItem.getConnectionUrl().getUrl());
        HttpURLConnection conn;
        if (!AppUtils.useSystemProxy() && !urlProxy.equals(java.net.Proxy.NO_PROXY)) {
            conn = (HttpURLConnection) currentItem.getConnectionUrl().getUrl().openConnection(urlProxy);
        } else {
            conn = (HttpURLConnection) currentItem.getConnectionUrl().getUrl().openConnection();
        }
        conn.disconnect();
        conn.setDoInput(true);
        // add basic authentication
        if (manager.getParamBool("Download.BasicAuth")) {
            // add userid and password embedded in url
            String userPass = null;
            if (currentUrl.getUrl().getUserInfo() != null) {
                userPass = currentUrl.getUrl().getUserInfo();
            }
            // or from parameters
            if (userPass == null && manager.getParam("Download.BasicAuth.Login") != AppUtils.EMPTY_VALUE && manager.getParam("Download.BasicAuth.Password") != AppUtils.EMPTY_VALUE) {
                userPass = manager.getParam("Download.BasicAuth.Login") + ":" + manager.getParam("Download.BasicAuth.Password");
            }
            // set authorization header
            if (userPass != null) {
                String enc = UploadEventHandler.encodeBase64(userPass.getBytes());
                String authorization = "Basic " + enc;
                conn.setRequestProperty("Authorization", authorization);
            }
        }
        // The Range header that follows asks for the bytes from the current file length to the
        // last byte. With 1000 bytes on disk and fileLength 5000 it reads bytes=1000-4999, which
        // matches the append mode used below.
        conn.setRequestProperty("Referer", manager.getDocumentBase().toString());

        // set up range downloading
        conn.setRequestProperty("Range", "bytes="
                + targetFile.length()
                + "-"
                + Long.toString(manager.progressInfo.fileLength - 1));

        conn.connect();
        // The 10 second read timeout still applies to the reads below, because it is set before
        // getInputStream is called.
        conn.setReadTimeout(10000);

        // The buffer length from Common.BufferSize is passed to the throttled stream together with
        // two 5000 values.
        ThrottledInputStream in = new ThrottledInputStream(conn.getInputStream(),
                buffer.length,
                5000L,
                5000L);

        try {
            // An existing target is opened in append mode, so new bytes follow the part already
            // downloaded, matching the start of the Range.
            if (targetFile.exists()) {
                outputStream = new FileOutputStream(targetFile.toString(), true);
            } else {
                try {
                    // A creation failure is turned into an IOException carrying the
                    // CannotCreateFile text, which is also stored on the item as its error
                    // message.
                    outputStream = new FileOutputStream(targetFile);
                } catch (Exception ioerr) {
                    currentItem.errorMessage = manager.getParam("ErrorMessage.CannotCreateFile");
                    throw new IOException(manager.getParam("ErrorMessage.CannotCreateFile"));
                }
            }
        } catch (IOException openErr) {
            // The network stream is closed before rethrowing, because the finally block below does
            // not cover this step.
            in.close();
            throw openErr;
        }
        try {

            // Stopping the job sets idle, which ends the loop before the next read. A read of 0 or
            // -1 before fileLength is reached also ends it, leaving a partial file that a later
            // resume can continue.
            while (manager.progressInfo.transferred < manager.progressInfo.fileLength && !idle) {
                // Write the available bytes into the buffer
                int len;
                len = in.read(buffer);
                if (outputStream != null) {
                    if (len > 0) {
                        // Each chunk is written before updateProgress adds its length, so progress
                        // counts only bytes already handed to the file.
                        outputStream.write(buffer, 0, len);
                        // set progress, size and speed
                        updateProgress(len, currentNode, currentItem);
                    } else {
                        DebugLog.log("break cycle " + len);
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            // Exceptions without a message get a generic text, so the row description is not
            // empty.
            currentItem.errorMessage = ex.getMessage();
            if (currentItem.errorMessage == null) {
                currentItem.errorMessage = "Error while downloading file";
            }
            currentItem.setStatus(4);
            currentItem.getRow().setDescription(currentItem.errorMessage);
            // With retries enabled, the exception goes up to processTreeHttp, whose IOException
            // handler schedules the retry.
            if (manager.getParamBool("Common.RetryWhenConnectionLost")) {
                throw ex;
            } else {
                // error writing to file
                manager.showError(ex.getMessage(), protocolType);
            }
        } finally {
            // Both streams are closed whatever happened; a close error on the network stream is
            // ignored.
            try {
                in.close();
            } catch (IOException closeErr) {
            }
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    /**
     * Builds the HTTP upload URL from Upload.UploadUrl and resolves it against the code base. It
     * can also append the values of the page form named by Upload.HttpUpload.FormName as a query
     * string; upload.php with values a=1 and b=x y gives upload.php?a=1&b=x+y.
     */
    private URL buildUploadUrl() throws MalformedURLException {
        String action = manager.getParam("Upload.UploadUrl");
        if (manager.getParamBool("Upload.HttpUpload.AddFormValuesToQueryString") && manager.fileMonitor != null) {
            ArrayList values = manager.fileMonitor.getFormValues(manager.getParam("Upload.HttpUpload.FormName"));
            DebugLog.log("Form values for get : " + values);
            // A ? already present after the first character means a query exists, so & continues
            // it; otherwise ? starts one.
            if (action.indexOf("?") > 0) {
                action = action + "&";
            } else {
                action = action + "?";
            }
            if (values != null) {
                for (int i = 0; i < values.size(); i++) {
                    String pair[] = (String[]) values.get(i);
                    // Pairs with fewer than two elements add nothing to the query.
                    if (pair.length > 1) {
                        action += pair[0] + "=" + URLEncoder.encode(pair[1]);
                        if (i < values.size() - 1) {
                            action += "&";
                        }
                    }
                }
            }
        }
        // Resolving against codeBase lets a relative action such as upload.php point next to the
        // loaded code, while an absolute URL is used as given.
        return new URL(codeBase, action);
    }

    // process next tree level recursively
    private void processTree(CheckTreeNode node, File dir, String path, boolean skip) {
        // set child index to zero
        int i = 0;
        // process all children
        while (i < node.getChildCount() && !idle) {
            // First pass over the tree. It walks every child recursively but acts only on leaves
            // in upload mode with thumbnail upload enabled, generating each thumbnail and changing
            // the item length so that totals include what will really be sent. It stops between
            // children once idle is set.
            currentNode = (CheckTreeNode) node.getChildAt(i);
            // process children if any
            if (currentNode.getChildCount() > 0) {
                if (!idle) {
                    String currentPath = path;
                    // In upload mode, a folder item adds its name and a slash to the path unless
                    // its dispatch type is download, so two levels down the path reads like
                    // photos/2020/.
                    if (manager.getParam("Common.UploadMode").equalsIgnoreCase("true")
                            && (currentNode.getUserObject() instanceof UploadListItem)
                            && !((UploadListItem) currentNode.getUserObject()).getDispatchInfo().getType().equalsIgnoreCase("download")) {
                        currentPath += currentNode.toString() + "/";
                    }
                    // With skip on, a selected folder turns skip off for its subtree so all its
                    // children are included, while an unselected folder keeps filtering so that
                    // only its selected descendants count.
                    if (skip) {
                        if (manager.getListArea().isSelected(currentNode)) {
                            // handle recursive call
                            processTree(currentNode, dir, currentPath, false);
                        } else {
                            processTree(currentNode, dir, currentPath, true);
                        }

                    } else {
                        // handle recursive call
                        processTree(currentNode, dir, currentPath, false);
                    }
                }
            } else {
                // The test reads (skip and selected) or not skip: without the filter every leaf is
                // handled, with it only selected leaves. A thumbnail is made for a checked,
                // included, prepared item with a checked length; if thumbnails are generated on
                // add, it is remade only when the item holds a thumbnail image, has a rotation, or
                // has no thumbnail path yet.
                if (skip && manager.getListArea().isSelected(currentNode) || !skip) {
                    // THUMBNAIL PROCESSING
                    currentItem = (UploadListItem) currentNode.getUserObject();
                    // add thumbnail file to list
                    if (currentItem.isLengthChecked() && currentItem.checked && currentItem.included && currentItem.prepared
                            && manager.getParamBool("Common.UploadMode") && manager.getParamBool("Upload.Thumbnails.Upload")
                            && (manager.getParamBool("Upload.Thumbnails.GenerateOnAdd")
                            && (currentItem.getThumbnailImage() != null
                            || currentItem.getRotation() != 0
                            || (currentItem.getThumbnailPath() == null))
                            || !manager.getParamBool("Upload.Thumbnails.GenerateOnAdd"))) {
                        // generate thumbnail and include into upload list
                        currentItem.setThumbnailPath(AppUtils.makeThumbnail(instanceId, currentItem));
                        // makeThumbnail may return null, and then the length stays as it is. When
                        // the original is also uploaded, the new length is file plus thumbnail, so
                        // 3000 + 200 gives 3200; otherwise it is just the thumbnail's 200. Totals
                        // are recomputed after each change.
                        if (currentItem.getThumbnailPath() != null) {
                            if (manager.getParamBool("Upload.Thumbnails.UploadOriginalFile")) {
                                // add thumbnail and file length
                                currentItem.setLengthAttribute(currentItem.getFileLength() + (new File(currentItem.getThumbnailPath())).length());
                                // recompute totals
                                manager.progressInfo.totals = manager.getListArea().computeTotalLength(skip, null);
                            } else {
                                // add thumbnail length only
                                currentItem.setLengthAttribute((new File(currentItem.getThumbnailPath())).length());
                                // recompute totals
                                manager.progressInfo.totals = manager.getListArea().computeTotalLength(skip, null);
                            }
                        }
                    }
                }
            }
            i++;
        }
    }

    // process next tree level recursively and transfer its items
    private void processTreeHttp(CheckTreeNode node, File dir, String path, HttpURLConnection connection, boolean skip) {
        // set child index to zero
        int i = 0;
        // process all children
        while (i < node.getChildCount()) {
            // fire event to notify the listeners
            manager.getDispatcher().dispatch(11, new Object[]{Integer.valueOf(i), Integer.valueOf(node.getChildCount())});
            // refresh protocol type
            if (manager.getParamBool("Common.UploadMode")) {
                // Second pass. Each iteration dispatches code 11 with the child index and count,
                // then handles one child: it recurses into folders with the same skip rules as
                // processTree and transfers leaves. In upload mode the protocol is detected again
                // before every child, which refreshes uploadUrl and can set idle on a bad upload
                // URL, ending the walk at the check below.
                protocolType = detectUploadProtocol();
            }
            // if idle - cycle ended
            if (idle) {
                break;
            }
            // get next node from tree
            currentNode = (CheckTreeNode) node.getChildAt(i);
            // process children if any - folder or DB item
            if (currentNode.getChildCount() > 0) {
                if (!idle) {
                    // The path built here names the remote FTP directory and the request path for
                    // HTTP upload parts.
                    String currentPath = path;
                    if (manager.getParamBool("Common.UploadMode")
                            && (currentNode.getUserObject() instanceof UploadListItem)
                            && !((UploadListItem) currentNode.getUserObject()).getDispatchInfo().getType().equalsIgnoreCase("download")) {
                        currentPath += currentNode.toString() + "/";
                    }
                    if (skip) {
                        if (manager.getListArea().isSelected(currentNode)) {
                            // handle recursive call
                            processTreeHttp(currentNode, dir, currentPath, connection, false);
                        } else {
                            processTreeHttp(currentNode, dir, currentPath, connection, true);
                        }

                    } else {
                        // handle recursive call
                        processTreeHttp(currentNode, dir, currentPath, connection, false);
                    }
                }
            } else {
                if (skip && manager.getListArea().isSelected(currentNode) || !skip) {
                    // init local item
                    currentItem = (UploadListItem) currentNode.getUserObject();
                    // check stored length for uploads
                    if (currentItem.isLengthChecked() && manager.getParamBool("Common.UploadMode") && currentItem.checked) {
                        // For uploads, a file that cannot be opened is unchecked and given status
                        // 4 before any transfer, and totals are recomputed so the percentage
                        // leaves it out.
                        FileInputStream fs = null;
                        // file item exist and we can read it
                        try {
                            fs = new FileInputStream(currentItem.getFilePath()); // check file availability
                        } catch (IOException e) {
                            currentItem.setChecked(false);
                            currentItem.getRow().setDescription("Can't read file.");
                            // we need to recompute the totals of files
                            manager.progressInfo.setTotals(manager.getListArea().countByStatus(skipCurrent));
                            manager.progressInfo.totals = manager.getListArea().computeTotalLength(skipCurrent, null);
                            currentItem.setStatus(4);
                        } finally {
                            try {
                                fs.close();
                            } catch (Exception ex) {
                            }
                        }
                    }
                    // Only checked items are transferred; items unchecked above, or by an earlier
                    // successful transfer, are passed over.
                    if (currentItem.checked) {
                        // The row is reset and redrawn before the transfer, so old progress and
                        // messages from a previous job disappear.
                        currentItem.getRow().reset();
                        treeModel.nodeChanged(currentNode);
                        // include item into processing list or skip already processed
                        if ((currentItem.isLengthChecked()) || (!currentItem.isLengthChecked() && manager.getParamBool("Common.AllowEmptyFolders"))) {
                            // Empty folders count toward processedCount only when
                            // Common.AllowEmptyFolders is set, matching what the batching logic
                            // compares with totalFiles.
                            processedCount++;
                        }
                        // prepare progress bar
                        currentItem.getRow().getProgressBar().setMaximum(100);
                        // pre-fill row with initial data from item
                        relativePath = currentItem.getParentPath();
                        // init attributes
                        targetDir = null;
                        // All per-item fields are cleared, so helpers do not see the target file,
                        // URL, stream or result of the previous item.
                        targetFile = null;
                        currentUrl = null;
                        outputStream = null;
                        fileDone = false;
                        protocolType = 0;
                        responseCode = 200;
                        if (protocolType != 3) {
                            manager.progressInfo.currentName = currentItem.getFilename();
                        }
                        // The connection URL decides the protocol. In download mode http(s) gives
                        // type 0 and ftp gives type 1; in upload mode a file URL takes type 2 or 3
                        // from the upload URL. Other combinations show an error and set -1, and a
                        // wrong scheme or an empty upload URL also stops the job.
                        currentUrl = currentItem.getConnectionUrl();
                        if (currentUrl != null) {
                            URL url = currentUrl.getUrl();

                            // get protocol type
                            if (url.getProtocol().equalsIgnoreCase("http") || url.getProtocol().equalsIgnoreCase("https")) {
                                if (!manager.getParamBool("Common.UploadMode")) {
                                    protocolType = 0;
                                } else {
                                    // cannot upload remote file
                                    manager.showError(manager.getParam("ErrorMessage.RemoteFilesInUploadMode"), -1);
                                    protocolType = -1;
                                }
                            } else if (url.getProtocol().equalsIgnoreCase("ftp")) {
                                if (!manager.getParamBool("Common.UploadMode")) {
                                    protocolType = 1;
                                } else {
                                    // cannot upload remote file
                                    manager.showError(manager.getParam("ErrorMessage.RemoteFilesInUploadMode"), -1);
                                    protocolType = -1;
                                }
                            } else if (url.getProtocol().equalsIgnoreCase("file")) {
                                if (manager.getParamBool("Common.UploadMode") && !manager.getParam("Upload.UploadUrl").equals(AppUtils.EMPTY_VALUE) && !manager.getParam("Upload.UploadUrl").equalsIgnoreCase("") && manager.getParam("Upload.UploadUrl") != null) {
                                    // determine upload transport protocol
                                    protocolType = detectUploadProtocol();
                                } else if (!manager.getParamBool("Common.UploadMode")) {
                                    manager.showError(manager.getParam("ErrorMessage.LocalFilesInDownloadMode"), -1);
                                    protocolType = -1;
                                } else if (manager.getParam("Upload.UploadUrl").equals(AppUtils.EMPTY_VALUE) || manager.getParam("Upload.UploadUrl").equalsIgnoreCase("") || manager.getParam("Upload.UploadUrl") == null) {
                                    manager.showError(manager.getParam("ErrorMessage.UploadUrlEmpty"), -1);
                                    idle = true;
                                    protocolType = -1;
                                }
                            } else {
                                // wrong protocol
                                manager.showError(manager.getParam("ErrorMessage.WrongFileUrl") + url.toString(), -1);
                                idle = true;
                                protocolType = -1;
                            }

                            // Only items with a usable protocol go further; items with -1 are left
                            // unchanged, and -2 stops the job below.
                            if (protocolType >= 0) {
                                // HTTP upload items skip the per-item dispatch of code 20 and the
                                // scrolling that other items get.
                                if (protocolType != 3) {
                                    manager.getDispatcher().dispatch(20, new Object[]{currentItem});
                                    manager.getListArea().scrollToNode(currentNode);
                                }
                                // determine file path
                                if (isDownloadType(protocolType)) {
                                    // When AppUtils.usesForwardSlashes returns false, backslashes
                                    // in the relative path become forward slashes, which
                                    // java.io.File also accepts on Windows.
                                    if (!AppUtils.usesForwardSlashes()) {
                                        relativePath = relativePath.replace("\\", "/");
                                    }
                                    targetDir = new File(dir, relativePath);

                                    // mkdirs also returns false when the folder already exists, so
                                    // the result is only logged and the download continues.
                                    if (!targetDir.mkdirs()) {
                                        DebugLog.log(manager.getParam("DebugMessage.Downloading") + " can't make dirs for file");
                                    }

                                    // The target keeps the item's file name inside its relative
                                    // subfolder of the chosen download folder, as in
                                    // base/docs/report.pdf.
                                    targetFile = new File(targetDir, manager.progressInfo.currentName);

                                    DebugLog.log(manager.getParam("DebugMessage.Downloading") + currentItem.getConnectionUrl() + " to " + targetFile);

                                    currentItem.setTargetFile(targetFile);

                                } else if (protocolType == 2) {
                                    // prepare ftp upload
                                    if (!prepareFtp(path, false)) {

                                        // A failed FTP preparation has already set the row text,
                                        // so the node is redrawn and the loop moves on. i is
                                        // advanced by hand because continue skips the increment at
                                        // the end of the loop.
                                        treeModel.nodeChanged(currentNode);
                                        i++;
                                        continue;
                                    }
                                }

                                // remove, overwrite, cancel or reuse
                                boolean stop = false;

                                // handle existing file
                                if ((isDownloadType(protocolType) && targetFile.exists()) || (!isDownloadType(protocolType) && (ftpClient != null && ftpClient.isConnected() && isSuccessCode(ftpClient.getReplyCode(), protocolType) && ftpTransferFile(false)))) {
                                    // An existing local target for downloads, or for uploads an
                                    // existing remote name on a connected FTP session with a
                                    // success reply, goes through handleFileStatus. A refusal
                                    // gives the item status 5 and moves on to the next child.
                                    if (!handleFileStatus(path, false)) {
                                        // end transfer go for next file
                                        currentItem.setStatus(5);
                                        stop = true;
                                    }
                                }
                                if (stop) {
                                    // go for next
                                    i++;
                                    continue;
                                }

                                // The start of each non-HTTP-upload file is logged with its name
                                // in place of #FILENAME#.
                                if (protocolType != 3) {
                                    AppUtils.logMessage(instanceId, protocolType, AppUtils.replaceToken(manager.getParam("Common.LogArea.StatusMessage.StartingFile"), "#FILENAME#", currentItem.getFilename()), 1);
                                }

                                try {
                                    // set connection response code to OK 200
                                    responseCode = 200;

                                    // reinitialize connection
                                    switch (protocolType) {
                                        // Each case fills progressInfo.fileLength and responseCode
                                        // for the success check below. HTTP and FTP downloads
                                        // probe the server, FTP uploads use the stored length and
                                        // the session's last reply, and HTTP uploads use the
                                        // stored length after creating or retargeting the
                                        // uploader.
                                        case 0:
                                            if (!httpConnect()) {
                                                treeModel.nodeChanged(currentNode);
                                                AppUtils.logPath(instanceId, currentUrl.getPath());
                                                i++;
                                                continue;
                                            }
                                            break;
                                        case 1:
                                            if (!ftpConnect()) {
                                                treeModel.nodeChanged(currentNode);
                                                AppUtils.logPath(instanceId, currentUrl.toString());
                                                i++;
                                                continue;
                                            }
                                            break;
                                        case 2:
                                            manager.progressInfo.fileLength = currentItem.getStoredLength();
                                            responseCode = ftpClient.getReplyCode();
                                            break;
                                        case 3:
                                            try {
                                                manager.progressInfo.fileLength = currentItem.getStoredLength();
                                                // new client and new upload method
                                                if (httpUploader == null) {
                                                    // The uploader is created once and afterwards only
                                                    // gets a rebuilt URL, so form values for the query
                                                    // string are read again for every item.
                                                    httpUploader = new HttpUploader(instanceId, buildUploadUrl());
                                                } else {
                                                    httpUploader.setUploadUrl(buildUploadUrl());
                                                }
                                                // init chunked upload
                                                if (manager.getParamBool("Upload.HttpUpload.ChunkedUpload.Enabled")) {
                                                    if (manager.getParamBool("Upload.Thumbnails.Upload")) {
                                                        manager.getParamBool("Upload.Thumbnails.UploadOriginalFile");
                                                    }
                                                    // Chunked mode prepares the uploader for each item,
                                                    // and the send condition below then sends every item
                                                    // in its own request.
                                                    httpUploader.initChunkMethod(currentItem);
                                                }
                                            } catch (NoSuchMethodException ex) {
                                                // A missing HTTP client library surfaces as
                                                // NoSuchMethodException or ClassNotFoundException
                                                // and is shown with the library message.
                                                // InvocationTargetException carries an error raised
                                                // inside the uploader and is rethrown unwrapped to
                                                // the item handlers below.
                                                manager.showError(manager.getParam("ErrorMessage.HttpClientLibraryNotInstalled"), protocolType);
                                            } catch (InvocationTargetException ex) {
                                                System.out.println(ex.getTargetException().getMessage());
                                                throw (Exception) ex.getTargetException();
                                            } catch (ClassNotFoundException ex) {
                                                manager.showError(manager.getParam("ErrorMessage.HttpClientLibraryNotInstalled"), protocolType);
                                            } catch (IllegalAccessException ex) {
                                                System.out.println(ex.getMessage());
                                            } catch (InstantiationException ex) {
                                                System.out.println(ex.getMessage());
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // Transfer handling runs for items with a checked length and
                                    // for every HTTP upload item, which also covers empty folders
                                    // sent as request parts.
                                    if (currentItem.isLengthChecked() || protocolType == 3) {
                                        if (isDownloadType(protocolType)) {
                                            // For downloads the resume offset is the size of the
                                            // local file, so a partial file continues where it
                                            // stopped.
                                            manager.progressInfo.transferred = targetFile.length();
                                        }

                                        // uploadedFiles counts every non-HTTP-upload item that
                                        // reaches this point, downloads included.
                                        if (protocolType != 3 || (protocolType == 3 && manager.getParamBool("Upload.HttpUpload.ChunkedUpload.Enabled"))) {
                                            if (protocolType != 3) {
                                                manager.progressInfo.uploadedFiles++;
                                            }
                                        }
                                        // check server response
                                        if (!isSuccessCode(responseCode, protocolType) && !(protocolType == 2 && ftpClient.getStatusMessage().indexOf("The system can not find file specified") > 0)) {

                                            // A reply outside the success codes fails the item,
                                            // except for an FTP upload whose status message
                                            // contains the not-found text after its first
                                            // character. For HTTP, the response code is compared
                                            // with the comma list in Common.RetryOnHttpErrors:
                                            // with 500,503 and a 503 reply a retry is scheduled
                                            // instead of an error dialog. Parsing stops at the
                                            // first entry that is not a plain integer.
                                            if (protocolType == 0 || protocolType == 3) {
                                                if (protocolType == 0) {
                                                    currentItem.setStatus(4);
                                                }

                                                AppUtils.logPath(instanceId, currentUrl.getPath());

                                                // test if this response code is to be retried
                                                boolean retry = false;
                                                if (!manager.getParam("Common.RetryOnHttpErrors").equals(AppUtils.EMPTY_VALUE)) {
                                                    String codes[] = manager.getParam("Common.RetryOnHttpErrors").split(",");
                                                    try {
                                                        for (int iErr = 0; iErr < codes.length; iErr++) {
                                                            if (Integer.parseInt(codes[iErr]) == responseCode) {
                                                                retry = true;
                                                            }
                                                        }
                                                    } catch (NumberFormatException ex) {
                                                    }
                                                }
                                                currentItem.getRow().setDescription("HTTP " + String.valueOf(responseCode) + " " + responseMessage);
                                                if (!retry) {
                                                    manager.showError(AppUtils.replaceToken(manager.getParam("ErrorMessage.HttpError"), "#RESPONSE#", String.valueOf(responseCode) + " " + responseMessage), protocolType);
                                                } else {
                                                    scheduleRetry();
                                                }
                                            }
                                            // FTP failures give status 4, log the URL and show the
                                            // server reply as both the error and the row
                                            // description.
                                            if (protocolType == 1 || protocolType == 2) {
                                                currentItem.setStatus(4);
                                                AppUtils.logPath(instanceId, currentUrl.toString());
                                                manager.showError(AppUtils.replaceToken(manager.getParam("ErrorMessage.FtpError"), "#RESPONSE#", ftpClient.getReply()), protocolType);
                                                // set status message
                                                currentItem.getRow().setDescription("FTP " + ftpClient.getReply());
                                            }
                                            // abort connections
                                            abortConnections();
                                            // update
                                            treeModel.nodeChanged(currentNode);
                                        } else {
                                            // adopt the length reported by the server
                                            if (manager.progressInfo.fileLength != currentItem.getStoredLength()) {
                                                // adjust totals
                                                if (isDownloadType(protocolType)) {
                                                    // When the server reports a different length than
                                                    // the stored one, download totals absorb the
                                                    // difference, so stored 1000 and reported 1200 add
                                                    // 200, and the item takes the new length.
                                                    manager.progressInfo.totals += (manager.progressInfo.fileLength - currentItem.getStoredLength());
                                                }
                                                // set file length attribute to item
                                                currentItem.setLengthAttribute(manager.progressInfo.fileLength);
                                            }
                                            // transfer if the download is not complete yet or if uploading
                                            if (((manager.progressInfo.transferred < manager.progressInfo.fileLength || manager.progressInfo.fileLength == 0) && isDownloadType(protocolType)) || !isDownloadType(protocolType)) {
                                                // This branch runs for downloads still short of
                                                // fileLength or reporting a length of zero, and for
                                                // every upload. Items other than HTTP uploads first
                                                // get the active border, painted progress text and
                                                // status 1.
                                                if (protocolType != 3) {
                                                    manager.setTranslatedStatus(manager.progressInfo.getFormattedStatus());
                                                    currentItem.getRow().setBorder(rowBorder);
                                                    currentItem.getRow().getProgressBar().setStringPainted(true);
                                                    currentItem.setStatus(1);
                                                }
                                                // download file
                                                if (protocolType == 0) {
                                                    downloadFile();
                                                }
                                                // get file
                                                if (protocolType == 1) {
                                                    // The FTP download resumes from the size of the
                                                    // local file.
                                                    ftpClient.download(targetFile.getPath(), targetFile.length());
                                                }
                                                // or put file
                                                if (protocolType == 2) {
                                                    // The original is uploaded, resuming at the remote
                                                    // size read by prepareFtp, unless thumbnails replace
                                                    // it: a thumbnail exists, thumbnails are uploaded
                                                    // and the original is not.
                                                    if (!(currentItem.getThumbnailPath() != null && manager.getParamBool("Upload.Thumbnails.Upload") && !manager.getParamBool("Upload.Thumbnails.UploadOriginalFile"))) {
                                                        ftpClient.upload(currentItem.getFilePath().toString(), currentItem.getDisplayName(), manager.progressInfo.transferred);
                                                    }
                                                    // put thumbnail
                                                    if (currentItem.getThumbnailPath() != null && manager.getParamBool("Upload.Thumbnails.Upload")) {
                                                        // When thumbnail preparation succeeds, the remote
                                                        // thumbnail exists and the overwrite is refused, the
                                                        // item gets status 5 and the thumbnail is not sent.
                                                        // In every other case the thumbnail is uploaded from
                                                        // offset 0.
                                                        if (prepareFtp(path, true) && !isDownloadType(protocolType) && ftpClient != null && ftpClient.isConnected()
                                                                && isSuccessCode(ftpClient.getReplyCode(), protocolType) && ftpTransferFile(true)
                                                                && !handleFileStatus(path, true)) {
                                                            // end transfer go for next file
                                                            currentItem.setStatus(5);
                                                            i++;
                                                            continue;
                                                        }
                                                        ftpClient.upload(currentItem.getThumbnailPath(), currentItem.buildThumbnailName(), 0L);
                                                    }
                                                }
                                                if (protocolType == 3) {
                                                    try {
                                                        // HTTP uploads batch several files per request.
                                                        // addFilePart returns the file count of the pending
                                                        // request after trying to add this item. A higher
                                                        // count means the item was taken, and its length is
                                                        // added to bytesInRequest; an unchanged count means
                                                        // it was not added.
                                                        int currentRequestFilesCount = filesInRequest;
                                                        // Code 25 is dispatched first so that listeners can
                                                        // uncheck the item; an unchecked item is dropped and
                                                        // totals are recomputed.
                                                        if (currentItem.isLengthChecked()) {
                                                            // dispatch adding to the request - plugin can accept or cancel the transfer here
                                                            manager.getDispatcher().dispatch(25, new Object[]{currentItem});
                                                            // determine whether item is checked
                                                            if (!currentItem.checked) {
                                                                // we need to recompute the totals of files
                                                                manager.progressInfo.setTotals(manager.getListArea().countByStatus(skipCurrent));
                                                                manager.progressInfo.totals = manager.getListArea().computeTotalLength(skipCurrent, null);
                                                            } else {
                                                                currentRequestFilesCount = (int) httpUploader.addFilePart(path, currentItem, currentNode, bytesInRequest, filesInRequest);
                                                                if (filesInRequest < currentRequestFilesCount) {
                                                                    bytesInRequest += currentItem.getStoredLength();
                                                                }
                                                            }
                                                        } else {
                                                            // count empty folder
                                                            currentRequestFilesCount++;
                                                            // Items without a checked length are sent as empty
                                                            // folders by full path and counted toward the
                                                            // request.
                                                            httpUploader.addEmptyFolder(((UploadItem) currentItem).getFullPath());
                                                        }
                                                        // execute request if complete
                                                        if ((manager.getParamLong("Upload.HttpUpload.MaxFilesCountPerRequest") > 0 && (currentRequestFilesCount >= manager.getParamLong("Upload.HttpUpload.MaxFilesCountPerRequest")) && currentRequestFilesCount > 0)
                                                                || (currentRequestFilesCount == filesInRequest && currentRequestFilesCount != 0)
                                                                || processedCount >= manager.progressInfo.totalFiles
                                                                || manager.getParamBool("Upload.HttpUpload.ChunkedUpload.Enabled")) {
                                                            // The request is sent when the file count reaches
                                                            // Upload.HttpUpload.MaxFilesCountPerRequest, when
                                                            // the current item was not added, when all files
                                                            // have been counted, or in chunked mode. With a
                                                            // maximum of 3, the third added file triggers the
                                                            // send.
                                                            manager.getParam("Upload.UploadUrl");
                                                            // upload returns the HTTP status of the request. The
                                                            // response body is read and shown in the log pane
                                                            // only while the job is still running.
                                                            int uploadStatus = httpUploader.upload(path, false, currentItem, currentNode);
                                                            // get result
                                                            String lastResult = "";
                                                            if (!idle) {
                                                                lastResult = httpUploader.getResponse((HttpMethod) null);
                                                                if (manager.getLogSplitPane() != null) {
                                                                    manager.showServerResponse(lastResult);
                                                                    manager.getLogSplitPane().resetToPreferredSizes();
                                                                    AppUtils.logMessage(instanceId, 3, "", 1);
                                                                }
                                                                uploadedCount = uploadStatus;
                                                                lastResponse = lastResult;
                                                            }
                                                            // uploadedCount and lastResponse receive the status
                                                            // and body after every send, with an empty body when
                                                            // the job was stopped.
                                                            uploadedCount = uploadStatus;
                                                            lastResponse = lastResult;
                                                            // On status 200, an item already at status 2 in
                                                            // chunked mode is unchecked, and code 18 is
                                                            // dispatched with the status, the body and the
                                                            // uploader's progress array.
                                                            if (uploadStatus == 200) {
                                                                // set status message if not done
                                                                if ((protocolType != 3 || (manager.getParamBool("Upload.HttpUpload.ChunkedUpload.Enabled"))) && currentItem.getStatus() == 2) {
                                                                    currentNode.updateCheck(instanceId, false, false);
                                                                    currentItem.checked = false;
                                                                }
                                                                // advertise successful completion
                                                                manager.getDispatcher().dispatch(18, new Object[]{Integer.valueOf(uploadStatus), lastResult, httpUploader.getProgressArray()});
                                                            } else {
                                                                // Failures while running reset the file progress,
                                                                // give the current item status 4 and dispatch code
                                                                // 18 as well. They then either show the error or
                                                                // schedule a retry when the status is listed in
                                                                // Common.RetryOnHttpErrors.
                                                                if (!idle) {
                                                                    AppUtils.logPath(instanceId, currentUrl.getPath());
                                                                    httpUploader.resetFileProgress();
                                                                    String statusText = HttpStatus.getStatusText(uploadStatus);
                                                                    // set failed
                                                                    currentItem.getRow().setDescription("HTTP " + String.valueOf(uploadStatus) + "-" + statusText);
                                                                    currentItem.setStatus(4);
                                                                    treeModel.nodeChanged(currentNode);
                                                                    manager.getDispatcher().dispatch(18, new Object[]{Integer.valueOf(uploadStatus), lastResult, httpUploader.getProgressArray()});
                                                                    boolean retryError = false;
                                                                    // test if this response code is to be retried
                                                                    if (!manager.getParam("Common.RetryOnHttpErrors").equals(AppUtils.EMPTY_VALUE) && !manager.getParam("Common.RetryOnHttpErrors").equals("")) {
                                                                        String codes[] = manager.getParam("Common.RetryOnHttpErrors").split(",");
                                                                        try {
                                                                            for (int iErr = 0; iErr < codes.length; iErr++) {
                                                                                if (Integer.parseInt(codes[iErr]) == uploadStatus) {
                                                                                    retryError = true;
                                                                                }
                                                                            }
                                                                        } catch (NumberFormatException ex) {
                                                                        }
                                                                    }
                                                                    if (!retryError) {
                                                                        manager.showError(AppUtils.replaceToken(manager.getParam("ErrorMessage.HttpError"), "#RESPONSE#", String.valueOf(uploadStatus) + "-" + statusText), protocolType);
                                                                    } else {
                                                                        scheduleRetry();
                                                                    }
                                                                }
                                                            }

                                                            // clear request variables
                                                            boolean lastRequest = false;
                                                            // After a send, a count that did not grow means the
                                                            // current item was left out. Unless processedCount
                                                            // has passed totalFiles, and provided the item is
                                                            // smaller than
                                                            // Upload.HttpUpload.MaxFilesSizePerRequest, i is
                                                            // stepped back so the item gets a fresh request.
                                                            if (filesInRequest == currentRequestFilesCount) {
                                                                lastRequest = true;
                                                            }
                                                            if (processedCount > manager.progressInfo.totalFiles) {
                                                                lastRequest = false;
                                                            }
                                                            // Parts and counters are cleared and connections
                                                            // released after every send, whether or not it
                                                            // succeeded.
                                                            httpUploader.clearParts();
                                                            bytesInRequest = 0;
                                                            filesInRequest = 0;
                                                            // disconnect
                                                            flushHttpUploader();
                                                            if (lastRequest && currentItem.getStoredLength() < manager.getParamLong("Upload.HttpUpload.MaxFilesSizePerRequest")) {
                                                                // redo this item
                                                                i--;
                                                            }
                                                        } else {
                                                            // buffer is not complete - set current count
                                                            if (currentItem.isLengthChecked()) {
                                                                // Without a send, the new count is kept so that the
                                                                // next item adds to the same request.
                                                                filesInRequest = currentRequestFilesCount;
                                                            }
                                                        }

                                                    } catch (NoSuchMethodException ex) {
                                                        // A missing library stops the walk at this level by
                                                        // returning.
                                                        manager.showError(manager.getParam("ErrorMessage.HttpClientLibraryNotInstalled"), protocolType);
                                                        return;
                                                    } catch (InvocationTargetException ex) {
                                                        // Socket errors are rethrown to the IOException
                                                        // handler at the end of the item, so they can
                                                        // trigger a retry; SSL errors get the NotValidSSL
                                                        // message and others a generic one. In each case the
                                                        // pending request is discarded first.
                                                        Exception e = (Exception) ex.getTargetException();
                                                        AppUtils.logMessage(instanceId, protocolType, " Exception : " + e.getMessage() + " - " + e, 2);
                                                        e.printStackTrace();
                                                        DebugLog.log(e.getMessage());
                                                        httpUploader.resetFileProgress();
                                                        httpUploader.clearParts();
                                                        bytesInRequest = 0;
                                                        filesInRequest = 0;
                                                        // disconnect
                                                        flushHttpUploader();
                                                        if (e instanceof SocketException || e instanceof SocketTimeoutException) {
                                                            throw e;
                                                        } else if (e instanceof SSLException) {
                                                            manager.showError(manager.getParam("ErrorMessage.NotValidSSL"), protocolType);
                                                        } else {
                                                            manager.showError(" Exception : " + e.getMessage(), protocolType);
                                                        }
                                                    } catch (ClassNotFoundException ex) {
                                                        manager.showError(manager.getParam("ErrorMessage.HttpClientLibraryNotInstalled"), protocolType);
                                                        return;
                                                    } catch (IllegalAccessException ex) {
                                                        DebugLog.log(ex.getMessage());
                                                    } catch (InstantiationException ex) {
                                                        DebugLog.log(ex.getMessage());
                                                    } catch (SocketException socketEx) {
                                                        // Direct socket errors also reset the file progress
                                                        // before going on to the retry handling.
                                                        httpUploader.resetFileProgress();
                                                        throw socketEx;
                                                    } catch (SocketTimeoutException timeout) {
                                                        httpUploader.resetFileProgress();
                                                        throw timeout;
                                                    } catch (Exception e) {
                                                        manager.showError(" Exception : " + e.getMessage(), protocolType);
                                                    }
                                                }
                                                // fileDone tells finishItem that the transfer branch
                                                // ran, which enables uncompressing of archives.
                                                fileDone = true;
                                            }
                                            // Items other than HTTP uploads are finished one by
                                            // one: full progress when transferred equals
                                            // fileLength, a log line, finishItem, and closing of
                                            // download connections. HTTP upload items are reported
                                            // through the request results instead.
                                            if (protocolType != 3) {
                                                if (manager.progressInfo.transferred == manager.progressInfo.fileLength) {
                                                    // set progress bar to 100%
                                                    currentItem.getRow().getProgressBar().setValue(100);
                                                    manager.getTotalProgressBar().setValue((int) manager.progressInfo.getTotalPercent());
                                                }
                                                // log file completion
                                                AppUtils.logMessage(instanceId, protocolType, AppUtils.replaceToken(manager.getParam("Common.LogArea.StatusMessage.FinishFile"), "#FILENAME#", currentItem.getFilename()), 1);
                                                // finish file
                                                finishItem(currentNode, currentItem, fileDone);
                                                currentItem.getRow().getProgressBar().setStringPainted(false);
                                                // abort connections
                                                abortConnections();
                                                currentItem.getRow().setBorder(emptyBorder);
                                                currentItem.getRow().invalidate();
                                                treeModel.nodeChanged(currentNode);
                                            }
                                            // Receiving more bytes than the expected length only
                                            // produces a console message.
                                            if (manager.progressInfo.transferred > manager.progressInfo.fileLength) {
                                                System.err.println(manager.getParam("ErrorMessage.DownloadedMoreThanFilesize"));
                                            }
                                        }
                                    }
                                } catch (IOException e) {
                                    // I/O failures while the job runs lead to a retry when
                                    // Common.RetryWhenConnectionLost is set, or else to
                                    // handleError; after a stop they are ignored.
                                    if (!idle) {
                                        if (manager.getParamBool("Common.RetryWhenConnectionLost")) {
                                            scheduleRetry();
                                        } else {
                                            handleError(e);
                                        }
                                    }
                                } catch (Exception e) {
                                    // Any other exception during the item goes straight to
                                    // handleError, even after a stop.
                                    handleError(e);
                                }
                            } // start file transfer
                            else if (protocolType == -2) {
                                // stop processing if wrong upload address
                                idle = true;
                            }
                        }
                    } // item checked
                }

            }
            i++;
        }
    }

    /**
     * Starts the retry cycle: it drops an FTP download session, sets idle so the walk and the job
     * end, and arms a Swing Timer that fires every Common.RetryWhenConnectionLost.CheckInterval
     * seconds, so 5 gives 5000 ms. Its ticks reach actionPerformed, which calls checkConnection.
     */
    private void scheduleRetry() {
        if (protocolType == 1 && ftpClient != null) {
            ftpClient.disconnect();
        }
        // retry set - schedule timer to retry
        idle = true;
        if (retryTimer != null) {
            retryTimer.stop();
        }
        // The retry period is measured from here, so rescheduling restarts the timeout.
        retryStartTime = System.currentTimeMillis();
        retryTimer = new Timer((int) manager.getParamLong("Common.RetryWhenConnectionLost.CheckInterval") * 1000, this);
        retryTimer.start();
    }

    /**
     * Probes the link for the current protocol type and returns true when no exception occurs.
     * HTTP downloads connect with a one second timeout, the FTP types reconnect and change
     * directory, and HTTP uploads send a test request. A type without a case, such as -1, returns
     * true at once.
     */
    private boolean checkConnection() {
        try {
            switch (protocolType) {
                case 0:
                    // HTTP
                    if (currentUrl != null) {
                        URL url = currentUrl.getUrl();
                        Proxy urlProxy = AppUtils.getProxy(instanceId, url);
                        URLConnection conn;
                        if (!AppUtils.useSystemProxy() && !urlProxy.equals(java.net.Proxy.NO_PROXY)) {
                            conn = url.openConnection(urlProxy);
                        } else {
                            conn = url.openConnection();
                        }
                        // one second to connect
                        conn.setConnectTimeout(1000);
                        conn.connect();
                    }
                    break;
                case 1:
                    // FTP	
                    ftpChangeDirectory(currentUrl);
                    break;
                case 2:
                    // FTP	
                    ftpChangeDirectory(uploadUrl);
                    break;
                case 3:
                    // HTTP upload
                    if (httpUploader != null) {
                        httpUploader.sendTestRequest(buildUploadUrl());
                    }
                    break;
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Reports an item failure: status 4, the plain border and a stack trace, then a message and
     * row text for the protocol. FTP types show the server reply, HTTP downloads show the
     * exception message for I/O errors or the request method and response message otherwise, and
     * HTTP uploads show the exception message. Finally the node is redrawn and download
     * connections are closed.
     */
    private void handleError(Exception e) {
        currentItem.setStatus(4);
        currentItem.getRow().setBorder(emptyBorder);
        e.printStackTrace();
        // handle ftp error
        if (protocolType == 1 || protocolType == 2) {
            AppUtils.logPath(instanceId, currentUrl.toString());
            System.err.println(manager.getParam("ErrorMessage.ResponseMessage") + ftpClient.getReply());
            manager.showError(manager.getParam("ErrorMessage.ResponseMessage") + ftpClient.getReply(), protocolType);
            // set status message
            currentItem.getRow().setDescription("FTP " + e.getMessage());
        }
        if (protocolType == 0 && connection != null) {
            try {
                // handle http error
                AppUtils.logPath(instanceId, currentUrl.getPath());
                System.err.println(manager.getParam("ErrorMessage.RequestMethod") + connection.getRequestMethod());
                String responseMessage;
                // ConnectException and SocketException are subclasses of IOException, so any I/O
                // error takes this branch. Other exceptions ask the connection for its response
                // message, which can itself throw and is caught below.
                if (e instanceof ConnectException || e instanceof SocketException || e instanceof IOException) {
                    responseMessage = e.getMessage();
                    manager.showError(responseMessage, protocolType);
                } else {
                    responseMessage = connection.getResponseMessage();
                    manager.showError(manager.getParam("ErrorMessage.RequestMethod") + connection.getRequestMethod() + "\r\n" + manager.getParam("ErrorMessage.ResponseMessage") + responseMessage, protocolType);
                }
                System.err.println(manager.getParam("ErrorMessage.ResponseMessage") + responseMessage);
                // set status message
                currentItem.getRow().setDescription("HTTP " + responseMessage);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (protocolType == 3) {
            AppUtils.logPath(instanceId, currentUrl.getPath());
            manager.showError(e.getMessage(), protocolType);
            // set status message
            currentItem.getRow().setDescription("HTTP " + e.getMessage());
        }
        // update
        treeModel.nodeChanged(currentNode);
        // abort connections
        abortConnections();
    }

    // finish item and set its final status
    protected final void finishItem(CheckTreeNode node, UploadListItem item, boolean status) {
        // report result
        if (idle) {
            // A stopped job marks the item 3 and dispatches 23 without uncompressing. While
            // running, a completed archive is uncompressed first. Items not at status 4 become 2
            // and their node is unchecked, while failed items have their partial file deleted when
            // Download.RemovePartiallyDownloadedFiles is on and some bytes were transferred. Code
            // 22 follows in both modes.
            item.setStatus(3);
            manager.getDispatcher().dispatch(23, new Object[]{item});
        } else {
            // uncompress finished archives
            if (status && item.isUncompressed()) {
                this.uncompress(item, node);
            }
            // set status
            if (item.getStatus() != 4) {
                item.setStatus(2);
                node.updateCheck(instanceId, false, false);
            } else if (manager.getParamBool("Download.RemovePartiallyDownloadedFiles") && manager.getProgressInfo().transferred > 0 && item.getFile().exists()) {
                item.getFile().delete();
            }

        }

        if (!manager.getParamBool("Common.UploadMode")) {
            manager.getDispatcher().dispatch(22, new Object[]{item});
        } else {
            manager.getDispatcher().dispatch(22, new Object[]{item});
        }
    }

    /**
     * Extracts a downloaded zip archive into the folder that holds it. A first pass over the
     * entries sums their sizes for the percentage; the second writes folders and files while the
     * job runs, skipping entries whose canonical path leaves the folder. It dispatches 30 before
     * starting, 31 after each file, 33 if stopped and 32 at the end, and deletes the archive when
     * the item asks for it.
     */
    private void uncompress(UploadListItem item, CheckTreeNode node) {
        // unzip archive next to the downloaded file

        String targetDir = item.getFile().getParent();
        manager.getDispatcher().dispatch(30, new Object[]{item, targetDir});
        ZipFile zipfile = null;
        try {
            zipfile = new ZipFile(item.getFile());
            Enumeration e = zipfile.entries();

            item.getRow().getProgressBar().setStringPainted(true);
            item.getRow().getProgressBar().setString(manager.getParam("Download.ListArea.Row.Progress.Uncompressing"));
            item.getRow().getProgressBar().setValue(0);

            long uncompressed = 0;
            long totalFilesize = 0;
            // find number of total bytes to decompress
            while (e.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) e.nextElement();
                totalFilesize += entry.getSize();
            }
            // entries() is requested again because the first enumeration is exhausted.
            e = zipfile.entries();
            // process file
            while (!idle && e.hasMoreElements()) {
                // Get an entry and create a file

                ZipEntry entry = (ZipEntry) e.nextElement();

                // entries must stay inside the folder of the archive
                if (!isWithinFolder(targetDir, new File(targetDir, entry.getName()))) {
                    // An entry such as ../x resolves outside the target folder and is skipped with
                    // a console message.
                    System.err.println(manager.getParam("ErrorMessage.Uncompressing") + entry.getName());
                    continue;
                }

                if (entry.isDirectory()) {
                    // mkdir creates only the last level, so a directory entry whose parent does
                    // not exist yet fails and is reported.
                    File newDir = new File(targetDir, entry.getName());
                    if (newDir.exists()) {
                        System.err.println(manager.getParam("ErrorMessage.FolderAlreadyExists") + newDir);
                    } else {
                        // create folder
                        if (!newDir.mkdir()) {
                            System.err.println(manager.getParam("ErrorMessage.ErrorMakingFolder") + newDir);
                            manager.showError(manager.getParam("ErrorMessage.ErrorMakingFolder") + newDir, protocolType);
                        }
                    }
                } else {
                    // check target file
                    File file = new File(targetDir, entry.getName());
                    if (file.exists()) {
                        // overwrite
                        System.err.println(manager.getParam("ErrorMessage.OverwritingFile") + file);
                    }
                    InputStream in = zipfile.getInputStream(entry);
                    OutputStream out = null;
                    try {
                        out = new FileOutputStream(file);
                        // write data to the entry's file
                        int bytesRead;
                        byte[] buffer = new byte[Integer.parseInt(manager.getParam("Common.BufferSize"))];
                        int result = 0;
                        while (!idle && (bytesRead = in.read(buffer, 0, buffer.length)) > 0) {
                            out.write(buffer, 0, bytesRead);
                            uncompressed += bytesRead;
                            // update progress info
                            result = (int) ((double) uncompressed / (double) totalFilesize * 100);
                            // Percentage of all entry bytes written so far, so 512 of 2048 gives
                            // 25.
                            item.getRow().getProgressBar().setValue(result);
                        }
                        // Code 31 carries the entry name, the written file and the running
                        // percentage and byte counts after each file.
                        manager.getDispatcher().dispatch(31, new Object[]{item, entry.getName(), file.toString(), new Integer(result),
                                    new Long(uncompressed), new Long(totalFilesize)});
                        // update tree and refresh
                        treeModel.nodeChanged(node);

                        out.flush();
                    } finally {
                        if (out != null) {
                            out.close();
                        }
                        in.close();
                    }
                    // check file length vs zip entry length
                    if (file.length() != entry.getSize()) {
                        // A written size that differs from the entry size, including a file cut
                        // short by a stop, is reported as a mismatch.
                        System.err.println(manager.getParam("ErrorMessage.UncompressingFilesizeDoNotMatch")
                                + file + " (" + file.length() + "/" + entry.getSize() + ")");
                        manager.showError(manager.getParam("ErrorMessage.UncompressingFilesizeDoNotMatch")
                                + file + " (" + file.length() + "/" + entry.getSize() + ")", protocolType);
                    }
                }
            }
            item.getRow().getProgressBar().setStringPainted(false);
            item.getRow().getProgressBar().setValue(100);
            // update tree status and refresh
            treeModel.nodeChanged(node);
            zipfile.close();
        } catch (ZipException ze) {
            System.err.println(manager.getParam("ErrorMessage.Uncompressing") + item.getFile());
            manager.showError(manager.getParam("ErrorMessage.Uncompressing") + item.getFile(), protocolType);
            ze.printStackTrace();
        } catch (IOException ioe) {
            System.err.println(manager.getParam("ErrorMessage.AccessingFile") + item.getFile());
            manager.showError(manager.getParam("ErrorMessage.AccessingFile") + item.getFile(), protocolType);
            ioe.printStackTrace();
        } finally {
            if (zipfile != null) {
                try {
                    zipfile.close();
                } catch (IOException closeErr) {
                }
            }
        }

        // Code 33 reports an extraction ended by a stop; the uncompressed label and code 32 follow
        // whether or not it finished.
        if (idle) {
            manager.getDispatcher().dispatch(33, new Object[]{item});
        }
        // set status to finished in any case
        item.getRow().getProgressBar().setString(manager.getParam("Download.ListArea.Row.Progress.Uncompressed"));
        manager.getDispatcher().dispatch(32, new Object[]{item});
        // delete file if set
        if (item.shouldDelete()) {
            item.getFile().delete();
        }
    }

    /**
     * Returns true when the file's canonical path equals the base folder or lies below it. The
     * separator is appended before the prefix test, so a sibling such as /data/dl2/x is not taken
     * as inside /data/dl; canonical resolution removes .. parts first. A null base means the
     * current directory.
     */
    private static boolean isWithinFolder(String baseDir, File file) throws IOException {
        String base = (baseDir == null ? new File("") : new File(baseDir)).getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    // listen to action events from download button, show/hide box and retry timer
    public final void actionPerformed(ActionEvent e) {
        // start or stop event from button
        if (e.getSource().equals(manager.getControlPanel().getActionButton())) {
            // Three sources reach here. The action button starts (DOWNLOAD), stops (STOP) or
            // cancels the adding of files (STOP_ADD); the show/hide box resizes the window; and
            // the retry Timer checks the link.
            DebugLog.log("download button clicked");
            JButton button = (JButton) e.getSource();
            if (button.getActionCommand().equalsIgnoreCase("DOWNLOAD")) {
                // In window or auto-start download mode a destination folder must be chosen. The
                // folder dialog opens if none is selected, and the start is abandoned if the user
                // still picks none.
                if ((manager.getParam("Common.WindowMode").equalsIgnoreCase("true")
                        || manager.getParam("Common.AutoStart").equalsIgnoreCase("true")) && !manager.getParamBool("Common.UploadMode")) {
                    // show destination folder dialog
                    if (manager.getTopPanel().fileChooser.getSelectedFile() == null) {
                        manager.getTopPanel().actionPerformed(null);
                    }
                    // if still not selected do not start
                    if (manager.getTopPanel().fileChooser.getSelectedFile() == null) {
                        return;
                    }
                }
                // switch button to stop
                button.setText(" " + manager.getParam("Common.ProgressArea.DownloadButton.StopLabel"));
                button.setIcon(manager.getIconParam("Common.ProgressArea.DownloadButton.StopIcon"));
                button.setActionCommand("STOP");
                // Clearing idle is what makes run begin a job on its next 250 ms poll.
                idle = false;
            } else if (button.getActionCommand().equalsIgnoreCase("STOP")) {
                // reset button
                button.setText(manager.getControlPanel().getButtonText());
                button.setIcon(manager.getControlPanel().getButtonIcon());
                // download event
                button.setActionCommand("DOWNLOAD");
                // stop download
                skipCurrent = false;
                // Setting idle stops the loops in the walks, downloadFile and uncompress at their
                // next check; run then finishes the job and resets the UI.
                idle = true;
            }
            // canceling process of adding files
            if (button.getActionCommand().equalsIgnoreCase("STOP_ADD") && manager.getWorkerThread() != null) {
                ((AddFilesThread) manager.getWorkerThread()).cancel();
                // After the add-files worker is cancelled, the button returns to its start state.
                button.setText(manager.getControlPanel().getButtonText());
                button.setIcon(manager.getControlPanel().getButtonIcon());
                // download event
                button.setActionCommand("DOWNLOAD");
                skipCurrent = false;
            }
        } // show - / - hide list area  
        else if (e.getSource().equals(manager.getControlPanel().getShowHideCheckBox())) {
            JCheckBox checkBox = (JCheckBox) e.getSource();
            if (checkBox.getActionCommand().equalsIgnoreCase("SHOW")) {
                // Showing grows the window by the list height plus extra height. In download mode
                // that is the top panel height, the saved log height and the divider size, so list
                // 200 + top 40 + log 100 + divider 5 gives 345 pixels.
                int details = 0;
                // prepare and show list
                if (manager.getDetailsSplitPane() != null) {
                    manager.getDetailsSplitPane().setVisible(true);
                } else {
                    manager.getListArea().setVisible(true);
                }
                // show log separately or not
                if (manager.getLogSplitPane() != null) {
                    manager.getLogSplitPane().getBottomComponent().setVisible(true);
                }
                if (!manager.getParamBool("Common.UploadMode")) {
                    manager.getTopPanel().setVisible(true);
                    details = manager.getTopPanel().getSize().height;
                    if (manager.getLogSplitPane() != null && savedLogHeight > 0) {
                        details += savedLogHeight;
                    }
                } else {
                    manager.getTopPanel().popupMenu.setVisible(true);
                }
                // add divider size
                if (manager.getLogSplitPane() != null) {
                    details += manager.getLogSplitPane().getDividerSize();
                }

                // show hide button
                checkBox.setActionCommand("HIDE");
                manager.getWindow().setSize(new Dimension(
                        manager.getWindow().getSize().width,
                        manager.getWindow().getSize().height + (manager.getListArea().getSize().height + details)));
                // restore divider
                if (manager.getLogSplitPane() != null) {
                    manager.getLogSplitPane().getTopComponent().setSize(new Dimension(manager.getLogSplitPane().getTopComponent().getWidth(), savedTopHeight));

                }
            } else if (checkBox.getActionCommand().equalsIgnoreCase("HIDE")) {
                // Hiding shrinks the window by the list height plus the top panel and the log
                // area, less the divider. The log height is taken as window height minus divider
                // location minus 30, so 600 - 400 - 30 gives 170, and is kept in savedLogHeight
                // for the next show.
                int details = 0;
                // hide list area 
                if (manager.getDetailsSplitPane() != null) {
                    manager.getDetailsSplitPane().setVisible(false);
                } else {
                    manager.getListArea().setVisible(false);
                }
                // show log separately or not
                if (manager.getLogSplitPane() != null) {
                    manager.getLogSplitPane().getBottomComponent().setVisible(true);
                }
                if (!manager.getParamBool("Common.UploadMode")) {
                    manager.getTopPanel().setVisible(false);
                    details = manager.getTopPanel().getSize().height;
                    if (manager.getLogSplitPane() != null) {
                        details += (manager.getWindow().getSize().height - manager.getLogSplitPane().getDividerLocation() - 30);
                        // log area size
                        savedLogHeight = (manager.getWindow().getSize().height - manager.getLogSplitPane().getDividerLocation() - 30);
                    }
                }

                // subtract divider size
                if (manager.getLogSplitPane() != null) {
                    details -= manager.getLogSplitPane().getDividerSize();
                }
                // show show button
                checkBox.setText(manager.getParam("Common.ProgressArea.ShowHideLabel.Show"));
                checkBox.updateUI();
                checkBox.setActionCommand("SHOW");
                manager.getWindow().setSize(new Dimension(manager.getWindow().getSize().width, manager.getWindow().getSize().height - (manager.getListArea().getSize().height + details)));
                // remember divider
                if (manager.getLogSplitPane() != null) {
                    // The top component height is kept so that showing the list can restore the
                    // divider.
                    savedTopHeight = manager.getLogSplitPane().getTopComponent().getHeight();
                }
            }
            manager.getWindow().validate();
        } else if (e.getSource() instanceof Timer) {
            DebugLog.log("time to check connection");
            // Timer ticks are used only while a retry is pending. Failed checks dispatch code 19
            // with the attempt number, elapsed milliseconds divided by the timer delay, and
            // elapsed seconds, so 12000 ms with a 5000 ms delay gives 2 and 12.
            if (retryTimer != null) {
                // The retry is given up once the elapsed seconds exceed
                // Common.RetryWhenConnectionLost.CheckTimeout, so 61 s against 60 stops the timer.
                if (((System.currentTimeMillis() - retryStartTime) / 1000) > manager.getParamLong("Common.RetryWhenConnectionLost.CheckTimeout")) {
                    retryTimer.stop();
                    retryTimer = null;
                } else {
                    // check connection
                    if (checkConnection()) {
                        // we are connected - start the transfer again
                        retryTimer.stop();
                        retryTimer = null;
                        // handle files
                        OverwriteDialog.setPendingChoice(5);
                        // A working link sets pending overwrite choice 5 before the action button
                        // is clicked to restart the job; in handleFileStatus that value reaches
                        // the default case, which continues without deleting.
                        manager.clickDownload();
                    } else {
                        // report reconnect progress
                        manager.getDispatcher().dispatch(19, new Object[]{Integer.valueOf((int) (System.currentTimeMillis() - retryStartTime) / retryTimer.getDelay()), Integer.valueOf((int) (System.currentTimeMillis() - retryStartTime) / 1000)});
                    }

                }
            }
        }
    }

    /**
     * Adds a chunk to the shared progress and redraws. The total bar value changes on every call,
     * but the texts and the row bar change only when the integer file percentage changes, so 41.2
     * to 41.8 stays at 41 and skips the redraw. The status line and node refresh when progressInfo
     * says an update is due, and code 21 is dispatched once the file reaches 100 percent or
     * everything is done.
     */
    protected final void updateProgress(int availableBytesCount, CheckTreeNode currentNode, UploadListItem item) {
        boolean fileProgressChanged = false;

        // update global progress info
        manager.progressInfo.addBytes(availableBytesCount);

        // update progress info for item
        if (((int) item.getProgress()) != ((int) manager.progressInfo.getCurrentFilePercent())) {
            item.progress = manager.progressInfo.getCurrentFilePercent();
            fileProgressChanged = true;
        }
        item.progress = manager.progressInfo.getCurrentFilePercent();
        boolean forceRefresh = manager.progressInfo.isStatusDue();

        // total progress
        manager.getTotalProgressBar().setValue((int) manager.progressInfo.getTotalPercent());
        if (fileProgressChanged) {
            manager.getTotalProgressBar().setString(manager.progressInfo.formatText(manager.getParam("Common.ProgressArea.TotalProgress.Text")));
        }
        // file progress on row
        if (fileProgressChanged) {
            // declare as active
            item.getRow().getProgressBar().setString(manager.progressInfo.formatText(manager.getParam("Common.ListArea.Row.Progress.Downloading")));
            // update visibility
            if (manager.getParamBool("Common.ListArea.Row.Progress.Visible")) {
                // With Common.ListArea.Row.Progress.AlwaysVisible off, the row bar value is
                // updated only once the item's status is no longer 0.
                if (manager.getParamBool("Common.ListArea.Row.Progress.AlwaysVisible")
                        || (!manager.getParamBool("Common.ListArea.Row.Progress.AlwaysVisible") && item.getStatus() != 0)) {
                    item.getRow().getProgressBar().setValue((int) manager.progressInfo.getCurrentFilePercent());
                    // refresh if row not visible
                    if (!item.getRow().getProgressBar().isVisible()) {
                        item.getRow().refresh();
                    }
                }
            } else {
                // refresh if progress invisible
                item.getRow().refresh();
            }
        }
        // update info on status row when due
        if (forceRefresh) {
            manager.setTranslatedStatus(manager.progressInfo.getFormattedStatus());
            // update tree
            treeModel.nodeChanged(currentNode);
        }
        if (manager.progressInfo.isDone() || manager.progressInfo.getCurrentFilePercent() >= 100) {
            manager.getDispatcher().dispatch(21, new Object[]{item});
        }
    }

    protected final void refreshBorder() {
        // Rebuilds the active row border from the palette colour, so a colour change applies to
        // the next transferred row.
        rowBorder = BorderFactory.createLineBorder(manager.getColorParam("Common.ListArea.Row.BorderColor"));
    }

    // check response for success status code
    private static boolean isSuccessCode(int statusCode, int protocolType) {
        // success http codes
        if (((protocolType == 0 || protocolType == 3) && (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_PARTIAL_CONTENT || statusCode == HttpStatus.SC_CREATED))) {
            // HTTP types accept 200, 201 and 206, the last being the reply to a Range request; FTP
            // types accept any 2xx reply.
            return true;
            // success ftp codes
        } else if ((protocolType == 1 || protocolType == 2) && (statusCode >= 200 && statusCode < 300)) {
            return true;
        }
        return false;
    }

    /**
     * Resolves Upload.UploadUrl against the code base into uploadUrl and maps ftp to 2 and http or
     * https to 3. Any other scheme or a malformed URL shows WrongUploadUrl, sets idle so the job
     * stops, and returns -2.
     */
    private int detectUploadProtocol() {
        try {
            uploadUrl = new FtpAwareUrl(codeBase, manager.getParam("Upload.UploadUrl"), true);
            System.out.println(uploadUrl);

            // upload url detect protocol
            if (uploadUrl.getProtocol().equalsIgnoreCase("ftp")) {
                return 2;
            } else if (uploadUrl.getProtocol().equalsIgnoreCase("http") || uploadUrl.getProtocol().equalsIgnoreCase("https")) {
                return 3;
            } else {
                throw new MalformedURLException();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            manager.showError(manager.getParam("ErrorMessage.WrongUploadUrl"), -1);
            idle = true;
            return -2;
        }
    }
}
