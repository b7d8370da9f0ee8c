/*
 * Runs action code 44, with no arguments, as a privileged ActionTask for this manager's id; any
 * exception is only logged by its message.
 */
package com.seldator.JavaPowUpload;

import java.security.AccessController;

class FixedCommandTask implements Runnable
{
	final Manager manager;

	FixedCommandTask(Manager manager)
	{
		this.manager = manager;
	}

	public void run()
	{
		try
		{
			ActionTask task = new ActionTask(this.manager.id,
					44, new Object[] {});
			AccessController.doPrivileged(task);
		} catch (Exception e)
		{
			Logger.error(e.getMessage());
		}
	}

}
