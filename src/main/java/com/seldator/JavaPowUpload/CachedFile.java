/*
 * A File subclass that pairs a path with a ThumbnailCell and with per-file view state such as a
 * crop rectangle, index and cached children. The flagged value given at construction reaches the
 * cell only when setCell is called. setIcon dereferences the cell, so setCell must come first.
 */
package com.seldator.JavaPowUpload;

import java.awt.Rectangle;
import java.io.File;

import javax.swing.ImageIcon;

/**
 * File entry that carries a thumbnail cell 
 **/

public class CachedFile extends File {

	private static final long serialVersionUID = 4335101905155334582L;
	private ThumbnailCell cell;
	private boolean flagged = false;
	protected boolean checked;
	protected int index = -1;
	protected File[] children = null;
	protected Rectangle rect = null;
	protected int childCount = -1;
	
	public CachedFile(File file, String name) {
		super(file, name);
	}
	
	public CachedFile(String name) {
		super(name);
	}
	
	public CachedFile(File file, String name, boolean flagged) {
		super(file, name);
		this.flagged=flagged;
	}
	
	public void setCell(ThumbnailCell cell) {
		this.cell=cell;
		cell.setChecked(this.flagged);
	}
	
	public ThumbnailCell getCell() {
		return this.cell;
	}
	
	protected void setRect(Rectangle r) {
		this.rect = r;
	}
	
	protected void setIcon(ImageIcon icon) {
		if(icon!=null) {
			this.cell.setSourceIcon(icon);
			this.cell.setEditable(this.checked);
		}
	}	
	
	@Override
	public String toString() {
		// Root entries have no parent, so they show their full path; all others show just the
		// name.
		if(this.getParentFile()==null) {
			return this.getPath();
		} else {
			return this.getName();
		}
	}
}
