/*
 * Runs on the Swing event thread to select the generator's position in a file list and scroll that
 * list so the row is visible.
 */
package com.seldator.JavaPowUpload;

import javax.swing.JList;

//! Sets correctly positioned file to selected.
class ListPositionSetter implements Runnable {

    final ThumbnailGenerator owner;

    ListPositionSetter(ThumbnailGenerator owner) {
        this.owner = owner;
    }

    public void run() {
        Logger.log("Try set lst position " + owner.position);
        // Mode 0 uses the main list and every other mode uses the bottom list; if the chosen list
        // is null, the method returns without changing anything.
        JList lst = owner.mode == 0 ? (Manager.getInstance(owner.instanceKey).getList()) : (Manager.getInstance(owner.instanceKey).getBottomList());
        if (lst == null) {
            return;
        }
        lst.setSelectedIndex(owner.position);
        lst.ensureIndexIsVisible(owner.position);
    }
}
