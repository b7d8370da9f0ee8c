/*
 * Handles files dropped on the list panel. In upload mode it records the drop point when it lands
 * on a tree row, then starts an AddFilesThread for the files.
 */
package com.seldator.JavaPowUpload;

import com.seldator.JavaPowUpload.dnd.DropListener;

import java.awt.Point;
import java.io.File;

class DropHandler2 implements DropListener {
  final ListAreaPanel owner;
  
  DropHandler2(ListAreaPanel owner) {
    this.owner=owner;
  }

  public void onFilesDropped(File[] files,Point p ) {
        
    if(owner.manager.getParam("Common.UploadMode").equalsIgnoreCase("true")) {
                                                            
      // A drop outside every row clears dropPoint, so the thread gets null and not a point left
      // from an earlier drop.
      if(owner.tree.getPathForLocation(p.x,p.y)!=null) {
        owner.dropPoint = p;
      }else owner.dropPoint=null;             
                         
      new AddFilesThread(owner.managerId,files,owner.dropPoint,true);            
    }
  }
  
}
