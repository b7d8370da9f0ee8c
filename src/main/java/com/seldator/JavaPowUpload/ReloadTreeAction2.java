/*
 * Clears the manager's tree, then reloads the file list panel's tree; reload failures are logged,
 * while clearTree exceptions propagate.
 */
package com.seldator.JavaPowUpload;

import java.security.PrivilegedAction;

class ReloadTreeAction2 implements PrivilegedAction
{
	final Manager manager;

	ReloadTreeAction2(Manager manager)
	{
		this.manager = manager;
	}

	public Object run()
	{
		this.manager.clearTree();
		try
		{
			this.manager.fileListPanel.reloadTree();
		} catch (Exception e)
		{
			Logger.error("reload tree: " + e.getMessage());
		}
		return null;
	}

}
