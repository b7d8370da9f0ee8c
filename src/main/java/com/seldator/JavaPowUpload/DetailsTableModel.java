/*
 * Table model for the details view. It either shows list area items referenced by index, or, in
 * object mode, an array mixing CachedFile and UploadListItem rows. A pipe-separated parameter maps
 * to numeric column ids, and header text comes from one parameter per column. Both are loaded in
 * the constructor, ids first, because the names are derived from the ids. Every value lookup
 * switches on the column id rather than the position, so reordering only changes columnIds. Only
 * the check column is editable. In index mode, toggling it checks the tree node. In object mode,
 * it adds files to or removes them from the upload list.
 */
package com.seldator.JavaPowUpload;

import java.awt.Image;
import java.io.File;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

final class DetailsTableModel extends AbstractTableModel {
  // column ids: 1 name, 2 size, 3 date, 4 path, 5 thumbnail, 6 check, 7 status
  private int[] columnIds = new int[] { 1, 2, 3, 4 };

  /**
   * Rebuilt by loadColumnNames with the same length as columnIds. getColumnCount reads this array,
   * so the two must stay aligned.
   */
  private String columnNames[] = new String[] { "Name", "Size" };

  /**
   * Indexes into the list area. An index of -1 stands for the root node's item.
   */
  private int[] rowIndexes = null;

  private String instanceId = null;

  private Object[] rowObjects = null;

  /**
   * Chooses which backing array is read.
   */
  protected boolean objectMode = false;

  public DetailsTableModel(String instanceId) {
    super();
    this.instanceId = instanceId;
    loadColumnOrder();
    loadColumnNames();
  }

  public final void setRowIndexes(int[] rowIndexes) {
    this.rowIndexes = rowIndexes;
    // Neither setter fires a table event. setRowObjects leaves rowIndexes in place, but they are
    // ignored while objectMode is true.
    this.objectMode = false;
    this.rowObjects = null;
  }

  public final void setRowObjects(Object[] rowObjects) {
    this.rowObjects = rowObjects;
    this.objectMode = true;
  }

  public final int getColumnCount() {
    return columnNames.length;
  }

  public final int getRowCount() {
    // Returns 0 when the array for the current mode is null.
    if (!objectMode && rowIndexes != null) {
      return rowIndexes.length;
    } else if (objectMode && rowObjects != null) {
      return rowObjects.length;
    }
    return 0;
  }

  @Override
  public final String getColumnName(int column) {
    return columnNames[column];
  }

  public final int getColumnId(int column) {
    return columnIds[column];
  }

