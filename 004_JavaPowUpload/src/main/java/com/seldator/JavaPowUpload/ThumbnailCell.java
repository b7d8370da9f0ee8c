/*
 * Builds one thumbnail cell: a vertically stacked Swing panel holding a hidden row of edit buttons
 * (rotate left, crop, reset crop, rotate right), then the image, then a row with an optional
 * checkbox and the caption. Sizes, colors, fonts, icons and tooltips come from the parameters of
 * the Manager instance selected by instanceKey. When no icon is configured, a small icon is drawn
 * in code instead. A caller passes mouse points to getHitRegion to learn which button or the
 * checkbox was hit. Cropping works by setting cropRect in cell coordinates and calling
 * updateCropRect or getClampedCropRect to fit it to the image area, taken as starting at the image
 * label's position and spanning the icon's size. paint overlays the dashed crop rectangle and an
 * optional size label while the cell is not cropped.
 */
package com.seldator.JavaPowUpload;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * This class represents a cell in the thumbnails list.
 */
final class ThumbnailCell extends JPanel {
    /**
     * The image shown in imageLabel; its width and height also serve as the image bounds when crop
     * rectangles are clamped.
     */
    private ImageIcon icon;

    private JLabel captionLabel;

    private JLabel imageLabel;

    private JLabel rotateLeftLabel;

    private JLabel rotateRightLabel;

    private JLabel cropLabel;

    private JLabel resetCropLabel;

    private JPanel buttonPanel;
    
    private JPanel checkboxPanel;
    /**
     * The checkbox shown next to the caption.
     */
    protected JCheckBox checkBox;

    /**
     * When true and cropSize is set, paint draws the crop dimensions as a tooltip-styled label
     * beside the crop rectangle.
     */
    protected boolean showCropSize = false;
    
    /**
     * the effective crop rectangle (relative to the image).
     */
    protected Rectangle cropResult;

    /**
     * The crop rectangle drawn on the image. Might extend over the borders of
     * the image. This is for drawing.
     */
    protected Rectangle cropRect;

    /**
     * The crop size shown next to the crop rectangle.
     */
    protected Rectangle cropSize = null;

    /**
     * Flag that represents if the cell is rotatable.
     */
    private boolean rotatable = false;

    /**
     * Set through setCropped; while true, paint draws no crop outline and the reset button takes
     * the place of the crop button.
     */
    private boolean cropped = false;
    
    /**
     * When false, setRotatable never builds the edit buttons and the button panel stays hidden.
     */
    protected boolean editable= true;
    protected boolean highlighted=false;
    
    /**
     * Shared by every cell: setRotatable resets it to the edit icons' heights, and it feeds both
     * the cell heights and the coordinates of the drawn fallback icons.
     */
    protected static int buttonSize=16;
    
    private int lastRowIndex = -1;
    private int lastColumnIndex = -1;

    private String pendingLabel=null;

    /**
     * holds the key for the instance this cell is created for. Maybe not set and null
     */
    private String instanceKey = null;
    
    /**
     * The height of the thumbnail.
     */
    private int thumbHeight = 100;
    /**
     * The width of the thumbnail.
     */
    private int thumbWidth = 100;

