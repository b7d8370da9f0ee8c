package com.seldator.JavaPowUpload;

import java.net.URLClassLoader;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * LookAndFeelRefreshTask refreshes the interface Look and Feel and puts the given ClassLoader back into the UI defaults.
 */
class LookAndFeelRefreshTask implements Runnable {

	private final URLClassLoader loader;

	final Manager manager;

	/**
	 * Create new task.
	 * @param loader A reference to the ClassLoader to restore.
	 */
	LookAndFeelRefreshTask(Manager manager, URLClassLoader loader) {
		this.manager = manager;
		this.loader = loader;
	}

	/**
	 * The component tree is refreshed before the "ClassLoader" default is restored, so later UI
	 * lookups use the given loader.
	 */
	public void run() {
		Logger.write(" before update UI");
		SwingUtilities.updateComponentTreeUI(Manager.getInstance(manager.id));
		(new JOptionPane()).updateUI();

		Logger.write(" Change classloader back to  " + loader);

		UIManager.getDefaults().put("ClassLoader", loader);
	}
}
