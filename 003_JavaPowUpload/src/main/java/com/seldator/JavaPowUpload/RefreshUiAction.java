/*
 * Privileged action that schedules an UpdateUiTask on the Swing event thread and returns null at
 * once, without waiting for the refresh.
 */
package com.seldator.JavaPowUpload;

import java.security.PrivilegedAction;

import javax.swing.SwingUtilities;

class RefreshUiAction implements PrivilegedAction {
	final Manager manager;


	RefreshUiAction(Manager manager) {
		super();
		this.manager = manager;
	}


	public Object run () {
		SwingUtilities.invokeLater(new UpdateUiTask(this));

		return null;
	}
}
