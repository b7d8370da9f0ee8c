/*
 * Runs action 43 with the file only when a path is given and the manager reports that it exists,
 * then runs action 41 with no arguments; exceptions are logged.
 */
package com.seldator.JavaPowUpload;

import java.io.File;
import java.security.AccessController;

class LoadFileTask implements Runnable
{
	final Manager manager;
	private final String path;

	LoadFileTask(Manager manager, String path)
	{
		this.manager = manager;
		this.path = path;
	}

	public void run()
	{
		try
		{
			if (this.path != null && this.manager.isFileExist(this.path))
			{
				ActionTask task = new ActionTask(this.manager.id,
						43, new Object[]
						{ new File(this.path) });
				AccessController.doPrivileged(task);
			}
			// Action 41 runs whether or not the file step ran, unless an earlier exception skipped
			// it.
			ActionTask task = new ActionTask(this.manager.id,
					41, new Object[] {});
			AccessController.doPrivileged(task);
		} catch (Exception e)
		{
			Logger.error(e.getMessage());
		}
	}

}
