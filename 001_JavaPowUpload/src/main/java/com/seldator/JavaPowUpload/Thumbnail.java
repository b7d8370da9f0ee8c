/*
 * Builds a thumbnail cell: an image label above a caption label, stacked vertically, with sizes,
 * font and colors taken from the Manager's DetailsArea thumbnail parameters. If no Manager exists
 * for the uid, the constructor uses 100 by 100 and leaves the font and colors at Swing defaults.
 * setBackgroundColor recolors an existing cell through a chain of fallback color parameters.
 */
package com.seldator.JavaPowUpload;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

class Thumbnail extends JPanel {
    private ImageIcon img;
    private JLabel text;
    private JLabel icon;

    protected Thumbnail(String uid, ImageIcon image, String caption) {

        BoxLayout bl = new BoxLayout(this, BoxLayout.Y_AXIS);
        setLayout(bl);
        // Defaults used when Manager.getInstance returns null for this uid.
        int height = 100;
        int width = 100;
        if(Manager.getInstance(uid) != null) {
            height = (int) Manager.getInstance(uid).getParamLong("Common.DetailsArea.Thumbnails.Cell.ThumbHeight");
            width = (int) Manager.getInstance(uid).getParamLong("Common.DetailsArea.Thumbnails.Cell.ThumbWidth");
        }
        img = image;
        text = new JLabel(caption);
        icon = new JLabel(img);
        icon.setAlignmentX(Component.CENTER_ALIGNMENT);
        icon.setAlignmentY(Component.TOP_ALIGNMENT);
        text.setAlignmentX(Component.CENTER_ALIGNMENT);
        text.setAlignmentY(Component.BOTTOM_ALIGNMENT);
        // With a 100 by 100 thumbnail the icon area is 110 by 100, the caption 110 by 10, and the
        // whole cell 120 by 130.
        icon.setPreferredSize(new Dimension(width + 10, height));
        text.setPreferredSize(new Dimension(width + 10, 10));
        setPreferredSize(new Dimension(width + 20, height + 30));
        // Glue above the icon and between the icon and the caption absorbs spare vertical space,
        // which pushes the caption toward the bottom.
        add(Box.createVerticalGlue());
        add(icon);
        add(Box.createVerticalGlue());
        add(text);
        if(Manager.getInstance(uid) != null) {
            Manager.getInstance(uid).setTextFont(text, "Common.DetailsArea.Thumbnails.Cell.");
            setBorder(BorderFactory.createEtchedBorder(Manager.getInstance(uid).getColor("Common.DetailsArea.Thumbnails.Cell.BorderColor"), Manager.getInstance(uid).getColor("Common.DetailsArea.Thumbnails.Cell.BackgroundColor")));
            icon.setBackground(Manager.getInstance(uid).getColor("Common.DetailsArea.Thumbnails.Cell.BackgroundColor"));
            setBackground(Manager.getInstance(uid).getColor("Common.DetailsArea.Thumbnails.Cell.BackgroundColor"));
        }

    }

    protected ImageIcon getImage() {
        return img;
    }

    protected JLabel getLabel() {
        return text;
    }

    protected JLabel getIcon() {
        return icon;
    }

    /**
     * Tries the cell background, then the thumbnail-area background, then backgroundColor. If none
     * is set, clr stays null and the components take their parent's background. Unlike the
     * constructor, this expects a Manager to exist for uid.
     */
    protected void setBackgroundColor(String uid) {
        Color clr = null;
        if(Manager.getInstance(uid).getColor("Common.DetailsArea.Thumbnails.Cell.BackgroundColor") != null) {
            clr = Manager.getInstance(uid).getColor("Common.DetailsArea.Thumbnails.Cell.BackgroundColor");
        } else if(Manager.getInstance(uid).getColor("Common.DetailsArea.Thumbnails.BackgroundColor") != null) {
            clr = Manager.getInstance(uid).getColor("Common.DetailsArea.Thumbnails.BackgroundColor");
        } else if(Manager.getInstance(uid).getColor("backgroundColor") != null) {
            clr = Manager.getInstance(uid).getColor("backgroundColor");
        }
        icon.setBackground(clr);
        setBackground(clr);
        setBorder(BorderFactory.createEtchedBorder(Manager.getInstance(uid).getColor("Common.DetailsArea.Thumbnails.Cell.BorderColor"), clr));
    }
}
