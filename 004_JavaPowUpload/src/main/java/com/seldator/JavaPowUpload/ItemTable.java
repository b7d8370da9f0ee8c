/*
 * Shows upload items or files in a table that selects whole rows only. Row selection goes to an
 * ItemSelectionListener bound to the same manager key. The default renderers for String, Date,
 * Boolean and Icon columns are wrapped in NoFocusTableCellRenderer. When the model is a
 * DetailsTableModel, column widths are set from column ids. Tooltips are built from the item or
 * file under the mouse.
 */
package com.seldator.JavaPowUpload;

import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public final class ItemTable extends JTable {

    private static final long serialVersionUID = -444127337216074812L;
    private String managerKey;

    public ItemTable(String key, TableModel tableModel) {
        super(tableModel);

        setCellSelectionEnabled(false);
        setColumnSelectionAllowed(false);
        setRowSelectionAllowed(true);
        // With auto-resize off, columns keep the widths set below, and the table grows sideways
        // instead of squeezing them.
        setAutoResizeMode(AUTO_RESIZE_OFF);

        // The listener gets a null list, so it reads the selection through this table's model.
        getSelectionModel().addListSelectionListener(new ItemSelectionListener(key, null, this));

        // Each wrapper gets the renderer that was the default before the change, so
        // getDefaultRenderer must run before setDefaultRenderer.
        setDefaultRenderer(String.class, new NoFocusTableCellRenderer(getDefaultRenderer(String.class)));
        setDefaultRenderer(Date.class, new NoFocusTableCellRenderer(getDefaultRenderer(Date.class)));
        setDefaultRenderer(Boolean.class, new NoFocusTableCellRenderer(getDefaultRenderer(Boolean.class)));
        setDefaultRenderer(Icon.class, new NoFocusTableCellRenderer(getDefaultRenderer(Icon.class)));

        managerKey = key;
        
        if(tableModel instanceof DetailsTableModel) {
            for(int i = 0; i < getColumnModel().getColumnCount(); i++) {

                TableColumn column = getColumnModel().getColumn(i);
                // Widths follow the model's column id, not the view position; ids outside 1 to 7
                // keep the Swing defaults.
                int colId = ((DetailsTableModel) tableModel).getColumnId(column.getModelIndex());

                switch(colId) {
                case 1:
                    column.setMinWidth(70);
                    column.setPreferredWidth(100);
                    break;
                case 2:
                    column.setMinWidth(60);
                    column.setPreferredWidth(60);
                    break;
                case 3:
                    column.setMinWidth(60);
                    column.setPreferredWidth(60);
                    break;
                case 4:
                    column.setPreferredWidth(100);
                    break;
                case 5:
                    // Equal minimum, preferred and maximum widths fix this column at 50 pixels.
                    column.setPreferredWidth(50);
                    column.setMinWidth(50);
                    column.setMaxWidth(50);
                    break;
                case 6:
                    column.setPreferredWidth(20);
                    column.setMaxWidth(20);
                    break;
                case 7:
                    column.setPreferredWidth(20);
                    break;
                }
            }
        }
    }

    @Override
    public final String getToolTipText(MouseEvent evt) {
        // Assumes the model is a DetailsTableModel whenever tooltips are on; returning null means
        // no tooltip is shown.
        if(Manager.getInstance(managerKey).getParamBool("Common.DetailsArea.DetailView.ShowToolTips")) {
            int rowIndex = rowAtPoint(evt.getPoint());

            if(!((DetailsTableModel) getModel()).objectMode) {
                // Turns the view row into an item index; a negative result means the row has no
                // item, so no tooltip.
                if((rowIndex = ((DetailsTableModel) getModel()).getRowIndex(rowIndex)) >= 0) {
                    UploadListItem temp = Manager.getInstance(managerKey).getListArea().getItem(rowIndex);
                    if(temp != null) {
                        String tooltip = com.seldator.JavaPowUpload.AppUtils.buildItemToolTip(managerKey, temp, true);
                        if(tooltip != null) {
                            return "<html>" + tooltip + "</html>";
                        }
                    }
                }
            } else {
                // In object mode a row holds either an UploadListItem or a ThumbFile, and each has
                // its own tooltip builder.
                String tooltip = null;
                
                Object obj = ((DetailsTableModel) getModel()).getRowObject(rowIndex);
                if(obj instanceof UploadListItem) {
                    tooltip = AppUtils.buildItemToolTip(managerKey, (UploadListItem)obj, true);
                }
                if(obj instanceof ThumbFile) {
                    tooltip = AppUtils.buildFileToolTip(managerKey, (ThumbFile)obj, true);
                }
                
                if(tooltip != null) {
                    // The <html> wrapper makes Swing render the tooltip's markup.
                    return "<html>" + tooltip + "</html>";
                }
            }
        }


        return null;
    }

}
