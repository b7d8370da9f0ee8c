/*
 * Adds files to the file list on its own named thread, which the constructor registers with the
 * manager and starts immediately. run adds the files either plainly or at a drop point and fires
 * event 37 with the added items. When no transfer is running it restores the scroll position; it
 * may also auto-start the transfer or recompute the progress totals. The finally block always
 * recomputes total bytes. cancel marks the list cancelled and restores the controls and scroll
 * position.
 */
package com.seldator.JavaPowUpload;

import java.awt.Point;
import java.io.File;

/** 
 * Custom thread enabling file add canceling
 */
public class AddFilesThread extends Thread {
    
    private File[] files;
    private Point point;
    private String managerId;
    /**
     * When false, the list area is not refreshed after adding or cancelling in upload mode.
     */
    private boolean updateList = true;
    private Manager manager = null;
    /**
     * Saved before adding only when idle; otherwise it stays 0, so a failure or cancel during a
     * transfer scrolls to the top.
     */
    private int scrollPosition = 0;
    
    
    /** 
     * Constructor
     * @param files Files to be added 
     * @param point Where the files are added, or null
     * @param managerId Who will add the files
     */
    AddFilesThread(String managerId, File[] files, Point point, boolean updateList) {
        super("AddFiles");
        this.updateList = updateList;
        this.managerId = managerId;
        manager = Manager.getInstance(managerId);
        this.files = files;
        this.point = point;
        // Registration and start happen in the constructor, after all fields are set, so creating
        // the object begins adding files at once.
        manager.setWorkerThread(this);
        start();
    }
    
    /** 
     * Method for adding files 
     */
    public void run() {

        try {

        	// A true stopRequested is treated as idle. Files are added when idle, or during a
        	// transfer only if AllowAddFilesWhileUpload is set; otherwise, or when files is null,
        	// only the finally block runs.
        	boolean idle = manager.getControlPanel().getActionHandler().stopRequested;

            if(files != null && (idle || (!idle && manager.getParamBool("Upload.AllowAddFilesWhileUpload")))){          
                
                manager.setControlsEnabled(true);
                manager.showStopButton();
                
                if(idle) {
                    scrollPosition = manager.getFileListPanel().getVerticalScrollBar().getValue();
                } 
    
                manager.getFileListPanel().clearCancelled();        
                if(point == null) {
                    manager.getFileListPanel().addFiles(files);
                } else {
                    manager.getFileListPanel().addDroppedFiles(files, point); 
                }
                
                // The added items are passed on as an array and the list is then cleared, so each
                // event carries only this batch.
                manager.getEventDispatcher().fireEvent(37, new Object[] { manager.getFileListPanel().addedItems.toArray() });
                    
                manager.getFileListPanel().addedItems.clear();   
    
                manager.enableControls();
                manager.showDownloadButton();
                     
                if(idle) {
                    manager.getFileListPanel().getVerticalScrollBar().setValue(scrollPosition);
                }
                
                if( manager.getParamBool("Common.UploadMode") && updateList) {
                    // Updates the list area
                    AppUtils.updateListArea(managerId, manager.getFileListPanel().getItems(true));
                }
                
                // AutoStart after the files are added
                if( manager.getParamBool("Common.UploadMode") && manager.getParamBool("Upload.AutoStartOnFilesAdd")) {
                    // Example: with auto-start on, adding while idle clicks download; adding
                    // during a transfer instead resets the file count and total bytes to include
                    // the new items.
                    if(idle) {
                        manager.clickDownload();
                    } else {       			
            			// While a transfer runs, the progress totals are recomputed.
            			manager.progressInfo.setFilesCount(manager.getFileListPanel().collectItems(false, false).size());
            			
            			manager.progressInfo.setTotalBytes(manager.getFileListPanel().calcTotalSize(manager.getControlPanel().getActionHandler().recheckRequested, null, true));
                    }
                }
                
            }
        } 
        catch (Exception ex) {
            Logger.log("Exception while adding files:" + ex.getMessage());
            ex.printStackTrace(System.out);
            // interrupt() only marks the current thread, so the rollback and scroll restore
            // below still run.
            interrupt();
	            manager.getFileListPanel().setCancelled();
	            manager.getFileListPanel().getVerticalScrollBar().setValue(scrollPosition);
	            manager.enableControls();
	            manager.showDownloadButton();
        } finally {
        	// Runs on success or failure, and recomputes the total.
        	manager.progressInfo.setTotalBytes(manager.getFileListPanel().calcTotalSize(manager.getControlPanel().getActionHandler().recheckRequested, null, !manager.getControlPanel().getActionHandler().stopRequested));
        }                        

    }
    
    /** 
     * Cancels thread run and the data structures 
     */
    public void cancel() {
        // Same steps as the failure path in run; the list area is refreshed only when the first
        // tab is active.
        manager.getFileListPanel().setCancelled();
        interrupt();    
        manager.enableControls();
        manager.showDownloadButton();
        manager.getFileListPanel().getVerticalScrollBar().setValue(scrollPosition);
        if( manager.getParamBool("Common.UploadMode") && updateList && manager.getActiveTabIndex() == 0) {
            AppUtils.updateListArea(managerId, manager.getFileListPanel().getItems(true));
        }

        if( manager.getParamBool("Common.UploadMode") && manager.getParamBool("Upload.AutoStartOnFilesAdd")) {
            // With auto-start on, a cancel while idle still starts the download; otherwise only
            // the total bytes are recomputed.
            if(manager.getControlPanel().getActionHandler().stopRequested) {
                manager.clickDownload();
            } else {
    			manager.progressInfo.setTotalBytes(manager.getFileListPanel().calcTotalSize(manager.getControlPanel().getActionHandler().recheckRequested, null, false));
    		}
        }

     }
}
