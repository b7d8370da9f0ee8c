/*
 * Refreshes the look of the manager's parent component tree and the JOptionPane UI;
 * RefreshUiAction schedules it on the Swing event thread.
 */
package com.seldator.JavaPowUpload;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

class UpdateUiTask implements Runnable {
	final RefreshUiAction action;


	UpdateUiTask(RefreshUiAction action) {
		this.action = action;
	}


	public void run () {
		SwingUtilities.updateComponentTreeUI(Manager.getInstance(action.manager.id).whoIsParent());
		new JOptionPane().updateUI();
	}
}
