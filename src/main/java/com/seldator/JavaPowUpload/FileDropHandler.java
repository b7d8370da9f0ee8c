/*
 * Drop listener for the file list. Dropped files start an AddFilesThread only when the
 * Common.UploadMode parameter reads "true" in any letter case, and drops are ignored otherwise.
 * Drag enter and exit fire dispatcher events 71 and 72 with empty argument arrays.
 */
package com.seldator.JavaPowUpload;

import com.seldator.JavaPowUpload.dnd.DropListener;

import java.awt.Point;
import java.io.File;

/**
 * This class listens for the file drop event
 * 
 */
class FileDropHandler implements DropListener
{
	private final String managerId;

	FileDropHandler(String managerId)
	{
		this.managerId = managerId;
	}

	public void onFilesDropped(File[] files, Point point)
	{
		if (Manager.getInstance(this.managerId).getParam("Common.UploadMode")
				.equalsIgnoreCase("true"))
		{
			new AddFilesThread(this.managerId, files, null, true);
		}
	}

	public void dragEntered()
	{
		Manager.getInstance(this.managerId).getEventDispatcher().fireEvent(
				71, new Object[] {});
	}

	public void dragExited()
	{
		Manager.getInstance(this.managerId).getEventDispatcher().fireEvent(
				72, new Object[] {});
	}
}
