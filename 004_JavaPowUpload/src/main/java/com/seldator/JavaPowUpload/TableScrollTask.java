/*
 * Scrolls the details table so that the row given by a ThumbnailGenerator's selectIndex is visible
 * and makes it the only selected row, using that generator's instanceId to find the Manager.
 */
package com.seldator.JavaPowUpload;

/**
 * Scroll table to the given row and select it.
 *
 */
final class TableScrollTask implements Runnable
{
    // private variables
    private ThumbnailGenerator rowLocation;

    /**
     * Constructor. Initialize row location.
     */
    TableScrollTask(ThumbnailGenerator rowLocation)
    {
        // set location
        this.rowLocation = rowLocation;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public final void run()
    {
        // The scroll below asks for the first column's cell of the row, spacing included, which is
        // enough for scrollRectToVisible to bring the row into view.
        DebugLog.log("Try set table position");

        // scroll table
        Manager.getInstance(this.rowLocation.instanceId).getDetailTable().scrollRectToVisible(Manager.getInstance(this.rowLocation.instanceId).getDetailTable().getCellRect(this.rowLocation.selectIndex, 0, true));
        // Using the same index for both ends selects just that row and replaces any earlier
        // selection; an index outside the table's rows makes setRowSelectionInterval throw
        // IllegalArgumentException.
        Manager.getInstance(this.rowLocation.instanceId).getDetailTable().setRowSelectionInterval(this.rowLocation.selectIndex, this.rowLocation.selectIndex);
    }
}
