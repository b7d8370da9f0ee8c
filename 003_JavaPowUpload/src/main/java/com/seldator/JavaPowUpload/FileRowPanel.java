/*
 * Renders one row of the file tree: a checkbox, a label with icon and formatted text, a progress
 * bar, and for files an optional description field on a second grid row. The constructor builds
 * and lays out these parts from Manager parameters looked up with the path argument. refreshLabels
 * runs from the constructor, showError, clearError and every paintComponent. It recomputes label
 * text, icon, tooltip and progress visibility from the FileItem, so the row follows item changes
 * without separate update calls. applyColors switches between selected and normal colors.
 * imageUpdate repaints the tree row when an icon image reports new data.
 */
package com.seldator.JavaPowUpload;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.ImageObserver;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.TreePath;

public class FileRowPanel extends JPanel implements ImageObserver{
	private static final long serialVersionUID = 3257565109562914609L;
	private JLabel fileLabel;
	private JProgressBar progressBar;
	private JCheckBox checkBox;
	private JLabel errorLabel=null;
	private JTextField descriptionField=null;
	private boolean isFile=true;
	private String path;
	private boolean iconHidden=false;	
	private FileItem item=null;
	private GridBagLayout layout=new GridBagLayout();
	private int rowPadding=0;
	Manager manager;
	
	//constructor for folder and file row panel
	protected FileRowPanel(String path,boolean isFile,String displayName, boolean iconHidden,String errorStr,FileItem item){
		this.item=item;
		this.iconHidden=iconHidden;				
		this.path=path;
		this.manager=Manager.getInstance(path);
		this.isFile=isFile;
		setAlignmentX(0);
		this.setLayout(layout);		
		GridBagConstraints cn=new GridBagConstraints();
		int leftStrut=0;
		boolean descVisible=true;
		// Folders, and files whose description is hidden, get a bottom inset of 2 instead of a
		// second grid row.
		if(!this.isFile || !Manager.getInstance(path).getParamBool("Common.ListArea.Row.File.Description.Visible")){
			descVisible=false;
			rowPadding=2;
		}
		// The field is created even when it is not laid out, because refreshLabels hides it for
		// folders and getDescriptionField returns it.
		descriptionField=new JTextField(Manager.getInstance(path).getParam("Common.ListArea.Row.File.Description.DefaultText"));
		descriptionField.setEditable(true);
		descriptionField.setEnabled(true);
		checkBox=new JCheckBox();
		checkBox.setBorder(new EmptyBorder(new Insets(0,0,0,0)));
		// The item is dereferenced here and throughout the class, so the constructor requires a
		// non-null FileItem.
		checkBox.setSelected(item.checked);
		checkBox.setToolTipText("Check/unchek to add/remove item from upload/download queue");
		fileLabel=new JLabel();
		fileLabel.setBorder(new EmptyBorder(new Insets(0,0,0,0)));
		progressBar=new JProgressBar();
		int progressBarHeight=15;
		int progressBarWidth=130;
		progressBar.setPreferredSize(new Dimension(progressBarWidth,progressBarHeight));
		progressBar.setMaximumSize(new Dimension(progressBarWidth,progressBarHeight));
		descriptionField.setPreferredSize(new Dimension(progressBarWidth,20));
		
		//set up progress bar colors and UI
		setupProgressUI();
		
		if(manager.getColorParam("Common.ListArea.Row.BackgroundColor")!=null){
			checkBox.setBackground(manager.getColorParam("Common.ListArea.Row.BackgroundColor"));
		}
		manager.applyStyle(progressBar,"Common.ListArea.Row.Progress.");
		checkBox.setOpaque(false);
		checkBox.setHorizontalAlignment(SwingConstants.LEFT);
		fileLabel.setAlignmentX(0);
		fileLabel.setHorizontalAlignment(SwingConstants.LEFT);
		checkBox.setAlignmentX(0);
		// In download mode, the item's own description replaces the configured default text.
		if(!manager.getParamBool("Common.UploadMode"))descriptionField.setText(this.item.getDescription());
		if((!manager.getParamBool("Common.UploadMode") && manager.getParamBool("Download.AllowCheckFiles")== false)){
			checkBox.setEnabled(false);
		}
		progressBar.setAlignmentX(0);
		//set visible property
		if(!manager.getParamBool("Common.ListArea.Row.Progress.Visible") || !this.isFile){
			// Without a progress bar after it, the label gets a right inset of 5 so it does not
			// touch the row edge.
			progressBar.setVisible(false);leftStrut=5;	
		}
		// When the bar is enabled but not AlwaysVisible, an item with status 0 keeps the bar
		// hidden until updateProgressVisibility sees a non-zero status.
		if(manager.getParamBool("Common.ListArea.Row.Progress.Visible") && !manager.getParamBool("Common.ListArea.Row.Progress.AlwaysVisible") && this.item.getStatus()==0){
			progressBar.setVisible(false);
		}
		setOpaque(false);		
		// Column 0 holds the checkbox only when checking is allowed in the current mode. The label
		// still sits in column 1, so column 0 stays empty otherwise.
		if((manager.getParamBool("Common.UploadMode") && manager.getParamBool("Upload.AllowCheckFiles")== true) || (!manager.getParamBool("Common.UploadMode") && manager.getParamBool("Download.AllowCheckFiles")== true)){
			cn.fill=GridBagConstraints.HORIZONTAL;
			cn.gridx=0;
			cn.gridy=0;
			cn.anchor=GridBagConstraints.LINE_START;
			cn.insets=new Insets(2,5,rowPadding,0);
			add(checkBox, cn);
		}
		cn.gridx=1;
		cn.insets=new Insets(2,5,rowPadding,leftStrut);
		// The label takes the extra row width when there is no progress bar. Otherwise the
		// progress bar in column 2 takes it.
		if(!manager.getParamBool("Common.ListArea.Row.Progress.Visible")){cn.weightx=1;}
		cn.anchor=GridBagConstraints.LINE_START;
		add(fileLabel,cn);
		cn.gridx=2;
		cn.anchor=GridBagConstraints.WEST;
		if(manager.getParamBool("Common.ListArea.Row.Progress.Visible")){cn.weightx=1;}else{cn.weightx=0;}
		cn.insets=new Insets(2,5,rowPadding,5);
		add(progressBar, cn);
		// The weight is reset so the description row does not inherit the column weights.
		cn.weightx=0;
		descriptionField.setAlignmentX(0);
		descriptionField.setAlignmentY(1);
		descriptionField.setHorizontalAlignment(SwingConstants.LEFT);
		if(descVisible){ 			
			cn.fill=GridBagConstraints.HORIZONTAL;
			cn.gridx=0;
			cn.gridy=1;
			cn.anchor=GridBagConstraints.LINE_START;
			// The description occupies row 1 and spans all three columns under the checkbox, label
			// and progress bar.
			cn.gridwidth=3;
			cn.insets=new Insets(2,5,2,5);
			add(descriptionField,cn);
		}
		refreshLabels();
		applyColors(false,isFile);
		// An error given at construction replaces the progress bar with the error label at once.
		if(errorStr!="" && errorStr!=null)showError(errorStr);
		// The checkbox is hidden after layout, so its grid cell, if one was added, stays reserved.
		if(!manager.getParamBool("Common.ListArea.Row.File.CheckBox.Visible"))this.checkBox.setVisible(false);
	}
	
