/*
 * Runs a background worker thread that, once started from the control panel button, walks the
 * shared Manager's file tree and transfers each checked leaf. It downloads over HTTP or FTP into a
 * target folder, or uploads local files over FTP or through the Apache Commons HttpClient library,
 * which is reached only by reflection (multipart POST batches or one PUT per file). run polls the
 * stopped flag every 250 ms, and actionPerformed clears the flag to start a pass and sets it to
 * stop one. For each item, recursiveDownload picks a mode with setMode, runs the matching check
 * step, then the transfer, then handleDownloadComplete, which may unzip the file. Per-file state
 * lives in instance fields that initVars resets before each item, so these methods must run in
 * that order on this one thread; HTTP upload parts pile up in globalParts across items until a
 * count, size or last-file rule sends the batch.
 */
package com.seldator.JavaPowUpload;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.net.ssl.SSLException;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.border.Border;
import javax.swing.tree.DefaultTreeModel;

/**
 * Worker thread and button listener in one object: the Swing event thread flips stopped through
 * actionPerformed, while run, on this thread, carries out whole passes over the tree; every other
 * method runs on the worker during a pass and shares the per-file fields below.
 */
public class ActionDownload extends Thread implements ActionListener {

	/**
	 * Written by actionPerformed on the event thread and by setMode and run on the worker, so it
	 * is volatile; every transfer loop rechecks it. It starts true, so the thread idles until the
	 * button clears it.
	 */
	protected volatile boolean stopped = true;

	/**
	 * Read by run at the start of a pass to limit the pass to the explorer selection; run and the
	 * Stop branch of actionPerformed set it back to false.
	 */
	protected boolean process_selected = false;

	private DefaultTreeModel treemodel;

	private DownloadTreeNode root;

	private Manager manager;

	/**
	 * dottedBorder outlines the row being transferred and noBorder replaces it when the row
	 * finishes or fails; setBorderColor rebuilds dottedBorder from the configured color.
	 */
	protected Border dottedBorder, noBorder;

	/**
	 * The numeric order of the four modes is relied on elsewhere: mode < MODE_UPLOAD_FTP means a
	 * download mode and mode > MODE_DOWNLOAD_FTP an upload mode, while setMode returns -1 or -2
	 * outside this range.
	 */
	protected static final int MODE_DOWNLOAD_HTTP = 0;

	protected static final int MODE_DOWNLOAD_FTP = 1;

	protected static final int MODE_UPLOAD_FTP = 2;

	protected static final int MODE_UPLOAD_HTTP = 3;

	/**
	 * Used only for the trial notice at the start of a pass.
	 */
	private Random random = new Random();

	/**
	 * Set by the HIDE branch of actionPerformed and added back by SHOW, so the frame regains the
	 * split pane height it lost.
	 */
	private int previousDevider = 0;

	/**
	 * Height of the split pane's top component, saved when hiding.
	 */
	private int previousDeviderLocation = 0;

	/**
	 * Upload target resolved by setMode from Upload.UploadUrl; ftpUploadCheckFile connects to it
	 * and builds its error texts from its host.
	 */
	private URL uploadUrl = null;

	/**
	 * Code base of the page; stays null in application mode. Every URL parameter is resolved
	 * against it with new URL(context, ...), so with null only absolute URLs resolve.
	 */
	private URL context = null;

	/**
	 * Items started in the current pass; compared with progress.selectedFilesCount so that the
	 * last HTTP upload item forces its batch out.
	 */
	private int filesCount = 0;

	/**
	 * Reflectively created Part[] holding the multipart parts gathered for the next POST;
	 * appendArray replaces it with a longer copy instead of growing it in place.
	 */
	private Object globalParts = null;

	/**
	 * Bytes and items already added to the pending POST batch; both return to 0 whenever a batch
	 * is sent or fails.
	 */
	private long requestFilesSize = 0;

	private int requestFilesCount = 0;

	/**
	 * Current tree node and, on the next field, its ListItem; recursiveDownload sets them and
	 * nearly every helper reads them instead of taking parameters.
	 */
	private DownloadTreeNode element = null;

	private ListItem di = null;

	/**
	 * Relative folder of the current item, from di.getParents, which prepareOutputPath joins to
	 * the target folder.
	 */
	private String strOutputpath = null;

	private String browserCookie = null;

	private File outputpath = null;

	private File outputfile = null;

	private URL url = null;

	/**
	 * Last HttpURLConnection opened for a download; kept so closeConnections and the error handler
	 * in recursiveDownload can still reach it after the transfer.
	 */
	private HttpURLConnection uc = null;

	/**
	 * One FTP connection reused across items; created lazily and pointed at the current node with
	 * setDtn.
	 */
	private FtpConnection ftp = null;

	private BufferedInputStream bis;

	private FileOutputStream fos;

	/**
	 * Scratch reflection handles that many methods overwrite freely, so a value read after calling
	 * another method of this class may already have changed.
	 */
	private Constructor constructor = null;

	private Method method = null;

	/**
	 * Classes of the HttpClient library, loaded by name on first use and cached in these fields.
	 */
	private Class filePostClass = null;

	private Class filePutClass = null;

	private Class HttpConnectionManagerParamsClass = null;

	private Class HttpConnectionManagerClass = null;

	/**
	 * Current POST and PUT requests; initVars nulls both for every item, and
	 * httpUploadPrepareRequest, httpUploadProcess or createPutMethod build them again.
	 */
	private Object filePost = null;

	private Object filePut = null;

	/**
	 * Set once the transfer step of the item has run; handleDownloadComplete unzips only when it
	 * is true, so a local file that was already complete is not unpacked again.
	 */
	private boolean wasDownloaded = false;

	/**
	 * Mode of the current item as chosen by setMode; initVars resets it to MODE_DOWNLOAD_HTTP
	 * before each item.
	 */
	private int mode = MODE_DOWNLOAD_HTTP;

	/**
	 * Result of the last check request; isOkResponse on it decides whether the transfer runs.
	 */
	private int responseCode = HttpURLConnection.HTTP_OK;

	private String responseMessage = "";

	/**
	 * HttpClient instance built by createHttpClientObject; closeHttpUploadConnection nulls it, so
	 * the next request gets a fresh client with new state.
	 */
	private Object client = null;

	private Class HttpClientClass = null;

	private Class HttpMethodBaseClass = null;

	private Class httpClientParamsClass = null;

	private File source = null;

	/**
	 * Key passed to Manager.getInstance and value sent in the ID header, tying requests and events
	 * to this instance.
	 */
	private String uid;

	/**
	 * Status and body of the last HTTP upload request; run clears both at the start of each pass.
	 */
	protected int last_StatusCode = 0;

	protected String last_Response = "";

	/**
	 * Looks up the shared Manager for id, builds both borders from the configured row color, and
	 * starts the worker thread as its very last step, so run sees every field already set.
	 */
	protected ActionDownload(String id) {

		uid = id;

		manager = Manager.getInstance(uid);

		// In application mode there is no code base, so context stays null.
		if (!manager.isApp) {
			context = manager.getCodeBase();
		}

		dottedBorder = BorderFactory.createLineBorder(manager
				.getColor("Common.ListArea.Row.BorderColor"));

		noBorder = BorderFactory.createEmptyBorder();

		// Minimum priority keeps the transfer thread from competing with the user interface.
		setPriority(Thread.MIN_PRIORITY);
		start();
	}

	/**
	 * Never returns. Each turn either performs a whole pass when stopped is false, or refreshes
	 * the idle status line, and then sleeps 250 ms. A pass ends with continue, which skips the
	 * sleep, but the pass has set stopped back to true, so the next turn goes to the idle branch.
	 */
	public void run() {
		while (true) {

			if (!this.stopped) {

				if (!manager.getParamBool("Common.UploadMode")) {

					manager.getEventDispatcher().fireEvent(10, new Object[0]); //Download before start

					manager
							.setStatus(manager
									.getParam("Download.ProgressArea.StatusMessage.StartingDownloads"));
				} else {

					manager.getEventDispatcher().fireEvent(14, new Object[0]); //Upload before start

					manager
							.setStatus(manager
									.getParam("Upload.ProgressArea.StatusMessage.StartingUploads"));
				}

				// Target folder and tree root are read once per pass; every item of the pass is
				// written under this folder.
				File target_location = manager.getHeaderPanel()
						.getTargetLocation();

				treemodel = (DefaultTreeModel) manager.getExplorer()
						.getTreeModel();
				root = (DownloadTreeNode) treemodel.getRoot();

				// Forgets the overwrite answer of the previous pass, so the first conflict in this
				// pass asks again.
				OverwriteDialog.resetLastResult();

				manager.progress.reset();

				filesCount = 0;

				this.last_StatusCode = 0;
				this.last_Response = "";

				manager.getProgressBar().setStringPainted(true);

				// Progress counters are rebuilt for what this pass will handle; with
				// process_selected only the selected nodes are counted.
				manager.progress.filesCount = manager.getExplorer()
						.countFilesToDownload(process_selected);

				manager.progress.totalBytes = manager.getExplorer()
						.calculateTotalLength(process_selected);

				// nextInt(12) gives 0 to 11, and 0, 3, 6 and 9 pass the modulo test, so in trial
				// mode the notice shows on 4 of 12 draws, about one pass in three.
				if (manager.isTrial
						&& random.nextInt(12) % 3 == 0) {

					manager.showTrialMessage();

				}

				// The whole pass runs synchronously here and returns when the tree has been walked
				// or stopped has been set.
				recursiveDownload(root, target_location, "", process_selected);

				// Sends the summary post to Common.ResultUrl when one is configured; any failure
				// is only logged, so the cleanup below always runs.
				try {
					doPostOnCompletition();
				} catch (Exception e) {
					Debug.println("AAA pizedc");
				}

				// After the pass the selection is dropped and the counters are recomputed for the
				// whole list (argument false), which is what the idle progress area then shows.
				manager.getExplorer().resetSelection();

				manager.progress.filesCount = manager.getExplorer()
						.countFilesToDownload(false);
				manager.progress.selectedFilesCount = manager.progress.filesCount;

				manager.progress.totalBytes = manager.getExplorer()
						.calculateTotalLength(false);
				manager.getProgressBar().setStringPainted(false);

				// Puts the button back into its start state so the next click begins a new pass.
				process_selected = false;
				manager.getControlPanel().getButtonDownload().setText(
						manager.getControlPanel().getDownloadUploadLabel());
				manager.getControlPanel().getButtonDownload()
						.setActionCommand("DOWNLOAD");

				// Only in download mode: opens the folder named in the header panel's text field
				// with the system's file browser.
				if (!manager.getParamBool("Common.UploadMode")
						&& manager.getParamBool("Download.OpenFolderOnCompletion")) {
					try {
						Common.openNativeFolder(manager.getHeaderPanel().edt1
								.getText());
					} catch (Exception e1) {
						Debug
								.println("Could not open folder in shell explorer/finder.");
					}
				}

				// stopped is true here when the Stop button was pressed or setMode stopped the
				// pass on a bad URL; only in that case are events 13 or 17 fired.
				if (this.stopped) {

					if (!manager.getParamBool("Common.UploadMode")) {

						manager.getEventDispatcher().fireEvent(13, null);

					} else {

						manager.getEventDispatcher().fireEvent(17, null);

					}

				}

				manager.progress.reset();

				// Always back to idle; the next pass needs another click.
				stopped = true;

				// mode still holds the last item's mode. FTP upload connections stay open across
				// items and are closed here, while download connections were closed item by item
				// in closeConnections.
				if (mode > MODE_DOWNLOAD_FTP && ftp != null) {
					if (ftp.isConnected())
						ftp.close();
				}

				// Events 12 or 16 fire after every pass, stopped or not.
				if (!manager.getParamBool("Common.UploadMode")) {

					manager.getEventDispatcher().fireEvent(12, new Object[]{});

				} else {

					manager.getEventDispatcher().fireEvent(16, new Object[0]);

				}

				manager.repaint();

				// Navigates only when a real value is configured; an empty string and the literal
				// placeholder text both count as unset.
				if (!manager.getParam("Common.FinishUrl").equals(
						"!Common.FinishUrl!")
						&& manager.getParam("Common.FinishUrl").length() > 0) {

					manager.goToUrl(manager.getParam("Common.FinishUrl"));

				}

				continue;

			} else {

				// While the AddFiles thread is still scanning, the status line is left to it.
				if( manager.getAddFilesThread() != null && manager.getAddFilesThread().getName().equals("AddFiles") && manager.getAddFilesThread().isAlive() ){
					// Scanning files
				}else{

					if (!manager.getParamBool("Common.UploadMode")) {
						manager
								.setStatus(manager
										.getProgressInfo()
										.replaceTokens(
												manager
														.getParam("Download.ProgressArea.StatusMessage.NoDownloadsInProgress")));
					} else {
						manager
								.setStatus(manager
										.getProgressInfo()
										.replaceTokens(
												manager
														.getParam("Upload.ProgressArea.StatusMessage.NoUploadsInProgress")));
					}

				}

			}

			try {
				Thread.sleep(250);
			} catch (InterruptedException ie) {
			}

		}
	}

	/**
	 * Starts the walk with no HTTP connection passed down.
	 */
	private void recursiveDownload(DownloadTreeNode t_root, File targetpath,
			String remote_dir, boolean only_selected) {

		recursiveDownload(t_root, targetpath, remote_dir,
				null, only_selected);

	}

	/**
	 * True for both download modes, false for both upload modes and for the negative values
	 * setMode returns.
	 */
	private boolean isDownloadMode(int mode) {
		if (mode == MODE_DOWNLOAD_HTTP || mode == MODE_DOWNLOAD_FTP)
			return true;
		else
			return false;
	}

	/**
	 * Must run before each item: it clears the per-file fields left by the previous item and reads
	 * the item's relative folder. uc, ftp, client and globalParts are not touched, so connections
	 * and the pending POST batch carry over to the next item.
	 */
	private void initVars() {
		this.di.getCellComponent().getProgressBar().setMaximum(100);
		this.strOutputpath = this.di.getParents();
		this.outputpath = null;
		this.outputfile = null;
		this.url = null;
		this.bis = null;
		this.fos = null;
		this.constructor = null;
		this.method = null;
		this.filePost = null;
		this.filePut = null;
		this.wasDownloaded = false;
		this.mode = MODE_DOWNLOAD_HTTP;
		this.responseCode = HttpURLConnection.HTTP_OK;
	}

	/**
	 * Acts only in download modes; an FTP upload connection stays open for the next item and is
	 * closed by run after the pass.
	 */
	private void closeConnections() {
		if (this.mode < MODE_UPLOAD_FTP) {

			if (this.uc != null)
				this.uc.disconnect();

			if (this.ftp != null && this.ftp.isConnected())
				this.ftp.close();
		}
	}

	/**
	 * In download mode percent escapes in the name are undone, so "my%20file.txt" becomes "my
	 * file.txt" and a '+' becomes a space. The one-argument decode uses the platform's default
	 * encoding; on a bad escape the stack trace is printed and the name stays as it was.
	 */
	private void decodeFilename() {
		if (!manager.getParam("Common.UploadMode")
				.equalsIgnoreCase("true")) {
			try {
				Debug.println(manager
						.getParam("DebugMessage.FilenameBeforeDecode")
						+ manager.progress.currentFileName);

				manager.progress.currentFileName = URLDecoder
						.decode(manager.progress.currentFileName);

				Debug.println(manager
						.getParam("DebugMessage.FilenameAfterDecode")
						+ manager.progress.currentFileName);
			} catch (Exception e2) {
				e2.printStackTrace();
			}

		}
	}

	/**
	 * Releases the connection of the request just sent, empties globalParts for POST, and drops
	 * the client so that createHttpClientObject builds a new one for the next request.
	 */
	private void closeHttpUploadConnection() throws ClassNotFoundException,
			NoSuchMethodException, InstantiationException,
			IllegalAccessException, InvocationTargetException,
			MalformedURLException {

		if (!manager.getParamBool("Upload.HttpUpload.UsePutMethod")) {
			if (this.filePost != null) {
				method = filePostClass.getMethod("releaseConnection", null);
				method.invoke(filePost, null);
			}
			clearParts();
		} else {
			if (this.filePut != null) {
				method = filePutClass.getMethod("releaseConnection", null);
				method.invoke(filePut, null);
			}
		}
		this.client = null;
	}

	/**
	 * Builds the folder and file for the current download under targetpath. The relative folder
	 * and the decoded name both come from the list, so each is checked after canonicalization: a
	 * path that leaves the target folder, for instance through "..", leaves outputfile null, which
	 * recursiveDownload reports and skips. Folders are created only after the check passes.
	 */
	private void prepareOutputPath(File targetpath) {
		this.outputpath = new File(targetpath, this.strOutputpath);

		// A null target folder falls back to new File(""), whose canonical path is the working
		// directory.
		File base = (targetpath != null) ? targetpath : new File("");

		if (!isInsideFolder(base, this.outputpath)
				|| !isInsideFolder(base, new File(this.outputpath,
						manager.progress.currentFileName))) {
			Debug.println("Skipping file outside target folder: "
					+ this.strOutputpath + " " + manager.progress.currentFileName);
			this.outputfile = null;
			return;
		}

		this.outputpath.mkdirs();

		this.outputfile = new File(this.outputpath,
				manager.progress.currentFileName);

		Debug.println(manager.getParam("DebugMessage.Downloading")
				+ this.di.getURL() + " to " + this.outputfile);

		this.di.setOutputfile(this.outputfile);
	}

