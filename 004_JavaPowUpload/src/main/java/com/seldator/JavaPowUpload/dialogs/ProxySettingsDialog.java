/*
 * Builds and shows a modal settings dialog with a proxy tab and, when configured, a language tab.
 * Every field is filled from the instance's message catalog, and edited values are written back
 * only when the first (OK) button is chosen. Each call to show recreates all widgets and keeps
 * them in static fields, so those fields always describe the most recently built dialog;
 * ProxyToggleListener reads the same fields to enable or disable the proxy inputs. Confirmed
 * values go both to session values and to persistent storage before AppUtils.saveAll runs, and a
 * changed language also resets the manager's bundle and notifies catalog listeners.
 */
package com.seldator.JavaPowUpload.dialogs;

import com.seldator.JavaPowUpload.Manager;
import com.seldator.JavaPowUpload.DebugLog;
import com.seldator.JavaPowUpload.AppUtils;
import com.seldator.JavaPowUpload.EventSourceBase;
import com.seldator.JavaPowUpload.MessageCatalog;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;

/**
 * ProxySettingsDialog
 * Dialog displays proxy settings
 */
public final class ProxySettingsDialog 
{
	/**
	 * The titles of the dialog buttons
	 */
	private static Object[] s_DialogOptions = {};	

	/**
     * TabbedPane
     */
	private static JTabbedPane s_TabbedPane;
	
	/**
     * Panel with proxy settings
     */
	private static JPanel s_ProxyPanel;
	
	/**
     * Panel with an additional message
     */
	private static JPanel s_MessagePanel;
	
	/**
     * Panel with main appearance settings
     */
	private static JPanel s_MainPanel;
	
	/**
     * Checkbox specifies whether to use browser default proxy settings
     */
	protected static JCheckBox s_UseBrowserSettingsBox  = null;
	
	/**
     * Choice box specifies type of proxy (0-HTTP, 1-SOCKS)
     */
	protected static JComboBox s_ProxyTypeBox   = null;
	
	/**
     * Text-field with host address
     */
	protected static JTextField s_HostField    = null;
	
	/**
     * Text-field with port number
     */
	protected static JTextField s_PortField    = null;

	/**
     * Text field with user name
     */
	protected static JTextField s_LoginField    = null;

	/**
     * Text field with password
     */
	protected static JPasswordField s_PasswordField    = null;

	/**
     * Text field with domain name
     */
	protected static JTextField s_DomainField    = null;

	/**
     * Check-box used to store password
     */
	protected static JCheckBox s_SavePasswordBox  = null;

	/**
     * Check-box used to turn proxy on and off
     */
	protected static JCheckBox s_UseProxyBox  = null;

	/**
     * Label
     */
	protected static JLabel s_ProxyTypeLabel  = null;

	/**
     * Label
     */
	protected static JLabel s_HostLabel  = null;

	/**
     * Label
     */
	protected static JLabel s_PortLabel  = null;

	/**
     * Label
     */
	protected static JLabel s_LoginLabel  = null;

	/**
     * Label
     */
	protected static JLabel s_PasswordLabel  = null;

	/**
     * Label
     */
	protected static JLabel s_DomainLabel  = null;
	
	/**
     * ComboBox with language list
     */
	private static JComboBox s_LanguageBox = null;
	
	/**
     * Strings with language codes
     */
	private static String[] s_LanguageCodes = null;
	
	/**
     * Strings with language names
     */
	private static String[] s_LanguageNames = null;

	/**
	 * This is a helper class with static members ONLY
	 */
	protected ProxySettingsDialog() { }
 
