/*
 * Accepts only directories, or only non-directories when constructed with false, and always
 * rejects names that start with a dot.
 */
package com.seldator.JavaPowUpload;

import java.io.File;
import java.io.FileFilter;

public class DirectoryFilter implements FileFilter
{
	private boolean directories = true;

	public DirectoryFilter()
	{
		
	}
	
	public DirectoryFilter(boolean directories)
	{
		this.directories = directories;
	}
	
	public boolean accept(File path)
	{
		return ((this.directories)?path.isDirectory():(!path.isDirectory())) && (!path.getName().startsWith("."));
	}
}
