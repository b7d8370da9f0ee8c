/*
 * Runs two ActionTask calls for the manager's instance inside AccessController.doPrivileged:
 * action 43 with the path as a File, only when the path is non-null and the manager reports it
 * exists, then action 40 after clearing stopRequested.
 */
package com.seldator.JavaPowUpload;

import java.io.File;
import java.security.AccessController;

/**
 * AppletPermissionTask runs the directory change and queue processing actions as privileged actions.
 */
class AppletPermissionTask implements Runnable {

	private final String path;
	final Manager manager;

	AppletPermissionTask(Manager manager, String path) {
		this.manager = manager;
		this.path = path;
	}

	public void run() {
		try {

			try {
				if (path != null) {
					if (manager.isFileExist(path)) {
						AccessController.doPrivileged(new ActionTask(manager.id, 43, new Object[] {new File(path) }));
					}
				}
				manager.controlPanel.getActionHandler().stopRequested = false;
				AccessController.doPrivileged(new ActionTask(manager.id, 40, new Object[] {}));
			} catch (SecurityException e) {
				// A SecurityException from either privileged call is shown through showError; any
				// other exception is only logged.
				manager.showError(manager.getParam("ErrorMessage.AppletNotSigned"), -1);
			}

		} catch (Exception e) {
			Logger.write(e.getMessage());
		}
	}

}
