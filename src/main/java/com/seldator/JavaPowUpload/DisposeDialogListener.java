/*
 * Action listener that disposes a given dialog when fired. WaitDialogWindowListener pairs it with
 * a one-shot timer to close its wait dialog.
 */
package com.seldator.JavaPowUpload;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

class DisposeDialogListener implements ActionListener {
    final WaitDialogWindowListener owner;
    private final JDialog dialog;

    DisposeDialogListener(WaitDialogWindowListener waitDialogListener, JDialog dialog) {
        owner = waitDialogListener;
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e) {
        dialog.dispose();
    }
}
