package com.seldator.JavaPowUpload.dialog;

import com.seldator.JavaPowUpload.Manager;
import com.seldator.JavaPowUpload.AppUtils;

import javax.swing.JOptionPane;

public class OverwriteDialog
{
	/** Description text */ 
	private static String message = ""; 

	/** Buttons array */
	private static Object[] options = {}; 
	
	/** Current user choice in dialog*/
	private static int choice = -2; 
	
	/** This choice use it if next question dont need prove to user*/
	private static int pendingChoice = -2; 
	
	/**
	 * Display overwrite dialog with prepared data
	 * @param callbackId caller dialog identifier
	 * @param filename on-server filename text value
	 * @param allowResume true show resume buttons
	 * @return user choice; without resume buttons, choices after "Skip" are shifted by one
	 */
	public static int askOverwrite(String callbackId, String filename, boolean allowResume)
	{
		if (allowResume){
			options =  new Object[]{
				Manager.getInstance(callbackId).getParam("Common.OverwriteDialog.Overwrite"), 
				Manager.getInstance(callbackId).getParam("Common.OverwriteDialog.Skip"), 
				Manager.getInstance(callbackId).getParam("Common.OverwriteDialog.Resume"), 
				Manager.getInstance(callbackId).getParam("Common.OverwriteDialog.OverwriteAll"),
				Manager.getInstance(callbackId).getParam("Common.OverwriteDialog.SkipAll"),
				Manager.getInstance(callbackId).getParam("Common.OverwriteDialog.ResumeAll")
			};
		}else {
			options = new Object[]{
				Manager.getInstance(callbackId).getParam("Common.OverwriteDialog.Overwrite"), 
				Manager.getInstance(callbackId).getParam("Common.OverwriteDialog.Skip"), 
				Manager.getInstance(callbackId).getParam("Common.OverwriteDialog.OverwriteAll"),
				Manager.getInstance(callbackId).getParam("Common.OverwriteDialog.SkipAll")
			};
		}  
		message = AppUtils.replacePlaceholder(Manager.getInstance(callbackId).getParam("Common.OverwriteDialog.Message"), "#FILENAME#", filename);
		choice = JOptionPane.showOptionDialog(
			Manager.getInstance(callbackId).whoIsParent(), 
			message, 
			Manager.getInstance(callbackId).getParam("Common.OverwriteDialog.Title"), 
			JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, 
			null, options, allowResume ? options[2] : options[1]
		);
		if (allowResume == false && choice > 1) choice++;
		return choice;
	}

	/**
	 * Take the pending user choice if one was set, else the last dialog choice
	 * @return user choice
	 */
	public static int takeChoice()
	{
		if (pendingChoice >= 0){
			int choicetmp = pendingChoice;
			pendingChoice = -2;
			return choicetmp;
		}
		return choice;
	}

	/**
	 * Set a pending user choice. This action will be set a pending user 
	 * choice. 
	 * @param newchoice new user choice
	 */
	public static void setPendingChoice(int newchoice){
		pendingChoice = newchoice;
	}

	/**
	 * Drop the last user choice.
	 */
	public static void resetChoice(){
		choice = -2;
	}

}
