package com.seldator.JavaPowUpload;

import java.util.regex.Matcher;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * All state lives in static fields, so every component instance shares one set of fields and one
 * last result; show and the getters must be called in order from one flow.
 */
public class LoginDialog {
	private static JTextField nameField = new JTextField(); //	Name field
	private static JTextField domainField = new JTextField(); //	Domain field
	private static JPasswordField passField = new JPasswordField();  //	Password field 
	private static JCheckBox savePassword = new JCheckBox(); // save password checkbox 
	private static Object buttons[] = new Object[0];
	private static int option=0; // returned option
	/**
	 * Prepare the dialog
	 */
	protected LoginDialog(){
		// Replaces the shared fields, so values typed in an earlier dialog are dropped;
		// savePassword is kept.
		nameField= new JTextField(); 
		domainField = new JTextField();
		passField =  new JPasswordField();
		buttons = new Object[0];   
	}
	/**
	* Shows the dialog
	* @param uid - Component unique identifier
	* @param host - host name
	* @param filename - file name
	* @param showDomain - tells if domain field need to be shown
	* @param showCheck - save password checkbox flag (not used)
	* @return - dialog result, true if the first (Ok) button was chosen else false.
	*/
	protected static boolean show(String uid, String host, String filename, boolean showDomain, boolean showCheck){
		// Button captions and labels are read again on every call, so parameter changes show up
		// the next time the dialog opens.
		savePassword.setText(Manager.getInstance(uid).getParam("Common.LoginDialog.SavePasswordLabel"));
		buttons = new Object[]{ 
				Manager.getInstance(uid).getParam("Common.LoginDialog.Ok"), 
				Manager.getInstance(uid).getParam("Common.LoginDialog.Cancel") 
		};  
		Object params[]= null;
		String message = "";
		// Focus, edit and enable flags are reset on each show, so a field left disabled elsewhere
		// is usable again in the dialog.
		nameField.setFocusable(true);
		passField.setFocusable(true);
		domainField.setFocusable(true);
		nameField.setEditable(true);
		nameField.setEnabled(true);
		passField.setEditable(true);
		passField.setEnabled(true);
		domainField.setEditable(true);
		domainField.setEnabled(true);
		// The message stays empty when filename is null or the literal empty string; other empty
		// strings still reach replaceAll.
		if(filename!="" && filename!=null){
			message =  Manager.getInstance(uid).getParam("Common.LoginDialog.Message").replaceAll("#FILEURL#", Matcher.quoteReplacement(filename));
		}
		if(!showDomain){
			params= new Object[]{
					message,
					Manager.getInstance(uid).getParam("Common.LoginDialog.LoginLabel"), 
					nameField, 
					Manager.getInstance(uid).getParam("Common.LoginDialog.PasswordLabel"),
					passField
			};
		}else{
			params= new Object[]{
					message,
					Manager.getInstance(uid).getParam("Common.LoginDialog.LoginLabel"), 
					nameField, 
					Manager.getInstance(uid).getParam("Common.LoginDialog.PasswordLabel"),
					passField, 
					Manager.getInstance(uid).getParam("Common.LoginDialog.DomainLabel"),
					domainField 
			};
		}
		// Returns the index of the chosen button (0 is Ok, 1 is Cancel) or -1 when the dialog is
		// closed, and the value is kept for getLastOption.
		option = JOptionPane.showOptionDialog( 
				Manager.getInstance(uid).whoIsParent(), 
				params, 
				Common.strReplace(Manager.getInstance(uid).getParam("Common.LoginDialog.Caption"), "#HOST#", host), 
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null,
				buttons,
				buttons[0]
		); 
		// Closing the window (-1) counts as a refusal, the same as Cancel.
		if(option!=0) 
			return false;
		else 
			return true;
	}
	/**
	 * Gets user text.
	 * @return user name
	 */
	protected static String getUserName(){
		return nameField.getText();
	}
	/**
	 * Gets domain name
	 * @return domain name
	 */
	protected static String getDomainName(){
		return domainField.getText();
	}
	/**
	 * Gets user password
	 * @return password
	 */
	protected static String getUserPassword(){
		// Copies the password chars into a String, so the password stays in memory as long as that
		// string lives.
		return new String(passField.getPassword());
	}
	/**
	 * Get last chose result (option)
	 * @return option id
	 */
	protected static int getLastOption(){
		return option;
	}
	/**
	 * If user checked "save password" we need to save password to parameters
	 * @return - true if user cheked save password checkbox else false
	 */
	protected static boolean getSavePassword(){
		return savePassword.isSelected();
	}
}
