/*
 * A clickable label whose colours and font depend on two flags. When headerStyle is false, it
 * takes the configured Common.BackgroundColor and the caller's valueColor in a bold 12-point font.
 * Otherwise it keeps the default background in a plain 11-point font. underlined adds underlining
 * on its own, whatever headerStyle is. The label passes itself to the LinkMouseListener attached
 * during construction.
 */
package com.seldator.JavaPowUpload;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.font.TextAttribute;
import java.util.Hashtable;

import javax.swing.JLabel;

/**
 * LinkLabel
 */
public final class LinkLabel extends JLabel {

  String linkType = "url";
  String targetUrl;
  UploadListItem item = null;
  String managerKey;
  private boolean headerStyle;

  private Color baseColor =  Color.BLUE;
  Color hoverColor = Color.RED;
  Color textColor = baseColor;
  Color backgroundColor = Color.LIGHT_GRAY;
  Color hoverBackground = Color.LIGHT_GRAY;
  Color normalForeground;

  public LinkLabel(String managerKey, String text, String urlPattern, boolean headerStyle, String linkType, UploadListItem item,
                   Color valueColor, boolean underlined) {
    super(text);
    this.managerKey = managerKey;
    this.linkType = linkType;
    this.item = item;
    this.headerStyle = headerStyle;
    this.targetUrl = urlPattern;

    initMouseListener();

    if (!this.headerStyle) {
      // Non-header labels set both background fields from the same configured colour, so the
      // normal and hover backgrounds start out equal.
      backgroundColor = Manager.getInstance(this.managerKey).getColorParam("Common.BackgroundColor");
      hoverBackground = Manager.getInstance(this.managerKey).getColorParam("Common.BackgroundColor");
      baseColor = valueColor;
      textColor = baseColor;
    } else {
      backgroundColor = getBackground();
      hoverBackground = getBackground();
    }

    setForeground(baseColor);
    setBackground(backgroundColor);
    normalForeground = baseColor;

    setSize((int) getPreferredSize().getWidth(), (int) getPreferredSize().getHeight());

    // JLabel paints its background only when opaque, so without this the chosen backgroundColor
    // would never show.
    setOpaque(true);

    Font theFont;
    if (!headerStyle) {
      theFont = new Font(getFont().getFamily(), Font.BOLD, 12);
    } else {
      theFont = new Font(getFont().getFamily(), Font.PLAIN, 11);
    }

    // The underline comes from a TextAttribute map on a derived font, so it sits on top of
    // whichever weight and size were chosen above.
    if (underlined) {
      Hashtable<TextAttribute, Object> attribs = new Hashtable<TextAttribute, Object>();
      attribs.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
      theFont = theFont.deriveFont(attribs);
    }

    setFont(theFont);
  }

  public final void setText(String newText) {
    super.setText(newText);
  }

  public final void paint(Graphics g) {
    super.paint(g);
  }

  private void initMouseListener() {
    addMouseListener(new LinkMouseListener(this));
  }

}
