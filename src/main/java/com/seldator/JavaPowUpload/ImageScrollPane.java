/*
 * A scroll pane that paints an optional image centred behind its view. The view, the pane and its
 * viewport are all made non-opaque so the pane's own painting shows through them. setViewportView
 * keeps that rule for views added later.
 */
package com.seldator.JavaPowUpload;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

/**
 * Scroll pane optional background image - explorer like.
 * 
 **/

class ImageScrollPane extends JScrollPane
{

  private ImageIcon background = null;

  public ImageScrollPane(Component view, int vsbPolicy, int hsbPolicy) {
    super(view, vsbPolicy, hsbPolicy);
	  if (view instanceof JComponent) {
		  JComponent jc = (JComponent) view;
		  jc.setOpaque(false);
	  }
	  this.setOpaque(false);
	  this.getViewport().setOpaque(false);
  }
  
  public ImageScrollPane(Component view) {
    this(view, VERTICAL_SCROLLBAR_AS_NEEDED, HORIZONTAL_SCROLLBAR_AS_NEEDED);
  }
  
  public ImageScrollPane() {
    this(null, VERTICAL_SCROLLBAR_AS_NEEDED, HORIZONTAL_SCROLLBAR_AS_NEEDED);
  }
  
  @Override
  public void setViewportView(Component c) {
    super.setViewportView(c);
    if (c instanceof JComponent) {
      JComponent jc = (JComponent) c;
      jc.setOpaque(false);
    }
  }

  @Override
  public void paint(Graphics g) { 
    Rectangle r = getViewport().getViewRect();
    g.setColor(getBackground());
    g.fillRect(0, 0, this.getWidth(), this.getHeight());
    if (background != null) {
    	// if bg image defined
        int x = ((r.width)/2)-(background.getIconWidth()/2);
        int y = ((r.height)/2)-(background.getIconHeight()/2);
    	g.drawImage(background.getImage(), x, y, null, null);
        // Simple scroll mode repaints the whole viewport on scroll instead of copying already
        // painted pixels, so the background does not move with the content.
        this.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
    }
    super.paint(g);
  }

  public void setBackgroundIcon(ImageIcon image) {
      background = image;
  }
  
}
