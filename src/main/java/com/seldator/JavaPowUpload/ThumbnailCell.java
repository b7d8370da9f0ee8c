/*
 * Renders one thumbnail cell for a list as a Swing panel with three parts: a centered image, an
 * edit strip (rotate left, crop, reset crop, rotate right) and a bottom row (optional checkbox,
 * status icon, title). The edit strip and bottom row are overlaid on the image through a layered
 * pane, and sizes, colors, fonts and icons come from Manager parameters looked up by instanceId.
 * Callers hit-test clicks and tooltips with getButtonAt, while computeCropOffset and
 * computeCropRect clamp the shared cropRect to the image and convert it to image coordinates. One
 * 10 ms Swing Timer drives both the edit-strip slide (animDirection) and stepwise rotation
 * (rotateDirection). On each tick it repaints the list cell at listIndex, and it stops once both
 * directions are -1.
 */
package com.seldator.JavaPowUpload;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;

class ThumbnailCell extends JPanel implements ActionListener {
	/**
	 * Image that rotation and crop math work from; each completed 90-degree rotation step replaces
	 * it with the rotated image.
	 */
	private ImageIcon sourceIcon;

	/**
	 * label with file title
	 */
	private JLabel nameLabel;

	/**
	 * label with thumbnail
	 */
	private JLabel thumbLabel;

	/**
	 * label with status icon
	 */
	private JLabel statusLabel;

	/**
	 * left rotate label
	 */
	protected JLabel rotateLeftLabel;

	/**
	 * right rotate label
	 */
	protected JLabel rotateRightLabel;

	/**
	 * crop label
	 */
	protected JLabel cropLabel;

	/**
	 * reset crop label
	 */
	protected JLabel resetCropLabel;

	/**
	 * panel with edit icons
	 */
	protected JPanel editPanel;

	/**
	 * image panel
	 */
	protected JPanel imagePanel;

	/**
	 * Holds imagePanel on the default layer and editPanel and bottomPanel on layer 1, so both
	 * strips paint over the thumbnail.
	 */
	private JLayeredPane layeredPane = new JLayeredPane();

	/**
	 * panel with status and filename
	 */
	protected JPanel bottomPanel;

	/**
	 * file select checkbox
	 */
	protected JCheckBox checkBox;

	/**
	 * When true and selectionSize is set, paint adds a "w: h:" size label next to the crop
	 * rectangle.
	 */
	protected boolean showCropSize = false;

	/**
	 * Crop rectangle relative to thumbLabel's origin, as last computed by computeCropOffset; null
	 * when there is no usable crop.
	 */
	protected Rectangle cropOffset;

	/**
	 * Crop rectangle in this cell's coordinates; paint draws it outside crop mode, and
	 * computeCropOffset overwrites it with the clamped version.
	 */
	protected Rectangle cropRect;

	/**
	 * Only width and height are read, for the size label drawn by paint.
	 */
	protected Rectangle selectionSize = null;

	private boolean editable = false;

	/**
	 * While true, paint skips the crop rectangle; setCropMode also swaps which crop label is
	 * visible.
	 */
	private boolean cropMode = false;

	private boolean checkEnabled = false;

	/**
	 * Together with editable, gates both building the edit labels and showing the edit strip.
	 */
	protected boolean allowEdit = true;

	/**
	 * True only when both the requested mode and the Common.UploadMode parameter are true.
	 */
	private boolean uploadMode = false;

	/**
	 * Size the generated icons are drawn to, and the edit strip's height; setEditable raises
	 * iconHeight to the tallest edit icon.
	 */
	protected int iconWidth = 16;

	protected int iconHeight = 16;

	/**
	 * Position where paint draws overlayText whenever it is non-null.
	 */
	private int textX = -1;

	private int textY = -1;

	private String overlayText = null;

	private URL codeBase = null;

	private String instanceId = null;

	/**
	 * Defaults of 100 apply only when no Manager exists for the instance; otherwise the
	 * constructor reads them from parameters.
	 */
	int thumbHeight = 100;

	int thumbWidth = 100;

	/**
	 * Shared tick source for both the slide and rotation animations; its listener is this cell's
	 * actionPerformed.
	 */
	private Timer animTimer = null;

	/**
	 * -1 idle, 0 slides the edit strip down into view, 1 slides it up out of view.
	 */
	private int animDirection = -1;

	/**
	 * -1 idle, 0 rotates left (angle decreasing), 1 rotates right.
	 */
	private int rotateDirection = -1;

	/**
	 * List and row whose cell bounds are repainted on every tick; both are cleared when the timer
	 * stops.
	 */
	private JList list;

	private int listIndex;

	/**
	 * Current rotation in degrees, changed in steps of 3 and reset to 0 whenever a new image is
	 * shown.
	 */
	private double angle = 0;

