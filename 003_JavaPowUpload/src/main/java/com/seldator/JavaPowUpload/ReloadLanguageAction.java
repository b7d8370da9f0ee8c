/*
 * Runs manager command 17 in a privileged block, passing the value field inherited from ValueTask,
 * as it stands when run is called, as the sole argument.
 */
package com.seldator.JavaPowUpload;

import com.seldator.JavaPowUpload.utils.ValueTask;

import java.security.AccessController;

class ReloadLanguageAction extends ValueTask {
	
	final Manager manager;
	
	
	ReloadLanguageAction(Manager manager) {
		this.manager = manager;
	}
	
	
    public void run() {
        AccessController.doPrivileged(new ManagerCommand(manager.id, 17, new Object[] { value }));
    }
	
}
