/*
 * Keeps the details panel layout matched to its component's width. On resize or show it calls
 * updateLayout with the component width, minus the vertical scrollbar width when that bar is
 * visible. For example, a 600-pixel component with a visible 17-pixel bar lays out at 583.
 */
package com.seldator.JavaPowUpload;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ResizeListener
extends ComponentAdapter {
	final Manager manager;


	ResizeListener(Manager manager) {
		super();
		this.manager = manager;
	}


	@Override
	public void componentResized(ComponentEvent e) {
		((DetailLayoutListener)manager.detailsPanel).updateLayout(false,
				e.getComponent().getWidth() -
				(manager.detailsScrollPane.getVerticalScrollBar().isVisible() ? manager.detailsScrollPane.getVerticalScrollBar().getWidth() : 0));
	}
	
	@Override
	public void componentShown(ComponentEvent e) {
		componentResized(e);
	}
}
