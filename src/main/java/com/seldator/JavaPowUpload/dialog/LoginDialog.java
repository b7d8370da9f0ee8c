package com.seldator.JavaPowUpload.dialog;

import com.seldator.JavaPowUpload.Logger;
import com.seldator.JavaPowUpload.Manager;
import com.seldator.JavaPowUpload.MessageStore;
import com.seldator.JavaPowUpload.AppUtils;
import com.seldator.JavaPowUpload.utils.StringCipher;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class LoginDialog 
{
	/** Text input for user mame*/ 
	private static JTextField loginField = new JTextField(); 
	
	/** Text input for user domain*/
	private static JTextField domainField = new JTextField(); 
	
	/** Password input*/
	private static JPasswordField passwordField = new JPasswordField(); 
	
	/** Store password check*/
	private static JCheckBox savePasswordCheck = new JCheckBox(); 
	
	/** Buttons array */
	private static Object[] buttons = new Object[0]; 
	
	/** User choice*/
	private static int choice = 0;

	/**	Constructor*/
	public LoginDialog()
	{
		loginField = new JTextField(); 
		domainField = new JTextField(); 
		passwordField = new JPasswordField(); 
		buttons = new Object[0];
	}

	/** 
	 * Show the login popup dialog, or fill the fields with stored user credentials if present.
	 * @param instanceId manager instance id
	 * @param host host name shown in the caption
	 * @param file file url shown in the message
	 * @param path path the credentials are stored for
	 * @param domain true if the domain field must be visible  
	 * @param showSaveCheck not used
	 * @return true if stored credentials were found or the user confirmed the dialog
	 */
	public static boolean showLoginDialog(String instanceId,String host, String file, String path, boolean domain, boolean showSaveCheck)
	{
		int credIndex = -1;
		credIndex = AppUtils.findCredentialIndex(instanceId, path);
		
		Logger.log("credential for path: "+path+" haveStoredCred: "+credIndex);
		
		savePasswordCheck.setText(Manager.getInstance(instanceId).getParam("Common.LoginDialog.SavePasswordLabel"));
		buttons = new Object[] {Manager.getInstance(instanceId).getParam("Common.LoginDialog.Ok"), Manager.getInstance(instanceId).getParam("Common.LoginDialog.Cancel")};				
		Object[] fields = null;
		String message = "";
		loginField.setFocusable(true);
		passwordField.setFocusable(true);
		domainField.setFocusable(true);
		loginField.setEditable(true);
		loginField.setEnabled(true);
		passwordField.setEditable(true);
		passwordField.setEnabled(true);
		domainField.setEditable(true);
		domainField.setEnabled(true);
		StringCipher cipher = new StringCipher("PASS_PHRASE_PLACEHOLDER");
		String credLogin=null,credPassword=null,credDomain=null;
		if (Manager.getInstance(instanceId).getParamBool("Upload.HttpUpload.Auth.StoreCredentials")) {
			credLogin = Manager.getInstance(instanceId).getMessages().getStored("cred_"+credIndex+".login");
			credPassword = cipher.decrypt(Manager.getInstance(instanceId).getMessages().getStored("cred_"+credIndex+".password"));
			credDomain = Manager.getInstance(instanceId).getMessages().getStored("cred_"+credIndex+".domain");
		} else {
			credLogin = Manager.getInstance(instanceId).getMessages().getOverride("cred_"+credIndex+".login");
			credPassword = cipher.decrypt(Manager.getInstance(instanceId).getMessages().getOverride("cred_"+credIndex+".password"));
			credDomain = Manager.getInstance(instanceId).getMessages().getOverride("cred_"+credIndex+".domain");
		}
		if (file!= "" && file!=null) {
			message = Manager.getInstance(instanceId).getParam("Common.LoginDialog.Message").replaceAll("#FILEURL#", AppUtils.escapeReplacement(file));
		} 		
		if (!domain) {
			fields = new Object[] {
			 	message,
			 	Manager.getInstance(instanceId).getParam("Common.LoginDialog.LoginLabel"),
			 	loginField,
			 	Manager.getInstance(instanceId).getParam("Common.LoginDialog.PasswordLabel"),
			 	passwordField			  		
	      };			
		} else {
			fields = new Object[] {
				 	message,
				 	Manager.getInstance(instanceId).getParam("Common.LoginDialog.LoginLabel"),
				 	loginField,
				 	Manager.getInstance(instanceId).getParam("Common.LoginDialog.PasswordLabel"),
				 	passwordField,
				 	Manager.getInstance(instanceId).getParam("Common.LoginDialog.DomainLabel"),
				 	domainField
		    };			
		}
		if (credIndex < 0){
			choice = JOptionPane.showOptionDialog(
				Manager.getInstance(instanceId).whoIsParent(),  
				fields,
				AppUtils.replacePlaceholder(
					Manager.getInstance(instanceId).getParam("Common.LoginDialog.Caption"),
					"#HOST#",
					host
				),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
				null, buttons, buttons[0]);
			if (choice == JOptionPane.OK_OPTION) {
				storeCredentials(instanceId,path);
			} else {
				return false;
			}
		} else {
			try {
				loginField.setText(credLogin);
				passwordField.setText(credPassword);
				domainField.setText(credDomain);
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Save current user credentials for future use under the next credential index
	 * @param instanceId manager instance id
	 * @param url path the credentials belong to
	 */
	protected static void storeCredentials(String instanceId,String url)
	{
		try {
			int credIndex = AppUtils.nextCredentialIndex(instanceId);
			Logger.log("Save cred to "+credIndex);
			MessageStore messages = Manager.getInstance(instanceId).getMessages();
			StringCipher cipher = new StringCipher("PASS_PHRASE_PLACEHOLDER");
			
			if (Manager.getInstance(instanceId).getParamBool("Upload.HttpUpload.Auth.StoreCredentials")) {
				messages.putStored("cred_"+credIndex+".url", url);
				messages.putStored("cred_"+credIndex+".login", loginField.getText());
				messages.putStored("cred_"+credIndex+".domain", domainField.getText());
				messages.putStored("cred_"+credIndex+".password", cipher.encrypt(new String(passwordField.getPassword())));
				AppUtils.saveSettings(instanceId); 
			}else {
				messages.putOverride("cred_"+credIndex+".url", url);
				messages.putOverride("cred_"+credIndex+".login", loginField.getText());
				messages.putOverride("cred_"+credIndex+".domain", domainField.getText());
				messages.putOverride("cred_"+credIndex+".password", cipher.encrypt(new String(passwordField.getPassword())));
			}
		} catch (Exception e) {
			Logger.log("storeCredentials: " + e.getMessage());
		}
	}

	/**
	 * Load user authorization settings from the upload parameters. 
	 * @param instanceId manager instance id
	 */
	public static void loadCredentials(String instanceId)
	{
		loginField.setText(Manager.getInstance(instanceId).getParam("Upload.HttpUpload.Auth.UserName"));
		passwordField.setText(Manager.getInstance(instanceId).getParam("Upload.HttpUpload.Auth.Password"));
		domainField.setText(Manager.getInstance(instanceId).getParam("Upload.HttpUpload.Auth.Domain"));
	}

	/** 
	 * Get the entered user login.
	 * @return user login text
	 */	
	public static String getLogin()
	{
		return loginField.getText();
	}

	/** 
	 * Get the entered user domain.
	 * @return user domain text
	 */	
	public static String getDomain()
	{
		return domainField.getText();
	}
	
	/** 
	 * Get the entered user password.
	 * @return user password text
	 */	
	public static String getPassword()
	{
		return new String(passwordField.getPassword());
	}

	/** 
	 * Get last user choice in this dialog window.
	 * @return the index of the last user choice
	 */
	public static int getChoice()
	{
		return choice;
	}
}
