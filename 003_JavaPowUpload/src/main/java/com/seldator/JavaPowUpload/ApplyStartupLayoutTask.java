/*
 * Applies the configured startup layout. It sets the details and log split-pane dividers from
 * parameters and refreshes the main panel, touching each only when it exists. In window mode it
 * also sizes and packs the window and clicks the list toggle button once. Any exception stops the
 * remaining steps and is only logged.
 */
package com.seldator.JavaPowUpload;

import java.awt.Dimension;

class ApplyStartupLayoutTask implements Runnable {
	final Manager manager;


	ApplyStartupLayoutTask(Manager manager) {
		super();
		this.manager = manager;
	}


	public void run () {
		try {
            // LAYOUT
            
            if (manager.detailsSplitPane != null){
                manager.detailsSplitPane.setDividerLocation(manager.getParamDouble("Common.DetailsArea.StartupDeviderLocation"));
            }
            
            if (manager.logSplitPane != null){
                manager.logSplitPane.setDividerLocation(manager.getParamDouble("Common.LogArea.StartupDeviderLocation"));
            }
            
            if (manager.mainPanel != null){
            	manager.mainPanel.updateUI();
            }
              
            if (manager.getParamBool("Common.WindowMode")) {
                // The width and height parameters are read as longs and narrowed to int; both
                // preferred size and size are set before pack.
                Dimension d = new Dimension((int)manager.getParamLong("Common.WindowMode.Width"),(int)manager.getParamLong("Common.WindowMode.Height"));
                manager.getWindow().setPreferredSize(d);
                manager.getWindow().setSize(d);
            	manager.getWindow().pack();
            	
                // The action command is set just before the programmatic click below, so the
                // toggle handler receives SHOW or HIDE according to DefaultShowList.
                if(manager.getParamBool("Common.WindowMode.DefaultShowList")) {
            		manager.controlPanel.getListToggleButton().setActionCommand("SHOW");
            	}
            	else {
            		manager.controlPanel.getListToggleButton().setActionCommand("HIDE");
            	}
            	manager.controlPanel.getListToggleButton().doClick();
            }
            
            
        } catch (Exception ex) {
            Logger.log(ex.getMessage());           
        }
	}
}
