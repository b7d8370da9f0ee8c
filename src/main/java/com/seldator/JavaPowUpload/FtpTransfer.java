/*
 * Runs one FTP or FTPS session with Apache Commons Net for a single list item. connect opens the
 * control connection and logs in; after that, upload, download, getFileSize, exists and
 * deleteRemote work on paths resolved under the URL's path. All calls share the client, the site
 * set by connect and the server's working directory, and changeDirectory moves that directory as a
 * side effect. As the stream listener it forwards transfer progress to the uploader and aborts
 * the transfer once the uploader is stopped. Failures are logged and rethrown unchecked through
 * rethrowUnchecked.
 */
package com.seldator.JavaPowUpload;

import com.seldator.JavaPowUpload.dialog.LoginDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;

public final class FtpTransfer implements CopyStreamListener {
	private FTPClient client;

	private ServerUrl site;

	/**
	 * Message of the most recent failure; it starts as "200".
	 */
	private String lastReply = "200";

	private String sessionId = null;
	
	private FileTreeNode node = null;

	private UploadListItem item = null;

	protected FtpTransfer(String sessionId, FileTreeNode node) {
		this.sessionId = sessionId;
		this.node = node;
		if (this.node != null) {
			// The node's user object must be an UploadListItem, or the cast fails.
			item = (UploadListItem) this.node.getUserObject();
		}
	}

	protected final void setNode(FileTreeNode node) {
		this.node = node;
		if (this.node != null) {
			item = (UploadListItem) this.node.getUserObject();
		}
	}

	@Override
	public final void bytesTransferred(CopyStreamEvent event) {
	}

