/*
 * Builds the horizontal top bar of one uploader instance and handles its buttons, reading every
 * label, icon, size and switch from the Manager found by the instance key. The constructor picks a
 * start directory and selection mode for one JFileChooser, then adds components in an order that
 * depends on upload or download mode. A browse click shows that chooser under privileges. In
 * download mode the chosen directory goes to the path field and the targetPath parameter; in
 * upload mode the chosen files go to an AddFilesThread. The details toggle moves the Manager's
 * split-pane divider, and setLabelText swaps captions at runtime.
 */
package com.seldator.JavaPowUpload;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.security.AccessControlException;
import java.security.AccessController;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import com.seldator.JavaPowUpload.common.TextUpdatable;

public final class FileBrowsePanel extends JPanel implements TextUpdatable, ActionListener {
	protected JFileChooser fileChooser;
	protected JLabel browseLabel;
	protected JButton browseButton;
	protected JButton removeButton, clearButton;
	/**
	 * Owned by the control panel and only borrowed here; adding it to this row moves it, since a
	 * Swing component has a single parent.
	 */
	private JButton downloadButton;
	/**
	 * Stays null unless both details visibility switches are on, so it is checked for null before
	 * being added to the row.
	 */
	private JToggleButton detailsButton;
	protected JTextField pathField;
	/**
	 * Null until applyFileFilter installs a filter, and rebuilt on each such call.
	 */
	protected ExtensionFileFilter fileFilter;
	
	private static final long serialVersionUID = 3257848792169590841L;
	
	Manager manager;
	String instanceKey;
	
