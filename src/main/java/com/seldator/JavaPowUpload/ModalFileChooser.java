/*
 * Makes the file chooser's dialog modal, with a WaitDialogWindowListener attached, when
 * AppUtils.useModalDialogs() is true; otherwise the dialog is returned unchanged.
 */
package com.seldator.JavaPowUpload;

import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

/**
 * Custom JFileChooser that makes its dialog modal when required.
 */
public class ModalFileChooser extends JFileChooser {

	protected JDialog createDialog(Component parent) {
		JDialog dialog = super.createDialog(parent);
		if (AppUtils.useModalDialogs()){
			dialog.setModal(true);
			dialog.addWindowListener(new WaitDialogWindowListener(this,dialog));
		}
		return dialog;		
	}
}
