/*
 * Asks the user for a new file name in an Ok/Cancel option dialog and keeps the text field in
 * static state. getEditedName therefore returns the name typed in the most recent promptRename
 * call. The constructor only resets that state.
 */
package com.seldator.JavaPowUpload;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

public final class RenameDialog {
	private static JTextField textField = new JTextField();
	private static Object[] buttonLabels = new Object[] {};
	private static int result = 0;

	protected RenameDialog() {
		super();
		
		textField = new JTextField();
		buttonLabels = new Object[] {};
	}

	protected static boolean promptRename(String managerId, String fileName) {
		//set up the button values in order of display in dialog
		buttonLabels = new Object[] {
				Manager.getInstance(managerId).getParam("Common.RenameDialog.Ok"),
				Manager.getInstance(managerId).getParam("Common.RenameDialog.Cancel") };	
		Object[] message;
		String promptString = "";
		textField = new JTextField();
		textField.setFocusable(true);
		textField.setEditable(true);
		textField.setEnabled(true);
		//set initial text here.
		textField.setText(fileName);
		// The part before the last dot is preselected; for example, report.txt selects report, so
		// typing keeps .txt. A name without a dot is selected whole.
		if (fileName.lastIndexOf('.') >= 0)
			textField.select(0, fileName.lastIndexOf('.'));
		else
			textField.selectAll();
		if (fileName != null && !fileName.isEmpty())	
			promptString = Manager.getInstance(managerId).getParam(
					"Common.RenameDialog.Message").replace("#FILENAME#",
					fileName);
		message = new Object[] { promptString, textField };
		// The return value is the index of the chosen button: 0 is Ok and 1 is Cancel. Closing the
		// dialog gives -1, which counts as not Ok.
		result = JOptionPane.showOptionDialog(
				Manager.getInstance(managerId).whoIsParent(),
				message,
				AppUtils.replaceToken(
						Manager.getInstance(managerId).getParam(
								"Common.RenameDialog.Caption"),
						"#FILENAME#", fileName),
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
						null, buttonLabels, null);

		// determine which button was pressed
		if (result != JOptionPane.OK_OPTION) {
			// user did not press Ok
			return false;
		}
		else
			return true;

	}

	protected static String getEditedName() {
		return textField.getText();
	}
}
