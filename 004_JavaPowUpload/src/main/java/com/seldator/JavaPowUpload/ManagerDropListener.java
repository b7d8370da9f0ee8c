/*
 * Passes dropped files to a new AddFilesThread under the held Manager's id, but only when its
 * Common.UploadMode parameter is "true", ignoring case; other drops are ignored.
 */
package com.seldator.JavaPowUpload;

import com.seldator.JavaPowUpload.FileDropTarget.FileDropListener;

import java.awt.Point;
import java.io.File;

final class ManagerDropListener implements FileDropListener{
	private Manager manager;
	
	ManagerDropListener(Manager man){
		manager = man;
	}
    public final void onFilesDropped(File[] dropped, Point dropPoint) {
        if(manager.getParam("Common.UploadMode").equalsIgnoreCase("true")){
            new AddFilesThread(manager.id, dropped, null, true);
        }
    }
}
