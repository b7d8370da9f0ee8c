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
    private boolean updateList = true;
    private Manager manager = null;
    
    
    /** 
     * Constructor
     * @param files Files to be added 
     * @param point Where the files are added, or null
     * @param managerId Who will add the files
     */
    AddFilesThread(String managerId, File[] files, Point point, boolean updateList) {
        // The thread registers itself with the manager and starts from the constructor, so the
        // object is live before the caller gets it back.
        super("AddFiles");
        this.updateList = updateList;
        this.managerId = managerId;
        manager = Manager.getInstance(managerId);
        this.files = files;
        this.point = point;
        manager.setAddFilesThread(this);
        start();
    }
    
    /** 
     * Method for adding files 
     */
    public void run() {

        try {

        	// idle transfer state is what this code calls download mode.
        	boolean isDownload = manager.getTransfer().getState().idle;

            // A null file array does nothing. While a transfer is busy, adding needs
            // Upload.AllowAddFilesWhileUpload.
            if(files != null && (isDownload || (!isDownload && manager.getParamBool("Upload.AllowAddFilesWhileUpload")))){          
                
                manager.setAdding(true);
                
                if(isDownload) {
                    // Saved only when idle; the restore below has the same guard.
                    manager.saveScrollPosition();
                } 
    
                manager.getListArea().beginAdd();        
                if(point == null) {
                    manager.getListArea().addFiles(files);
                } else {
                    manager.getListArea().addFiles(files, point); 
                }
                
                // Listeners get the items added in this run, then the buffer is cleared for the
                // next run.
                manager.getCommands().execute(37, new Object[] { manager.getListArea().addedItems.toArray() });
                    
                manager.getListArea().addedItems.clear();   
    
                manager.refreshView();
                     
                if(isDownload) {
                    manager.restoreScrollPosition();
                }
                
                if( manager.getParamBool("Common.UploadMode") && updateList) {
                    // Updates the list area
                    AppUtils.updateListArea(managerId, manager.getListArea().getItems(true));
                }
                
                // AutoStart after the files are added
                if( manager.getParamBool("Common.UploadMode") && manager.getParamBool("Upload.AutoStartOnFilesAdd")) {
                    if(isDownload) {
                        manager.clickDownload();
                    } else {       			
            			// While a transfer runs, the progress totals are recomputed with the
            			// task's filter when one exists.
            			manager.uploadProgress.setItems(manager.getListArea().getFiles(false));
            			
            			if (manager.getTransfer().getState().getTask() != null && manager.getTransfer().getState().getTask().getFilter() != null) {
            				manager.uploadProgress.setTotalBytes(manager.getListArea().computeTotalBytes(manager.getTransfer().getState().target, manager.getTransfer().getState().getTask().getFilter(), true));
            			}
            			else {
            				manager.uploadProgress.setTotalBytes(manager.getListArea().computeTotalBytes(manager.getTransfer().getState().target, null, true));
            			}
                    }
                }
                
            }
        } 
        catch (Exception ex) {
            Logger.log("Exception while adding files:" + ex.getMessage());
            ex.printStackTrace(System.out);
            // stop() is deprecated and here halts the current thread itself, so the rollback and
            // scroll restore below may never run.
            stop();
	            manager.getListArea().rollback();
	            manager.restoreScrollPosition();
        } finally {
        	// Runs on success or failure, and recomputes the total without the task filter.
        	manager.uploadProgress.setTotalBytes(manager.getListArea().computeTotalBytes(manager.getTransfer().getState().target, null, !manager.getTransfer().getState().idle));
        }                        

    }
    
    /** 
     * Cancels thread run and the data structures 
     */
    public void cancel() {
        // Roll back the partial add before interrupting so the list is consistent; interrupt only
        // sets a flag that the add code must check.
        manager.getListArea().rollback();
        interrupt();    
        manager.refreshView();   
        manager.restoreScrollPosition();
        // The list update is sent only when the first tab is active.
        if( manager.getParamBool("Common.UploadMode") && updateList && manager.getActiveTabIndex() == 0) {
            AppUtils.updateListArea(managerId, manager.getListArea().getItems(true));
        }

        if( manager.getParamBool("Common.UploadMode") && manager.getParamBool("Upload.AutoStartOnFilesAdd")) {
            // When idle, auto-start clicks download; otherwise the totals are recomputed from the
            // remaining files.
            if(manager.getTransfer().getState().idle) {
                manager.clickDownload();
            } else if (manager.getTransfer().getState().getTask() != null && manager.getTransfer().getState().getTask().getFilter() != null) {
            	manager.uploadProgress.setTotalBytes(manager.getListArea().computeTotalBytes(manager.getTransfer().getState().target, manager.getTransfer().getState().getTask().getFilter(), false));
    		}	
    		else {
    			manager.uploadProgress.setTotalBytes(manager.getListArea().computeTotalBytes(manager.getTransfer().getState().target, null, false));
    		}
        }

     }
}