	@Override
	public final void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
		if (node != null && item != null) {
			// The size of this chunk is reported, not the running total.
			Manager.getInstance(sessionId).getControlPanel().getActionHandler().onProgress(bytesTransferred, node, item);
			if (Manager.getInstance(sessionId).getControlPanel().getActionHandler().stopRequested) {
				try {
					client.abort();
				} catch (IOException e) {
					System.err.println(e.getMessage());
				}
			}
		}
	}

	protected final void connect(ServerUrl url) {
		try {
			try {
				if (url == null) {
					return;
				}
				// For ftps the implicit-SSL flag comes from a parameter; every other protocol
				// gets plain FTP.
				if (url.getProtocol().equalsIgnoreCase("ftps")) {
					client = new FTPSClient(Manager.getInstance(sessionId).getParamBool("Common.Ftp.ImplictSSL"));
				} else {
					client = new FTPClient();
				}
				client.setCopyStreamListener(this);
				client.addProtocolCommandListener(new FtpLogger(sessionId));

				if (Manager.getInstance(sessionId).getParamBool("Common.Ftp.UTF8Encoding")) {
					client.setControlEncoding("UTF-8");
				} else {
					client.setControlEncoding(AppUtils.getDefaultEncoding());
				}
				int port = url.getPort();
				// A URL without a port gives -1, which falls back to the standard FTP port 21.
				if (port < 0) {
					port = FTP.DEFAULT_PORT;
				}
				client.connect(url.getHost(), port);
				int reply = client.getReplyCode();
				// On a refused greeting the method returns without setting site, so later calls
				// that need site do nothing.
				if (!FTPReply.isPositiveCompletion(reply)) {
					client.disconnect();
					System.err.println("FTP server refused connection.");
					return;
				}

				if (Manager.getInstance(sessionId).getParamBool("Common.FtpPassiveTransferMode")) {
					client.enterLocalPassiveMode();
				} else {
					client.enterLocalActiveMode();
				}

				if (url == null) {
					return;
				}

				site = url;
				String userName = "anonymous";
				String password = "guest@uploader.example";
				/*
				 * Get UserName & Password from parameters
				 */
				if (!(Manager.getInstance(sessionId).getParam("Common.Ftp.UserName") == AppUtils.UNDEFINED || Manager.getInstance(sessionId).getParam("Common.Ftp.Password") == AppUtils.UNDEFINED)) {
					userName = Manager.getInstance(sessionId).getParam("Common.Ftp.UserName");
					password = Manager.getInstance(sessionId).getParam("Common.Ftp.Password");
				}
				/*
				 * Get UserName & Password from URL
				 */
				if (url.getUrl().getUserInfo() != null) {
					if (url.getUrl().getUserInfo().indexOf(":") != -1) {
						userName = url.getUrl().getUserInfo().substring(0, url.getUrl().getUserInfo().indexOf(":"));
						password = url.getUrl().getUserInfo().substring(url.getUrl().getUserInfo().indexOf(":") + 1);
					} else {
						userName = url.getUrl().getUserInfo();
						password = "";
					}
				} else {
					if (LoginDialog.getLogin().length() > 0) {
						userName = LoginDialog.getLogin();
						password = LoginDialog.getPassword();
					}
				}

				login(url.getHost(), userName, password, false);

			} catch (Exception e) {
				// The client is disconnected before the failure is rethrown.
				client.disconnect();
				System.err.println(e.getMessage());
				throw e;
			}
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Logs in only if the control connection is still open. After a rejected login the user is
	 * asked through LoginDialog, and while that returns true the method calls itself with the
	 * new values. On a retry (fromUser true), the stored credentials for the site are forgotten
	 * first, so repeated failures keep prompting.
	 */
	private void login(String host, String userName, String password, boolean fromUser) {
		try {
			try {
				client.abort();
				if (client.isConnected()) {
					boolean loginOK = client.login(userName, password);
					if (!loginOK) {
						System.err.println("BAD LOGIN. Ask to user.");
						if (fromUser) {
							AppUtils.removeCredentials(sessionId, site.toString());
						}
						if (LoginDialog.showLoginDialog(sessionId, host, site.toString(), site.toString(), false, false)) {
							login(host, LoginDialog.getLogin(), LoginDialog.getPassword(), true);
						}
					}
				}
			} catch (Exception e) {
				System.err.println(e.getMessage());
				client.disconnect();
				throw e;
			}
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}

	}

	protected final String getReply() {
		return client.getReplyString();
	}

	protected final long getRemoteSize() {
		return getFileSize(null);
	}

	/**
	 * Resolves the path through changeDirectory, which may create missing directories. It then
	 * lists that directory and returns the size of the first regular file whose name matches,
	 * ignoring case. A null path means the file in the site URL. Returns -1 when not connected,
	 * when listing fails or when nothing matches.
	 */
	protected final long getFileSize(String path) {
		if ((site != null || path != null) && client.isConnected()) {
			File file = null;
			if (path == null) {
				file = new File(site.getUrl().getFile());
			} else {
				file = new File(path);
			}
			FTPFile[] files = null;
			try {
				String parent = file.getParent();
				if (parent != null) {
					// Backslashes from Windows file paths are turned into FTP slashes.
					changeDirectory(AppUtils.replace(parent, "\\", "/"));
				}
				files = client.listFiles();
			} catch (Exception e) {
				return -1L;
			}
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].getType() == FTPFile.FILE_TYPE && files[i].getName().equalsIgnoreCase(file.getName())) {
						return files[i].getSize();
					}
				}
			}
			String error = new StringBuilder("550 ").append(file.getName()).append(": The system can not find file specified.").toString();
			return -1;
		} else {
			return -1;
		}
	}

	/**
	 * Same lookup as getFileSize, but returns whether a matching regular file exists.
	 */
	protected final boolean exists(String path) {
		if ((site != null || path != null) && client.isConnected()) {
			File file = null;
			if (path == null) {
				file = new File(site.getUrl().getFile());
			} else {
				file = new File(path);
			}
			FTPFile[] files = null;
			try {
				String parent = file.getParent();
				if (parent != null) {
					changeDirectory(AppUtils.replace(parent, "\\", "/"));
				}
				files = client.listFiles();
			} catch (Exception e) {
				return false;
			}
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].getType() == FTPFile.FILE_TYPE && files[i].getName().equalsIgnoreCase(file.getName())) {
						return true;
					}
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
		return false;
	}

	/**
	 * Deletes by bare name inside the parent directory, using "." when the path has no parent.
	 * Returns the server's answer to the delete. Returns false when not connected, when no regular
	 * file matches, or on any error.
	 */
	protected final boolean deleteRemote(String path) {
		if (path != null && client.isConnected()) {
			File file = new File(path);
			FTPFile[] files = null;
			try {
				String parent = file.getParent();
				if (parent == null) {
					parent = ".";
				} else {
					parent = AppUtils.replace(parent, "\\", "/");
				}
				if (!changeDirectory(parent)) {
					return false;
				}
				files = client.listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						if (files[i].getType() == FTPFile.FILE_TYPE && files[i].getName().equalsIgnoreCase(file.getName())) {
							return client.deleteFile(file.getName());
						}
					}
				} else {
					return false;
				}
			} catch (Exception e) {
				System.out.println(e);
				return false;
			}
		} else {
			return false;
		}
		return false;
	}

	protected final void disconnect() {
		try {
			client.disconnect();
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Chooses ASCII or binary mode according to AppUtils.isAsciiFile. A positive skip appends to
	 * the local file and sends REST with that offset, so the server resumes from there; otherwise
	 * the local file is overwritten. The remote file is always the site URL's path.
	 */
	protected final void download(String localFilePath, long skip) {
		try {
			try {
				if (site != null && client.isConnected()) {
					FileOutputStream fos = null;
					if (AppUtils.isAsciiFile(sessionId, localFilePath)) {
						client.setFileType(FTPClient.ASCII_FILE_TYPE);
					} else {
						client.setFileType(FTPClient.BINARY_FILE_TYPE);
					}
					if (skip > 0) {
						fos = new FileOutputStream(localFilePath, true);
						// sent as REST right before RETR (after PASV), where the server keeps it
						client.setRestartOffset(skip);
					} else {
						fos = new FileOutputStream(localFilePath, false);
					}
					try {
						client.retrieveFile(site.getUrl().getPath(), fos);
					} finally {
						fos.close();
					}
					int reply = client.getReplyCode();
					// A non-positive final reply becomes an exception, so it reaches the handler
					// below.
					if (!FTPReply.isPositiveCompletion(reply)) {
						throw new Exception(client.getReplyString());
					}
				}
			} catch (IOException e) {
				// I/O errors propagate to the caller. Other failures are shown to the user,
				// written to the item's row, and set the item's status to 4.
				throw e;
			} catch (Exception e) {

				System.err.println(e.getMessage() + "\r\n  Sevrer reply: " + e.getMessage());
				lastReply = e.getMessage();
				Manager.getInstance(sessionId).showError("Error downloading file from ftp server. " + lastReply, 1);
				item.getPanel().showError("FTP: " + e.getMessage());
				item.setStatus(4);
			}
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	protected final boolean isConnected() {
		if (client != null) {
			return client.isConnected();
		} else {
			return false;
		}
	}

	/**
	 * A skip of 0 stores the whole file. Otherwise that many local bytes are skipped and the rest
	 * is appended to the remote file; for example, skip 1000 sends from byte 1000 on. Any failure
	 * is recorded in lastReply and rethrown.
	 */
	protected final void upload(String localFilePath, String remoteFilePath, long skip) {
		try {
			try {
				if (site != null && client.isConnected()) {
					FileInputStream fis = new FileInputStream(localFilePath);
					try {
						if (AppUtils.isAsciiFile(sessionId, localFilePath)) {
							client.setFileType(FTPClient.ASCII_FILE_TYPE);
						} else {
							client.setFileType(FTPClient.BINARY_FILE_TYPE);
						}
						if (skip == 0) {
							client.storeFile(remoteFilePath, fis);
						} else {
							fis.skip(skip);
							client.appendFile(remoteFilePath, fis);
						}
					} finally {
						fis.close();
					}
					int reply = client.getReplyCode();
					if (!FTPReply.isPositiveCompletion(reply)) {
						throw new Exception(client.getReplyString());
					}
				}
			} catch (Exception e) {

				System.err.println(e.getMessage() + "\r\n  Sevrer reply: " + e.getMessage());
				lastReply = e.getMessage();
				throw e;
			}
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Moves to the root, then the site path, then the given directory, so a relative directory
	 * resolves under the site path. If the last step fails, the directory is created with
	 * makeDirectories. Returns false only when that creation throws.
	 */
	protected final boolean changeDirectory(String directory) {
		try {
			client.changeWorkingDirectory("/");
			client.changeWorkingDirectory(site.getUrl().getPath());
			client.changeWorkingDirectory(directory);
			int reply = client.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				makeDirectories(directory);
			}
			return true;
		} catch (Exception e) {
			try {
				makeDirectories(directory);
				return true;
			} catch (Exception ex) {

				lastReply = ex.getMessage();
				return false;
			}
		}
	}

	/**
	 * Creates a path one segment at a time, starting from the current working directory. "a/b"
	 * becomes "/a/b", which splits into "", "a" and "b"; empty parts are skipped. Each segment is
	 * entered, or created and then entered if entering fails. A failed creation throws with the
	 * server's reply.
	 */
	private void makeDirectories(String remoteDirectory) {
		try {
			if (!remoteDirectory.startsWith("/")) {
				remoteDirectory = "/" + remoteDirectory;
			}
			String[] directories = remoteDirectory.split("/");
			for (int i = 0; i < directories.length; i++) {
				if (directories[i] != null && !directories[i].equalsIgnoreCase("")) {
					client.changeWorkingDirectory(directories[i]);
					int reply = client.getReplyCode();
					if (!FTPReply.isPositiveCompletion(reply)) {
						client.makeDirectory(directories[i]);
						reply = client.getReplyCode();
						if (!FTPReply.isPositiveCompletion(reply)) {
							throw new Exception(client.getReplyString());
						}
						client.changeWorkingDirectory(directories[i]);
					}
				}
			}
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	protected final int getReplyCode() {
		// Returns -1 when connect never created a client.
		if (client != null) {
			return client.getReplyCode();
		} else {
			return -1;
		}
	}

	protected final String getStatusMessage() {
		if (client != null) {
			return client.getReplyString();
		} else {
			return "Ftp connection not established";
		}
	}

	// Lets checked exceptions pass through methods that do not declare them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable is thrown unchanged. The
		// RuntimeException return type only lets callers write throw; the method never returns
		// normally.
		throw (T) thrown;
	}
}
