/*
 * Reapplies the current look and feel to the manager's component tree and to a new JOptionPane,
 * then stores loader under the "ClassLoader" key of the UIManager defaults.
 */
package com.seldator.JavaPowUpload;

import java.net.URLClassLoader;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

final class UiRefreshTask implements Runnable {
    private Manager manager;
    private final URLClassLoader loader;

    UiRefreshTask(Manager manager, URLClassLoader loader) {
        this.manager = manager;
        this.loader = loader;
    }

    public final void run() {

        DebugLog.log(" before update UI");
        SwingUtilities.updateComponentTreeUI(Manager.getInstance(manager.id));

        JOptionPane pane = new JOptionPane();

        pane.updateUI();
        UIManager.getDefaults().put("ClassLoader", loader);
    }
}
