/*
 * Handles mouse input on the JList of file previews for one Manager instance. Single clicks act on
 * hit regions inside a cell: edit buttons rotate or crop a CropRotateImage, and the checkbox
 * region adds the file to or removes it from the upload tree. Double-clicks open items or parent
 * nodes, or move the file tree to folders. Press, drag and release share pressedIndex, dragOffset
 * and dragging to move an existing crop rectangle or draw a new one, but only while the edit panel
 * option is on. Mouse movement updates hoverIndex and sends enter and exit events by hand to the
 * first listener of LinkLabel entries.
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

/** Listener for MouseEvents from the JList containing the file previews */
public final class ListMouseHandler implements MouseListener, MouseMotionListener { 
    private JList list;
    private String instanceId;
    /**
     * Cell index where a crop press began, or -1. mouseDragged acts only while the pointer stays
     * on this cell.
     */
    private int pressedIndex = -1;
    /**
     * Pointer position relative to the pressed cell's origin. It is the fixed anchor while a new
     * crop rect is drawn and the last position while a rect is moved.
     */
    private Point dragOffset;
    /**
     * True when the press landed inside the existing crop rect, so drags move that rect instead of
     * drawing a new one.
     */
    private boolean dragging = false;
	/**
	 * Index under the pointer at the previous mouseMoved call, used to detect entering and leaving
	 * a LinkLabel.
	 */
	private int hoverIndex = 0;
    protected ListMouseHandler(String instanceId, JList list) {
        this.instanceId = instanceId;
	this.list = list;
    }
    
