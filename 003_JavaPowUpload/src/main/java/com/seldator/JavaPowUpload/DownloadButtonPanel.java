/*
 * Builds a horizontal strip around one action button whose label, tooltip and icon come from the
 * session's Manager parameters. Upload.* or Download.* keys are chosen by Common.UploadMode. The
 * constructor also creates a show/hide checkbox wired to the same ButtonActionHandler, but it does
 * not add the checkbox to this panel; callers reach both controls through the getters. updateUI
 * re-reads the label and tooltip when the look and feel is refreshed.
 */
package com.seldator.JavaPowUpload;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class DownloadButtonPanel extends JPanel{	
	private static final long serialVersionUID = 3257571723896174135L;
	private AutoSizeButton downloadButton;
	private JCheckBox showHideCheckBox;
	private BoxLayout boxLayout;
	private ButtonActionHandler listener;
	private String sessionKey;
	Manager manager;
	
	protected DownloadButtonPanel(String sessionKey){
		this.sessionKey=sessionKey;
		// The manager must be set before the button is built, because getButtonText,
		// getButtonToolTip and getButtonIcon all read it.
		this.manager=Manager.getInstance(this.sessionKey);
		Insets btnInsets=new Insets(2,2,2,2);
		boxLayout=new BoxLayout(this,BoxLayout.LINE_AXIS);
		this.setLayout(boxLayout);
		
		downloadButton=new AutoSizeButton(this.sessionKey,getButtonText() , getButtonIcon());
		downloadButton.setToolTipText(getButtonToolTip());
		downloadButton.setIconTextGap(5);
		// The button starts disabled, and nothing in this class enables it.
		downloadButton.setEnabled(false);
		showHideCheckBox=new JCheckBox(manager.getParam("Common.ProgressArea.ShowHideLabel.Show"), true);
		// Both controls report to one listener, so these action commands are what tell their
		// events apart.
		showHideCheckBox.setActionCommand("HIDE");
		showHideCheckBox.setOpaque(false);
		
		downloadButton.setActionCommand("DOWNLOAD");
		if(!manager.getParamBool("Common.ProgressArea.DownloadButton.Visible"))downloadButton.setVisible(false);		
		Dimension bDim=manager.getDimensionParam("Common.ProgressArea.DownloadButton"); 
		// The configured size is widened to fit the text. For example, a configured width of 80
		// with text measuring 120 pixels becomes 120. If no size is configured, bDim is null and
		// Swing computes the preferred size itself.
		int txtLength = downloadButton.getFontMetrics( downloadButton.getFont() ).stringWidth( downloadButton.getText() );
		if ( bDim != null && txtLength>bDim.getWidth()) bDim.width=txtLength;
		downloadButton.setPreferredSize(bDim);
		
		// Pinning the minimum and maximum to the preferred size stops BoxLayout from stretching or
		// squeezing the button.
		downloadButton.setMinimumSize(downloadButton.getPreferredSize());
		downloadButton.setMaximumSize(downloadButton.getPreferredSize());
		downloadButton.setMargin(btnInsets);				
		// With PlaceOnTopArea set, the button is not added here, and the caller places it through
		// getDownloadButton.
		if(!manager.getParamBool("Common.ProgressArea.DownloadButton.PlaceOnTopArea")) {
			add(downloadButton);
			add(Box.createHorizontalStrut(5));
		}

		listener = new ButtonActionHandler(this.sessionKey); 
		downloadButton.addActionListener(listener);
		showHideCheckBox.addActionListener(listener);
	}	
	
	//refreshes the button text and tooltip when the UI is updated
	public void updateUI(){
		// JPanel's constructor calls updateUI before this class's fields exist, so the null check
		// skips the refresh on that first call.
		if(downloadButton!=null){
			downloadButton.setText(getButtonText());
			downloadButton.setToolTipText(getButtonToolTip());						
		}
		super.updateUI();		
	}
	
	protected AutoSizeButton getDownloadButton(){
		return downloadButton;
	}
	
	protected JCheckBox getShowHideCheckBox(){
		return showHideCheckBox;
	}
	
	protected ButtonActionHandler getListener(){
		return listener;
	}
	protected String getButtonText(){
		// The leading space pads the text away from the icon.
		if (!manager.getParamBool("Common.UploadMode")){
			return " "+manager.getParam("Download.ProgressArea.DownloadButton.Label");
		}else{
			return " "+manager.getParam("Upload.ProgressArea.DownloadButton.Label");
		}
	}
	
	protected String getButtonToolTip(){
		if (!manager.getParamBool("Common.UploadMode")){
			return " "+manager.getParam("Download.ProgressArea.DownloadButton.ToolTip");
		}else{
			return " "+manager.getParam("Upload.ProgressArea.DownloadButton.ToolTip");
		}
	}
	
	protected ImageIcon getButtonIcon(){
		if (!manager.getParamBool("Common.UploadMode")){
			return manager.getIconParam("Download.ProgressArea.DownloadButton.Icon");
		}else{
			return manager.getIconParam("Upload.ProgressArea.DownloadButton.Icon");
		}
	}
}
