/*
 * Mouse handler for the file tree that toggles a node when the left button clicks inside the
 * checkbox drawn in that node's cell component. It acts only in upload mode or, in download mode,
 * when Download.AllowCheckFiles is true. Presses, releases, enters and exits are ignored.
 */
package com.seldator.JavaPowUpload;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JCheckBox;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * Listen for node selecting clicks
 */
class NodeSelectionListener extends JCheckBox implements MouseListener {
	private static final long serialVersionUID = 3689631406360048953L;
	private JTree tree;
	private String uid;
	/**
	 * Create a listener
	 * @param uid - component unique identifier
	 * @param tree - a tree, associated with the listener
	 */
	protected NodeSelectionListener(String uid, JTree tree) {
		this.uid=uid;
		this.tree = tree;
	}
	public void mouseEntered(MouseEvent e) {    }
	public void mouseExited(MouseEvent e) {    }
	public void mousePressed(MouseEvent e) {    }
	public void mouseReleased(MouseEvent e) {    }
	/**
	 * Toggles a node when the left button clicks on its checkbox
	 */
	public void mouseClicked(MouseEvent me) {
		if(me.getSource().equals( tree )){
			TreePath path=tree.getPathForLocation( me.getX(), me.getY());
			// The condition reduces to: upload mode, or Download.AllowCheckFiles set.
			if(Manager.getInstance(uid).getParamBool("Common.UploadMode")||!Manager.getInstance(uid).getParamBool("Common.UploadMode")&&Manager.getInstance(uid).getParamBool("Download.AllowCheckFiles")){
				if(path!=null && path.getLastPathComponent() instanceof DownloadTreeNode){
						if (me.getButton()==MouseEvent.BUTTON1) {
							DownloadTreeNode node = (DownloadTreeNode) path.getLastPathComponent();
							int bx = tree.getPathBounds( path ).x;
							int by = tree.getPathBounds( path ).y;
							// The click is moved into coordinates relative to the row's bounds, so
							// it can be compared with the checkbox position inside the cell
							// component. For example, a click at x=130 on a row starting at x=100
							// gives 30.
							bx = me.getX()-bx;
							by = me.getY()-by;
							ListItem di = (ListItem) node.getUserObject();
							// The node's ListItem must already hold a cell component with a
							// laid-out checkbox.
							Rectangle cr = new Rectangle(di.getCellComponent().getCheckBox().getX(),di.getCellComponent().getCheckBox().getY(),di.getCellComponent().getCheckBox().getWidth(),di.getCellComponent().getCheckBox().getHeight());
							if (cr.contains(bx,by))
								node.toggle(uid,!node.isSelected(),false); 
							// The tree is repainted after every left click on a node, whether or
							// not it toggled.
							tree.repaint();
						}
				}
			} 
		}
	}
}
