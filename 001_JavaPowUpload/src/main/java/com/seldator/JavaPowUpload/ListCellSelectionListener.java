/*
 * Moves the explorer to the item a user double-clicks with the left button in the given JList.
 */
package com.seldator.JavaPowUpload;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JList;

public class ListCellSelectionListener implements MouseListener {
	private JList list;
	private String uid;


	
	protected ListCellSelectionListener(String id, JList lst){
		this.uid = id;
		this.list = lst;
			
	}
	
	
	public void mouseClicked(MouseEvent me) {
		// getClickCount() >= 2 also accepts triple and later clicks.
		if (me.getSource().equals(list) && me.getButton() == MouseEvent.BUTTON1 && me.getClickCount() >= 2) {
			// Nothing happens without a selection or when the selected element is not a ListItem.
			if (list.getSelectedIndex() < 0) {
	
				return;
			}else{
				Object obj=null;
				obj= list.getModel().getElementAt(list.getSelectedIndex());
				if(obj instanceof ListItem){
					ListItem di = (ListItem) obj;
					Manager.getInstance(uid).getExplorer().selectPathByItem(di);
				}
			}
		}
	}


	public void mouseEntered(MouseEvent e) {
	
	}


	public void mouseExited(MouseEvent e) {
		
	}


	public void mousePressed(MouseEvent e) {
		
		
	}


	public void mouseReleased(MouseEvent e) {
		
	}
}
