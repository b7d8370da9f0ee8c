/*
 * A label that behaves as a hyperlink: its mouse listener swaps foreground and background on hover
 * and, on click, asks the Manager to open url in "_blank". mouseOutDefault is the colour restored
 * when the pointer leaves, and it becomes COLOR_ACTIVE after a press or click. Dialog labels keep
 * the platform background and a plain 11pt font; others use Common.BackgroundColor with bold 12pt
 * black text.
 */
package com.seldator.JavaPowUpload;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;

public class JLinkLabel extends JLabel {
	private String url;
	private String uid;
	private boolean isDialog;
	Color COLOR_NORMAL = Color.BLUE;
	Color COLOR_HOVER = Color.RED;
	/**
	 * Copies COLOR_NORMAL's value at initialisation, so the constructor reassigns it whenever
	 * COLOR_NORMAL changes.
	 */
	Color COLOR_ACTIVE = COLOR_NORMAL;
	Color COLOR_BG_NORMAL = Color.LIGHT_GRAY;
	Color COLOR_BG_ACTIVE = Color.LIGHT_GRAY;
	Color mouseOutDefault;

	public JLinkLabel(String id, String text, String url, boolean isMessage) {
		super(text);
		this.uid = id;
		this.isDialog = isMessage;

		this.url = url;
		addMouseListener();
		if(!isDialog){
			COLOR_BG_NORMAL=Manager.getInstance(uid).getColor("Common.BackgroundColor");
			COLOR_BG_ACTIVE= Manager.getInstance(uid).getColor("Common.BackgroundColor");
			COLOR_NORMAL = Color.BLACK;
			COLOR_ACTIVE = COLOR_NORMAL;
		}else{
			COLOR_BG_NORMAL= getBackground();
			COLOR_BG_ACTIVE=getBackground();
		}
			setForeground(COLOR_NORMAL);
			setBackground(COLOR_BG_NORMAL);
			mouseOutDefault = COLOR_NORMAL;
			// Sized once to the preferred size for the initial text and font, before the font is
			// replaced below.
			setSize((int) getPreferredSize().getWidth(), (int) getPreferredSize().getHeight());
			setOpaque(true);
		if(!isDialog)	
			setFont(new Font(getFont().getFamily(), Font.BOLD, 12));
		else
			setFont(new Font(getFont().getFamily(), Font.PLAIN, 11));
	}

	/**
	 * Leaves url null until setUrl is called and keeps the default blue on light grey, in bold
	 * 16pt.
	 */
	public JLinkLabel(String id) {
		this.uid = id;
		addMouseListener();
		setForeground(COLOR_NORMAL);
		setBackground(COLOR_BG_NORMAL);
		mouseOutDefault = COLOR_NORMAL;
		setSize((int) getPreferredSize().getWidth(), (int) getPreferredSize().getHeight());
		setOpaque(true);
		setFont(new Font(getFont().getFamily(), Font.BOLD, 16));
	}

	public void setUrl(String url) {
		this.url = url;
		setText("" + this.getText() + "");
	}

	public void setText(String text) {
		super.setText(text);
	}

	public void paint(Graphics g) {
		super.paint(g);
	}

	/**
	 * Overloads Component.addMouseListener; each call adds another listener, and both constructors
	 * call it once.
	 */
	public void addMouseListener() {
		this.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent me) {
				setForeground(COLOR_ACTIVE);
				mouseOutDefault = COLOR_ACTIVE;
				Manager.getInstance(uid).goToUrl(url, "_blank");
			}

			public void mouseReleased(MouseEvent me) {
			}

			public void mousePressed(MouseEvent me) {
				mouseOutDefault = COLOR_ACTIVE;
			}

			public void mouseEntered(MouseEvent me) {
				setForeground(COLOR_HOVER);
				setBackground(COLOR_BG_ACTIVE);
				JLinkLabel.this.getCursor();
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}

			public void mouseExited(MouseEvent me) {
				setForeground(mouseOutDefault);
				setBackground(COLOR_BG_NORMAL);
				JLinkLabel.this.getCursor();
				setCursor(Cursor.getDefaultCursor());
			}
		});
	}
}
