/*
 * Basic progress-bar UI for the total progress whose text colours come from manager parameters,
 * each falling back to the look and feel's ProgressBar selection colour when unset.
 */
package com.seldator.JavaPowUpload;

import java.awt.Color;

import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicProgressBarUI;

class ManagerProgressBarUI extends BasicProgressBarUI
{
	final Manager manager;

	ManagerProgressBarUI(Manager manager)
	{
		this.manager = manager;
	}

	/**
	 * Text colour drawn over the unfilled part of the bar.
	 */
	@Override
	protected Color getSelectionBackground()
	{
		if (this.manager
				.getColorParam("Common.ProgressArea.TotalProgress.TextColorBackground") != null)
		{
			return this.manager
					.getColorParam("Common.ProgressArea.TotalProgress.TextColorBackground");
		}
		else
		{
			return UIManager.getColor("ProgressBar.selectionBackground");
		}
	}

	/**
	 * Text colour drawn over the filled part of the bar.
	 */
	@Override
	protected Color getSelectionForeground()
	{
		if (this.manager
				.getColorParam("Common.ProgressArea.TotalProgress.TextColorForeground") != null)
		{
			return this.manager
					.getColorParam("Common.ProgressArea.TotalProgress.TextColorForeground");
		}
		else
		{
			return UIManager.getColor("ProgressBar.selectionForeground");
		}
	}
}