    public final void mouseClicked(MouseEvent e) {
        if (this.list != null && e.getSource().equals(this.list) && e.getButton() == MouseEvent.BUTTON1) {
            int index = this.list.locationToIndex(e.getPoint());
            Point localPos = null;
            if (index >= 0 && (this.list.getModel().getElementAt(index) instanceof UploadListItem || this.list.getModel().getElementAt(index) instanceof ThumbFile)) {
                // Click position relative to the cell origin. For example, a click at (130, 45) on
                // a cell drawn at (100, 20) gives (30, 25), and the hit regions are tested against
                // this point.
                localPos = new Point((int)(e.getPoint().getX()-this.list.indexToLocation(index).getX()), (int)(e.getPoint().getY()-this.list.indexToLocation(index).getY()));
            }
            if (index >= 0 && (this.list.getModel().getElementAt(index) instanceof UploadListItem || this.list.getModel().getElementAt(index) instanceof ThumbFile)) {
                UploadListItem item = null;
        		CropRotateImage ciItem = null;
        		// ciItem is set only for CropRotateImage entries, so only those get the rotate and
        		// crop buttons.
        		if (this.list.getModel().getElementAt(index) instanceof CropRotateImage) ciItem = (CropRotateImage)this.list.getModel().getElementAt(index);
                ThumbnailCell cell;
        		boolean uploadable = false;
                if (this.list.getModel().getElementAt(index) instanceof UploadListItem) {
                    item = (UploadListItem)this.list.getModel().getElementAt(index);
                    cell = item.cell;
		    		uploadable = true;
                } else {
                    // For a ThumbFile the cell comes from getItem and uploadable stays false, so
                    // the tree update below is skipped.
                    cell = ((ThumbFile)this.list.getModel().getElementAt(index)).getItem();
                }
                // rotate and crop buttons of the edit panel
				if (ciItem != null && Manager.getInstance(this.instanceId).getParamBool("Common.DetailsArea.Thumbnails.Cell.ShowEditPanel")) {
		    		if (ciItem.cell.isRotatable()) {
			    		// Region 1 rotates by -90 degrees and region 2 by 90. Region 3 applies the
			    		// crop when none is applied and the cell bounds are non-empty, and region
			    		// 4 removes an applied crop. Any other region changes nothing.
			    		switch (ciItem.cell.getHitRegion(localPos)) {
				    		case 1:
								ciItem.rotate(-90);
								this.list.updateUI();
								break;
							case 2:
								ciItem.rotate(90);
								this.list.updateUI();
								break;
							case 3:
								if (!ciItem.cell.isCropped() && ciItem.getCellBounds() != null && ciItem.getCellBounds().height > 0 && ciItem.getCellBounds().width > 0) {
									ciItem.cell.updateCropRect();
									ciItem.applyCrop();
									this.list.updateUI();
								}
								break;
							case 4:
								if (ciItem.cell.isCropped()) {
									ciItem.resetCrop();
									this.list.updateUI();
								}
								break;
							default:
								break;
			    		}
			    		// The crop rect being drawn is dropped after every click on a rotatable
			    		// cell, whichever region was hit.
			    		ciItem.cell.cropRect = null;
						this.list.repaint(this.list.getCellBounds(index, index));
		    		}
				}
                // Region 10 is the checkbox. doClick toggles it first, so the checks below see its
                // new state.
                if (cell.getHitRegion(localPos) == 10) {
                    cell.checkBox.doClick();
		    		if (uploadable && item != null && !item.getEntry().getType().equalsIgnoreCase("download")) {
                        // A non-highlighted item that has a tree node gets that node checked or
                        // unchecked to match the checkbox.
                        if (!cell.highlighted && Manager.getInstance(instanceId).getListArea().findNode(Manager.getInstance(instanceId).getListArea().getRootNode(), item) != null) {
                            CheckTreeNode entry = Manager.getInstance(instanceId).getListArea().findNode(Manager.getInstance(instanceId).getListArea().getRootNode(), item);
                            entry.updateCheck(instanceId, item.cell.checkBox.isSelected(), true);
                        }else if (!cell.checkBox.isSelected()) {
    	    				cell.highlighted = false;
    				Manager.getInstance(this.instanceId).getListArea().setNodeChecked(Manager.getInstance(instanceId).getListArea().findNode(Manager.getInstance(instanceId).getListArea().getRootNode(), item), false);
    	    				if (cell.isCropped()) item.resetCrop();
                            ThumbFile t = new ThumbFile(item.getFilePath());
    	    				t.setItem(item.cell);
    	    				t.getItem().editable = false;
    	    				t.selected = item.selected;
		    				t.getItem().setRotatable(t.getItem().isRotatable());
                            // replace the UploadListItem in the list with a ThumbFile
                            ((DefaultListModel)this.list.getModel()).set(index, t);
                        }
		    		}
                    // This also catches the ThumbFile just put in place. A checked ThumbFile is
                    // passed to a new AddFilesThread as its only file. For an unchecked one, the
                    // node of the item with the same absolute path is unchecked, if such an item
                    // exists.
                    if (this.list.getModel().getElementAt(index) instanceof ThumbFile) {
                        if (cell.checkBox.isSelected()) new AddFilesThread(this.instanceId, new File[]{(File)this.list.getModel().getElementAt(index)}, null, false);
                        else {
                            UploadListItem tItem = Manager.getInstance(instanceId).getListArea().findItem(((File)this.list.getModel().getElementAt(index)).getAbsolutePath());
                            if (tItem != null) {
                    				Manager.getInstance(instanceId).getListArea().setNodeChecked(Manager.getInstance(instanceId).getListArea().findNode(Manager.getInstance(instanceId).getListArea().getRootNode(), tItem), false);
                            }
                        }
                    }
                    this.list.repaint(this.list.getCellBounds(index, index));
                }
            } else if (index >= 0 && this.list.getModel().getElementAt(index) instanceof LinkLabel) {
                LinkLabel label = (LinkLabel)this.list.getModel().getElementAt(index);
                if (label != null && label.getMouseListeners().length > 0) {
                    // A click on a LinkLabel entry goes to its first mouse listener only, and the
                    // cursor is reset to the default.
                    label.getMouseListeners()[0].mouseClicked(e);
                    this.list.getCursor();
                    this.list.setCursor(Cursor.getDefaultCursor());     
                }
            }
        }
	if (e.getSource().equals(this.list) && e.getButton() == MouseEvent.BUTTON1) {
	    // This double-click handling runs after the single-click handling above, for the same
	    // event.
	    if (e.getClickCount() >= 2 && this.list.getSelectedIndex() >= 0) {
			Object selectedItem = this.list.getModel().getElementAt(this.list.getSelectedIndex());
			if (selectedItem instanceof UploadListItem && this.list.getModel().getSize() > 0 && !((UploadListItem)selectedItem).cell.highlighted) {
				// open the item when it is double-clicked outside its controls
				UploadListItem entry = ((UploadListItem)selectedItem);
				int index = this.list.locationToIndex(e.getPoint());
				Point localPos = new Point((int)(e.getPoint().getX()-this.list.indexToLocation(index).getX()), (int)(e.getPoint().getY()-this.list.indexToLocation(index).getY()));
				// A negative hit region means the double-click missed every control in the cell. A
				// [..] caption is replaced by the file name and the checkbox is shown before the
				// item is opened.
				if (entry.cell.getHitRegion(localPos) < 0) {
					if (entry.cell.getCaption().equalsIgnoreCase("[..]")) {
						entry.cell.setCaption(entry.getFilename());
						entry.cell.setCheckboxShown(true);
					}
					// After the item is opened from the list, the tree scrolls to its first
					// selected path and the method returns.
					Manager.getInstance(instanceId).getListArea().openItem(entry, "list");
					// scroll to the selected node
					Manager.getInstance(this.instanceId).getListArea().getTree().scrollPathToVisible(Manager.getInstance(this.instanceId).getListArea().getTree().getSelectionPaths()[0]);
					return;
				}
			} else { 
				// This branch covers entries that are not UploadListItems and highlighted ones.
				// With no list tabs, or on the first tab, double-clicking the entry that is the
				// tree's current node marks it enabled and opens its parent node, one level up.
				if (Manager.getInstance(this.instanceId).getListTabs() == null || (Manager.getInstance(this.instanceId).getListTabs() != null && Manager.getInstance(this.instanceId).getListTabs().getSelectedIndex() == 0)) {
					// open the parent node if the selected item is the current one
					Object activeItem = Manager.getInstance(this.instanceId).getListArea().getCurrentNode(true).getUserObject();
					Object newSelected = this.list.getModel().getElementAt(this.list.getSelectedIndex());
					if (activeItem instanceof UploadListItem && activeItem.equals(newSelected)) {
						UploadListItem entry = (UploadListItem)activeItem;
						entry.enabled = true;
						Manager.getInstance(instanceId).getListArea().openNode((CheckTreeNode)Manager.getInstance(this.instanceId).getListArea().getCurrentNode(true).getParent(), "list");
						return;
					}
				} else {
					// On any other tab, a double-clicked File that is not a regular file, or a
					// highlighted UploadListItem whose length is not yet checked, makes the file
					// tree navigate to that path.
					if (Manager.getInstance(this.instanceId).getFileTree() != null) {
                        Object fsNode = this.list.getModel().getElementAt(this.list.getSelectedIndex());                        
						if (fsNode instanceof File && !((File)fsNode).isFile()) {                            
                            Manager.getInstance(this.instanceId).getFileTree().navigateTo(fsNode);
                        }                            
                        if (fsNode instanceof UploadListItem && this.list.getModel().getSize() > 0 && ((UploadListItem)fsNode).cell.highlighted && !((UploadListItem)fsNode).isLengthChecked()) {
                            Manager.getInstance(this.instanceId).getFileTree().navigateTo(new File(((UploadListItem)fsNode).getFilePath()));
                        }
					} 
				}
		    }
	    }
	}        
    }

