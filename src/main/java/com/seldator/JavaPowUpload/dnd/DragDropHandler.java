package com.seldator.JavaPowUpload.dnd;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * Makes a component (and the components inside it) a drop target for files from the desktop.
 * While files are dragged over it, the component shows the drag border; a drop hands the files
 * and the drop point to the DropListener.
 * 
 * File lists come as javaFileListFlavor; on Linux desktops that only offer "text/uri-list", the
 * file: URIs of that list are used.
 */
public class DragDropHandler implements DropTargetListener {

	private static final DataFlavor	uriListFlavor	= createUriListFlavor();

	private static DataFlavor createUriListFlavor() {
		try {
			return new DataFlavor("text/uri-list;class=java.lang.String");
		} catch (ClassNotFoundException e) {
			// java.lang.String is always there
			throw new IllegalStateException(e);
		}
	}

	private final Component		component;
	private final Border		dragBorder;
	private final DropListener	listener;
	private Border				normalBorder;
	private boolean				borderShown;

	public DragDropHandler(final Component c, final Border dragBorder, final DropListener listener) {
		this.component = c;
		this.dragBorder = dragBorder;
		this.listener = listener;
		makeDropTarget(c);
	}

	/**
	 * Stops the component and the components inside it from taking drops.
	 */
	public static void remove(final Component c) {
		c.setDropTarget(null);
		if (c instanceof Container) {
			Component[] comps = ((Container) c).getComponents();
			for (int i = 0; i < comps.length; i++) {
				remove(comps[i]);
			}
		}
	}

	private void makeDropTarget(final Component c) {
		new DropTarget(c, this);
		if (c instanceof Container) {
			Component[] comps = ((Container) c).getComponents();
			for (int i = 0; i < comps.length; i++) {
				makeDropTarget(comps[i]);
			}
		}
	}

	private boolean isDragOk(final DropTargetDragEvent evt) {
		return evt.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
				|| evt.isDataFlavorSupported(uriListFlavor);
	}

	private void showDragBorder() {
		if (component instanceof JComponent && !borderShown) {
			JComponent jc = (JComponent) component;
			normalBorder = jc.getBorder();
			jc.setBorder(dragBorder);
			borderShown = true;
		}
	}

	private void restoreBorder() {
		if (borderShown) {
			((JComponent) component).setBorder(normalBorder);
			borderShown = false;
		}
	}

	public void dragEnter(final DropTargetDragEvent evt) {
		if (isDragOk(evt)) {
			showDragBorder();
			evt.acceptDrag(DnDConstants.ACTION_COPY);
			listener.dragEntered();
		} else {
			evt.rejectDrag();
		}
	}

	public void dragOver(final DropTargetDragEvent evt) {
		if (isDragOk(evt)) {
			evt.acceptDrag(DnDConstants.ACTION_COPY);
		} else {
			evt.rejectDrag();
		}
	}

	public void dropActionChanged(final DropTargetDragEvent evt) {
		dragOver(evt);
	}

	public void dragExit(final DropTargetEvent evt) {
		restoreBorder();
		listener.dragExited();
	}

	public void drop(final DropTargetDropEvent evt) {
		restoreBorder();
		try {
			Transferable tr = evt.getTransferable();
			File[] files = null;
			if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				evt.acceptDrop(DnDConstants.ACTION_COPY);
				List list = (List) tr.getTransferData(DataFlavor.javaFileListFlavor);
				files = (File[]) list.toArray(new File[list.size()]);
			} else if (tr.isDataFlavorSupported(uriListFlavor)) {
				evt.acceptDrop(DnDConstants.ACTION_COPY);
				files = filesFromUriList((String) tr.getTransferData(uriListFlavor));
			} else {
				evt.rejectDrop();
				return;
			}
			// The location is relative to the component that took the drop, which may be one
			// inside the watched component.
			Point p = SwingUtilities.convertPoint(evt.getDropTargetContext().getComponent(),
					evt.getLocation(), component);
			listener.onFilesDropped(files, p);
			evt.getDropTargetContext().dropComplete(true);
		} catch (Exception e) {
			e.printStackTrace();
			evt.getDropTargetContext().dropComplete(false);
		}
	}

	/**
	 * text/uri-list: one URI a line, lines starting with # are comments. Only file: URIs are kept.
	 */
	private static File[] filesFromUriList(final String data) throws Exception {
		ArrayList<File> list = new ArrayList<File>();
		BufferedReader reader = new BufferedReader(new StringReader(data));
		String line;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			if (line.startsWith("file:")) {
				list.add(new File(new URI(line)));
			}
		}
		return list.toArray(new File[list.size()]);
	}
}
