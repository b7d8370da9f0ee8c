/*
 * Shows a save dialog for exporting a language file and stores the chosen absolute path as the
 * task's value; if the user does not approve, value is left untouched. The chooser opens in the
 * folder of the last used path and accepts files only. It proposes a name built from the
 * application version and today's date, and filters to xml files.
 */
package com.seldator.JavaPowUpload;

import com.seldator.JavaPowUpload.utils.ValueTask;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JFileChooser;

class ExportLanguageAction extends ValueTask {
	
	final MainFrame parent;
	
	
	ExportLanguageAction(MainFrame parent) {
		this.parent = parent;
	}
	
	
    public void run() {
    	JFileChooser fc = new JFileChooser();

        File currFile = new File(parent.manager.settings.get("LastPath"));
        // A LastPath that names a file is replaced by its parent directory.
        if (currFile.isFile()) {
            currFile = currFile.getParentFile();
        }
        if (currFile != null) {
            fc.setCurrentDirectory(currFile);
        }

        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        File language_file = new File("Language_v" + AppUtils.getVersion() + "_" + DateFormat.getDateInstance().format(new Date()) + ".xml");
        fc.setSelectedFile(language_file);

        fc.removeChoosableFileFilter(fc.getFileFilter());
        fc.setFileFilter(new FileExtensionFilter(parent.manager.id,
                new String[]{"xml"},
                "XML translation file", -1L, null));

        // The chosen path is the task's result
        if (fc.showSaveDialog(parent.manager.whoIsParent()) == JFileChooser.APPROVE_OPTION) {
        	value = fc.getSelectedFile().getAbsolutePath();
        } 
    	
    }
	
}
