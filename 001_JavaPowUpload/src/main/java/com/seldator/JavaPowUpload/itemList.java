/*
 * Enables the manual proxy widgets of SettingsWindow when the browser-proxy checkbox is cleared,
 * and disables them when it is ticked. It reads the static fields that SettingsWindow.showDialog
 * assigns, so it depends on that method having built them. Events from any other source are
 * ignored.
 */
package com.seldator.JavaPowUpload;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class itemList implements ItemListener {

    public void itemStateChanged(ItemEvent evt) {
       Object source = evt.getItemSelectable();
       // Compares against the current static checkbox. Each showDialog call creates a new one and
       // attaches a new listener, so only the latest checkbox matches.
       if (source.equals(SettingsWindow.useBrowserProxy)) {
           // Both branches toggle the same fourteen widgets, labels included. A widget added to
           // the proxy tab must be added to both branches to follow the checkbox.
           if(evt.getStateChange() == ItemEvent.DESELECTED) {
               SettingsWindow.proxyType.setEnabled(true);
               SettingsWindow.proxyHost.setEnabled(true);
               SettingsWindow.proxyPort.setEnabled(true);
               SettingsWindow.proxyTypeLabel.setEnabled(true);
               SettingsWindow.proxyHostLabel.setEnabled(true);
               SettingsWindow.proxyPortLabel.setEnabled(true);
               SettingsWindow.proxyUser.setEnabled(true);
               SettingsWindow.proxyPassword.setEnabled(true);
               SettingsWindow.proxyDomain.setEnabled(true);
               SettingsWindow.savePassword.setEnabled(true);
               SettingsWindow.proxyPasswordLabel.setEnabled(true);
               SettingsWindow.proxyUserLabel.setEnabled(true);
               SettingsWindow.proxyDomainLabel.setEnabled(true);
               SettingsWindow.useProxy.setEnabled(true);
           } else {
               SettingsWindow.proxyType.setEnabled(false);
               SettingsWindow.proxyHost.setEnabled(false);
               SettingsWindow.proxyPort.setEnabled(false);
               SettingsWindow.proxyTypeLabel.setEnabled(false);
               SettingsWindow.proxyHostLabel.setEnabled(false);
               SettingsWindow.proxyPortLabel.setEnabled(false);
               SettingsWindow.proxyUser.setEnabled(false);
               SettingsWindow.proxyPassword.setEnabled(false);
               SettingsWindow.proxyDomain.setEnabled(false);
               SettingsWindow.savePassword.setEnabled(false);
               SettingsWindow.proxyPasswordLabel.setEnabled(false);
               SettingsWindow.proxyUserLabel.setEnabled(false);
               SettingsWindow.proxyDomainLabel.setEnabled(false);
               SettingsWindow.useProxy.setEnabled(false);
           }
       }
    }

}