    public final void mouseEntered(MouseEvent arg0) {
	}
	
	public final void mouseExited(MouseEvent arg0) {
	}
	
    public final void mousePressed(MouseEvent e) {
        // Only the left button starts a crop gesture, and only while the edit panel option is on.
        // Presses on ThumbFile entries fail the instanceof check and are ignored.
        if (this.list != null && e.getSource().equals(this.list) && Manager.getInstance(instanceId).getParamBool("Common.DetailsArea.Thumbnails.Cell.ShowEditPanel") && e.getButton() == MouseEvent.BUTTON1) {
            // index of the mouse event source
            int index = this.list.locationToIndex(e.getPoint());
            if (index >= 0 && this.list.getModel().getElementAt(index) instanceof UploadListItem) {
                Point p = this.list.indexToLocation(index);
                ThumbnailCell cell;
                if (this.list.getModel().getElementAt(index) instanceof UploadListItem) {
                    UploadListItem item = (UploadListItem)this.list.getModel().getElementAt(index);
                    cell = item.cell;
                } else {
                    cell = ((ThumbFile)this.list.getModel().getElementAt(index)).getItem();
                }
                // start moving the crop rect or drawing a new one inside the image area below the buttons
                if (cell.isRotatable() && !cell.isCropped() && (e.getX()-p.getX()) < cell.getPreferredSize().getWidth() && (e.getY()-p.getY()) < cell.getPreferredSize().getHeight() && e.getY() > p.getY()+ThumbnailCell.buttonSize) {
                    // Reached only for a press inside the cell's preferred size and below the top
                    // strip of ThumbnailCell.buttonSize pixels, on a rotatable cell with no crop
                    // applied.
                    this.dragOffset = new Point((int)(e.getX()-p.getX()), (int)(e.getY()-p.getY()));
                    this.pressedIndex = index;                                        
                    // A press inside the current crop rect switches to the move cursor and
                    // returns. showCropSize then stays off, so mouseReleased takes only the
                    // dragging branch.
                    if (cell.cropRect != null && cell.cropRect.contains(this.dragOffset)) {                        
                        this.dragging = true;
                        Manager.getInstance(this.instanceId).setCursor(new Cursor(Cursor.MOVE_CURSOR));
                        return;
                    } else {                        
                        this.dragging = false;
                        cell.showCropSize = true;
                    }
                }
            }
        }        
    }
    public final void mouseReleased(MouseEvent e) {
        if (this.list != null && e.getSource().equals(this.list) && Manager.getInstance(instanceId).getParamBool("Common.DetailsArea.Thumbnails.Cell.ShowEditPanel") && e.getButton() == MouseEvent.BUTTON1) {
            // index of the mouse event source
            int index = this.list.locationToIndex(e.getPoint());
            if (index >= 0 && this.list.getModel().getElementAt(index) instanceof UploadListItem) {    
                ThumbnailCell cell;
                if (this.list.getModel().getElementAt(index) instanceof UploadListItem) {
                    UploadListItem item = (UploadListItem)this.list.getModel().getElementAt(index);
                    cell = item.cell;
                } else {
                    cell = ((ThumbFile)this.list.getModel().getElementAt(index)).getItem();
                }
                // Ends a move. Clearing pressedIndex makes later drags ignored, and updateCropRect
                // recomputes the crop from the moved rect.
                if (this.dragging) {
                    this.dragging = false;
                    this.pressedIndex = -1;
                    cell.updateCropRect();
                    this.list.repaint(this.list.getCellBounds(index, index));
                    Manager.getInstance(this.instanceId).setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                }
                // reset the marking if the mouse is released
                if (cell.isRotatable() && !cell.isCropped() && cell.showCropSize) {
                    // Ends drawing a new rect. showCropSize is true here only after a press
                    // outside an existing rect.
                    cell.showCropSize = false;
                    this.pressedIndex = -1;
                    cell.updateCropRect();
                    this.list.repaint(this.list.getCellBounds(index, index));
                }
            }                    
        }
    }
    public final void mouseMoved(MouseEvent e) {
        if (this.list != null && e.getSource().equals(this.list)) {
            int index = this.list.locationToIndex(e.getPoint());
            // send mouseExited to the previously hovered link
			if (this.hoverIndex >= 0 && this.list.getModel().getSize() > this.hoverIndex && this.list.getModel().getElementAt(this.hoverIndex) != null && !(this.list.getModel().getElementAt(index) instanceof LinkLabel) && this.list.getModel().getElementAt(this.hoverIndex) instanceof LinkLabel) {
                // Exit fires only when the pointer leaves a LinkLabel for a non-link entry, so
                // moving between two adjacent links sends neither exit nor enter.
                LinkLabel label = (LinkLabel)this.list.getModel().getElementAt(this.hoverIndex);
                if (label != null && label.getMouseListeners().length > 0) {
                    label.getMouseListeners()[0].mouseExited(e);
                    this.list.getCursor();
                    this.list.setCursor(Cursor.getDefaultCursor());
                    this.list.updateUI();
                }
			}
            if (index >= 0 && this.list.getModel().getElementAt(index) instanceof UploadListItem) {
                // Hovering an UploadListItem only repaints its own cell, and only while the edit
                // panel option is on.
                if (Manager.getInstance(this.instanceId).getParamBool("Common.DetailsArea.Thumbnails.Cell.ShowEditPanel") && this.list.getModel().getElementAt(index) instanceof UploadListItem) {
                    this.list.repaint(this.list.getCellBounds(index, index));
                }
            } else if (this.hoverIndex >= 0 && this.list.getModel().getSize() > this.hoverIndex && this.list.getModel().getElementAt(this.hoverIndex) != null && (this.list.getModel().getElementAt(index) instanceof LinkLabel) && !(this.list.getModel().getElementAt(this.hoverIndex) instanceof LinkLabel)) {
                // Enter fires when the pointer reaches a LinkLabel from a non-link entry, and the
                // hand cursor is set.
                LinkLabel label = (LinkLabel)this.list.getModel().getElementAt(index);
                if (label != null && label.getMouseListeners().length > 0) {
                    label.getMouseListeners()[0].mouseEntered(e);
                    this.list.getCursor();
                    this.list.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    this.list.updateUI();
                }
			}
            // Stored on every move so the next call compares against it.
            this.hoverIndex = index;
        }
    }
    
