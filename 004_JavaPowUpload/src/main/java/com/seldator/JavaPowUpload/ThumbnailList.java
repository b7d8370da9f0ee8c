/*
 * A JList whose tooltip depends on the exact point under the mouse. The point is turned into
 * coordinates local to the hovered cell. For an UploadListItem with a cell, a part of the cell may
 * supply its own tooltip; otherwise AppUtils builds an item tooltip wrapped in HTML, and ThumbFile
 * entries get the same when the point lies inside their item. The
 * Common.DetailsArea.Thumbnails.ShowToolTips parameter turns all of this off, and null means no
 * tooltip.
 */
package com.seldator.JavaPowUpload;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JList;

// the list to be used for thumbnail visualisation
public final class ThumbnailList extends JList
{
    // private variables
    private String instanceKey;

    /**
     * The key selects the Manager instance whose parameters and tooltip data are used.
     */
    public ThumbnailList(String instanceKey)
    {
        this.instanceKey = instanceKey;
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.swing.JComponent#getToolTipText(java.awt.event.MouseEvent)
     */
    @Override
    public final String getToolTipText(MouseEvent event)
    {
        int location;

        // locationToIndex gives -1 for an empty list and otherwise the nearest cell, even below
        // the last one, which is why the later contains checks matter; the size check guards the
        // index.
        if (Manager.getInstance(this.instanceKey).getParamBool("Common.DetailsArea.Thumbnails.ShowToolTips") &&
                ((location = this.locationToIndex(event.getPoint())) >= 0) && (this.getModel().getSize() > location))
        {
            String tip = null;

            // pass mouse event to upload item, if possible
            if ((this.getModel().getElementAt(location) instanceof UploadListItem) &&
                ((UploadListItem) this.getModel().getElementAt(location)).cell != null)
            {
                UploadListItem item = (UploadListItem) this.getModel().getElementAt(location);
                // Cell-local point: a mouse at (130, 45) over a cell whose origin is (100, 40)
                // gives (30, 5).
                Point p = new Point();
                p.setLocation(
                    event.getPoint().getX() - this.indexToLocation(location).getX(),
                    event.getPoint().getY() - this.indexToLocation(location).getY());

                // A copy of the event carrying the local coordinates, passed to the cell's own
                // getToolTipText.
                MouseEvent event2 =
                    new MouseEvent(
                        (Component)event.getSource(), event.getID(), event.getWhen(), event.getModifiers(),
                        p.x, p.y, event.getClickCount(), event.isPopupTrigger());

                // check, if the mouse is over a part of the cell, if yes, return tooltip from the cell
                if (item.cell.indexAt(p) >= 0)
                {
                    return item.cell.getToolTipText(event2);
                }

                // get tooltip for element
                if (item.cell.contains(p))
                {
                    // get item tooltip
                    tip = AppUtils.getItemTooltip(this.instanceKey, item, true);

                    // When AppUtils returns null, the code falls through and ends up returning
                    // null.
                    if (tip != null)
                    {
                        // add html container
                        return "<html>" + tip + "</html>";
                    }
                }
            }


            if(this.getModel().getElementAt(location) instanceof ThumbFile)
            {
                Point p = new Point();
                p.setLocation(
                    event.getPoint().getX() - this.indexToLocation(location).getX(),
                    event.getPoint().getY() - this.indexToLocation(location).getY());

                // try to get tooltip for ThumbFile
                ThumbFile item = (ThumbFile) this.getModel().getElementAt(location);

                // The point must lie within the item's component; the null check covers ThumbFiles
                // without an item.
                if (item.getItem() != null && item.getItem().contains(p))
                {
                    tip = AppUtils.getItemTooltip(this.instanceKey, item, true);

                    // return tooltip
                    if(tip != null)
                    {
                        return "<html>" + tip + "</html>";
                    }
                } // tooltip for ThumbFile
            }
        } // end if process tooltips

        // Reached when tooltips are off, the index is invalid or no part of the entry supplied
        // text.
        return null;
    }
}
