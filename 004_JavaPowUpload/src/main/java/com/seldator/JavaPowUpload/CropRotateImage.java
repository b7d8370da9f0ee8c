/*
 * Keeps the state behind a thumbnail that can be rotated in 90-degree steps and cropped. That
 * state is the source image, its unrotated bounds, the current angle, and the crop in two forms:
 * as drawn on the rotated cell (cell.cropResult) and as mapped back onto the unrotated image
 * (cropBounds). setCell or setIcon must run first, because rotate, applyCrop and getScaledBounds
 * all use the cell and the image. applyCrop and resetCrop rebuild the thumbnail through
 * AppUtils.createThumbnail, passing this object, and then rotate it by the current angle; rotate
 * only re-rotates the stored image. Every change sets dirty, and nothing here clears it.
 */
package com.seldator.JavaPowUpload;

import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

public abstract class CropRotateImage {

	ThumbnailCell cell = null;

	private BufferedImage image = null;

	protected boolean dirty = true;
	
	private String sessionId = null;

	protected boolean selected = false;

	/**
	 * Current rotation in degrees, which rotate keeps within 0..359.
	 */
	protected int angle = 0;

	private int cropAngle = 0;

	/**
	 * Crop in unrotated image coordinates; applyCrop sets it, resetCrop clears it, and null means
	 * uncropped.
	 */
	protected Rectangle cropBounds = null;

	private Rectangle originalBounds = null;

	protected Rectangle displayBounds = null;

	public CropRotateImage(String sId) {
		sessionId = sId;
	}

	/**
	 * The image and original bounds are taken only when the cell already holds an image; otherwise
	 * they keep their previous values. The icon image must be a BufferedImage or the cast fails.
	 */
	protected void setCell(ThumbnailCell cell) {
		if (cell.getIcon() != null && cell.getIcon().getImage() != null) {
			image = (BufferedImage) cell.getIcon().getImage();
			originalBounds = new Rectangle(0, 0, image.getWidth(), image.getHeight());
		}
		this.cell = cell;
	}

	protected final void setIcon(ImageIcon icon) {
		if (icon != null) {
			image = (BufferedImage) icon.getImage();
			originalBounds = new Rectangle(0, 0, image.getWidth(), image.getHeight());
			if (cell != null) {
				cell.setIcon(icon);
				cell.setRotatable(selected);
			} else {
				// When there is no cell yet, one is created around the icon and labelled with this
				// object's toString().
				cell = new ThumbnailCell(sessionId, icon, this.toString(), selected, true, true);
			}
		}
	}

	protected final Rectangle getCellBounds() {
		if (cell != null) {
			return cell.cropResult;
		} else {
			return null;
		}
	}

	protected final Rectangle getCrop() {
		return cropBounds;
	}

	protected final int getAngle() {
		return angle;
	}

	protected final void setDisplayBounds(Rectangle displayBounds) {
		this.displayBounds = displayBounds;
	}

	protected final Rectangle getOriginalBounds() {
		return originalBounds;
	}

