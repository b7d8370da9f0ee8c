/*
 * When the lead selection of a tree becomes a File, records that file as the last path for the
 * manager named by key. It saves it through AppUtils, stores its path in the manager's messages
 * under LastPath, then runs a SaveLastPathAction built with this handler inside
 * AccessController.doPrivileged.
 */
package com.seldator.JavaPowUpload;

import java.io.File;
import java.security.AccessController;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * Tree selection listener
 *
 */
public class TreeSelectionHandler implements TreeSelectionListener {
  String key;
  protected TreeSelectionHandler(String key) {
    this.key=key;
  }
  public void valueChanged(TreeSelectionEvent e) {
    if(e.getNewLeadSelectionPath()!=null && e.getNewLeadSelectionPath().getLastPathComponent() instanceof File) {      
      AppUtils.saveLastPath(key,(File)e.getNewLeadSelectionPath().getLastPathComponent());      
      
      Manager.getInstance(key).getMessages().setValue("LastPath",((File)e.getNewLeadSelectionPath().getLastPathComponent()).getPath());
      
      try {
    	
    	// A failure of the privileged save is only logged, so a selection change never throws out
    	// of the listener.
    	AccessController.doPrivileged(new SaveLastPathAction(this));    	
        
      }catch(Exception E) {
        Logger.log("Could not save last selected path to local file.");
      }
      
    }
  }
  
}
