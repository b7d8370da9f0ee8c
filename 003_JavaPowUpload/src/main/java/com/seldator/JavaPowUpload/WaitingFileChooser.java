package com.seldator.JavaPowUpload;

import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

/**
 * File chooser with a modal dialog that, where required, briefly shows a
 * wait dialog when it is opened.
 */
public class WaitingFileChooser extends JFileChooser {

	protected JDialog createDialog(Component cpt) {
		JDialog dlg = super.createDialog(cpt);

		// Modal, so showing the chooser blocks until it is closed.
		dlg.setModal(true);

		// The wait-dialog listener is attached only when AppUtils.needsWaitDialog() says so.
		if (AppUtils.needsWaitDialog()) {
			dlg.addWindowListener(new WaitDialogWindowListener(this, dlg));
		}
		return dlg;
	}
}
