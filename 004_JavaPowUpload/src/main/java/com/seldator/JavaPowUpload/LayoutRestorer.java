/*
 * A Runnable that applies a Manager's configured startup layout: the split pane divider locations,
 * a refresh of the total progress bar and, in window mode only, the window size and whether the
 * list is shown or hidden. Any exception is only logged, so a failing step skips every step after
 * it.
 */
package com.seldator.JavaPowUpload;

import java.awt.Dimension;

final class LayoutRestorer implements Runnable {
	private Manager manager;
	LayoutRestorer(Manager manager) {
		this.manager = manager;
	}
	public final void run() {
        try {			
			if (manager.detailsSplitPane != null) DebugLog.log("splitPaneTop visible: "+manager.detailsSplitPane.isVisible());			
			if (manager.detailsSplitPane != null) manager.detailsSplitPane.setDividerLocation(manager.getParamDouble("Common.DetailsArea.StartupDeviderLocation"));
			if (manager.logSplitPane != null) manager.logSplitPane.setDividerLocation(manager.getParamDouble("Common.LogArea.StartupDeviderLocation"));
	    	if (manager.totalProgressBar != null) manager.totalProgressBar.updateUI();
			if (!manager.getParamBool("Common.WindowMode")) return;
			Dimension windowSize = new Dimension((int)manager.getParamLong("Common.WindowMode.Width"), (int)manager.getParamLong("Common.WindowMode.Height"));
			manager.getWindow().setPreferredSize(windowSize);
			manager.getWindow().setSize(windowSize);
			manager.getWindow().pack();
			// The action command is chosen from DefaultShowList, and doClick then fires the
			// button's action with that command.
			if (manager.getParamBool("Common.WindowMode.DefaultShowList")) manager.controlPanel.getListToggleButton().setActionCommand("SHOW");
			else manager.controlPanel.getListToggleButton().setActionCommand("HIDE");
			manager.controlPanel.getListToggleButton().doClick();
		} catch (Exception de) {
			DebugLog.log(de.getMessage());
		}
	}
}