    /**
     * Creates a thumbnail cell containing an icon and a caption.
     * @param instanceKey the key of the instance for which this cell is created
     * @param icon the icon for the image
     * @param caption the caption for the cell
     * @param rotatable if the cell is rotatable
     * @param checkBoxShown if the checkbox is shown next to the caption
     * @param editable if the edit buttons may be shown
     */
    protected ThumbnailCell(
    	final String instanceKey,
        final ImageIcon icon,
        final String caption,
        final boolean rotatable,
        final boolean checkBoxShown,
        final boolean editable) {
    	
    	// These fields are set first because setRotatable, called further down, reads editable,
    	// instanceKey and rotatable.
    	this.editable=editable;
    	this.instanceKey=instanceKey;
    	this.rotatable = rotatable;
    	Manager.getInstance(instanceKey).getCodeBase();
    	
        BoxLayout centralLayout = new BoxLayout(this, BoxLayout.Y_AXIS);
        buttonPanel = new JPanel();
        BoxLayout bl = new BoxLayout(buttonPanel, BoxLayout.X_AXIS);
        buttonPanel.setLayout(bl);
        buttonPanel.setAlignmentY(0.0f);

        setLayout(centralLayout);
        if (Manager.getInstance(instanceKey)!=null){
            // With the edit panel off, the configured width and height are used as they are. With
            // it on, the cell is made square on the larger side, so a width of 120 and a height of
            // 90 give 120 by 120.
            if (!Manager.getInstance(instanceKey).getParamBool("Common.DetailsArea.Thumbnails.Cell.ShowEditPanel")){
        		this.thumbHeight=(int) Manager.getInstance(instanceKey).getParamLong("Common.DetailsArea.Thumbnails.Cell.ThumbHeight");
        		this.thumbWidth=(int) Manager.getInstance(instanceKey).getParamLong("Common.DetailsArea.Thumbnails.Cell.ThumbWidth");
        	}else{
        		thumbHeight = (int)Math.max(Manager.getInstance(instanceKey).getParamLong("Common.DetailsArea.Thumbnails.Cell.ThumbWidth"), Manager.getInstance(instanceKey).getParamLong("Common.DetailsArea.Thumbnails.Cell.ThumbHeight"));
        		thumbWidth = thumbHeight;
        	}
        }
        this.icon = icon;
            checkboxPanel= new JPanel();
            BoxLayout checkboxPanelLayout= new BoxLayout(checkboxPanel, BoxLayout.X_AXIS);
            checkboxPanel.setLayout(checkboxPanelLayout);
            checkboxPanel.setAlignmentY(1.0f);
            checkboxPanel.setAlignmentX(0.5f);
            captionLabel = new JLabel(caption, SwingConstants.CENTER);
            imageLabel = new JLabel(this.icon);
            captionLabel.setOpaque(true);
            imageLabel.setOpaque(true);
    
            imageLabel.setAlignmentX(0.5f);
            imageLabel.setAlignmentY(0.5f);
            captionLabel.setAlignmentX(0.5f);
            
            // The height reserves 20 pixels for the caption row and buttonSize for the button row,
            // so the defaults 100 and 16 give 136. The minimum reserves only half the button row,
            // giving 128. The static buttonSize is read here before setRotatable below may change
            // it, so the value used is the one left by earlier cells.
            setPreferredSize(new Dimension(thumbWidth, thumbHeight + 20+ buttonSize));
            setMaximumSize(new Dimension(thumbWidth, thumbHeight + 20+ buttonSize));
            setMinimumSize(new Dimension(thumbWidth, thumbHeight + 20+ buttonSize/2));
            add(Box.createHorizontalGlue());
            add(buttonPanel);
            // Kept hidden until setRotatable decides whether the edit panel is shown.
            buttonPanel.setVisible(false);
        
        // Builds the edit buttons on first use and sets the button panel's visibility.
        setRotatable(this.rotatable);
        		
            add(Box.createVerticalGlue());
            add(imageLabel);
            add(Box.createVerticalGlue());
            checkBox= new JCheckBox();
            checkBox.setAlignmentX(0.0f);
            checkBox.setPreferredSize(new Dimension(15,15));
            // The caption is 20 pixels narrower than the cell, leaving room for the 15-pixel
            // checkbox.
            captionLabel.setPreferredSize(new Dimension(thumbWidth-20,15));
            captionLabel.setMaximumSize(new Dimension(thumbWidth-20,15));
            checkboxPanel.setPreferredSize(new Dimension(thumbWidth,15));
            checkboxPanel.setMaximumSize(new Dimension(thumbWidth,15));
            checkboxPanel.setMinimumSize(new Dimension(thumbWidth,15));
            // The checkbox is always created so that setCheckboxShown can add it later; here it is
            // placed in the row only when requested.
            if (checkBoxShown){
            	checkboxPanel.add(checkBox);
            	checkboxPanel.add(Box.createHorizontalGlue());
            }
            checkboxPanel.add(captionLabel);
            checkboxPanel.add(Box.createHorizontalGlue());
            add(checkboxPanel);
        
        if (Manager.getInstance(instanceKey)!=null){
        	Color borderColor = null; 
        	Color cellColor=null;
        	//check for specific color from the theming: DetailsArea.Thumbnails.Cell.
        	cellColor=Manager.getInstance(instanceKey).getColorParam("Common.DetailsArea.Thumbnails.Cell.BackgroundColor");
        	if (cellColor==null){
        		//check for specific color from the theming: DetailsArea.Thumbnails.
        		cellColor=Manager.getInstance(instanceKey).getColorParam("Common.DetailsArea.Thumbnails.BackgroundColor");
        		if (cellColor==null){
        			//check for specific color from the theming: Common.
        			cellColor=Manager.getInstance(instanceKey).getColorParam("Common.BackgroundColor");
        		}
        	}
        	Manager.getInstance(instanceKey).applyFont(this.captionLabel, "Common.DetailsArea.Thumbnails.Cell.");
        	
            borderColor= Manager.getInstance(instanceKey).getColorParam("Common.DetailsArea.Thumbnails.Cell.BorderColor");
            
            // The etched border uses the configured border color as highlight and the cell
            // background as shadow. Every child gets the same background so the cell reads as one
            // surface.
            setBorder(BorderFactory.createEtchedBorder(borderColor, cellColor));
            buttonPanel.setBackground(cellColor);
            if (checkboxPanel!=null){
            	checkboxPanel.setBackground(cellColor);
            }
            imageLabel.setBackground(cellColor);
            captionLabel.setBackground(cellColor);
            if (checkBox!=null){
            	checkBox.setBackground(cellColor);
            }
            this.setBackground(cellColor);
        }       
        
    }

