/*
 * Handles mouse input on a thumbnail JList whose elements may be UploadListItem, CachedFile,
 * ImageItem or LinkLabel entries. Single clicks are turned into cell-local coordinates and routed
 * either to a cell's edit buttons (rotate, crop on/off) or to its checkbox. Unchecking an upload
 * item takes it out of the file tree and puts a CachedFile in its list slot, while checking a
 * CachedFile starts an AddFilesThread for it. Press, drag and release together draw or move a crop
 * rectangle: mousePressed records the item index and origin, mouseDragged reshapes the rectangle
 * only while the pointer stays on that same index, and mouseReleased ends the gesture and
 * recomputes the crop offset. Mouse movement tracks the hovered index to show or hide edit panels
 * and to forward enter and exit events to LinkLabel entries, with every setting read from the
 * Manager instance chosen by the key given at construction.
 */
package com.seldator.JavaPowUpload;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;

import javax.swing.DefaultListModel;
import javax.swing.JList;

/**
 * One handler serves both listener roles for a single list, and its fields carry press, drag and
 * hover state between separate callbacks, so crop dragging depends on it being registered as both
 * mouse and mouse-motion listener on that list.
 */
public class CellEditMouseHandler implements MouseListener, MouseMotionListener {

  /**
   * The handlers act only on events whose source is this list.
   */
  private JList list;                 // our list
  /**
   * Passed to Manager.getInstance on every lookup, so all settings, panels and tree views used
   * here belong to that one manager instance.
   */
  private String managerKey;          // manager's key

  /**
   * Index of the item where a crop press began; mouseDragged acts only while the pointer stays
   * over this index, and a release that ends a move or a new selection sets it back to -1.
   */
  private int pressedIndex = -1;      // current active item nr

  /**
   * Held in cell-local coordinates (event point minus the cell's top-left); while moving a
   * rectangle it is replaced on each drag event so shifts are incremental, while for a new
   * selection it stays the fixed corner.
   */
  private Point dragOrigin;           // mouse origin while dragging (crop mode)

  private boolean handlingClick = false;

  protected CellEditMouseHandler(String managerKey, JList list) {

    this.managerKey = managerKey;
    this.list = list;

  }

  /**
   * Last index seen by mouseMoved, which can be -1; comparing it with the current index is how a
   * change of hovered item is detected.
   */
  private int hoverIndex = -1;        // hovered item nr

  /**
   * Forgets the hovered item so the next mouseMoved treats whatever is under the pointer as newly
   * entered.
   */
  public void resetHoverIndex() {
    this.hoverIndex = -1;
  }

