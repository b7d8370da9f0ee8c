/*
 * Progress bar UI that takes the colors of the bar's painted text from the manager's color
 * settings. When the manager has no color for a key, the Look and Feel default from UIManager is
 * used instead.
 */
package com.seldator.JavaPowUpload;

import java.awt.Color;

import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * Uses components color manager to give colors to the bar if available
 */
class ManagerClosure4 extends BasicProgressBarUI {
	final Manager manager;
	ManagerClosure4(Manager manager) {
		super();
		this.manager=manager;
	}
	/**
	 * The manager is asked twice: once to test for null and once for the value. A null result
	 * means the UIManager selection color is used.
	 */
	protected Color getSelectionBackground() {
		if(manager.getColor("Common.ProgressArea.TotalProgress.TextColorBackground")!=null)
		return manager.getColor("Common.ProgressArea.TotalProgress.TextColorBackground");
		else
		return UIManager.getColor("ProgressBar.selectionBackground");
	}
	protected Color getSelectionForeground() {
		if(manager.getColor("Common.ProgressArea.TotalProgress.TextColorForeground")!=null)
		return manager.getColor("Common.ProgressArea.TotalProgress.TextColorForeground");
		else
		return UIManager.getColor("ProgressBar.selectionForeground");
	}
}
