/*
 * Runs action code 17 as a privileged ActionTask, passing the inherited ResultTask result field as
 * its only argument.
 */
package com.seldator.JavaPowUpload;

import com.seldator.JavaPowUpload.utils.ResultTask;

import java.security.AccessController;

class CommandWithValueTask extends ResultTask
{
	final Manager manager;

	CommandWithValueTask(Manager manager)
	{
		this.manager = manager;
	}

	public void run()
	{
		ActionTask task = new ActionTask(this.manager.id,
				17, new Object[]
				{ this.result });
		AccessController.doPrivileged(task);
	}
}