  /**
   * Two passes run per click: the first handles a button-1 click on the item under the pointer,
   * the second runs only for a click count of two or more and works on the selected index rather
   * than the pointer position.
   */
  public void mouseClicked(MouseEvent evnt) {

    if (list != null) {
      if (evnt.getSource().equals(list) && evnt.getButton() == MouseEvent.BUTTON1) {

        // Swing returns the nearest cell, or -1 for an empty model, so a click in blank space
        // below the last item can still map to that item.
        int index = list.locationToIndex(evnt.getPoint());

        // Other element types, such as LinkLabel, go to the else branch that forwards the click to
        // the component's own listener.
        if (index >= 0 && (list.getModel().getElementAt(index) instanceof UploadListItem || list.getModel().getElementAt(index) instanceof CachedFile)) {

          // translate coordinates to item coords
          Point p = new Point((int) (evnt.getPoint().getX() - list.indexToLocation(index).getX()), (int) (evnt.getPoint().getY() - list.indexToLocation(index).getY()));

          if (list.getModel().getElementAt(index) instanceof UploadListItem || list.getModel().getElementAt(index) instanceof CachedFile) {

            UploadListItem item = null;
            ImageItem imageItem = null;

            // Only image items have rotate and crop buttons. For other items imageItem stays null and
            // only the checkbox is handled.
            if (list.getModel().getElementAt(index) instanceof ImageItem) {
              imageItem = (ImageItem) list.getModel().getElementAt(index);
            }

            ThumbnailCell cell = null;

            // True only for UploadListItem entries; the uncheck and tree-sync logic below needs a
            // real upload item, while CachedFile entries take the later branch.
            boolean uploadItem = false;

            if (list.getModel().getElementAt(index) instanceof UploadListItem) {

              item = (UploadListItem) list.getModel().getElementAt(index);

              cell = item.getCell();
              uploadItem = true;
            } else {
              cell = ((CachedFile) list.getModel().getElementAt(index)).getCell();
            }

            // handling click on the edit buttons
            handlingClick = true;

            if (imageItem != null) {
              // Edit buttons respond only when the edit panel setting is on and the cell is
              // editable; getButtonAt codes 1 to 4 are handled here, 10 is the checkbox, and other
              // codes do nothing in this switch.
              if (Manager.getInstance(managerKey).getParamBool("Common.DetailsArea.Thumbnails.Cell.ShowEditPanel") && imageItem.getCell().isEditable()) {

                switch (imageItem.getCell().getButtonAt(p)) {
                  case 1: {   // rotate left
                    imageItem.rotate(-90, list, index);
                    //-- refresh the list
                    list.updateUI();
                    break;
                  }
                  case 2: {   // rotate right
                    imageItem.rotate(90, list, index);
                    //-- refresh the list
                    list.updateUI();
                    break;
                  }
                  case 3: {   // crop mode on
                    // Crop mode starts only when it is off and getCellBounds gives a non-empty
                    // area; the offset is set up first and applyCrop then replaces any previous
                    // crop.
                    if (!imageItem.getCell().isCropMode() && imageItem.getCellBounds() != null && imageItem.getCellBounds().height > 0 && imageItem.getCellBounds().width > 0) {
                      imageItem.getCell().computeCropOffset();  // setup crop offset
                      imageItem.applyCrop();        // update the crop (clear the previous crop)
                      //-- refresh the list
                      list.updateUI();
                    }
                    break;
                  }
                  case 4: {   // crop mode off
                    if (imageItem.getCell().isCropMode()) {
                      // disable crop mode
                      imageItem.resetCrop();
                      // The return value is discarded; the call is kept for the recalculation it
                      // performs, as after the switch.
                      imageItem.getCellBounds();
                      //-- refresh the list
                      list.updateUI();
                    }
                    break;
                  }
                }

                // force reseting of crop rectangle
                imageItem.getCell().cropRect = null;
                imageItem.getCellBounds();  // recalc crop rectangle
                // Reached for any click on an image item with the edit panel active, even one that
                // hits no button, so the cleared crop rectangle is repainted away.
                list.repaint(list.getCellBounds(index, index));

              }
            }

            // checkbox button
            if (cell.getButtonAt(p) == 10) {
              // doClick toggles the box before the tests below, so isSelected already shows the
              // new state: false means the user has just unchecked the item.
              cell.checkBox.doClick();

              // True only for the main list while its active view is not view 0; when false, an
              // unchecked upload item is converted below whatever its tree membership.
              boolean checkPopup = list.equals(Manager.getInstance(managerKey).getList()) && Manager.getInstance(managerKey).getActiveView() != 0;

              // Items whose node action is download are left unchanged in the list.
              if (uploadItem && item != null && ! item.getNode().getAction().equalsIgnoreCase("download")) {
                // The item becomes a CachedFile when the cell is in upload mode, the item has no
                // node in the file tree, or checkPopup is false; otherwise the new check state is
                // pushed to its tree node.
                if (cell.isUploadMode() || Manager.getInstance(managerKey).getFileListPanel().findNodeByItem(Manager.getInstance(managerKey).getFileListPanel().getRootNode(), item) == null || ! checkPopup) {
                  if (cell.checkBox.isSelected() == false) {

                    //change uploaditem to cachedfile
                    cell.setUploadMode(false);
                    ListAreaPanel panel = Manager.getInstance(managerKey).getFileListPanel();

                    // node that needs update
                    boolean updateParentFromDropTarget = false;
                    // The parent must be read before removeNode detaches the node. It stays null
                    // when findNodeByItem finds no node for the item.
                    FileTreeNode itemNode = panel.findNodeByItem(panel.getRootNode(), item);
                    FileTreeNode removeFromParent = itemNode == null ? null : (FileTreeNode) itemNode.getParent();
                    // Comparing the drop target with the old parent lets the folder shown as drop
                    // target be refreshed once the node is gone.
                    if (panel.getDropTarget(false).equals(removeFromParent)) {
                      updateParentFromDropTarget = true;
                    }

                    if (itemNode != null) {
                      panel.removeNode(itemNode, true);
                    }

                    if (cell.isCropMode()) {
                      item.resetCrop();
                    }
                    // The replacement keeps the path from getUrl2, the source icon and the file
                    // name, but its cell has edit disabled and its checked flag copies the item's
                    // allowEdit value.
                    CachedFile cachedF = new CachedFile(item.getUrl2());
                    cachedF.setCell(new ThumbnailCell(managerKey, item.getCell().getSourceIcon(), item.getFilename(), item.allowEdit, true, false));
                    cachedF.getCell().allowEdit = false;

                    cachedF.checked = item.allowEdit;
                    cachedF.getCell().setEditable(cachedF.getCell().isEditable());
                    ((DefaultListModel) list.getModel()).set(index, cachedF);
                    // The refresh happens only when the removed node's parent was the drop target.
                    if (updateParentFromDropTarget && removeFromParent != null) {
                      AppUtils.refreshFolder(managerKey, removeFromParent);
                    }

                  }
                } else {
                  // file item in a tree
                  Manager.getInstance(managerKey).getFileListPanel().findNodeByItem(Manager.getInstance(managerKey).getFileListPanel().getRootNode(), item).applyCheckState(managerKey, item.getCell().checkBox.isSelected(), true);
                }
              }

              // The model is read again here, so after the replacement above this branch also runs
              // for the new CachedFile, whose box is still unchecked.
              if (list.getModel().getElementAt(index) instanceof CachedFile) {


                // Checking starts an AddFilesThread for the single file; unchecking looks the
                // upload item up by absolute path and removes its tree node only when one is
                // found.
                if (cell.checkBox.isSelected()) {
                  // new node
                  File[] files = {(File) list.getModel().getElementAt(index)};
                  new AddFilesThread(managerKey, files, null, true);
                } else {
                  // find item with this filename and remove it
                  UploadListItem ulitem = Manager.getInstance(managerKey).getFileListPanel().findItemByUrl(((File) list.getModel().getElementAt(index)).getAbsolutePath());
                  if (ulitem != null) {
                    Manager.getInstance(managerKey).getFileListPanel().removeNode(Manager.getInstance(managerKey).getFileListPanel().findNodeByItem(Manager.getInstance(managerKey).getFileListPanel().getRootNode(), ulitem), true);

                  }
                }

              }
              list.repaint(list.getCellBounds(index, index));
            }
          }

        } else {
          // check if item is instance of embedded component
          if (index >= 0 && list.getModel().getElementAt(index) instanceof LinkLabel) {
            // allow multiple clicking handling on custom component
            LinkLabel cItem = (LinkLabel) list.getModel().getElementAt(index);
            // Only the first registered mouse listener gets the click, and the list cursor is then
            // reset to the default.
            if (cItem != null && cItem.getMouseListeners().length > 0) {
              // notify component's mouse listener
              cItem.getMouseListeners()[0].mouseClicked(evnt);
              Cursor pre = list.getCursor();
              list.setCursor(Cursor.getDefaultCursor());
            }
          }
        }
      }
    }

    // Uses the list selection rather than the pointer position, so it acts on whichever item is
    // selected when the event arrives.
    if (evnt.getSource().equals(list) && evnt.getButton() == MouseEvent.BUTTON1 && evnt.getClickCount() >= 2) {

      if (list.getSelectedIndex() >= 0) {

        Object anItem = null;

        anItem = list.getModel().getElementAt(list.getSelectedIndex());

        // Double click on the list that belongs to the active tab (tab 0 is the main list, tab 1
        // the second list). Only an UploadListItem selection is handled here.
        if (Manager.getInstance(managerKey).getActiveTabIndex() == 0 && list.equals(Manager.getInstance(managerKey).getList()) || Manager.getInstance(managerKey).getActiveTabIndex() == 1 && list.equals(Manager.getInstance(managerKey).getBottomList())) {

          // Any other element type in the active tab's list ends the handler here.
          if (!(anItem instanceof UploadListItem)) {
            return;
          }

          Logger.info("Double click on listitm : removeonCheck" + ((UploadListItem) anItem).getCell().isUploadMode());

          UploadListItem item = (UploadListItem) anItem;

          //translate coordinates to item coords
          int index = list.locationToIndex(evnt.getPoint());
          // Local coordinates come from the item under the pointer, as in the single-click pass,
          // so a double click on an edit button or the checkbox is ignored below.
          Point p = new Point((int) (evnt.getPoint().getX() - list.indexToLocation(index).getX()), (int) (evnt.getPoint().getY() - list.indexToLocation(index).getY()));

          // not over any edit panel button
          if (item.getCell().getButtonAt(p) < 0) {
            // A title of [..] is replaced by the file name and the bottom row rebuilt before any
            // selection.
            if (item.getCell().getTitle().equalsIgnoreCase("[..]")) {
              item.getCell().setTitle(item.getFilename());
              item.getCell().rebuildBottomRow(true);
            }
            // A file item opens its details only when ShowDetailsOnDoubleClick is set.
            if (! item.isFile() || (item.isFile() && Manager.getInstance(managerKey).getParamBool("Common.DetailsArea.Thumbnails.ShowDetailsOnDoubleClick"))) {
              Manager.getInstance(managerKey).getFileListPanel().selectItem(item, "list");
            }
            // The tree scrolls to its first selected path when there is one; this runs even when
            // the selectItem call above was skipped.
            if (Manager.getInstance(managerKey).getFileListPanel().getTree().getSelectionPaths() != null && Manager.getInstance(managerKey).getFileListPanel().getTree().getSelectionPaths()[0] != null) {
              Manager.getInstance(managerKey).getFileListPanel().getTree().scrollPathToVisible(Manager.getInstance(managerKey).getFileListPanel().getTree().getSelectionPaths()[0]);

            }

          }

        } // from list
        else {
          // Other lists, while tab 0 is not active, pass folders to the tree view: a File that is
          // not a regular file, or an upload-mode UploadListItem that is not a file, turned into a
          // File from getUrl2.
          if (Manager.getInstance(managerKey).getActiveTabIndex() != 0 && ! list.equals(Manager.getInstance(managerKey).getBottomList())) {
            if (Manager.getInstance(managerKey).getTreeView() != null) {
              anItem = list.getModel().getElementAt(list.getSelectedIndex());
              if (anItem instanceof File) {
                if (! ((File) anItem).isFile()) {
                  Manager.getInstance(managerKey).getTreeView().handleFile(anItem);
                }
              }
              if (anItem instanceof UploadListItem) {
                if (list.getModel().getSize() >= 1) {

                  if (((UploadListItem) anItem).getCell().isUploadMode() && ! ((UploadListItem) anItem).isFile()) {
                    Manager.getInstance(managerKey).getTreeView().handleFile(new File(((UploadListItem) anItem).getUrl2()));
                  }
                }
              }
            }
          } else {
            ListAreaPanel area = Manager.getInstance(managerKey).getFileListPanel();
            // Double clicks with tab 0 active or on the bottom list compare the selection with the
            // user object of the current drop target.
            Object target = area.getDropTarget(true).getUserObject();

            anItem = list.getModel().getElementAt(list.getSelectedIndex());

            // A double click on the current drop target item marks it highlighted and selects its parent
            // folder.
            if (target instanceof UploadListItem && target.equals(anItem)) {
              UploadListItem targetItem = (UploadListItem) target;
              targetItem.highlighted = true;

              // The parent of the drop target node becomes the selection in the list view.
              area.selectNode((FileTreeNode) area.getDropTarget(true).getParent(), "list");

            }
          }
        }

      }
    }
  }

