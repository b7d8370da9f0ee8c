/*
 * A mouse listener that prepares the manager's shared popup menu and shows it when a press or
 * release is a popup trigger. Each trigger first resets items to a baseline, then branches on the
 * event source (table, tree or list). It walks that source's selection to set flags for checked
 * and unchecked entries, rename, open, remove and download, and turns the flags into enabled
 * items. Items are found by comparing their text with labels read from manager parameters, so
 * every item carrying that label is affected. Configuration switches can suppress the menu per
 * area or while a process runs.
 */
package com.seldator.JavaPowUpload;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

class PopupPlacement extends MouseAdapter {
	//area name, possible values are "list", "tree", "table" and their "bottom" variants
	protected String areaName = null;

	/**
	 * Supplies the popup menu, the views, the tab index and every parameter read here; the menu is
	 * shared, so states left by one show persist into the next.
	 */
	final Manager manager;

	PopupPlacement(Manager _manager) {
		super();
		manager = _manager;
	}

	/**
	 * Clicks are ignored; the menu is driven from press and release only, because platforms differ
	 * on which of the two reports isPopupTrigger.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// Both press and release call in; the isPopupTrigger check inside lets only the triggering
		// one act.
		showPopupMenu(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		showPopupMenu(e);
	}

	/**
	 * Scans only the popup menu's direct children, not submenus; separators and other non-items
	 * are skipped, and since JMenu is a JMenuItem, a submenu whose text matches is switched too.
	 */
	private void setMenuItemEnabled(String name, boolean enabled) {
		for (int i = 0; i < manager.popupMenu.getComponentCount(); i++) {
			if (manager.popupMenu.getComponent(i) instanceof JMenuItem &&
					((JMenuItem)manager.popupMenu.getComponent(i)).getText().equals(name))
				manager.popupMenu.getComponent(i).setEnabled(enabled);
		}
	}

	/**
	 * Applies visibility through the recursive walk and then again over the top level and each
	 * first-level submenu's items, matching by exact text.
	 */
	private void setMenuItemVisible(String name, boolean vis) {
		setMenuItemVisibleIn(manager.popupMenu, name, vis);
		for (int i = 0; i < manager.popupMenu.getComponentCount(); i++) {
			if (manager.popupMenu.getComponent(i) instanceof JMenuItem &&
					((JMenuItem)manager.popupMenu.getComponent(i)).getText().equals(name))
				manager.popupMenu.getComponent(i).setVisible(vis);
			if (manager.popupMenu.getComponent(i) instanceof JMenu) {
				JMenu sub = (JMenu) manager.popupMenu.getComponent(i);
				for (int j = 0; j < sub.getMenuComponentCount(); j++)
					if (sub.getMenuComponent(j) instanceof JMenuItem &&
							((JMenuItem)sub.getMenuComponent(j)).getText().equals(name))
					sub.getMenuComponent(j).setVisible(vis);
			}
		}

	}

	/**
	 * Descends into every JMenu found among parent's components, reaching it through getComponent.
	 */
	private void setMenuItemVisibleIn(JComponent parent, String name, boolean vis) {
		for (int i = 0; i < parent.getComponentCount(); i++) {
			if (parent.getComponent(i) instanceof JMenuItem &&
					((JMenuItem)parent.getComponent(i)).getText().equals(name))
				parent.getComponent(i).setVisible(vis);
			if (parent.getComponent(i) instanceof JMenu)
				setMenuItemVisibleIn((JComponent)parent.getComponent(i), name, vis);
		}
	}

