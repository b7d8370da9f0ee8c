/*
 * Privileged action that writes the manager's settings to a new file output stream at the given
 * path. If the file cannot be opened, the stack trace is printed and null is still returned.
 */
package com.seldator.JavaPowUpload;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.security.PrivilegedAction;

class WriteStreamAction implements PrivilegedAction {
	final Manager manager;
	private final String path;


	WriteStreamAction(Manager manager, String path) {
		super();
		this.manager = manager;
		this.path = path;
	}


	public Object run () {
		try {
			manager.settings.write(new FileOutputStream(path));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
}
