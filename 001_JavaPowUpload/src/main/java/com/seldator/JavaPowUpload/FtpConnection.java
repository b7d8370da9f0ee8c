/*
 * Wraps an FtpBean so one transfer item can connect to an FTP server from a URL, look up a file's
 * size, delete files, change into or create directories, and download or upload with progress
 * reporting. The URL passed to connect(URL) is stored and used by later calls: cd, getFile,
 * putFile and the reply getters use it. Those calls do nothing, or return empty values, until
 * connect(URL) has stored a non-null URL. The class also acts as the transfer observer: FtpBean
 * calls it back per chunk, and it forwards progress for the current tree node and item and honours
 * the panel's stop flag.
 */
package com.seldator.JavaPowUpload;

import com.seldator.JavaPowUpload.ftp.FtpBean;
import com.seldator.JavaPowUpload.ftp.FtpException;
import com.seldator.JavaPowUpload.ftp.FtpListResult;
import com.seldator.JavaPowUpload.ftp.FtpObserver;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public class FtpConnection implements FtpObserver {
	private FtpBean ftp;
	private URL ftpUrl;
	private String response = "200";
	private DownloadTreeNode dtn = null;
	private ListItem di = null;
	private String uid;

	/**
	 * The item is taken from the node's user object, so a node must hold a ListItem; with a null
	 * node, di stays null and progress is not reported.
	 */
	protected FtpConnection(String uid, DownloadTreeNode dtn) {
		this.uid = uid;
		ftp = new FtpBean(uid);
		this.dtn = dtn;
		if (this.dtn != null) {
			this.di = (ListItem) this.dtn.getUserObject();
		}
	}

	protected void setDtn(DownloadTreeNode dtn) {
		this.dtn = dtn;
		if (this.dtn != null) {
			this.di = (ListItem) this.dtn.getUserObject();
		}
	}

	protected int getResponseCode() {
		return getReplyCode();
	}

	protected String getResponse() {
		return getReply();
	}

	/**
	 * Credentials come from the URL user info if present, else from LoginDialog when it holds a
	 * non-empty name, else anonymous defaults. Any failure closes the connection and is rethrown
	 * as FtpException carrying only the message.
	 */
	protected void connect(URL ftpUrl) throws FtpException, IOException {
		try {
			if (ftpUrl != null) {
				this.ftpUrl = ftpUrl;
				String userName = "anonymous";
				String userPassw = "anonymous@uploader.example";
				if (ftpUrl.getUserInfo() != null) {
					// The split is at the first colon, so user info "a:b:c" gives name "a" and
					// password "b:c"; user info with no colon gives that name and an empty
					// password.
					if (ftpUrl.getUserInfo().indexOf(":") != -1) {
						userName = ftpUrl.getUserInfo().substring(0, ftpUrl.getUserInfo().indexOf(":"));
						userPassw = ftpUrl.getUserInfo().substring(ftpUrl.getUserInfo().indexOf(":") + 1);
					} else {
						userName = ftpUrl.getUserInfo();
						userPassw = "";
					}
				} else if (LoginDialog.getUserName().length() > 0) {
					userName = LoginDialog.getUserName();
					userPassw = LoginDialog.getUserPassword();
				}
				if (ftpUrl.getPort() > 0) {
					ftp.setPort(ftpUrl.getPort());
				}
				// Passive mode is only switched off when the parameter is exactly "false",
				// ignoring case; any other value leaves the FtpBean default.
				if (Manager.getInstance(this.uid).getParam("Common.FtpPassiveTransferMode").equalsIgnoreCase("false")) {
					ftp.setPassiveModeTransfer(false);
				}
				connect(ftpUrl.getHost(), userName, userPassw);
				// A path ending in "/" is treated as a directory to enter; any other path is left
				// as a file path for getFile and getFileLength.
				if (ftpUrl.getPath().endsWith("/")) {
					ftp.setDirectory((ftpUrl.getPath()));
				}
			}
		} catch (Exception ex) {
			ftp.close();
			System.err.println(ex.getMessage());
			throw new FtpException(ex.getMessage());
		}
	}

	/**
	 * The first call opens the connection, optionally through the proxy, and sets encoding, logger
	 * and buffer size. Later calls on a live connection only log in again with an empty account.
	 */
	protected void connect(String ftpHost, String userName, String userPassw) throws Exception {
		try {
			// Clears any earlier stop request so a reused connection can transfer again.
			ftp.stopReset();
			if (!ftp.isConnnected()) {
				ftp.setEncoding(System.getProperty("file.encoding"));
				ftp.setLogger(new FtpLogger(this.uid));

				if (Manager.getInstance(this.uid).getMessages().getRuntimeParamBool("proxy.useproxy") || Manager.getInstance(this.uid).getMessages().getRuntimeParamBool("proxy.usebrowser")) {
					ftp.ftpConnect(ftpHost, userName, userPassw,
						Manager.getInstance(this.uid).getMessages().getRuntimeParam("proxy.host"),
						(int)Manager.getInstance(this.uid).getMessages().getRuntimeParamLong("proxy.port"),
						Manager.getInstance(this.uid).getMessages().getRuntimeParam("proxy.login"),
						Manager.getInstance(this.uid).getMessages().getRuntimeParam("proxy.password"),
						Manager.getInstance(this.uid).getMessages().getLocalParamBool("proxy.usebrowser"));
				} else {
					ftp.ftpConnect(ftpHost, userName, userPassw);
				}

				ftp.setBufferSize(Integer.parseInt(Manager.getInstance(uid).getParam("Common.BufferSize")));
			} else {
				ftp.ftpLogin(userName, userPassw, "");
			}
		} catch (Exception ex) {
			System.err.println(ex.getMessage());
			// A reply starting with "530" opens the login dialog and retries with the new
			// credentials. If the user cancels, the method returns without throwing even though no
			// login succeeded.
			if (ftp.getReply().length() > 3 && ftp.getReply().substring(0, 3).equals("530")) {
				System.err.println("BAD LOGIN. Ask to user.");
				if (LoginDialog.show(this.uid, ftpHost, ftpUrl.toString(), false, false)) {
					connect(ftpHost, LoginDialog.getUserName(), LoginDialog.getUserPassword());
				}
			} else {
				ftp.close();
				throw ex;
			}
		}
	}

	protected long getFileLength() {
		return getFileLength(null);
	}

	protected void setReply(String rep) {
		ftp.setReply(rep);
	}

	/**
	 * Lists the parent directory and returns the size of the first regular file whose name
	 * matches. It returns 0 both when the file is missing and when listing fails, and sets a "550"
	 * reply in those cases, so callers must check the reply to tell a missing file from an empty
	 * one.
	 */
	protected long getFileLength(String file2len) {
		FtpListResult ftplrs = null;
		if ((ftpUrl != null || file2len != null) && ftp.isConnnected()) {
			File f;
			if (file2len == null) {
				f = new File(ftpUrl.getFile());
			} else {
				f = new File(file2len);
			}
			try {
				String dir = f.getParent();
				// A bare name such as "a.txt" has no parent, so the current directory "./" is
				// listed; otherwise the parent is passed through Common.strReplace to put "/" in
				// place of the backslash pattern.
				if (dir == null) {
					dir = "./";
				} else {
					dir = Common.strReplace(dir, "\\\\", "/");
				}
				ftp.setDirectory(dir);
				ftplrs = ftp.getDirectoryContent();
			} catch (Exception ex) {
				ftp.setReply("550 " + f.getName() + ": The system can not find file specified.");
				return 0;
			}
			if (ftplrs != null) {
				while (ftplrs.next()) {
					// type 2 is a regular file
					if (ftplrs.getType() == 2) {
						if (ftplrs.getName().equals(f.getName())) {
							return ftplrs.getSize();
						}
					}
				}
			}
			ftp.setReply("550 " + f.getName() + ": The system can not find file specified.");
		}
		return 0;
	}

	/**
	 * Unlike getFileLength, this enters the directory through cd, so a missing directory is
	 * created before the listing. Only the first regular file with the exact name is deleted.
	 */
	protected boolean deleteFile(String file) {
		FtpListResult ftplrs = null;
		File f;
		if (file != null && ftp.isConnnected()) {
			f = new File(file);
			try {
				String dir = f.getParent();
				if (dir == null) {
					dir = ".";
				} else {
					dir = Common.strReplace(dir, "\\\\", "/");
				}
				if (!cd(dir)) {
					return false;
				}
				ftplrs = ftp.getDirectoryContent();
			} catch (Exception ex) {
				System.out.println(ex);
				ftp.setReply("550 " + f.getName() + ": The system can not find file specified.");
				return false;
			}
			while (ftplrs.next()) {
				if (ftplrs.getType() == 2) {
					if (ftplrs.getName().equals(f.getName())) {
						try {
							ftp.fileDelete(f.getName());
						} catch (Exception ex) {
							return false;
						}
						return true;
					}
				}
			}
			ftp.setReply("550 " + f.getName() + ": The system can not find file specified.");
		}
		return false;
	}

	protected void close() {
		try {
			ftp.close();
		} catch (Exception ex) {
			System.err.println(ex.getMessage());
		}
	}

	/**
	 * Does nothing when no URL is stored or the connection is down. Errors are recorded in
	 * response. The user sees an error and the item status is changed only when the transfer was
	 * not stopped on purpose; this needs a non-null item, so a node must have been given.
	 */
	protected void getFile(String fileName, long startPosition) throws IOException {
		try {
			if (ftpUrl != null && ftp.isConnnected()) {
				ftp.getBinaryFile(ftpUrl.getPath(), fileName, startPosition, this);
			}
		} catch (FtpException ex) {
			System.err.println(ex.getMessage() + "\r\n  Sevrer reply: " + ex.getMessage());
			this.response = ex.getMessage();
			if (!ftp.getStopped()) {
				Manager.getInstance(this.uid).showError("Error downloading file from ftp server. " + response, 1);
				di.getCellComponent().displayError("FTP: " + ex.getMessage());
				di.setStatus(4);
			}
		}
	}

	protected boolean isConnected() {
		return ftp.isConnnected();
	}

	protected void putFile(String filePath, long startPosition) throws IOException {
		// The remote name defaults to the local file's last path element, e.g. "/tmp/x/a.jpg" is
		// stored as "a.jpg".
		putFile(filePath, new File(filePath).getName(), startPosition);
	}

	protected void putFile(String filePath, String targetName, long startPosition) throws IOException {
		try {
			if (ftpUrl != null && ftp.isConnnected()) {
				ftp.putBinaryFile(filePath, targetName, startPosition, this);
			}
		} catch (Exception ex) {
			System.err.println(ex.getMessage() + "\r\n  Sevrer reply: " + ex.getMessage());
			this.response = ex.getMessage();
			if (!ftp.getStopped()) {
				Manager.getInstance(this.uid).showError("Error uploading file to ftp server. " + response, 2);
				di.getCellComponent().displayError("FTP: " + ex.getMessage());
				di.setStatus(4);
			}
		}
	}

	//**** FtpObserver implementation ****

	/**
	 * Method is called by ftp when bytes read from server.
	 * @param bytes int
	 */
	public void byteRead(int bytes) {
		// Checked on every chunk, so a stop request ends the transfer at the next buffer rather
		// than at once.
		if (Manager.getInstance(this.uid).getControlPanel().getActionDownload().stopped) {
			ftp.stopDownload();
		}
		if ((dtn != null) && (di != null)) {
			Manager.getInstance(this.uid).getControlPanel().getActionDownload().updateProgressInfo(bytes, dtn, di);
		}
	}

	/**
	 * Method is called by ftp when bytes write to server.
	 * @param bytes int
	 */
	public void byteWrite(int bytes) {
		// Uploads are stopped through the same stopDownload call that downloads use.
		if (Manager.getInstance(this.uid).getControlPanel().getActionDownload().stopped) {
			Debug.println("Stop upload");
			ftp.stopDownload();
		}
		if ((dtn != null) && (di != null)) {
			Manager.getInstance(this.uid).getControlPanel().getActionDownload().updateProgressInfo(bytes, dtn, di);
		}
	}

	/**
	 * Paths are resolved from the root, then the URL path, then dir, so a relative dir always
	 * lands under the URL path. If any step fails, dir is created and entered from whatever
	 * directory the earlier steps reached; failure of that sets a "550" reply.
	 */
	protected boolean cd(String dir) {
		try {
			ftp.setDirectory("/");
			ftp.setDirectory(this.ftpUrl.getPath());
			ftp.setDirectory(dir);
			return true;
		} catch (Exception ex) {
			try {
				Debug.println("Current dir is:" + ftp.getDirectory() + " Create directory: " + dir);
				ftp.makeDirectory(dir);
				ftp.setDirectory(dir);
				return true;
			} catch (Exception ex2) {
				ftp.setReply("550 " + dir + ": " + ex2.getMessage());
				this.response = ex2.getMessage();
				return false;
			}
		}
	}

	protected boolean isPositiveReply() {
		return ftp.isPositiveReply();
	}

	/**
	 * Returns only the first digit of the reply, e.g. "530 Login incorrect" gives 5. It returns 0
	 * when there is no URL, no reply, or a non-digit first character.
	 */
	protected int getReplyCode() {
		if (ftpUrl != null) {
			String rep = ftp.getReply();
			if (rep != null && rep.length() > 0) {
				String reply_type = rep.substring(0, 1);
				try {
					return Integer.valueOf(reply_type).intValue();
				} catch (Exception ex) {
					return 0;
				}
			} else {
				return 0;
			}
		} else {
			return 0;
		}
	}

	protected String getReply() {
		if (ftpUrl != null) {
			return ftp.getReply();
		} else {
			return "";
		}
	}

	protected String getReplyMessage() {
		if (ftpUrl != null) {
			return ftp.getReplyMessage();
		} else {
			return "";
		}
	}
}