    public final void mouseDragged(MouseEvent e) {
        if (this.list != null && e.getSource().equals(this.list) && Manager.getInstance(instanceId).getParamBool("Common.DetailsArea.Thumbnails.Cell.ShowEditPanel")) {            
            int index = this.list.locationToIndex(e.getPoint());                        
            // Drags that leave the pressed cell, or that follow no accepted press, are ignored
            // because pressedIndex does not match.
            if (index >= 0 && index == this.pressedIndex) {
                if (this.list.getModel().getElementAt(index) instanceof CropRotateImage) {
                    Point p = this.list.indexToLocation(index);
                    CropRotateImage item = (CropRotateImage)this.list.getModel().getElementAt(index);
                    if (this.dragging) {
                        // Moving: the step since the previous event is added to the rect. For
                        // example, going from offset (40, 50) to (45, 48) moves the rect by (5,
                        // -2).
                        int dragX = (int)(e.getX()-p.getX()-this.dragOffset.getX());
                        int dragY = (int)(e.getY()-p.getY()-this.dragOffset.getY());
                        this.dragOffset = new Point((int)(e.getX()-p.getX()), (int)(e.getY()-p.getY()));
                        // move the cropped rect to the new position
                        item.cell.cropRect.x += dragX;
                        item.cell.cropRect.y += dragY;
                    } else {
                        // the mouse is over the image area of a rotatable item
                        if (item.cell.isRotatable() && !item.cell.isCropped() && ((e.getX()-p.getX()) < item.cell.getPreferredSize().getWidth()) && ((e.getY()-p.getY()) < item.cell.getPreferredSize().getHeight()) && (e.getY() > p.getY()+ThumbnailCell.buttonSize)) {
                            // Drawing: dragOffset stays at the press point, so these deltas give
                            // the full extent of the rect.
                            int dragX = (int)(e.getX()-p.getX()-this.dragOffset.getX());
                            int dragY = (int)(e.getY()-p.getY()-this.dragOffset.getY());                            
                            // Unless the option is NO, the rect keeps the width to height ratio of
                            // the thumbnail settings, or of displayBounds when the option is
                            // ORIGINAL.
                            if (!Manager.getInstance(this.instanceId).getParam("Common.DetailsArea.Thumbnails.Cell.CropRect.KeepAspectRatio").equalsIgnoreCase("NO")) {
                                int tHeight = (int)Manager.getInstance(this.instanceId).getParamLong("Upload.Thumbnails.Height");
                                int tWidth = (int)Manager.getInstance(this.instanceId).getParamLong("Upload.Thumbnails.Width");
                                if (Manager.getInstance(this.instanceId).getParam("Common.DetailsArea.Thumbnails.Cell.CropRect.KeepAspectRatio").equalsIgnoreCase("ORIGINAL")) {
                                    tHeight = item.displayBounds.height;
                                    tWidth = item.displayBounds.width;
                                }
                                double orientation = (((double)tWidth)/((double)tHeight));
                                int scaledY = dragY;
                                int scaledX = dragX;
                                // For a landscape ratio the height follows the width: with 200x100
                                // and a drag of (60, 50), scaledY = 100*60/200 = 30 and the rect
                                // is 60x30. For a portrait ratio the width follows the height:
                                // with 100x200 and dragY 80, scaledX = 100*80/200 = 40.
                                if (orientation >= 1) {
                                    scaledY = (int)(tHeight*((double)Math.abs(dragX)/(double)tWidth)) * (dragY < 0 ? -1 : 1);
                                }
                                if (Math.abs(scaledY) > Math.abs(dragY) || orientation < 1) {
                                    scaledY = dragY;
                                    scaledX = (int)(tWidth*((double)Math.abs(scaledY)/(double)tHeight)) * (dragX < 0 ? -1 : 1);
                                }
                                dragY = scaledY;
                                dragX = scaledX;
                                // For an item angle of 90 or 270 the two extents are swapped after
                                // scaling.
                                if (item.angle == 90 || item.angle == 270) {
                                    int x = dragX;
                                    dragX = dragY;
                                    dragY = x;                                                                    
                                }
                            }  
                            // build the crop rect with positive width and height for every drag direction
                            if (dragX < 0 && dragY < 0) {                                
                                item.cell.cropRect = new Rectangle((int)this.dragOffset.getX()+dragX, 
                                    (int)this.dragOffset.getY()+dragY, 
                                    -dragX, 
                                    -dragY);
                            }
                            // Negative deltas move the origin back. For example, a press at (80,
                            // 90) with dragX -30 and dragY 20 gives Rectangle(50, 90, 30, 20).
                            if (dragX < 0 && dragY >=0) {
                                item.cell.cropRect = new Rectangle((int)this.dragOffset.getX()+dragX, 
                                    (int)this.dragOffset.getY(), 
                                    -dragX, 
                                    dragY);
                            }
                            if (dragX >=0 && dragY < 0) {
                                item.cell.cropRect = new Rectangle((int)this.dragOffset.getX(), 
                                    (int)this.dragOffset.getY()+dragY, 
                                    dragX, 
                                    -dragY);
                            }
                            if (dragX >=0 && dragY >=0) {
                                item.cell.cropRect = new Rectangle((int)this.dragOffset.getX(), 
                                    (int)this.dragOffset.getY(), 
                                    dragX, 
                                    dragY);
                            }
                        } else {
                            // Outside the image area the previous rect is kept and nothing is
                            // repainted.
                            return;
                        }
                    }
                    // refresh the stored bounding rect for the final crop
                    item.cell.cropSize = item.getScaledBounds();                    
                    // repaint only the current cell
                    this.list.repaint(this.list.getCellBounds(index, index));
                }
            }
        }
    }    
}
