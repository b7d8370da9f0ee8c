/*
 * Runs on the Swing event thread to scroll the details table to the generator's position row and
 * select that row.
 */
package com.seldator.JavaPowUpload;

//! Sets correctly positioned file to selected.
class TablePositionSetter implements Runnable {

    final ThumbnailGenerator owner;

    TablePositionSetter(ThumbnailGenerator owner) {
        this.owner = owner;
    }

    public void run() {
        // Scrolls to the rectangle of the row's first column, then uses an interval from position
        // to position so that only that one row is selected.
        Logger.log("Try set table position " + owner.position);
        (Manager.getInstance(owner.instanceKey).getDetailsTable()).scrollRectToVisible((Manager.getInstance(owner.instanceKey).getDetailsTable()).getCellRect(owner.position, 0, true));
        (Manager.getInstance(owner.instanceKey).getDetailsTable()).setRowSelectionInterval(owner.position, owner.position);
    }
}
