/*
 * Applies stored parameters to the manager's UI in one pass: divider positions for the details and
 * log splits, a progress bar refresh, and, only in window mode, the frame size and the initial
 * list visibility. An exception skips every remaining step and is only logged.
 */
package com.seldator.JavaPowUpload;

import java.awt.Dimension;

/**
 * WindowLayoutTask applies the startup layout: split panel divider locations (log, details),
 * window size and list visibility.
 */
class WindowLayoutTask implements Runnable {

	final Manager manager;

	WindowLayoutTask(Manager manager) {
		this.manager = manager;
	}

	public void run() {
		try {
			if (manager.detailsSplit != null) {
				manager.detailsSplit.setDividerLocation(manager.getParamDouble("Common.DetailsArea.StartupDeviderLocation"));
			}
			if (manager.logSplit != null) {
				manager.logSplit.setDividerLocation(manager.getParamDouble("Common.LogArea.StartupDeviderLocation"));
			}

			if (manager.totalProgress != null)
				manager.totalProgress.updateUI();

			if (manager.getParamBool("Common.WindowMode")) {
				Dimension dim = new Dimension((int)manager.getParamLong("Common.WindowMode.Width"),
						(int)manager.getParamLong("Common.WindowMode.Height"));
				manager.getFrame().setPreferredSize(dim);
				manager.getFrame().setSize(dim);

				// pack runs after the preferred size is set, so the packed frame takes that size.
				manager.getFrame().pack();

				// The action command is set before doClick, so the click handler receives SHOW or
				// HIDE according to DefaultShowList.
				if (manager.getParamBool("Common.WindowMode.DefaultShowList")) {
					manager.controlPanel.getShowHideCheckBox().setActionCommand("SHOW");
				}
				else {
					manager.controlPanel.getShowHideCheckBox().setActionCommand("HIDE");
				}
				manager.controlPanel.getShowHideCheckBox().doClick();

			}
		} catch (Exception e) {
			Logger.write(e.getMessage());
		}
	}

}