	protected final void applyCrop() {
		if (this.cell != null) {
			try {
				dirty = true;

				cropAngle = angle;
				// Map the crop rectangle back onto the unrotated image
				Rectangle rectangle = new Rectangle();
				// Only 0, 90, 180 and 270 are mapped; any other angle leaves the empty rectangle
				// created above.
				if (cropAngle == 0) {
					// At 0 degrees the cell's own rectangle object becomes cropBounds; it is not
					// copied.
					rectangle = cell.cropResult;
				}
				// For a 400x300 image at 90 degrees, a cell crop of (10,20,50,30) becomes x=20,
				// y=300-10-50=240, width 30, height 50.
				if (cropAngle == 90) {
					rectangle.x = cell.cropResult.y;
					rectangle.y = (image.getHeight() - cell.cropResult.x) - cell.cropResult.width;
					rectangle.width = cell.cropResult.height;
					rectangle.height = cell.cropResult.width;
				}
				// For the same 400x300 image at 180 degrees, (10,20,50,30) becomes (400-10-50,
				// 300-20-30, 50, 30) = (340,250,50,30).
				if (cropAngle == 180) {
					rectangle.x = (image.getWidth() - cell.cropResult.x) - cell.cropResult.width;
					rectangle.y = (image.getHeight() - cell.cropResult.y) - cell.cropResult.height;
					rectangle.width = cell.cropResult.width;
					rectangle.height = cell.cropResult.height;
				}
				if (cropAngle == 270) {
					rectangle.x = (image.getWidth() - cell.cropResult.y) - cell.cropResult.height;
					rectangle.y = cell.cropResult.x;
					rectangle.width = cell.cropResult.height;
					rectangle.height = cell.cropResult.width;
				}
				// Stored before the thumbnail is rebuilt from this object.
				cropBounds = rectangle;
				Manager.getInstance(sessionId).setCursor(new Cursor(Cursor.WAIT_CURSOR));
				// Height is passed before width. The rebuilt image is then rotated by the current
				// angle, so the cell keeps its orientation.
				image = AppUtils.createThumbnail(sessionId, this, (int) Manager.getInstance(sessionId).getParamLong("Common.DetailsArea.Thumbnails.Cell.ThumbHeight"), (int) Manager.getInstance(sessionId).getParamLong("Common.DetailsArea.Thumbnails.Cell.ThumbWidth"));
				cell.setIcon(new ImageIcon(AppUtils.rotateImage(sessionId, image, angle)));
				cell.setCropped(true);
			} catch (Exception e) {
				DebugLog.log("Exeption while crop operation: " + e);
			} finally {
				// Runs even after a failure, so the wait cursor is always restored.
				Manager.getInstance(sessionId).setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		}
	}

	protected final void resetCrop() {
		if (this.cell != null) {
			try {
				// Both crop forms are cleared before the rebuild, while the rotation is kept and
				// reapplied below.
				cropAngle = 0;
				cell.cropResult = null;
				cropBounds = null;
				cell.setCropped(false);
				dirty = true;
				Manager.getInstance(sessionId).setCursor(new Cursor(Cursor.WAIT_CURSOR));
				image = AppUtils.createThumbnail(sessionId, this, (int) Manager.getInstance(sessionId).getParamLong("Common.DetailsArea.Thumbnails.Cell.ThumbHeight"), (int) Manager.getInstance(sessionId).getParamLong("Common.DetailsArea.Thumbnails.Cell.ThumbWidth"));
				cell.setIcon(new ImageIcon(AppUtils.rotateImage(sessionId, image, angle)));
			} catch (Exception e) {
				DebugLog.log("Exeption while crop operation: " + e);
			} finally {
				Manager.getInstance(sessionId).setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		}
	}

	protected final void rotate(int rotateAngle) {
		// Wraps into 0..359: 270+90 gives 360, which is reset to 0; 0-90 gives -90, which is
		// raised to 270.
		angle += rotateAngle;
		if (angle < 0) {
			angle += 360;
		}
		if (angle >= 360) {
			angle = 0;
		}
		DebugLog.log("rotate angle:" + angle);
		// Discards the cell's pending crop rectangle on every turn.
		cell.cropRect = null;
		dirty = true;
		cell.setIcon(new ImageIcon(AppUtils.rotateImage(sessionId, image, angle)));
	}

	/**
	 * Ratio of displayed width to original width, e.g. 200/800 = 0.25. It stays 1.0 until
	 * setDisplayBounds is given a non-null value.
	 */
	protected final double getScale() {
		if (displayBounds != null) {
			return (double) displayBounds.width / originalBounds.width;
		} else {
			return 1.0;
		}
	}

	/**
	 * Scales the cell's clamped crop into display pixels and truncates each value:
	 * (100,40,400,200) at 0.25 gives (25,10,100,50).
	 */
	protected final Rectangle getScaledBounds() {
		Rectangle r = cell.getClampedCropRect();
		double scale = getScale();
		return new Rectangle((int) (r.x * scale), (int) (r.y * scale), (int) (r.width * scale), (int) (r.height * scale));
	}

}