  /**
   * Delegates with the index under the event point.
   */
  public ThumbnailCell getEditPanelAt(MouseEvent evnt) {
    return getEditPanelAt(list.locationToIndex(evnt.getPoint()));
  }

  /**
   * Returns the cell of an UploadListItem or CachedFile at the index, or null for any other
   * element; mouseMoved checks for that null before using it.
   */
  public ThumbnailCell getEditPanelAt(int index) {
    ThumbnailCell cell = null;
    if (list.getModel().getElementAt(index) instanceof UploadListItem) {
      cell = ((UploadListItem) list.getModel().getElementAt(index)).getCell();
    } else if (list.getModel().getElementAt(index) instanceof CachedFile) {
      cell = ((CachedFile) list.getModel().getElementAt(index)).getCell();
    }
    return cell;
  }

  public void mouseEntered(MouseEvent evnt) {
  }

  public void mouseExited(MouseEvent evnt) {
  }

  /**
   * Starts a crop gesture only for UploadListItem entries in an editable cell that is not in crop
   * mode, and only when the press lies within the cell's preferred size measured from its
   * top-left.
   */
  public void mousePressed(MouseEvent evnt) {

    if (list != null) {
      if (evnt.getSource().equals(list) && Manager.getInstance(managerKey).getParamBool("Common.DetailsArea.Thumbnails.Cell.ShowEditPanel") && evnt.getButton() == MouseEvent.BUTTON1) {
        int index = list.locationToIndex(evnt.getPoint());
        // check if mouse is over edit panel

        if (index >= 0 && list.getModel().getElementAt(index) instanceof UploadListItem) {
          Point locPoint = list.indexToLocation(index);

          ThumbnailCell cell = getEditPanelAt(evnt);
          if (cell.isEditable()) {

            if (!cell.isCropMode()) {
              if (evnt.getX() - locPoint.getX() < cell.getPreferredSize().getWidth() && evnt.getY() - locPoint.getY() < cell.getPreferredSize().getHeight()) {
                // The point must be strictly below the cell's top edge.
                if (evnt.getY() > locPoint.getY()) {
                  // temporarily disable panel activity

                  cell.deactivate();


                  // The origin is stored in cell-local coordinates, the same space as cropRect, so
                  // the contains test below and the drag maths compare like with like.
                  dragOrigin = new Point((int) (evnt.getX() - locPoint.getX()), (int) (evnt.getY() - locPoint.getY()));
                  pressedIndex = index;

                  // if in crop area show move cursor
                  if (cell.cropRect != null && cell.cropRect.contains(dragOrigin)) {
                    // A press inside an existing crop rectangle moves it with a move cursor; a
                    // press anywhere else starts a new rectangle and turns on the size display.
                    cropDragging = true;
                    Manager.getInstance(managerKey).setCursor(new Cursor(Cursor.MOVE_CURSOR));
                  } else {
                    cropDragging = false;
                    cell.showCropSize = true;
                  }

                }
              }
            }
          }


        }
      }

    }
  }

