/*
 * Shows a modal proxy settings dialog. When the first button is pressed, it writes the entered
 * values to the runtime store and to local settings, then saves them. Every widget is a static
 * field that showDialog rebuilds on each call, so the itemList listener on the browser-proxy
 * checkbox can reach the manual proxy fields to enable or disable them. Initial values come from
 * the runtime parameters of the Manager instance for the given uid. The boolean result tells the
 * caller whether the dialog was accepted.
 */
package com.seldator.JavaPowUpload;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

public class SettingsWindow {
    private static JTabbedPane tabbedPane;
    private static JPanel panelProxy;
    private static JPanel infoPanel;

    /**
     * Button captions for the option dialog. showDialog replaces them with the localized Ok and
     * Cancel texts, so the index of Ok, 0, is what decides the result below.
     */
    private static Object[] buttons = new Object[0];

    /**
     * Shared with itemList, which toggles their enabled state. They stay null until showDialog
     * first runs.
     */
    protected static JCheckBox useBrowserProxy = null;
    protected static JComboBox proxyType = null;
    protected static JTextField proxyHost = null;
    protected static JTextField proxyPort = null;
    protected static JTextField proxyUser = null;
    protected static JPasswordField proxyPassword = null;
    protected static JTextField proxyDomain = null;
    protected static JCheckBox savePassword = null;
    protected static JCheckBox useProxy = null;

    protected static JLabel proxyTypeLabel = null;
    protected static JLabel proxyHostLabel = null;
    protected static JLabel proxyPortLabel = null;
    protected static JLabel proxyUserLabel = null;
    protected static JLabel proxyPasswordLabel = null;
    protected static JLabel proxyDomainLabel = null;

    protected SettingsWindow() {
    }

