/*
 * Refreshes the UI of the manager's component tree and the JOptionPane UI. Only after that does it
 * put the given class loader back under the "ClassLoader" key in the UIManager defaults, logging
 * both steps.
 */
package com.seldator.JavaPowUpload;

import java.net.URLClassLoader;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

class RestoreClassLoaderTask implements Runnable {
	final Manager manager;
	private final URLClassLoader loader;


	RestoreClassLoaderTask(Manager manager, URLClassLoader loader) {
		super();
		this.manager = manager;
		this.loader = loader;
	}


	public void run () {
		Logger.log(" before update UI");
		SwingUtilities.updateComponentTreeUI(Manager.getInstance(manager.id));
		new JOptionPane().updateUI();
		Logger.log(" Change classloader back to  " + loader);
		UIManager.getDefaults().put("ClassLoader", loader);
	}
}
