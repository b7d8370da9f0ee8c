/*
 * Progress bar painter that takes its percentage-text colours from the TotalProgress text colour
 * parameters of the given Manager. When a parameter is unset it falls back to the look-and-feel
 * defaults.
 */
package com.seldator.JavaPowUpload;

import java.awt.Color;

import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicProgressBarUI;

//progress bar UI taking its text colours from the configuration when set.
final class ThemedProgressBarUI extends BasicProgressBarUI {
	private Manager manager;
	ThemedProgressBarUI(Manager manager) {
		this.manager = manager;
	}

	/**
	 * BasicProgressBarUI uses this colour for text over the unfilled part of the bar, and the
	 * foreground colour for text over the filled part.
	 */
	protected final Color getSelectionBackground() {
		if (manager.getColorParam("Common.ProgressArea.TotalProgress.TextColorBackground") != null)
			return manager.getColorParam("Common.ProgressArea.TotalProgress.TextColorBackground");
		return UIManager.getColor("ProgressBar.selectionBackground");
	}

	protected final Color getSelectionForeground() {
		if (manager.getColorParam("Common.ProgressArea.TotalProgress.TextColorForeground") != null)
			return manager.getColorParam("Common.ProgressArea.TotalProgress.TextColorForeground");
		return UIManager.getColor("ProgressBar.selectionForeground");
	}
}
