/*
 * Progress bar UI that takes the text colors drawn over the filled and unfilled parts of the bar
 * from the owning row's Manager parameters. When a parameter is unset, it falls back to the look
 * and feel's ProgressBar.selection* colors.
 */
package com.seldator.JavaPowUpload;

import java.awt.Color;

import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicProgressBarUI;

class ProgressBarSelectionUI extends BasicProgressBarUI {
	  final FileRowPanel owner;
	  ProgressBarSelectionUI(FileRowPanel panel){
		  super();
		  this.owner=panel;
	  }
	  /**
	   * BasicProgressBarUI uses this color for text over the unfilled part and
	   * getSelectionForeground for text over the filled part.
	   */
	  protected Color getSelectionBackground(){	  
	    if(owner.manager.getColorParam("Common.ListArea.Row.Progress.TextColorBackground")!=null){
	      return owner.manager.getColorParam("Common.ListArea.Row.Progress.TextColorBackground");  
	    }else{
	      return UIManager.getColor("ProgressBar.selectionBackground");
	    }
	  }
	  protected Color getSelectionForeground(){
	    if(owner.manager.getColorParam("Common.ListArea.Row.Progress.TextColorForeground")!=null){
	      return owner.manager.getColorParam("Common.ListArea.Row.Progress.TextColorForeground");  
	    }else{
	      return UIManager.getColor("ProgressBar.selectionForeground");
	    }
	  }	
}
