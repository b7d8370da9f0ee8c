package com.seldator.JavaPowUpload;

import com.seldator.JavaPowUpload.utils.ResultTask;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * Shows an open dialog limited to XML files and leaves the chosen absolute path in result; result
 * is untouched if the user cancels.
 */
class OpenXmlDialogTask extends ResultTask
{
	final RunTaskAction action;

	/**
	 * Creates file load dialog window and gets the value, if some file is
	 * selected. The path of the translation XML is saved in the result field.
	 */
	OpenXmlDialogTask(RunTaskAction action)
	{
		this.action = action;
	}

	public void run()
	{
		File file;
		JFileChooser chooser = new JFileChooser();
		file = new File(this.action.manager.messages.getStored("LastPath"));
		// When LastPath names an existing file, the dialog starts in that file's folder.
		if (file.isFile())
		{
			file = file.getParentFile();
		}
		// getParentFile returns null for a path with no parent part, so the starting folder is
		// only set when one is known.
		if (file != null)
		{
			chooser.setCurrentDirectory(file);
		}
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// Drops the default filter so the XML filter is the only one offered.
		chooser.removeChoosableFileFilter(chooser.getFileFilter());
		chooser.setFileFilter(new FileExtensionFilter(this.action.manager.id, new String[]
		{ "xml" }, "XML translation file", -1L, null));
		int code = chooser.showOpenDialog(this.action.manager.whoIsParent());
		if (code == JFileChooser.APPROVE_OPTION)
		{
			this.result = chooser.getSelectedFile().getAbsolutePath();
		}
	}

}