  public final Object getValueAt(int row, int column) {
    UploadListItem item = null;
    if (!objectMode) {
      item = Manager.getInstance(instanceId).getFileListPanel().getItemAt(rowIndexes[row]);
      if (rowIndexes[row] == -1) {
        item = (UploadListItem) Manager.getInstance(instanceId).getFileListPanel().getRootNode()
            .getUserObject();
      }
      if (item != null) {

        // The "special row" is the parent of the list area's current node. It shows "[..]" as its
        // name, has no size and cannot be checked.
        UploadListItem clickedItem = null;
        boolean isSpecialRow = false;
        if (Manager.getInstance(instanceId).getFileListPanel().getDropTarget(true) != null
            && Manager.getInstance(instanceId).getFileListPanel().getDropTarget(true).getParent() != null) {
          clickedItem = (UploadListItem) ((FileTreeNode) Manager.getInstance(instanceId)
              .getFileListPanel().getDropTarget(true).getParent()).getUserObject();
        }
        if (clickedItem != null && clickedItem.equals(item)) {
          isSpecialRow = true;
        }

        switch (columnIds[column]) {
        case 1:
          if (isSpecialRow) {
            return "[..]";
          }
          return item.getFilename();
        case 2:
          // Download entries and the special row show no size.
          if (item.getNode().getType().equalsIgnoreCase("download")
              || isSpecialRow) {
            return null;
          }
          return AppUtils.formatSize(instanceId, (long) item.getLength());
        case 3:
          return item.getLastModified();
        case 4:
          return item.getUrl2();
        case 5:
          if (item.getCell() != null && item.getCell().getSourceIcon() != null) {
            ImageIcon icon = item.getCell().getSourceIcon();
            if (icon != null) {
              // In index mode, thumbnails taller than 50 px are scaled to 50 px high with -1 as
              // width, as in object mode, so a 100x200 icon becomes 25x50.
              if (icon.getIconHeight() > 50) {
                return new ImageIcon(icon.getImage().getScaledInstance(-1, 50,
                    Image.SCALE_DEFAULT));
              } else {
                return icon;
              }
            }
          }
          // Without an icon, the thumbnail column falls back to the filename text.
          return item.getFilename();
        case 6:
          return item.isChecked();
        case 7:
          return AppUtils.formatStatus(instanceId, item.getStatus());
        default:
          return item.getFilename();
        }
      }
    } else { // object mode
      Object rowObject = rowObjects[row];
      if (rowObject != null) {
        switch (columnIds[column]) {
        case 1:
          String displayName = null;
          // Rows of any other type get a null name.
          if (rowObject instanceof CachedFile) {
            displayName = ((CachedFile) rowObject).getName();
          }
          if (rowObject instanceof UploadListItem) {
            displayName = ((UploadListItem) rowObject).getFilename();
          }
          return displayName;
        case 2:
          if (rowObject instanceof UploadListItem
              && !((UploadListItem) rowObject).getNode().getType()
                  .equalsIgnoreCase("download")) {
            return AppUtils.formatSize(instanceId, (long) ((UploadListItem) rowObject)
                .getLength());
          } else if (rowObject instanceof CachedFile) {
            // For a CachedFile that is not a file, the size is null.
            if (((CachedFile) rowObject).isFile()) {
              return AppUtils.formatSize(instanceId, ((CachedFile) rowObject).length());
            } else {
              return null;
            }
          }
          return null;
        case 3:
          if (rowObject instanceof UploadListItem) {
            return ((UploadListItem) rowObject).getLastModified();
          } else if (rowObject instanceof CachedFile) {
            // lastModified returns epoch milliseconds, which are wrapped in a Date for display.
            return new Date(((CachedFile) rowObject).lastModified());
          }
          return null;
        case 4:
          if (rowObject instanceof UploadListItem) {
            return ((UploadListItem) rowObject).getUrl2();
          } else if (rowObject instanceof CachedFile) {
            return ((CachedFile) rowObject).getAbsolutePath();
          }
          return null;
        case 5:
          ThumbnailCell cell = null;
          if (rowObject instanceof UploadListItem) {
            cell = ((UploadListItem) rowObject).getCell();
          }
          if (rowObject instanceof CachedFile) {
            cell = ((CachedFile) rowObject).getCell();
          }
          if (cell != null && cell.getSourceIcon() != null) {
            ImageIcon icon = cell.getSourceIcon();
            if (icon != null) {
              if (icon.getIconHeight() > 50) {
                return new ImageIcon(icon.getImage().getScaledInstance(-1, 50,
                    Image.SCALE_DEFAULT));
              } else {
                return icon;
              }
            }
          }
          return null;
        case 6:
          if (rowObject instanceof UploadListItem) {
            return ((UploadListItem) rowObject).isChecked();
          } else if (rowObject instanceof CachedFile) {
            if (((CachedFile) rowObject).getCell() != null) {
              // A CachedFile reports its attached cell's checkbox state, or null when no cell is
              // attached.
              return ((CachedFile) rowObject).getCell().checkBox.isSelected();
            } else {
              return null;
            }
          }
          return null;
        case 7:
          if (rowObject instanceof UploadListItem) {
            return AppUtils.formatStatus(instanceId, ((UploadListItem) rowObject)
                .getStatus());
          }
          return null;
        default:
          return null;
        }
      }
    }
    return null;
  }

  public final int getRowIndex(int rowIndex) {
    // Returns -1 in object mode or when the index is out of range.
    if (!objectMode && rowIndexes != null && rowIndexes.length > rowIndex) {
      return rowIndexes[rowIndex];
    }
    return -1;
  }

  public final void setRowObject(int row, Object object) {
    if (objectMode && rowObjects != null && rowObjects.length > row) {
      rowObjects[row] = object;
      fireTableRowsUpdated(row, row);
    }
  }

  public final int indexOfObject(Object object) {
    if (objectMode && rowObjects != null) {
      // This is a linear scan with equals. The first match wins, and -1 means no match or index
      // mode.
      for (int i = 0; i < rowObjects.length; i++) {
        if (rowObjects[i].equals(object)) {
          return i;
        }
      }
      return -1;
    }
    return -1;
  }

