package com.seldator.JavaPowUpload.dialogs;

import com.seldator.JavaPowUpload.Manager;
import com.seldator.JavaPowUpload.AppUtils;

import javax.swing.JOptionPane;

/**
*   This class provides encapsulation for a modal dialog which has to appear if a file exists at the target destination 
*
*/
public final class OverwriteDialog {
	
	private static String message = "";
	
	/**
	 * The titles of the dialog buttons
	 */
	private static Object[] dialogOptions = new Object[0];	
	
	private static int lastChoice = -2;
	
	/* Choice to be returned once instead of the last choice; -2 means none
	 */
	private static int pendingChoice = -2;
	
	/**
	 * Shows a dialog and returns what the user has chosen
	 * @param instanceID - id of the manager instance
	 * @param file - file name to show up in message
	 * @return	index of the chosen button
	 */	
	public static int confirm(final String instanceID, final String file)
	{
// Prepare and localize		
		dialogOptions = new Object[] 
		      {
			  		Manager.getInstance(instanceID).getParam("Common.OverwriteDialog.Overwrite"),
			  		Manager.getInstance(instanceID).getParam("Common.OverwriteDialog.Skip"),
			  		Manager.getInstance(instanceID).getParam("Common.OverwriteDialog.Resume"),
			  		Manager.getInstance(instanceID).getParam("Common.OverwriteDialog.OverwriteAll"),
			  		Manager.getInstance(instanceID).getParam("Common.OverwriteDialog.SkipAll"),
			  		Manager.getInstance(instanceID).getParam("Common.OverwriteDialog.ResumeAll")
		      };
		message = AppUtils.replacePlaceholder(Manager.getInstance(instanceID).getParam("Common.OverwriteDialog.Message"),
				                                          "#FILENAME#", file);
														
		lastChoice = JOptionPane.showOptionDialog
					   	(Manager.getInstance(instanceID).whoIsParent(),
		                 message,     //the dialog message
		                 "Overwrite",     //the title of the dialog window
		                 JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,         //do not use a custom Icon
		                 dialogOptions,          //the titles of buttons
		                 dialogOptions[2]);  //default button title
			return lastChoice;
	}

	/**
	 * Returns the pending choice once and resets it, otherwise the last choice
	 * @return the pending or the last choice
	 */
	public static int takePendingChoice()
	{				
		if (pendingChoice >= 0)
		{
			int temp = pendingChoice; 
			pendingChoice = -2;
			return temp;
		} 
		
		return lastChoice;
	}
	
	public static void setPendingChoice(final int pendingchoice)
	{
		// index of a dialog button, e.g. 5 for the "resume all" button
		pendingChoice = pendingchoice;
	}
	

	
	/**
	 * Sets last decision to invalid (unknown)
	 */
	public static void resetChoice()
	{
		lastChoice = -2;
	}

}
