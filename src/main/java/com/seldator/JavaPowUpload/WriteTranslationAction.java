/*
 * Privileged action that exports the manager's message parameters to a file stream opened at the
 * given path; a path that cannot be opened prints a stack trace, and run returns null either way.
 */
package com.seldator.JavaPowUpload;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.security.PrivilegedAction;

class WriteTranslationAction implements PrivilegedAction
{
	final Manager manager;
	private final String path;

	WriteTranslationAction(Manager manager, String path)
	{
		this.manager = manager;
		this.path = path;
	}

	public Object run()
	{
		try
		{
			this.manager.messages.exportParams(new FileOutputStream(this.path));
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		return null;
	}

}
