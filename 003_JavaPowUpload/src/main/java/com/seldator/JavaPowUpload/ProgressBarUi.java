/*
 * Progress bar look that takes the text colors of the total progress bar from parameters. Each
 * getter returns the configured background or foreground color when the parameter yields one.
 * Otherwise it falls back to the look-and-feel default from UIManager.
 */
package com.seldator.JavaPowUpload;

import java.awt.Color;

import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicProgressBarUI;

class ProgressBarUi extends BasicProgressBarUI {
	final Manager manager;


	ProgressBarUi(Manager manager) {
		super();
		this.manager = manager;
	}


	@Override
	protected Color getSelectionBackground () {
		if (manager.getParamColor("Common.ProgressArea.TotalProgress.TextColorBackground") != null) {
			return manager.getParamColor("Common.ProgressArea.TotalProgress.TextColorBackground");
		} else {
			return UIManager.getColor("ProgressBar.selectionBackground");
		}
	}


	@Override
	protected Color getSelectionForeground () {
		if (manager.getParamColor("Common.ProgressArea.TotalProgress.TextColorForeground") != null) {
			return manager.getParamColor("Common.ProgressArea.TotalProgress.TextColorForeground");
		} else {
			return UIManager.getColor("ProgressBar.selectionForeground");
		}
	}
}
