/*
 * Privileged action that clears the current tree and then asks the explorer to reload it; a reload
 * exception is logged, not rethrown, and null is returned.
 */
package com.seldator.JavaPowUpload;

import java.security.PrivilegedAction;

class ReloadTreeAction implements PrivilegedAction {
	final Manager manager;


	ReloadTreeAction(Manager manager) {
		super();
		this.manager = manager;
	}


	public Object run () {
		// Clear current tree
		manager.clearTree();

		try {
			manager.explorer.reload();
		} catch (Exception ex) {
			Logger.log("reload tree: " + ex.getMessage());
		}

		return null;
	}
}
