/*
 * Holds one image item's thumbnail cell along with its rotation and crop state, and rebuilds the
 * cell's icon when that state changes. rotate updates rotateAngle and starts the cell's animation.
 * applyCrop fixes that angle as appliedAngle, maps the cell's crop offset into rotated coordinates
 * and rebuilds the thumbnail. resetCrop clears the crop and rebuilds from the unmodified source.
 * image and imageBounds follow the icon the cell last received through setCell or setIcon, and the
 * rotation mapping reads their dimensions. Manager settings are looked up by managerId on each
 * use.
 */
package com.seldator.JavaPowUpload;

import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JList;

/**
 * Base class for items shown as thumbnail cells, with rotation and cropping 
 **/

public abstract class ImageItem {
	
	ThumbnailCell cell;
	private BufferedImage image = null;
	protected boolean dirty = true;
	private String managerId = null;
	protected boolean checked = false;
	protected int rotateAngle = 0;
	protected int appliedAngle = 0; 
	protected Rectangle rotatedRect = null;
	
	protected Rectangle imageBounds = null;
	protected Rectangle selection = null;
	
	public ImageItem(String managerId) {
		this.managerId = managerId;
	}
	
	protected void setCell(ThumbnailCell cell) {
		// Only a cell that already holds an image is adopted as the source. The icon's image is
		// cast to BufferedImage, so the cell must hold one, and imageBounds starts at the origin
		// with the full image size.
		if(cell.getSourceIcon()!=null&&cell.getSourceIcon().getImage()!=null) {
			this.image = (BufferedImage)cell.getSourceIcon().getImage();
			this.imageBounds = new Rectangle(0,0,this.image.getWidth(),this.image.getHeight());
		}
		this.cell = cell;
	}
	
	protected void refreshCell() {
		if(this.cell!=null) {
			this.cell.loadProgressIcon(managerId);
		}
	}
	
	protected void setIcon(ImageIcon icon) {
		if(icon!=null) {
			Manager manager = Manager.getInstance(managerId);
			// Cells are editable when checking files is allowed for the active mode: the upload
			// setting in upload mode, the download setting otherwise. This flag is used only when
			// a new cell is built.
			boolean edit = (manager.getParamBool("Common.UploadMode")&&manager.getParamBool("Upload.AllowCheckFiles"))||(!manager.getParamBool("Common.UploadMode")&&manager.getParamBool("Download.AllowCheckFiles"));
			if(this.cell==null) {
				this.cell = new ThumbnailCell(managerId, icon, this.toString(), this.checked, edit, true);
			} else {
				this.cell.setSourceIcon(icon);
				// An existing cell takes its editable state from checked instead of the mode
				// settings.
				this.cell.setEditable(this.checked);
			}
			this.image = (BufferedImage)this.cell.getSourceIcon().getImage();
			this.imageBounds = new Rectangle(0,0,this.image.getWidth(),this.image.getHeight());
		}
	}	
	
	protected ThumbnailCell getCell() {
		return this.cell;
	}
	
	protected Rectangle getCellBounds() {
		if(this.cell!=null) {
			return this.cell.cropOffset;
		}
		return null;
	}
	
	protected Rectangle getRotatedRect() {
		return rotatedRect;
	}
	
	// maps the cell's crop offset into the coordinates of the image rotated by appliedAngle
	private Rectangle computeRotatedRect() {
		Rectangle r = new Rectangle();
		// At 0 degrees the cell's own cropOffset object is returned, not a new rectangle. An angle
		// other than 0, 90, 180 or 270 yields an empty rectangle.
		if(this.appliedAngle==0) {
			r = this.cell.cropOffset;
		}
		// Worked example at 90 degrees with a 400x300 image and crop offset (10,20,100,50): x=20,
		// y=300-10-100=190, width 50, height 100, so width and height swap.
		if(this.appliedAngle==90) {
			r.x = this.cell.cropOffset.y;
			r.y = this.image.getHeight() - this.cell.cropOffset.x - this.cell.cropOffset.width;
			r.width = this.cell.cropOffset.height;
			r.height = this.cell.cropOffset.width;
		}
		if(this.appliedAngle==180) {
			r.x = this.image.getWidth() - this.cell.cropOffset.x - this.cell.cropOffset.width;
			r.y = this.image.getHeight() - this.cell.cropOffset.y - this.cell.cropOffset.height;
			r.width = this.cell.cropOffset.width;
			r.height = this.cell.cropOffset.height;
		}
		if(this.appliedAngle==270) {
			r.x = this.image.getWidth() - this.cell.cropOffset.y - this.cell.cropOffset.height;
			r.y = this.cell.cropOffset.x;
			r.width = this.cell.cropOffset.height;
			r.height = this.cell.cropOffset.width;
		}
		return r;
	}
	
