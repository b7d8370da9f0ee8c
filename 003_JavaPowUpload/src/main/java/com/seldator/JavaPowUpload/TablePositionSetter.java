package com.seldator.JavaPowUpload;

//! Sets correctly positioned file to selected.
class TablePositionSetter implements Runnable {

    final ThumbnailGenerator owner;

    TablePositionSetter(ThumbnailGenerator owner) {
        this.owner = owner;
    }

    public void run() {
        Logger.log("Try set table position " + owner.position);
        (Manager.getInstance(owner.instanceKey).getTable()).scrollRectToVisible((Manager.getInstance(owner.instanceKey).getTable()).getCellRect(owner.position, 0, true));
        (Manager.getInstance(owner.instanceKey).getTable()).setRowSelectionInterval(owner.position, owner.position);
    }
}
