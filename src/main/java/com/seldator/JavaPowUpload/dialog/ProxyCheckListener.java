/*
 * Enables or disables the manual proxy controls of SettingsDialog as the "use browser settings"
 * checkbox changes. It reads and writes that dialog's static fields, so
 * SettingsDialog.showSettings must create those components before any event arrives.
 */
package com.seldator.JavaPowUpload.dialog;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ProxyCheckListener implements ItemListener {

		public void itemStateChanged(ItemEvent e) {
			// Events from any other component are ignored, so this listener can only react to the
			// browser-settings checkbox.
			if (e.getItemSelectable().equals(SettingsDialog.useBrowserCheck)) {
				// Unticking browser settings hands proxy configuration back to the user, so every
				// manual field and label becomes editable again.
				if (e.getStateChange() == ItemEvent.DESELECTED) {
					SettingsDialog.typeCombo.setEnabled(true);
					SettingsDialog.hostField.setEnabled(true);
					SettingsDialog.portField.setEnabled(true);
					SettingsDialog.typeLabel.setEnabled(true);
					SettingsDialog.hostLabel.setEnabled(true);
					SettingsDialog.portLabel.setEnabled(true);
					SettingsDialog.loginField.setEnabled(true);
					SettingsDialog.passwordField.setEnabled(true);
					SettingsDialog.domainField.setEnabled(true);
					SettingsDialog.savePasswordCheck.setEnabled(true);
					SettingsDialog.passwordLabel.setEnabled(true);
					SettingsDialog.loginLabel.setEnabled(true);
					SettingsDialog.domainLabel.setEnabled(true);
					SettingsDialog.useProxyCheck.setEnabled(true);
				} else {
					// While browser settings are in use, every manual proxy control is greyed out,
					// including the "use proxy" checkbox itself.
					SettingsDialog.typeCombo.setEnabled(false);
					SettingsDialog.hostField.setEnabled(false);
					SettingsDialog.portField.setEnabled(false);
					SettingsDialog.typeLabel.setEnabled(false);
					SettingsDialog.hostLabel.setEnabled(false);
					SettingsDialog.portLabel.setEnabled(false);
					SettingsDialog.loginField.setEnabled(false);
					SettingsDialog.passwordField.setEnabled(false);
					SettingsDialog.domainField.setEnabled(false);
					SettingsDialog.savePasswordCheck.setEnabled(false);
					SettingsDialog.passwordLabel.setEnabled(false);
					SettingsDialog.loginLabel.setEnabled(false);
					SettingsDialog.domainLabel.setEnabled(false);
					SettingsDialog.useProxyCheck.setEnabled(false);
				}

			}
		}

	}