	/**
	 * Shows the ErrorLabel template with #ERRORMESSAGE# replaced by the message. For example,
	 * "Error: #ERRORMESSAGE#" with "Too large" gives "Error: Too large". The label goes in column
	 * 2 of row 0, where the progress bar was. Any earlier error label is removed first, so
	 * repeated calls leave one label. The method then refreshes the row and asks the Manager to
	 * redraw the item.
	 */
	protected void showError(String errorStr){		
		if(manager.getParamBool("Common.ListArea.Row.Progress.Visible"))progressBar.setVisible(false);
		if(errorLabel!=null)this.remove(errorLabel);
		errorLabel=new JLabel(manager.getParam("Common.ListArea.Row.File.ErrorLabel").replace("#ERRORMESSAGE#",errorStr));
		errorLabel.setMaximumSize(new Dimension(1000,15));
		GridBagConstraints cn=new GridBagConstraints();
		cn.fill=GridBagConstraints.HORIZONTAL;
		cn.gridx=2;
		cn.insets=new Insets(2,5,rowPadding,5);
		cn.gridy=0;
		add(errorLabel, cn);
		refreshLabels();
		manager.redrawItemView(null,item);
	}
	
	
	/**
	 * Returns true only when an error label was removed. The progress bar is restored first, and
	 * labels are refreshed only when no error label was present.
	 */
	protected boolean clearError(){
		updateProgressVisibility();		
		if(errorLabel!=null){ 
			this.remove(errorLabel);
			errorLabel=null;
			return true;
		}else{
			refreshLabels();
			return false;
		}			
	}
	
