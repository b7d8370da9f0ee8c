/*
 * Routes popup-menu commands to the file list panel and its tree, list and details-table views for
 * one Manager instance. actionPerformed takes the command from the clicked JMenuItem's name and
 * reads the popup's area from the PopupPlacement mouse listener. That area selects the top or
 * bottom list and table, and within each command it picks the tree, list or table branch. Upload
 * items are mapped back to FileTreeNodes with findNodeByItem and changed through the panel. Plain
 * CachedFile entries are toggled through their own cells and queued through AddFilesThread.
 * itemStateChanged accepts item events and does nothing with them.
 */
package com.seldator.JavaPowUpload;

import com.seldator.JavaPowUpload.dialog.SettingsDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTable;

class ActionHandler implements ActionListener, ItemListener
{
    /**
     * Selects the Manager instance and is passed on to the settings dialog, AddFilesThread, cells
     * and check-state calls, so they all act on the same instance.
     */
    private String instanceKey;
    /**
     * Looked up once at construction; the getters are called again on every event, so each command
     * works on whatever panels and tables the manager holds at that moment.
     */
    Manager manager;

    protected ActionHandler( String instanceKey )
    {
        this.instanceKey = instanceKey;
        manager = Manager.getInstance( instanceKey );
    }


    /**
     * Each command is an independent if on the exact name, and each area test is a contains check
     * on the placement name, so a name holding both "list" and "table" would run both branches.
     */
    public void actionPerformed(ActionEvent evt)
    {
        // Stays empty when the source is not a JMenuItem, and an empty string matches no command,
        // so such events do nothing.
        String menuActionCommand = "";
        ListAreaPanel listAreaPanel = manager.getFileListPanel();
        JTable menuTable = manager.getDetailsTable();
        JList menuList = manager.getList();
        // The manager's mouse listener must be a PopupPlacement; its areaName records which area
        // the popup was opened over.
        String placement = ((PopupPlacement) manager.getMouseListener()).areaName;
        // A popup over a bottom area swaps in the bottom list and table, so the list and table
        // branches below act on the pane that was clicked.
        if (placement != null && placement.contains("bottom")) {
            menuList = manager.getBottomList();
            menuTable = manager.getBottomTable();
        }
        // The control panel supplies the handler whose ready/started flags gate a start, and the
        // download button that the start clicks.
        ActionState state = manager.getControlPanel();

        // The item's component name, not its action command, is used as the command key.
        if( evt.getSource() instanceof JMenuItem )
            menuActionCommand = ((JMenuItem)evt.getSource()).getName();

        //change view if nesessary
        if(menuActionCommand.startsWith("view")){
            Logger.debug("change view to "+menuActionCommand+" from "+ ((PopupPlacement) manager.getMouseListener()).areaName);
            // The whole command string, such as one starting with "view", is passed on, and the
            // manager uses it to pick the new view for the top or bottom pane.
            if (placement != null && placement.contains("bottom")) {
                manager.changeBottomView(menuActionCommand);
            } else {
                manager.changeView(menuActionCommand);
            }
        }

        if( menuActionCommand.equals( "settings" ))
            SettingsDialog.showSettings( instanceKey, null );


        // The remove command needs both the file list panel and a mouse listener.
        if( menuActionCommand.equals( "remove" )  && manager.getFileListPanel() != null  && manager.getMouseListener() != null)
        {
            // In the tree the panel removes its own selection.
            if( placement.contains( "tree" ))
                manager.getFileListPanel().removeSelected(true);
            if( placement.contains( "list" ))
            {
                boolean needRefresh = false;
                // Removes from the last selected value to the first and sets needRefresh only when
                // i reaches 0, so the panel refreshes once, after the last removal. With three
                // values, i=2 and i=1 pass false and i=0 passes true.
                for( int i = menuList.getSelectedValues().length -1; i >= 0; i-- )
                {
                    if( i == 0 )
                        needRefresh = true;
                    // Items from the list are looked up with a null start node, unlike the table
                    // branch, which searches under the drop target.
                    listAreaPanel.removeNode( listAreaPanel.findNodeByItem( null, (UploadListItem)menuList.getSelectedValues()[i] ), needRefresh );
                }
            }

            if( placement.contains( "table" ))
            {
                boolean needRefresh = false;

                if( menuTable != null && menuTable.getSelectedRowCount() > 0 )
                {
                    ArrayList<Integer> indexes = new ArrayList<Integer>();

                    for( int i = 0; i<menuTable.getSelectedRows().length; i++ ){
                        // getRowIndex maps a table row to a list item index; a negative value
                        // means the row has no list item and is skipped.
                        int selectedRow = ((DetailsTableModel)menuTable.getModel()).getRowIndex(menuTable.getSelectedRows()[i]);
                        if(selectedRow >= 0){
                            //skip the item of the current node's parent folder
                            if(listAreaPanel.getDropTarget(true) == null || listAreaPanel.getDropTarget(true).getParent() == null ||
                                    !manager.getFileListPanel().getItemAt(selectedRow).equals((UploadListItem)((FileTreeNode)listAreaPanel.getDropTarget(true).getParent()).getUserObject())){
                                // When the drop target or its parent is missing there is no
                                // parent-folder row to exclude, so every row with a nonnegative
                                // index is kept.
                                indexes.add(selectedRow);
                            }
                        }
                    }

                    // Indexes are gathered first and then removed in reverse, with refresh only on
                    // the final removal, as in the list branch.
                    for( int i = indexes.size()-1; i>=0; i-- )
                    {
                        if( i == 0 )
                            needRefresh = true;
                        listAreaPanel.removeNode( listAreaPanel.findNodeByItem( listAreaPanel.getDropTarget(true),
                                                          manager.getFileListPanel().getItemAt(indexes.get(i))), needRefresh );
                    }

                    // The removed rows' selection is cleared.
                    menuTable.clearSelection();
                }
            }


        }

        // Starting requires the handler to be ready. Each area sets started and clears ready
        // before clicking the download button programmatically, so the button's listeners run with
        // those flags already set.
        if( menuActionCommand.equals( "startSelected" ) && state.getActionHandler().ready )
        {
            if( ((PopupPlacement) manager.getMouseListener()).areaName.contains( "tree" ))
            {
                // In the tree the panel records the current selection itself before the start.
                listAreaPanel.captureSelection();
                state.getActionHandler().started = true;
                state.getActionHandler().ready = false;
                state.getDownloadButton().doClick();
            }
            if( placement.contains( "list" ))
            {
                // Builds one node per selected list index, in the same order as the selection, and
                // hands the array to the panel as its selection.
                FileTreeNode nodeSelection[] = new FileTreeNode[menuList.getSelectedIndices().length];
                for( int i = menuList.getSelectedIndices().length-1; i>=0; i-- )
                    nodeSelection[i] = listAreaPanel.findNodeByItem( null,(UploadListItem)menuList.getModel().getElementAt( menuList.getSelectedIndices()[i]));
                listAreaPanel.setSelectedNodes( nodeSelection );
                state.getActionHandler().started = true;
                state.getActionHandler().ready = false;
                state.getDownloadButton().doClick();
            }
            if( placement.contains( "table" ))
            {
                // nodeSelection stays null when the table has no selected rows, and then no start
                // happens.
                FileTreeNode nodeSelection[] = null;
                if( menuTable != null && menuTable.getSelectedRowCount() > 0 )
                {
                    nodeSelection = new FileTreeNode[menuTable.getSelectedRowCount()];
                    for( int i = menuTable.getSelectedRows().length-1; i>=0; i-- ){
                        int selectedRow = ((DetailsTableModel)menuTable.getModel()).getRowIndex(menuTable.getSelectedRows()[i]);
                        // A row whose index is negative leaves its slot in the array null.
                        if(selectedRow >= 0)
                            nodeSelection[i] = listAreaPanel.findNodeByItem( null, manager.getFileListPanel().getItemAt(selectedRow));
                    }
                }
                if( nodeSelection != null )
                {
                    listAreaPanel.setSelectedNodes( nodeSelection );
                    state.getActionHandler().started = true;
                    state.getActionHandler().ready = false;
                    state.getDownloadButton().doClick();
                }
            }

        }

        if( menuActionCommand.equals( "check" ) || menuActionCommand.equals( "checkall" ))
        {
            // In the tree, checking is applied to the selected nodes; both check and checkall do
            // the same here.
            if( placement.contains( "tree" ))
                listAreaPanel.applyToSelected(true);
            if( placement.contains( "list" ))
            {
                int selectedIndexes[] = null;
                File[] filesToAdd = null;
                // For checkall every index is used, and CachedFile entries are packed into
                // filesToAdd from slot 0. j counts them, so the slots after them stay null. For
                // example, a model of [item, file1, file2] gives [file1, file2, null].
                if( !menuActionCommand.equals( "check" ))
                {
                    selectedIndexes = new int[menuList.getModel().getSize()];
                    filesToAdd = new File[selectedIndexes.length];
                    int j = 0;
                    for( int i = 0; i<selectedIndexes.length; i++ ){
                        selectedIndexes[i] = i;
                        if (menuList.getModel().getElementAt(i) instanceof CachedFile){
                            filesToAdd[j++] = (CachedFile) menuList.getModel().getElementAt(i);
                        }
                    }
                }
                else
                    selectedIndexes = menuList.getSelectedIndices();

                // filesToAdd is only built for checkall, so checkall hands all gathered plain
                // files to one AddFilesThread and repaints the whole list instead of running the
                // per-item loop.
                if (menuActionCommand.equals( "checkall" ) && filesToAdd != null){
                    new AddFilesThread(instanceKey, filesToAdd, null, false);
                    menuList.repaint();
                }else {
                    // Walks the chosen indexes from last to first. An upload item gets its node's
                    // check state set and is redrawn. A plain file has its checkbox clicked, which
                    // toggles it, and is queued for adding only if the box ends up selected.
                    for( int i = selectedIndexes.length-1; i>=0; i-- ){
                        Object itemObject = menuList.getModel().getElementAt( selectedIndexes[i] );
                        if( itemObject instanceof UploadListItem ){
                            FileTreeNode itemNode = listAreaPanel.findNodeByItem( listAreaPanel.getDropTarget(true), (UploadListItem)itemObject );
                            if( itemNode != null ){
                                itemNode.applyCheckState(instanceKey, true, true);
                                manager.redrawItemView( itemNode );
                            }
                        }

                        if( itemObject instanceof CachedFile ){
                            ((CachedFile)itemObject).getCell().checkBox.doClick();
                            if( ((CachedFile)itemObject).getCell().checkBox.isSelected() )
                                new AddFilesThread(instanceKey, new File[]{(File) itemObject}, null, false);
                        }

                        // Only the cell at that index is repainted.
                        menuList.repaint(menuList.getCellBounds(selectedIndexes[i], selectedIndexes[i]));
                    }
                }

            }
            if( placement.contains( "table" ))
            {
                // The table branch, checkall included, runs only while at least one row is
                // selected.
                if (menuTable != null && menuTable.getSelectedRowCount() > 0)
                {
                    if (menuActionCommand.equals( "checkall" ))
                    {

                        File[] filesToAdd = null;
                        // Sized to the row count, with CachedFile rows packed from slot 0 by j, as
                        // in the list branch.
                        filesToAdd = new File[((DetailsTableModel) menuTable.getModel()).getRowCount()];
                        int j = 0;
                        for( int i = 0; i < ((DetailsTableModel) menuTable.getModel()).getRowCount(); i++ ){
                            if (((DetailsTableModel) menuTable.getModel()).getRowObject(i) instanceof CachedFile){
                                filesToAdd[j++] = (CachedFile) ((DetailsTableModel) menuTable.getModel()).getRowObject(i);
                            }
                        }
                        // All gathered files go to a single AddFilesThread, and then every row is
                        // reported as updated.
                        new AddFilesThread(instanceKey, filesToAdd, null, false);
                        ((DetailsTableModel) menuTable.getModel()).fireTableRowsUpdated(0, menuTable.getModel().getRowCount());
                    }else{
                        for( int i = menuTable.getSelectedRows().length-1; i>=0; i-- )
                        {
                            // When objectMode is off, rows map through getRowIndex to file list
                            // items. When it is on, each row holds its own object, and only
                            // CachedFile rows are toggled.
                            if( !((DetailsTableModel) menuTable.getModel()).objectMode){
                                int selectedRow = ((DetailsTableModel) menuTable.getModel()).getRowIndex(menuTable.getSelectedRows()[i]);
                                if(selectedRow >= 0)
                                {
                                    FileTreeNode itemNode = listAreaPanel.findNodeByItem( listAreaPanel.getDropTarget(true), manager.getFileListPanel().getItemAt(selectedRow) );
                                    if( itemNode != null )
                                    {
                                        itemNode.applyCheckState(instanceKey, true, true);
                                        manager.redrawItemView(itemNode);
                                    }
                                }

                            }else{
                                Object checkedObject = ((DetailsTableModel) menuTable.getModel()).getRowObject(menuTable.getSelectedRows()[i]);

                                if( checkedObject instanceof CachedFile){
                                    ((CachedFile)checkedObject).getCell().checkBox.doClick();
                                    if( ((CachedFile)checkedObject).getCell().checkBox.isSelected() )
                                        new AddFilesThread(instanceKey, new File[]{(File) checkedObject}, null, false);
                                }
                            }
                        }
                    }

                }
            }
        }

        if( menuActionCommand.equals( "uncheck" ) || menuActionCommand.equals( "uncheckall" ))
        {

            if( placement.contains( "tree" ))
                listAreaPanel.applyToSelected(false);
            if( placement.contains( "list" ))
            {
                int selectedIndexes[] = null;

                // uncheckall walks every index in the model; uncheck walks only the selected ones.
                if( !menuActionCommand.equals( "uncheck" ))
                {
                    selectedIndexes = new int[menuList.getModel().getSize()];
                    for( int i = 0; i<selectedIndexes.length; i++ )
                        selectedIndexes[i] = i;
                }
                else
                    selectedIndexes = menuList.getSelectedIndices();

                for( int i = selectedIndexes.length-1; i>=0; i-- )
                {
                    Object itemObject = menuList.getModel().getElementAt( selectedIndexes[i] );
                    if( itemObject instanceof UploadListItem )
                    {
                        FileTreeNode itemNode = listAreaPanel.findNodeByItem( listAreaPanel.getDropTarget(true), (UploadListItem)itemObject );
                        if( itemNode != null )
                        {
                            // An upload item whose cell is active and checked is turned back into
                            // a plain file entry in the same list slot. An item with no cell or an
                            // inactive cell only has its check state cleared.
                            if( ((UploadListItem)itemObject).getCell() != null  &&  ((UploadListItem)itemObject).getCell().isActive() )
                            {
                                UploadListItem vItem = (UploadListItem)itemObject;
                                if( vItem.getCell().checkBox.isSelected() )
                                {
                                    // Clicking clears the checkbox. The node is then removed
                                    // without a refresh, and any crop made on the item is reset
                                    // before the replacement is built from it.
                                    vItem.getCell().checkBox.doClick();
                                    listAreaPanel.removeNode( itemNode, false );
                                    if( vItem.getCell().isCropMode() )
                                        vItem.resetCrop();

                                    //put a plain file entry back in place of the removed upload item
                                    CachedFile cf = new CachedFile(vItem.getUrl2());
                                    // The replacement cell reuses the old item's source icon and
                                    // filename, and its path comes from getUrl2.
                                    cf.setCell(new ThumbnailCell(instanceKey, vItem.getCell().getSourceIcon(), vItem.getFilename(), vItem.thumbChecked, true, false));
                                    cf.getCell().setChecked(false);
                                    cf.getCell().allowEdit = false;
                                    // The new entry's checked flag takes the old item's thumbChecked
                                    // value, while its cell starts unchecked and not editable.
                                    cf.checked = vItem.thumbChecked;
                                    cf.getCell().setEditable(cf.getCell().isEditable());
                                    ((DefaultListModel)menuList.getModel()).set(selectedIndexes[i], (Object)cf);
                                }
                            }
                            else
                            {
                                // The false argument clears the check state on the node, which is
                                // then redrawn.
                                itemNode.applyCheckState(instanceKey, false, true);
                                manager.redrawItemView( itemNode );
                            }
                        }
                    }else if(itemObject instanceof CachedFile){
                        //uncheck
                        UploadListItem item = Manager.getInstance(instanceKey).getFileListPanel().findItemByUrl(((File)menuList.getModel().getElementAt( selectedIndexes[i] )).getAbsolutePath() );
                        // A plain file is unchecked by finding the upload item with the same
                        // absolute path and removing its node, searched from the root with a
                        // refresh. A file with no matching item is left as it is.
                        if(item != null){
                            Manager.getInstance(instanceKey).getFileListPanel().removeNode(Manager.getInstance(instanceKey).getFileListPanel().findNodeByItem(Manager.getInstance(instanceKey).getFileListPanel().getRootNode(), item), true);
                        }

                    }
                    // Each handled cell is repainted, and uncheckall then repaints the whole list
                    // as well.
                    menuList.repaint(menuList.getCellBounds(selectedIndexes[i], selectedIndexes[i]));
                }
                if (menuActionCommand.equals( "uncheckall" ))
                    menuList.repaint();

            }
            if( placement.contains( "table" ))
            {
                if (menuTable != null && menuTable.getSelectedRowCount() > 0)
                {
                    int selectedIndexes[] = null;

                    // As with check, uncheckall covers every row but still needs some row selected
                    // to reach this point.
                    if( !menuActionCommand.equals( "uncheck" ))
                    {
                        selectedIndexes = new int[menuTable.getModel().getRowCount()];
                        for( int i = 0; i<selectedIndexes.length; i++ )
                            selectedIndexes[i] = i;
                    }
                    else
                        selectedIndexes = menuTable.getSelectedRows();

                    for( int i = selectedIndexes.length-1; i>=0; i-- )
                    {
                        // Without objectMode, rows map to list items whose node check state is
                        // cleared. In objectMode, a CachedFile row removes its matching upload
                        // item, and any other row object is marked unchecked and its row redrawn.
                        if( !((DetailsTableModel) menuTable.getModel()).objectMode)
                        {
                            int selectedRow = ((DetailsTableModel) menuTable.getModel()).getRowIndex(selectedIndexes[i]);
                            if(selectedRow >= 0)
                            {
                                FileTreeNode itemNode = listAreaPanel.findNodeByItem( listAreaPanel.getDropTarget(true), manager.getFileListPanel().getItemAt(selectedRow) );
                                if( itemNode != null )
                                {
                                    itemNode.applyCheckState(instanceKey, false, true);
                                    manager.redrawItemView( itemNode );
                                }
                            }

                        }else{
                            if(((DetailsTableModel) menuTable.getModel()).getRowObject( selectedIndexes[i] ) instanceof CachedFile){
                                //uncheck
                                UploadListItem item = Manager.getInstance(instanceKey).getFileListPanel().findItemByUrl(((File)((DetailsTableModel) menuTable.getModel()).getRowObject(selectedIndexes[i]  )).getAbsolutePath() );
                                if(item != null){
                                    Manager.getInstance(instanceKey).getFileListPanel().removeNode(Manager.getInstance(instanceKey).getFileListPanel().findNodeByItem(Manager.getInstance(instanceKey).getFileListPanel().getRootNode(), item), true);
                                }
                                menuList.repaint(menuList.getCellBounds(selectedIndexes[i], selectedIndexes[i]));
                            }else{
                                ((DetailsTableModel) menuTable.getModel()).setRowChecked(selectedIndexes[i], false);
                                ((DetailsTableModel) menuTable.getModel()).fireTableRowsUpdated(selectedIndexes[i], selectedIndexes[i]);
                            }
                        }
                    }

                }
            }
        }

        if( menuActionCommand.equals( "rename" ))
        {
            // Renaming from the tree needs exactly one selected path.
            if( placement.contains( "tree" ) && listAreaPanel.getTree().getSelectionPaths() != null &&
                    listAreaPanel.getTree().getSelectionPaths().length == 1){
                FileTreeNode selectedNode =  (FileTreeNode)listAreaPanel.getTree().getSelectionPaths()[0].getLastPathComponent();
                if(selectedNode != null){
                    manager.renameItemFromTree(selectedNode);
                }
            }
            // The list rename needs exactly one selected index.
            if( placement.contains( "list" ) && menuList.getSelectedIndices().length == 1)
            {
                int selectedIndex = menuList.getSelectedIndices()[0];
                Object itemObject = menuList.getModel().getElementAt( menuList.getSelectedIndices()[0] );
                if( itemObject instanceof UploadListItem )
                {
                    FileTreeNode itemNode = listAreaPanel.findNodeByItem( listAreaPanel.getDropTarget(true), (UploadListItem)itemObject );
                    if( itemNode != null )
                    {
                        // renameItemFromTree reports success; only then is the node reselected in
                        // the list view and the list repainted.
                        if( manager.renameItemFromTree(itemNode)) {
                            manager.getFileListPanel().selectNode(itemNode, "list");
                            menuList.repaint();
                        }
                    }
                }

                // renameFile returns the entry that replaces the old one in the same slot, which
                // requires the list model to be a DefaultListModel.
                if( itemObject instanceof CachedFile )
                {
                    ((DefaultListModel) menuList.getModel()).set(selectedIndex, manager.renameFile(((CachedFile)itemObject)) );
                    menuList.repaint(menuList.getCellBounds(selectedIndex, selectedIndex));
                }
            }
            if( placement.contains( "table" ))
            {
                // The table branch uses only the first selected row and reads the item through the
                // table model for that row.
                if (menuTable != null && menuTable.getSelectedRowCount() > 0 && menuTable.getSelectedRows().length >= 1)
                {
                    int selectedIndex = menuTable.getSelectedRows()[0];
                    if(selectedIndex >= 0)
                    {
                        // rowItem resolves the row to either its row object or its list item,
                        // depending on the table mode.
                        Object itemObject = rowItem( menuTable, selectedIndex );
                        if( itemObject instanceof UploadListItem )
                        {
                            FileTreeNode itemNode = listAreaPanel.findNodeByItem( listAreaPanel.getDropTarget(true), (UploadListItem)itemObject );
                            if( itemNode != null )
                            {

                                // After a successful rename the node is reselected in the table
                                // view.
                                if( manager.renameItemFromTree(itemNode)) {
                                    manager.getFileListPanel().selectNode(itemNode, "table");
                                    manager.getDetailsTable().repaint();
                                }
                            }
                        }

                        // The renamed file replaces the row object at the same row.
                        if( itemObject instanceof CachedFile )
                        {
                            ((DetailsTableModel) menuTable.getModel()).setRowObject(selectedIndex, manager.renameFile(((CachedFile)itemObject)));
                            menuTable.repaint();
                        }
                    }
                }
            }
        }

        if( menuActionCommand.equals( "open" ))
        {
            // Opening from the tree needs exactly one selected path.
            if( placement.contains( "tree" ) && listAreaPanel.getTree().getSelectionPaths() != null &&
                    listAreaPanel.getTree().getSelectionPaths().length == 1){
                Object userObject = ((FileTreeNode)listAreaPanel.getTree().getSelectionPaths()[0].getLastPathComponent()).getUserObject();
                // An upload item opens its source path from getUrl2.
                if(userObject instanceof UploadItem){
                    AppUtils.openPath(((UploadListItem)userObject).getUrl2());
                }
                if(userObject instanceof DownloadItem){
                    // A download opens the header directory itself when the item is a container,
                    // or the file the download saved it to otherwise.
                    AppUtils.openPath(((UploadListItem) userObject).isContainer() ? manager.getHeaderPanel().getSelectedPath().getAbsolutePath() : String.valueOf(((DownloadItem)userObject).getFile()));
                }
                // A plain File opens its absolute path.
                if(userObject instanceof File){
                    AppUtils.openPath(((File)userObject).getAbsolutePath());
                }
            }
            // The list uses the same three type checks as the tree, on its single selected
            // element.
            if (placement.contains("list") && menuList.getSelectedIndices().length == 1)
            {
                Object itemObject = menuList.getModel().getElementAt(menuList.getSelectedIndices()[0]);
                if (itemObject instanceof UploadItem) {
                    AppUtils.openPath(((UploadListItem) itemObject).getUrl2());
                }
                if (itemObject instanceof DownloadItem) {
                    AppUtils.openPath(((UploadListItem) itemObject).isContainer() ? this.manager.getHeaderPanel().getSelectedPath().getAbsolutePath() : String.valueOf(((DownloadItem) itemObject).getFile()));
                }
                if (itemObject instanceof File) {
                    AppUtils.openPath(((File) itemObject).getAbsolutePath());
                }
            }
            // The table opens only the first selected row, resolved through rowItem.
            if (placement.contains("table") && menuTable != null && menuTable.getSelectedRowCount() > 0 && menuTable.getSelectedRows().length >= 1)
            {
                int selectedIndex = menuTable.getSelectedRows()[0];
                if(selectedIndex >= 0)
                {
                    Object itemObject = rowItem( menuTable, selectedIndex );
                    if( itemObject instanceof UploadItem )
                        AppUtils.openPath(((UploadListItem)itemObject).getUrl2());
                    if(itemObject instanceof DownloadItem)
                        AppUtils.openPath(((UploadListItem)itemObject).isContainer() ? manager.getHeaderPanel().getSelectedPath().getAbsolutePath() : String.valueOf(((DownloadItem)itemObject).getFile()));
                    if(itemObject instanceof File)
                        AppUtils.openPath(((File)itemObject).getAbsolutePath());
                }
            }

        }

    }

    /** The item that a details-table row shows: its row object in object mode, else the list item at its index. */
    private Object rowItem( JTable table, int row )
    {
        DetailsTableModel tableModel = (DetailsTableModel) table.getModel();
        if( tableModel.objectMode )
            return tableModel.getRowObject( row );
        // A negative index yields null, which matches none of the instanceof checks in rename and
        // open, so such a row does nothing.
        int itemRow = tableModel.getRowIndex( row );
        return itemRow >= 0 ? manager.getFileListPanel().getItemAt( itemRow ) : null;
    }

    /**
     * Item events are accepted and ignored; all menu work happens in actionPerformed.
     */
    public void itemStateChanged(ItemEvent evt)
    {
    }
}