	protected FileBrowsePanel(String key){
		instanceKey = key;
		final String ik = instanceKey;
		
		// The Manager and its control panel must already exist, because the download button is
		// fetched from the control panel a few lines below.
		this.manager = Manager.getInstance(instanceKey);
		this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		Insets consts = new Insets(2,2,2,2);
		downloadButton = manager.getControlPanel().getDownloadButton();
		if(manager.getParamBool("Common.TopArea.DisplayDetailsButton.Visible") &&
				manager.getParamBool("Common.DetailsArea.Visible")){
			detailsButton = new JToggleButton(manager.getParam("Common.TopArea.DisplayDetailsButton.Label"),
					manager.getIcon("Common.TopArea.DisplayDetailsButton.Icon"));
			detailsButton.setHorizontalAlignment(SwingConstants.CENTER);
			detailsButton.setToolTipText(manager.getParam("Common.TopArea.DisplayDetailsButton.ToolTip"));
			detailsButton.setActionCommand("SHOW");
			detailsButton.addActionListener(this);
			detailsButton.setMargin(consts);
			Dimension size = manager.getButtonSize("Common.TopArea.DisplayDetailsButton");
			detailsButton.setPreferredSize(size);
			detailsButton.setMaximumSize(size);
			
			// A divider whose location plus thickness reaches the pane width counts as collapsed.
			// With width 600 and thickness 5, a location of 595 or more qualifies, and the button
			// then starts selected with command HIDE.
			if(manager.getDetailsSplitPane() != null && manager.getDetailsSplitPane().getDividerLocation()+manager.getDetailsSplitPane().getDividerSize() >= manager.getDetailsSplitPane().getWidth()){
				detailsButton.setActionCommand("HIDE");
				detailsButton.setSelected(true);
			} else if(manager.getDetailsSplitPane() != null){
				detailsButton.setActionCommand("SHOW");
				detailsButton.setSelected(false);
				
			}
		}
		
		browseLabel = new JLabel(manager.getParam("Download.TopArea.BrowseLabel.Label"));
		pathField = new JTextField();
		pathField.getDocument().addDocumentListener(new TextFieldChangeListener(this));
		pathField.setAlignmentY(0.5f);
		// A wide maximum lets BoxLayout stretch the field across spare width, while the buttons
		// are held at their configured size by equal preferred and maximum sizes.
		pathField.setMaximumSize(new Dimension(1000,100));
		pathField.setPreferredSize(new Dimension(200,20));
		browseButton = new JButton(" "+manager.getParam("Common.TopArea.BrowseButton.Label"), (Manager.getInstance(ik).getParamBool("Common.UploadMode") ? manager.getIcon("Upload.TopArea.BrowseButton.Icon") : manager.getIcon("Download.TopArea.BrowseButton.Icon")));
		browseButton.setIconTextGap(5);
		browseButton.setMargin(consts);
		Dimension size = manager.getButtonSize("Common.TopArea.BrowseButton");
		browseButton.setPreferredSize(size);
		browseButton.setMaximumSize(size);
		
		// Remove and clear exist only in upload mode and stay null otherwise; the constructor
		// touches them only inside upload-mode branches.
		if(manager.getParamBool("Common.UploadMode")){
			removeButton = new JButton(" "+manager.getParam("Upload.TopArea.RemoveButton.Label"), manager.getIcon("Upload.TopArea.RemoveButton.Icon"));
			clearButton = new JButton(" "+manager.getParam("Upload.TopArea.ClearButton.Label"), manager.getIcon("Upload.TopArea.ClearButton.Icon"));
			// Starts disabled; nothing in this class enables it.
			removeButton.setEnabled(false);
			removeButton.setToolTipText(manager.getParam("Upload.TopArea.RemoveButton.ToolTip"));
			clearButton.setToolTipText(manager.getParam("Upload.TopArea.ClearButton.ToolTip"));
			removeButton.setIconTextGap(5);
			clearButton.setIconTextGap(5);
			Dimension size2 = manager.getButtonSize("Upload.TopArea.RemoveButton");
			removeButton.setPreferredSize(size2);
			removeButton.setMaximumSize(size2);
			
			Dimension size3 = manager.getButtonSize("Upload.TopArea.ClearButton");
			clearButton.setPreferredSize(size3);
			clearButton.setMaximumSize(size3);
			
			
			browseButton.setToolTipText(manager.getParam("Upload.TopArea.BrowseButton.ToolTip"));
			clearButton.setMargin(consts);
			removeButton.setMargin(consts);
		}
	
		// Start directory precedence: the remembered LastPath comes first, reduced to its folder
		// if it names a file. It is then overridden by the default save path in download mode or
		// the browse dialog default path in upload mode, so the last assignment wins.
		File initialPath = null;
		try{
			fileChooser = new JFileChooser();
			if(manager.getMessages().get("LastPath") != null){
				initialPath = new File(Manager.getInstance(instanceKey).getMessages().get("LastPath"));
				
				if(initialPath.isFile()){
					initialPath = initialPath.getParentFile();
				}
			}
			if(!manager.getParamBool("Common.UploadMode") && manager.getParam("Download.DefaultSavePath") != AppUtils.EMPTY && !"".equals(manager.getParam("Download.DefaultSavePath"))){
				initialPath = new File(AppUtils.resolvePath(manager.getParam("Download.DefaultSavePath")));
			}
			if(manager.getParamBool("Common.UploadMode") && manager.getParam("Upload.BrowseDialog.DefaultPath") != AppUtils.EMPTY && manager.getParam("Upload.BrowseDialog.DefaultPath") != null && !manager.getParam("Upload.BrowseDialog.DefaultPath").equalsIgnoreCase("")){
				initialPath = new File(AppUtils.resolvePath(manager.getParam("Upload.BrowseDialog.DefaultPath")));
			}
			// Has its own try block so an unusable start directory is only logged and the chooser
			// keeps its default directory.
			try{
				if(initialPath != null){
					DebugLog.log("Set jfc path to "+initialPath.getAbsolutePath());
					fileChooser.setCurrentDirectory(initialPath);
				}
			} catch(Exception e){
				DebugLog.log("can't set default save path");
			}

			// Download mode chooses only directories. Upload mode allows both unless SelectionMode
			// is FILES or DIRS, compared without case; any other value keeps both.
			if(!manager.getParamBool("Common.UploadMode")){
				fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			} else {
				if(manager.getParamBool("Upload.BrowseDialog.ImagePreview.Visible")){
					fileChooser.setAccessory(new PreviewPanel(fileChooser, instanceKey));
				}
				fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
				if(manager.getParam("Upload.FileFilter.SelectionMode").equalsIgnoreCase("FILES")){
					fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				}
				if(manager.getParam("Upload.FileFilter.SelectionMode").equalsIgnoreCase("DIRS")){
					fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				}
				// Multiple selection needs a MaxFileCount other than 1 and the MultipleSelection
				// switch. MaxFileCount must parse as an int, since only AccessControlException is
				// caught around this block.
				if (Integer.parseInt(manager.getParam("Upload.FileFilter.MaxFileCount")) != 1 && manager.getParamBool("Upload.FileFilter.MultipleSelection")){
					fileChooser.setMultiSelectionEnabled(true);
				} else {
					fileChooser.setMultiSelectionEnabled(false);
				}
			}
		} catch(AccessControlException e){
			System.err.println("Could not initialize FileChooser"+manager.getParam("ErrorMessage.AppletNotSigned"));
			if(!manager.getParam("Common.NoPermissionsUrl").equals(AppUtils.EMPTY) && manager.getParam("Common.NoPermissionsUrl").length() > 0){
				manager.openInSelf(manager.getParam("Common.NoPermissionsUrl"));
			}
		}
		// Without a chooser the path field stays empty, targetPath is not set and browse clicks
		// return at once.
		if(fileChooser != null){
			DebugLog.log("Set edt1 to "+fileChooser.getCurrentDirectory().getAbsolutePath());
			if(manager.getParamBool("Common.UploadMode")){
				fileChooser.setDialogTitle(manager.getParam("Upload.TopArea.BrowseDialog.Title"));
			} else {
				fileChooser.setDialogTitle(manager.getParam("Download.TopArea.BrowseDialog.Title"));
			}
			if(initialPath != null){
				pathField.setText(initialPath.getAbsolutePath());
			} else {
				pathField.setText(fileChooser.getCurrentDirectory().getAbsolutePath());
			}
			// targetPath mirrors the path field text; the browse handler sets it again after each
			// directory choice in download mode.
			manager.setParam("targetPath", pathField.getText());
		}
		applyFileFilter();
		pathField.setEditable(true);
		// Download layout is label, field, browse, optional download button, then details button.
		// Upload layout is browse, optional download and details buttons, then remove and clear.
		// Neighbours are separated by 5-pixel struts.
		if(!manager.getParamBool("Common.UploadMode")){
			this.browseButton.setToolTipText(manager.getParam("Download.TopArea.BrowseButton.ToolTip"));
			this.add(browseLabel);
			this.add(pathField);
			this.add(Box.createHorizontalStrut(5));
		}
		if(manager.getParamBool("Common.UploadMode") && manager.getParamBool("Common.WindowMode")){
			// Upload window mode replaces only the preferred size set above; the configured
			// maximum size is kept.
			this.browseButton.setPreferredSize(new Dimension(120,30));
		}
		this.add(browseButton);
		this.browseButton.setActionCommand("BROWSE");
		if(!manager.getParamBool("Common.UploadMode")){
			if(manager.getParamBool("Common.ProgressArea.DownloadButton.PlaceOnTopArea")){
				this.add(Box.createHorizontalStrut(5));
				this.add(downloadButton);
			}
			this.add(Box.createHorizontalStrut(5));
			if(detailsButton != null){
				this.add(detailsButton);
				this.add(Box.createVerticalStrut(5));
			}
		}
		if(manager.getParamBool("Common.UploadMode")){
			if(manager.getParamBool("Common.ProgressArea.DownloadButton.PlaceOnTopArea")){
				this.add(Box.createHorizontalStrut(5));
				this.add(downloadButton);
			}
			if(detailsButton != null){
				this.add(Box.createHorizontalStrut(5));
				this.add(detailsButton);
			}

			this.add(Box.createVerticalStrut(5));
			this.removeButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
			if(manager.getParamBool("Upload.TopArea.RemoveButton.Visible")){
				this.add(removeButton);
			}
			if(manager.getParamBool("Common.WindowMode")){
				removeButton.setVisible(false);
			}
			this.add(Box.createHorizontalStrut(5));
			this.clearButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
			if(manager.getParamBool("Upload.TopArea.ClearButton.Visible")){
				this.add(clearButton);
			}
			// These commands route clicks into the matching branch of actionPerformed.
			removeButton.setActionCommand("REMOVE");
			clearButton.setActionCommand("CLEAR");
			removeButton.addActionListener(this);
			clearButton.addActionListener(this);
			removeButton.setVisible(manager.getParamBool("Upload.TopArea.RemoveButton.Visible"));
			clearButton.setVisible(manager.getParamBool("Upload.TopArea.ClearButton.Visible"));
		}
		
		browseButton.addActionListener(this);
		browseButton.setVisible(manager.getParamBool("Common.TopArea.BrowseButton.Visible"));
		this.setMinimumSize(new Dimension(100,20));
		// Preferred height is the largest of 25 and the configured button heights, plus the total
		// progress height when that bar sits on this row. Heights of 30, 0, 40 and 0 give 40.
		int height = 25;
		height = manager.getParamLong("Common.TopArea.BrowseButton.Height")>height?(int)manager.getParamLong("Common.TopArea.BrowseButton.Height"):height;
		height = manager.getParamLong("Upload.TopArea.RemoveButton.Height")>height?(int)manager.getParamLong("Upload.TopArea.RemoveButton.Height"):height;
		height = manager.getParamLong("Upload.TopArea.ClearButton.Height")>height?(int)manager.getParamLong("Upload.TopArea.ClearButton.Height"):height;
		height = manager.getParamLong("Common.TopArea.DisplayDetailsButton.Height")>height?(int)manager.getParamLong("Common.TopArea.DisplayDetailsButton.Height"):height;
		if(manager.getParamBool("Common.ProgressArea.TotalProgress.Visible") && manager.getParamBool("Common.ProgressArea.TotalProgress.PlaceOnTopArea")){
			height = manager.getParamLong("Common.ProgressArea.TotalProgress.Height")>height?(int)manager.getParamLong("Common.ProgressArea.TotalProgress.Height"):height;
		}
		this.setPreferredSize(new Dimension(100,height));
	}
	
