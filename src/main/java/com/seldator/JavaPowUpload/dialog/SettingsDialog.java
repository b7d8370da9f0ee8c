/*
 * Builds and shows a modal settings dialog for one Manager instance, with a proxy tab and, when a
 * parameter allows it, a language tab. Each call rebuilds every component from the instance's
 * MessageStore, in static fields shared with ProxyCheckListener. Then it waits for OK or Cancel.
 * On OK it writes the proxy values both as overrides and as stored values, applies a language
 * change and saves the settings. Components must be created before the browser-settings listener
 * fires, and the components added to the proxy panel must match its 8x2 grid.
 */
package com.seldator.JavaPowUpload.dialog;

import com.seldator.JavaPowUpload.Logger;
import com.seldator.JavaPowUpload.Manager;
import com.seldator.JavaPowUpload.MessageStore;
import com.seldator.JavaPowUpload.LayoutHelper;
import com.seldator.JavaPowUpload.AppUtils;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.border.EtchedBorder;

/**
 * Shows the settings dialog with the proxy tab and the optional main tab.
 */
public class SettingsDialog {

	/**
	 * Recreated on every showSettings call, so a dialog never shows widgets from an earlier call.
	 */
	private static JTabbedPane tabs;
	private static JPanel proxyPanel;
	private static JPanel headerPanel;
	private static JPanel mainPanel;
	
	/** Buttons array*/
	private static Object[] buttons ={};
	
	/** Browser settings checkbox */ 
	protected static JCheckBox useBrowserCheck = null;

	/** Proxy type combo box - HTTP or SOCKS */
	protected static JComboBox typeCombo = null;
	
	/** Proxy host text input field */
	protected static JTextField hostField = null;

	/** Proxy port text input field */
	protected static JTextField portField = null;

	/**	Proxy login */
	protected static JTextField loginField = null;

	/**	Proxy password*/
	protected static JPasswordField passwordField = null;

	/**	Proxy domain */
	protected static JTextField domainField = null;

	/** Option - is need save password */
	protected static JCheckBox savePasswordCheck = null;

	/** Use proxy option */
	protected static JCheckBox useProxyCheck = null;

	/** Label for combo box with proxy type */
	protected static JLabel typeLabel = null;
	
	/** Label for hostfield */
	protected static JLabel hostLabel = null;

	/** Label for proxy port */
	protected static JLabel portLabel = null;
	
	/** Label for proxy login */
	protected static JLabel loginLabel = null;
	
	/** Label for proxy password */
	protected static JLabel passwordLabel = null;
	
	/** Label for proxy domain */
	protected static JLabel domainLabel = null;

	/** Language switcher combobox */
	protected static JComboBox languageCombo = null;
	
	/** Language display names */
	protected static String [] languageNames = null;
	
	/** Language codes */
	protected static String [] languageCodes = null;	
	