  /**
   * Reactivates the cell and ends whichever gesture was running, using the item under the release
   * point, which can differ from where the press began.
   */
  public void mouseReleased(MouseEvent evnt) {
    if (list != null) {
      if (evnt.getSource().equals(list) && Manager.getInstance(managerKey).getParamBool("Common.DetailsArea.Thumbnails.Cell.ShowEditPanel") && evnt.getButton() == MouseEvent.BUTTON1) {

        int index = list.locationToIndex(evnt.getPoint());
        if (index >= 0 && list.getModel().getElementAt(index) instanceof UploadListItem) {
          ThumbnailCell cell = getEditPanelAt(evnt);

          // reactivate panel
          cell.activate();

          // A move ends by recomputing the crop offset from the shifted rectangle and restoring
          // the default cursor on the manager.
          if (cropDragging) {
            cropDragging = false;
            pressedIndex = -1;
            cell.computeCropOffset();
            list.repaint(list.getCellBounds(index, index));
            Manager.getInstance(managerKey).setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
          }
          if (cell.isEditable()) {

            if (!cell.isCropMode()) {
              // showCropSize marks a new-selection drag begun in mousePressed.
              if (cell.showCropSize) {
                cell.showCropSize = false;
                pressedIndex = -1;
                cell.computeCropOffset();
                list.repaint(list.getCellBounds(index, index));
              }
            }
          }
        }
      }
    }
  }
  /**
   * True between a press inside an existing crop rectangle and the next release; mouseDragged then
   * shifts the rectangle instead of drawing a new one.
   */
  private boolean cropDragging = false;

