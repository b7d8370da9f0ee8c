/*
 * A File that also carries its thumbnail cell, a selection flag, an index, its child files and its
 * bounds, linking a file on disk to its thumbnail. applyIcon requires setItem to have been called
 * first.
 */
package com.seldator.JavaPowUpload;

import java.awt.Rectangle;
import java.io.File;

import javax.swing.ImageIcon;

public final class ThumbFile extends File {

	private static final long serialVersionUID = 4335101905155334582L;

	private ThumbnailCell item = null;
	protected boolean selected = false; 
	protected int index = -1;
	protected File[] children = null;
	protected Rectangle bounds = null; 
	
	public ThumbFile(File parent, String child) {
		super(parent, child);
	}

	public ThumbFile(String pathname) {
		super(pathname);
	}
	
	public final void setItem(ThumbnailCell item) {
		this.item = item;
	}
	
	public final ThumbnailCell getItem() {
		return item;
	}
	
	protected final void setBounds(Rectangle bounds) {
		this.bounds = bounds;
	}

	protected final void applyIcon(ImageIcon icon) {
		if (icon != null) {
			item.setIcon(icon);
			item.setRotatable(selected);
		}
	}
	
	@Override
	public final String toString() {
		// A root shows its full path (for example "/"), and any other file shows only its name.
		if (this.getParentFile() == null) {
			return getPath();
		} else {
			return this.getName();
		}
	}
}