	/**
	 * Show setting window 
	 * @param managerId id of the Manager instance
	 * @param headerText optional text shown above the tabs
	 * @return true if the user confirmed and the settings were saved
	 */
	public static boolean showSettings(String managerId, String headerText)
	{		
		// The OK and Cancel labels come from the login dialog's parameters. OK sits at index 0,
		// which is the value JOptionPane.OK_OPTION is compared against later.
		buttons = new Object[]{Manager.getInstance(managerId).getParam("Common.LoginDialog.Ok"), Manager.getInstance(managerId).getParam("Common.LoginDialog.Cancel")};
		tabs = new JTabbedPane();

		// The tabs take the header panel's title font only when that panel and its title component
		// both exist; otherwise the look-and-feel default font is kept.
		if (Manager.getInstance(managerId).getHeaderPanel()!=null && Manager.getInstance(managerId).getHeaderPanel().getTitleComponent()!=null){ 
			Font windowControlsFont = Manager.getInstance(managerId).getHeaderPanel().getTitleComponent().getFont();
			tabs.setFont(windowControlsFont);
		}
		
		headerPanel = new JPanel();
		
		mainPanel = new JPanel(new SpringLayout());
		mainPanel.setBorder(new EtchedBorder());
		
		proxyPanel = new JPanel(new SpringLayout());
		proxyPanel.setBorder(new EtchedBorder());
		
		typeLabel = new JLabel(Manager.getInstance(managerId).getParam("Common.SettingsWindow.ProxyTab.TypeLabel"),JLabel.TRAILING);
		typeCombo = new JComboBox(new String [] {"HTTP","SOCKS"});
		// The stored proxy type is the combo index: "0" is HTTP and "1" is SOCKS. A value such as
		// "7" or "abc" makes parseInt or setSelectedIndex throw, and the catch falls back to index
		// 0 (HTTP).
		if(Manager.getInstance(managerId).getMessages().getMessage("proxy.type") != null && Manager.getInstance(managerId).getMessages().getMessage("proxy.type") != AppUtils.NO_VALUE) {
			try {
				typeCombo.setSelectedIndex(
						Integer.parseInt(Manager.getInstance(managerId).getMessages().getMessage("proxy.type"))
				);
			} catch (Exception e) {
				typeCombo.setSelectedIndex(0);
				Logger.log(e.getMessage());
			}
		}

		hostLabel = new JLabel(Manager.getInstance(managerId).getParam("Common.SettingsWindow.ProxyTab.HostLabel"),JLabel.TRAILING);
		hostField = new JTextField();
		if(Manager.getInstance(managerId).getMessages().getMessage("proxy.host") != AppUtils.NO_VALUE) {
			hostField.setText(Manager.getInstance(managerId).getMessages().getMessage("proxy.host"));
		}

		portLabel = new JLabel(Manager.getInstance(managerId).getParam("Common.SettingsWindow.ProxyTab.PortLabel"),JLabel.TRAILING);
		portField = new JTextField();
		if(Manager.getInstance(managerId).getMessages().getMessage("proxy.port") != AppUtils.NO_VALUE) {
			portField.setText(Manager.getInstance(managerId).getMessages().getMessage("proxy.port"));
		}

		loginLabel = new JLabel(Manager.getInstance(managerId).getParam("Common.SettingsWindow.ProxyTab.LoginLabel"),JLabel.TRAILING);
		loginField = new JTextField();
		if(Manager.getInstance(managerId).getMessages().getMessage("proxy.login") != AppUtils.NO_VALUE) {
			loginField.setText(Manager.getInstance(managerId).getMessages().getMessage("proxy.login"));
		}
		
		passwordLabel = new JLabel(Manager.getInstance(managerId).getParam("Common.SettingsWindow.ProxyTab.PasswordLabel"),JLabel.TRAILING);
		passwordField = new JPasswordField();
		if(Manager.getInstance(managerId).getMessages().getMessage("proxy.password") != AppUtils.NO_VALUE) {
			// Fills the password field from the message store. Whether that value was stored at
			// all depends on the save-password choice made when the dialog was last confirmed.
			passwordField.setText(Manager.getInstance(managerId).getMessages().getMessage("proxy.password").toString());
		}
		
		domainLabel = new JLabel(Manager.getInstance(managerId).getParam("Common.SettingsWindow.ProxyTab.DomainLabel"),JLabel.TRAILING);
		domainField = new JTextField();
		if(Manager.getInstance(managerId).getMessages().getMessage("proxy.domain") != AppUtils.NO_VALUE) {
			domainField.setText(Manager.getInstance(managerId).getMessages().getMessage("proxy.domain"));
		}
		
		savePasswordCheck = new JCheckBox(Manager.getInstance(managerId).getParam("Common.SettingsWindow.ProxyTab.SavePasswordLabel"));
		useProxyCheck = new JCheckBox(Manager.getInstance(managerId).getParam("Common.SettingsWindow.ProxyTab.UseProxyLabel"));
		savePasswordCheck.setSelected(Manager.getInstance(managerId).getMessages().getBoolean("proxy.savepassword"));
		useProxyCheck.setSelected(Manager.getInstance(managerId).getMessages().getBoolean("proxy.useproxy"));
		

		useBrowserCheck = new JCheckBox(Manager.getInstance(managerId).getParam("Common.SettingsWindow.ProxyTab.UseBrowserSettings"));
		// The listener is attached before setSelected, so loading a selected value fires an
		// ItemEvent and greys out the manual fields. A false value fires nothing, because the new
		// checkbox already starts unselected and its fields enabled.
		useBrowserCheck.addItemListener(new ProxyCheckListener());
		useBrowserCheck.setSelected(Manager.getInstance(managerId).getMessages().getBoolean("proxy.usebrowser"));
		
		// With no saved browser-settings value (null or AppUtils.NO_VALUE), the checkbox defaults
		// to selected, so manual proxy fields start disabled.
		if(Manager.getInstance(managerId).getMessages().getMessage("proxy.usebrowser")==null || Manager.getInstance(managerId).getMessages().getMessage("proxy.usebrowser").equalsIgnoreCase(AppUtils.NO_VALUE)) useBrowserCheck.setSelected(true);

		// The empty label fills the left cell of the last row, which keeps the browser-settings
		// checkbox in the right column.
		JLabel spacer = new JLabel();

		// The header row appears only when text is given; the trailing empty label fills the
		// panel's second slot.
		if (headerText!=null) {
			headerPanel.add(new JLabel(headerText,JLabel.TRAILING));
			headerPanel.add(new JLabel("",JLabel.TRAILING));
		}
		proxyPanel.add(typeLabel);
		proxyPanel.add(typeCombo);
		proxyPanel.add(hostLabel);
		proxyPanel.add(hostField);
		proxyPanel.add(portLabel);
		proxyPanel.add(portField);
		proxyPanel.add(loginLabel); 
		proxyPanel.add(loginField);
		proxyPanel.add(passwordLabel); 
		proxyPanel.add(passwordField);
		proxyPanel.add(domainLabel); 
		proxyPanel.add(domainField);
		proxyPanel.add(useProxyCheck);
		proxyPanel.add(savePasswordCheck);
		proxyPanel.add(spacer);
		proxyPanel.add(useBrowserCheck);
		
		// The proxy panel holds 16 components (six label and field pairs, two checkboxes, the
		// spacer and the browser checkbox), which exactly fill 8 rows by 2 columns. Adding or
		// removing a component means changing these counts.
		LayoutHelper.makeGrid(proxyPanel,8,2, 6,6, 6,6);
		tabs.addTab(Manager.getInstance(managerId).getParam("Common.SettingsWindow.ProxyTab"), null, proxyPanel, "Proxy settings");
		
		//MainArea Visible
		if(Manager.getInstance(managerId).getParamBool("Common.SettingsWindow.MainTab.Visible")) {
			JLabel languageLabel = new JLabel(Manager.getInstance(managerId).getParam("Common.SettingsWindow.MainTab.LanguageLabel"),JLabel.LEADING);
			String languageList = Manager.getInstance(managerId).getParam("Common.SettingsWindow.MainTab.LanguageList");
			String currentLanguage = Manager.getInstance(managerId).getMessages().getMessage("language");
			// The list is "Name|code" entries separated by semicolons. For example,
			// "English|en;Deutsch|de" gives names {English, Deutsch} and codes {en, de}. An entry
			// without "|" makes items[1] throw.
			String [] languages = languageList.split(";");
			int selectedLanguage = -1;
			
			if(languages != null && languages.length > 0) {
				languageCodes = new String  [languages.length];
				languageNames = new String [languages.length];
				String [] items;
				for( int i = 0 ; i < languages.length; i++ ) {
					items = languages[i].split("\\|");  
					languageCodes[i] = items[1];
					languageNames[i] = items[0];					
					
					// The "language" message must not be null here, or this comparison throws.
					if(currentLanguage.equals(languageCodes[i])) {
						selectedLanguage = i;
					}
				}
				
				languageCombo = new JComboBox(languageNames);
				languageCombo.setPreferredSize(new Dimension(100, 20));
				languageCombo.setMaximumSize(new Dimension(200, 20));
				
				// A match at index 0 and no match at all (-1) both lead to selecting the first
				// language.
				if(selectedLanguage > 0) {
					languageCombo.setSelectedIndex(selectedLanguage);
				} else {
					languageCombo.setSelectedIndex(0);
				} 
				
				mainPanel.add(languageLabel);
				mainPanel.add(languageCombo);
				mainPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
				// Two rows by one column, so the language label sits above the combo.
				LayoutHelper.makeGrid(mainPanel,2,1, 6,6, 6,6);
				tabs.addTab(Manager.getInstance(managerId).getParam("Common.SettingsWindow.MainTab"), null, mainPanel, "Main settings");		
			}
		}
 
		// Returns the index of the pressed button: 0 for OK, 1 for Cancel, and -1 (CLOSED_OPTION)
		// if the window is closed. Only 0 counts as confirmation.
		int choice = JOptionPane.showOptionDialog(
				Manager.getInstance(managerId).whoIsParent(),
				new Object[] {
						headerPanel, tabs
				}, 
				Manager.getInstance(managerId).getParam("Common.SettingsWindow.Caption"),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
				null, buttons, buttons[0]);
		
		// Each value goes in as an override, for use now, and as a stored value, written out by
		// saveSettings.
		if (choice == JOptionPane.OK_OPTION) {				
			MessageStore ms = Manager.getInstance(managerId).getMessages();			
			ms.putOverride("proxy.type",  String.valueOf(typeCombo.getSelectedIndex()));
			ms.putOverride("proxy.host", hostField.getText());
			ms.putOverride("proxy.port", portField.getText());
			ms.putOverride("proxy.login", loginField.getText());
			ms.putOverride("proxy.password", String.valueOf(passwordField.getPassword()));
			ms.putOverride("proxy.domain", domainField.getText());
			ms.putOverride("proxy.useproxy",  String.valueOf(useProxyCheck.isSelected()));
			ms.putOverride("proxy.usebrowser", String.valueOf(useBrowserCheck.isSelected()));
			ms.putStored("proxy.type",  String.valueOf(typeCombo.getSelectedIndex()));
			ms.putStored("proxy.host", hostField.getText());
			ms.putStored("proxy.port", portField.getText());
			ms.putStored("proxy.login", loginField.getText());
			// The override above keeps the password for this session, but it is stored only when
			// "save password" is ticked; otherwise the stored password is cleared to an empty
			// string.
			if (savePasswordCheck.isSelected()) Manager.getInstance(managerId).getMessages().putStored("proxy.password", String.valueOf(passwordField.getPassword()));
			else Manager.getInstance(managerId).getMessages().putStored("proxy.password", "");
			ms.putStored("proxy.domain", domainField.getText());
			ms.putStored("proxy.savepassword", String.valueOf(savePasswordCheck.isSelected()));
			ms.putStored("proxy.useproxy", String.valueOf(useProxyCheck.isSelected()));
			ms.putStored("proxy.usebrowser", String.valueOf(useBrowserCheck.isSelected()));
			
			// The stored "language" must be present, or this comparison throws. The language
			// settings are rewritten only when the chosen code differs from the stored one.
			if(languageCombo != null && !ms.getStored("language").equals(languageCodes[languageCombo.getSelectedIndex()])) {
				ms.putOverride("language", languageCodes[languageCombo.getSelectedIndex()]);
				ms.putStored("language", languageCodes[languageCombo.getSelectedIndex()]);
				// Clearing the bundle and notifying listeners makes labels and messages reload in
				// the new language.
				Manager.getInstance(managerId).setInternationalBundle(null);
				Manager.getInstance(managerId).getMessages().refreshListeners();
			}
			
			// Everything changed above is persisted in one call before reporting success.
			AppUtils.saveSettings(managerId);
			return true;
		}
		return false;
	}		
}
