/*
 * Timer task that reloads the tree of the manager looked up by id, logging and printing any
 * exception so the timer thread keeps running.
 */
package com.seldator.JavaPowUpload;

import java.util.TimerTask;

public class TreeReloadTask extends TimerTask {
	private String managerId;
	final Manager manager;

	public TreeReloadTask(Manager manager_, String managerId_) {
		manager = manager_;
		managerId = managerId_;
	}

	@Override
	public void run() {
		try {
			Manager.getInstance(managerId).reloadTree();
		} catch (Exception e) {
			Logger.write("Reload tree exception catched: ");
			e.printStackTrace();
		}
	}
}
