/*
 * When the watched dialog opens, shows a modal "Please Wait" dialog over it and closes that dialog
 * after 50 ms using a one-shot Swing timer.
 */
package com.seldator.JavaPowUpload;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

class WaitDialogWindowListener extends WindowAdapter {
    final ModalFileChooser owner;
    private final JDialog dialog;

    WaitDialogWindowListener(ModalFileChooser fileChooser, JDialog dialog) {
        owner = fileChooser;
        this.dialog = dialog;
    }

    public void windowOpened(WindowEvent e) {

        JOptionPane pane = new JOptionPane();
        final JDialog waitDlg = pane.createDialog(dialog, "Please Wait");
        // The timer is started before setVisible because showing the modal dialog blocks. The
        // timer's action still runs on the event thread and ends the wait.
        Timer timer = new Timer(50, new DisposeDialogListener(this, waitDlg));
        timer.setRepeats(false);
        timer.start();

        // This is blocking call having just a few ms lifetime
        waitDlg.setVisible(true);
    }
}
