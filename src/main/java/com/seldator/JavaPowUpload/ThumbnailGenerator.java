/*
 * Builds thumbnail cells on a background thread for an array of upload items or cached files, then
 * repaints the list or table views of the Manager found by instanceKey. When a position was given,
 * it schedules ListPositionSetter or TablePositionSetter on the Swing event thread to select that
 * row once the work is done. Constructing a generator sets the cancelled flag of running
 * generators that have the same mode and item type. Their run loops check that flag before each
 * item, so an older generator stops at its next item and skips positioning.
 */
package com.seldator.JavaPowUpload;

import javax.swing.SwingUtilities;

/**
 * Generator of thumbs for files items
 * 
 */

public class ThumbnailGenerator extends Thread {
    /**
     * Entries may be UploadListItem or CachedFile objects; nulls and entries of any other type are
     * skipped.
     */
    private Object[] items = null;
    String instanceKey = "";
    int mode = 0; //0 is list, 1 is table, 2 is list second, 3 is table second
    /**
     * A negative value means no row is selected after the thumbnails are built.
     */
    int position = -1;
    /**
     * Written by the constructor of a newer generator on another thread and read by this one's
     * loop, so volatile makes the change visible there.
     */
    public volatile boolean cancelled = false;

    ThumbnailGenerator(String instanceKey, Object[] items, int mode, int position) {
        super("GenerateThumbs");
        this.instanceKey = instanceKey;
        this.items = items;
        this.mode = mode;
        this.position = position;
        // cancel running generators of the same mode working on the same kind of items
        Thread[] threads = new Thread[Thread.activeCount()];
        // enumerate may copy fewer threads than the array holds, so only count entries are read;
        // this generator has not been started yet, so it is not among them and cannot cancel
        // itself.
        int count = Thread.enumerate(threads);
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                // Both item arrays must be non-empty, and their first elements must have the same
                // class. A list generator for upload items therefore does not cancel a list
                // generator for cached files.
                if (threads[i].getName().equalsIgnoreCase("GenerateThumbs") && this.mode == ((ThumbnailGenerator) threads[i]).mode
                    && this.items != null && this.items.length > 0
                    && ((ThumbnailGenerator) threads[i]).items != null && ((ThumbnailGenerator) threads[i]).items.length > 0
                    && this.items[0].getClass().equals(((ThumbnailGenerator) threads[i]).items[0].getClass())
                   ) {
                    Logger.log("interrupt current thread " + ((ThumbnailGenerator) threads[i]).mode + " new src is " + this.mode);
                    ((ThumbnailGenerator) threads[i]).cancelled = true;
                }
            }
        }
    }

    @Override
    public void run() {
        if (this.items != null) {
            // True when upload mode is on with Upload.AllowCheckFiles, or when it is off with
            // Download.AllowCheckFiles. Only new upload-item cells receive this value, while
            // cached-file cells are always built with true.
            boolean autoResize = ((Manager.getInstance(instanceKey).getParamBool("Common.UploadMode")
                                   && Manager.getInstance(instanceKey).getParamBool("Upload.AllowCheckFiles"))
                                  || (!Manager.getInstance(instanceKey).getParamBool("Common.UploadMode") && Manager.getInstance(instanceKey).getParamBool("Download.AllowCheckFiles")));

            // The cancelled check runs before each item, so the item in progress still finishes
            // before the loop stops.
            for (int i = 0; i < this.items.length && !cancelled; i++) {
                if (this.items[i] != null) {
                    if (this.items[i] instanceof UploadListItem) {
                        if (Manager.getInstance(this.instanceKey) != null) {
                            UploadListItem item = (UploadListItem) this.items[i];
                            try {
                                // Items that already have a cell with a source icon are left
                                // alone, so only missing thumbnails are generated.
                                if (item.getCell() == null
                                    || item.getCell().getSourceIcon() == null
                                   ) {
                                    // A thumbnail is built only when the thumbnail area is visible
                                    // or the detail columns include "Thumbnail". The repaint below
                                    // still runs either way.
                                    if (Manager.getInstance(instanceKey).getParamBool("Common.DetailsArea.Thumbnails.Visible")
                                        || Manager.getInstance(instanceKey).getParam("Common.DetailsArea.DetailView.ColumnsOrder").contains("Thumbnail")) {
                                        // An existing ThumbnailCell is kept and only its image
                                        // replaced, so its enabled state and checkbox survive.
                                        if (item.getCell() == null) {
                                            item.setCell(new ThumbnailCell(
                                                      instanceKey,
                                                      AppUtils.createItemThumbnail(instanceKey, item),
                                                      item.getFilename(),
                                                      item.checked,
                                                      autoResize,
                                                      true
                                                  ));
                                        } else {
                                            item.setIcon(AppUtils.createItemThumbnail(instanceKey, item));
                                        }
                                    }
                                    // Modes 0 and 2 repaint the list views, and the bottom list is
                                    // repainted only when the main list exists.
                                    if (this.mode == 0 || this.mode == 2) {
                                        if (Manager.getInstance(instanceKey).getList() != null) {
                                            Manager.getInstance(instanceKey).getList().repaint();
                                            if (Manager.getInstance(instanceKey).getBottomList() != null) {
                                                Manager.getInstance(instanceKey).getBottomList().repaint();
                                            }
                                        }
                                    }
                                    // Modes 1 and 3 repaint the tables, and the bottom table
                                    // likewise depends on the main details table being present.
                                    if (this.mode == 1 || this.mode == 3) {
                                        if (Manager.getInstance(instanceKey).getDetailsTable() != null) {
                                            Manager.getInstance(instanceKey).getDetailsTable().repaint();
                                            if (Manager.getInstance(instanceKey).getBottomTable() != null) {
                                                Manager.getInstance(instanceKey).getBottomTable().repaint();
                                            }
                                        }
                                    }
                                }
                            } catch (OutOfMemoryError ex) {
                                // On an out-of-memory error, the item's stack trace is printed,
                                // the configured error message is shown, and the item is
                                // unchecked. The loop then goes on to the next item.
                                ex.printStackTrace();
                                (Manager.getInstance(this.instanceKey)).showError((Manager.getInstance(this.instanceKey)).getParam("ErrorMessage.OutOfMemory"), -1);
                                item.checked = false;
                            }
                        }
                    } else
                        if (this.items[i] instanceof CachedFile) {
                            CachedFile cachedFile = (CachedFile) this.items[i];
                            try {
                                if (cachedFile.getCell() == null
                                    || cachedFile.getCell().getSourceIcon() == null
                                   ) {
                                    // Looks for an upload item whose URL equals this file's
                                    // absolute path, so its existing image can be reused instead
                                    // of being generated again.
                                    UploadListItem item = Manager.getInstance(this.instanceKey).getFileListPanel().findItemByUrl(cachedFile.getAbsolutePath());

                                    // A reused image produces a fresh cell even if the cached file
                                    // already had one, whereas the generation branch below keeps
                                    // an existing cell and only swaps its icon.
                                    if (item != null && item.getCell() != null) {
                                        cachedFile.setCell(new ThumbnailCell(
                                                  this.instanceKey,
                                                  item.getCell().getSourceIcon(),
                                                  cachedFile.getName(),
                                                  cachedFile.checked,
                                                  true,
                                                  false
                                              ));
                                        // A node sharing an item's image gets its thumbnail
                                        // disabled and its checkbox selected; setEditable is called
                                        // again with its own state so the display follows these
                                        // changes.
                                        cachedFile.getCell().allowEdit = false;
                                        cachedFile.getCell().setEditable(cachedFile.getCell().isEditable());
                                        cachedFile.getCell().checkBox.setSelected(true);
                                    } else
                                        if (Manager.getInstance(this.instanceKey).getParamBool("Common.DetailsArea.Thumbnails.Visible")
                                            || Manager.getInstance(this.instanceKey).getParam("Common.DetailsArea.DetailView.ColumnsOrder").contains("Thumbnail")) {
                                            if (cachedFile.getCell() == null) {
                                                cachedFile.setCell(new ThumbnailCell(
                                                          this.instanceKey,
                                                          AppUtils.createNodeThumbnail(this.instanceKey, cachedFile),
                                                          cachedFile.getName(),
                                                          cachedFile.checked,
                                                          true,
                                                          false
                                                      ));
                                            } else {
                                                cachedFile.setIcon(AppUtils.createNodeThumbnail(this.instanceKey, cachedFile));
                                            }
                                        }
                                    // Unlike the upload-item branch, this branch repaints only the
                                    // main list or the main details table, never the bottom ones.
                                    if (this.mode == 0 || this.mode == 2) {
                                        if (Manager.getInstance(this.instanceKey).getList() != null) {
                                            (Manager.getInstance(this.instanceKey).getList()).repaint();
                                        }
                                    }


                                    if (this.mode == 1 || this.mode == 3) {
                                        if (Manager.getInstance(this.instanceKey).getDetailsTable() != null) {
                                            (Manager.getInstance(this.instanceKey).getDetailsTable()).repaint();
                                        }
                                    }
                                }
                            } catch (OutOfMemoryError ex) {
                                ex.printStackTrace();
                                (Manager.getInstance(this.instanceKey)).showError((Manager.getInstance(this.instanceKey)).getParam("ErrorMessage.OutOfMemory"), -1);
                                cachedFile.checked = false;
                            }
                        }
                }
            }
            // Selection is scheduled only for a non-negative position and a generator that was not
            // cancelled.
            if (this.position >= 0 && !this.cancelled) {
                // Even modes select in a list, but the size check uses the main list even for mode
                // 2, where ListPositionSetter selects in the bottom list. For example, with
                // position 4, the main list needs at least five rows.
                if ((this.mode % 2) == 0 && Manager.getInstance(instanceKey).getList() != null
                    && Manager.getInstance(this.instanceKey).getList().getModel().getSize() > this.position) {
                    // The selection change is posted to the event thread because Swing components
                    // are updated there. The setter reads mode and position from this generator
                    // when it runs.
                    SwingUtilities.invokeLater(new ListPositionSetter(this));
                }
                // Only mode 1 selects a table row, so a mode 3 generator with position 5 schedules
                // no selection at all.
                if (this.mode == 1 && Manager.getInstance(instanceKey).getDetailsTable() != null
                    && Manager.getInstance(this.instanceKey).getDetailsTable().getRowCount() > this.position) {
                    SwingUtilities.invokeLater(new TablePositionSetter(this));
                }
            }
        }
    }
}
