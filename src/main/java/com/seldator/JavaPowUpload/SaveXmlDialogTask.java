package com.seldator.JavaPowUpload;

import com.seldator.JavaPowUpload.utils.ResultTask;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JFileChooser;

/**
 * Shows a save dialog for XML files and leaves the chosen absolute path in result; result is
 * untouched on cancel.
 */
class SaveXmlDialogTask extends ResultTask
{
	final SaveXmlPathAction action;

	/**
	 * Creates file save dialog window and gets the value, if some file is
	 * selected. The path of the translation XML is saved in the result field.
	 */
	SaveXmlDialogTask(SaveXmlPathAction action)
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
		if (file != null)
		{
			chooser.setCurrentDirectory(file);
		}
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

		// The suggested name is "Language_v" + version + "_" + today's date in the locale's
		// default date style + ".xml".
		chooser.setSelectedFile(new File("Language_v" + AppUtils.getVersion() + "_"
				+ DateFormat.getDateInstance().format(new Date()) + ".xml"));

		// Drops the default filter so the XML filter is the only one offered.
		chooser.removeChoosableFileFilter(chooser.getFileFilter());
		chooser.setFileFilter(new FileExtensionFilter(this.action.manager.id,
				new String[]
				{ "xml" }, "XML translation file", -1L, null));
		int code = chooser.showSaveDialog(this.action.manager.whoIsParent());
		if (code == JFileChooser.APPROVE_OPTION)
		{
			this.result = chooser.getSelectedFile().getAbsolutePath();
		}

	}

}