	/**
	 * Compares canonical paths, in which "." and ".." are resolved. The separator is added to the
	 * prefix so a sibling with a longer name is not accepted: with base "/data/out",
	 * "/data/out/a.txt" passes but "/data/out2/a.txt" fails. An IOException counts as outside.
	 */
	private boolean isInsideFolder(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String path = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath
					: basePath + File.separator;
			return path.equals(basePath) || path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Readies the FTP connection for uploading the current item into remote_dir and reads the size
	 * of the remote file, which becomes the resume offset for putFile. On a connection or folder
	 * failure it reports on the row, sets status 4 and returns false.
	 */
	private boolean ftpUploadCheckFile(String remote_dir, boolean isThumb) {

		if (this.ftp == null) {
			this.ftp = new FtpConnection(uid, this.element);
		}else{
			this.ftp.setDtn(this.element);
		}

		try {
			if (this.ftp.isConnected() == false) {
				// Connects on first use or after a drop; an open connection is only sent cd("./").
				this.ftp.connect(this.uploadUrl);
			} else {
				this.ftp.cd("./");
			}
		} catch (Exception e) {

			// The connection's reply code and text go into the message; an empty reply text is
			// replaced by the exception's message.
			String error = "undefined";
			String message = "undefined";

			if(ftp != null){
				error =  String.valueOf(ftp.getReplyCode());
				message = ftp.getReply();
			}

			if( "".equals(message) ){
				message = e.getMessage();
			}

			manager
					.showError(
							Common
									.strReplace(
											Common
													.strReplace(
															Common
																	.strReplace(
																			manager
																					.getParam("ErrorMessage.CannotMakeFTPConnection"),
																			"#HOST#",
																			this.uploadUrl
																					.getHost()),
															"#ERROR#", error),
											"#RESPONSE#", message), mode);
			this.di.getCellComponent().displayError("FTP "+error+" "+message);
			this.di.setStatus(4);

			return false;
		}

		// An empty remote_dir means the server's current folder, so no cd is sent for it.
		if (remote_dir != "" && !this.ftp.cd(remote_dir)) {
			Manager.getInstance(uid).showError(
					"Error uploading file to ftp server. "
							+ this.ftp.getResponse(),
					MODE_DOWNLOAD_FTP);
			this.di.getCellComponent().displayError(
					"FTP: " + this.ftp.getResponse());
			this.di.setStatus(4);
			return false;
		}

		// For the original file the remote size becomes currentFileBytesRead; for a thumbnail the
		// size is queried but not stored, which leaves only its reply for the check below.
		if (!isThumb) {
			manager.progress.currentFileBytesRead = this.ftp
					.getFileLength(this.di.getFilename());
		} else {
			this.ftp.getFileLength(this.di.getUploadThumbnailFileName());
		}

		// A failing reply whose text contains that phrase is not treated as an error here, so a
		// file the server reports as missing does not stop the upload.
		if (!isOkResponse(this.ftp.getReplyCode(), mode)
				&& (this.ftp.getReply().indexOf(
						"The system can not find file specified") < 0)) {
			manager.showError(manager.getParam("ErrorMessage.ErrorFtpChdir")
					+ this.ftp.getResponse(), mode);
			this.di.getCellComponent().displayError(
					"FTP " + this.ftp.getResponse());
			return false;
		}
		return true;
	}

	/**
	 * Probes the URL before download to learn the total length and the response code. With
	 * Download.UseHeadMethodToGetFileLength set to "true" it sends HEAD, so no body is fetched. When
	 * the server sends no length, the length in the list is taken.
	 */
	private boolean httpDownloadCheckFile() throws IOException, ConnectException {

		// The setter is static, so redirects are followed for every HttpURLConnection in the VM,
		// not only this one.
		HttpURLConnection.setFollowRedirects(true);

		URLConnection urlConnection = null;

		// When Common.isOperOnWin is false the connection goes through the proxy from
		// Common.getProxy; otherwise the plain openConnection is used.
		if (!Common.isOperOnWin()) {
			urlConnection = url.openConnection(Common.getProxy(uid, url)
					);
		} else {

			urlConnection = url.openConnection();

		}

		// A connection that is not HTTP is rejected with an error, without marking the row.
		if (!(urlConnection instanceof HttpURLConnection)) {

			manager.showError(manager
					.getParam("ErrorMessage.CannotMakeHTTPConnection")
					+ this.url.toString(), mode);
			return false;
		}else{
			this.uc = (HttpURLConnection)urlConnection;
		}

		if(manager.getParam("Download.UseHeadMethodToGetFileLength")
				.equalsIgnoreCase("true")){
			this.uc.setRequestMethod("HEAD");
		}

		try{
			this.uc.connect();
			// getContentLength also returns -1 when the value exceeds Integer.MAX_VALUE, so such a
			// file falls back to the list length too.
			manager.progress.currentFileTotalBytes = this.uc
					.getContentLength();
			// Without a Content-Length (a chunked answer) the length in the list stands.
			if (manager.progress.currentFileTotalBytes < 0)
				manager.progress.currentFileTotalBytes = this.di.getLengthAttr();
			// This code decides later, through isOkResponse, whether the download runs at all.
			this.responseCode = this.uc.getResponseCode();
			this.responseMessage = this.uc.getResponseMessage();
		} catch (IOException e2) {
			manager.showError(manager
					.getParam("ErrorMessage.CannotMakeHTTPConnection")
					+ this.url.toString() + " : " + e2.getMessage(), mode);
			this.di.getCellComponent().displayError("HTTP could not connect "+e2.getMessage());
			this.di.setStatus(4);
			return false;
		}

		// The probe connection is closed; httpDownloadFile opens a new one that carries the Range
		// header.
		this.uc.disconnect();
		return true;
	}

	/**
	 * Connects for the current download item and reads the remote size and response code; connect
	 * is called for every item, even on a reused connection object. On failure it reports on the
	 * row, sets status 4 and returns false.
	 */
	private boolean ftpDownloadCheckFile() {

		if (this.ftp == null) {

			this.ftp = new FtpConnection(uid, this.element);

		}else{

			this.ftp.setDtn(this.element);

		}

		try {
			this.ftp.connect(this.url);
		} catch (Exception e) {
			manager.showError(Common.strReplace(Common.strReplace(Common
					.strReplace(manager
							.getParam("ErrorMessage.CannotMakeFTPConnection"),
							"#HOST#", this.url.getHost()), "#RESPONSE#",
					this.ftp.getReplyMessage()), "#ERROR#", e.getMessage()),
					mode);
			this.di.getCellComponent().displayError("FTP "+this.ftp.getReplyMessage()+" "+e.getMessage());
			this.di.setStatus(4);

			return false;
		}
		manager.progress.currentFileTotalBytes = this.ftp.getFileLength();

		this.responseCode = this.ftp.getResponseCode();

		return true;
	}

	/**
	 * @return Whether the transfer of the file should go on
	 * @param remote_dir
	 */
	private boolean showOverwriteDialog(String remote_dir, boolean isThumb) {

		// For downloads the name shown is the local file's; for uploads it is the list name or the
		// thumbnail's name.
		String fileName = "";

		boolean retVal = true;

		if (isDownloadMode(mode)) {
			fileName = outputfile.getName();
		} else {
			if (!isThumb) {
				fileName = di.getFilename();
			} else {
				fileName = di.getUploadThumbnailFileName();
			}
		}

		// The dialog opens only while the remembered answer is below 3; answers of 3 or more are
		// reused for the rest of the pass, until run calls resetLastResult.
		if (OverwriteDialog.getLastResult() < 3) {
			OverwriteDialog.Show(uid, fileName);
		}

		switch (OverwriteDialog.getLastResult()) {
		// 0 and 3 overwrite. A local file is deleted, so the download restarts from byte 0, since
		// the offset is later taken from its length. For uploads the remote file is deleted and
		// the offset reset, the original only when it is uploaded at all.
		case 0:
		case 3:

			if (mode < MODE_UPLOAD_FTP) {
				outputfile.delete();
			} else {
				if (!isThumb) {
					if (!manager.getParamBool("Upload.Thumbnails.Upload")
							|| manager
									.getParamBool("Upload.Thumbnails.UploadOriginalFile")) {
						this.ftp.deleteFile(remote_dir + di.getFilename());
						manager.progress.currentFileBytesRead = 0;
					}

				} else {
					if (manager.getParamBool("Upload.Thumbnails.Upload")) {
						if (di.getUploadThumbnail() != null)
							this.ftp
									.deleteFile(remote_dir
											+ di.getUploadThumbnail());
					}
				}
			}

			break;
		// -1, 1 and 4 skip the item. Any other answer, such as 2, returns true without deleting
		// anything, so a download then resumes from the existing length.
		case -1:
		case 1:
		case 4:
			retVal = false;
			break;

		}
		return retVal;
	}

	/**
	 * Posts a summary to Common.ResultUrl after a pass: in download mode the target folder, then
	 * the URL and status of each downloadable item. #COUNTER# counts downloadable items only; with
	 * items A, B and C where B is not downloadable, A uses 0 and C uses 1. httpUploadProcess sends
	 * it with isCompletePost true, which takes the POST branch and also adds the custom fields and
	 * headers.
	 */
	private void doPostOnCompletition() throws ClassNotFoundException,
			NoSuchMethodException, InstantiationException,
			IllegalAccessException, InvocationTargetException,
			MalformedURLException, Exception {

		if (manager.getParam("Common.ResultUrl") != null
				&& !manager.getParam("Common.ResultUrl").equals("")) {

			createHttpClientObject();

			if (filePostClass == null) {
				filePostClass = Class
						.forName("org.apache.commons.httpclient.methods.PostMethod");
			}

			// filePost is set here, so httpUploadProcess sends this request instead of building
			// one for Upload.UploadUrl.
			this.constructor = filePostClass.getConstructor(new Class[] { String.class });
			this.filePost = constructor.newInstance(new Object[] { manager.getParam("Common.ResultUrl") });

			this.method = filePostClass.getMethod("addRequestHeader",
					new Class[] { String.class, String.class });
			this.method.invoke(filePost, new Object[] {
					manager
							.getParam("Upload.HttpUpload.HeadersPrefix")
							+ manager
									.getParam("Upload.HttpUpload.JavaPowUploadIDHeader"),
					String.valueOf(uid) });

			this.globalParts = Array
					.newInstance(Class
							.forName("org.apache.commons.httpclient.methods.multipart.Part"),
							0);
			Object[] parts = null;

			Class stringPartClass = Class
					.forName("org.apache.commons.httpclient.methods.multipart.StringPart");

			Constructor stringConstr = stringPartClass
					.getConstructor(new Class[] { String.class, String.class,
							String.class });

			if (!manager.getParamBool("Common.UploadMode")) {
				parts = new Object[] { stringConstr.newInstance(new Object[] { manager
						.getParam("Common.ResultUrl.FieldName.DestinationFolder"),
						manager.getHeaderPanel().getTargetLocation().getPath(), "UTF-8" }) };

				globalParts = appendArray(globalParts, parts);

			}

			ArrayList arr = manager.getExplorer().getFiles();

			int j = 0;

			for (int i = 0; i < arr.size(); i++) {

				ListItem di = (ListItem) arr.get(i);

				if (di.isDownloadable()) {

					parts = new Object[] { stringConstr.newInstance(new Object[] { Common
							.strReplace(manager
									.getParam("Common.ResultUrl.FieldName.FilePath"),
									"#COUNTER#", String.valueOf(j)),
							di.getStringURL(), "UTF-8" }) };

					globalParts = appendArray(globalParts, parts);

					parts = new Object[] { stringConstr.newInstance(new Object[] { Common
							.strReplace(manager
									.getParam("Common.ResultUrl.FieldName.FileStatus"),
									"#COUNTER#", String.valueOf(j)),
							String.valueOf(di.getStatus()), "UTF-8" }) };

					globalParts = appendArray(globalParts, parts);

					j++;
				}
			}

			httpUploadProcess("",manager.getParam("Common.ResultUrl"), true );

			// Cleared so the next pass starts with no leftover request or parts.
			filePost = null;
			globalParts = null;

		}
	}

	/**
	 * Loads the HttpClient classes once and builds the client when none exists, every step through
	 * reflection. The callers turn ClassNotFoundException and NoSuchMethodException into the
	 * library-not-installed message.
	 */
	private void createHttpClientObject() throws ClassNotFoundException,
			NoSuchMethodException, InstantiationException,
			IllegalAccessException, InvocationTargetException,
			MalformedURLException, Exception {

		if (this.HttpClientClass == null) {
			this.HttpClientClass = Class
					.forName("org.apache.commons.httpclient.HttpClient");
		}
		if (this.HttpConnectionManagerParamsClass == null) {
			this.HttpConnectionManagerParamsClass = Class
					.forName("org.apache.commons.httpclient.params.HttpConnectionManagerParams");
		}
		if (this.HttpConnectionManagerClass == null) {
			this.HttpConnectionManagerClass = Class
					.forName("org.apache.commons.httpclient.HttpConnectionManager");
		}

		if (this.HttpMethodBaseClass == null) {
			this.HttpMethodBaseClass = Class
					.forName("org.apache.commons.httpclient.HttpMethodBase");
		}

		// Client settings are applied only while a new client is built, so changed parameters take
		// effect after closeHttpUploadConnection has nulled the client.
		if (this.client == null) {

			this.client = HttpClientClass.getConstructor(new Class[] {})
					.newInstance(new Object[] {});

			this.method = HttpClientClass.getMethod("getHttpConnectionManager",
					null);
			Object connectionManager = method.invoke(client, null);

			this.method = HttpConnectionManagerClass.getMethod("getParams",
					new Class[] {});

			Object connectionParams = this.method.invoke(connectionManager,
					new Object[] {});

			// Integer.valueOf throws NumberFormatException on a non-numeric Common.BufferSize or
			// connection timeout, which reaches the callers' catch of Exception.
			this.method = this.HttpConnectionManagerParamsClass.getMethod(
					"setSendBufferSize", new Class[] { Integer.TYPE });
			this.method.invoke(connectionParams, new Object[] { Integer
					.valueOf(manager.getParam("Common.BufferSize")) });

			this.method = this.HttpConnectionManagerParamsClass.getMethod(
					"setConnectionTimeout", new Class[] { Integer.TYPE });
			this.method.invoke(connectionParams, new Object[] { Integer
					.valueOf(manager
							.getParam("Upload.HttpUpload.ConnectionTimeOut"))});

			// An AuthScope built from nulls and -1 matches any host, port and realm, so these
			// credentials are offered to every server.
			Object scope = Class.forName(
					"org.apache.commons.httpclient.auth.AuthScope")
					.getConstructor(
							new Class[] { String.class, int.class, String.class,
									String.class }).newInstance(
							new Object[] { null, Integer.valueOf("-1"), null,
									null });

			Object httpState = HttpClientClass.getMethod("getState",
					new Class[] {}).invoke(client, new Object[] {});
			Class httpStateClass = Class
					.forName("org.apache.commons.httpclient.HttpState");
			this.method = httpStateClass.getMethod("setCredentials",
					new Class[] {
							Class
									.forName("org.apache.commons.httpclient.auth.AuthScope"),
							Class
									.forName("org.apache.commons.httpclient.Credentials") });

			this.method.invoke(httpState, new Object[] { scope,
					HttpAuthentication.getStaticCredentials(uid, false) });

			if( this.httpClientParamsClass == null ){
				this.httpClientParamsClass = Class
				.forName("org.apache.commons.httpclient.params.HttpClientParams");
			}

			this.method = this.HttpClientClass.getMethod("getParams",
					new Class[0]);
			Object httpParams = this.method.invoke(client,
					new Object[0]);

			this.method = this.httpClientParamsClass.getMethod(
					"setParameter", new Class[] { String.class, Object.class });

			// Registers HttpAuthentication as the provider the library asks when it needs
			// credentials it does not have.
			this.method.invoke(
							httpParams,
							new Object[] {
									"http.authentication.credential-provider",
									new HttpAuthentication(this.uid) });

			this.method.invoke(
					httpParams,
					new Object[] { "http.protocol.cookie-policy",
							"rfc2109" });

			this.method
					.invoke(httpParams, new Object[] {
							"http.protocol.single-cookie-header", true });
			this.method
					.invoke(httpParams, new Object[] {
							"http.useragent", "JavaPowUpload"});

			// Proxy setup happens when either runtime flag asks for a proxy.
			if (manager.getMessages()
					.getRuntimeParamBool("proxy.useproxy")
					|| manager.getMessages().getRuntimeParamBool(
							"proxy.usebrowser")) {
				Debug.println("Trying to set proxy ");
				setHttpUploadProxy(client, HttpClientClass, method);
			}

			// The browser cookie is fetched once per client, for the upload URL resolved against
			// context.
			if (manager
					.getParamBool("Upload.HttpUpload.SendBrowserCookie")) {

				this.browserCookie = getBrowserCookie( new URL(context, manager.getParam("Upload.UploadUrl") ));

				Debug.println("Try to get browser COOKIE: "
						+ (this.browserCookie != null ? "found" : "not found"));
			}
		}
	}

	/**
	 * Replaces any Cookie header on the given request with the browser cookie; when none was found
	 * only a debug line is written.
	 */
	private void httpUploadSetCookie(Object httpMethod)
			throws NoSuchMethodException, IllegalAccessException,
			InvocationTargetException {
		if (this.browserCookie != null) {
			this.method = this.HttpMethodBaseClass.getMethod(
					"setRequestHeader", new Class[] { String.class,
							String.class });
			this.method.invoke(httpMethod, new Object[] { "Cookie",
					this.browserCookie });
			
			Debug.println("Setting cookies for "+httpMethod.toString());
			
		}else{
			
			Debug.println("Setting cookie - cookie not aviable");
			
		}
	}

	/**
	 * Downloads the rest of the current file over HTTP and resumes after the bytes already on
	 * disk. The Range header asks for bytes from the local length up to the total length minus 1.
	 * For example, with 400 of 1000 bytes local the header is "bytes=400-999", and the stream is
	 * appended to the existing file. The loop stops when the progress counter reaches the total, when
	 * the stream ends or when stopped is set.
	 */
	private void httpDownloadFile() throws IOException, ConnectException , Exception {

		// The buffer size comes from Common.BufferSize; a non-numeric value throws
		// NumberFormatException, which the caller's catch reports on the row.
		byte[] buf = new byte[Integer.parseInt(manager
				.getParam("Common.BufferSize"))];

		this.bis = null;
		this.fos = null;

		HttpURLConnection.setFollowRedirects(true);

		if (!Common.isOperOnWin()) { 
			this.uc = (HttpURLConnection) di.getURL().openConnection(Common.getProxy(uid, di.getURL() ));
		}else{
			this.uc = (HttpURLConnection) di.getURL().openConnection();
		}

		// With no local file, length() is 0, so a 1000-byte file gets "bytes=0-999".
		this.uc.setRequestProperty("Range", "bytes=" + outputfile.length()
				+ "-" + (manager.progress.currentFileTotalBytes - 1));

		this.uc.connect();

		this.bis = new BufferedInputStream(this.uc.getInputStream());

		// An existing file means a resume, so it is opened in append mode. Truncating it would
		// lose the bytes the Range header skips. A server that ignores the Range header answers
		// 200 with the whole file, which then replaces the part on disk.
		if (outputfile.exists()) {

			boolean append = this.uc.getResponseCode() != HttpURLConnection.HTTP_OK;
			if (!append) {
				// The bytes already counted for the partial file are taken back out of the totals
				// before the rewrite: with 400 counted, totalBytesRead drops by 400 and the
				// current count restarts at 0.
				manager.progress.totalBytesRead -= manager.progress.currentFileBytesRead;
				manager.progress.currentFileBytesRead = 0;
			}
			this.fos = new FileOutputStream(outputfile.toString(), append);

		} else {

			try {
				// A failure to create the file becomes an IOException carrying the configured
				// message, which the catch in recursiveDownload shows on the row.
				this.fos = new FileOutputStream(this.outputfile);
			} catch (Exception e) {

				this.di.errorMessage = manager
						.getParam("ErrorMessage.CannotCreateFile");

				throw new IOException(manager
						.getParam("ErrorMessage.CannotCreateFile"));

			}

		}

		try {

			// The byte test only changes through updateProgressInfo, the one call in this loop
			// that reaches the progress counters. A read of 0 bytes simply loops again.
			while (manager.progress.currentFileBytesRead < manager.progress.currentFileTotalBytes
					&& !stopped) {
				int narrowRead = this.bis.read(buf);

				if (this.fos != null) {

					if (narrowRead > 0) {

						this.fos.write(buf, 0, narrowRead);

						this.updateProgressInfo(narrowRead, this.element, this.di);

					} else if (narrowRead < 0) {

						// The server closed the stream: no more bytes will come.
						break;

					}

				}
			}

		} finally {

			// The output stream is closed even when a read or write throws.
			if (this.fos != null)
				this.fos.close();

		}

	}

	/**
	 * Adds a Basic proxy authorization header when a proxy is configured.
	 * 
	 * @param uc
	 */

	private void setHttpProxyCredentials(HttpURLConnection uc) {

		// The header value is Base64 of "login:password"; login "u" and password "p" give "Basic
		// dTpw".
		if (manager.getMessages()
				.getRuntimeParamBool("proxy.useproxy")) {

			String password = manager.getMessages().getRuntimeParam(
					"proxy.login")
					+ ":"
					+ manager.getMessages().getRuntimeParam("proxy.password");

			String encodedPassword = Base64.encode(password.getBytes());

			uc.setRequestProperty("Proxy-Authorization", "Basic "
					+ encodedPassword);

		}

	}

	/**
	 * Adds the current item to the pending request. For POST it appends multipart parts to
	 * globalParts, numbered by requestFilesCount; for PUT it sets info headers on filePut, which
	 * createPutMethod must already have built. Which parts are added depends on
	 * Upload.Thumbnails.* and on the two flags SendFileInfoFields and SendFileMD5, with one branch
	 * per combination.
	 */
	private void httpUploadPrepareRequest(String remote_dir)
			throws ClassNotFoundException, NoSuchMethodException,
			InstantiationException, IllegalAccessException,
			InvocationTargetException, MalformedURLException {

		this.source = new File(this.di.getStringURL().toString());

		String filePath = this.di.getStringURL().toString();

		// When Common.isWin is false, each backslash in the name sent with the file part becomes
		// %5C, so "a\b.txt" goes out as "a%5Cb.txt".
		if (!Common.isWin()) {
			filePath = filePath.replace("\\", "%5C");
		}

		File sourceThumb = null;

		if (this.di.getUploadThumbnail() != null)
			sourceThumb = new File(this.di.getUploadThumbnail());

		String MD5 = "";
		String MD5_thumb = "";

		// MD5 sums are read from the item only when Upload.HttpUpload.SendFileMD5 is "true";
		// otherwise they stay empty, and none of the branches below that send MD5 parts is taken.
		if (manager.getParam("Upload.HttpUpload.SendFileMD5").equalsIgnoreCase("true")) {

			MD5 = this.di.getMD5();
			MD5_thumb = this.di.getThumbnailMD5();
		}

		// Formatted in the default locale's date and time style, so the server receives whatever
		// that locale produces.
		String modificationDate = DateFormat.getDateTimeInstance()
				.format(new Date(this.source.lastModified()));

		int fileIndex = this.di.getIndex();

		Object[] parts = null;

		if (!manager.getParamBool("Upload.HttpUpload.UsePutMethod")) {

			if (filePostClass == null) {
				filePostClass = Class
						.forName("org.apache.commons.httpclient.methods.PostMethod");
			}

			// initVars nulls filePost for each item, so a new PostMethod carrying the ID header is
			// created here for every item.
			if (filePost == null) {
				constructor = filePostClass
						.getConstructor(new Class[] { String.class });
				this.filePost = constructor.newInstance(getUploadUrl()
						.toString());

				this.method = filePostClass.getMethod("addRequestHeader",
						new Class[] { String.class, String.class });
				this.method.invoke(filePost, new Object[] {
						manager
								.getParam("Upload.HttpUpload.HeadersPrefix")
								+ manager
										.getParam("Upload.HttpUpload.JavaPowUploadIDHeader"),
						String.valueOf(uid) });
			}

			// Started empty only when no batch is pending; otherwise this item's parts join the
			// existing ones.
			if (globalParts == null) {

				this.globalParts = Array
						.newInstance(
								Class
										.forName("org.apache.commons.httpclient.methods.multipart.Part"),
								0);

			}

			Class stringPartClass = Class
					.forName("org.apache.commons.httpclient.methods.multipart.StringPart");

			Class filePartClass = Class
					.forName("org.apache.commons.httpclient.methods.multipart.FilePart");
			Constructor stringConstr = stringPartClass
					.getConstructor(new Class[] { String.class, String.class,
							String.class });

			filePartClass
					.getConstructor(new Class[] {
							String.class,
							File.class,
							Class
									.forName("org.apache.commons.httpclient.methods.multipart.FilePartProgress") });

			Constructor fileConstrWithName = filePartClass
					.getConstructor(new Class[] {
							String.class,
							String.class,
							File.class,
							Class
									.forName("org.apache.commons.httpclient.methods.multipart.FilePartProgress") });

			/* Check that files does not exceed per request limitaions */
			if ((requestFilesSize + source.length()) >= manager
					.getParamLong("Upload.HttpUpload.MaxFilesSizePerRequest")
					&& manager
							.getParamLong("Upload.HttpUpload.MaxFilesSizePerRequest") > 0) {

				/* A single file larger than the per-request limit can never be sent */
				if (manager
						.getParamLong("Upload.HttpUpload.MaxFilesSizePerRequest") > 0
						&& source.length() > manager
								.getParamLong("Upload.HttpUpload.MaxFilesSizePerRequest")) {
					// Only a file larger than the limit on its own is marked failed. A file that
					// merely tips the batch over the limit gets no parts here and is prepared
					// again after the batch is sent (storeCurrentFile in recursiveDownload). With
					// a 10 MB limit and 8 MB pending, a 3 MB file is deferred and a 12 MB file
					// fails.
					this.di.setStatus( 4 );
					this.di.getCellComponent().displayError( manager.getParam("ErrorMessage.FileSizeMoreThanAllowedRequestSize") );
					this.treemodel.nodeChanged( this.element );
				}

			} else {

				// Thumbnail upload with a thumbnail present; the inner test repeats the null
				// check. Every branch keeps this order: file info fields, MD5, thumbnail info
				// fields, thumbnail MD5, then the bodies. #COUNTER# in each field name becomes
				// requestFilesCount, so the first item of a batch uses 0 and the second uses 1.
				if( manager.getParamBool("Upload.Thumbnails.Upload") && di.getUploadThumbnail() != null ){ // Thumbnails upload

					if( manager.getParamBool("Upload.Thumbnails.UploadOriginalFile") && di.getUploadThumbnail() != null ){ // Original file and thumbnail upload

						if (manager.getParamBool("Upload.HttpUpload.SendFileInfoFields")
								&& manager.getParamBool("Upload.HttpUpload.SendFileMD5")) {

							// Both flags set: info and MD5 for the original and its thumbnail,
							// then both bodies. The thumbnail's real path is built from the
							// original's folder plus the thumbnail file name. The last
							// HttpFileUploadMonitor argument is true only for the thumbnail body.
							parts = new Object[] {
									stringConstr
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.FilePath"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													remote_dir + this.di.toString(),
													"UTF-8" }),
									stringConstr
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.RealFilePath"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													source.getAbsolutePath(), "UTF-8" }),
									stringConstr
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.FileSize"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													String.valueOf(source.length()),
													"UTF-8" }),
									stringConstr
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.FileLastModified"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													modificationDate, "UTF-8" }),
									stringConstr
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.FileIndex"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													String.valueOf(fileIndex),
													"UTF-8" }),
									stringConstr
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.FileMD5"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													MD5, "UTF-8" }),

									/* Thumbnail fields: */

									stringConstr
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.ThumbnailFilePath"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													remote_dir+this.di.getUploadThumbnailFileName(),
													"UTF-8" }),
									stringConstr
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.ThumbnailRealFilePath"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													source.getParent()
															+ File.separatorChar
															+ this.di
																	.getUploadThumbnailFileName(),
													"UTF-8" }),
									stringConstr
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.ThumbnailFileSize"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													String.valueOf(sourceThumb
															.length()),
													"UTF-8" }),
									stringConstr
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.ThumbnailFileIndex"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													String.valueOf(fileIndex),
													"UTF-8" }),
									stringConstr
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.ThumbnailFileMD5"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													MD5_thumb,
													"UTF-8" }),

									fileConstrWithName
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.FileBody"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													filePath,
													source,
													new HttpFileUploadMonitor(
															uid, this.element, filePost,
															false) }),

									fileConstrWithName
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.ThumbnailBody"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													this.di.getUploadThumbnailFileName(),
													sourceThumb,
													new HttpFileUploadMonitor(
															uid, this.element, filePost,
															true) })

							};

						}

						// Info without MD5: the same fields as above minus both MD5 parts, then
						// both bodies.
						if (manager
								.getParamBool("Upload.HttpUpload.SendFileInfoFields")
								&& !manager
										.getParamBool("Upload.HttpUpload.SendFileMD5")) {

							parts = new Object[] {
									stringConstr
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.FilePath"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													remote_dir + this.di.toString(),
													"UTF-8" }),
									stringConstr
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.RealFilePath"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													source.getAbsolutePath(),
													"UTF-8" }),
									stringConstr
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.FileSize"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													String.valueOf(source.length()),
													"UTF-8" }),
									stringConstr
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.FileLastModified"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													modificationDate, "UTF-8" }),
									stringConstr
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.FileIndex"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													String.valueOf(fileIndex),
													"UTF-8" }),

									/* Thumbnail fields: */

									stringConstr
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.ThumbnailFilePath"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													remote_dir+this.di.getUploadThumbnailFileName(),
													"UTF-8" }),
									stringConstr
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.ThumbnailRealFilePath"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													source.getParent()
															+ File.separatorChar
															+ this.di
																	.getUploadThumbnailFileName(),
													"UTF-8" }),
									stringConstr
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.ThumbnailFileSize"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													String.valueOf(sourceThumb
															.length()),
													"UTF-8" }),
									stringConstr
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.ThumbnailFileIndex"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													String.valueOf(fileIndex),
													"UTF-8" }),

									fileConstrWithName
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.FileBody"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													filePath,
													source,
													new HttpFileUploadMonitor(
															uid, this.element, filePost,
															false) }),

									fileConstrWithName
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.ThumbnailBody"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													this.di.getUploadThumbnailFileName(),
													sourceThumb,
													new HttpFileUploadMonitor(
															uid, this.element, filePost,
															true) })

							};
						}

						// MD5 without info: both MD5 parts and both bodies.
						if (!manager
								.getParamBool("Upload.HttpUpload.SendFileInfoFields")
								&& manager
										.getParamBool("Upload.HttpUpload.SendFileMD5")) {

							parts = new Object[] {

									stringConstr
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.FileMD5"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													MD5, "UTF-8" }),
									stringConstr
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.ThumbnailFileMD5"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													MD5_thumb, "UTF-8" }),

									fileConstrWithName
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.FileBody"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													filePath,
													source,
													new HttpFileUploadMonitor(
															uid, this.element, filePost,
															false) }),

									fileConstrWithName
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.ThumbnailBody"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													this.di.getUploadThumbnailFileName(),
													sourceThumb,
													new HttpFileUploadMonitor(
															uid, this.element, filePost,
															true) })

							};

						}

						// Neither flag: only the two file bodies.
						if (!manager
								.getParamBool("Upload.HttpUpload.SendFileInfoFields")
								&& !manager
										.getParamBool("Upload.HttpUpload.SendFileMD5")) {

							parts = new Object[] {

									fileConstrWithName
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.FileBody"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													filePath,
													source,
													new HttpFileUploadMonitor(
															uid, this.element, filePost,
															false) }),

									fileConstrWithName
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.ThumbnailBody"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													this.di.getUploadThumbnailFileName(),
													sourceThumb,
													new HttpFileUploadMonitor(
															uid, this.element, filePost,
															true) })

							};

						}

					}else if( di.getUploadThumbnail() != null ){ // Only thumbnail upload

						// Thumbnail without the original: the original's info fields are still
						// sent, but only the thumbnail body is attached.
						if (manager
								.getParamBool("Upload.HttpUpload.SendFileInfoFields")
								&& manager
										.getParamBool("Upload.HttpUpload.SendFileMD5")) {

							parts = new Object[] {
									stringConstr
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.FilePath"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													remote_dir + this.di.toString(),
													"UTF-8" }),
									stringConstr
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.RealFilePath"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													source.getAbsolutePath(), "UTF-8" }),
									stringConstr
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.FileSize"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													String.valueOf(source.length()),
													"UTF-8" }),
									stringConstr
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.FileLastModified"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													modificationDate, "UTF-8" }),
									stringConstr
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.FileIndex"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													String.valueOf(fileIndex),
													"UTF-8" }),
									stringConstr
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.FileMD5"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													MD5, "UTF-8" }),

									/* Thumbnail fields: */

									stringConstr
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.ThumbnailFilePath"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													remote_dir + this.di.getUploadThumbnailFileName(),
													"UTF-8" }),
									stringConstr
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.ThumbnailRealFilePath"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													source.getParent()
															+ File.separatorChar
															+ this.di
																	.getUploadThumbnailFileName(),
													"UTF-8" }),
									stringConstr
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.ThumbnailFileSize"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													String.valueOf(sourceThumb
															.length()),
													"UTF-8" }),
									stringConstr
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.ThumbnailFileIndex"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													String.valueOf(fileIndex),
													"UTF-8" }),
									stringConstr
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.ThumbnailFileMD5"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													MD5_thumb,
													"UTF-8" }),

									fileConstrWithName
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.ThumbnailBody"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													this.di
															.getUploadThumbnailFileName(),
													sourceThumb,
													new HttpFileUploadMonitor(
															uid, this.element, filePost,
															true) }) };

						}
						// Info without MD5, with only the thumbnail body attached.
						if (manager
								.getParamBool("Upload.HttpUpload.SendFileInfoFields")
								&& !manager
										.getParamBool("Upload.HttpUpload.SendFileMD5")) {

							parts = new Object[] {
									stringConstr
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.FilePath"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													remote_dir + this.di.toString(),
													"UTF-8" }),
									stringConstr
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.RealFilePath"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													source.getAbsolutePath(),
													"UTF-8" }),
									stringConstr
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.FileSize"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													String.valueOf(source.length()),
													"UTF-8" }),
									stringConstr
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.FileLastModified"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													modificationDate, "UTF-8" }),
									stringConstr
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.FileIndex"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													String.valueOf(fileIndex),
													"UTF-8" }),

									/* Thumbnail fields: */

									stringConstr
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.ThumbnailFilePath"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													remote_dir+this.di.getUploadThumbnailFileName(),
													"UTF-8" }),
									stringConstr
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.ThumbnailRealFilePath"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													source.getParent()
															+ File.separatorChar
															+ this.di
																	.getUploadThumbnailFileName(),
													"UTF-8" }),
									stringConstr
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.ThumbnailFileSize"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													String.valueOf(sourceThumb
															.length()),
													"UTF-8" }),
									stringConstr
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.ThumbnailFileIndex"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													String.valueOf(fileIndex),
													"UTF-8" }),

									fileConstrWithName
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.ThumbnailBody"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													this.di
															.getUploadThumbnailFileName(),
													sourceThumb,
													new HttpFileUploadMonitor(
															uid, this.element, filePost,
															true) }) };

						}
						// Both MD5 parts, with only the thumbnail body attached.
						if (!manager
								.getParamBool("Upload.HttpUpload.SendFileInfoFields")
								&& manager
										.getParamBool("Upload.HttpUpload.SendFileMD5")) {

							parts = new Object[] {

									stringConstr
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.FileMD5"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													MD5, "UTF-8" }),
									stringConstr
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.ThumbnailFileMD5"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													MD5_thumb, "UTF-8" }),

									fileConstrWithName
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.ThumbnailBody"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													this.di
															.getUploadThumbnailFileName(),
													sourceThumb,
													new HttpFileUploadMonitor(
															uid, this.element, filePost,
															true) }) };

						}
						// Neither flag: the thumbnail body alone.
						if (!manager
								.getParamBool("Upload.HttpUpload.SendFileInfoFields")
								&& !manager
										.getParamBool("Upload.HttpUpload.SendFileMD5")) {

							parts = new Object[] {

									/* Thumbnail fields: */

									fileConstrWithName
											.newInstance(new Object[] {
													Common
															.strReplace(
																	manager
																			.getParam("Upload.HttpUpload.FieldName.ThumbnailBody"),
																	"#COUNTER#",
																	String
																			.valueOf(requestFilesCount)),
													this.di
															.getUploadThumbnailFileName(),
													sourceThumb,
													new HttpFileUploadMonitor(
															uid, this.element, filePost,
															true) }) };

						}


					}


				}else{

					// No thumbnail: the same four flag combinations for the original alone; this
					// one sends info, MD5 and the body.
					if (manager
							.getParamBool("Upload.HttpUpload.SendFileInfoFields")
							&& manager
									.getParamBool("Upload.HttpUpload.SendFileMD5")) {

						parts = new Object[] { stringConstr.newInstance(new Object[] {
								Common.strReplace(manager
										.getParam("Upload.HttpUpload.FieldName.FilePath"),
										"#COUNTER#", String.valueOf(requestFilesCount)),
								remote_dir + this.di.toString(), "UTF-8" }), stringConstr
								.newInstance(new Object[] {
										Common
												.strReplace(
														manager
																.getParam("Upload.HttpUpload.FieldName.RealFilePath"),
														"#COUNTER#",
														String.valueOf(requestFilesCount)),
										source.getAbsolutePath(), "UTF-8" }), stringConstr
								.newInstance(new Object[] {
										Common
												.strReplace(
														manager
																.getParam("Upload.HttpUpload.FieldName.FileSize"),
														"#COUNTER#",
														String.valueOf(requestFilesCount)),
										String.valueOf(source.length()), "UTF-8" }),
								stringConstr
										.newInstance(new Object[] {
												Common
														.strReplace(
																manager
																		.getParam("Upload.HttpUpload.FieldName.FileLastModified"),
																"#COUNTER#",
																String
																		.valueOf(requestFilesCount)),
												modificationDate, "UTF-8" }), stringConstr
										.newInstance(new Object[] {
												Common
														.strReplace(
																manager
																		.getParam("Upload.HttpUpload.FieldName.FileIndex"),
																"#COUNTER#",
																String
																		.valueOf(requestFilesCount)),
												String.valueOf(fileIndex), "UTF-8" }),
								stringConstr
										.newInstance(new Object[] {
												Common
														.strReplace(
																manager
																		.getParam("Upload.HttpUpload.FieldName.FileMD5"),
																"#COUNTER#",
																String
																		.valueOf(requestFilesCount)),
												MD5, "UTF-8" }),

								fileConstrWithName.newInstance(new Object[] {
										Common.strReplace(manager
												.getParam("Upload.HttpUpload.FieldName.FileBody"),
												"#COUNTER#", String
														.valueOf(requestFilesCount)),
										filePath,
										source,
										new HttpFileUploadMonitor(uid,
												this.element, filePost, false) })

						};

					}

					// Info fields and the body.
					if (manager
							.getParamBool("Upload.HttpUpload.SendFileInfoFields")
							&& !manager
									.getParamBool("Upload.HttpUpload.SendFileMD5")) {

						parts = new Object[] { stringConstr.newInstance(new Object[] {
								Common.strReplace(manager
										.getParam("Upload.HttpUpload.FieldName.FilePath"),
										"#COUNTER#", String.valueOf(requestFilesCount)),
								remote_dir + this.di.toString(), "UTF-8" }), stringConstr
								.newInstance(new Object[] {
										Common
												.strReplace(
														manager
																.getParam("Upload.HttpUpload.FieldName.RealFilePath"),
														"#COUNTER#",
														String.valueOf(requestFilesCount)),
										source.getAbsolutePath(), "UTF-8" }), stringConstr
								.newInstance(new Object[] {
										Common
												.strReplace(
														manager
																.getParam("Upload.HttpUpload.FieldName.FileSize"),
														"#COUNTER#",
														String.valueOf(requestFilesCount)),
										String.valueOf(source.length()), "UTF-8" }),
								stringConstr
										.newInstance(new Object[] {
												Common
														.strReplace(
																manager
																		.getParam("Upload.HttpUpload.FieldName.FileLastModified"),
																"#COUNTER#",
																String
																		.valueOf(requestFilesCount)),
												modificationDate, "UTF-8" }), stringConstr
										.newInstance(new Object[] {
												Common
														.strReplace(
																manager
																		.getParam("Upload.HttpUpload.FieldName.FileIndex"),
																"#COUNTER#",
																String
																		.valueOf(requestFilesCount)),
												String.valueOf(fileIndex), "UTF-8" }),

								fileConstrWithName.newInstance(new Object[] {
										Common.strReplace(manager
												.getParam("Upload.HttpUpload.FieldName.FileBody"),
												"#COUNTER#", String
														.valueOf(requestFilesCount)),
										filePath,
										source,
										new HttpFileUploadMonitor(uid,
												this.element, filePost, false) })

						};

					}

					// MD5 and the body.
					if (!manager
							.getParamBool("Upload.HttpUpload.SendFileInfoFields")
							&& manager
									.getParamBool("Upload.HttpUpload.SendFileMD5")) {

						parts = new Object[] { stringConstr.newInstance(new Object[] {
								Common
										.strReplace(
												manager
														.getParam("Upload.HttpUpload.FieldName.FileMD5"),
												"#COUNTER#", String
														.valueOf(requestFilesCount)),
								MD5, "UTF-8" }), fileConstrWithName.newInstance(new Object[] {
								Common.strReplace(manager
										.getParam("Upload.HttpUpload.FieldName.FileBody"),
										"#COUNTER#", String.valueOf(requestFilesCount)),
								filePath, source,
								new HttpFileUploadMonitor(uid, this.element,
										filePost, false) })

						};

					}

					// The file body alone.
					if (!manager
							.getParamBool("Upload.HttpUpload.SendFileInfoFields")
							&& !manager
									.getParamBool("Upload.HttpUpload.SendFileMD5")) {

						parts = new Object[] { fileConstrWithName.newInstance(new Object[] {
								Common.strReplace(manager
										.getParam("Upload.HttpUpload.FieldName.FileBody"),
										"#COUNTER#", String.valueOf(requestFilesCount)),
								filePath, source,
								new HttpFileUploadMonitor(uid, this.element,
										filePost, false) })

						};

					}

				}

				// Counted only when the item fit into the batch, so a deferred item leaves its
				// index free for the next one.
				requestFilesCount++;

			}

			// parts stays null for a deferred or failed item, so nothing is appended for it.
			if (parts != null) {
				globalParts = appendArray(globalParts, parts);
			}

		} else { // PUT mode

			// PUT: the file travels as the request body, so its details become headers named by
			// the prefix plus the field name with #COUNTER# removed; path values are URL-encoded.
			method = filePutClass.getMethod("addRequestHeader",
					new Class[] { String.class, String.class });
			method.invoke(this.filePut, new Object[] {
					manager
							.getParam("Upload.HttpUpload.HeadersPrefix")
							+ manager
									.getParam("Upload.HttpUpload.JavaPowUploadIDHeader"),
					String.valueOf(uid) });

			if (manager
					.getParamBool("Upload.HttpUpload.SendFileInfoFields")) {

				method.invoke(this.filePut, new Object[] {
						manager
								.getParam("Upload.HttpUpload.HeadersPrefix")
								+ Common.strReplace(manager
										.getParam("Upload.HttpUpload.FieldName.FilePath"),
										"#COUNTER#", ""),
						URLEncoder.encode(remote_dir + this.di.toString()) });
				method.invoke(this.filePut, new Object[] {
						manager
								.getParam("Upload.HttpUpload.HeadersPrefix")
								+ Common.strReplace(manager
										.getParam("Upload.HttpUpload.FieldName.RealFilePath"),
										"#COUNTER#", ""),
						URLEncoder.encode(source.getAbsolutePath()) });

				method.invoke(this.filePut, new Object[] {
						manager
								.getParam("Upload.HttpUpload.HeadersPrefix")
								+ Common.strReplace(manager
										.getParam("Upload.HttpUpload.FieldName.FileSize"),
										"#COUNTER#", ""),
						String.valueOf(source.length()) });
				method.invoke(this.filePut, new Object[] {
						manager
								.getParam("Upload.HttpUpload.HeadersPrefix")
								+ Common
										.strReplace(
												manager
														.getParam("Upload.HttpUpload.FieldName.FileLastModified"),
												"#COUNTER#", ""),
						modificationDate });
				method.invoke(this.filePut, new Object[] {
						manager
								.getParam("Upload.HttpUpload.HeadersPrefix")
								+ Common.strReplace(manager
										.getParam("Upload.HttpUpload.FieldName.FileIndex"),
										"#COUNTER#", ""),
						String.valueOf(fileIndex) });
			}

			if (manager.getParam("Upload.HttpUpload.SendFileMD5").equalsIgnoreCase(
					"true")) {

				method.invoke(this.filePut, new Object[] {
						manager
								.getParam("Upload.HttpUpload.HeadersPrefix")
								+ Common.strReplace(manager
										.getParam("Upload.HttpUpload.FieldName.FileMD5"),
										"#COUNTER#", ""),
						MD5 });

			}

			// Resuming with 400 of 1000 bytes already on the server gives "Content-Range: bytes
			// 400-999/1000" and "Content-Length: 600", which match the bytes httpUploadProcess
			// skips in the stream.
			if (manager.progress.currentFileBytesRead != 0) {
				method.invoke(this.filePut, new Object[] {
						"Content-Range",
						"bytes "
								+ String
										.valueOf(manager.progress.currentFileBytesRead)
								+ "-" + String.valueOf(source.length() - 1) + "/"
								+ String.valueOf(source.length()) });

				method.invoke(this.filePut, new Object[] {
						"Content-Length",
						String.valueOf(source.length()
								- manager.progress.currentFileBytesRead) });

			}

			// Counts the item for the request limit test in recursiveDownload; for PUT every item
			// is sent on its own anyway.
			this.requestFilesCount++;

		}
	}

	/**
	 * Adds thumbnail headers to filePut. addId also adds the ID header: false for a thumbnail-only
	 * PUT, whose request already got it from httpUploadPrepareRequest, true for the second PUT
	 * that createPutMethod builds for the thumbnail after the original.
	 */
	protected void addThumbnailHeaders( String remote_dir, boolean addId ) throws ClassNotFoundException, NoSuchMethodException,
	InstantiationException, IllegalAccessException,
	InvocationTargetException, MalformedURLException {

		this.source = new File(this.di.getStringURL().toString());

		File sourceThumb = null;

		if (this.di.getUploadThumbnail() != null)
			sourceThumb = new File(this.di.getUploadThumbnail());

		String MD5_thumb = "";

		if (manager.getParam("Upload.HttpUpload.SendFileMD5").equalsIgnoreCase("true")) {
			MD5_thumb = this.di.getThumbnailMD5();
		}

		int fileIndex = this.di.getIndex();

		method = filePutClass.getMethod("addRequestHeader",
				new Class[] { String.class, String.class });

		if( addId ){
			method.invoke(this.filePut, new Object[] {
					manager
							.getParam("Upload.HttpUpload.HeadersPrefix")
							+ manager
									.getParam("Upload.HttpUpload.JavaPowUploadIDHeader"),
					String.valueOf(uid) });
		}

		if( manager
				.getParamBool("Upload.HttpUpload.SendFileInfoFields")){

			// Info headers are added only when the item has a thumbnail and thumbnail upload is
			// on.
			if( this.di.getUploadThumbnail() != null && manager.getParamBool(
			"Upload.Thumbnails.Upload") ){

				method.invoke(this.filePut, new Object[] {
						manager
						.getParam("Upload.HttpUpload.HeadersPrefix")
						+ Common.strReplace(manager
								.getParam("Upload.HttpUpload.FieldName.ThumbnailFilePath"),
								"#COUNTER#", ""), URLEncoder.encode( remote_dir + this.di.getUploadThumbnailFileName() )});

				method.invoke(this.filePut, new Object[] {
						manager
						.getParam("Upload.HttpUpload.HeadersPrefix")
						+ Common.strReplace(manager
								.getParam("Upload.HttpUpload.FieldName.ThumbnailRealFilePath"),
								"#COUNTER#", ""), URLEncoder.encode(source.getParent()
										+ File.separatorChar
										+ this.di.getUploadThumbnailFileName())});

				method.invoke(this.filePut, new Object[] {
						manager.getParam("Upload.HttpUpload.HeadersPrefix")
								+ Common
										.strReplace(
												manager
														.getParam("Upload.HttpUpload.FieldName.ThumbnailFileSize"),
												"#COUNTER#", ""),
										String.valueOf(sourceThumb.length()) });

				method.invoke(this.filePut, new Object[] {
						manager.getParam("Upload.HttpUpload.HeadersPrefix")
								+ Common
										.strReplace(
												manager
														.getParam("Upload.HttpUpload.FieldName.ThumbnailFileIndex"),
												"#COUNTER#", ""),
										String.valueOf(fileIndex)});

			}

		}

		if( manager.getParam("Upload.HttpUpload.SendFileMD5").equalsIgnoreCase("true")
				&& this.di.getUploadThumbnail() != null && manager.getParamBool(
		"Upload.Thumbnails.Upload")){

			method.invoke(this.filePut, new Object[] {
					manager
					.getParam("Upload.HttpUpload.HeadersPrefix")
					+ Common.strReplace(manager
							.getParam("Upload.HttpUpload.FieldName.ThumbnailFileMD5"),
							"#COUNTER#", ""), MD5_thumb});

		}

	}

	/**
	 * For POST only: turns Upload.HttpUpload.CustomPostFields, a ';'-separated list of name=value
	 * entries, into string parts, then may add the named HTML form's values through liveConnect.
	 * "a=1;b=2" yields parts a=1 and b=2; an entry without '=' is skipped, and "x=y=z" keeps only
	 * x=y. An empty parameter gives one empty entry, which is skipped.
	 */
	private void addCustomFields() throws ClassNotFoundException, NoSuchMethodException,
	InstantiationException, IllegalAccessException,
	InvocationTargetException {

		if (!manager.getParamBool("Upload.HttpUpload.UsePutMethod")) {

			Object[] parts = null;

			Class stringPartClass = Class
					.forName("org.apache.commons.httpclient.methods.multipart.StringPart");

			Constructor stringConstr = stringPartClass
					.getConstructor(new Class[] { String.class, String.class,
							String.class });

			String customFields = manager.getParam("Upload.HttpUpload.CustomPostFields");
			String[] fieldsArr = customFields.split(";");
			String nameVal[] = null;

			for (int i = 0; i < fieldsArr.length; i++) {
				nameVal = fieldsArr[i].split("=");

				parts = null;

				if (nameVal.length > 1) {

					parts = new Object[] { stringConstr
							.newInstance(new Object[] { nameVal[0], nameVal[1], "UTF-8" }) };

				}

				if( parts != null )

					globalParts = appendArray(globalParts, parts);

			}

			// Each form value is a String[] pair; pairs shorter than two are skipped.
			if (manager
					.getParamBool("Upload.HttpUpload.AddFormValuesToPostFields")) {

				ArrayList formValues = manager.liveConnect.getFormValues(manager
						.getParam("Upload.HttpUpload.FormName"));

				Debug.println("Form values: " + formValues);

				String[] pair = null;

				if (formValues != null) {
					for (int i = 0; i < formValues.size(); i++) {
						pair = (String[]) formValues.get(i);

						parts = null;

						if (pair.length > 1) {

							parts = new Object[] { stringConstr
									.newInstance(new Object[] { pair[0],
											pair[1], "UTF-8" }) };

						}

						if( parts != null )
							globalParts = appendArray(globalParts, parts);

					}
				}
			}

		}
	}

	/**
	 * Same name=value parsing as addCustomFields, but the pairs become request headers on filePut
	 * or filePost, depending on UsePutMethod, followed by the form's values when
	 * AddFormValuesToHeaders is set.
	 */
	private void addCustomHeaders() throws ClassNotFoundException,
			NoSuchMethodException, InstantiationException,
			IllegalAccessException, InvocationTargetException {

		if (manager.getParamBool("Upload.HttpUpload.UsePutMethod")) {
			method = filePutClass.getMethod("addRequestHeader", new Class[] {
					String.class, String.class });
		} else {
			method = filePostClass.getMethod("addRequestHeader", new Class[] {
					String.class, String.class });
		}

		String customFields = manager.getParam("Upload.HttpUpload.CustomHeaders");

		String[] fieldsArr = customFields.split(";");
		String nameVal[] = null;

		for (int i = 0; i < fieldsArr.length; i++) {

			nameVal = fieldsArr[i].split("=");

			if (nameVal.length > 1) {

				if (manager.getParamBool("Upload.HttpUpload.UsePutMethod")) {

					method.invoke(this.filePut, new Object[] { nameVal[0],
							nameVal[1] });

				} else {

					method.invoke(this.filePost, new Object[] { nameVal[0],
							nameVal[1] });

				}

			}

		}

		if (manager.getParamBool("Upload.HttpUpload.AddFormValuesToHeaders")) {

			ArrayList formValues = manager.liveConnect.getFormValues(manager
					.getParam("Upload.HttpUpload.FormName"));

			String[] pair = null;

			if (formValues != null) {
				for (int i = 0; i < formValues.size(); i++) {
					pair = (String[]) formValues.get(i);

					if (pair.length > 1) {

						if (manager.getParamBool("Upload.HttpUpload.UsePutMethod")) {

							method.invoke(this.filePut, new Object[] { pair[0],
									pair[1] });

						} else {

							method.invoke(this.filePost, new Object[] { pair[0],
									pair[1] });

						}

					}

				}
			}

		}

	}

	/**
	 * Upload URL from Upload.UploadUrl, optionally with the form's values as query parameters,
	 * resolved against context. With pairs (a, "1 2") and (b, "x"), "upload.php" becomes
	 * "upload.php?a=1+2&b=x"; the one-argument encode uses the default encoding and turns spaces
	 * into '+'. The '?' or '&' is added even when no values follow.
	 */
	private URL getUploadUrl() throws MalformedURLException {
		String url = manager.getParam("Upload.UploadUrl");

		if (manager.getParamBool("Upload.HttpUpload.AddFormValuesToQueryString")) {

			ArrayList formValues = manager.liveConnect.getFormValues(manager
					.getParam("Upload.HttpUpload.FormName"));
			Debug.println("Form values for get : " + formValues);
			String[] pair = null;

			// A URL that already has a query gets '&'; otherwise '?' starts one.
			if (url.indexOf("?") > 0) {
				url += "&";
			} else {
				url += "?";
			}

			if (formValues != null) {
				for (int i = 0; i < formValues.size(); i++) {
					pair = (String[]) formValues.get(i);

					if (pair.length > 1) {
						url += pair[0] + "=" + URLEncoder.encode(pair[1]);
						if (i < formValues.size() - 1) {
							url += "&";
						}
					}

				}
			}

		}

		return new URL(this.context, url);
	}

	/**
	 * Sends the prepared request and returns its HTTP status. PUT (never for the completion post)
	 * streams the file, or only the thumbnail in thumbnail-only mode, from the resume offset, and
	 * may follow with a second PUT for the thumbnail. POST first sends a small test request, then
	 * a multipart body built from globalParts and the custom fields. Credentials are set on the
	 * client state again before either request is executed.
	 */
	private int httpUploadProcess( String remote_dir, String url, boolean isCompletePost ) throws ClassNotFoundException, NoSuchMethodException,
	InstantiationException, IllegalAccessException,
	InvocationTargetException, IOException, Exception {

		int status = 0;

		Class HttpMethodParamsClass = Class
				.forName("org.apache.commons.httpclient.params.HttpMethodParams");

		if(manager.getParamBool("Upload.HttpUpload.UsePutMethod") && !isCompletePost ){

			addCustomHeaders();

			// The test reduces to Thumbnails.Upload on and UploadOriginalFile off: the body is
			// then the thumbnail, if the item has one; in every other case it is the original
			// file.
			if( manager.getParamBool("Upload.Thumbnails.Upload") && (!manager.getParamBool(
			"Upload.Thumbnails.Upload") || !manager.getParamBool("Upload.Thumbnails.UploadOriginalFile")) ){

				if(  manager.getParamBool("Upload.Thumbnails.Upload") && !manager.getParamBool("Upload.Thumbnails.UploadOriginalFile") &&  this.di.getUploadThumbnail() != null ){

					addThumbnailHeaders( remote_dir, false );

					File sourceThumb = new File(this.di.getUploadThumbnail());

					FileInputStream fis = new FileInputStream(sourceThumb);


					// Skips the bytes that createPutMethod found on the server, and the entity
					// length is what remains: with 400 of 1000 on the server, 600 bytes are sent.
					if (manager.progress.currentFileBytesRead != 0) {

						fis.skip(manager.progress.currentFileBytesRead);

					}

					Class isRequestEntity = Class
							.forName("org.apache.commons.httpclient.methods.InputStreamRequestEntity");

					Object inputStreamRequest = isRequestEntity.getConstructor(
							new Class[] {
									InputStream.class,
									long.class,
									Class
											.forName("org.apache.commons.httpclient.methods.multipart.FilePartProgress") })
							.newInstance(new Object[] { fis,
									Long.valueOf(String.valueOf(sourceThumb.length() - manager.progress.currentFileBytesRead)),
									new HttpFileUploadMonitor(uid, this.element, this.filePut,
											false) });

					method = filePutClass.getMethod("setRequestEntity",
							new Class[] { Class
									.forName("org.apache.commons.httpclient.methods.RequestEntity") });

					method.invoke(filePut, new Object[] { inputStreamRequest });


				}

			}else{

				// The original file is streamed from the same resume offset.
				FileInputStream fis = new FileInputStream(source);

				if (manager.progress.currentFileBytesRead != 0) {

					fis.skip(manager.progress.currentFileBytesRead);

				}

				Class isRequestEntity = Class
						.forName("org.apache.commons.httpclient.methods.InputStreamRequestEntity");

				Object inputStreamRequest = isRequestEntity.getConstructor(
						new Class[] {
								InputStream.class,
								long.class,
								Class
										.forName("org.apache.commons.httpclient.methods.multipart.FilePartProgress") })
						.newInstance(new Object[] { fis,
								Long.valueOf(String.valueOf(source.length() - manager.progress.currentFileBytesRead)),
								new HttpFileUploadMonitor(uid, this.element, this.filePut,
										false) });

				method = filePutClass.getMethod("setRequestEntity",
						new Class[] { Class
								.forName("org.apache.commons.httpclient.methods.RequestEntity") });

				method.invoke(filePut, new Object[] { inputStreamRequest });

			}

			Object scope = Class
					.forName("org.apache.commons.httpclient.auth.AuthScope")
					.getConstructor(
							new Class[] { String.class, int.class, String.class,
									String.class }).newInstance(
							new Object[] { null, Integer.valueOf("-1"), null,
									null });

			Object httpState = HttpClientClass.getMethod("getState",
					new Class[] {}).invoke(client, new Object[] {});
			Class httpStateClass = Class
					.forName("org.apache.commons.httpclient.HttpState");
			this.method = httpStateClass.getMethod("setCredentials",
					new Class[] {
							Class
									.forName("org.apache.commons.httpclient.auth.AuthScope"),
							Class
									.forName("org.apache.commons.httpclient.Credentials") });

			this.method.invoke(httpState, new Object[] { scope,
					HttpAuthentication.getStaticCredentials(uid, false) });

			// Optional Expect: 100-continue, so the server can refuse before the body is sent.
			if (manager.getParamBool("Upload.HttpUpload.ExpectContinueHeader")) {

				this.method = filePutClass.getMethod("getParams");
				Object httpMethodParams = this.method.invoke(filePut);

				this.method = HttpMethodParamsClass.getMethod(
						"setBooleanParameter", new Class[] { String.class,
								boolean.class });
				this.method.invoke(httpMethodParams, new Object[] {
						"http.protocol.expect-continue", true });
			}

			httpUploadSetCookie(filePut);

			this.method = HttpClientClass.getMethod("executeMethod", new Class[]{
					Class
							.forName("org.apache.commons.httpclient.HttpMethod") });

			// executeMethod blocks until the response status has been read; recursiveDownload
			// checks the status returned here.
			status = ((Integer) this.method.invoke(client, new Object[]{ this.filePut })).intValue();

			// When both the original and the thumbnail are wanted, a second PUT follows for the
			// thumbnail. createPutMethod with isSecondTime skips the size probe, so the whole
			// thumbnail is sent, and its status replaces the first one's.
			if( manager.getParamBool("Upload.Thumbnails.Upload") && this.manager.getParamBool("Upload.Thumbnails.UploadOriginalFile") && this.di.getUploadThumbnail() != null ){

				createPutMethod( remote_dir , true, true );

				addThumbnailHeaders( remote_dir, true );

				File sourceThumb = new File(this.di.getUploadThumbnail());

				FileInputStream fis = new FileInputStream(sourceThumb);

				Class isRequestEntity = Class
				.forName("org.apache.commons.httpclient.methods.InputStreamRequestEntity");

				Object inputStreamRequest = isRequestEntity.getConstructor(
						new Class[] {
								InputStream.class,
								long.class,
								Class
										.forName("org.apache.commons.httpclient.methods.multipart.FilePartProgress") })
						.newInstance(new Object[] { fis,
								Long.valueOf(String.valueOf(sourceThumb.length())),
								new HttpFileUploadMonitor(uid, this.element, this.filePut,
										false) });

				this.method = this.filePutClass.getMethod("setRequestEntity", new Class[] {
						Class
						.forName("org.apache.commons.httpclient.methods.RequestEntity") });

				this.method.invoke(this.filePut, new Object[] { inputStreamRequest });

				this.method = HttpClientClass.getMethod("executeMethod", new Class[]{
						Class
						.forName("org.apache.commons.httpclient.HttpMethod") });

				status = ((Integer) this.method.invoke(client, new Object[]{ this.filePut })).intValue();


			}


		}else{

			// POST bodies always go out whole, so the offset is zeroed.
			manager.progress.currentFileBytesRead = 0;

			Class headMethodClass = null;

			// The test request uses HEAD or POST as Upload.HttpUpload.TestRequestMethod says,
			// carries the ID header and the cookie, and enables authentication. Its status is kept
			// in responseCode but does not stop the upload here, and its connection is released
			// before the real request.
			if( manager
					.getParam("Upload.HttpUpload.TestRequestMethod").toLowerCase().equals("head") ){
				headMethodClass = Class
				.forName("org.apache.commons.httpclient.methods.HeadMethod");
			}else{
				headMethodClass = Class
				.forName("org.apache.commons.httpclient.methods.PostMethod");
			}

			constructor = headMethodClass.getConstructor(new Class[]{ String.class });

			Object head = constructor
			.newInstance(new Object[] { new URL(context, url).toString() });

			this.method = headMethodClass.getMethod("addRequestHeader",
					new Class[] { String.class, String.class });
			this.method.invoke(head, new Object[] {
					manager
							.getParam("Upload.HttpUpload.HeadersPrefix")
							+ manager
									.getParam("Upload.HttpUpload.JavaPowUploadIDHeader"),
					String.valueOf(uid) });

			httpUploadSetCookie(head);

			this.method = headMethodClass.getMethod("setDoAuthentication",
					new Class[] { boolean.class });

			this.method.invoke(head, new Object[] { true });

			this.method = HttpClientClass.getMethod("executeMethod", new Class[] {
					Class
							.forName("org.apache.commons.httpclient.HttpMethod") });

			this.responseCode = (int)((Integer) this.method.invoke(this.client,
					new Object[] { head })).intValue();

			headMethodClass.getMethod("releaseConnection").invoke(head,
					new Object[] {});

			if (this.filePostClass == null) {
				this.filePostClass = Class
						.forName("org.apache.commons.httpclient.methods.PostMethod");
			}

			// An existing filePost is reused, as for the completion post and for items prepared by
			// httpUploadPrepareRequest.
			if (this.filePost == null) {
				constructor = this.filePostClass
						.getConstructor(new Class[] { String.class });
				this.filePost = constructor.newInstance(getUploadUrl()
						.toString());
			}

			// Custom fields must join globalParts before the entity is built from it.
			addCustomFields();
			addCustomHeaders();

			Class MultipartRequestEntityClass = Class
					.forName("org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity");

			this.method = this.filePostClass.getMethod("getParams");
			Object params = this.method.invoke(this.filePost);

			this.method = this.filePostClass.getMethod("setRequestEntity",
					new Class[] { Class
							.forName("org.apache.commons.httpclient.methods.RequestEntity") });

			// The Part[] array class is looked up by its binary name so that the constructor
			// accepts the reflectively created globalParts.
			constructor = MultipartRequestEntityClass.getConstructor(new Class[] {
					Class
							.forName("[Lorg.apache.commons.httpclient.methods.multipart.Part;"),
					HttpMethodParamsClass });

			this.method.invoke(this.filePost,
					new Object[] { constructor.newInstance(new Object[] {
							this.globalParts, params }) });

			// With the basic scheme the credentials go out with the first request instead of
			// waiting for a challenge.
			if (HttpAuthentication.getScheme().equals("basic")) {
				Object httpParams = HttpClientClass.getMethod("getParams",
						new Class[] {}).invoke(client, new Object[]{});

				this.method = this.httpClientParamsClass.getMethod(
						"setAuthenticationPreemptive",
						new Class[] { boolean.class });

				this.method.invoke(httpParams, new Object[] { true });
			}

			Object scope = Class
			.forName("org.apache.commons.httpclient.auth.AuthScope")
			.getConstructor(
					new Class[] { String.class, int.class, String.class,
					String.class }).newInstance(
							new Object[] { null, Integer.valueOf("-1"), null,
							null });

			Object httpState = HttpClientClass.getMethod("getState",
					new Class[] {}).invoke(client, new Object[] {});
			Class httpStateClass = Class
			.forName("org.apache.commons.httpclient.HttpState");
			this.method = httpStateClass.getMethod("setCredentials",
					new Class[] {
							Class
							.forName("org.apache.commons.httpclient.auth.AuthScope"),
							Class
							.forName("org.apache.commons.httpclient.Credentials") });

			this.method.invoke(httpState, new Object[] { scope,
			HttpAuthentication.getStaticCredentials(uid, false) });

			if (manager.getParamBool("Upload.HttpUpload.ExpectContinueHeader")) {

				this.method = this.filePostClass.getMethod("getParams");
				Object httpMethodParams = this.method.invoke(this.filePost);

				this.method = HttpMethodParamsClass.getMethod(
						"setBooleanParameter", new Class[] { String.class,
								boolean.class });
				this.method.invoke(httpMethodParams, new Object[] {
						"http.protocol.expect-continue", true });

				// The cookie policy is set only together with expect-continue.
				this.method = HttpMethodParamsClass.getMethod(
						"setCookiePolicy", new Class[] { String.class });
				this.method.invoke(httpMethodParams, new Object[] {
						"rfc2109" });
			}

			httpUploadSetCookie(this.filePost);

			this.method = this.HttpClientClass.getMethod("executeMethod", new Class[] {
					Class
							.forName("org.apache.commons.httpclient.HttpMethod") });

			status = ((Integer) this.method.invoke(this.client,
					new Object[]{ this.filePost })).intValue();

		}

		return status;

	}

	/**
	 * 
	 * @param remote_dir
	 * @param isThumb
	 * @param isSecondTime Skips the HEAD request that checks how much of the file is already on the server.
	 * @throws ClassNotFoundException
	 * @throws NoSuchMethodException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws MalformedURLException
	 */
	private void createPutMethod( String remote_dir, boolean isThumb, boolean isSecondTime ) throws ClassNotFoundException, NoSuchMethodException,
	InstantiationException, IllegalAccessException,
	InvocationTargetException, MalformedURLException {

		// Names are URL-encoded; "a b.txt" becomes "a+b.txt".
		String FileName = URLEncoder.encode(this.di.getFilename());

		if (isThumb) {
			FileName = URLEncoder.encode(this.di.getUploadThumbnailFileName());
		}

		// First call for an item: a HEAD on the target path asks how much of the file is already
		// there. The Content-Length of a 200 response becomes the resume offset; any other code
		// gives 0.
		if( !isSecondTime ){

			Class headMethodClass = Class
			.forName("org.apache.commons.httpclient.methods.HeadMethod");

			constructor = headMethodClass.getConstructor(new Class[]{ String.class });

			Object head = constructor
			.newInstance(new Object[] { new URL(context, manager.getParam("Upload.UploadUrl")).toString() });

			method = headMethodClass.getMethod("setPath", new Class[]{ String.class });
			// The path joins the upload URL's path, "//", remote_dir and the name; with path
			// "/up/", folder "docs/" and "a+b.txt" it is "/up///docs/a+b.txt".
			method.invoke(head, new Object[]{
					new URL(context, manager.getParam("Upload.UploadUrl")).getPath()+"//"
					+remote_dir
					+ FileName });

			this.method = headMethodClass.getMethod("addRequestHeader",
					new Class[] { String.class, String.class });

			this.method.invoke(head, new Object[] {
					manager
							.getParam("Upload.HttpUpload.HeadersPrefix")
							+ manager
									.getParam("Upload.HttpUpload.JavaPowUploadIDHeader"),
					String.valueOf(uid) });

			httpUploadSetCookie(head);

			this.method = headMethodClass.getMethod("setDoAuthentication",
					new Class[] { boolean.class });

			this.method.invoke(head, new Object[] { true });

			this.method = HttpClientClass.getMethod("executeMethod", new Class[]{
					Class
							.forName("org.apache.commons.httpclient.HttpMethod") });
			int code = ((Integer) this.method.invoke(client, new Object[]{ head })).intValue();

			if( code == HttpURLConnection.HTTP_OK ){
				manager.progress.currentFileBytesRead = ((Long) headMethodClass.getMethod("getResponseContentLength")
						.invoke(head, new Object[] {})).longValue();
			}else{
				manager.progress.currentFileBytesRead = 0;
			}

			// A value below 0 (no length header) or above the item's size falls back to 0, so a
			// server reporting 1500 for a 1000-byte file makes the upload start over.
			if( manager.progress.currentFileBytesRead < 0 || manager.progress.currentFileBytesRead > manager.progress.currentFileTotalBytes ){

				manager.progress.currentFileBytesRead = 0; // Ignore invalid lengths reported by the server

			}

			headMethodClass.getMethod("releaseConnection").invoke(head, new Object[]{});

		}

		if ( this.filePutClass == null) {
			this.filePutClass = Class
					.forName("org.apache.commons.httpclient.methods.PutMethod");
		}

		constructor = this.filePutClass.getConstructor(new Class[]{ String.class });
		// The PutMethod is rebuilt on every call; both paths come from getPath, which drops any
		// query string.
		this.filePut = constructor.newInstance(new Object[]{ new URL(context, manager.getParam("Upload.UploadUrl")).toString() });

		this.method = this.filePutClass.getMethod("setPath", new Class[]{ String.class });
		this.method.invoke(filePut, new Object[]{
				getUploadUrl().getPath()+"//"
				+remote_dir
				+ FileName });

	}

	/**
	 * Walks the children of t_root in order: folders recurse, and leaves are transferred one at a
	 * time through the per-file fields. For each leaf the order is initVars, setMode, a path or
	 * connection check, an optional overwrite prompt, a check request, the transfer and then the
	 * completion steps; a continue at any stage moves on to the next child.
	 */
	private void recursiveDownload(DownloadTreeNode t_root, File targetpath,
	String remote_dir, HttpURLConnection httpConn, boolean only_selected) {

		for (int i = 0; i < t_root.getChildCount(); i++) {

			// Event 11 carries the child index and the child count before each child.
			manager.getEventDispatcher().fireEvent(11, new Object[]{ new Integer(i), new Integer( t_root.getChildCount() ) } );

			if (!this.stopped) {

				this.element = (DownloadTreeNode) t_root.getChildAt(i);

				if (this.element.getChildCount() > 0) {

					if (!this.stopped) {

						String remote_dir_rec = remote_dir;

						// In upload mode each folder adds its name and '/' to the remote path,
						// except a node whose id is "download".
						if (manager.getParam("Common.UploadMode")
								.equalsIgnoreCase("true")
								&& this.element.getUserObject() instanceof ListItem
								&& !((ListItem) this.element.getUserObject())
										.getNode().getId().equalsIgnoreCase(
												"download")) {
							remote_dir_rec += this.element.toString() + "/";
						}

						// Once a folder is in the selection its whole subtree is processed
						// (only_selected false); otherwise the filtering goes on below it.
						if (only_selected) {
							if (manager.getExplorer().nodeInSelection(
									this.element)) {
								recursiveDownload(this.element, targetpath,

								remote_dir_rec, false);
							} else {
								recursiveDownload(this.element, targetpath,

								remote_dir_rec, true);
							}
						} else {
							recursiveDownload(this.element, targetpath,

							remote_dir_rec, false);
						}

					}

				} else if ((only_selected && manager.getExplorer()
						.nodeInSelection(this.element))

				|| !only_selected) {

					this.di = (ListItem) this.element.getUserObject();

					// Only checked, downloadable leaves are processed.
					if( this.di.isDownloadable() && this.di.checked ){

						// A cleared earlier error needs the row repainted.
						if( this.di.getCellComponent().clearError() )
							this.treemodel.nodeChanged( this.element );

						this.filesCount++;

						initVars();

						// initVars has just set mode to MODE_DOWNLOAD_HTTP, so this test passes
						// for every item; only the next line belongs to it, and the lines after it
						// always run.
						if (this.mode != MODE_UPLOAD_HTTP)
							manager.progress.currentFileName = this.di
									.getFilename();

							decodeFilename();

							this.url = this.di.getURL();

							if( this.url != null ){

								// -1 skips the item and -2 also stops the pass; setMode itself
								// sets stopped for some -1 cases too.
								this.mode = setMode(url);

								if (this.mode < 0) {
									if (this.mode == -2) {
										this.stopped = true;
									}
								} else {

									if( this.mode != MODE_UPLOAD_HTTP ){
										manager.getEventDispatcher().fireEvent(20, new Object[]{ this.di } );

										// SCROLL TO VISIBLE ZONE

										manager.getExplorer().scrollTo( this.element );
									}

									if (isDownloadMode(this.mode)) {
										prepareOutputPath(targetpath);
										if (this.outputfile == null) {
											manager.showError(manager.getParam("ErrorMessage.WrongFileUrl") + this.url.toString(), this.mode);
											this.di.getCellComponent().displayError(manager.getParam("ErrorMessage.WrongFileUrl") + this.url.toString());
											this.di.setStatus(4);
											treemodel.nodeChanged(this.element);
											continue; // File were not downloaded
										}
									} else if (this.mode == MODE_UPLOAD_FTP) {
										if (!ftpUploadCheckFile(remote_dir,
												false)) {
											treemodel
													.nodeChanged(this.element);
											continue; // File were not downloaded
										}
									}

									// Asks the overwrite question only when there may be something
									// to overwrite: for downloads when the local file exists, for
									// uploads when the FTP connection is open and its last reply,
									// the size query from ftpUploadCheckFile, was OK. A false
									// answer skips the item.
									if ((!isDownloadMode(this.mode) || !this.outputfile
											.exists())
											&& (isDownloadMode(this.mode)
													|| this.ftp == null
													|| !this.ftp.isConnected() 
													|| !isOkResponse(this.ftp.getReplyCode(), this.mode)
												)
													|| showOverwriteDialog(remote_dir, false)) {

										if( this.mode != MODE_UPLOAD_HTTP ){
											Common
											.logForUser(
													uid,
													this.mode,

													Common
													.strReplace(
																manager
																		.getParam("Common.LogArea.StatusMessage.StartingFile"),
																"#FILENAME#",
																this.di
																		.getFilename()),
													1);
										}

										try {

											this.responseCode = HttpURLConnection.HTTP_OK;

											// Check step per mode; a continue inside this switch
											// moves on to the next child of the for loop.
											switch (this.mode) {
											case MODE_DOWNLOAD_HTTP:
												if(!httpDownloadCheckFile()){
													treemodel.nodeChanged(this.element);
													continue; // File were not downloaded
												}
												break;
											case MODE_DOWNLOAD_FTP:
												if(!ftpDownloadCheckFile()){
													treemodel.nodeChanged(this.element);
													continue; // File were not downloaded
												}
												break;
											case MODE_UPLOAD_FTP:

												// FTP upload: the size comes from the list, and the
												// offset was already set by ftpUploadCheckFile from
												// the remote size.
												manager.progress.currentFileTotalBytes = this.di
														.getLengthAttr();
												this.responseCode = this.ftp
														.getResponseCode();

												break;
											case MODE_UPLOAD_HTTP:
												try {

													manager.progress.currentFileTotalBytes = this.di
															.getLengthAttr();

													// A client is made when none exists and is reused
													// until closeHttpUploadConnection drops it after a
													// batch.
													createHttpClientObject();

													if (this.manager
															.getParamBool("Upload.HttpUpload.UsePutMethod")) {
														// PUT requests are built now, including the size
														// probe; the thumbnail flag is true in
														// thumbnail-only mode, so the probe and the path use
														// the thumbnail's name.
														createPutMethod(
																remote_dir,

																this.manager
																		.getParamBool("Upload.Thumbnails.Upload")
																		&& !this.manager
																				.getParamBool("Upload.Thumbnails.UploadOriginalFile"),
																false);
													}

												} catch (NoSuchMethodException e) {
													manager
															.showError(
																	manager
																			.getParam("ErrorMessage.HttpClientLibraryNotInstalled"),
																	this.mode);
												} catch (InvocationTargetException e) {
													// The library's own exception is unwrapped and
													// rethrown to the catch at the end of this item.
													System.out.println(e.getTargetException().getMessage());
													throw (Exception)e.getTargetException();

												} catch (ClassNotFoundException e) {
													manager
															.showError(
																	manager
																			.getParam("ErrorMessage.HttpClientLibraryNotInstalled"),
																	this.mode);
												} catch (IllegalAccessException e) {
													System.out.println(e
															.getMessage());
												} catch (InstantiationException e) {
													System.out.println(e
															.getMessage());
												}
												break;
											}

											// For downloads the resume offset is the local file's
											// length, 0 when the file does not exist.
											if (isDownloadMode(this.mode)) {
												manager.progress.currentFileBytesRead = this.outputfile
														.length();
											}

											// Timing and totals start here except for POST
											// uploads; the file index advances for every mode but
											// HTTP upload.
											if( this.mode != MODE_UPLOAD_HTTP || (this.mode == MODE_UPLOAD_HTTP && this.manager.getParamBool("Upload.HttpUpload.UsePutMethod") ) ){

												manager.progress.startTimer = System
														.currentTimeMillis();

												if( this.mode != MODE_UPLOAD_HTTP )
													manager.progress.currentFileIndex++;

												manager.progress.totalBytesRead += manager.progress.currentFileBytesRead;

											}

											// A failed check is reported according to the mode; an
											// HTTP upload failure is shown without changing the
											// row's status. The item's connections are closed and
											// no transfer runs.
											if (!isOkResponse(this.responseCode, this.mode)
													&& !(this.mode == MODE_UPLOAD_FTP && this.ftp
															.getReply()
															.indexOf(
																	"The system can not find file specified") > 0)) {

												if (this.mode == MODE_DOWNLOAD_HTTP || this.mode == MODE_UPLOAD_HTTP) {

													if (this.mode == MODE_DOWNLOAD_HTTP){
														this.di.setStatus( 4 );

													}

													manager
															.showError(
																	Common
																			.strReplace(
																					manager
																							.getParam("ErrorMessage.HttpError"),
																					"#RESPONSE#",
																					String
																							.valueOf(this.responseCode)
																							+ " "
																							+ this.responseMessage),
																	this.mode);

													this.di
															.getCellComponent()
															.displayError("HTTP "+String.valueOf(this.responseCode)+" "+this.responseMessage);
												}
												if (this.mode == MODE_DOWNLOAD_FTP ||

												this.mode == MODE_UPLOAD_FTP) {

													this.di.setStatus( 4 );

													manager
													.showError(
															Common
															.strReplace(
																	manager.getParam("ErrorMessage.FtpError"),
																	"#RESPONSE#",
																	this.ftp.getResponse()),

															this.mode);

													this.di
													.getCellComponent()
													.displayError("FTP " + this.ftp.getResponse());
												}

												closeConnections();

												treemodel.nodeChanged(this.element);

											}else{

												// The server's size wins over the list's: with 1000
												// in the list and 1200 from the server, 200 is added
												// to totalBytes in download mode and the item's
												// length becomes 1200.
												if( manager.progress.currentFileTotalBytes != this.di
														.getLengthAttr() ){

													if( isDownloadMode(mode) )
														manager.progress.totalBytes += manager.progress.currentFileTotalBytes
														- this.di.getLengthAttr();

													this.di.setLength( manager.progress.currentFileTotalBytes );

												}

												// Runs the transfer for any upload and for a
												// download that is not yet complete; a local file
												// already at full length goes straight to the
												// completion steps with wasDownloaded still false.
												if ((manager.progress.currentFileBytesRead < manager.progress.currentFileTotalBytes
														&& isDownloadMode(this.mode) || !isDownloadMode(this.mode))) {

													if( this.mode != MODE_UPLOAD_HTTP ){

														manager.setStatus( manager.progress.getFormattedStatus() );

														this.di.getCellComponent().setBorder(
																	this.dottedBorder);

														this.di.getCellComponent().getProgressBar().setStringPainted(true);

														this.di.setStatus( 1 );

													}



													if (this.mode == MODE_DOWNLOAD_HTTP){
														httpDownloadFile();
													}

													// FTP download appends from the local length.
													if (this.mode == MODE_DOWNLOAD_FTP) {
														this.ftp
																.getFile(
																		this.outputfile
																				.getPath(),
																		this.outputfile
																				.length());
													}

													// The original is sent unless thumbnails are
													// uploaded without originals and the item has a
													// thumbnail; it resumes at the remote size found by
													// ftpUploadCheckFile.
													if (this.mode == MODE_UPLOAD_FTP) {

														if(  this.di.getUploadThumbnail() == null || !manager.getParamBool("Upload.Thumbnails.Upload") || (manager.getParamBool("Upload.Thumbnails.Upload") && manager.getParamBool("Upload.Thumbnails.UploadOriginalFile") ) ){

															this.ftp
															.putFile(
																	this.di
																			.getStringURL()
																			.toString(),
																			manager.progress.currentFileBytesRead);

														}

														// The thumbnail gets its own check and overwrite
														// prompt, and when sent it always starts at offset
														// 0.
														if( this.di.getUploadThumbnail() != null && manager.getParamBool("Upload.Thumbnails.Upload") ){

															if (ftpUploadCheckFile(  remote_dir, true )
																	&& !isDownloadMode(this.mode)
																	&& this.ftp != null
																	&& this.ftp.isConnected() 
																	&& isOkResponse(this.ftp.getReplyCode(), this.mode)
																	&& !showOverwriteDialog(remote_dir, true)) {

																continue; // Thumbnail upload skipped
															}

															this.ftp.putFile(this.di
																	.getUploadThumbnail(), this.di.getUploadThumbnailFileName(), 0);

														}


													}

													if (this.mode == MODE_UPLOAD_HTTP ) {

															try {

																// Adds this item to the pending request. The batch
																// is then sent when the count limit is reached, when
																// this item would reach the size limit, when it is
																// the last selected file, or always for PUT. With
																// MaxFilesCountPerRequest at 3, the third prepared
																// item sends the batch.
																httpUploadPrepareRequest( remote_dir );

																if ( ( manager
																		.getParamLong("Upload.HttpUpload.MaxFilesCountPerRequest") > 0
																		&& requestFilesCount >= manager
																				.getParamLong("Upload.HttpUpload.MaxFilesCountPerRequest") && requestFilesCount > 0)
																		|| ( manager
																				.getParamLong("Upload.HttpUpload.MaxFilesSizePerRequest") > 0
																				&& requestFilesSize + this.di.getLengthAttr() >= manager
																						.getParamLong("Upload.HttpUpload.MaxFilesSizePerRequest") && requestFilesSize > 0)
																		|| filesCount == manager.progress.selectedFilesCount
																		|| manager
																				.getParamBool("Upload.HttpUpload.UsePutMethod")) {

																	int status = 0;

																	status = httpUploadProcess( remote_dir, manager.getParam("Upload.UploadUrl"), false );

																	String resp = "";

																	// A stopped pass skips reading the response.
																	if(!this.stopped){

																		InputStream stream_resp = null;

																		if( ! manager.getParamBool("Upload.HttpUpload.UsePutMethod") ){
																			this.method = this.filePostClass.getMethod("getResponseBodyAsStream");
																			stream_resp =  (InputStream) this.method
																			.invoke(
																					this.filePost,
																					new Object[] {});
																		}else {
																			this.method = this.filePutClass.getMethod("getResponseBodyAsStream");
																			stream_resp =  (InputStream) this.method
																			.invoke(
																					this.filePut,
																					new Object[] {});
																		}

																		if (stream_resp != null) {

																			byte[] b_arr = new byte[1024];

																			try {
																				int read = stream_resp
																				.read(b_arr);


																				// The body is read in 1024-byte chunks until the
																				// stream ends or about 1 MB of text has been
																				// collected.
																				while (read > 0
																						&& resp.length() <  1024*1024) { // Stop reading after about 1MB


																					resp += new String(
																							b_arr,
																							0,
																							read);
																					read = stream_resp
																					.read(b_arr);
																				}

																			} catch (Exception e) {
																				Debug
																				.println(e
																						.getMessage());
																			}

																			try {
																				stream_resp
																				.close();
																			} catch (Exception e) {
																				Debug
																				.println(e
																						.getMessage());
																			}

																		}


																		// When a split pane exists, the response text is
																		// shown in its editor pane.
																		if( manager.getSplitPane() != null ){
																			manager
																			.setEditorPaneText(resp);
																			manager
																			.getSplitPane()
																			.resetToPreferredSizes();

																			Common.logForUser(uid, this.mode, "", 1);

																		}
																		this.last_StatusCode = status;
																		this.last_Response = resp;

																		// Event 18 carries the status and the response body.
																		manager.getEventDispatcher().fireEvent(18, new Object[]{ new Integer( status ), resp } );

																	}

																	this.last_StatusCode = status;
																	this.last_Response =  resp;

																	// On 200, for PUT uploads, an item whose status is
																	// already 2 is unticked and toggled off.
																	if (status == 200) {

																		if( ( this.mode != MODE_UPLOAD_HTTP || this.manager.getParamBool("Upload.HttpUpload.UsePutMethod") ) && this.di.getStatus() == 2){
																			this.element
																			.toggle(uid,false, false);
																			this.di.checked = false;
																		}

																	}else{

																		// Any other status: the file parts' monitors are
																		// told of the error, the library's status text joins
																		// the message, and the row gets status 4.
																		if( !this.stopped){

																			raiseErrorToHttpUploadMonitor();

																			Class httpStatus = Class
																			.forName("org.apache.commons.httpclient.HttpStatus");

																			String statusText = (String) httpStatus
																			.getMethod(
																					"getStatusText",
																					new Class[] { int.class })
																					.invoke(
																							null,
																							new Object[] { Integer.valueOf(String.valueOf(status)) });

																			manager
																			.showError(
																					Common
																					.strReplace(
																							manager
																							.getParam("ErrorMessage.HttpError"),
																							"#RESPONSE#",
																							String
																							.valueOf(status)
																							+ "-"
																							+ statusText),
																							this.mode);

																			this.di
																			.getCellComponent()
																			.displayError("HTTP "+String.valueOf(status)+"-"+statusText);

																			this.di.setStatus( 4 );
																			treemodel
																			.nodeChanged(this.element);

																		}

																	}

																	// BEGIN
																	// Recreating required HTTP object for next request
																	boolean storeCurrentFile = false;

																	// When this item would have pushed the batch to the
																	// size limit, httpUploadPrepareRequest left it out,
																	// so after the reset it is prepared again as the
																	// first item of a new batch. With a 10 MB limit, 8
																	// MB pending and a 3 MB item, the 8 MB go out and
																	// the new batch holds 3 MB; if the item is the last
																	// selected file, that batch is sent at once.
																	if( manager.getParamLong("Upload.HttpUpload.MaxFilesSizePerRequest") > 0 && requestFilesSize + this.di.getLengthAttr() >= manager
																			.getParamLong("Upload.HttpUpload.MaxFilesSizePerRequest")  ) {
																		storeCurrentFile = true;
																	}

																	// The batch is emptied and both counters reset
																	// whether or not the request succeeded.
																	globalParts = Array
																	.newInstance(
																			Class
																			.forName("org.apache.commons.httpclient.methods.multipart.Part"),
																			0);
																	requestFilesSize = 0;
																	requestFilesCount = 0;

																	closeHttpUploadConnection();

																	if( storeCurrentFile && this.di.getLengthAttr() < manager
																			.getParamLong("Upload.HttpUpload.MaxFilesSizePerRequest") ){
																		httpUploadPrepareRequest( remote_dir );
																		requestFilesSize += this.di.getLengthAttr();
																		// The last selected file has no later file to send
																		// its batch with, so the batch goes out now.
																		if( filesCount == manager.progress.selectedFilesCount
																				&& httpUploadProcess( remote_dir, manager.getParam("Upload.UploadUrl"), false ) != 200 ){
																			raiseErrorToHttpUploadMonitor();
																		}
																	}

																	// END OF Recreating required HTTP object

																} else {

																	// Not sent yet: the item's size joins the batch
																	// total unless it alone exceeds the limit.
																	if ( this.di.getLengthAttr() < manager
																			.getParamLong("Upload.HttpUpload.MaxFilesSizePerRequest") ) {
																		requestFilesSize += this.di
																		.getLengthAttr();
																	}
																}
															} catch (NoSuchMethodException e) {

																manager
																.showError(
																		manager
																		.getParam("ErrorMessage.HttpClientLibraryNotInstalled"),
																		this.mode);
																// A missing library ends this call of
																// recursiveDownload; a parent level carries on with
																// its remaining children.
																return;

															} catch (InvocationTargetException e) {

																// Library errors from the request are logged, the
																// monitors are notified, the batch is dropped and
																// the connection released; SSL failures get their
																// own message.
																Common
																.logForUser(
																		uid,
																		this.mode,
																		" Exception : "
																		+ e
																		.getTargetException()
																		.getMessage()
																		+ " - "
																		+ e
																		.getTargetException(),
																		2);

																e
																.getTargetException()
																.printStackTrace();
																Debug
																.println(e
																		.getTargetException()
																		.getMessage());

																raiseErrorToHttpUploadMonitor();

																globalParts = Array
																.newInstance(
																		Class
																		.forName("org.apache.commons.httpclient.methods.multipart.Part"),
																		0);
																requestFilesSize = 0;
																requestFilesCount = 0;

																closeHttpUploadConnection();

																if (e.getTargetException() instanceof SSLException) {
																	manager
																	.showError(
																			manager
																			.getParam("ErrorMessage.NotValidSSL"),
																			this.mode);

																} else {
																	manager
																	.showError(
																			" Exception : "
																			+ e
																			.getTargetException()
																			.getMessage(),
																			this.mode);

																}

															} catch (ClassNotFoundException e) {

																manager
																.showError(
																		manager
																		.getParam("ErrorMessage.HttpClientLibraryNotInstalled"),
																		this.mode);
																return;

															} catch (IllegalAccessException e) {
																Debug
																.println(e
																		.getMessage());
															} catch (InstantiationException e) {
																Debug
																.println(e
																		.getMessage());
															}

													}

													this.wasDownloaded = true;

												}

												// Completion steps for every mode except HTTP
												// upload.
												if( this.mode != MODE_UPLOAD_HTTP ){

													if ( manager.progress.currentFileBytesRead == manager.progress.currentFileTotalBytes ) {
														manager.setStatus( manager.getParam("Common.ProgressArea.StatusMessage.FileComplete") );
														this.di.getCellComponent().getProgressBar().setValue(100);
														manager.getProgressBar().setValue((int) manager.progress.getTotalPercent());


													}

													Common
													.logForUser(
															uid,
															this.mode,
															Common
															.strReplace(
																		manager
																				.getParam("Common.LogArea.StatusMessage.FinishFile"),
																		"#FILENAME#",
																		this.di
																				.getFilename()),
																				1);

													// handleDownloadComplete sets the final status and
													// may unzip the file.
													handleDownloadComplete( this.element , this.di, wasDownloaded );

													this.di.getCellComponent().getProgressBar().setStringPainted(false);

													closeConnections();
													this.di.getCellComponent().setBorder(this.noBorder);
													this.treemodel.nodeChanged(this.element);

												}

												// Reading past the expected size is only logged.
												if (manager.progress.currentFileBytesRead > manager.progress.currentFileTotalBytes) {
													System.err
													.println(manager
															.getParam("ErrorMessage.DownloadedMoreThanFilesize"));
												}

											}

									} catch (Exception e1) {

										// Any exception from the check or the transfer marks the
										// row with status 4 and is reported according to the mode.
										this.di.setStatus( 4 );

										this.di.getCellComponent().setBorder( this.noBorder );

										e1.printStackTrace();

										if (this.mode == MODE_DOWNLOAD_FTP
												|| this.mode == MODE_UPLOAD_FTP) {

											System.err
											.println(manager
													.getParam("ErrorMessage.ResponseMessage")
													+ this.ftp
															.getResponse());

											manager
											.showError(
													manager
															.getParam("ErrorMessage.ResponseMessage")
															+ this.ftp
																	.getResponse(),

													this.mode);


											this.di
											.getCellComponent()
											.displayError("FTP "+this.ftp.getResponse());

										}

										if (this.mode == MODE_DOWNLOAD_HTTP
												&& this.uc != null) {


											try {
												String MessageString = "";

												System.err
														.println(manager
																.getParam("ErrorMessage.RequestMethod")
																+ this.uc
																		.getRequestMethod());

												// ConnectException and SocketException are both
												// IOExceptions, so every I/O failure takes the
												// second branch with its own message; other
												// exceptions show the connection's response message,
												// whose reading may itself throw and is caught
												// below.
												if (!(e1 instanceof ConnectException
														|| e1 instanceof SocketException

												|| e1 instanceof IOException)) {

													MessageString = this.uc
															.getResponseMessage();

													manager
															.showError(
																	manager
																			.getParam("ErrorMessage.RequestMethod")
																			+ this.uc
																					.getRequestMethod()
																			+ "\r\n"
																			+ manager
																					.getParam("ErrorMessage.ResponseMessage")
																			+ MessageString,
																	this.mode);

												} else {

													MessageString = e1
															.getMessage();

													manager
															.showError(
																	MessageString,
																	this.mode);
												}

												System.err
														.println(manager
																.getParam("ErrorMessage.ResponseMessage")
																+ MessageString);

												this.di
												.getCellComponent()
												.displayError("HTTP " + MessageString);


											} catch (IOException e) {
												e.printStackTrace();
											}
										}

										if (this.mode == MODE_UPLOAD_HTTP) {
											manager
											.showError(e1
													.getMessage(),
													this.mode);

											this.di
											.getCellComponent()
											.displayError("HTTP " + e1.getMessage());
										}

										this.treemodel.nodeChanged(this.element);

										// Closing here leaves the next item to open its own
										// connection.
										closeConnections();

									}

								}
							}

						}
					}
				}
			}

		}

	}

	/**
	 * Walks the pending parts and calls errorOccured on the HttpFileUploadMonitor of each part
	 * whose class is exactly FilePart; the getClass comparison does not match subclasses of
	 * FilePart.
	 */
	protected void raiseErrorToHttpUploadMonitor() throws ClassNotFoundException,
			NoSuchMethodException, IllegalAccessException,
			InvocationTargetException {

		if (this.globalParts != null) {

			for (int j = 0; j < Array.getLength(this.globalParts); j++) {

				if (Array
						.get(globalParts, j)
						.getClass() == Class
						.forName("org.apache.commons.httpclient.methods.multipart.FilePart")) {
					Class filePart = Class
							.forName("org.apache.commons.httpclient.methods.multipart.FilePart");
					Object uploadMonitor = filePart.getMethod(
							"getFilePartProgress", new Class[] {}).invoke(
							Array.get(globalParts, j), new Object[] {});
					if (uploadMonitor != null)
						((HttpFileUploadMonitor) uploadMonitor).errorOccured();
				}
			}

		}
	}

	/**
	 * Final step for a finished item. When the pass was stopped the item gets status 3; otherwise
	 * a newly transferred file may be unzipped and the archive deleted, and an item not at status
	 * 4 is set to 2 and toggled off. Event 22 fires in both modes.
	 */
	protected void handleDownloadComplete( DownloadTreeNode element, ListItem di, boolean newFile ){

		if( this.stopped ){
			di.setStatus( 3 );
			manager.getEventDispatcher().fireEvent(23, new Object[]{ di }); // Download canceled
		}else{

			if( newFile && di.doUncompressAfterDownload() ) {
				doUncompress( element, di  );

				if( di.doDeleteAfterUncompress() ){
					di.getOutputfile().delete();
				}

			}

			if( di.getStatus() != 4 ){
				di.setStatus( 2 );
				element.toggle(uid,false, false);
			}

		}

		if( !manager.getParamBool("Common.UploadMode") )
			manager.getEventDispatcher().fireEvent(22, new Object[]{ di });
		else
			manager.getEventDispatcher().fireEvent(22, new Object[]{ di });

	}

	/**
	 * Unzips the item's output file into the folder that holds it and updates the row's bar as it
	 * goes; entries whose path would leave that folder are skipped.
	 */
	private void doUncompress( DownloadTreeNode element, ListItem di  ){

		String targetPath = di.getOutputfile().getParent();


		manager.getEventDispatcher().fireEvent(30, new Object[]{ di, targetPath });

		try{

			ZipFile zipFile = new ZipFile(di.getOutputfile());

			Enumeration entries = zipFile.entries();

			di.getCellComponent().getProgressBar().setStringPainted(true);
			di.getCellComponent().getProgressBar().setString(manager.getParam("Download.ListArea.Row.Progress.Uncompressing"));

			di.getCellComponent().getProgressBar().setValue(0);

			// current and total count uncompressed bytes over all entries; the first loop sums the
			// sizes, and ZipEntry.getSize returns -1 for an unknown size, which lowers the total.
			long current = 0;
			long total = 0;

			//Get totalsize;

			while(entries.hasMoreElements()) {

				ZipEntry entry = (ZipEntry)entries.nextElement();

				total += entry.getSize();

			}

			// entries() returns a new enumeration, starting again at the first entry.
			entries = zipFile.entries(); //Reset

			while( !this.stopped && entries.hasMoreElements()){

				ZipEntry entry = (ZipEntry)entries.nextElement();

				// Skip entries that would be written outside the target folder
				File entryFile = new File(targetPath, entry.getName());
				// The same canonical test as isInsideFolder: an entry named "../x" resolves
				// outside the folder and is skipped, as is one that resolves to the folder itself.
				if( !entryFile.getCanonicalPath().startsWith(new File(targetPath).getCanonicalPath() + File.separator) ){
					Debug.println("Skipping zip entry outside target folder: " + entry.getName());
					continue;
				}

				if( entry.isDirectory() ){

					File dirFile = new File(targetPath, entry.getName());

					if( dirFile.exists()){
						System.err.println(manager.getParam("ErrorMessage.FolderAlreadyExists")+dirFile);
					}else{
						// mkdir creates only one level, so a directory entry needs its parent to
						// exist already.
						if(!dirFile.mkdir()){
							System.err.println(manager.getParam("ErrorMessage.ErrorMakingFolder")+dirFile);
							manager.showError(manager.getParam("ErrorMessage.ErrorMakingFolder")+dirFile, this.mode);
						}
					}

				}else{

					File outFile = new File(targetPath, entry.getName());

					if( outFile.exists() ){

						System.err.println(manager.getParam("ErrorMessage.OverwritingFile")+outFile);

					}

					InputStream is = zipFile.getInputStream(entry);

					// A zip need not list the folders of its files as entries of their own.
					outFile.getParentFile().mkdirs();
					// An existing file is overwritten. A stop between chunks leaves the file
					// partial, and the size check below then reports the mismatch.
					OutputStream os = new FileOutputStream(outFile);


					byte[] buf = new byte[Integer.parseInt(manager
										.getParam("Common.BufferSize"))];



					int c;

					int perc = 0;

					while(  !stopped && (c = is.read(buf, 0, buf.length)) > 0) {
						os.write(buf, 0, c);

						current += c;
						// With 2000 bytes in total and 500 written, the bar shows 25.
						perc = (int)( (double)current/total*100 );

						di.getCellComponent().getProgressBar().setValue( perc );

					}

					manager.getEventDispatcher().fireEvent(31, new Object[]{ di,
							entry.getName(), outFile.toString(), new Integer( perc ),
							new Long(current), new Long(total)

					});

					this.treemodel.nodeChanged( element );

					os.flush();
					os.close();
					is.close();

					// Compares the written length with the size the entry declares.
					if(outFile.length() != entry.getSize() ){

						System.err.println(manager.getParam("ErrorMessage.UncompressingFilesizeDoNotMatch")+outFile+" ("+outFile.length()+"/"+entry.getSize()+")");
						manager.showError(manager.getParam("ErrorMessage.UncompressingFilesizeDoNotMatch")+outFile+" ("+outFile.length()+"/"+entry.getSize()+")", this.mode);

					}

				}

			}

			di.getCellComponent().getProgressBar().setStringPainted(false);
			di.getCellComponent().getProgressBar().setValue(100);
			this.treemodel.nodeChanged( element );

			zipFile.close();


		}catch(ZipException e){

			// ZipException extends IOException, so it has to be caught first to get its own
			// message.
			System.err.println(manager.getParam("ErrorMessage.Uncompressing")+di.getOutputfile());
			manager.showError(manager.getParam("ErrorMessage.Uncompressing")+di.getOutputfile(), this.mode);

			e.printStackTrace();

		} catch (IOException e) {

			System.err.println(manager.getParam("ErrorMessage.AccessingFile")+di.getOutputfile());
			manager.showError(manager.getParam("ErrorMessage.AccessingFile")+di.getOutputfile(), this.mode);

			e.printStackTrace();
		}

		if( this.stopped ){
			manager.getEventDispatcher().fireEvent(33, new Object[]{ di }); // Uncompressing canceled
		}

		di.getCellComponent().getProgressBar().setString(manager.getParam("Download.ListArea.Row.Progress.Uncompressed"));

		manager.getEventDispatcher().fireEvent(32, new Object[]{ di });

	}

	/**
	 * Runs on the Swing event thread. The download button toggles between DOWNLOAD and STOP
	 * through its action command; the show/hide box collapses or restores the file list and
	 * resizes the frame.
	 */
	public void actionPerformed(ActionEvent e) {

		if (e.getSource().equals(manager.getControlPanel().getButtonDownload())) {

			JButton clickedbutton = (JButton) e.getSource();

			if (clickedbutton.getActionCommand().equalsIgnoreCase( "DOWNLOAD" )) {

				// begin NULL target location logic

				if ( ( manager.getParam("Common.WindowMode").equalsIgnoreCase( "true" ) || manager.getParam("Common.AutoStart").equalsIgnoreCase( "true" ) )

						&& !manager.getParamBool("Common.UploadMode")
						&& null == this.manager.getHeaderPanel().jfc.getSelectedFile()){

					// In window or autostart download mode with no folder chosen, the header
					// panel's chooser is opened; if still nothing is chosen, the pass does not
					// start.
					this.manager.getHeaderPanel().actionPerformed(null);

					if( null == this.manager.getHeaderPanel().jfc.getSelectedFile() ){
						return;
					}

				}

				//# end of NULL target location logic

				clickedbutton.setText(manager.getParam("Common.ProgressArea.DownloadButton.StopLabel"));
				clickedbutton.updateUI();
				clickedbutton.repaint();
				clickedbutton.setActionCommand("STOP");
				// Cleared last, after the button shows its stop label; the worker notices within
				// 250 ms and starts the pass.
				this.stopped = false;

			} else if (clickedbutton.getActionCommand().equalsIgnoreCase("STOP")) {

				// Stopping only resets the display and sets the flag; the transfer loops see it,
				// and run then finishes the pass with its cleanup.
				manager.progress.reset();


				clickedbutton.setText(manager.getControlPanel()
						.getDownloadUploadLabel());
				clickedbutton.updateUI();
				clickedbutton.setActionCommand("DOWNLOAD");
				this.process_selected = false;
				this.stopped = true;

			}

		} else if (e.getSource().equals(manager.getControlPanel().getShowHide())) {

			JCheckBox clickedbutton = (JCheckBox) e.getSource();
			int additionalSize = 0;

			if (clickedbutton.getActionCommand().equalsIgnoreCase("SHOW")) {

				if (manager.getSplitPaneTop() != null) {
					manager.getSplitPaneTop().setVisible(true);
				} else {
					manager.getExplorer().setVisible(true);
				}

				if (manager.getSplitPane() != null)
					manager.getSplitPane().getBottomComponent().setVisible(true);

				if (!manager.getParamBool("Common.UploadMode")) {

					manager.getHeaderPanel().setVisible(true);

					// Growing back adds the header panel's height and, with a split pane, the
					// bottom part remembered in previousDevider.
					additionalSize = manager.getHeaderPanel().getSize().height;

					if (manager.getSplitPane() != null)
						additionalSize += this.previousDevider;

				} else {

					manager.getHeaderPanel().btnRemove
							.setVisible(true);

				}

				clickedbutton.setActionCommand("HIDE");

				this.manager.getFrame()
						.setSize(new Dimension(this.manager.getFrame().getSize().width,
								this.manager.getFrame().getSize().height
										+ ( this.manager.getExplorer()
												.getSize().height + additionalSize)));

				if (manager.getSplitPane() != null) {

					boolean full = false;

					if (manager.getSplitPane().getDividerLocation() == manager.getFrame()
							.getContentPane().getHeight())
						full = true;

					manager
							.getSplitPane()
							.getTopComponent()
							.setSize(new Dimension(
									manager.getSplitPane().getTopComponent()
											.getWidth(),
									this.previousDeviderLocation));

				}


			} else if (clickedbutton.getActionCommand()
					.equalsIgnoreCase("HIDE")) {

				if (this.manager.getSplitPaneTop() != null) {
					this.manager.getSplitPaneTop().setVisible(false);
				} else {
					this.manager.getExplorer().setVisible(false);
				}

				if (this.manager.getSplitPane() != null) {
					this.manager.getSplitPane().getBottomComponent().setVisible(true);
				}

				if (!this.manager.getParamBool("Common.UploadMode")) {
					this.manager.getHeaderPanel().setVisible(false);

					additionalSize = manager.getHeaderPanel().getSize().height;

					if (manager.getSplitPane() != null) {
						// With a frame 600 high and the divider at 400, 170 (600 - 400 - 30) is
						// taken off the frame and remembered for SHOW.
						additionalSize += this.manager.getFrame().getSize().height - this.manager.getSplitPane().getDividerLocation()-30;
						this.previousDevider = this.manager.getFrame().getSize().height-this.manager.getSplitPane().getDividerLocation()-30;
					}

				}

				clickedbutton.setText(manager.getParam("Common.ProgressArea.ShowHideLabel.Show"));
				clickedbutton.updateUI();
				clickedbutton.setActionCommand("SHOW");
				manager
						.getFrame()

						.setSize(new Dimension(this.manager.getFrame().getSize().width,
								this.manager.getFrame().getSize().height
										- ( this.manager.getExplorer()
												.getSize().height + additionalSize)));

				if (this.manager.getSplitPane() != null) {

					boolean full = false;

					if (this.manager.getSplitPane().getDividerLocation() == manager.getFrame()
							.getContentPane().getHeight())
						full = true;


					this.previousDeviderLocation = manager.getSplitPane()
							.getTopComponent().getHeight();

				}


			}

			// validate lays the frame out again after the size change.
			this.manager.getFrame().validate();

		}

	}


	/**
	 * Called for each chunk of an HTTP download. It records the chunk, then updates the row and
	 * total bars; the texts change only when the row percent moved, and the status line, tree
	 * repaint and event 21 are throttled by the progress object. Each if governs only the single
	 * statement after it, whatever the indentation suggests.
	 */
	protected void updateProgressInfo(int bytesRead,
			DownloadTreeNode element, ListItem di) {

		boolean canRefresh = false;
		boolean percentChanged = false;

		manager.progress.setReadChunk(bytesRead);

		// Compared before the bar is set, so the bar still holds the previous percent.
		if( di.getCellComponent().getProgressBar().getValue() != manager.progress.getCurrentFilePercent() ){
			percentChanged = true;
		}

		canRefresh = manager.progress.canRefreshProgress();

		if( manager.getParamBool("Common.ListArea.Row.Progress.Visible") ){
			di.getCellComponent().getProgressBar().setValue((int) manager.progress.getCurrentFilePercent());
		}else{
			di.getCellComponent().updatePanelUI();
		}

		manager
				.getProgressBar()
				.setValue( (int) manager.progress.getTotalPercent() );

		if( percentChanged )
			manager.getProgressBar().setString(manager.progress.replaceTokens(manager.getParam("Common.ProgressArea.TotalProgress.Text")) );

			if( percentChanged )
				di.getCellComponent().getProgressBar().setString(manager.progress.replaceTokens(manager.getParam("Common.ListArea.Row.Progress.Downloading")) );

				if( canRefresh )
					manager.setStatus( manager.progress.getFormattedStatus() );

					if( canRefresh )
						treemodel.nodeChanged(element);

				if( manager.progress.canFireJSEvent() )
					manager.getEventDispatcher().fireEvent(21, new Object[]{ di });

	}

	protected void setBorderColor() {
		this.dottedBorder = BorderFactory.createLineBorder(this.manager
				.getColor("Common.ListArea.Row.BorderColor"));
	}

	/**
	 * HTTP modes accept 200, 201 and 206, and FTP modes accept codes 1 to 3; so 404 fails a
	 * download and a code of 5 fails an FTP transfer.
	 */
	private boolean isOkResponse(int code, int mode) {

		if (
			(
			(mode == MODE_DOWNLOAD_HTTP || mode == MODE_UPLOAD_HTTP) &&
			(code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL || code == HttpURLConnection.HTTP_CREATED )
			)

			||

			(
			(mode == MODE_DOWNLOAD_FTP || mode == MODE_UPLOAD_FTP) &&
			code > 0 && code < 4
			)
		) return true;

		return false;

	}

	/**
	 * Picks the mode from the item's URL protocol and Common.UploadMode. http, https and ftp items
	 * are downloaded, and in upload mode give -1 with an error. file items are uploaded to
	 * Upload.UploadUrl: ftp gives MODE_UPLOAD_FTP, http or https MODE_UPLOAD_HTTP, anything else
	 * or a malformed URL -2 with the pass stopped. A file item in download mode gives -1, an empty
	 * or placeholder upload URL gives -1 and stops the pass, and any other protocol gives -1 and
	 * stops too.
	 */
	private int setMode( URL url) {

		// This first value is overwritten on every path below.
		int mode = MODE_DOWNLOAD_FTP;

		if (url.getProtocol().equalsIgnoreCase("http") || url.getProtocol().equalsIgnoreCase("https")) {
			if( !manager.getParam("Common.UploadMode").equalsIgnoreCase("true") ){
				mode = MODE_DOWNLOAD_HTTP;
			}else{

				manager.showError(manager.getParam("ErrorMessage.RemoteFilesInUploadMode"), -1);

				mode = -1;

			}
		} else if( url.getProtocol().equalsIgnoreCase("ftp") ) {

			if( !manager.getParam("Common.UploadMode").equalsIgnoreCase("true") ){
				mode = MODE_DOWNLOAD_FTP;
			}else{

				manager.showError(manager.getParam("ErrorMessage.RemoteFilesInUploadMode"), -1);

				mode = -1;

			}

		}else if( url.getProtocol().equalsIgnoreCase("file") ){

			if( !manager.getParam("Common.UploadMode").equalsIgnoreCase("true") || (manager.getParam("Upload.UploadUrl").equals("!uploadUrl!") || manager.getParam("Upload.UploadUrl").equalsIgnoreCase("") || manager.getParam("Upload.UploadUrl") == null) ){

				if( !manager.getParam("Common.UploadMode").equalsIgnoreCase("true") ){

					manager.showError(manager.getParam("ErrorMessage.LocalFilesInDownloadMode"), -1);

				}else if( manager.getParam("Upload.UploadUrl").equals("!uploadUrl!") || manager.getParam("Upload.UploadUrl").equalsIgnoreCase("") || manager.getParam("Upload.UploadUrl") == null ){

					manager.showError(manager.getParam("ErrorMessage.UploadUrlEmpty"), -1);

					this.stopped = true;

				}

				mode = -1;

			}else{

				try {

					this.uploadUrl = new URL(this.context, manager.getParam("Upload.UploadUrl"));

					System.out.println(this.uploadUrl);

					if ( this.uploadUrl.getProtocol().equalsIgnoreCase("ftp") ) {
						mode = MODE_UPLOAD_FTP;
					} else if ( this.uploadUrl.getProtocol().equalsIgnoreCase("http") || this.uploadUrl.getProtocol().equalsIgnoreCase("https") ) {
						mode = MODE_UPLOAD_HTTP;
					} else {

						throw new MalformedURLException();

					}

				} catch (MalformedURLException mue) {

					mue.printStackTrace();
					manager.showError(manager.getParam("ErrorMessage.WrongUploadUrl") , -1);
					this.stopped = true;

					mode = -2;
				}

			}

		}else{

			manager.showError(manager.getParam("ErrorMessage.WrongFileUrl") + url.toString(), -1);
			this.stopped = true;
			mode = -1;

		}

		return mode;

	}

	/**
	 * Returns a new Part[] holding target's elements followed by source's, so 3 existing and 2 new
	 * give 5; a null target counts as empty. Every call copies the whole array, and it returns
	 * null when the Part class cannot be loaded.
	 */
	private Object appendArray( Object target, Object[] source ){

		try {
			if( target == null ){
				target = Array.newInstance( Class
						.forName("org.apache.commons.httpclient.methods.multipart.Part"), 0);
			}
		} catch (ClassNotFoundException e) {
			manager.showError(manager.getParam("ErrorMessage.HttpClientLibraryNotInstalled"), this.mode);
		}

		Object newPart = null;

		try {
			newPart = Array.newInstance( Class
					.forName("org.apache.commons.httpclient.methods.multipart.Part"), Array.getLength(
							target)+source.length );
		} catch (ClassNotFoundException e) {
			Debug.println(e.getMessage());
		}

		if( newPart != null ){
			System.arraycopy(target, 0, newPart, 0, Array.getLength(
					target));
			System.arraycopy(source, 0, newPart, Array.getLength(
					target), source.length);
		}

		return newPart;

	}

	/**
	 * Resets globalParts to an empty Part[]; when the library is missing, that is reported and
	 * globalParts stays as it was.
	 */
	protected void clearParts(){
		try {

			this.globalParts = Array.newInstance( Class
					.forName("org.apache.commons.httpclient.methods.multipart.Part"), 0);

		} catch (ClassNotFoundException e) {
			manager.showError(manager.getParam("ErrorMessage.HttpClientLibraryNotInstalled"), MODE_UPLOAD_HTTP);
		}

	}

	/**
	 * Sets the client's proxy from Common.getProxy for the upload URL; NO_PROXY leaves the client
	 * unchanged. Host and port go to the host configuration, and proxy credentials for any scope
	 * go to the client state. Reassigning the method parameter does not change this.method, and
	 * every exception is caught here.
	 */
	private void setHttpUploadProxy(Object client, Class HttpClientClass,
			Method method) {
		try {

			Proxy prx = Common.getProxy( uid, new URL(this.context, manager.getParam("Upload.UploadUrl") ));

			if (prx != Proxy.NO_PROXY ) {

			Class hostConfigurationClass = Class.forName("org.apache.commons.httpclient.HostConfiguration");

			method = HttpClientClass.getMethod("getHostConfiguration");

			Object hostConfig = method.invoke(client, new Object[] {});

			method = hostConfigurationClass.getMethod("setProxy",
					new Class[] { String.class, int.class });

			method.invoke(hostConfig, new Object[] {
						((InetSocketAddress) prx.address()).getHostName(),
						((InetSocketAddress) prx.address()).getPort() });

			Object scope = Class.forName(
					"org.apache.commons.httpclient.auth.AuthScope")
					.getConstructor(
							new Class[] { String.class, int.class, String.class,
									String.class }).newInstance(
							new Object[] { null, Integer.valueOf("-1"), null,
									null });

			Object httpState = HttpClientClass.getMethod("getState",
					new Class[] {}).invoke(client, new Object[] {});

			Class httpStateClass = Class
					.forName("org.apache.commons.httpclient.HttpState");

			method = httpStateClass.getMethod("setProxyCredentials",
					new Class[] {
							Class
									.forName("org.apache.commons.httpclient.auth.AuthScope"),
							Class
									.forName("org.apache.commons.httpclient.Credentials") });

			method.invoke(httpState, new Object[] { scope,

			HttpAuthentication.getStaticCredentials(uid, true) });

			}

		} catch (NoSuchMethodException e) {

			manager.showError(manager.getParam("ErrorMessage.HttpClientLibraryNotInstalled"), MODE_UPLOAD_HTTP);

		} catch (InvocationTargetException e) {
			Debug.println(e.getMessage());
		} catch (ClassNotFoundException e) {
			manager.showError(manager.getParam("ErrorMessage.HttpClientLibraryNotInstalled"), MODE_UPLOAD_HTTP);
		} catch (IllegalAccessException e) {
			Debug.println(e.getMessage());
		} catch (InstantiationException e) {
			Debug.println(e.getMessage());
		} catch (Exception e) {
			Debug.println(e.getMessage());
		}

	}

	/**
	 * Opens the URL and returns the cookies that the cookie handler gives for it, or null when
	 * there is none or any error occurs.
	 */
	protected String getBrowserCookie(URL url){

		try {

			HttpURLConnection uc;

			// Same proxy rule as the other connections.
			if (!Common.isOperOnWin()) {

				uc = (HttpURLConnection) url.openConnection( Common.getProxy( uid, url) );

			} else {

				uc = (HttpURLConnection) url.openConnection();
			}

			// connect sends the request to the given URL.
			uc.connect();

			// A connected connection no longer gives its request headers: the cookies come from
			// the cookie handler (the browser's, in the plug-in).
			java.util.List cookies = (java.util.List) java.net.CookieHandler.getDefault()
					.get(url.toURI(), new java.util.HashMap()).get("Cookie");
			// Several cookies are joined, so "a=1" and "b=2" give "a=1; b=2". A missing Cookie
			// entry gives null; with no default handler the call fails and the catch returns null.
			String cookie = cookies == null || cookies.isEmpty() ? null : String.join("; ", cookies);

			uc.disconnect();

			return cookie;

		} catch (Exception e) {
			Debug.println(e.getMessage());
		}


		return null;

	}

}
