/*
 * Reapplies the current look and feel to the manager's parent component tree, then builds a
 * JOptionPane and calls updateUI on it without keeping the pane.
 */
package com.seldator.JavaPowUpload;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

class UpdateComponentTreeTask implements Runnable
{
	final RefreshUiAction action;

	UpdateComponentTreeTask(RefreshUiAction action)
	{
		this.action = action;
	}

	public void run()
	{
		SwingUtilities.updateComponentTreeUI(Manager
				.getInstance(this.action.manager.id).whoIsParent());

		JOptionPane pane = new JOptionPane();
		pane.updateUI();
	}
}
