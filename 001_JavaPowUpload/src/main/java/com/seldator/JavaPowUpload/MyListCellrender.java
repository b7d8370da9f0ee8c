package com.seldator.JavaPowUpload;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * List cell render for thumbnails (in details area)
 */
public class MyListCellrender implements ListCellRenderer {
	private String uid;
	MyListCellrender(String uid){
		this.uid=uid;
	}
	/**
	 * Builds the cell from the item's own thumbnail, so the colors set here persist on that shared
	 * component.
	 */
	public Component getListCellRendererComponent(JList list, //Component list, 
			Object value, //an ListItem
			int index, //row index - not used
			boolean isSelected, //selection flag - true/false
			boolean cellHasFocus) //focus flag - not used
	{
		if (value instanceof ListItem){
			// This Thumbnail is replaced at once by the item's own and is then unused.
			Thumbnail thumb=new Thumbnail(uid, null, value.toString()); //cell component, includes a text and an image
			ListItem di = ((ListItem) value); 
			thumb = di.getThumbnail();
			// A null thumbnail is returned as null.
			if (thumb!=null){
				if (isSelected) { //if cell is selected then set colors from parameters
					thumb.setBorder( BorderFactory.createEtchedBorder( Manager.getInstance(uid).getColor("Common.DetailsArea.Thumbnails.Cell.BorderSelectedColor"),
							Manager.getInstance(uid).getColor("Common.DetailsArea.Thumbnails.Cell.BackgroundSelectedColor")));
					thumb.setBackground( Manager.getInstance(uid).getColor("Common.DetailsArea.Thumbnails.Cell.BackgroundSelectedColor"));
					thumb.getLabel().setForeground( Manager.getInstance(uid).getColor("Common.DetailsArea.Thumbnails.Cell.SelectedTextColor"));
					Manager.getInstance(uid).setTextFont(thumb.getLabel(),"Common.DetailsArea.Thumbnails.Cell.Selected");
				} else { //otherwise set defaults
					thumb.setBackgroundColor(uid);
					thumb.getLabel().setForeground(Manager.getInstance(uid).getColor("Common.DetailsArea.Thumbnails.Cell.TextColor"));
					Manager.getInstance(uid).setTextFont(thumb.getLabel(),"Common.DetailsArea.Thumbnails.Cell.");
				}
			}
			return thumb;
		}else{
			if (value instanceof Component)
				return (Component) value;
			else
				return new JLabel (value.toString());
		}
	}   
}
