/*
 * Shows a file chooser limited to XML translation files. It starts in the folder of the path
 * stored under LastPath. If the user approves a file, its absolute path goes into the inherited
 * result field; if the dialog is cancelled, result is left as it was.
 */
package com.seldator.JavaPowUpload;

import java.io.File;

import javax.swing.JFileChooser;

import com.seldator.JavaPowUpload.tasks.BackgroundTask;

//lets the user pick an XML translation file; the chosen path is stored in result
final class ChooseTranslationFileTask extends BackgroundTask {
	private RunTaskAction owner;

	ChooseTranslationFileTask(RunTaskAction task) {
		owner = task;
	}

	public final void run() {
		// prompt for a file.
		// get initial directory
		JFileChooser fc = new JFileChooser();
		/*
		 * start in the directory of the last used path, stored under key
		 * 'LastPath'.
		 */
		File dir = new File(owner.manager.messages.getValue("LastPath"));
		// A stored file path is reduced to its folder, while a folder path is used as it is.
		if (dir.isFile())
			dir = dir.getParentFile();
		if (dir != null)
			fc.setCurrentDirectory(dir);
		// set browsing mode only for files
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.removeChoosableFileFilter(fc.getFileFilter());
		fc.setFileFilter(new ExtensionFileFilter(owner.manager.id,
				new String[] { "xml" }, "XML translation file", -1L, null));
		if (fc.showOpenDialog(owner.manager.whoIsParent()) == JFileChooser.APPROVE_OPTION) {
			result = fc.getSelectedFile().getAbsolutePath();
		}
	}
}
