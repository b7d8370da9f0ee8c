/*
 * Accessory for a JFileChooser that shows a scaled preview of the selected image with its file
 * size and pixel size. A directory change clears the file, a file change stores it, and either
 * clears the icon and rebuilds it when shown. paintComponent rebuilds a missing icon lazily,
 * centers it, and draws the two text lines above the bottom edge. The preview box size comes from
 * the manager's ImagePreview width and height params.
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

public class ImagePreview extends JComponent
    implements PropertyChangeListener {
    ImageIcon previewIcon = null;
    String dimensionText = new String();
    File selectedFile=null;
    String managerKey="";
    int previewWidth=100,previewHeight=100;
    
    public ImagePreview(JFileChooser jfc,String managerKey) {
      this.managerKey=managerKey;
      
      previewWidth=(int)Manager.getInstance(this.managerKey).getParamLong("Upload.BrowseDialog.ImagePreview.Width");
      previewHeight=(int)Manager.getInstance(this.managerKey).getParamLong("Upload.BrowseDialog.ImagePreview.Height");
      setPreferredSize(new Dimension(previewWidth, previewHeight));
      jfc.addPropertyChangeListener(this);
    }

    public void updatePreview() {
        if(selectedFile==null) {previewIcon=null;return;}
        // A file that is not an image gives width -1, which leaves dimensionText empty and so
        // hides both text lines.
        ImageIcon icon = new ImageIcon(selectedFile.getPath());

        // Only wider images are scaled, and height -1 keeps the aspect ratio: 400x300 with width
        // 100 becomes 100x75.
        if (icon.getIconWidth() > previewWidth) {
            previewIcon = new ImageIcon(
                icon.getImage().getScaledInstance(previewWidth,-1, Image.SCALE_DEFAULT));
        } else {
            previewIcon = icon;
        }
        if(previewIcon != null && icon.getIconWidth()>0) {
            dimensionText = "" + icon.getIconWidth() + " x "
                + icon.getIconHeight() + " px";
        } else {
            dimensionText = "";
        }
    }

    public void propertyChange(PropertyChangeEvent e) {
        boolean update = false;
        String prop = e.getPropertyName();
        Logger.log("propertyChange"+prop);
        //If the directory changed, don't show an image.
        if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(prop)) {
            selectedFile = null;
            update = true;
            dimensionText = "";

        //If a file became selected, find out which one.
        } else if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(prop)) {
            selectedFile = (File) e.getNewValue();
            update = true;
        }

        //Update the preview accordingly.
        if (update) {
            // The icon is cleared even while hidden, so paintComponent rebuilds it on the next
            // paint.
            previewIcon = null;
            if (isShowing()) {
                updatePreview();
                repaint();
            }
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (previewIcon == null) {
            updatePreview();
        }
        if(previewIcon != null) {

            // Centered and then clamped: y is at least 0 and x at least 5, so a 100 px icon in a
            // 100 px wide box is drawn at x=5.
            int x = getWidth()/2 - previewIcon.getIconWidth()/2;
            int y = getHeight()/2 - previewIcon.getIconHeight()/2;
            if(y < 0) {
                y = 0;
            }

            if(x < 5) {
                x = 5;
            }

            //draw file size
            if(selectedFile!=null && dimensionText.length()>0) {
              // The size text sits one text height above the bottom edge and the pixel size one
              // more height above it. Both are drawn before the icon, which paints over them where
              // they overlap.
              Rectangle2D sizeBounds = g.getFontMetrics().getStringBounds(AppUtils.formatSize(managerKey,selectedFile.length()), g);
              g.drawString(AppUtils.formatSize(managerKey,selectedFile.length()), (int)(getWidth()/2 - sizeBounds.getWidth()/2), (int)(getHeight() - sizeBounds.getHeight()));
              
              //draw dimensions text
              Rectangle2D dimensionBounds = g.getFontMetrics().getStringBounds(dimensionText, g);
              g.drawString(dimensionText, (int)(getWidth()/2 - dimensionBounds.getWidth()/2), (int)(getHeight() - sizeBounds.getHeight() - dimensionBounds.getHeight()));
            }
            //draw preview
            previewIcon.paintIcon(this, g, x, y);
        }
    }
}