	/**
	 * Builds the layered layout, sizes the cell from parameters, creates edit labels when
	 * editable, and applies the configured background colors; the timer is created here but not
	 * started.
	 */
	public ThumbnailCell(String instanceId, ImageIcon imageIcon, String title,
			boolean editable, boolean checkEnabled, boolean allowEdit) {

		Logger.log("Thumbnail control constructor!!!!");
		animTimer = new Timer(10, this);

		this.checkEnabled = checkEnabled;
		this.allowEdit = allowEdit;
		this.instanceId = instanceId;
		this.editable = editable;
		this.codeBase = Manager.getInstance(instanceId).getCodeBase();

		imagePanel = new JPanel();
		BoxLayout imagePanelLayout = new BoxLayout(imagePanel, BoxLayout.Y_AXIS);

		editPanel = new JPanel();
		BoxLayout editLayout = new BoxLayout(editPanel, BoxLayout.X_AXIS);
		editPanel.setLayout(editLayout);
		editPanel.setAlignmentY(Component.TOP_ALIGNMENT);

		setLayout(new BorderLayout());
		imagePanel.setLayout(imagePanelLayout);

		// With the edit strip enabled the cell is square, using the larger configured side; for
		// example, 120 wide and 90 high gives 120 by 120.
		if (Manager.getInstance(instanceId) != null) {

			if (!Manager.getInstance(this.instanceId).getParamBool(
					"Common.DetailsArea.Thumbnails.Cell.ShowEditPanel")) {
				// get the width and height, based on the cell parameters
				this.thumbHeight = (int) Manager.getInstance(instanceId)
						.getParamLong(
								"Common.DetailsArea.Thumbnails.Cell.ThumbHeight");
				this.thumbWidth = (int) Manager.getInstance(instanceId)
						.getParamLong(
								"Common.DetailsArea.Thumbnails.Cell.ThumbWidth");
			} else {
				// use a square cell if editPanel enabled
				this.thumbHeight = (int) Math.max(Manager.getInstance(
						instanceId).getParamLong(
						"Common.DetailsArea.Thumbnails.Cell.ThumbWidth"),
						Manager.getInstance(instanceId).getParamLong(
								"Common.DetailsArea.Thumbnails.Cell.ThumbHeight"));
				this.thumbWidth = thumbHeight;
			}
		}

		thumbLabel = new JLabel();
		// Must run after thumbLabel exists, because updateThumbnail sets its icon.
		setSourceIcon(imageIcon);

		bottomPanel = new JPanel();
		BoxLayout layout = new BoxLayout(bottomPanel, BoxLayout.X_AXIS);
		bottomPanel.setLayout(layout);
		bottomPanel.setAlignmentY(Component.BOTTOM_ALIGNMENT);
		bottomPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

		nameLabel = new JLabel(title, SwingConstants.CENTER);
		nameLabel.setOpaque(false);

		thumbLabel.setOpaque(true);

		// the status label
		statusLabel = new JLabel();
		statusLabel.setOpaque(false);

		// center vertically/horizontally
		thumbLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		thumbLabel.setAlignmentY(Component.CENTER_ALIGNMENT);
		nameLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

		// update dimension
		setPreferredSize(new Dimension(thumbWidth, thumbHeight));
		setMaximumSize(new Dimension(this.thumbWidth, thumbHeight));
		setMinimumSize(new Dimension(this.thumbWidth, thumbHeight));
		// The edit strip is 4 pixels narrower than the cell, matching the 2-pixel empty border set
		// on each side below.
		editPanel.setBounds(new Rectangle(0, 0, this.thumbWidth - 4,
				iconHeight));
		// This color is replaced below by the translucent cell background whenever a Manager
		// exists.
		editPanel.setBackground(new Color(255, 0, 0, 100));

		imagePanel.setBounds(new Rectangle(0, 0, thumbWidth, thumbHeight));

		this.add(layeredPane, BorderLayout.CENTER);
		layeredPane
				.setBounds(new Rectangle(0, 0, this.thumbWidth, thumbHeight));
		// The image goes on the default layer, and the edit strip goes on layer 1 above it.
		layeredPane.add(imagePanel, JLayeredPane.DEFAULT_LAYER, 0);
		layeredPane.add(editPanel, Integer.valueOf(1), 0);
		editPanel.setVisible(true);

		// Animated hiding parks the strip just above the top edge (y = -iconHeight) so the timer
		// can slide it in. iconHeight is still its default here because setEditable runs later.
		if (Manager.getInstance(this.instanceId)
				.getParamBool(
						"Common.DetailsArea.Thumbnails.Cell.EditPanel.HideForInactive.Animate")) {
			// hide edit panel if necessary
			editPanel.setLocation(0, -this.iconHeight);
		} else {
			if (Manager.getInstance(this.instanceId)
					.getParamBool(
							"Common.DetailsArea.Thumbnails.Cell.EditPanel.HideForInactive")) {
				editPanel.setVisible(false);
			}
		}

		// Creates the edit labels when both editable and allowEdit are true.
		setEditable(editable);

		// build the ui
		imagePanel.add(Box.createVerticalGlue());
		imagePanel.add(thumbLabel);
		imagePanel.add(Box.createVerticalGlue());

		// the checkbox
		checkBox = new JCheckBox();
		checkBox.setAlignmentX(JCheckBox.LEFT_ALIGNMENT);
		checkBox.setPreferredSize(new Dimension(18, 18));
		checkBox.setOpaque(false);

		// The title is capped 20 pixels narrower than the cell and 15 pixels high.
		nameLabel.setPreferredSize(new Dimension(thumbWidth - 20, 15));
		nameLabel.setMaximumSize(new Dimension(thumbWidth - 20, 15));

		bottomPanel.setPreferredSize(new Dimension(thumbWidth, 20));
		bottomPanel.setMaximumSize(new Dimension(thumbWidth, 25));
		bottomPanel.setMinimumSize(new Dimension(thumbWidth, 15));

		Logger.log("Thumbnail created with checkEnabled " + checkEnabled);

		// The checkbox is added only when checks are enabled; rebuildBottomRow can later add or
		// drop it.
		if (checkEnabled) {
			bottomPanel.add(checkBox);
			bottomPanel.add(Box.createHorizontalGlue());
		} else {
			Logger.log("Thumbnail created with checkEnabled " + checkEnabled);
		}

		bottomPanel.add(statusLabel);
		bottomPanel.add(Box.createHorizontalGlue());
		bottomPanel.add(nameLabel);
		bottomPanel.add(Box.createHorizontalGlue());

		// bottom layer
		bottomPanel.setBounds(new Rectangle(0, this.thumbHeight - 25,
				thumbWidth, 25));
		layeredPane.add(bottomPanel, Integer.valueOf(1), 0);

		if (Manager.getInstance(instanceId) != null) {

			// Background falls back from the cell color to the thumbnails-area color, then to the
			// common color.
			Color color = Manager.getInstance(instanceId).getColorParam(
					"Common.DetailsArea.Thumbnails.Cell.BackgroundColor");
			if (color == null) {
				color = Manager.getInstance(instanceId).getColorParam(
						"Common.DetailsArea.Thumbnails.BackgroundColor");
			}

			if (color == null) {
				color = Manager.getInstance(instanceId).getColorParam(
						"Common.BackgroundColor");
			}

			Manager.getInstance(instanceId).applyFont(nameLabel,
					"Common.DetailsArea.Thumbnails.Cell.");
			this.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
			// An alpha of 175 out of 255 makes the overlays translucent so the thumbnail shows
			// through.
			editPanel.setBackground(new Color(color.getRed(), color.getGreen(),
					color.getBlue(), 175));

			if (bottomPanel != null) {
				bottomPanel.setBackground(new Color(color.getRed(), color
						.getGreen(), color.getBlue(), 175));
			}
			thumbLabel.setBackground(color);

			if (this.checkBox != null) {
				this.checkBox.setBackground(new Color(color.getRed(), color
						.getGreen(), color.getBlue(), 175));
			}

			this.setBackground(color);
		}
	}