    protected static boolean showDialog(String uid, String errorMessage) {
        // Keep this in step with the sixteen components added to panelProxy below: eight rows of
        // two cells in the compact grid.
        int propertyRows = 8;

        buttons = new Object[]{Manager.getInstance(uid).getParam("Common.LoginDialog.Ok"), Manager.getInstance(uid).getParam("Common.LoginDialog.Cancel")};

        tabbedPane = new javax.swing.JTabbedPane();
        infoPanel = new javax.swing.JPanel();

        //proxy
        panelProxy = new JPanel(new SpringLayout());

        // The 11 passed to each label is SwingConstants.TRAILING, so the caption aligns toward the
        // field beside it.
        proxyTypeLabel = new JLabel(Manager.getInstance(uid).getParam("Common.SettingsWindow.ProxyTab.TypeLabel"),11);
        proxyType = new JComboBox(new String[]{"HTTP","SOCKS"});

        // The stored type is the combo index saved on Ok below, 0 for HTTP or 1 for SOCKS. A
        // missing or empty value keeps the first entry, and any other value must be numeric for
        // parseInt.
        if(Manager.getInstance(uid).getMessages().getRuntimeParam("proxy.type") != null && !Manager.getInstance(uid).getMessages().getRuntimeParam("proxy.type").equals(""))
            proxyType.setSelectedIndex(Integer.parseInt(Manager.getInstance(uid).getMessages().getRuntimeParam("proxy.type")));

        proxyHostLabel = new JLabel(Manager.getInstance(uid).getParam("Common.SettingsWindow.ProxyTab.HostLabel"),11);
        proxyHost = new JTextField(Manager.getInstance(uid).getMessages().getRuntimeParam("proxy.host"));

        proxyPortLabel = new JLabel(Manager.getInstance(uid).getParam("Common.SettingsWindow.ProxyTab.PortLabel"),11);
        proxyPort = new JTextField(Manager.getInstance(uid).getMessages().getRuntimeParam("proxy.port"));

        proxyUserLabel = new JLabel(Manager.getInstance(uid).getParam("Common.SettingsWindow.ProxyTab.LoginLabel"),11);
        proxyUser = new JTextField(Manager.getInstance(uid).getMessages().getRuntimeParam("proxy.login"));

        proxyPasswordLabel = new JLabel(Manager.getInstance(uid).getParam("Common.SettingsWindow.ProxyTab.PasswordLabel"),11);
        // Passes the stored password as is, so a null value here leaves
        // the field empty.
        proxyPassword = new JPasswordField(Manager.getInstance(uid).getMessages().getRuntimeParam("proxy.password"));

        proxyDomainLabel = new JLabel(Manager.getInstance(uid).getParam("Common.SettingsWindow.ProxyTab.DomainLabel"),11);
        proxyDomain = new JTextField(Manager.getInstance(uid).getMessages().getRuntimeParam("proxy.domain"));

        savePassword = new JCheckBox(Manager.getInstance(uid).getParam("Common.SettingsWindow.ProxyTab.SavePasswordLabel"));
        useProxy = new JCheckBox(Manager.getInstance(uid).getParam("Common.SettingsWindow.ProxyTab.UseProxyLabel"));
        savePassword.setSelected(Manager.getInstance(uid).getMessages().getRuntimeParamBool("proxy.savepassword"));
        useProxy.setSelected(Manager.getInstance(uid).getMessages().getRuntimeParamBool("proxy.useproxy"));

        //проверяем установлен ли флаг
        useBrowserProxy = new JCheckBox(Manager.getInstance(uid).getParam("Common.SettingsWindow.ProxyTab.UseBrowserSettings"));
        // The listener is attached before setSelected, so restoring a ticked state fires itemList
        // and disables the manual fields. An unticked state fires nothing, and the fields keep
        // their default enabled state.
        useBrowserProxy.addItemListener(new itemList());
        // If proxy.usebrowser was never stored, the check that follows forces the box on, so the
        // first use defaults to browser settings.
        useBrowserProxy.setSelected(Manager.getInstance(uid).getMessages().getRuntimeParamBool("proxy.usebrowser"));
        //проверяем пытались ли выбирать этот пункт
        if(Manager.getInstance(uid).getMessages().getRuntimeParam("proxy.usebrowser") == null || Manager.getInstance(uid).getMessages().getRuntimeParam("proxy.usebrowser").equalsIgnoreCase(""))
            useBrowserProxy.setSelected(true);

        // Fills the left cell of the last grid row so that useBrowserProxy sits in the right
        // column.
        JLabel label = new JLabel();

        // An error text goes in a separate panel above the tabs, followed by an empty label.
        if(errorMessage != null) {
            infoPanel.add(new JLabel(errorMessage,11));
            infoPanel.add(new JLabel("",11));
        }

        panelProxy.add(proxyTypeLabel);
        panelProxy.add(proxyType);
        panelProxy.add(proxyHostLabel);
        panelProxy.add(proxyHost);
        panelProxy.add(proxyPortLabel);
        panelProxy.add(proxyPort);
        panelProxy.add(proxyUserLabel);
        panelProxy.add(proxyUser);
        panelProxy.add(proxyPasswordLabel);
        panelProxy.add(proxyPassword);
        panelProxy.add(proxyDomainLabel);
        panelProxy.add(proxyDomain);
        panelProxy.add(useProxy);
        panelProxy.add(savePassword);
        panelProxy.add(label);
        panelProxy.add(useBrowserProxy);

        //Lay out the panel.
        SpringUtilities.makeCompactGrid(panelProxy,
                                        propertyRows, 2, //rows, cols
                                        6, 6,            //initX, initY
                                        6, 6);           //xPad, yPad

        tabbedPane.addTab(Manager.getInstance(uid).getParam("Common.SettingsWindow.ProxyTab"), null, panelProxy, "Does nothing");

        // Returns the index of the chosen entry in buttons. Closing the window gives
        // JOptionPane.CLOSED_OPTION (-1) and is handled like Cancel.
        int sel = JOptionPane.showOptionDialog(Manager.getInstance(uid).whoIsParent(), new Object[]{infoPanel, tabbedPane},
                Manager.getInstance(uid).getParam("Common.SettingsWindow.Caption"), JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE, null, buttons, buttons[0]);

        //если нажата кнопка Ok
        if(sel == 0) {
            // Each value is written twice: with setString for the runtime copy and with
            // setLocalString for the settings that Common.saveSettings persists.
            Messages msg = Manager.getInstance(uid).getMessages();

            //сохраняем в runtime
            msg.setString("proxy.type", String.valueOf(proxyType.getSelectedIndex()));
            msg.setString("proxy.host", proxyHost.getText());
            msg.setString("proxy.port", proxyPort.getText());
            msg.setString("proxy.login", proxyUser.getText());
            // getPassword returns a char array, and String.valueOf turns it into text. The runtime
            // copy gets the typed password whether or not savePassword is ticked.
            msg.setString("proxy.password", String.valueOf(proxyPassword.getPassword()));
            msg.setString("proxy.domain", proxyDomain.getText());
            msg.setString("proxy.useproxy", String.valueOf(useProxy.isSelected()));
            msg.setString("proxy.usebrowser", String.valueOf(useBrowserProxy.isSelected()));

            //сохраняем в локальные настройки заодно с флагом
            msg.setLocalString("proxy.type", String.valueOf(proxyType.getSelectedIndex()));
            msg.setLocalString("proxy.host", proxyHost.getText());
            msg.setLocalString("proxy.port", proxyPort.getText());
            msg.setLocalString("proxy.login", proxyUser.getText());

            // The password is stored locally only when savePassword is ticked. Otherwise an empty
            // string overwrites any password saved earlier.
            if(savePassword.isSelected())
                Manager.getInstance(uid).getMessages().setLocalString("proxy.password", String.valueOf(proxyPassword.getPassword()));
            else
                Manager.getInstance(uid).getMessages().setLocalString("proxy.password", "");

            msg.setLocalString("proxy.domain", proxyDomain.getText());
            msg.setLocalString("proxy.savepassword", String.valueOf(savePassword.isSelected()));
            msg.setLocalString("proxy.useproxy", String.valueOf(useProxy.isSelected()));
            msg.setLocalString("proxy.usebrowser", String.valueOf(useBrowserProxy.isSelected()));

            // Runs after every setLocalString call so the saved settings include all of the new
            // values.
            Common.saveSettings(uid);

            return true;
        } else {
            // Cancel or closing the dialog changes neither store.
            return false;
        }
    }
}