    /**
     * Returns if the cell is rotatable.
     * 
     * @return if the cell is rotatable
     */
    protected final boolean isRotatable() {
        return rotatable;
    }

    /**
     * Sets if the cell is rotatable
     * 
     * @param rotatable
     *                if the cell is rotatable
     */
    protected final void setRotatable(final boolean rotatable) {
    	ImageIcon icon=null;
        this.rotatable = rotatable;
        // Labels are built only the first time the cell is rotatable while editable. Later calls
        // only reach the visibility line at the end, so buttons are never built or added twice.
        if (this.rotatable && rotateLeftLabel==null && editable) {
            icon=Manager.getInstance(instanceKey).getIconParam("Common.DetailsArea.Thumbnails.Cell.RotateLeftIcon.Url");
            //check if to create the icon from a specified url or to use the default one
            if (icon==null){
            	// Fallback rotate-left icon: a curve drawn into a transparent 16 by 16 image, with
            	// a two-line arrowhead at (2,2). The coordinates use the current buttonSize, so
            	// with 16 the curve starts at (12,12).
            	BufferedImage bufImage= new BufferedImage(16,16,BufferedImage.TYPE_INT_ARGB);
            	Graphics2D g2d= bufImage.createGraphics();
            	g2d.setColor(Manager.getInstance(instanceKey).getColorParam("Common.DetailsArea.Thumbnails.Cell.RotateLeftIcon.Color"));
            	g2d.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL));
            	g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            	QuadCurve2D.Float curve= new QuadCurve2D.Float();
            	Line2D arrow;
            	curve.setCurve(12, buttonSize-4, 12,2, 2, 2);
            	g2d.draw(curve);
            	arrow= new Line2D.Double(2, 2,5, 4);
            	g2d.draw(arrow);
            	arrow= new Line2D.Double(2, 2,5, 0);
            	g2d.draw(arrow); 
            	icon= new ImageIcon(bufImage);
            }
            rotateLeftLabel = new JLabel("", icon, SwingConstants.LEFT);
            rotateLeftLabel.setToolTipText(Manager.getInstance(instanceKey).getParam("Common.DetailsArea.Thumbnails.Cell.RotateLeftIcon.ToolTipText"));
            // In the constructor imageLabel already exists, so buttonSize is set to this icon's
            // height. The three later icons only raise it, so it ends at the tallest of the four
            // heights, for example 16 then 20 gives 20.
            if (imageLabel!=null){
            	buttonSize = icon.getIconHeight();
            }
            rotateLeftLabel.setAlignmentX(0);
            buttonPanel.add(rotateLeftLabel);
            icon=Manager.getInstance(instanceKey).getIconParam("Common.DetailsArea.Thumbnails.Cell.CropIcon.Url");
            if (icon==null){
            	// Fallback crop icon: two overlapping corner brackets joined by a thin diagonal,
            	// drawn in the configured crop icon color.
            	BufferedImage bufImage= new BufferedImage(16,16,BufferedImage.TYPE_INT_ARGB);
            	Graphics2D g2d= bufImage.createGraphics();
            	g2d.setColor(Manager.getInstance(instanceKey).getColorParam("Common.DetailsArea.Thumbnails.Cell.CropIcon.Color"));
            	g2d.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL));
            	g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            	Line2D line;
            	line = new Line2D.Double(0,2,12,2);
        		g2d.draw(line);
        		line = new Line2D.Double(2,0,2,buttonSize-4);
        		g2d.draw(line);
        		line = new Line2D.Double(2,buttonSize-4,14,buttonSize-4);
        		g2d.draw(line);
        		line = new Line2D.Double(12,2,12,buttonSize-4+2);
        		g2d.draw(line);
            	g2d.setStroke(new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        		line = new Line2D.Double(2,buttonSize-4,14,0);
        		g2d.draw(line);
        		icon=new ImageIcon(bufImage);
            }
            cropLabel = new JLabel("", icon, SwingConstants.LEFT);
            cropLabel.setToolTipText(Manager.getInstance(instanceKey).getParam("Common.DetailsArea.Thumbnails.Cell.CropIcon.ToolTipText"));
            if (imageLabel!=null && icon.getIconHeight()>buttonSize){
            	buttonSize = icon.getIconHeight();
            }
            cropLabel.setAlignmentX(0);
            // Crop starts disabled; updateCropRect enables it once a non-empty crop rectangle
            // exists.
            cropLabel.setEnabled(false);
            buttonPanel.add(cropLabel);
            buttonPanel.setVisible(false);
            icon=Manager.getInstance(instanceKey).getIconParam("Common.DetailsArea.Thumbnails.Cell.ResetCropIcon.Url");
            if (icon==null){
            	// Fallback reset icon: an X drawn from (2,2) to (12, buttonSize-4) and back
            	// across.
            	BufferedImage bufImage= new BufferedImage(16,16,BufferedImage.TYPE_INT_ARGB);
            	Graphics2D g2d= bufImage.createGraphics();
            	g2d.setColor(Manager.getInstance(instanceKey).getColorParam("Common.DetailsArea.Thumbnails.Cell.ResetCropIcon.Color"));
            	g2d.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            	g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            	Line2D line;
        		line = new Line2D.Double(2,2,12,buttonSize-4);
        		g2d.draw(line);
        		line = new Line2D.Double(2,buttonSize-4,12,2);
        		g2d.draw(line);
        		icon=new ImageIcon(bufImage);
            }
            resetCropLabel = new JLabel("", icon, SwingConstants.LEFT);
            resetCropLabel.setToolTipText(Manager.getInstance(instanceKey).getParam("Common.DetailsArea.Thumbnails.Cell.ResetCropIcon.ToolTipText"));
            if (icon!=null && icon.getIconHeight()>buttonSize){
            	buttonSize = icon.getIconHeight();
            }
            resetCropLabel.setAlignmentX(0);
            // Reset crop appears only after setCropped(true), when it and the crop button swap
            // visibility.
            resetCropLabel.setVisible(false);
            buttonPanel.add(resetCropLabel);
            // The glue pushes rotate right to the far end of the row, after rotate left, crop and
            // reset crop.
            buttonPanel.add(Box.createHorizontalGlue());
            icon=Manager.getInstance(instanceKey).getIconParam("Common.DetailsArea.Thumbnails.Cell.RotateRightIcon.Url");
            if (icon==null){
            	// Fallback rotate-right icon mirrors the left one, with its arrowhead at (12,2).
            	BufferedImage bufImage= new BufferedImage(16,16,BufferedImage.TYPE_INT_ARGB);
            	Graphics2D g2d= bufImage.createGraphics();
            	g2d.setColor(Manager.getInstance(instanceKey).getColorParam("Common.DetailsArea.Thumbnails.Cell.RotateRightIcon.Color"));
            	g2d.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL));
            	g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            	QuadCurve2D.Float curve= new QuadCurve2D.Float();
            	Line2D arrow;
            	curve.setCurve(2, buttonSize-4, 2, 2, 12, 2);
            	g2d.draw(curve);
            	arrow= new Line2D.Double(12, 2,9, 0);
            	g2d.draw(arrow);
            	arrow= new Line2D.Double(12, 2,9, 4);
            	g2d.draw(arrow);    
            	icon= new ImageIcon(bufImage);
            }
            rotateRightLabel = new JLabel("", icon, SwingConstants.RIGHT);
            rotateRightLabel.setToolTipText(Manager.getInstance(instanceKey).getParam("Common.DetailsArea.Thumbnails.Cell.RotateRightIcon.ToolTipText"));
            if (imageLabel!=null && icon.getIconHeight()>buttonSize){
            	buttonSize = icon.getIconHeight();
            }
            rotateRightLabel.setAlignmentX(1);
            buttonPanel.add(rotateRightLabel);
            // The row is as wide as the thumbnail and as tall as the tallest icon found.
            buttonPanel.setPreferredSize(new Dimension(thumbWidth, buttonSize));
        }
        // This runs on every call, even when no labels were built. The panel shows only if the
        // cell is editable and rotatable and the ShowEditPanel parameter is on.
        buttonPanel.setVisible(editable && rotatable && Manager.getInstance(instanceKey).getParamBool("Common.DetailsArea.Thumbnails.Cell.ShowEditPanel"));
    }

    /**
     * Sets the caption.
     * 
     * @param caption
     *                the new caption
     */
    protected final void setCaption(final String caption) {
    		captionLabel.setText(caption);
            // updateUI reinstalls the label's UI delegate after the text change.
            captionLabel.updateUI();
    }