	protected boolean isEditable() {
		return this.editable;
	}

	/**
	 * Skips the update when the new icon has the same class and, for ImageIcons, wraps the same
	 * Image. A null argument always goes through and clears the icon.
	 */
	public void setStatusIcon(Icon s) {
		// check if icon was changed
		if (s != null
				&& statusLabel.getIcon() != null
				&& statusLabel.getIcon().getClass()
						.equals(s.getClass())
				&& (!(s instanceof ImageIcon) || ((ImageIcon) statusLabel
						.getIcon()).getImage().equals(((ImageIcon) s).getImage()))) {
			Logger.log("Status icon DID NOT changed");
			return;
		}

		statusLabel.setIcon(s);
		statusLabel.repaint();
		Logger.log("Status icon changed");
	}

	/**
	 * Sliding out needs the animate parameter, a list and an index of at least 0; otherwise the
	 * strip is hidden at once. deactivate passes null and -1, so it always takes the immediate
	 * path.
	 */
	public void hideEditPanel(JList list, int listIndex) {
		if (editPanel != null) {
			if (Manager
					.getInstance(instanceId)
					.getParamBool(
							"Common.DetailsArea.Thumbnails.Cell.EditPanel.HideForInactive.Animate")
					&& list != null && listIndex >= 0) {
				this.list = list;
				this.listIndex = listIndex;
				animDirection = 1;

				if (!animTimer.isRunning()) {
					animTimer.start();
				}
			} else {
				editPanel.setVisible(false);
				editPanel.updateUI();
			}
		}
	}

