/*
 * Asks the user what to do with an existing file, offering overwrite, skip and resume for this
 * file or for all files. Show returns the index of the chosen button, which lines up with the
 * constants YES through RESUMEALL. The result is kept in static state until resetLastResult sets
 * it back to UNKNOWN.
 */
package com.seldator.JavaPowUpload;

import javax.swing.JOptionPane;

class OverwriteDialog {
	private static String message="";
	private static Object[] buttons=new Object[0]; 
	private static int result=-2;
	public static final int YES  = 0;
	public static final int NO  = 1;
	public static final int RESUME   = 2;
	public static final int YESTOALL   = 3;
	public static final int NOTOALL   = 4;
	public static final int RESUMEALL   = 5;
	public static final int CLOSE   = -1;
	public static final int UNKNOWN   = -2;
	
	protected static int Show(String uid,String filename){
		buttons=  new Object[] { 
				Manager.getInstance(uid).getParam("Common.OverwriteDialog.Overwrite"), 
				Manager.getInstance(uid).getParam("Common.OverwriteDialog.Skip"), 
				Manager.getInstance(uid).getParam("Common.OverwriteDialog.Resume"),
				Manager.getInstance(uid).getParam("Common.OverwriteDialog.OverwriteAll"),
				Manager.getInstance(uid).getParam("Common.OverwriteDialog.SkipAll"),
				Manager.getInstance(uid).getParam("Common.OverwriteDialog.ResumeAll") 
			};  
		message=Common.strReplace(Manager.getInstance(uid).getParam("Common.OverwriteDialog.Message"), "#FILENAME#", filename);
		// Returns the button index, or -1 (matching CLOSE) when the window is closed. The Resume
		// button is the preselected choice.
		result= JOptionPane.showOptionDialog( 
			 Manager.getInstance(uid).whoIsParent(), 
			 message,
			 "Overwrite", 
			 JOptionPane.YES_NO_CANCEL_OPTION,
			 JOptionPane.QUESTION_MESSAGE,
			 null,
			 buttons,
			 buttons[2]
		 ); 
		 return result;
	}
	protected static int getLastResult(){
		return result;
	}
	/**
	 * UNKNOWN (-2) is a value the dialog itself never returns, so it marks that no answer is
	 * stored.
	 */
	protected static void resetLastResult(){
		result=-2;
	}
}