	protected void updateProgressVisibility() {
		// The bar is shown for files when progress is enabled and either AlwaysVisible is set or
		// the item status is non-zero. This method only ever shows the bar; hiding happens in the
		// constructor, showError and refreshLabels.
		if(isFile && manager.getParamBool("Common.ListArea.Row.Progress.Visible") && (manager.getParamBool("Common.ListArea.Row.Progress.AlwaysVisible") ||! manager.getParamBool("Common.ListArea.Row.Progress.AlwaysVisible") && item.getStatus()!=0 )){progressBar.setVisible(true);progressBar.invalidate();}
	}
	
	protected JProgressBar getProgressBar(){
		return progressBar;
	}
	public JCheckBox getCheckBox(){ return checkBox; }
	
	protected JTextField getDescriptionField(){
		return descriptionField;
	}
		
	/**
	 * Applies configured colors and style. It then swaps in ProgressBarSelectionUI unless the
	 * current UI's class name contains the skin progress bar class name, compared in lower case,
	 * so a skinned look keeps its own UI.
	 */
	protected void setupProgressUI(){
		if(manager.getColorParam("Common.ListArea.Row.Progress.BackgroundColor")!=null)progressBar.setBackground(manager.getColorParam("Common.ListArea.Row.Progress.BackgroundColor"));
		if(manager.getColorParam("Common.ListArea.Row.Progress.ForegroundColor")!=null)progressBar.setForeground(manager.getColorParam("Common.ListArea.Row.Progress.ForegroundColor"));	
		manager.applyStyle(progressBar,"Common.ListArea.Row.Progress.");
		if(progressBar.getUI().getClass().toString().toLowerCase().indexOf("com.l2fprod.gui.plaf.skin.SkinProgressBarUI".toLowerCase())<0){					
			ProgressBarSelectionUI uiClass = new ProgressBarSelectionUI(this);	
			progressBar.setUI(uiClass);
		}
	}
	
	/**
	 * The flag f picks File or Folder keys. Selected rows use Selected* colors, falling back to
	 * the Tree.selection* defaults. Normal rows look up the background in this order: the row
	 * color, the list area color, the common color, then Tree.textBackground. For example, an
	 * unselected folder with only Common.ListArea.BackgroundColor set uses that color.
	 */
	protected void applyColors(boolean selected,boolean f){
		Color bg;
		Color fg;
		String params=(f)?"File":"Folder";		
		if(selected){
			manager.applyStyle(fileLabel,"Common.ListArea.Row."+params+".Selected");
			if(manager.getColorParam("Common.ListArea.Row."+params+".SelectedBackgroundColor")!=null){
				fileLabel.setBackground(manager.getColorParam("Common.ListArea.Row."+params+".SelectedBackgroundColor"));
				bg=manager.getColorParam("Common.ListArea.Row."+params+".SelectedBackgroundColor");
			}else{
				fileLabel.setBackground(UIManager.getColor("Tree.selectionBackground"));
				bg=UIManager.getColor("Tree.selectionBackground");
			};		
			if(manager.getColorParam("Common.ListArea.Row."+params+".SelectedTextColor")!=null){
				fileLabel.setForeground(manager.getColorParam("Common.ListArea.Row."+params+".SelectedTextColor"));
				fg=manager.getColorParam("Common.ListArea.Row."+params+".SelectedTextColor");
			}else{
				fileLabel.setForeground(UIManager.getColor("Tree.selectionForeground"));
				fg=UIManager.getColor("Tree.selectionForeground");			
			};
		}else{ 			
			if(manager.getColorParam("Common.ListArea.Row."+params+".BackgroundColor")!=null){
				bg=manager.getColorParam("Common.ListArea.Row."+params+".BackgroundColor");
			}else{
				if(manager.getColorParam("Common.ListArea.BackgroundColor")!=null){
					bg=manager.getColorParam("Common.ListArea.BackgroundColor");
				}else{
					if(manager.getColorParam("Common.BackgroundColor")!=null){
						bg=manager.getColorParam("Common.BackgroundColor");
					}else{
						bg=UIManager.getColor("Tree.textBackground");
					}					
				}
			}
			if(manager.getColorParam("Common.ListArea.Row."+params+".TextColor")!=null){
				fg=manager.getColorParam("Common.ListArea.Row."+params+".TextColor");
			}else{
				fg=UIManager.getColor("Tree.textForeground");
			}
			manager.applyStyle(fileLabel,"Common.ListArea.Row."+params+".");
		}
		// Rebuilding each color from its RGB parts drops alpha and yields a plain Color rather
		// than a UIResource. This keeps the fileLabel.updateUI call below from replacing it with
		// look-and-feel defaults.
		setBackground(new Color(bg.getRed(),bg.getGreen(),bg.getBlue()));
		setForeground(new Color(fg.getRed(),fg.getGreen(),fg.getBlue()));
		fileLabel.setForeground(new Color(fg.getRed(),fg.getGreen(),fg.getBlue()));
		if(fileLabel.getBackground()!=bg)fileLabel.setBackground(new Color(bg.getRed(),bg.getGreen(),bg.getBlue()));
		fileLabel.updateUI();
		fileLabel.repaint();
	}
	
