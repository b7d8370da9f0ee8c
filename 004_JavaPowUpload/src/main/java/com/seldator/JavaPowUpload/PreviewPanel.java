/*
 * Draws a preview of the image file selected in a JFileChooser, with the file's formatted size and
 * pixel dimensions centred beneath it. The panel registers as a property listener on the chooser.
 * A selection or directory change drops the cached icon and, if the panel is showing, reloads and
 * repaints it at once. Otherwise the icon stays null and paintComponent loads it on the next
 * paint. The preview width and height come from instance parameters and also set the preferred
 * size.
 */
package com.seldator.JavaPowUpload;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * Panel thumbnail preview with file information
 * 
 */
public final class PreviewPanel extends JComponent implements PropertyChangeListener {
  /**
   * Cached preview. Null means paintComponent must call loadPreview before drawing.
   */
  private ImageIcon previewIcon = null;

  /**
   * Pixel size of the unscaled image, such as "800 x 600 px". It is empty when the file did not
   * decode, and an empty value suppresses both text labels.
   */
  private String dimensionText = new String();

  private File selectedFile = null;

  private String instanceId = "";

  private int previewWidth = 100;

  private int previewHeight = 100;

  public PreviewPanel(JFileChooser fileChooser, String instanceId) {
    this.instanceId = instanceId;
    // The long parameters are narrowed to int. They bound the scaled width and fix the preferred
    // size.
    previewWidth = (int) Manager.getInstance(this.instanceId).getParamLong("Upload.BrowseDialog.ImagePreview.Width");
    previewHeight = (int) Manager.getInstance(this.instanceId).getParamLong("Upload.BrowseDialog.ImagePreview.Height");
    setPreferredSize(new Dimension(previewWidth, previewHeight));
    fileChooser.addPropertyChangeListener(this);
  }

  private void loadPreview() {
    if (selectedFile == null) {
      previewIcon = null;
      return;
    }
    // ImageIcon loads the file immediately. For a file that is not an image, the icon width is not
    // positive, so dimensionText is cleared below.
    ImageIcon tempIcon = new ImageIcon(selectedFile.getPath());
    // Only width is compared. A -1 height keeps the aspect ratio, so a 400x300 image with
    // previewWidth 100 becomes 100x75, while narrower images are used unscaled whatever their
    // height.
    if (tempIcon.getIconWidth() > previewWidth) {
      this.previewIcon = new ImageIcon(tempIcon.getImage().getScaledInstance(previewWidth, -1, Image.SCALE_DEFAULT));
    } else {
      this.previewIcon = tempIcon;
    }
    // The dimensions come from the original image, not the scaled preview.
    if (this.previewIcon != null && tempIcon.getIconWidth() > 0) {
      dimensionText = tempIcon.getIconWidth() + " x " + tempIcon.getIconHeight() + " px";
    } else {
      dimensionText = "";
    }
  }

  public final void propertyChange(PropertyChangeEvent e) {
    boolean update = false;
    String prop = e.getPropertyName();
    DebugLog.log("propertyChange" + prop);
    if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(prop)) {
      selectedFile = null;
      update = true;
      this.dimensionText = "";
    } else if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(prop)) {
      selectedFile = (File) e.getNewValue();
      update = true;
    }

    if (update) {
      previewIcon = null;
      // While hidden, loading is skipped. Because previewIcon was just set to null, the next
      // paintComponent loads it.
      if (isShowing()) {
        loadPreview();
        repaint();
      }
    }
  }

  @Override
  protected final void paintComponent(Graphics g) {
    if (previewIcon == null) {
      loadPreview();
    }
    if (previewIcon != null) {
      // Centre the icon, but keep it at least 5 px from the left and not above the top. A 100-wide
      // icon in a 90-wide panel gives x = 45 - 50 = -5, which is clamped to 5.
      int x = getWidth() / 2 - previewIcon.getIconWidth() / 2;
      int y = getHeight() / 2 - previewIcon.getIconHeight() / 2;
      if (y < 0) {
        y = 0;
      }
      if (x < 5) {
        x = 5;
      }

      // The size label sits one text height above the bottom edge and the dimensions label one
      // line above it. Both are drawn only for a decoded image.
      if (selectedFile != null && dimensionText.length() > 0) {
        Rectangle2D realBounds = g.getFontMetrics().getStringBounds(
            AppUtils.formatSize(this.instanceId, selectedFile.length()), g);
        g.drawString(AppUtils.formatSize(this.instanceId, selectedFile.length()), (int) (getWidth() / 2 - realBounds.getWidth() / 2), (int) (getHeight() - realBounds
            .getHeight()));
        Rectangle2D realBounds2 = g.getFontMetrics().getStringBounds(dimensionText, g);
        g.drawString(dimensionText, (int) (getWidth() / 2 - realBounds2.getWidth() / 2), (int) (getHeight() - realBounds.getHeight() - realBounds2
            .getHeight()));
      }
      previewIcon.paintIcon(this, g, x, y);
    }
  }
}