  /**
   * Detects a change of hovered item by comparing with hoverIndex, updates panels and LinkLabel
   * enter/exit, and stores the new index last so every test above still sees the previous one.
   */
  public void mouseMoved(MouseEvent evnt) {
    if (list != null) {
      if (evnt.getSource().equals(list)) {
        int index = list.locationToIndex(evnt.getPoint());

        // With HideForInactive set, only the hovered item's edit panel is shown: the previous one
        // is hidden and repainted, the new one shown.
        if (hoverIndex != index && Manager.getInstance(managerKey).getParamBool("Common.DetailsArea.Thumbnails.Cell.EditPanel.HideForInactive")) {
          // The size check guards against a hoverIndex left over from a longer model.
          if (hoverIndex >= 0 && list.getModel().getSize() > hoverIndex) {
            // hide edit panel for previous item
            if (getEditPanelAt(hoverIndex) != null)
            {
              getEditPanelAt(hoverIndex).hideEditPanel(list, hoverIndex);
            }
            list.repaint(list.getCellBounds(hoverIndex, hoverIndex));
          }
          if (index >= 0 && list.getModel().getSize() > index) {
            if (getEditPanelAt(index) != null)
            {
              getEditPanelAt(index).showEditPanel(list, index);
            }
          }
        }

        // send event for previous tmp item
        if (hoverIndex >= 0 && list.getModel().getSize() > hoverIndex && list.getModel().getElementAt(hoverIndex) != null && !(list.getModel().getElementAt(index) instanceof LinkLabel)) {
          // Leaving a LinkLabel for another kind of item sends mouseExited to its first listener
          // and restores the default cursor.
          if (list.getModel().getElementAt(hoverIndex) instanceof LinkLabel) {
            LinkLabel cItem = (LinkLabel) list.getModel().getElementAt(hoverIndex);
            if (cItem != null && cItem.getMouseListeners().length > 0) {
              // notify component's mouse listener
              cItem.getMouseListeners()[0].mouseExited(evnt);
              Cursor pre = list.getCursor();
              list.setCursor(Cursor.getDefaultCursor());
              list.updateUI();
            }

          }
        }

        // Hovering an UploadListItem repaints its cell on every move while the edit panel setting
        // is on.
        if (index >= 0 && list.getModel().getElementAt(index) instanceof UploadListItem) {
          if (Manager.getInstance(managerKey).getParamBool("Common.DetailsArea.Thumbnails.Cell.ShowEditPanel")) {
            if (list.getModel().getElementAt(index) instanceof UploadListItem) {
              list.repaint(list.getCellBounds(index, index));
            }
          }
        } else if (hoverIndex >= 0 && list.getModel().getSize() > hoverIndex && list.getModel().getElementAt(hoverIndex) != null && list.getModel().getElementAt(index) instanceof LinkLabel && !(list.getModel().getElementAt(hoverIndex) instanceof LinkLabel)) {

          // Entering a LinkLabel from another kind of item sends mouseEntered to its first
          // listener and switches to a hand cursor; this needs a valid previous hoverIndex.
          LinkLabel cItem = (LinkLabel) list.getModel().getElementAt(index);
          if (cItem != null && cItem.getMouseListeners().length > 0) {
            // notify component's mouse listener
            cItem.getMouseListeners()[0].mouseEntered(evnt);
            Cursor pre = list.getCursor();

            list.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            list.updateUI();
          }


        }


        hoverIndex = index;

      }
    }
  }

