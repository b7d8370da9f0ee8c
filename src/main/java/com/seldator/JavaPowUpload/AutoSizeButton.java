package com.seldator.JavaPowUpload;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Button with automatic size for label and text inside.
 *
 */
public class AutoSizeButton extends JButton {

	private static final long serialVersionUID = 5339547816454979655L;

	private boolean sized = false;

	private String key;

	public AutoSizeButton(String inst, String text, Icon icon) {
		super(text, icon);
		key = inst;
	}

	/**
	 * Sets the text and recalculates the size.
	 */
	public void setText(String text) {
		super.setText(text);
		updateSize();
	}

	/**
	 * Recalculates preferred, minimum and maximum size from the text and icon.
	 */
	public void updateSize() {
		if (getFont() != null) {
			Rectangle2D fontBounds = getFontMetrics(getFont()).getStringBounds(
					getText(), this.getGraphics());
			Dimension iconSize = new Dimension();
			// The 12 px start width is padding around the content. Height starts from the current
			// preferred height.
			Dimension size = new Dimension(12,
					(int) getPreferredSize().getHeight());
			if (getIcon() != null) {
				iconSize.height = this.getIcon().getIconHeight();
				iconSize.width = this.getIcon().getIconWidth();
			}
			if (iconSize.height > size.height) {
				size.height = iconSize.height;
			}
			if (fontBounds.getHeight() > size.height) {
				size.height = (int) fontBounds.getHeight();
			}

			if (iconSize.width != 0) {
				// 7 px gap between the icon and the text, added only when there is an icon.
				size.width += 7;
			}
			// Example: 40 px of text with a 16 px icon gives 12 + 7 + 40 + 16 = 75.
			size.width += (fontBounds.getWidth() + iconSize.width);
			setPreferredSize(size);
			setMinimumSize(size);
			// Minimum and maximum equal the preferred size, so layouts cannot stretch or shrink
			// the button.
			setMaximumSize(size);
			sized = true;
		} else {
			// No font yet, for example while the button is still being built, so no size is set.
			sized = false;
		}
	}

	/**
	 * 
	 * Will resize following the change of the UI.
	 */
	public void updateUI() {
		// Sizes with the current font before the new UI is installed.
		updateSize();
		super.updateUI();
	}
}
