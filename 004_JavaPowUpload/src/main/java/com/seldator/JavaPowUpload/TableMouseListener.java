/*
 * Reacts to a left-button double click on the detail table while a row is selected. Outside
 * objectMode, the row's UploadListItem is selected in the list area's tree and scrolled into view.
 * For length-checked items with ShowDetailsOnDoubleClick, the first details tab is also shown. In
 * objectMode, the row object drives navigation in the file tree: non-file File rows are opened,
 * and so are the paths of highlighted items that are not yet length-checked. Exceptions are logged
 * and not rethrown.
 */
package com.seldator.JavaPowUpload;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;

import javax.swing.JTable;

public final class TableMouseListener implements MouseListener{

    private JTable table = null;
    private String instanceId;

    protected TableMouseListener(String instanceId, JTable table){
        this.instanceId = instanceId;
        this.table = table;
    }

    public final void mouseReleased(MouseEvent e){}

    public final void mouseEntered(MouseEvent e){}

    public final void mouseExited(MouseEvent e){}

    public final void mouseClicked(MouseEvent e){
        if(e.getSource().equals(this.table)) {
            // Button 1 is the primary button, and any click count of 2 or more passes, so a triple
            // click acts like a double click.
            if ((e.getButton() == 1) && (e.getClickCount() >= 2) && (this.table.getSelectedRowCount() > 0)) {
                try {
                    if(!((DetailsTableModel) this.table.getModel()).objectMode) {
						UploadListItem item = Manager.getInstance(this.instanceId).getListArea().getItem(((DetailsTableModel) this.table.getModel()).getRowIndex( this.table.getSelectedRow()));
                        // When the row maps to index -1, the item is taken from the tree's
                        // selected node instead.
                        if (((DetailsTableModel)  this.table.getModel()).getRowIndex( this.table.getSelectedRow()) == -1) {
                            item = (UploadListItem) Manager.getInstance(this.instanceId).getListArea().getSelectedNode().getUserObject();
                        }
                        if (item != null) {
                            // Items that are not yet length-checked are always selected in the
                            // tree; length-checked ones are selected only when
                            // ShowDetailsOnDoubleClick is on.
                            if(!item.isLengthChecked() || (item.isLengthChecked() && Manager.getInstance(this.instanceId).getParamBool("Common.DetailsArea.DetailView.ShowDetailsOnDoubleClick"))){
								Manager.getInstance(this.instanceId).getListArea().selectItem(item, "table");
								Manager.getInstance(this.instanceId).getListArea().getTree().scrollPathToVisible( Manager.getInstance(this.instanceId).getListArea().getTree().getSelectionPaths()[0]);
                            }
                            if(item.isLengthChecked() && Manager.getInstance(this.instanceId).getParamBool("Common.DetailsArea.DetailView.ShowDetailsOnDoubleClick")){
								// Switching to the details tab also needs both a thumbnail list
								// and details tabs to exist.
								if(Manager.getInstance(this.instanceId).getThumbnailList() != null && Manager.getInstance(this.instanceId).getDetailsTabs() != null){
									Manager.getInstance(this.instanceId).getDetailsTabs().setSelectedIndex(0);
                                }
                            }
                        }
                    }else{
						if(Manager.getInstance(this.instanceId).getFileTree() == null){
                            return;
                        }
                        Object obj = ((DetailsTableModel) this.table.getModel()).getRowObject( this.table.getSelectedRow());
                        // Regular files are ignored; only File rows that are not regular files are
                        // navigated to.
                        if(obj instanceof File && !((File) obj).isFile()){
							Manager.getInstance(this.instanceId).getFileTree().navigateTo(obj);
                        }
                        if((obj instanceof UploadListItem) && (this.table.getModel().getRowCount() > 0)){
                            UploadListItem item = (UploadListItem) obj;
                            if(item.cell.highlighted && !((UploadListItem) obj).isLengthChecked()){
								Manager.getInstance(this.instanceId).getFileTree().navigateTo(new File(((UploadListItem) obj).getFilePath()));
                            }
                        }
                    }
                } catch(Exception ex){
                    DebugLog.log("Exception in TableMouseListener:" + ex.getMessage());
                }
            }
        }
    }

    public final void mousePressed(MouseEvent e){}
}