	protected final JToggleButton getDetailsButton(){
		return detailsButton;
	}
	
	/**
	 * A null event is treated as a browse request, so the chooser can be opened from code; any
	 * other event source must be an AbstractButton for the cast to succeed.
	 */
	public final void actionPerformed(ActionEvent evt){
		String action = "";
		if(evt != null){
			AbstractButton actionButton = (AbstractButton)evt.getSource();
			action = actionButton.getActionCommand();
		}
		if((action.equalsIgnoreCase("BROWSE") || evt == null) ){
			if(fileChooser == null){
				return;
			}
			// Dialog decoration is turned off while the chooser is open and afterwards set to
			// true, not restored to whatever value it had before.
			JDialog.setDefaultLookAndFeelDecorated(false);
			// The privileged action returns an Integer. 0 is the value of
			// JFileChooser.APPROVE_OPTION, and any other result leaves the path and the list
			// untouched.
			if(((Integer)AccessController.doPrivileged(new BrowseDialogAction(this))).intValue() == 0){
					File selected = fileChooser.getSelectedFile();
					// The choice is remembered as LastPath, which the constructor reads as the
					// next start directory; persisting it to a local file may fail, and that
					// failure is only logged.
					this.manager.getMessages().set("LastPath", selected.getPath());
					try{
						AccessController.doPrivileged(new SaveSelectedPathAction(this));
					} catch(Exception e){
						DebugLog.log("Could not save last selected path to local file.");
					}
					if(selected != null){
						if(!manager.getParamBool("Common.UploadMode")){
							pathField.setText(selected.getPath());
							this.manager.setParam("targetPath", pathField.getText());
						} else {
							try{
								// Uses the multi-selection array when it has entries and otherwise
								// falls back to the single selected file; errors while queuing are
								// only logged.
								if(fileChooser.getSelectedFiles().length > 0){
									new AddFilesThread(instanceKey, fileChooser.getSelectedFiles(), null, true);
								} else {
									new AddFilesThread(instanceKey, new File[]{selected}, null, true);
								}								
							}catch(Exception e){
								DebugLog.log("Exception: "+e.getMessage());
							}
							
						}
				}
			}
			JDialog.setDefaultLookAndFeelDecorated(true);
		}
		// Remove and clear both delegate to the list area.
		if(action.equalsIgnoreCase("REMOVE")){
			manager.getListArea().removeSelectedItems(true);
		}
		if(action.equalsIgnoreCase("CLEAR")){
			manager.getListArea().updateSelection();
		}
		// Both commands toggle. A collapsed divider is moved to half the pane width (800 pixels
		// gives 400) and the button is selected; otherwise location 10000 pushes the divider past
		// the right edge and the button is deselected.
		if((action.equalsIgnoreCase("SHOW") || action.equalsIgnoreCase("HIDE"))) {
			if(detailsButton != null){
				detailsButton.setActionCommand("HIDE");
			}
			if(manager.getDetailsSplitPane() != null && manager.getDetailsSplitPane().getDividerLocation()+manager.getDetailsSplitPane().getDividerSize() >= manager.getDetailsSplitPane().getWidth()){
				manager.getDetailsSplitPane().setDividerLocation(0.5);
				detailsButton.setSelected(true);
			} else if(manager.getDetailsSplitPane() != null){
				manager.getDetailsSplitPane().setDividerLocation(10000);
				detailsButton.setSelected(false);
			}			
		}
	}
	