	/**
     * Encapsulates showing a modal dialog for user data entry
     * @param instanceID - string representing id of the manager instance
     * @param s_AdditionalMessage - string with the additional text
     * @return true if the settings were confirmed and stored
     */
	public static boolean show(final String instanceID, final String s_AdditionalMessage)
	{		  
		// Button labels come from the login dialog's parameters; index 0 is OK and index 1 is
		// Cancel, and the result test near the end relies on that order.
		s_DialogOptions = new Object[] 
		      {
			  		Manager.getInstance(instanceID).getParam("Common.LoginDialog.Ok"),
			  		Manager.getInstance(instanceID).getParam("Common.LoginDialog.Cancel")
		      };	
					
		// All containers are created anew on every call, so nothing added by an earlier call
		// carries over into this dialog.
		s_TabbedPane = new JTabbedPane();
		s_MessagePanel = new JPanel();
		s_MainPanel = new JPanel(new SpringLayout());
		s_MainPanel.setBorder(new EtchedBorder());
		s_ProxyPanel = new JPanel(new SpringLayout());
		s_ProxyPanel.setBorder(new EtchedBorder());
						  					
		s_ProxyTypeLabel = new JLabel(Manager.getInstance(instanceID).getParam("Common.SettingsWindow.ProxyTab.TypeLabel"), SwingConstants.TRAILING);				
		// The item order fixes the stored encoding of proxy.type: index 0 is HTTP and index 1 is
		// SOCKS.
		s_ProxyTypeBox = new JComboBox(new String[]{"HTTP", "SOCKS"});						
		
		// A stored type is applied only when present; otherwise the box keeps its first item,
		// HTTP.
		if (Manager.getInstance(instanceID).getMessages().getValue("proxy.type") != null &&
				Manager.getInstance(instanceID).getMessages().getValue("proxy.type") != AppUtils.UNSET)
		{
			try {									
				// The stored value is the selected index as text, so "1" selects SOCKS. A
				// non-number such as "abc", or an index outside 0..1, throws; the catch then falls
				// back to HTTP and logs the message.
				s_ProxyTypeBox.setSelectedIndex(Integer.parseInt(Manager.getInstance(instanceID).getMessages().getValue("proxy.type")));
			} catch (Exception ex) {
				s_ProxyTypeBox.setSelectedIndex(0);	
				DebugLog.log(ex.getMessage());
			}					
		}
		
		s_HostLabel = new JLabel(Manager.getInstance(instanceID).getParam("Common.SettingsWindow.ProxyTab.HostLabel"), SwingConstants.TRAILING);			
		s_HostField = new JTextField();			
		// Host, port, login, password and domain are each prefilled only when the catalog value is
		// not AppUtils.UNSET; otherwise the new field stays empty.
		if (Manager.getInstance(instanceID).getMessages().getValue("proxy.host") != AppUtils.UNSET)
		{
			s_HostField.setText(Manager.getInstance(instanceID).getMessages().getValue("proxy.host"));
		}	
							
		s_PortLabel = new JLabel(Manager.getInstance(instanceID).getParam("Common.SettingsWindow.ProxyTab.PortLabel"), SwingConstants.TRAILING);		
		s_PortField = new JTextField();			
		if (Manager.getInstance(instanceID).getMessages().getValue("proxy.port") != AppUtils.UNSET)
		{
			s_PortField.setText(Manager.getInstance(instanceID).getMessages().getValue("proxy.port"));
		}
		
		s_LoginLabel = new JLabel(Manager.getInstance(instanceID).getParam("Common.SettingsWindow.ProxyTab.LoginLabel"), SwingConstants.TRAILING);		
		s_LoginField = new JTextField();			
		if (Manager.getInstance(instanceID).getMessages().getValue("proxy.login") != AppUtils.UNSET)
		{
			s_LoginField.setText(Manager.getInstance(instanceID).getMessages().getValue("proxy.login"));
		}
		
		s_PasswordLabel = new JLabel(Manager.getInstance(instanceID).getParam("Common.SettingsWindow.ProxyTab.PasswordLabel"), SwingConstants.TRAILING);		
		s_PasswordField = new JPasswordField();			
		if (Manager.getInstance(instanceID).getMessages().getValue("proxy.password") != AppUtils.UNSET)
		{
			s_PasswordField.setText(Manager.getInstance(instanceID).getMessages().getValue("proxy.password").toString());
		}

		s_DomainLabel = new JLabel(Manager.getInstance(instanceID).getParam("Common.SettingsWindow.ProxyTab.DomainLabel"), SwingConstants.TRAILING);		
		s_DomainField = new JTextField();			
		if (Manager.getInstance(instanceID).getMessages().getValue("proxy.domain") != AppUtils.UNSET)
		{
			s_DomainField.setText(Manager.getInstance(instanceID).getMessages().getValue("proxy.domain"));
		}
							
		/* Additional - at the bottom */		
		s_SavePasswordBox = new JCheckBox(Manager.getInstance(instanceID).getParam("Common.SettingsWindow.ProxyTab.SavePasswordLabel"));
		s_UseProxyBox = new JCheckBox(Manager.getInstance(instanceID).getParam("Common.SettingsWindow.ProxyTab.UseProxyLabel"));
		// Both check-boxes start from the catalog's boolean values for proxy.savepassword and
		// proxy.useproxy.
		s_SavePasswordBox.setSelected(Manager.getInstance(instanceID).getMessages().getBoolValue("proxy.savepassword"));
		s_UseProxyBox.setSelected(Manager.getInstance(instanceID).getMessages().getBoolValue("proxy.useproxy"));
		
		s_UseBrowserSettingsBox = new JCheckBox(Manager.getInstance(instanceID).getParam("Common.SettingsWindow.ProxyTab.UseBrowserSettings"));
		// The listener is attached before the box is set, so setting it fires an event and the
		// proxy inputs start in the matching enabled state. Every field and label the listener
		// touches is created above this line, which it needs because it reads them through the
		// static fields. A fresh JCheckBox is unselected, so only a change to selected fires,
		// disabling the inputs; a stored false fires nothing and leaves them enabled as created.
		s_UseBrowserSettingsBox.addItemListener(new ProxyToggleListener());
		// Set checkbox
		s_UseBrowserSettingsBox.setSelected(Manager.getInstance(instanceID).getMessages().getBoolValue("proxy.usebrowser"));
		// by default, use browser settings
		if (Manager.getInstance(instanceID).getMessages().getValue("proxy.usebrowser") == null ||
				Manager.getInstance(instanceID).getMessages().getValue("proxy.usebrowser").equalsIgnoreCase(AppUtils.UNSET))
		{
			// A missing or UNSET proxy.usebrowser value forces the box on, which, through the
			// listener, disables the manual proxy inputs.
			s_UseBrowserSettingsBox.setSelected(true);
		}

		// Empty filler that takes the left cell of the last grid row, pushing the browser-settings
		// box into the right column.
		JLabel s_FakeLabel = new JLabel();
		
		// When a message is given, it and an empty label go on the panel shown above the tabs;
		// with null that panel stays empty.
		if (s_AdditionalMessage != null)
		{ 
		// add it as a label			
			s_MessagePanel.add(new JLabel(s_AdditionalMessage, SwingConstants.TRAILING));
			s_MessagePanel.add(new JLabel("", SwingConstants.TRAILING));
		}
 /*
 * Layout
 */ 				  					
		s_ProxyPanel.add(s_ProxyTypeLabel);
		s_ProxyPanel.add(s_ProxyTypeBox);	
		s_ProxyPanel.add(s_HostLabel);
		s_ProxyPanel.add(s_HostField);		
		s_ProxyPanel.add(s_PortLabel);
		s_ProxyPanel.add(s_PortField);	
		s_ProxyPanel.add(s_LoginLabel);
		s_ProxyPanel.add(s_LoginField);	
		s_ProxyPanel.add(s_PasswordLabel);
		s_ProxyPanel.add(s_PasswordField);	
		s_ProxyPanel.add(s_DomainLabel);
		s_ProxyPanel.add(s_DomainField);	
		s_ProxyPanel.add(s_UseProxyBox);	
		s_ProxyPanel.add(s_SavePasswordBox);		
		s_ProxyPanel.add(s_FakeLabel);			
		s_ProxyPanel.add(s_UseBrowserSettingsBox);			
		// The 16 components added above form 8 rows of 2: a label and its input for six rows, then
		// use-proxy beside save-password, then the filler beside use-browser.
		EventSourceBase.makeCompactGrid(s_ProxyPanel, 8, 2, 6, 6, 6, 6);			
				
		s_TabbedPane.addTab(Manager.getInstance(instanceID).getParam("Common.SettingsWindow.ProxyTab"), null, s_ProxyPanel,
		                          "Proxy settings");
		
		// The language tab is built only when the Common.SettingsWindow.MainTab.Visible parameter
		// is true.
		if (Manager.getInstance(instanceID).getParamBool("Common.SettingsWindow.MainTab.Visible") == true)
		{
			
			JLabel s_LanguageLabel = new JLabel(Manager.getInstance(instanceID).getParam("Common.SettingsWindow.MainTab.LanguageLabel"), SwingConstants.LEADING); 
            String s_LanguageList = Manager.getInstance(instanceID).getParam("Common.SettingsWindow.MainTab.LanguageList");
			// Entries are separated by ";" and each has the form code|name, for example
			// "en|English;de|Deutsch". Each entry must contain a "|", or reading part 1 below
			// throws.
			String[] s_Languages = s_LanguageList.split(";");
			String s_CurrentLanguage = Manager.getInstance(instanceID).getMessages().getValue("language");
			int n_LanguageIndex = -1; // Languange index for selection
			
	        if (s_Languages != null && s_Languages.length > 0)
	        {
	        	s_LanguageNames = new String[s_Languages.length];
	        	s_LanguageCodes = new String[s_Languages.length];
	        	for(int n_Index = 0; n_Index < s_Languages.length; n_Index++)
	        	{
	        		// The "|" is escaped because split takes a regular expression; part 0 is the
	        		// code and part 1 the name.
	        		String[] s_Arguments = s_Languages[n_Index].split("\\|");			
	        		s_LanguageNames[n_Index] = s_Arguments[1];
	        		s_LanguageCodes[n_Index] = s_Arguments[0];
	        		
	        		// Compare by language name
	        		if (s_CurrentLanguage.equals(s_LanguageNames[n_Index]))
	        		{
	        			// The current language is matched against names, not codes, because the
	        			// catalog holds the name; with "en|English;de|Deutsch" and current
	        			// "Deutsch", the index becomes 1.
	        			n_LanguageIndex = n_Index;
	        		}	        		
	        	}	        	
	        	
	        	// The box displays codes while the saved value is the name at the same index, so
	        	// both arrays must stay aligned entry by entry.
	        	s_LanguageBox = new JComboBox(s_LanguageCodes);
	        	s_LanguageBox.setPreferredSize(new Dimension(100, 20));
	        	s_LanguageBox.setMaximumSize(new Dimension(200, 20));
	        	
	        	// No match leaves the index at -1 and selects the first entry; a match at 0 takes
	        	// the same else path, which also selects 0.
	        	if (n_LanguageIndex > 0)
	        	{        		
	        		s_LanguageBox.setSelectedIndex(n_LanguageIndex);
	        	} else {
	        		s_LanguageBox.setSelectedIndex(0);
	        	}
	        	
	        	s_MainPanel.add(s_LanguageLabel);	        	
	        	s_MainPanel.add(s_LanguageBox);
	        	s_MainPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
	        	// The label and box are stacked as 2 rows of 1 column.
	        	EventSourceBase.makeCompactGrid(s_MainPanel, 2, 1, 6, 6, 6, 6);
	        	
	        	s_TabbedPane.addTab(Manager.getInstance(instanceID).getParam("Common.SettingsWindow.MainTab"), null, s_MainPanel,
                                      "Main settings");
	        }        
		}
				  			
				  			// 0 - is equal to JOptionPane.OK_OPTION - its OK button
		int s_IsValidChoice = 0; 		  			
				  			
/*
 * if OK was chosen, store the entered settings
 */				
		if (
			(s_IsValidChoice = JOptionPane.showOptionDialog(Manager.getInstance(instanceID).whoIsParent(),
		                                                              new Object[] {s_MessagePanel, s_TabbedPane},
                                                                Manager.getInstance(instanceID).getParam("Common.SettingsWindow.Caption"),
                                                                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null,         //do not use a custom Icon
                                                                s_DialogOptions,          //the titles of buttons
                                                                s_DialogOptions[0])) == 0  //default button title
		   )
		{			
			// Reached only when the returned index is 0, the OK button. Cancel returns 1 and
			// closing the window returns JOptionPane.CLOSED_OPTION (-1); both take the else branch
			// and store nothing.
			MessageCatalog messages = Manager.getInstance(instanceID).getMessages(); // make access shorter
/*
 * Store them also locally, and permanently
 */			
			messages.setValue("proxy.type", String.valueOf(s_ProxyTypeBox.getSelectedIndex()));
			messages.setValue("proxy.host", s_HostField.getText());
			messages.setValue("proxy.port", s_PortField.getText());
			messages.setValue("proxy.login", s_LoginField.getText());
			// The session copy always holds the typed password, even when it is not kept
			// permanently below.
			messages.setValue("proxy.password", String.valueOf(s_PasswordField.getPassword()));
			messages.setValue("proxy.domain", s_DomainField.getText());
			messages.setValue("proxy.useproxy", String.valueOf(s_UseProxyBox.isSelected()));	
			messages.setValue("proxy.usebrowser", String.valueOf(s_UseBrowserSettingsBox.isSelected()));		
					
			// The same settings are then written to persistent storage under the same keys.
			messages.saveStored("proxy.type", String.valueOf(s_ProxyTypeBox.getSelectedIndex()));
			messages.saveStored("proxy.host", s_HostField.getText());
			messages.saveStored("proxy.port", s_PortField.getText());
			messages.saveStored("proxy.login", s_LoginField.getText());	
			
			// The password is persisted only with save-password checked; otherwise an empty string
			// overwrites any earlier stored one, while the session value set above stays.
			if (s_SavePasswordBox.isSelected())
			{
				Manager.getInstance(instanceID).getMessages().saveStored("proxy.password", String.valueOf(s_PasswordField.getPassword()));
			} else {
			// Empty string ... removes the old password from storage
				Manager.getInstance(instanceID).getMessages().saveStored("proxy.password", ""); 
			}
			messages.saveStored("proxy.domain", s_DomainField.getText());
			// The save-password choice itself is persisted but never set as a session value.
			messages.saveStored("proxy.savepassword", String.valueOf(s_SavePasswordBox.isSelected()));
			messages.saveStored("proxy.useproxy", String.valueOf(s_UseProxyBox.isSelected()));
			messages.saveStored("proxy.usebrowser", String.valueOf(s_UseBrowserSettingsBox.isSelected()));
/*
 * Only listen if language box was created at all (param -> visible) 
 */			
			if (s_LanguageBox != null) 
			{ 
				// The selected index maps back to the name array; nothing changes when the chosen
				// name equals the stored one.
				if (!messages.getStored("language").equals(s_LanguageNames[s_LanguageBox.getSelectedIndex()]))
				{
					messages.setValue("language", s_LanguageNames[s_LanguageBox.getSelectedIndex()]);
					messages.saveStored("language", s_LanguageNames[s_LanguageBox.getSelectedIndex()]);		
				
					// The new language is set and stored before the bundle is cleared and
					// listeners are refreshed, so both run after the catalog already holds the new
					// name.
					Manager.getInstance(instanceID).setInternationalBundle(null);
					Manager.getInstance(instanceID).getMessages().refreshListeners();
				}        						        	
			}
			
			// Called once, after all saveStored calls, and only on the OK path.
			AppUtils.saveAll(instanceID);
						  				
			return true;
		} else  {
//  	no storage necessary	
	  			return false;
		}		  		  
	}
}