	private void showPopupMenu(MouseEvent e) {
		if (e.isPopupTrigger()) {
			// enableRemove and enableOpen start true and are only ever cleared; the other flags
			// start false and are only set by the selection walks, except the tree branch's reset
			// for an unselected path.
			boolean enableRemove = true;
			boolean anyChecked = false;
			boolean anyUnchecked = false;
			boolean enableDownload = false;
			boolean enableRename = false;
			boolean enableOpen = true;

			boolean showMenu = true;
			boolean allowShowPopup = true;

			// Open is disabled only outside upload mode, when a file entry has no local File
			// behind it.
			boolean isUploadMode = manager.getParamBool("Common.UploadMode");
			Point p = e.getPoint();
			// Baseline reset: because the menu is shared, each trigger restores the same starting
			// state before any area adjusts it.
			setMenuItemEnabled(manager.getParam("Common.PopupMenu.Remove"), false);
			setMenuItemEnabled(manager.getParam("Download.PopupMenu.DownloadSelected"), false);
			setMenuItemEnabled(manager.getParam("Upload.PopupMenu.UploadSelected"), false);
			setMenuItemEnabled(manager.getParam("Common.PopupMenu.Open"), false);
			setMenuItemEnabled(manager.getParam("Common.PopupMenu.Check"), false);
			setMenuItemEnabled(manager.getParam("Common.PopupMenu.Uncheck"), false);
			setMenuItemVisible(manager.getParam("Common.PopupMenu.CheckAll"), false);
			setMenuItemVisible(manager.getParam("Common.PopupMenu.UncheckAll"), false);
			setMenuItemVisible(manager.getParam("Common.PopupMenu.Check"), true);
			setMenuItemVisible(manager.getParam("Common.PopupMenu.Uncheck"), true);
			setMenuItemVisible(manager.getParam("Common.PopupMenu.Remove"), true);
			setMenuItemVisible(manager.getParam("Upload.PopupMenu.UploadSelected"), true);
			setMenuItemVisible(manager.getParam("Common.PopupMenu.Open"), true);
			setMenuItemEnabled(manager.getParam("Common.PopupMenu.Rename"), false);
			setMenuItemVisible(manager.getParam("Common.PopupMenu.View"), true);


			// A trigger on the details scroller, the area around the table, hides View outside the
			// first tab.
			if (e.getSource().equals(manager.detailsScroller)) {
				if (manager.getActiveTabIndex() != 0)
					setMenuItemVisible(manager.getParam("Common.PopupMenu.View"), false);

			}


			if (e.getSource() instanceof JTable) {
				JTable table;
				// Any JTable other than bottomTable is treated as the details table.
				table = manager.detailsTable;
				areaName = "table";
				if (e.getSource().equals(manager.bottomTable)) {
					areaName = "bottomtable";
					table = manager.bottomTable;
				} else {
					if (manager.getActiveTabIndex() != 0)
						setMenuItemVisible(manager.getParam("Common.PopupMenu.View"), false);
				}
				FileTreeNode node = null;
				// In a later tab the main table swaps Remove and UploadSelected for CheckAll and
				// UncheckAll.
				if (manager.getActiveTabIndex() > 0 && !areaName.contains("bottom")) {
					setMenuItemVisible(manager.getParam("Common.PopupMenu.UncheckAll"), true);
					setMenuItemVisible(manager.getParam("Common.PopupMenu.CheckAll"), true);
					setMenuItemVisible(manager.getParam("Common.PopupMenu.Remove"), false);
					setMenuItemVisible(manager.getParam("Upload.PopupMenu.UploadSelected"), false);
				}
				int index = table.rowAtPoint(p);

				// A right-click on an unselected row replaces an existing selection with that row;
				// with nothing selected it selects nothing. Example: rows 2 and 3 selected,
				// right-click row 5 gives selection {5}.
				if (table.columnAtPoint(p) != -1 && index != -1) {
					if (table != null && table.getSelectedRowCount() > 0) {
						if (!table.isRowSelected(index)) {
							if (SwingUtilities.isRightMouseButton(e)) {
								table.setRowSelectionInterval(index, index);
							}
						}
					}
				}


				if (table != null && table.getSelectedRowCount() > 0) {
					// Walks selected rows from last to first; objectMode chooses between mapping
					// rows to file-list items and tree nodes, and reading each row's own object.
					for (int i = table.getSelectedRows().length - 1; i >= 0; i--) {
						if (!((DetailsTableModel) table.getModel()).objectMode) {
							// getRowIndex maps the view row to the file list position, which is
							// also used to find the tree node holding the check state.
							int realIndex = ((DetailsTableModel) table.getModel()).getRowIndex(table.getSelectedRows()[i]);
							UploadListItem item = manager.getFileListPanel().getItemAt(realIndex);

							if (realIndex >= 0)
							node = manager.fileListPanel.findNodeByItem(manager.fileListPanel.getDropTarget(true), manager.getFileListPanel().getItemAt(realIndex));

							if (item != null && item.isFile()) {
								// Rename and Open are judged only from the row under the pointer,
								// not from the rest of the selection.
								if (table.getSelectedRows()[i] == index) {
									enableRename = true;
									if (!isUploadMode && item.getFile() == null)
										enableOpen = false;
								}
							}

							// A row with no node counts as unchecked.
							if (node != null && node.isChecked()) {
								anyChecked = true;
								enableDownload = true;
							} else
								anyUnchecked = true;
						}
					if (((DetailsTableModel) table.getModel()).objectMode){

						Object curObject = ((DetailsTableModel) table.getModel())
								.getRowObject(table.getSelectedRows()[i]);

						// Check state here comes from the item's cell checkbox rather than a tree
						// node; entries without a cell are skipped.
						if (curObject instanceof UploadListItem && (((UploadListItem) curObject).getCell() != null)) {
							if (((UploadListItem) curObject).getCell().checkBox.isSelected())
								anyChecked = true;
							else
								anyUnchecked = true;
							if (((UploadListItem) curObject).isFile()) {
								if (table.getSelectedRows()[i] == index) {
									enableRename = true;
									if (!isUploadMode && ((UploadListItem) curObject).getFile() == null)
										enableOpen = false;
								}
							}
						}

						if (curObject instanceof CachedFile && ((CachedFile) curObject).getCell() != null) {
							// A CachedFile anywhere in the selection disables Remove for the
							// whole selection.
							enableRemove = false;
							if (((CachedFile) curObject).getCell().checkBox.isSelected())
								anyChecked = true;
							else
								anyUnchecked = true;
							// Unlike UploadListItem rows, any selected CachedFile that is a file
							// enables Rename, wherever the pointer is.
							if (((CachedFile) curObject).isFile())
								enableRename = true;
						}

					}
				}
				// With no selected rows Remove stays enabled, since enableRemove defaults to true.
				setMenuItemEnabled(manager.getParam("Common.PopupMenu.Remove"), enableRemove);
				if (enableRename)
					setMenuItemEnabled(manager.getParam("Common.PopupMenu.Rename"), true);

				// anyChecked is set when any selected item is checked, so it turns on Uncheck;
				// anyUnchecked is set when any is unchecked, so it turns on Check. A mixed
				// selection enables both.
				if (anyChecked)
					setMenuItemEnabled(manager.getParam("Common.PopupMenu.Uncheck"), true);
				if (anyUnchecked)
					setMenuItemEnabled(manager.getParam("Common.PopupMenu.Check"), true);
				if (enableDownload) {
					setMenuItemEnabled(manager.getParam("Download.PopupMenu.DownloadSelected"), true);
					setMenuItemEnabled(manager.getParam("Upload.PopupMenu.UploadSelected"), true);
				}
				setMenuItemEnabled(manager.getParam("Common.PopupMenu.Open"), enableOpen);

				}
				// Evaluated after the item states, so suppressing the menu leaves the states
				// computed.
				if (manager.getParamBool("Common.PopupMenu.DisableInDetailView"))
					showMenu = false;
			}

			if (e.getSource() instanceof JTree) {
				areaName = "tree";
				// The tree is the bottom tree when the bottom split holds a FileTreePane. Only the
				// main tree hides View outside the first tab.
				if (!(manager.bottomSplit == null || !(manager.bottomSplit.getBottomComponent() instanceof FileTreePane)))
					areaName = "bottomtree";
				else {
					if (manager.getActiveTabIndex() != 0) {
						setMenuItemVisible(manager.getParam("Common.PopupMenu.View"), false);
					}
				}
				// A source equal to bottomFileList is labelled bottomlist, overriding the tree
				// labels.
				if (e.getSource().equals(manager.bottomFileList))
					areaName = "bottomlist";
				// path is null when the pointer is over empty tree space, and the item flags keep
				// their defaults.
				TreePath path = ((JTree) e.getSource()).getPathForLocation(e.getX(), e.getY());
				if (path != null) {
					boolean pathSelected = false;
					// Assumes every tree node is a FileTreeNode whose user object is an
					// UploadListItem.
					UploadListItem item = (UploadListItem) ((FileTreeNode) path.getLastPathComponent()).getUserObject();
					{

						if (item.isFile()) {
							enableRename = true;
							if (!isUploadMode && item.getFile() == null)
								enableOpen = false;
						}


						// Selection and check states are read from the file list panel's tree,
						// whichever JTree fired.
						if (manager.fileListPanel.getTree().getSelectionPaths() != null)
							for (int i = 0; i < manager.fileListPanel.getTree().getSelectionPaths().length; i++) {
								if (manager.fileListPanel.getTree().getSelectionPaths()[i].equals(path))
									pathSelected = true;

								if (((FileTreeNode) manager.fileListPanel.getTree().
										getSelectionPaths()[i].
										getLastPathComponent()).isChecked()) {
									anyChecked = true;
									enableDownload = true;
								} else
									anyUnchecked = true;
							}
						// A path outside the selection becomes the sole selection, and the flags
						// are rebuilt from that node alone. Example: A checked and B unchecked
						// selected, right-click unchecked C: only Check is enabled.
						if (!pathSelected) {
							manager.fileListPanel.getTree().setSelectionPath(path);

							if (((FileTreeNode) path.getLastPathComponent()).isChecked()) {
								anyChecked = true;
								anyUnchecked = false;
								enableDownload = true;

							} else {
								anyChecked = false;
								anyUnchecked = true;
								enableDownload = false;
							}
						}
					}
				}
				if (path != null && path.getLastPathComponent() instanceof FileTreeNode) {
					// Items are enabled only for the right button; a trigger from another button
					// keeps the baseline disabled state.
					if (e.getButton() == MouseEvent.BUTTON3) {
						setMenuItemEnabled(manager.getParam("Common.PopupMenu.Remove"), true);
						setMenuItemEnabled(manager.getParam("Common.PopupMenu.Open"), enableOpen);
						if (enableRename)
							setMenuItemEnabled(manager.getParam("Common.PopupMenu.Rename"), true);

						if (anyChecked)
							setMenuItemEnabled(manager.getParam("Common.PopupMenu.Uncheck"), true);
						if (anyUnchecked)
							setMenuItemEnabled(manager.getParam("Common.PopupMenu.Check"), true);
						if (enableDownload) {
							setMenuItemEnabled(manager.getParam("Download.PopupMenu.DownloadSelected"), true);
							setMenuItemEnabled(manager.getParam("Upload.PopupMenu.UploadSelected"), true);
						}
					}
				}
				if (manager.getParamBool("Common.PopupMenu.DisableInListArea"))
					showMenu = false;

			}

			if (e.getSource() instanceof JList) {
				int index = -1;
				JList curList = (JList) e.getSource();
				areaName = "list";
				// For the bottom list the selection comes from getBottomList while elements are
				// still read from the source's model, so both are expected to share indices.
				if (e.getSource().equals(manager.bottomFileList)) {
					areaName = "bottomlist";
					curList = manager.getBottomList();
				} else {
					if (manager.getActiveTabIndex() != 0)
						setMenuItemVisible(manager.getParam("Common.PopupMenu.View"), false);
				}
				Object obj = null;
				if (curList != null)
					index = curList.locationToIndex(p);

				// Unlike the table, a right-click on an unselected entry selects it even when
				// nothing else is selected.
				if (index != -1)
					if (!curList.isSelectedIndex(index)) {
						if (SwingUtilities.isRightMouseButton(e))
							if (index != -1)
								curList.setSelectionInterval(index, index);
					}

				// Same later-tab swap as the table, with DownloadSelected also enabled regardless
				// of selection.
				if (manager.getActiveTabIndex() > 0 && !areaName.contains("bottom")) {
					setMenuItemVisible(manager.getParam("Common.PopupMenu.UncheckAll"), true);
					setMenuItemVisible(manager.getParam("Common.PopupMenu.CheckAll"), true);
					setMenuItemVisible(manager.getParam("Common.PopupMenu.Remove"), false);
					setMenuItemVisible(manager.getParam("Upload.PopupMenu.UploadSelected"), false);
					setMenuItemEnabled(manager.getParam("Download.PopupMenu.DownloadSelected"), true);
				}
				// Items that are neither UploadListItem nor CachedFile do not affect the flags.
				for (int i = curList.getSelectedIndices().length - 1; i >= 0; i--) {
					obj = ((JList) e.getSource()).getModel().getElementAt(curList.getSelectedIndices()[i]);
					if (!(obj instanceof UploadListItem) && !(obj instanceof CachedFile))
						continue;
					if (obj instanceof UploadListItem) {
						// Check state of an UploadListItem comes from its tree node under the drop
						// target; a missing node counts as unchecked.
						FileTreeNode node = manager.fileListPanel.findNodeByItem(manager.fileListPanel.getDropTarget(true), (UploadListItem)
								((JList) e.getSource()).getModel().
										getElementAt(curList.getSelectedIndices()[i]));
						if (node != null && node.isChecked()) {
							anyChecked = true;
							enableDownload = true;
						} else
							anyUnchecked = true;
						if (node != null && ((UploadListItem) node.getUserObject()).isFile()) {
							// Rename and Open follow a file entry only when it is the single
							// selected entry.
							if (curList.getSelectedIndices().length == 1) {
								enableRename = true;
								if (!isUploadMode && ((UploadListItem) node.getUserObject()).getFile() == null)
									enableOpen = false;
							}
						}
					} else {

						// A CachedFile disables Remove for the whole selection and reports its
						// state from its cell checkbox.
						if (obj instanceof CachedFile) {
							enableRemove = false;
							if (((CachedFile) obj).getCell().checkBox.isSelected())
								anyChecked = true;
							else
								anyUnchecked = true;
							if (((CachedFile) obj).isFile())
								enableRename = true;
						} else if (obj instanceof UploadListItem) {
							if (((UploadListItem) obj).getCell().checkBox.isSelected()) {
								anyChecked = true;
								enableDownload = true;
							} else
								anyUnchecked = true;
						}
					}
					if (obj instanceof UploadListItem || obj instanceof CachedFile)
						showMenu = true;
				}
				// The flags are applied only when the source list has a selection; otherwise the
				// baseline stays.
				if (((JList) e.getSource()).getSelectedIndices().length > 0) {
					if (curList.getSelectedIndices().length == 1) {
						// no menu for the single entry that stands for the parent folder
						if (manager.getFileListPanel().getDropTarget(true).getParent()
								!= null &&
								curList.getModel().getElementAt(
										curList.getSelectedIndices()[0]).
										equals(((FileTreeNode)
												manager.getFileListPanel().getDropTarget(true).
														getParent()).
												getUserObject()))
							showMenu = false;
					}
					if (enableRename) {
						setMenuItemEnabled(manager.getParam("Common.PopupMenu.Rename"), true);
					}
					setMenuItemEnabled(manager.getParam("Common.PopupMenu.Remove"), enableRemove);

					if (anyChecked)
						setMenuItemEnabled(manager.getParam("Common.PopupMenu.Uncheck"), true);
					if (anyUnchecked)
						setMenuItemEnabled(manager.getParam("Common.PopupMenu.Check"), true);
					if (enableDownload) {
						setMenuItemEnabled(manager.getParam("Upload.PopupMenu.UploadSelected"), true);
						setMenuItemEnabled(manager.getParam("Download.PopupMenu.DownloadSelected"), true);
					}
					setMenuItemEnabled(manager.getParam("Common.PopupMenu.Open"), enableOpen);
				}
				if (manager.getParamBool("Common.PopupMenu.DisableInThumbnailsView"))
					showMenu = false;
			}

			// When checking is disallowed, Check and Uncheck are hidden in the first tab, or in
			// bottom areas of later tabs. areaName is a field, so a source other than table, tree
			// or list leaves the previous event's area in it.
			if (!manager.getParamBool("Upload.AllowCheckFiles")) {
				if (manager.getActiveTabIndex() == 0
						|| (manager.getActiveTabIndex() != 0 && (areaName != null
						&& areaName.contains("bottom")))) {
					setMenuItemVisible(manager.getParam("Common.PopupMenu.Check"), false);
					setMenuItemVisible(manager.getParam("Common.PopupMenu.Uncheck"), false);
				}
			}

			// Shows when showMenu holds and either DisableDuringProcess is off or the action
			// handler has stopRequested set. Example: switch on and stopRequested false, so no
			// menu.
			if (showMenu && ((manager.getParamBool("Common.PopupMenu.DisableDuringProcess")
					&& manager.getControlPanel().getActionHandler().stopRequested)
					|| !manager.getParamBool("Common.PopupMenu.DisableDuringProcess")))
				allowShowPopup = true;
			else
				allowShowPopup = false;

			// Shown at the event's coordinates on the component that fired it.
			if (allowShowPopup)
				manager.popupMenu.show(e.getComponent(), e.getX(), e.getY());
			// Runs after show, so it adjusts visibility on a menu that may already be displayed.
			updateCheckMenus();
		}
	}

	/**
	 * Does nothing outside upload mode; reads the tab from the tabs panel's selected index rather
	 * than getActiveTabIndex, and skips the check when that panel is null.
	 */
	private void updateCheckMenus() {
		if (!manager.getParamBool("Common.UploadMode"))
			return;
		if (!manager.getParamBool("Upload.AllowCheckFiles") && manager.getTabsPanel() != null)
			if (manager.getTabsPanel().getSelectedIndex() == 0) {
				setMenuItemVisible(manager.getParam("Common.PopupMenu.UncheckAll"), false);
				setMenuItemVisible(manager.getParam("Common.PopupMenu.CheckAll"), false);
				setMenuItemVisible(manager.getParam("Common.PopupMenu.Uncheck"), false);
				setMenuItemVisible(manager.getParam("Common.PopupMenu.Check"), false);
			}
	}

}