  /**
   * Acts only on an ImageItem at the index where the press began; dragging onto another item
   * pauses updates until the pointer returns.
   */
  public void mouseDragged(MouseEvent evnt) {
    if (list != null) {
      if (evnt.getSource().equals(list) && Manager.getInstance(managerKey).getParamBool("Common.DetailsArea.Thumbnails.Cell.ShowEditPanel")) {
        int index = list.locationToIndex(evnt.getPoint());

        if (index >= 0 && index == pressedIndex && list.getModel().getElementAt(index) instanceof ImageItem) {

          Point locPoint = list.indexToLocation(index);
          ImageItem item = (ImageItem) list.getModel().getElementAt(index);

          // moving crop rectangle
          if (cropDragging) {
            // The shift is measured from the previous drag point, then dragOrigin moves to the
            // current point. Example: origin (40,30) and pointer now at local (45,28) give a shift
            // of (5,-2), and the next shift starts from (45,28).
            int shiftX = (int) (evnt.getX() - locPoint.getX() - dragOrigin.getX());
            int shiftY = (int) (evnt.getY() - locPoint.getY() - dragOrigin.getY());

            dragOrigin = new Point((int) (evnt.getX() - locPoint.getX()), (int) (evnt.getY() - locPoint.getY()));

            // cropDragging became true only after a press inside a non-null cropRect, which this
            // shift then moves.
            item.getCell().cropRect.x = item.getCell().cropRect.x + shiftX;
            item.getCell().cropRect.y = item.getCell().cropRect.y + shiftY;
            // selectionSize is refreshed after every change to cropRect so the shown size follows
            // the rectangle.
            item.getCell().selectionSize = item.getScaledCropRect();
            list.repaint(list.getCellBounds(index, index));

          } else {
            if (item.getCell().isEditable()) {

              if (!item.getCell().isCropMode()) {
                if (evnt.getX() - locPoint.getX() < item.getCell().getPreferredSize().getWidth() && evnt.getY() - locPoint.getY() < item.getCell().getPreferredSize().getHeight()) {
                  if (evnt.getY() > locPoint.getY()) {

                    // dx and dy run from the fixed press corner to the current point and may be
                    // negative.
                    int dx = (int) (evnt.getX() - locPoint.getX() - dragOrigin.getX());
                    int dy = (int) (evnt.getY() - locPoint.getY() - dragOrigin.getY());


                    // Any KeepAspectRatio value other than NO constrains the shape: ORIGINAL uses
                    // the item's selection size, other values the configured upload thumbnail
                    // size.
                    if (!Manager.getInstance(managerKey).getParam("Common.DetailsArea.Thumbnails.Cell.CropRect.KeepAspectRatio").equalsIgnoreCase("NO")) {
                      // crop with constant ratio

                      // compute aspect ratio
                      int virtualHeight = (int) Manager.getInstance(managerKey).getParamLong("Upload.Thumbnails.Height");
                      int virtualWidth = (int) Manager.getInstance(managerKey).getParamLong("Upload.Thumbnails.Width");

                      if (Manager.getInstance(managerKey).getParam("Common.DetailsArea.Thumbnails.Cell.CropRect.KeepAspectRatio").equalsIgnoreCase("ORIGINAL")) {
                        // use original image ratio
                        virtualHeight = item.selection.height;
                        virtualWidth = item.selection.width;
                      }

                      // The ratio works on magnitudes and the signs of dx and dy are applied again
                      // afterwards, so the box still grows toward the pointer.
                      double ratio = (double) virtualWidth / (double) virtualHeight;
                      double ratio2 = 0;
                      int newDy = dy;
                      int newDx = dx;

                      // Example at 200x100 (ratio 2): dx=50 gives newDy=25. If 25 is more than the
                      // dragged dy, newDx is worked out again from the dragged dy, so the box follows the
                      // smaller side.
                      if (ratio >= 1) {
                        // wider than taller (or equal) use x as  virtual size

                        newDy = (int) (virtualHeight * ((double) Math.abs(newDx) / (double) virtualWidth)) * (dy < 0 ? -1 : 1);

                      }
                      // Below ratio 1 the height always drives: at 100x200 (ratio 0.5), dx=10 and
                      // dy=-60 give newDy=-60 and newDx=(int)(100*60/200)=30.
                      if (Math.abs(newDy) > Math.abs(dy) || ratio < 1) // computed y exceeds the dragged y
                      {
                        // taller than wider, use y as virtualSize

                        newDy = dy;
                        newDx = (int) (virtualWidth * ((double) Math.abs(newDy) / (double) virtualHeight)) * (dx < 0 ? -1 : 1);
                      }
                      dy = newDy;
                      dx = newDx;

                      // take care of right angles
                      if (item.rotateAngle == 90 || item.rotateAngle == 270) {
                        // swap
                        int swpX = dy;
                        // For a 90 or 270 degree rotation the constrained dx and dy trade places,
                        // applying the ratio to swapped axes.
                        dy = dx;
                        dx = swpX;
                      }

                    }
                    // The four sign cases build a rectangle with non-negative width and height
                    // that has the press point as one corner. Example: origin (50,40), dx=-20,
                    // dy=10 give Rectangle(30,40,20,10).
                    if (dx < 0 && dy < 0) {
                      // selection up and to the left
                      item.getCell().cropRect = new Rectangle((int) dragOrigin.getX() + dx, (int) dragOrigin.getY() + dy, (-dx), (-dy));
                    }
                    if (dx < 0 && dy >= 0) {
                      // selection down and to the left
                      item.getCell().cropRect = new Rectangle((int) dragOrigin.getX() + dx, (int) dragOrigin.getY(), (-dx), dy);
                    }
                    if (dx >= 0 && dy < 0) {
                      // selection up and to the right
                      item.getCell().cropRect = new Rectangle((int) dragOrigin.getX(), (int) dragOrigin.getY() + dy, dx, (-dy));
                    }
                    if (dx >= 0 && dy >= 0) {
                      // selection down and to the right
                      item.getCell().cropRect = new Rectangle((int) dragOrigin.getX(), (int) dragOrigin.getY(), dx, dy);
                    }
                    item.getCell().selectionSize = item.getScaledCropRect();
                    list.repaint(list.getCellBounds(index, index));
                  }
                }
              }
            }
          }
        }
      }
    }
  }
}
