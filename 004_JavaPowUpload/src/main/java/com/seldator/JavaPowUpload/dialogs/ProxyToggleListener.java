/*
 * Keeps the manual proxy inputs in step with ProxySettingsDialog's use-browser-settings check-box.
 * When that box is checked, every proxy label, field and the two other check-boxes are disabled;
 * when it is unchecked, they are enabled again. It works on ProxySettingsDialog's static fields,
 * so it always acts on the most recently built dialog, and those widgets must exist before the
 * first event arrives.
 */
package com.seldator.JavaPowUpload.dialogs;

import java.awt.ItemSelectable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * ProxyToggleListener listens to check-boxes and disables/enables fields and labels
 * according to the check-box value.
 *
 */
final class ProxyToggleListener implements ItemListener 
{	
	/**
	 * Listens on selecting and deselecting (checking and unchecking) the check-boxes
	 * @param e the item event of the check-box
	 */
	public final void itemStateChanged(final ItemEvent e) 
	{				
		 ItemSelectable is = e.getItemSelectable();				 
		 
		 // Events from any other item source are ignored, so only the browser-settings box has an
		 // effect.
		 if (is.equals(ProxySettingsDialog.s_UseBrowserSettingsBox))
		 {
			 // Only DESELECTED enables the inputs and SELECTED disables them; both branches name
			 // the same 14 widgets, so either state fully undoes the other.
			 if (e.getStateChange() == ItemEvent.DESELECTED) 
			 {								
				ProxySettingsDialog.s_ProxyTypeBox.setEnabled(true);
				ProxySettingsDialog.s_HostField.setEnabled(true);
				ProxySettingsDialog.s_PortField.setEnabled(true);
				ProxySettingsDialog.s_ProxyTypeLabel.setEnabled(true);
				ProxySettingsDialog.s_HostLabel.setEnabled(true);
				ProxySettingsDialog.s_PortLabel.setEnabled(true);
				ProxySettingsDialog.s_LoginField.setEnabled(true);
				ProxySettingsDialog.s_PasswordField.setEnabled(true);
				ProxySettingsDialog.s_DomainField.setEnabled(true);
				ProxySettingsDialog.s_SavePasswordBox.setEnabled(true);
				ProxySettingsDialog.s_PasswordLabel.setEnabled(true);
				ProxySettingsDialog.s_LoginLabel.setEnabled(true);
				ProxySettingsDialog.s_DomainLabel.setEnabled(true);
				ProxySettingsDialog.s_UseProxyBox.setEnabled(true);
			 } else {
				ProxySettingsDialog.s_ProxyTypeBox.setEnabled(false);
				ProxySettingsDialog.s_HostField.setEnabled(false);
				ProxySettingsDialog.s_PortField.setEnabled(false);
				ProxySettingsDialog.s_ProxyTypeLabel.setEnabled(false);
				ProxySettingsDialog.s_HostLabel.setEnabled(false);
				ProxySettingsDialog.s_PortLabel.setEnabled(false);
				ProxySettingsDialog.s_LoginField.setEnabled(false);
				ProxySettingsDialog.s_PasswordField.setEnabled(false);
				ProxySettingsDialog.s_DomainField.setEnabled(false);
				ProxySettingsDialog.s_SavePasswordBox.setEnabled(false);
				ProxySettingsDialog.s_PasswordLabel.setEnabled(false);
				ProxySettingsDialog.s_LoginLabel.setEnabled(false);
				ProxySettingsDialog.s_DomainLabel.setEnabled(false);
				ProxySettingsDialog.s_UseProxyBox.setEnabled(false);
			 }
		 }	     
	}
}
