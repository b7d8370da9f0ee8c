/*
 * Recomputes the details table's column widths from the scroller's width minus the vertical
 * scrollbar's width when that bar is visible; showing the component runs the same computation.
 */
package com.seldator.JavaPowUpload;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * DetailsResizeListener adjusts the details table's column widths when the component is resized.
 */

class DetailsResizeListener extends ComponentAdapter {

	final Manager manager;

	DetailsResizeListener(Manager manager) {
		super();
		this.manager = manager;
	}

	@Override
	public void componentResized(ComponentEvent e) {
		// Example: a scroller 500 wide with a visible 17-wide bar gives 483.
		int width = manager.detailsScroller.getWidth() - (manager.detailsScroller.getVerticalScrollBar().isVisible() ? manager.detailsScroller.getVerticalScrollBar().getWidth() : 0);
		((FileTable)manager.detailsTable).adjustColumnWidths(false, width);
	}

	@Override
	public void componentShown(ComponentEvent e) {
		componentResized(e);
	}
}
