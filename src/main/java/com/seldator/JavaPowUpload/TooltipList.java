/*
 * List that builds a tool tip for each cell from the item under the pointer, looking up the
 * manager by key on every call. Tool tips appear only while the
 * Common.DetailsArea.Thumbnails.ShowToolTips parameter is true.
 */
package com.seldator.JavaPowUpload;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JList;

public class TooltipList extends JList {

	private String managerKey;
	
	public TooltipList(String managerKey){
		super();
		this.managerKey = managerKey;
	}
	
	// Shows tool tips for the list cells.
    public String getToolTipText(MouseEvent e) {

    	if (Manager.getInstance(managerKey).getParamBool("Common.DetailsArea.Thumbnails.ShowToolTips")){

    		Point p = e.getPoint();
    		int index = locationToIndex(p);
    		if ((index >= 0) && (getModel().getSize() > index)){

    			if (getModel().getElementAt(index) instanceof UploadListItem){

    				UploadListItem item = (UploadListItem)getModel().getElementAt(index);
    				if (item.getCell() != null){

    					//translate event coordinates to cell coordinates
    					Point cpoint = new Point( (int)(e.getPoint().getX() - this.indexToLocation(index).getX()), (int)(e.getPoint().getY() - this.indexToLocation(index).getY()) );
    					// This copy of the event carries coordinates relative to the cell, with
    					// the cell origin from indexToLocation subtracted, so the cell can
    					// hit-test its own buttons.
    					MouseEvent cellevent = new MouseEvent((Component)e.getSource(), e.getID(), e.getWhen(), e.getModifiers(), cpoint.x, cpoint.y, e.getClickCount(), e.isPopupTrigger());

    					// Over a cell button the cell supplies the tip. Elsewhere the item tip
    					// from AppUtils is wrapped in html, and a null tip falls through.
    					if (item.getCell().getButtonAt(cpoint)>=0){
    						return item.getCell().getToolTipText(cellevent);		
    					}
    					else{

    						String output = AppUtils.getItemToolTip(this.managerKey, item, true);    				
    						if (output != null){
    							return "<html>"+output+"</html>";		
    						}

    					}
    				}
    			}


    			// A cached file shows a tip only when the pointer is over its cell's bottom row.
    			if (getModel().getElementAt(index) instanceof CachedFile){
    				Point cpoint = new Point( (int)(e.getPoint().getX() - this.indexToLocation(index).getX()), (int)(e.getPoint().getY() - this.indexToLocation(index).getY()) );
    				CachedFile item = (CachedFile)getModel().getElementAt(index);

    				if (item.getCell() != null){
    					if (item.getCell().isOverBottomRow(cpoint)){
    						String output = AppUtils.getCachedFileToolTip(this.managerKey, item, true);
    						if (output != null){
    							return "<html>"+output+"</html>";		
    						}
    					}
    				}

    			}    				        			


    		}
    	}
    	// Null means no tool tip is shown.
    	return null; 
    }
	

}