	/**
	 * The strip is shown only when editing is allowed, the cell is editable and ShowEditPanel is
	 * on. The animated path follows the same rules as hideEditPanel.
	 */
	public void showEditPanel(JList list, int listIndex) {
		if (editPanel != null
				&& allowEdit
				&& editable
				&& Manager
						.getInstance(instanceId)
						.getParamBool(
								"Common.DetailsArea.Thumbnails.Cell.ShowEditPanel")) {
			if (Manager
					.getInstance(instanceId)
					.getParamBool(
							"Common.DetailsArea.Thumbnails.Cell.EditPanel.HideForInactive.Animate")
					&& list != null && listIndex >= 0) {

				// If a slide is already running, this blocks the calling thread for up to 200 ms
				// on this cell's monitor before retargeting the animation.
				if (animTimer.isRunning()) {
					synchronized (this) {
						try {
							wait(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				this.list = list;
				this.listIndex = listIndex;
				animDirection = 0;

				if (!animTimer.isRunning()) {
					animTimer.start();
				}
			} else {
				editPanel.setVisible(true);
				editPanel.updateUI();
			}
		}
	}

	public void hideBottomRow() {
		if (bottomPanel != null && bottomPanel.isVisible()) {
			bottomPanel.setVisible(false);
		}
	}

	public void showBottomRow() {
		if (bottomPanel != null && !bottomPanel.isVisible()) {
			bottomPanel.setVisible(true);
		}
	}

	/**
	 * Passes null and -1 so the strip hides without animation.
	 */
	public void deactivate() {
		hideEditPanel(null, -1);
		hideBottomRow();
	}

	/**
	 * Passes null and -1 so the strip shows without animation.
	 */
	public void activate() {
		showEditPanel(null, -1);
		showBottomRow();
	}

	/**
	 * Rebuilds the row when entering upload mode, or when leaving it while Common.UploadMode is on
	 * and Upload.AllowCheckFiles is off. Any other false call leaves the row alone.
	 * rebuildBottomRow receives the argument, not the combined field.
	 */
	protected void setUploadMode(boolean uploadMode) {
		Manager manager = Manager.getInstance(instanceId);
		this.uploadMode = uploadMode && manager.getParamBool("Common.UploadMode");
		if (uploadMode) {
			rebuildBottomRow(uploadMode);
		} else if (manager.getParamBool("Common.UploadMode")
				&& !manager.getParamBool("Upload.AllowCheckFiles")) {
			rebuildBottomRow(uploadMode);
		}
	}

	protected boolean isUploadMode() {
		return this.uploadMode;
	}

	// a cell in upload mode stands for a file-view entry that was checked into the upload list
	protected boolean isActive() {
		return isUploadMode();
	}

	/**
	 * Labels are built once: the rotateLeftLabel null check skips rebuilding, and setting false
	 * later does not remove them. Each icon comes from its URL parameter, or is generated at 16 by
	 * 16 when that parameter is absent. Order in the strip is rotate left, crop, reset crop, glue,
	 * rotate right, so the glue pushes rotate right to the right edge.
	 */
	protected void setEditable(boolean editable) {
		this.editable = editable;

		if (this.editable && rotateLeftLabel == null && this.allowEdit) {
			// create rotate left label
			ImageIcon rotateLeftIcon = Manager.getInstance(instanceId)
					.getIconParam(
							"Common.DetailsArea.Thumbnails.Cell.RotateLeftIcon.Url");

			if (rotateLeftIcon == null) {
				rotateLeftIcon = new ImageIcon(createRotateLeftIcon());
			}

			rotateLeftLabel = new JLabel("", rotateLeftIcon,
					SwingConstants.LEFT);
			rotateLeftLabel.setToolTipText(Manager.getInstance(instanceId)
					.getParam(
							"Common.DetailsArea.Thumbnails.Cell.RotateLeftIcon.ToolTipText"));
			if (thumbLabel != null) {
				// Unlike the later checks, this sets iconHeight outright instead of only raising
				// it.
				iconHeight = rotateLeftIcon.getIconHeight();
			}

			rotateLeftLabel.setAlignmentX(JLabel.LEFT_ALIGNMENT);
			editPanel.add(rotateLeftLabel);

			// create crop label
			ImageIcon cropIcon = Manager.getInstance(instanceId).getIconParam(
					"Common.DetailsArea.Thumbnails.Cell.CropIcon.Url");

			if (cropIcon == null) {
				cropIcon = new ImageIcon(createCropIcon());
			}

			cropLabel = new JLabel("", cropIcon, SwingConstants.LEFT);
			cropLabel.setToolTipText(Manager.getInstance(instanceId).getParam(
					"Common.DetailsArea.Thumbnails.Cell.CropIcon.ToolTipText"));
			if (thumbLabel != null && cropIcon.getIconHeight() > iconHeight) {
				iconHeight = cropIcon.getIconHeight();
			}
			cropLabel.setAlignmentX(JLabel.LEFT_ALIGNMENT);
			// The crop label starts disabled; computeCropOffset and setCropMode enable it.
			cropLabel.setEnabled(false);

			editPanel.add(cropLabel);

			// create reset crop label
			ImageIcon resetCropIcon = Manager
					.getInstance(instanceId)
					.getIconParam(
							"Common.DetailsArea.Thumbnails.Cell.ResetCropIcon.Url");
			if (resetCropIcon == null) {
				resetCropIcon = new ImageIcon(createResetIcon());
			}

			resetCropLabel = new JLabel("", resetCropIcon, SwingConstants.LEFT);
			resetCropLabel
					.setToolTipText(Manager
							.getInstance(instanceId)
							.getParam(
									"Common.DetailsArea.Thumbnails.Cell.ResetCropIcon.ToolTipText"));

			if (resetCropIcon != null
					&& resetCropIcon.getIconHeight() > iconHeight) {
				iconHeight = resetCropIcon.getIconHeight();
			}
			resetCropLabel.setAlignmentX(JLabel.LEFT_ALIGNMENT);
			// Reset crop stays hidden until setCropMode(true) shows it in place of the crop label.
			resetCropLabel.setVisible(false);
			editPanel.add(resetCropLabel);
			editPanel.add(Box.createHorizontalGlue());

			// create rotate right label
			ImageIcon rotateRightIcon = Manager.getInstance(instanceId)
					.getIconParam(
							"Common.DetailsArea.Thumbnails.Cell.RotateRightIcon.Url");

			if (rotateRightIcon == null) {
				rotateRightIcon = new ImageIcon(createRotateRightIcon());
			}

			rotateRightLabel = new JLabel("", rotateRightIcon,
					SwingConstants.RIGHT);
			rotateRightLabel
					.setToolTipText(Manager
							.getInstance(instanceId)
							.getParam(
									"Common.DetailsArea.Thumbnails.Cell.RotateRightIcon.ToolTipText"));

			if (thumbLabel != null
					&& rotateRightIcon.getIconHeight() > iconHeight) {
				iconHeight = rotateRightIcon.getIconHeight();
			}

			rotateRightLabel.setAlignmentX(JLabel.RIGHT_ALIGNMENT);
			editPanel.add(rotateRightLabel);

			// The strip's preferred height follows the tallest icon found above.
			editPanel.setPreferredSize(new Dimension(thumbWidth, iconHeight));
		}
	}

	protected void setTitle(String title) {
		nameLabel.setText(title);
		nameLabel.updateUI();
	}

	protected void setChecked(boolean b) {
		if (checkBox != null)
			checkBox.setSelected(b);
	}

	/**
	 * Clears the row and re-adds its children so the checkbox can be placed first or left out;
	 * validate re-lays out the new children.
	 */
	protected void rebuildBottomRow(boolean uploadMode) {
		if (bottomPanel != null && checkBox != null) {
			bottomPanel.removeAll();

			if (uploadMode) {
				bottomPanel.add(checkBox);
				bottomPanel.add(Box.createHorizontalGlue());
			}

			bottomPanel.add(statusLabel);
			bottomPanel.add(Box.createHorizontalGlue());
			bottomPanel.add(nameLabel);
			bottomPanel.add(Box.createHorizontalGlue());
		}

		bottomPanel.validate();
	}

	protected String getTitle() {
		if (nameLabel != null)
			return nameLabel.getText();
		else
			return null;
	}

	/**
	 * Maps the hit code from getButtonAt to that label's tooltip; the checkbox (10) and empty
	 * space (-1) get none.
	 */
	@Override
	public String getToolTipText(MouseEvent event) {

		switch (this.getButtonAt(event.getPoint())) {
		case 1:
			return rotateLeftLabel.getToolTipText();
		case 2:
			return rotateRightLabel.getToolTipText();
		case 3:
			return cropLabel.getToolTipText();
		case 4:
			return resetCropLabel.getToolTipText();
		default:
			return null;
		}
	}

	/**
	 * The point is in this cell's coordinates and is compared with the bottom row's bounds.
	 */
	protected boolean isOverBottomRow(Point point) {

		if (nameLabel != null && bottomPanel.getBounds().contains(point))
			return true;

		return false;
	}

	/**
	 * Returns 1 for rotate left, 2 for rotate right, 3 for crop, 4 for reset crop, 10 for the
	 * checkbox and -1 otherwise, testing in that order. Label positions are relative to their
	 * panel, so the panel offset is added, and edges count as inside. For example, with the strip
	 * parked at y = -16, rotate left covers y from -16 to 0.
	 */
	protected int getButtonAt(Point point) {

		if (editPanel != null
				&& rotateLeftLabel != null
				&& point.x >= editPanel.getX() + rotateLeftLabel.getX()
				&& point.x <= editPanel.getX() + rotateLeftLabel.getX()
						+ rotateLeftLabel.getWidth()
				&& point.y >= editPanel.getY() + rotateLeftLabel.getY()
				&& point.y <= editPanel.getY() + rotateLeftLabel.getY()
						+ rotateLeftLabel.getHeight())
			return 1;

		if (rotateRightLabel != null
				&& point.x >= editPanel.getX() + rotateRightLabel.getX()
				&& point.x <= editPanel.getX() + rotateRightLabel.getX()
						+ rotateRightLabel.getWidth()
				&& point.y >= editPanel.getY() + rotateRightLabel.getY()
				&& point.y <= editPanel.getY() + rotateRightLabel.getY()
						+ rotateRightLabel.getHeight()) {
			return 2;
		}

		// Crop and reset crop must be visible to match, while the rotate labels match whether
		// visible or not.
		if (cropLabel != null
				&& cropLabel.isVisible()
				&& point.x >= editPanel.getX() + cropLabel.getX()
				&& point.x <= editPanel.getX() + cropLabel.getX()
						+ cropLabel.getWidth()
				&& point.y >= editPanel.getY() + cropLabel.getY()
				&& point.y <= editPanel.getY() + cropLabel.getY()
						+ cropLabel.getHeight()) {
			return 3;
		}

		if (resetCropLabel != null && resetCropLabel.isVisible()) {
			if (point.x >= editPanel.getX() + resetCropLabel.getX()
					&& point.x <= editPanel.getX() + resetCropLabel.getX()
							+ resetCropLabel.getWidth()
					&& point.y >= editPanel.getY() + resetCropLabel.getY()
					&& point.y <= editPanel.getY() + resetCropLabel.getY()
							+ resetCropLabel.getHeight()) {
				return 4;
			}
		}

		if (bottomPanel != null && checkBox != null
				&& point.x >= bottomPanel.getX() + checkBox.getX()
				&& point.x <= bottomPanel.getX() + checkBox.getX()
						+ checkBox.getWidth()
				&& point.y >= bottomPanel.getY() + checkBox.getY()
				&& point.y <= bottomPanel.getY() + checkBox.getY()
						+ checkBox.getHeight()) {
			return 10;
		}

		return -1;
	}

	protected ImageIcon getSourceIcon() {
		return sourceIcon;
	}

	protected boolean isCropMode() {
		return cropMode;
	}

	/**
	 * Entering crop mode resets the rotation angle, shows reset crop in place of crop and enables
	 * the crop label; leaving it reverses the swap.
	 */
	protected void setCropMode(boolean cropMode) {
		this.cropMode = cropMode;
		setAngle(0);

		if (this.resetCropLabel != null) {
			this.resetCropLabel.setVisible(this.cropMode);
			this.cropLabel.setVisible(!this.cropMode);
		}

		if (this.cropLabel != null) {
			this.cropLabel.setEnabled(this.cropMode);
		}

		editPanel.updateUI();
	}

	protected void setSourceIcon(ImageIcon sourceIcon) {
		this.sourceIcon = sourceIcon;
		updateThumbnail(this.sourceIcon);
	}

	/**
	 * Registers this cell as the icon's image observer so asynchronous image updates reach
	 * imageUpdate. A null icon leaves the current thumbnail in place.
	 */
	private void updateThumbnail(ImageIcon icon) {
		if (icon != null) {
			if (icon instanceof ImageIcon) {
				icon.setImageObserver(this);
			}

			thumbLabel.setIcon(icon);
			setAngle(0);
		}

		Logger.log("New thumbnail is "
				+ ((icon != null) ? "NOT NULL" : "NULL"));
	}

	/**
	 * The selected state tries BackgroundSelectedColor first, then falls back the same way as the
	 * constructor. The title color and font come from the Selected or plain cell parameters.
	 */
	protected void applyColors(String instanceId, boolean selected) {

		// pick the background color for the selection state
		Color color = null;

		String paramId = "Common.DetailsArea.Thumbnails.Cell.BackgroundColor";

		if (selected) {
			paramId = "Common.DetailsArea.Thumbnails.Cell.BackgroundSelectedColor";
		}

		if (Manager.getInstance(instanceId).getColorParam(paramId) != null) {
			color = Manager.getInstance(instanceId).getColorParam(paramId);
		} else if (Manager.getInstance(instanceId).getColorParam(
				"Common.DetailsArea.Thumbnails.BackgroundColor") != null) {
			color = Manager.getInstance(instanceId).getColorParam(
					"Common.DetailsArea.Thumbnails.BackgroundColor");
		} else if (Manager.getInstance(instanceId).getColorParam(
				"Common.BackgroundColor") != null) {
			color = Manager.getInstance(instanceId).getColorParam(
					"Common.BackgroundColor");
		}

		thumbLabel.setBackground(color);
		imagePanel.setBackground(color);

		// Overlays use the same color at alpha 175, so the edit strip and bottom row stay
		// translucent.
		Color overlayColor = new Color(color.getRed(), color.getGreen(),
				color.getBlue(), 175);
		nameLabel.setBackground(overlayColor);
		editPanel.setBackground(overlayColor);

		if (bottomPanel != null) {
			bottomPanel.setBackground(overlayColor);
		}

		if (this.checkBox != null) {
			this.checkBox.setBackground(overlayColor);
		}

		this.setBackground(color);

		if (selected) {
			nameLabel.setForeground(Manager.getInstance(instanceId)
					.getColorParam(
							"Common.DetailsArea.Thumbnails.Cell.SelectedTextColor"));
			Manager.getInstance(instanceId)
					.applyFont(
							nameLabel,
							"Common.DetailsArea.Thumbnails.Cell.Selected");
		} else {
			nameLabel.setForeground(Manager.getInstance(instanceId)
					.getColorParam(
							"Common.DetailsArea.Thumbnails.Cell.TextColor"));
			Manager.getInstance(instanceId).applyFont(nameLabel,
					"Common.DetailsArea.Thumbnails.Cell.");
		}
	}

	/**
	 * Draws children first, then the overlays on top of them.
	 */
	@Override
	public void paint(Graphics graphics) {
		super.paint(graphics);

		if (cropRect != null && !cropMode) {
			Graphics2D graphics2D = (Graphics2D) graphics;

			// draw plain rectangle
			graphics2D.setColor(Color.WHITE);
			// A solid white outline under a dashed colored one keeps the rectangle visible on both
			// light and dark images.
			graphics2D.drawRect(cropRect.x, cropRect.y, cropRect.width,
					cropRect.height);

			// draw dotted rect
			graphics2D.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT,
					BasicStroke.JOIN_BEVEL, 2, new float[] { 4 }, 2));
			graphics2D.setColor(Manager.getInstance(instanceId).getColorParam(
					"Common.DetailsArea.Thumbnails.Cell.CropRect.Color"));
			graphics2D.drawRect(cropRect.x, cropRect.y, cropRect.width,
					cropRect.height);

			// draw crop dimensions label if necessary
			if (selectionSize != null && showCropSize) {
				// The label sits 10 pixels right of and 20 pixels below the rectangle's
				// bottom-right corner; a rectangle at (10,10) sized 50 by 40 puts it at (70,70).
				this.drawTooltip(graphics, "w: " + selectionSize.width + " h:"
						+ selectionSize.height, cropRect.x + cropRect.width
						+ 10, cropRect.y + cropRect.height + 20);
			}
		}

		if (overlayText != null) {
			this.drawTooltip(graphics, overlayText, this.textX, this.textY);
		}
	}

	/**
	 * Draws text in a box styled like a Swing tooltip, 5 pixels larger than the text bounds. The
	 * box flips above or left when it would pass the clip size, then is clamped at 0.
	 */
	protected void drawTooltip(Graphics graphics, String text, int x, int y) {
		Graphics2D graphics2D = (Graphics2D) graphics;

		Rectangle2D textSize = null;
		int realX = x;
		int realY = y;
		graphics2D.setFont(UIManager.getFont("ToolTip.font"));
		textSize = graphics2D.getFontMetrics().getStringBounds(text, graphics);

		// Example: with a clip height of 100, y = 90 and text height 15, 90 + 15 + 5 = 110 exceeds
		// 100, so the box moves up to 75.
		if (y + textSize.getHeight() + 5 > graphics2D.getClipBounds().height) {
			realY = y - (int) textSize.getHeight();
		}

		if (x + textSize.getWidth() + 5 > graphics2D.getClipBounds().width) {
			realX = x - (int) textSize.getWidth();
		}

		if (realX < 0) {
			realX = 0;
		}

		if (realY < 0) {
			realY = 0;
		}

		Border border = UIManager.getBorder("ToolTip.border");

		graphics2D.setColor(UIManager.getColor("ToolTip.background"));
		graphics2D.fillRect(realX, realY, (int) textSize.getWidth() + 5,
				(int) textSize.getHeight() + 5);
		graphics2D.setBackground(UIManager.getColor("ToolTip.background"));
		graphics2D.setColor(UIManager.getColor("ToolTip.foreground"));
		// drawString takes a baseline, so the text is drawn one text height below the box top.
		graphics2D.drawString(text, realX + 2, realY + (int) textSize.getHeight());
		graphics2D.setStroke(new BasicStroke());

		// paint border
		if (border != null) {
			border.paintBorder(this, graphics2D, realX, realY,
					(int) textSize.getWidth() + 5,
					(int) textSize.getHeight() + 5);
		}
	}

	/**
	 * Clamps cropRect to the image area, which starts at thumbLabel's origin and is sourceIcon's
	 * size. The clamped rectangle is stored back into cropRect, and its offset from the label
	 * origin is returned. The crop label is enabled only for a positive size.
	 */
	protected Rectangle computeCropOffset() {
		Rectangle result = null;

		if (cropRect != null) {
			result = (Rectangle) cropRect.clone();
			cropOffset = (Rectangle) cropRect.clone();

			// Left overflow moves the edge to the label origin. Unless KeepAspectRatio is NO, the
			// width is restored, so the rectangle shifts instead of shrinking. Example: label x
			// 10, crop x 5 and width 30 gives x 10 and width 25, restored to 30.
			if (cropRect.x < thumbLabel.getX()) {
				cropOffset.x = 0;
				result.x = thumbLabel.getX();
				result.width = cropRect.width
						- (thumbLabel.getX() - cropRect.x);

				if (!Manager
						.getInstance(instanceId)
						.getParam(
								"Common.DetailsArea.Thumbnails.Cell.CropRect.KeepAspectRatio")
						.equalsIgnoreCase("NO")) {
					result.width += thumbLabel.getX() - cropRect.x;
				}
			}

			if (cropRect.y < thumbLabel.getY()) {
				cropOffset.y = 0;
				result.y = thumbLabel.getY();
				result.height = cropRect.height
						- (thumbLabel.getY() - cropRect.y);

				if (!Manager
						.getInstance(instanceId)
						.getParam(
								"Common.DetailsArea.Thumbnails.Cell.CropRect.KeepAspectRatio")
						.equalsIgnoreCase("NO")) {
					result.height += thumbLabel.getY() - cropRect.y;
				}
			}

			// Right overflow either shifts the rectangle back (keep aspect) or trims it (NO).
			// Example: label x 10, icon width 80, x 70 and width 30 overflows by 10, giving x 60,
			// or width 20 under NO.
			if (result.width + result.x > thumbLabel.getX()
					+ sourceIcon.getIconWidth()) {
				if (!Manager
						.getInstance(instanceId)
						.getParam(
								"Common.DetailsArea.Thumbnails.Cell.CropRect.KeepAspectRatio")
						.equalsIgnoreCase("NO")) {
					result.x -= ((result.width + result.x)
							- sourceIcon.getIconWidth() - thumbLabel.getX());
				} else {
					result.width -= ((result.width + result.x)
							- sourceIcon.getIconWidth() - thumbLabel.getX());
				}
			}

			if (result.height + result.y > thumbLabel.getY()
					+ sourceIcon.getIconHeight()) {
				if (!Manager
						.getInstance(instanceId)
						.getParam(
								"Common.DetailsArea.Thumbnails.Cell.CropRect.KeepAspectRatio")
						.equalsIgnoreCase("NO")) {
					result.y -= ((result.height + result.y)
							- sourceIcon.getIconHeight() - thumbLabel.getY());
				} else {
					result.height -= ((result.height + result.y)
							- sourceIcon.getIconHeight() - thumbLabel.getY());
				}
			}

			// Once clamped, the offset is measured from the label origin, so it is in image
			// pixels.
			cropOffset.x = result.x - thumbLabel.getX();
			cropOffset.y = result.y - thumbLabel.getY();
			cropRect = result;

			cropOffset.width = cropRect.width;
			cropOffset.height = cropRect.height;

			// A zero or negative size after clamping means no usable crop, so the offset becomes
			// null.
			if (cropOffset.width > 0 && cropOffset.height > 0) {
				this.cropLabel.setEnabled(true);
			} else {
				cropOffset = null;
				this.cropLabel.setEnabled(false);
			}

			editPanel.updateUI();
		} else {
			cropOffset = null;
			this.cropLabel.setEnabled(false);
			editPanel.updateUI();
		}

		return cropOffset;
	}

	/**
	 * Runs the same clamp as computeCropOffset, but changes no fields or labels. Negative sizes
	 * become 0, and the result is null when there is no crop rectangle.
	 */
	protected Rectangle computeCropRect() {
		Rectangle result = null;
		Rectangle rect = null;

		if (cropRect != null) {
			rect = (Rectangle) cropRect.clone();
			result = (Rectangle) cropRect.clone();

			if (cropRect.x < thumbLabel.getX()) {
				result.x = 0;
				rect.x = thumbLabel.getX();
				rect.width = cropRect.width - (thumbLabel.getX() - cropRect.x);

				if (!Manager
						.getInstance(instanceId)
						.getParam(
								"Common.DetailsArea.Thumbnails.Cell.CropRect.KeepAspectRatio")
						.equalsIgnoreCase("NO")) {
					rect.width += thumbLabel.getX() - cropRect.x;
				}
			}

			if (cropRect.y < thumbLabel.getY()) {
				result.y = 0;
				rect.y = thumbLabel.getY();
				rect.height = cropRect.height - (thumbLabel.getY() - cropRect.y);

				if (!Manager
						.getInstance(instanceId)
						.getParam(
								"Common.DetailsArea.Thumbnails.Cell.CropRect.KeepAspectRatio")
						.equalsIgnoreCase("NO")) {
					rect.height += thumbLabel.getY() - cropRect.y;
				}
			}

			if (rect.width + rect.x > thumbLabel.getX()
					+ sourceIcon.getIconWidth()) {
				if (!Manager
						.getInstance(instanceId)
						.getParam(
								"Common.DetailsArea.Thumbnails.Cell.CropRect.KeepAspectRatio")
						.equalsIgnoreCase("NO")) {
					rect.x -= ((rect.width + rect.x) - sourceIcon.getIconWidth() - thumbLabel
							.getX());
				} else {
					rect.width -= ((rect.width + rect.x) - sourceIcon
							.getIconWidth() - thumbLabel.getX());
				}
			}

			if (rect.height + rect.y > thumbLabel.getY()
					+ sourceIcon.getIconHeight()) {
				if (!Manager
						.getInstance(instanceId)
						.getParam(
								"Common.DetailsArea.Thumbnails.Cell.CropRect.KeepAspectRatio")
						.equalsIgnoreCase("NO")) {
					rect.y -= ((rect.height + rect.y) - sourceIcon
							.getIconHeight() - thumbLabel.getY());
				} else {
					rect.height -= ((rect.height + rect.y) - sourceIcon
							.getIconHeight() - thumbLabel.getY());
				}
			}

			result.x = rect.x - thumbLabel.getX();
			result.y = rect.y - thumbLabel.getY();
			result.width = rect.width;
			result.height = rect.height;

			if (result.width < 0) {
				result.width = 0;
			}

			if (result.height < 0) {
				result.height = 0;
			}
		}

		return result;
	}

	/**
	 * Draws an X inset by 2 pixels; with the default 16 by 16 size, the lines run (2,2) to (12,12)
	 * and (2,12) to (12,2).
	 */
	private BufferedImage createResetIcon() {
		int multiplier = 2;
		BufferedImage result = new BufferedImage(16, 16,
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics2D = result.createGraphics();

		graphics2D
				.setColor(Manager
						.getInstance(instanceId)
						.getColorParam(
								"Common.DetailsArea.Thumbnails.Cell.ResetCropIcon.Color"));
		graphics2D.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND,
				BasicStroke.JOIN_ROUND));

		graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		// Coordinates follow iconWidth and iconHeight at call time, while the canvas is always 16
		// by 16.
		graphics2D.draw(new Line2D.Double(multiplier, multiplier, iconWidth
				- multiplier * 2, iconHeight - multiplier * 2));
		graphics2D.draw(new Line2D.Double(multiplier, iconHeight - multiplier
				* 2, iconWidth - multiplier * 2, multiplier));

		return result;
	}

	/**
	 * Draws a square frame with slightly extended corners, crossed by a thin diagonal from
	 * bottom-left to top-right.
	 */
	private BufferedImage createCropIcon() {
		int multiplier = 2;

		BufferedImage result = new BufferedImage(16, 16,
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics2D = result.createGraphics();
		graphics2D
				.setColor(Manager
						.getInstance(instanceId)
						.getColorParam(
								"Common.DetailsArea.Thumbnails.Cell.CropIcon.Color"));
		graphics2D.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND,
				BasicStroke.JOIN_BEVEL));
		graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		graphics2D.draw(new Line2D.Double(multiplier - 2, multiplier,
				iconWidth - multiplier * 2, multiplier));
		graphics2D.draw(new Line2D.Double(multiplier, multiplier - 2,
				multiplier, iconHeight - multiplier * 2));
		graphics2D.draw(new Line2D.Double(multiplier, iconHeight - multiplier
				* 2, iconWidth - multiplier * 2 + 2, iconHeight - multiplier
				* 2));
		graphics2D.draw(new Line2D.Double(iconWidth - multiplier * 2,
				multiplier, iconWidth - multiplier * 2, iconHeight - multiplier
						* 2 + 2));
		graphics2D.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_ROUND,
				BasicStroke.CAP_ROUND));
		graphics2D.draw(new Line2D.Double(multiplier, iconHeight - multiplier
				* 2, iconWidth - multiplier * 2 + 2, multiplier - 2));

		return result;
	}

	/**
	 * Draws a curve from the bottom right, bending through the top right to the top left, with an
	 * arrowhead at (2,2).
	 */
	private BufferedImage createRotateLeftIcon() {
		int multiplier = 2;
		BufferedImage result = new BufferedImage(16, 16,
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = result.createGraphics();
		g.setColor(Manager
				.getInstance(instanceId)
				.getColorParam(
						"Common.DetailsArea.Thumbnails.Cell.RotateLeftIcon.Color"));
		g.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND,
				BasicStroke.JOIN_BEVEL));
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		QuadCurve2D quad = new QuadCurve2D.Float();
		quad.setCurve(iconWidth - multiplier * 2, iconHeight - multiplier * 2,
				iconWidth - multiplier * 2, multiplier, multiplier, multiplier);
		g.draw(quad);
		g.draw(new Line2D.Double(multiplier, multiplier, multiplier + 3,
				multiplier + 2));
		g.draw(new Line2D.Double(multiplier, multiplier, multiplier + 3,
				multiplier - 2));

		return result;
	}

	/**
	 * Mirrors the left icon: the curve runs from the bottom left to the top right, with the
	 * arrowhead at the right end.
	 */
	private BufferedImage createRotateRightIcon() {
		int multiplier = 2;
		BufferedImage result = new BufferedImage(16, 16,
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics2D = result.createGraphics();
		graphics2D
				.setColor(Manager
						.getInstance(instanceId)
						.getColorParam(
								"Common.DetailsArea.Thumbnails.Cell.RotateRightIcon.Color"));
		graphics2D.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND,
				BasicStroke.JOIN_BEVEL));

		graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		QuadCurve2D curve = new QuadCurve2D.Float();
		curve.setCurve(multiplier, iconHeight - multiplier * 2, multiplier,
				multiplier, iconWidth - multiplier * 2, multiplier);
		graphics2D.draw(curve);
		graphics2D.draw(new Line2D.Double(iconWidth - multiplier * 2,
				multiplier, iconWidth - multiplier * 2 - 3, multiplier - 2));
		graphics2D.draw(new Line2D.Double(iconWidth - multiplier * 2,
				multiplier, iconWidth - multiplier * 2 - 3, multiplier + 2));

		return result;
	}

	/**
	 * Each tick advances whichever animations are active by one step, repaints the list cell, and
	 * stops the timer once both animations are idle.
	 */
	public void actionPerformed(ActionEvent evt) {
		int slideStep = 1;

		if (animDirection >= 0) {

			if (animDirection == 1) {
				slideStep = -1;
			}

			// Hiding ends when the strip is fully above the top edge; showing ends when it reaches
			// y = 0. With a 16-pixel strip, either takes 16 ticks.
			if ((animDirection == 1 && Math.abs(editPanel.getY()) >= editPanel
					.getHeight())
					|| (animDirection == 0 && editPanel.getY() >= 0)) {
				animDirection = -1;
			} else {
				editPanel.setLocation(editPanel.getX(), editPanel.getY() + slideStep);
				editPanel.updateUI();
			}
		}

		if (rotateDirection >= 0) {
			// init speed
			int rotateStep = 1;

			if (rotateDirection == 0) {
				rotateStep = -1;
			}

			// apply rotation
			String paramId = "Common.DetailsArea.Thumbnails.Cell.BackgroundSelectedColor";
			Color color = Color.WHITE;

			if (Manager.getInstance(instanceId).getColorParam(paramId) != null) {
				color = Manager.getInstance(instanceId).getColorParam(paramId);
			} else if (Manager.getInstance(instanceId).getColorParam(
					"Common.DetailsArea.Thumbnails.BackgroundColor") != null) {
				color = Manager.getInstance(instanceId).getColorParam(
						"Common.DetailsArea.Thumbnails.BackgroundColor");
			} else if (Manager.getInstance(instanceId).getColorParam(
					"Common.BackgroundColor") != null) {
				color = Manager.getInstance(instanceId).getColorParam(
						"Common.BackgroundColor");
			}

			// Each tick re-renders from the unchanged sourceIcon at the new angle. sourceIcon's
			// image must be a BufferedImage, or the cast fails.
			this.angle += 3 * rotateStep;
			thumbLabel.setIcon(new ImageIcon(AppUtils.rotateImage(instanceId,
					(BufferedImage) sourceIcon.getImage(),
					angle, false, color)));

			// After 30 ticks of 3 degrees, the rotated image becomes the new sourceIcon.
			// setSourceIcon resets angle to 0, so the next rotation starts from that image.
			if ((angle % 90) == 0) {
				this.setSourceIcon(new ImageIcon(AppUtils.rotateImage(
						instanceId, (BufferedImage) sourceIcon.getImage(),
						angle, false, color)));
				rotateDirection = -1;
			}
		}

		if (this.list != null && listIndex >= 0) {
			list.repaint(list.getCellBounds(listIndex, listIndex));
		}

		// The list reference is cleared only after both animations end, so a slide and a rotation
		// can share one run of the timer.
		if (animDirection < 0 && rotateDirection < 0) {
			list = null;
			listIndex = -1;
			animTimer.stop();
		}
	}

	/**
	 * @param angle
	 *            The angle to set.
	 */
	public void setAngle(int angle) {
		this.angle = angle;
	}

	/**
	 * Starts the animated rotation; a negative direction rotates left.
	 */
	public void startRotation(int direction, JList list, int index) {
		// Also replaces the list and row used by an ongoing slide. Any non-negative direction,
		// including 0, rotates right.
		this.list = list;
		this.listIndex = index;
		this.rotateDirection = (direction < 0) ? 0 : 1;
		if (!animTimer.isRunning()) {
			animTimer.start();
		}
	}

	/**
	 * Called as image data arrives, and repaints the list when the active view is 2 or the details
	 * table when it is 4. Returning false tells the image source to stop sending updates: that
	 * happens when the image no longer matches the thumbnail or the status icon, and this cell is
	 * detached from that icon first. A thumbnail match returns true before the status icon is
	 * checked.
	 */
	@Override
	public boolean imageUpdate(Image img, int infoflags, int x, int y, int w,
			int h) {
		try {
			Manager manager = Manager.getInstance(this.instanceId);
			int activeView = manager.getActiveView();

			if (activeView == 2) {
				manager.getList().repaint();
			}
			if (activeView == 4) {
				manager.getDetailsTable().repaint();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if ((img != null
				&& thumbLabel != null
				&& thumbLabel.getIcon() != null
				&& thumbLabel.getIcon().getClass() != null
				&& !thumbLabel.getIcon().getClass().equals(ImageIcon.class) || (thumbLabel != null
				&& thumbLabel.getIcon() != null
				&& ((ImageIcon) thumbLabel.getIcon()).getImage() != null && !((ImageIcon) thumbLabel
				.getIcon()).getImage().equals(img)))) {
			Logger.log("thumbnail control imageUpdate return false for ICON");

			((ImageIcon) thumbLabel.getIcon()).setImageObserver(null);
			return false;
		}

		if (img != null && thumbLabel != null
				&& thumbLabel.getIcon() instanceof ImageIcon
				&& img.equals(((ImageIcon) thumbLabel.getIcon()).getImage())) {
			return true;
		}

		if ((img != null
				&& statusLabel != null
				&& statusLabel.getIcon() != null
				&& statusLabel.getIcon().getClass() != null
				&& !statusLabel.getIcon().getClass().equals(ImageIcon.class) || (statusLabel != null
				&& statusLabel.getIcon() != null
				&& ((ImageIcon) statusLabel.getIcon()).getImage() != null && !((ImageIcon) statusLabel
				.getIcon()).getImage().equals(img)))) {
			Logger.log("thumbnail control imageUpdate return false");

			((ImageIcon) statusLabel.getIcon()).setImageObserver(null);
			return false;
		}

		return true;
	}

	/**
	 * Uses updateThumbnail instead of setSourceIcon, so the progress icon is displayed while
	 * sourceIcon stays the rotation and crop base. A null parameter leaves the thumbnail
	 * unchanged.
	 */
	public void loadProgressIcon(String instanceId) {
		updateThumbnail(Manager.getInstance(instanceId).getIconParam(
				"Common.ListArea.Row.File.Icon.Progress"));
	}
}
