/*
 * Adds a batch of files to one manager's list area on a background thread, which the constructor
 * starts itself. Every step looks the manager up again by ID, and the constructor registers this
 * thread as the manager's worker before starting it. run disables the controls and shows the stop
 * button, then adds the entries at the pointer location or at the default place. It then restores
 * the controls and, in upload mode, may notify about the added entries and start or queue the
 * upload. cancel ends the list area's adding and then runs the same closing sequence.
 */
package com.seldator.JavaPowUpload;

import java.awt.Point;
import java.io.File;

/**
 * Thread that used to add entries to the files list area
 */

public final class AddFilesThread extends Thread
{
	/**
	 * Key passed to Manager.getInstance on every call; the shared state lives in the manager it
	 * names.
	 */
	private String managerId          = null;                   //!< manager's ID
	private File[] files              = null;                   //!< files to add
	/**
	 * When null, run uses addFiles; otherwise addFilesAt places the new entries relative to this
	 * point.
	 */
	private Point location            = null;                   //!< pointer location to place new entries relative to
	/**
	 * Combined with the Common.UploadMode parameter: notifyFilesAdded runs only when both are
	 * true.
	 */
	private boolean uploadOnAdd		  = true;					//!< whether to pass the added entries on after adding (upload mode only)
	

	/**
	 * constructor
	 * @param mId manager's ID
	 * @param fls array of files to add
	 * @param loc current pointer location
	 */
	
	AddFilesThread(String mId,  File[] fls, Point loc, boolean uploadOnAdd)
	{
		super("AddFiles");
		
		this.uploadOnAdd = uploadOnAdd;
		
		managerId = mId;
		files = fls;
		location = loc;
		
		// The manager has this thread as its worker before start is called, so it is registered by
		// the time run begins.
		Manager.getInstance (managerId).setWorkerThread(this);
		
		this.start();
	}
	
	
	/**
	 * Performs the actual work - processing all files/folders 
	 */
	
	public final void run()
	{
		try
		{
			// A null array ends the thread at once, with the controls untouched and adding never
			// started on the list area.
			if(files == null)
				return;
						
			Manager.getInstance (managerId).disableControls(true);
			Manager.getInstance (managerId).showStopButton();
			
			// startAdding comes before the add call; on an exception the catch block pairs it with
			// stopAdding.
			Manager.getInstance (managerId).getListArea ().startAdding();
			
			if(location == null)
				Manager.getInstance (managerId).getListArea ().addFiles(files);
			else
				Manager.getInstance (managerId).getListArea ().addFilesAt(files, location);				
			
			Manager.getInstance(managerId).enableControls();
			Manager.getInstance(managerId).showDownloadButton();
			
			if(Manager.getInstance( managerId).getParamBool("Common.UploadMode") && this.uploadOnAdd)
    		{    			
    			AppUtils.notifyFilesAdded(managerId, Manager.getInstance( managerId).getListArea ().getEntries(true));
    		}    		
    	
	        
	        // Auto-start needs both upload mode and Upload.AutoStartOnFilesAdd. An immediate
	        // upload target clicks the download button; otherwise the next entry to send is
	        // computed and stored in progressInfo.nextEntry.
	        if(Manager.getInstance( managerId).getParamBool("Common.UploadMode") && Manager.getInstance( managerId).getParamBool("Upload.AutoStartOnFilesAdd"))
	        {	        			        	
		        if(Manager.getInstance( managerId).getControlPanel().getUploadTarget().immediate)
		        {
		        	Manager.getInstance( managerId).clickDownload();    
		        }
		        else
		        {
			        // The selected node's path is passed only when both the selection and its path
			        // are non-null; otherwise findNextEntry receives null as the path.
			        if(Manager.getInstance( managerId).getControlPanel().getUploadTarget().getSelected() != null && Manager.getInstance( managerId).getControlPanel().getUploadTarget().getSelected().getPath() != null)
			        {			        						        				        			
			        	 Manager.getInstance( managerId).progressInfo.nextEntry =  Manager.getInstance( managerId).getListArea ().findNextEntry(Manager.getInstance( managerId).getControlPanel().getUploadTarget().root, Manager.getInstance( managerId).getControlPanel().getUploadTarget().getSelected().getPath());
			        }
			        else
			        {			        				        				        			
			        	 Manager.getInstance( managerId).progressInfo.nextEntry =  Manager.getInstance( managerId).getListArea ().findNextEntry(Manager.getInstance( managerId).getControlPanel().getUploadTarget().root, null);			        	
			        }
		        }
	        }			        		
		}
		catch(Exception x)
		{
			// Any failure is logged and printed, then adding is stopped on the list area and the
			// download button is shown again.
			DebugLog.log("Exception while adding files:" + x.getMessage());
			x.printStackTrace(System.out);
			Manager.getInstance (managerId).getListArea ().stopAdding();
			Manager.getInstance(managerId).enableControls();
			Manager.getInstance(managerId).showDownloadButton();
			this.stop();
		}
		
	}
	
	
	/**
	 * Stops worker process
	 */
	
	public final void cancel()
	{		
		// Stopping the list area's adding comes before this thread is interrupted.
		Manager.getInstance (managerId).getListArea ().stopAdding();
		
		this.interrupt();
				
		Manager.getInstance(managerId).enableControls();
		Manager.getInstance(managerId).showDownloadButton();
		
		// These closing steps mirror the end of run, so a cancelled add still notifies and may
		// auto-start with the list's current entries.
		if(Manager.getInstance( managerId).getParamBool("Common.UploadMode") && this.uploadOnAdd)
		{
			AppUtils.notifyFilesAdded(managerId, Manager.getInstance( managerId).getListArea ().getEntries(true));
		}    		
    	
	        
        if(Manager.getInstance( managerId).getParamBool("Common.UploadMode") && Manager.getInstance( managerId).getParamBool("Upload.AutoStartOnFilesAdd"))
        {
	        if(Manager.getInstance( managerId).getControlPanel().getUploadTarget().immediate)
	        {
	        	Manager.getInstance( managerId).clickDownload();    
	        }
	        else
	        {
		        if(Manager.getInstance( managerId).getControlPanel().getUploadTarget().getSelected() != null && Manager.getInstance( managerId).getControlPanel().getUploadTarget().getSelected().getPath() != null)
		        {			        						        				        			
		        	 Manager.getInstance( managerId).progressInfo.nextEntry =  Manager.getInstance( managerId).getListArea ().findNextEntry(Manager.getInstance( managerId).getControlPanel().getUploadTarget().root, Manager.getInstance( managerId).getControlPanel().getUploadTarget().getSelected().getPath());
		        }
		        else
		        {			        				        				        			
		        	 Manager.getInstance( managerId).progressInfo.nextEntry =  Manager.getInstance( managerId).getListArea ().findNextEntry(Manager.getInstance( managerId).getControlPanel().getUploadTarget().root, null);			        	
		        }
	        }
        }
          
                
	}
	
}
