/*
 * Privileged action that queues UpdateComponentTreeTask on the Swing event thread and returns null
 * without waiting for it.
 */
package com.seldator.JavaPowUpload;

import java.security.PrivilegedAction;

import javax.swing.SwingUtilities;

class RefreshUiAction implements PrivilegedAction
{
	final Manager manager;

	RefreshUiAction(Manager manager)
	{
		this.manager = manager;
	}

	public Object run()
	{
		SwingUtilities.invokeLater(new UpdateComponentTreeTask(this));
		return null;
	}

}