	public int getRotateAngle() {
		return rotateAngle;
	}
	
	public void setRotateAngle(int angle) {
		// Resetting to 0 first makes the result the given angle after rotate's wrap-around; for
		// example, setRotateAngle(-90) gives 270. The rotation starts with no list and animation
		// mode -1.
		this.rotateAngle=0;
		this.rotate(angle,null,-1);
	}
	
	protected void setSelection(Rectangle selection) {
		this.selection=selection;
	}
	
	// takes over a crop rectangle kept for the same file (CachedFile.rect) as the applied crop
	protected void setRect(Rectangle rect) {
		this.rotatedRect=rect;
	}
	
	protected Rectangle getImageBounds() {
		return this.imageBounds;
	}
	
	protected void applyCrop() {
		if (cell != null) {
			try {
				dirty=true;
				// appliedAngle and rotatedRect are captured before the thumbnail is rebuilt, so
				// the mapping uses the current image's dimensions.
				appliedAngle=this.getRotateAngle();
				rotatedRect=this.computeRotatedRect();
				// The wait cursor is restored in finally even when thumbnail creation or rotation
				// throws; failures are only logged.
				Manager.getInstance(managerId).setCursor(new Cursor(Cursor.WAIT_CURSOR));
				this.image = AppUtils.createThumbnail(managerId, this, (int) Manager.getInstance(managerId).getParamLong("Common.DetailsArea.Thumbnails.Cell.ThumbHeight"), (int) Manager.getInstance(managerId).getParamLong("Common.DetailsArea.Thumbnails.Cell.ThumbWidth"));
				this.cell.setSourceIcon(new ImageIcon(AppUtils.rotateImage(managerId, this.image, this.getRotateAngle())));
				this.cell.setCropMode(true);
			} catch (Exception e) {
				Logger.debug("Exeption while crop operation: "+e);
			} finally {
				Manager.getInstance(managerId).setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		}
	}
	
	protected void resetCrop() {
		if (cell != null) {
			try {
				// Undoes applyCrop: the crop offset, applied angle and rotatedRect are cleared,
				// the cell keeps only the live rotation angle, and the thumbnail is rebuilt and
				// rotated again.
				appliedAngle=0;
				this.cell.cropOffset = null;
				this.cell.setAngle(this.rotateAngle);
				rotatedRect=null;
				this.cell.setCropMode(false);
				dirty=true;
				Manager.getInstance(managerId).setCursor(new Cursor(Cursor.WAIT_CURSOR));
				this.image = AppUtils.createThumbnail(managerId, this, (int) Manager.getInstance(managerId).getParamLong("Common.DetailsArea.Thumbnails.Cell.ThumbHeight"), (int) Manager.getInstance(managerId).getParamLong("Common.DetailsArea.Thumbnails.Cell.ThumbWidth"));
				this.cell.setSourceIcon(new ImageIcon(AppUtils.rotateImage(managerId, this.image, this.getRotateAngle())));
			} catch (Exception e) {
				Logger.debug("Exeption while crop operation: "+e);
			} finally {
				Manager.getInstance(managerId).setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		}
	}
	
	protected void rotate(int angle, JList list, int animationMode) {
		this.rotateAngle+=angle;
		// Wraps for 90-degree steps: 0-90 becomes 270, and 270+90 reaches 360 and becomes 0.
		if(this.rotateAngle<0)
			this.rotateAngle+=360;
		if(this.rotateAngle>=360)
			this.rotateAngle=0;
		Logger.debug("rotate angle:"+this.rotateAngle);
		// Clears the cell's cached crop rectangle and marks the item dirty before the cell
		// animates to the new angle.
		this.cell.cropRect=null;
		this.dirty=true;
		getCellBounds();
		this.cell.startRotation(angle, list, animationMode);
	}
	
	protected double getScale() {
		double r = 1.0d;
		if(this.selection!=null) {
			// For example, a 200 px wide selection over an 800 px wide image gives 0.25. Without a
			// selection the scale is 1.
			r = (double) this.selection.width/this.imageBounds.width;
		}
		return r;
	}
	
	protected Rectangle getScaledCropRect() {
		Rectangle r = this.cell.computeCropRect();
		double scale = getScale();
		// Each coordinate is scaled and truncated: crop (10,20,100,50) at scale 0.25 becomes
		// (2,5,25,12).
		return new Rectangle((int)(r.x*scale), (int)(r.y*scale), (int)(r.width*scale), (int)(r.height*scale));
	}
}
