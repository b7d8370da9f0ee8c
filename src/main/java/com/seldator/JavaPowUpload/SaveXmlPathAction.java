/*
 * Runs SaveXmlDialogTask on the calling thread and returns its result, which stays unset by the
 * dialog when it is cancelled or throws.
 */
package com.seldator.JavaPowUpload;

import com.seldator.JavaPowUpload.utils.ResultTask;

import java.security.PrivilegedAction;

class SaveXmlPathAction implements PrivilegedAction
{
	final Manager manager;

	SaveXmlPathAction(Manager manager)
	{
		this.manager = manager;
	}

	public Object run()
	{
		ResultTask task = new SaveXmlDialogTask(this);
		try
		{
			task.run();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return task.result;
	}

}
