/*
 * Progress bar UI that reads the colours of the text drawn over the bar from the manager's
 * configuration. It reaches that configuration through the owning row panel's managerId and falls
 * back to the look-and-feel defaults.
 */
package com.seldator.JavaPowUpload;

import java.awt.Color;

import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * Additional UI for certain JProgressBar for progress display
 * 
 * @see  JProgressBar
 * @see  Manager
 */

final class RowProgressBarUI extends BasicProgressBarUI 
{
	
	private CheckBoxComponent panel = null; //!< reference to parent row panel
	
	/**
	 * Constructor
	 * @param p parent file row panel
	 */
	
	RowProgressBarUI(CheckBoxComponent p)
	{
		super();
		panel = p;
	}
		
	/**
	 * Retrieves text color to display over the unfilled part of the bar
	 * Configurable via dedicated preferences
	 */
	
	@Override
	protected final Color getSelectionBackground()
	{
		// A configured colour for text over the unfilled part takes precedence; when none is set,
		// UIManager's ProgressBar.selectionBackground is used.
		if(Manager.getInstance (panel.managerId).getColorParam("Common.ListArea.Row.Progress.TextColorBackground") != null)
			return Manager.getInstance (panel.managerId).getColorParam("Common.ListArea.Row.Progress.TextColorBackground");
		else
			return UIManager.getColor("ProgressBar.selectionBackground");
	}
	
	/**
	 * Retrieves text color to display over the filled part of the bar
	 * Configurable via dedicated preferences
	 */
	
	@Override
	protected final Color getSelectionForeground()
	{
		// Same rule for the filled part: the configured colour if present, otherwise
		// ProgressBar.selectionForeground.
		if(Manager.getInstance (panel.managerId).getColorParam("Common.ListArea.Row.Progress.TextColorForeground") != null)
			return Manager.getInstance (panel.managerId).getColorParam("Common.ListArea.Row.Progress.TextColorForeground");
		else
			return UIManager.getColor("ProgressBar.selectionForeground");
	}
}
