/*
 * Sends every edit of the owner's path field to the manager's action dispatcher as action 5, with
 * the field's current full text as the only argument. Inserts, removals and attribute changes are
 * all handled the same way, so each keystroke causes one dispatch.
 */
package com.seldator.JavaPowUpload;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * TextFieldChangeListener
 */
public final class TextFieldChangeListener implements DocumentListener {

  private FileChooserPanel owner;

  public TextFieldChangeListener(FileChooserPanel owner) {
    this.owner = owner;
  }

  public final void insertUpdate(DocumentEvent e) {
    owner.manager.getEventDispatcher().fireEvent(5, new Object[]{owner.pathField.getText()});
  }

  public final void removeUpdate(DocumentEvent e) {
    owner.manager.getEventDispatcher().fireEvent(5, new Object[]{owner.pathField.getText()});
  }

  public final void changedUpdate(DocumentEvent e) {
    owner.manager.getEventDispatcher().fireEvent(5, new Object[]{owner.pathField.getText()});
  }
}