/**
 * Sets the checkbox to the value passed
 * @param checked
 */
    protected final void setChecked(boolean checked){
        // Does nothing when there is no checkbox.
        if (checkBox!=null){
        	checkBox.setSelected(checked);
        }
    }
    /**
     * Hides or shows the checkbox
     * @param visible
     */
    protected final void setCheckboxShown(boolean visible){
    	if (checkboxPanel!=null && checkBox!=null){
    		// The row is rebuilt from scratch each time. Without the checkbox, glue is placed
    		// before the caption as well, so the caption is centred rather than sitting after the
    		// checkbox.
    		if (!visible){
    			checkboxPanel.removeAll();
    			checkboxPanel.add(Box.createHorizontalGlue());
    			checkboxPanel.add(captionLabel);
    			checkboxPanel.add(Box.createHorizontalGlue());

    		}else{
    			checkboxPanel.removeAll();
    			checkboxPanel.add(checkBox);
    			checkboxPanel.add(Box.createHorizontalGlue());
    			checkboxPanel.add(captionLabel);
    			checkboxPanel.add(Box.createHorizontalGlue());
    		}
    	}
        // validate lays out the rebuilt row again so the change shows at once.
        checkboxPanel.validate();
    }

    /**
     * returns the caption string displayed
     * @return the caption or null
     */
    protected final String getCaption(){
        if (captionLabel!=null){
        	return captionLabel.getText();
        }else{
        	return null;
        }
    }
    /**
     * Returns the tooltip text of the icon or null.
     * 
     * @param event
     *                the mouse event to query
     * @return the tooltip text or null
     */
    @Override
    public final String getToolTipText(final MouseEvent event) {
        String tip = null;
        // Maps the hit region to the matching button's tooltip. The checkbox (10) and no hit (-1)
        // fall to default and return null.
        switch (getHitRegion(event.getPoint())) {

        case 1:

            tip = rotateLeftLabel.getToolTipText();

            break;
        case 2:

            tip = rotateRightLabel.getToolTipText();

            break;
        case 3:

            tip = cropLabel.getToolTipText();

            break;
        case 4:
            tip = resetCropLabel.getToolTipText();

            break;
        default:

            break;
        }

        return tip;
    }
    /**
     * Returns a value indicating whether the specified point is inside the caption area of the cell.
     * @param pt the point in the cell
     * @return true if the point is within the caption area, false otherwise
     */
    protected final boolean isInsideCell(final Point pt) {
    	if (captionLabel!=null){ //only check if we have a valid cell
    	// The test covers the whole caption row, checkbox included, and expects the point in this
    	// cell's coordinates.
    	if (checkboxPanel.getBounds().contains(pt)){
            		return true;
	            	}
        }
        return false;
    }
    /**
     * Returns the region hit from a mouse event point: 1 rotate left, 2 rotate
     * right, 3 crop, 4 reset crop, 10 checkbox.
     * 
     * @param pt
     *                a point from a mouse event
     * @return the region hit; -1 if no region is hit
     */
    protected final int getHitRegion(final Point pt) {
        // Each label's bounds are relative to the button panel, so the panel's offset is added to
        // compare with a point in this cell's coordinates; points on the edges count as inside.
        // Example: panel at (2,2), label at (0,0) sized 16 by 16, point (18,10) hits because 18 <=
        // 2+0+16.
        if (buttonPanel!=null && rotateLeftLabel != null && pt.x >= buttonPanel.getX() + rotateLeftLabel.getX() && 
        		pt.x <= buttonPanel.getX() + rotateLeftLabel.getX() + rotateLeftLabel.getWidth() && pt.y >= buttonPanel.getY() + rotateLeftLabel.getY()
                && pt.y <= buttonPanel.getY() + rotateLeftLabel.getY() + rotateLeftLabel.getHeight()) {
            return 1;
        }
        // Visibility is not checked for the rotate buttons, but crop and reset crop match only
        // while visible. The first match in this order wins.
        if (rotateRightLabel != null && pt.x >= buttonPanel.getX() + rotateRightLabel.getX() && 
        		pt.x <= buttonPanel.getX() + rotateRightLabel.getX()+ rotateRightLabel.getWidth()
                && pt.y >= buttonPanel.getY() + rotateRightLabel.getY() && pt.y <= buttonPanel.getY() + rotateRightLabel.getY()
                        + rotateRightLabel.getHeight()) {
            return 2;
        }
        if (cropLabel != null && cropLabel.isVisible() && pt.x >= buttonPanel.getX() + cropLabel.getX() && 
        		pt.x <= buttonPanel.getX() + cropLabel.getX() + cropLabel.getWidth()
                && pt.y >= buttonPanel.getY() + cropLabel.getY() && pt.y <= buttonPanel.getY() + cropLabel.getY()
                        + cropLabel.getHeight()) {
            return 3;
        }
        if (resetCropLabel != null && resetCropLabel.isVisible() && pt.x >= buttonPanel.getX() + resetCropLabel.getX() && 
        		pt.x <= buttonPanel.getX() + resetCropLabel.getX() + resetCropLabel.getWidth()
                && pt.y >= buttonPanel.getY() + resetCropLabel.getY() && pt.y <= buttonPanel.getY() + resetCropLabel.getY()
                        + resetCropLabel.getHeight()) {
            return 4;
        }
        
        // The checkbox is tested last and reported as 10; its bounds are offset by the caption
        // row's position.
        if (checkboxPanel != null && checkBox != null && pt.x >= checkboxPanel.getX() + checkBox.getX() && 
        		pt.x <= checkboxPanel.getX() + checkBox.getX() + checkBox.getWidth()
                && pt.y >= checkboxPanel.getY() + checkBox.getY() && pt.y <= checkboxPanel.getY() + checkBox.getY()
                        + checkBox.getHeight()) {
            return 10;
        }
        
        return -1;
    }

    /**
     * Returns the icon.
     * 
     * @return the icon.
     */
    protected final ImageIcon getIcon() {
        return icon;
    }

    /**
     * Gets if the image has been cropped.
     * 
     * @return if the image has been cropped
     */
    protected final boolean isCropped() {
        return cropped;
    }

    /**
     * Sets if the image has been cropped.
     * 
     * @param cropped
     *                the new crop status
     */
    protected final void setCropped(boolean cropped) {
        this.cropped = cropped;
        // Once cropped, the reset button replaces the crop button; clearing the flag swaps them
        // back.
        if (resetCropLabel!=null){
        	resetCropLabel.setVisible(this.cropped);
        	cropLabel.setVisible(!this.cropped);
        }
        if (cropLabel!=null)
        cropLabel.setEnabled(this.cropped);
        // Refreshes the button row so the visibility change takes effect.
        buttonPanel.updateUI();
    }

    /**
     * Sets the cell's icon.
     * 
     * @param icon
     *                the icon to be set.
     */
    protected final void setIcon(final ImageIcon icon) {
        // The field and the label are kept in step because crop clamping measures the image
        // through the field.
        this.icon = icon;
        imageLabel.setIcon(icon);
    }

    /**
     * Applies the colors and fonts to this cell as given by the parameters
     * from the Manager.getInstance(instanceKey).
     *
     * @param instanceKey the key of the instance to take the parameters from
     * @param highlight if the cell should have the highlight colors/fonts from the manager
     */
    protected final void applyColors(final String instanceKey, final boolean highlight){
    	Color backColor=null;
    	String keyString="Common.DetailsArea.Thumbnails.Cell.BackgroundColor";
    	// A selected cell looks up the selected background first. Both states then fall back to
    	// the thumbnails background and then the common background, and the background stays null
    	// if none is set.
    	if (highlight){
    		keyString="Common.DetailsArea.Thumbnails.Cell.BackgroundSelectedColor";
    	}
    	if (Manager.getInstance(instanceKey).getColorParam(keyString)!=null){
    		backColor=Manager.getInstance(instanceKey).getColorParam(keyString);
    	}else if (Manager.getInstance(instanceKey).getColorParam("Common.DetailsArea.Thumbnails.BackgroundColor")!=null){
    		backColor=Manager.getInstance(instanceKey).getColorParam("Common.DetailsArea.Thumbnails.BackgroundColor");
    	}else if (Manager.getInstance(instanceKey).getColorParam("Common.BackgroundColor")!=null){
    		backColor=Manager.getInstance(instanceKey).getColorParam("Common.BackgroundColor");
    	}
    	imageLabel.setBackground(backColor);
    	captionLabel.setBackground(backColor);
    	checkboxPanel.setBackground(backColor);
    	buttonPanel.setBackground(backColor);
    	if (checkBox!=null) checkBox.setBackground(backColor);
        setBackground(backColor);
    	// The border is rebuilt so its shadow follows the new background.
    	this.setBorder(BorderFactory.createEtchedBorder(Manager.getInstance(instanceKey).getColorParam("Common.DetailsArea.Thumbnails.Cell.BorderColor"), backColor));
        // Text color and font switch between the selected and the normal parameter sets.
        if (highlight){
        	this.captionLabel.setForeground(Manager.getInstance(instanceKey).getColorParam("Common.DetailsArea.Thumbnails.Cell.SelectedTextColor"));
        	Manager.getInstance(instanceKey).applyFont(this.captionLabel,"Common.DetailsArea.Thumbnails.Cell.Selected");  
        }else{
        	this.captionLabel.setForeground(Manager.getInstance(instanceKey).getColorParam("Common.DetailsArea.Thumbnails.Cell.TextColor"));
        	Manager.getInstance(instanceKey).applyFont(this.captionLabel,"Common.DetailsArea.Thumbnails.Cell.");  
        }
    }
    /**
     * Paints this component.
     * 
     * @param g the Graphics context in which to paint
     */
    @Override
    public final void paint(final Graphics g) {

        super.paint(g);
        // The dashed outline is drawn only while a crop rectangle exists and the cell is not yet
        // cropped. It is drawn after super.paint so it lies on top of the image.
        if (cropRect!=null && !cropped){
    	        Graphics2D g2D = (Graphics2D) g;
                // A single dash value of 2 gives alternating 2-pixel dashes and gaps.
                float dash1[] = {2.0f};
    	        g2D.setStroke(new BasicStroke(1, 
    	        BasicStroke.CAP_ROUND, 
    	        BasicStroke.JOIN_ROUND, 
    	        1.0f, 
    	        dash1, 
    	        0.0f));
                g2D.setColor(Manager.getInstance(instanceKey).getColorParam("Common.DetailsArea.Thumbnails.Cell.CropRectColor"));
                g2D.drawRect(this.cropRect.x, this.cropRect.y, this.cropRect.width, this.cropRect.height);
                if (this.cropSize!=null && this.showCropSize){
                	String textToDraw = "w: "+this.cropSize.width+" h:"+this.cropSize.height;
                	// The size label is anchored 10 pixels right of and 20 pixels below the
                	// rectangle's bottom-right corner; drawToolTipString moves it back inside if
                	// it would overflow.
                	ThumbnailCell.drawToolTipString(g, textToDraw, this.cropRect.x+this.cropRect.width+10, this.cropRect.y+this.cropRect.height+20, this);
                }
        }
    }
    	
    /**
     * Draws a tooltip that looks similar to the default one.
     * @param g the graphics context
     * @param str the text to draw
     * @param x the x position of the tooltip
     * @param y the y position of the tooltip
     * @param c the component the border is painted for
     */
    private static void drawToolTipString(final Graphics g, final String str, int x, int y, final Component c) {
    
            Graphics2D g2d = (Graphics2D) g;
            g2d.setFont(UIManager.getFont("ToolTip.font"));
            FontMetrics fm = g2d.getFontMetrics();
            // The text bounds set the box size: the text size plus 5 pixels in each direction,
            // with the baseline one text height below the top.
            Rectangle2D r = fm.getStringBounds(str, g);
           
            // check for the edges
			if ((y + r.getHeight()+ 5) > g2d.getClipBounds().height) {
				y -= (int)r.getHeight();
			} 
			// A box that would pass the clip's right edge moves left by its own width. For
			// example, clip width 100, x 90 and text width 30 give 125 > 100, so x becomes 60. The
			// bottom edge is handled the same way above, and both coordinates are then clamped at
			// 0.
			if ((x + r.getWidth()+ 5) > g2d.getClipBounds().width) {
				x -= (int)r.getWidth();
			} 			
			if (x<0) x=0;
			if (y<0) y=0;
    
            // Font, colors and border come from the look and feel's ToolTip entries so the label
            // matches normal tooltips; no border is painted if the look and feel has none.
            Border border = UIManager.getBorder("ToolTip.border");
            g2d.setColor(UIManager.getColor("ToolTip.background"));
            g2d.fillRect(x, y, (int)r.getWidth()+5, (int) r.getHeight()+5 );
            g2d.setBackground(UIManager.getColor("ToolTip.background"));
            g2d.setColor(UIManager.getColor("ToolTip.foreground"));
            g2d.drawString(str, x + 2, y + (int) r.getHeight());
            // Resets the dashed stroke that paint set on the same graphics, so the border is
            // painted with a plain stroke.
            g2d.setStroke(new java.awt.BasicStroke());
            if (border != null)
                border.paintBorder(c, g2d, x, y, (int)r.getWidth()+5, (int) r.getHeight()+5);
    }

    /**
     * Fits the crop rectangle into the bounds of the underlying picture and
     * updates the crop result.
     * @return the crop rectangle relative to the image, or null if it is empty
     */
    protected final Rectangle updateCropRect() {
        Rectangle tmp;
        // Works on a copy, tmp, in cell coordinates; the image area starts at the image label's
        // position and spans the icon's size.
        if (this.cropRect!=null){
            tmp = (Rectangle) cropRect.clone();
            this.cropResult = (Rectangle) cropRect.clone();
            //ensure we are in the bounds
            if (this.cropRect.x < imageLabel.getX()){
                this.cropResult.x = 0;
                tmp.x = imageLabel.getX();            
                tmp.width = this.cropRect.width - ((imageLabel.getX() - this.cropRect.x));
                if (!Manager.getInstance(instanceKey).getParam("Common.DetailsArea.Thumbnails.Cell.CropRect.KeepAspectRatio").equalsIgnoreCase("NO")){ 
                    tmp.width = tmp.width+(imageLabel.getX() - this.cropRect.x);
                }
            }
            // The top edge follows the same rule on the y axis.
            if (this.cropRect.y < imageLabel.getY()){
                this.cropResult.y = 0;
                tmp.y = imageLabel.getY();            
                tmp.height = this.cropRect.height - (imageLabel.getY() - this.cropRect.y);
                if (!Manager.getInstance(instanceKey).getParam("Common.DetailsArea.Thumbnails.Cell.CropRect.KeepAspectRatio").equalsIgnoreCase("NO")){
                    tmp.height=tmp.height+(imageLabel.getY() - this.cropRect.y);
                }
            }
            // Past the right edge, the rectangle is shifted left by the overflow to keep its size,
            // or trimmed by it with "NO". Example: label x 10, icon width 80, tmp x 60 and width
            // 40 overflow by 100 - 90 = 10, giving x 50 or width 30. Each edge is adjusted only
            // once, so a rectangle larger than the image is not brought fully inside.
            if ((tmp.width + tmp.x > imageLabel.getX() + icon.getIconWidth())){
                if (!Manager.getInstance(instanceKey).getParam("Common.DetailsArea.Thumbnails.Cell.CropRect.KeepAspectRatio").equalsIgnoreCase("NO")){ 
                    tmp.x = tmp.x - ((tmp.width + tmp.x) - icon.getIconWidth() - imageLabel.getX()) ;
                }else{
                	tmp.width = tmp.width - ((tmp.width + tmp.x) - icon.getIconWidth() - imageLabel.getX());
                }
            }
            if ((tmp.height + tmp.y > imageLabel.getY() + icon.getIconHeight())){
                if (!Manager.getInstance(instanceKey).getParam("Common.DetailsArea.Thumbnails.Cell.CropRect.KeepAspectRatio").equalsIgnoreCase("NO")){
                    tmp.y = tmp.y - ((tmp.height + tmp.y) - icon.getIconHeight() - imageLabel.getY());
                }else{
                    tmp.height = tmp.height - ((tmp.height + tmp.y) - icon.getIconHeight() - imageLabel.getY());
                }
            }
            // The result is converted to image-relative coordinates. The drawn cropRect is
            // replaced by the fitted rectangle, so paint afterwards shows the adjusted outline.
            this.cropResult.x=tmp.x-imageLabel.getX();
            this.cropResult.y=tmp.y-imageLabel.getY();
            this.cropRect=tmp;
            this.cropResult.width=this.cropRect.width;
            this.cropResult.height= cropRect.height;
            
            // An empty or inverted result is dropped and the crop button disabled; otherwise crop
            // is enabled.
            if ((this.cropResult.width<=0) || (this.cropResult.height<=0) ){
                //cancel all what was done
                this.cropResult=null;
                this.cropLabel.setEnabled(false);
            }else{
                this.cropLabel.setEnabled(true);
            }
            buttonPanel.updateUI();
        }else{
            // Without a crop rectangle there is nothing to crop, so the result is cleared and crop
            // disabled.
            this.cropResult=null;
            this.cropLabel.setEnabled(false);
            buttonPanel.updateUI();
        }
        return this.cropResult;
    }
    
    /**
     * Returns the clamped cropping rectangle. This rectangle is relative to the image and clamped.
     * @return <code>Rectangle</code> or null
     */
    protected final Rectangle getClampedCropRect(){
        Rectangle result=null;
        // Applies the same fitting rules as updateCropRect but only reads state: cropRect,
        // cropResult and the crop button are left untouched.
        if (this.cropRect!=null){
            Rectangle tmp = (Rectangle)this.cropRect.clone();
            result = (Rectangle)this.cropRect.clone();
            //ensure we are in the bounds
            if (this.cropRect.x < imageLabel.getX()){
                result.x = 0;
                tmp.x = imageLabel.getX();            
                tmp.width = this.cropRect.width - ((imageLabel.getX() - this.cropRect.x));
                if (!Manager.getInstance(instanceKey).getParam("Common.DetailsArea.Thumbnails.Cell.CropRect.KeepAspectRatio").equalsIgnoreCase("NO")){ 
                    tmp.width = tmp.width+(imageLabel.getX() - this.cropRect.x);
                }
            }
            if (this.cropRect.y < imageLabel.getY()){
                result.y = 0;
                tmp.y = imageLabel.getY();            
                tmp.height = this.cropRect.height - (imageLabel.getY() - this.cropRect.y);
                if (!Manager.getInstance(instanceKey).getParam("Common.DetailsArea.Thumbnails.Cell.CropRect.KeepAspectRatio").equalsIgnoreCase("NO")){
                    tmp.height=tmp.height+(imageLabel.getY() - this.cropRect.y);
                }
            }
            if ((tmp.width + tmp.x > imageLabel.getX() + icon.getIconWidth())){
                if (!Manager.getInstance(instanceKey).getParam("Common.DetailsArea.Thumbnails.Cell.CropRect.KeepAspectRatio").equalsIgnoreCase("NO")){ 
                    tmp.x = tmp.x - ((tmp.width + tmp.x) - icon.getIconWidth() - imageLabel.getX()) ;
                }else{
                    //reduce the width of the cropping rectangle if this is all allowed
                    tmp.width = tmp.width - ((tmp.width + tmp.x) - icon.getIconWidth() - imageLabel.getX());
                }
            }
            if ((tmp.height + tmp.y > imageLabel.getY() + icon.getIconHeight())){
                if (!Manager.getInstance(instanceKey).getParam("Common.DetailsArea.Thumbnails.Cell.CropRect.KeepAspectRatio").equalsIgnoreCase("NO")){
                    tmp.y = tmp.y - ((tmp.height + tmp.y) - icon.getIconHeight() - imageLabel.getY());
                }else{
                    tmp.height = tmp.height - ((tmp.height + tmp.y) - icon.getIconHeight() - imageLabel.getY());
                }
            }
            result.x=tmp.x-imageLabel.getX();
            result.y=tmp.y-imageLabel.getY();
            result.width=tmp.width;
            result.height=tmp.height;
            // Instead of returning null for an empty result, negative sizes are clamped to 0. The
            // method returns null only when no crop rectangle is set.
            if (result.width<0){
                result.width=0;
            }
            if (result.height<0){
                result.height=0;
            }
        }
        return result;
    }
}