	/**
	 * Files get progress visibility (only when no error is shown), their icon, and text from the
	 * File.Label template. Folders get the folder icon unless iconHidden is set, plus the
	 * Folder.Label template, with the progress bar and description hidden. Both update the
	 * tooltip.
	 */
	protected void refreshLabels(){		
		if(isFile){
			if(errorLabel==null)updateProgressVisibility();
			updateIcon();
			fileLabel.setText(AppUtils.formatLabel(path,manager.getParam("Common.ListArea.Row.File.Label"),item));
		}else{
			if(!iconHidden)fileLabel.setIcon(AppUtils.getFolderIcon(path,true));
			else fileLabel.setIcon(null);
			fileLabel.setText(AppUtils.formatLabel(path,manager.getParam("Common.ListArea.Row.Folder.Label"),item));
			progressBar.setVisible(false);
			descriptionField.setVisible(false);
			fileLabel.setVisible(true);
		}
		updateTooltip();
	}
	
	/**
	 * An item icon replaces the label's icon only when the icon class or ImageIcon image differs,
	 * so repeated paints do not reset it. This panel is registered as the image observer so
	 * imageUpdate hears about new image data. Without an item icon, upload mode asks AppUtils for
	 * a file icon and download mode uses the look and feel's file icon.
	 */
	private void updateIcon() {		
		Icon icon = (item != null) ? item.getIcon() : null;
    	if (icon != null) {
    		if (fileLabel.getIcon()==null || (!fileLabel.getIcon().getClass().equals(icon.getClass())) || ((icon instanceof ImageIcon) && !((ImageIcon)fileLabel.getIcon()).getImage().equals(((ImageIcon)icon).getImage()))) {
				if(icon instanceof ImageIcon) ((ImageIcon) icon).setImageObserver(this);
				fileLabel.setIcon(icon);
				fileLabel.repaint();
    		}
    	} else {    		
    		if(manager.getParamBool("Common.UploadMode")) fileLabel.setIcon(AppUtils.getFileIcon(path,item.getFileName(), item.getFileType()));   	            		            		         		
    		else fileLabel.setIcon(UIManager.getIcon("FileView.fileIcon"));
    	}
	}
	
	private void updateTooltip() {
		// Wrapping the tooltip in html makes Swing render any markup in the AppUtils text.
		setToolTipText("<html>" + AppUtils.getTooltip(path,item, true) + "</html>");
	}
		
	/**
	 * Every paint refreshes the row from the item. The fill after super.paintComponent supplies
	 * the background for this non-opaque panel. Swing paints children after paintComponent, so the
	 * fill does not cover them.
	 */
	public void paintComponent(Graphics g){
		//refresh in case the icon or item info has changed since the last paint
		refreshLabels();
		fileLabel.repaint();
		fileLabel.updateUI();
		checkBox.repaint();
		super.paintComponent(g);
		g.setColor(getBackground());
		g.fillRect(0,0,getWidth(),getHeight());
	}	
	
	//repaints the item's row in the tree when an icon image is updated
	public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height){		
		try{			
			if(Manager.getInstance(path).getTreeView()!=null && Manager.getInstance(path).getTreeView().findNode(null,item)!=null){
				if(!AppUtils.isUpdating() ){
					int selRow=Manager.getInstance(path).getTreeView().getTree().getRowForPath(new TreePath(Manager.getInstance(path).getTreeView().findNode(null,item).getPath()));
					// getRowForPath gives -1 when the node is not visible, for example under a
					// collapsed parent, so no repaint is done.
					if(selRow>=0)Manager.getInstance(path).getTreeView().getTree().repaint(Manager.getInstance(path).getTreeView().getTree().getRowBounds(selRow));
				}
			}		
		}catch(Exception e){e.printStackTrace();return false;}
		if(!fileLabel.getIcon().getClass().equals(ImageIcon.class) || !((ImageIcon)fileLabel.getIcon()).getImage().equals(img)){return false;}				
		 else return true;
	}	
}
