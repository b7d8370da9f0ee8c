/*
 * Sizes the bottom table's columns to the resized component's own width, less the bottom
 * scroller's vertical scrollbar width when that bar is visible; componentShown reuses the same
 * path.
 */
package com.seldator.JavaPowUpload;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * ThumbnailsResizeListener adjusts the bottom table's column widths when the component is resized.
 */
class ThumbnailsResizeListener extends ComponentAdapter {

	final Manager manager;

	ThumbnailsResizeListener(Manager manager) {
		super();
		this.manager = manager;
	}

	@Override
	public void componentResized(ComponentEvent e) {
		// Unlike the details listener, the width comes from the event's component, not from the
		// scroller.
		int width = e.getComponent().getWidth() - (manager.bottomTableScroller.getVerticalScrollBar().isVisible() ? manager.bottomTableScroller.getVerticalScrollBar().getWidth() : 0);
		((FileTable)manager.bottomTable).adjustColumnWidths(false, width);
	}

	@Override
	public void componentShown(ComponentEvent e) {
		componentResized(e);
	}
}
