/*
 * Runs manager command 43 with the file only when the path is non-null and the file exists, then
 * runs command 41 with no arguments. Both go through AccessController.doPrivileged, and an
 * exception is only logged.
 */
package com.seldator.JavaPowUpload;

import java.io.File;
import java.security.AccessController;

class OpenFileTask implements Runnable {
	final Manager manager;
	
	private final String filePath;


	OpenFileTask(Manager manager, String filePath) {
		super();
		this.manager = manager;
		this.filePath = filePath;
	}


	public void run() {
		try {
            if(filePath!=null && manager.isFileExist(filePath)) {
                AccessController.doPrivileged(new ManagerCommand(manager.id, 43, new Object[] {new File(filePath)}));
            }
            AccessController.doPrivileged(new ManagerCommand(manager.id, 41, new Object[] {}));
        } catch (Exception ex) {
            Logger.log(ex.getMessage());
        }
	}

}