	/**
	 * Builds a new File from the current field text on each call, without checking that it exists.
	 */
	protected final File getPathFile(){
		File f = null;
		f = new File(pathField.getText());
		return f;
	}
	
	
	/**
	 * Acts only in upload mode, with a chooser present and a non-empty Types or FileNamePattern.
	 * Types are split on commas, so "jpg,png" yields two entries, and an empty list becomes the
	 * single wildcard "*".
	 */
	protected final void applyFileFilter(){
		if(manager.getParam("Common.UploadMode").equalsIgnoreCase("true")){
			if(fileChooser != null && 
				(
						(manager.getParam("Upload.FileFilter.Types") != null && !manager.getParam("Upload.FileFilter.Types").equals("")) 
						|| (manager.getParam("Upload.FileFilter.FileNamePattern") != null && !manager.getParam("Upload.FileFilter.FileNamePattern").equals("")))){
				String[] ft;
				ft = manager.getParam("Upload.FileFilter.Types").split(",");
				if(ft == null || ((ft != null) && ((ft.length == 0) || (ft.length == 1 && ft[0].equals("")))) ){
					ft = new String[1];
					ft[0] = "*";
				}
				if(manager.getParam("Upload.FileFilter.Types") == null || manager.getParam("Upload.FileFilter.Types").equals("")){
					ft = new String[1];
					ft[0] = "*";			
				}
				String desc = manager.getParam("Upload.FileFilter.Description");
				// A missing or non-numeric MaxFileSize becomes -1, meaning no size limit; a
				// positive value appends the formatted limit to the description through the
				// #MAXFILESIZE# placeholder.
				long maxSize = -1;
				try{
					maxSize = Long.parseLong(manager.getParam("Upload.FileFilter.MaxFileSize"));
				} catch(NumberFormatException e){
					maxSize = -1;
				}
				if(maxSize > 0){
					desc += AppUtils.replacePlaceholder(manager.getParam("Upload.FileFilter.Description.FileSizeLimit"), "#MAXFILESIZE#", AppUtils.formatFileSize(instanceKey, maxSize));
				}
				// The accept-all filter is dropped and the active filter removed before the new
				// one is set, so a repeated call replaces the active filter instead of adding one
				// beside it.
				fileChooser.setAcceptAllFileFilterUsed(false);
				String regex = manager.getParam("Upload.FileFilter.FileNamePattern");
				if(manager.getParam("Upload.FileFilter.FileNamePattern").equals("")){
					regex = null;
				}
				fileFilter = new ExtensionFileFilter(instanceKey, ft, desc, maxSize, regex);
				fileChooser.removeChoosableFileFilter(fileChooser.getFileFilter());
				fileChooser.setFileFilter(fileFilter);
			}
		}
	}

	/**
	 * Only these four exact keys change a caption and other keys are ignored; the remove and clear
	 * keys assume upload mode, where those buttons exist.
	 */
	public final void setLabelText(String key, String value){
		if(key.equals("Download.TopArea.BrowseLabel.Label")){
			this.browseLabel.setText(value);
			browseLabel.validate();
		} else if(key.equals("Common.TopArea.BrowseButton.Label")){
			this.browseButton.setText(value);
			browseButton.validate();
		} else if(key.equals("Common.TopArea.RemoveButton.Label")){
			this.removeButton.setText(value);
			removeButton.validate();
		} else if(key.equals("Common.TopArea.ClearButton.Label")){
			this.clearButton.setText(value);
			clearButton.validate();
		}
	}
}
