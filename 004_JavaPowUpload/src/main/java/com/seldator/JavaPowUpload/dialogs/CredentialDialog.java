package com.seldator.JavaPowUpload.dialogs;

import com.seldator.JavaPowUpload.Manager;
import com.seldator.JavaPowUpload.DebugLog;
import com.seldator.JavaPowUpload.crypto.Crypto;
import com.seldator.JavaPowUpload.AppUtils;
import com.seldator.JavaPowUpload.MessageCatalog;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * This class provides encapsulation for a modal dialog which is used when the user has to
 * supply authentication credentials for uploading file.
 */
public final class CredentialDialog 
{
	
	private static JTextField userField = new JTextField();
	
	private static JTextField domainField = new JTextField();
	
	private static JPasswordField passwordField = new JPasswordField();
	
	private static JCheckBox savePasswordBox = new JCheckBox();

	/**
	 * The titles of the dialog buttons
	 */
	private static Object[] dialogOptions = new Object[0];	
	
	private static int lastChoice = 0;
	
	/**
	 * Recreates the dialog fields
	 */
	public CredentialDialog()
	{
		userField = new JTextField();	
		domainField = new JTextField();		
		passwordField = new JPasswordField();
		dialogOptions = new Object[0];	
	}

	/**
	 * Shows a login form and requests user credentials.
	 * @param sURL - string representing URL for which the user has to supply credentials
	 * @param bAskForDomain - boolean specifying whether to use authentication with domain
	 * @return whether credentials have been entered 
	 ******************************************************************************************/	
	public static boolean requestCredentials(final String instanceID, final String s_Host, final String sURL, final String absolutePath, 
			                                       final boolean bAskForDomain)
	{
		
		int credential = AppUtils.findCredentialIndex(instanceID, absolutePath);
		DebugLog.log("credential for path: " + absolutePath);
		
		savePasswordBox.setText(Manager.getInstance(instanceID).getParam("Common.LoginDialog.SavePasswordLabel"));		
		dialogOptions = new Object[]
		                   {
		                    		Manager.getInstance(instanceID).getParam("Common.LoginDialog.Ok"),
		                    		Manager.getInstance(instanceID).getParam("Common.LoginDialog.Cancel")
		                   };   							
		String s_Label = "";
		userField.setFocusable(true);
		passwordField.setFocusable(true);
		domainField.setFocusable(true);
        userField.setEditable(true);
        userField.setEnabled(true);
        passwordField.setEditable(true);
        passwordField.setEnabled(true);
        domainField.setEditable(true);
        domainField.setEnabled(true);
				
		if (sURL != "" && sURL != null)
		{
			s_Label = Manager.getInstance(instanceID).getParam("Common.LoginDialog.Message").replaceAll("#FILEURL#", java.util.regex.Matcher.quoteReplacement(sURL));					
		}
				
		Object[] s_Components = {};
		
		if (bAskForDomain == false)
		{ 
		// Ordinary login (user, password) dialog			
			s_Components = new Object[] 
			     {
					      s_Label, Manager.getInstance(instanceID).getParam("Common.LoginDialog.LoginLabel"), 
					      userField, Manager.getInstance(instanceID).getParam("Common.LoginDialog.PasswordLabel"),
					      passwordField							
			     };	
		} else {
		// login, password and domain dialog
			s_Components = new Object[] 
			     {
					      s_Label, Manager.getInstance(instanceID).getParam("Common.LoginDialog.LoginLabel"), 
					      userField, Manager.getInstance(instanceID).getParam("Common.LoginDialog.PasswordLabel"),
					      passwordField, Manager.getInstance(instanceID).getParam("Common.LoginDialog.DomainLabel"), domainField							
			     };	
		}
  										
		if (credential < 0)
		{
		// No stored credentials for this path - request user entry
		// 0 -> OK button
		// modal
            if ((lastChoice = JOptionPane.showOptionDialog
			   	(Manager.getInstance(instanceID).whoIsParent(),
		         s_Components,     //the dialog message array
		         
		         AppUtils.replacePlaceholder(Manager.getInstance(instanceID).getParam("Common.LoginDialog.Caption"),
		        		                     "#HOST#", s_Host),     //the title of the dialog window
		         
		         JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,         //do not use a custom Icon
		         dialogOptions,          //the titles of buttons
		         dialogOptions[0])) != 0) //default button title
			{
			   return false;
			}
            
			 final String s_Path = absolutePath;
		     final String s_InstanceID_ = instanceID; 
		       try
				{
				 	MessageCatalog messages = Manager.getInstance(s_InstanceID_).getMessages(); // make access shorter				 		

				 	Crypto c = new Crypto("PASS_PHRASE_PLACEHOLDER");					 
						
//		               store current credentials under this path	
				 	int nIndex = AppUtils.nextCredentialIndex(s_InstanceID_);				 	
		        					 		
		        	messages.saveStored("cred_" + nIndex + ".url", s_Path);		
		        	messages.saveStored("cred_" + nIndex + ".login", userField.getText());
		        	messages.saveStored("cred_" + nIndex + ".domain", domainField.getText());		        	
		            messages.saveStored("cred_" + nIndex + ".password", c.encrypt(new String(passwordField.getPassword())));				 			 
		            AppUtils.saveAll(s_InstanceID_);  
				 } catch (Exception ex) {
					 DebugLog.log("storeCredentials: " + ex.getMessage());			
		 		 } 
		} else {
			try {
	/*
	 * Crypto class decrypts password 
	 */
					Crypto c = new Crypto("PASS_PHRASE_PLACEHOLDER");
										              			    			              			    
					userField.setText(Manager.getInstance(instanceID).getMessages().getStored("cred_" + 
                                                                                              credential +".login"));
					passwordField.setText(c.decrypt(Manager.getInstance(instanceID).getMessages().getStored("cred_" + 
                                                                                                      credential +".password")));
					domainField.setText(Manager.getInstance(instanceID).getMessages().getStored("cred_" + 
                                                                                                      credential +".domain"));
           } catch (Exception ex) {			
				return false;
		} 
	}		    
      return true;			      
	}
	
	/**
	 * Sets default values for the dialog
	 */
	public static void loadDefaults(final String instanceID)
	{
        userField.setText(Manager.getInstance(instanceID).getParam("Upload.HttpUpload.Auth.UserName"));
        passwordField.setText(Manager.getInstance(instanceID).getParam("Upload.HttpUpload.Auth.Password"));
        domainField.setText(Manager.getInstance(instanceID).getParam("Upload.HttpUpload.Auth.Domain"));
	}
	
	/**
	 * Returns a user name entered in the login dialog
	 * @return a user name entered in the login dialog
	 */
	public static String getUser() { return userField.getText(); }

	/**
	 * Returns a domain entered in the login dialog
	 * @return a domain entered in the login dialog
	 */
	public static String getDomain() { return domainField.getText(); }
	
	/**
	 * Returns a password entered in the login dialog
	 * @return a password entered in the login dialog
	 */
	public static String getPassword() { return new String(passwordField.getPassword()); }
	
	/**
	 * Returns the button chosen in the last login dialog
	 * @return index of the chosen button
	 */
	public static int getLastChoice() { return lastChoice; }
	
}