  public final Object getRowObject(int row) {
    if (objectMode && rowObjects != null && rowObjects.length > row) {
      return rowObjects[row];
    }
    return null;
  }

  @Override
  public final Class getColumnClass(int c) {
    // The type of the whole column is taken from row 0's value, so a Boolean in the check column
    // makes JTable render checkboxes. The thumbnail column is forced to Icon because its cells can
    // hold either icons or filename text. A null value in row 0 falls back to String.
    if (this.getValueAt(0, c) != null) {
      if (columnIds[c] == 5) {
        return Icon.class;
      } else {
        return this.getValueAt(0, c).getClass();
      }
    }
    return String.class;
  }

  @Override
  public final boolean isCellEditable(int row, int col) {
    // The special row is detected the same way as in getValueAt, so the "[..]" row is never
    // editable.
    boolean specialRow = false;
    if (!objectMode) {
      UploadListItem item = null;
      item = Manager.getInstance(instanceId).getFileListPanel().getItemAt(rowIndexes[row]);
      if (rowIndexes[row] == -1) {
        item = (UploadListItem) Manager.getInstance(instanceId).getFileListPanel().getRootNode()
            .getUserObject();
      }
      UploadListItem clickedItem = null;
      if (Manager.getInstance(instanceId).getFileListPanel().getDropTarget(true) != null
          && Manager.getInstance(instanceId).getFileListPanel().getDropTarget(true).getParent() != null) {
        clickedItem = (UploadListItem) ((FileTreeNode) Manager.getInstance(instanceId)
            .getFileListPanel().getDropTarget(true).getParent()).getUserObject();
      }
      if (clickedItem != null && clickedItem.equals(item)) {
        specialRow = true;
      }
    }
    // Only the check column (id 6) can be edited. That covers every row in object mode and all
    // rows but the special row in index mode.
    if (columnIds[col] == 6
        && ((!objectMode && !specialRow) || objectMode)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Load columns order and positions
   */
  private void loadColumnOrder() {
    String order = Manager.getInstance(instanceId).getParam(
        "Common.DetailsArea.DetailView.ColumnsOrder");
    if (order != null) {
      // The split uses a regex-escaped pipe. "check|name|size" gives {6,1,2}, or {0,1,2} when
      // neither upload mode nor Download.AllowCheckFiles is set. An unknown or disabled name
      // leaves id 0, which reaches the default branch in getValueAt and gets a null header here.
      String[] columns = order.split("\\|");
      columnIds = new int[columns.length];
      for (int i = 0; i < columns.length; i++) {
        if (columns[i].equalsIgnoreCase("check")
            && (Manager.getInstance(instanceId).getParamBool("Common.UploadMode") || Manager
                .getInstance(instanceId).getParamBool("Download.AllowCheckFiles"))) {
          columnIds[i] = 6;
        }
        if (columns[i].equalsIgnoreCase("name")) {
          columnIds[i] = 1;
        }
        if (columns[i].equalsIgnoreCase("thumbnail")) {
          columnIds[i] = 5;
        }
        if (columns[i].equalsIgnoreCase("date")) {
          columnIds[i] = 3;
        }
        if (columns[i].equalsIgnoreCase("size")) {
          columnIds[i] = 2;
        }
        if (columns[i].equalsIgnoreCase("path")) {
          columnIds[i] = 4;
        }
        if (columns[i].equalsIgnoreCase("status")) {
          columnIds[i] = 7;
        }
      }
    }
  }

  /**
   * Load columns names from params
   */
  void loadColumnNames() {
    // Ids with no case, such as 0, leave a null header name.
    columnNames = new String[columnIds.length];
    for (int i = 0; i < columnIds.length; i++) {
      switch (columnIds[i]) {
      case 6:
        columnNames[i] = Manager.getInstance(instanceId).getParam(
            "Common.DetailsArea.DetailView.Columns.Check");
        break;
      case 1:
        columnNames[i] = Manager.getInstance(instanceId).getParam(
            "Common.DetailsArea.DetailView.Columns.Name");
        break;
      case 5:
        columnNames[i] = Manager.getInstance(instanceId).getParam(
            "Common.DetailsArea.DetailView.Columns.Thumbnail");
        break;
      case 3:
        columnNames[i] = Manager.getInstance(instanceId).getParam(
            "Common.DetailsArea.DetailView.Columns.Date");
        break;
      case 2:
        columnNames[i] = Manager.getInstance(instanceId).getParam(
            "Common.DetailsArea.DetailView.Columns.Size");
        break;
      case 4:
        columnNames[i] = Manager.getInstance(instanceId).getParam(
            "Common.DetailsArea.DetailView.Columns.Path");
        break;
      case 7:
        columnNames[i] = Manager.getInstance(instanceId).getParam(
            "Common.DetailsArea.DetailView.Columns.Status");
        break;
      }
    }
  }

  @Override
  public final void setValueAt(Object value, int row, int col) {
    // Only Boolean values for the check column change state, yet a cell-updated event is fired for
    // every call.
    if (columnIds[col] == 6 && value instanceof Boolean) {
      if (!objectMode) {
        // In index mode, download entries are never checked through the table.
        if (!Manager.getInstance(instanceId).getFileListPanel().getItemAt(
            rowIndexes[row]).getNode().getTagName().equalsIgnoreCase("download")) {
          Manager.getInstance(instanceId).getFileListPanel().findNodeByItem(Manager.getInstance(instanceId)
              .getFileListPanel().getRootNode(),
              Manager.getInstance(instanceId).getFileListPanel().getItemAt(rowIndexes[row]))
              .applyCheckState(instanceId, ((Boolean) value).booleanValue(), true);
        }
      } else {
        setRowChecked(row, ((Boolean) value).booleanValue());
      }
    }
    this.fireTableCellUpdated(row, col);
  }

  /**
   * Clicks the row cell's checkbox so its own action listeners run, then updates the list to
   * match. Unchecking an UploadListItem removes it from the tree and swaps the row for a CachedFile
   * that keeps its thumbnail. Checking a CachedFile queues it for adding, and unchecking one
   * removes the list item with the same absolute path.
   */
  protected final void setRowChecked(int row, boolean value) {
    ThumbnailCell cell = null;
    if (rowObjects[row] instanceof UploadListItem) {
      cell = ((UploadListItem) rowObjects[row]).getCell();
    }
    if (rowObjects[row] instanceof CachedFile) {
      cell = ((CachedFile) rowObjects[row]).getCell();
    }
    if (cell != null) {
      // Nothing happens when the checkbox already shows the requested state, which prevents a
      // double toggle.
      if (cell.checkBox.isSelected() != value) {
        // fire the action listener of the ThumbnailCell
        cell.checkBox.doClick();
        if (rowObjects[row] instanceof UploadListItem) {
          UploadListItem selectedItem = (UploadListItem) rowObjects[row];
          if (!cell.checkBox.isSelected()) {
            cell.setUploadMode(false);
            FileTreeNode itemNode = Manager.getInstance(instanceId).getFileListPanel().findNodeByItem(Manager.getInstance(instanceId)
                .getFileListPanel().getRootNode(), selectedItem);
            if (itemNode != null)
              Manager.getInstance(instanceId).getFileListPanel().removeNode(itemNode, false);
            // Any crop is reset before the item leaves the list.
            if (cell.isCropMode()) {
              selectedItem.resetCrop();
            }
            // The replacement row shows the same thumbnail, now read-only, and keeps the selected
            // flag.
            CachedFile cachedFile = new CachedFile(selectedItem.getUrl2());
            // inject the item
            cachedFile.setCell(selectedItem.getCell());
            cachedFile.getCell().allowEdit = false;
            cachedFile.checked = selectedItem.checked;
            cachedFile.getCell().setEditable(
                (cachedFile.getCell().isEditable()));
            // replace the UploadListItem
            rowObjects[row] = cachedFile;
          }
        } else if (rowObjects[row] instanceof CachedFile) {
          // add the file to upload
          if (cell.checkBox.isSelected()) {
            // Checking a plain file hands it to AddFilesThread for this instance. The row itself
            // stays a CachedFile.
            new AddFilesThread(instanceId, new File[] { (File) rowObjects[row] }, null, false);
          } else {
            // or remove it
            UploadListItem listItem = Manager.getInstance(instanceId).getFileListPanel()
                .findItemByUrl(
                    ((File) rowObjects[row]).getAbsolutePath());
            // When no list item has that path, nothing is removed.
            if (listItem != null) {
              Manager.getInstance(instanceId).getFileListPanel().removeNode(
                  Manager.getInstance(instanceId).getFileListPanel().findNodeByItem(Manager.getInstance(instanceId)
                      .getFileListPanel().getRootNode(), listItem), false);
            }
          }
        }
      }
    }
  }

}
