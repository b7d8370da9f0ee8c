/*
 * Shows a save dialog for an XML translation file and leaves the chosen absolute path in the
 * inherited result field.
 */
package com.seldator.JavaPowUpload;

import com.seldator.JavaPowUpload.util.BackgroundTask;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JFileChooser;

final class SaveTranslationAction extends BackgroundTask {
	private PrivilegedRunner owner;
	
	SaveTranslationAction(PrivilegedRunner owner) {
		this.owner = owner;
	}
	
	public final void run() {
		JFileChooser chooser = new JFileChooser();
	     
		// The dialog starts in LastPath, or in its parent folder when it names a file.
		File parentDir = new File(owner.manager.messages.getValue("LastPath"));
		
		if(parentDir.isFile()){
			parentDir = parentDir.getParentFile();
		}
		
		if(parentDir != null){
			chooser.setCurrentDirectory(parentDir);
		}
	     
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        
        chooser.setSelectedFile(new File("Language_v" + AppUtils.getVersion() + "_" + DateFormat.getDateInstance().format(new Date()) + ".xml"));
        
        // Removing the default filter leaves the XML filter as the only one offered.
        chooser.removeChoosableFileFilter(chooser.getFileFilter());
        chooser.setFileFilter(new ExtensionFileFilter(owner.manager.id, new String[] {"xml"}, "XML translation file", -1L, null));
	     
	    int option = chooser.showSaveDialog(owner.manager.whoIsParent());
	    // On cancel or error result is not assigned.
	    if(option == JFileChooser.APPROVE_OPTION) {
	    	File selectedFile = chooser.getSelectedFile();
	    	
	    	result = selectedFile.getAbsolutePath();
	    }
	}
}
