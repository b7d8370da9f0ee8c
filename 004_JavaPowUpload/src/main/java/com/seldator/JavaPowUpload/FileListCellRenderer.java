/*
 * Renders thumbnail-list entries. UploadListItem and ThumbFile values get a ThumbnailCell that is
 * built once, stored on the value and reused on later paints, then recolored for the current
 * selection state. Other Component values are returned as they are, and anything else becomes a
 * plain JLabel of its text. In a vertical list the item cell is wrapped in a horizontal BoxLayout
 * panel painted with the list background.
 */
package com.seldator.JavaPowUpload;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public final class FileListCellRenderer implements ListCellRenderer{

    /**
     * Passed to every ThumbnailCell and applyColors call made by this renderer.
     */
    private String instanceId;

    FileListCellRenderer(String id){
        this.instanceId = id;
    }

    public final Component getListCellRendererComponent(final JList list, Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
        ThumbnailCell cell = null;
        if (value instanceof UploadListItem) {
            final UploadListItem item = (UploadListItem) value;
            // Caching the cell on the item keeps the same component, and any thumbnail later set
            // on it, across repaints instead of rebuilding it on every paint.
            if (item.cell == null) {
                cell = new ThumbnailCell(this.instanceId,null, item.toString(), item.selected, true, true);
                item.setCell(cell);
            } else {
                cell = item.cell;
            }

            refreshThumbnail(this.instanceId, isSelected, cell);

            // Only vertical lists get the wrapper panel; in other layout orientations the cell
            // itself is the renderer component.
            if (list.getLayoutOrientation() == JList.VERTICAL) {
                final JPanel panel = new JPanel();
                panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
                panel.add(cell);
                panel.add(Box.createVerticalGlue());
                panel.setBackground(list.getBackground());
                return panel;
            }else{
                return cell;
            }

        }else if(value instanceof ThumbFile) {
            final ThumbFile thumb = (ThumbFile) value;
            if (thumb.getItem() == null) {
                cell = new ThumbnailCell(this.instanceId,null, thumb.toString(), thumb.selected, true, false);
                thumb.setItem( cell);
            } else {
                cell = thumb.getItem();
            }
            refreshThumbnail(this.instanceId, isSelected, cell);
            if(cell != null){
                return cell;
            }else{
                return new JLabel(value.toString());
            }
        }else if (value instanceof Component){
            return (Component) value;
        }else {
            return new JLabel(value.toString());
        }
    }

    /**
     * applyColors runs before updateUI on every call, so the cell repaints with the colors for the
     * current selection state.
     */
    private static void refreshThumbnail(final String instanceId, final boolean isSelected, final ThumbnailCell cell) {
        cell.applyColors(instanceId, isSelected);
        cell.updateUI();
    }
}
