package com.seldator.JavaPowUpload;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

/**
 * Used to set node cell component to nodes held in tree
 */
public class MyTreeCellRenderer implements TreeCellRenderer {
	private String uid;
	/**
	 * Attach to a component unique id
	 * @param uid - component unique identifier
	 */
	protected MyTreeCellRenderer(String uid){
		this.uid=uid;
	}
	/**
	 * Returns tree cell render component. 
	 * A cell component for nodes holding a ListItem, otherwise null
	 */
	public Component getTreeCellRendererComponent(JTree tree, //tree
			Object value, //a TreeNote
			boolean selected, //selected (not used)
			boolean expanded, //node is expanded (not used) 
			boolean leaf, //flag - is node leaf (not used)
			int row, //row index (not used)
			boolean hasFocus // flag - has focus (not used)
	){
		// Every node in the tree must be a DownloadTreeNode, otherwise the cast throws.
		DownloadTreeNode node = (DownloadTreeNode)value; //first cast
		Object userObject = node.getUserObject(); //user object (attached object)
		if(userObject instanceof ListItem){ //we looking up an ListItem
			ListItem di = (ListItem) userObject;
			// The component is built once per item and cached, so later renders reuse it and its
			// state.
			if(di.hasCellComponent()==false){
				if(di.getNode().getId().equals("download")){
					di.setCellComponent(new CellComponent(uid,di.isDownloadable(), di.toString(), true, di.errorMessage, di));
				}else{
					di.setCellComponent(new CellComponent(uid,di.isDownloadable(), di.toString(),false, di.errorMessage, di));
				}
			}
			return di.getCellComponent();
		}else{
			return null;
		}
	}
}
