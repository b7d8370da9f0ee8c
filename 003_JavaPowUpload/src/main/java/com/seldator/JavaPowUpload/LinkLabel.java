/*
 * Shows a label that looks and acts like a link. A LinkLabelMouseListener attached in the
 * constructor reads the label's package-visible color, type, target and item fields to react to
 * hover and clicks. Non-plain labels use the Manager's Common.BackgroundColor, the given main
 * color and bold 12-point text. Plain labels keep their default background and use plain 11-point
 * text.
 */
package com.seldator.JavaPowUpload;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.font.TextAttribute;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.JLabel;

/**
 * Primitive Link like button.
 */
public class LinkLabel extends JLabel {
    /**
     * Address opened when a "url" link is clicked.
     */
    String target;
    String id;
    /**
     * Read by the listener as "url", "list" or "table", compared ignoring case.
     */
    String linkType = "url";
    private boolean plain;
    FileItem item = null;
    Color linkColor = Color.BLUE;
    Color hoverColor = Color.RED;
    /**
     * Copied from linkColor, and copied again in the constructor for non-plain labels, so visited
     * and normal colors match unless one is changed later.
     */
    Color visitedColor = linkColor;
    Color normalBackground = Color.LIGHT_GRAY;
    Color hoverBackground = Color.LIGHT_GRAY;
    /**
     * Foreground restored when the mouse leaves. A press or click sets it to visitedColor.
     */
    Color currentColor;

    public LinkLabel(String inst, String t, String n, boolean plain, String ltype, FileItem item, Color mainColor, boolean underLined) {
        super(t);
        id = inst;
        linkType = ltype;
        this.item = item;
        this.plain = plain;
        target = n;
        installMouseListener();
        if (!this.plain) {
            normalBackground = Manager.getInstance(id).getParamColor("Common.BackgroundColor");
            hoverBackground = Manager.getInstance(id).getParamColor("Common.BackgroundColor");

            linkColor = mainColor;
            visitedColor = linkColor;
        }
        else {
            normalBackground = getBackground();
            hoverBackground = getBackground();

        }
        setForeground(linkColor);
        setBackground(normalBackground);
        currentColor = linkColor;
        // The size is fixed from the preferred size of the initial text with the default font,
        // before the new font is set below.
        setSize((int) getPreferredSize().getWidth(), (int) getPreferredSize().getHeight());
        setOpaque(true);
        Font newLabelFont;
        if (!this.plain) {
            newLabelFont = new Font(getFont().getFamily(), Font.BOLD, 12);
        }
        else {
            newLabelFont = new Font(getFont().getFamily(), Font.PLAIN, 11);
        }
        // The underline comes from deriving the font with a TextAttribute map rather than from
        // painting.
        if (underLined) {
            Map attributes = new Hashtable();
            attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
            newLabelFont = newLabelFont.deriveFont(attributes);
        }
        setFont(newLabelFont);
    }

    public void setText(String newText) {
        super.setText(newText);
    }

    public void paint(Graphics g) {
        super.paint(g);
    }

    public void installMouseListener() {
        addMouseListener(new LinkLabelMouseListener(this));
    }
}
