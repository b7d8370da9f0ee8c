/*
 * Swing row that shows one ListEntry: a checkbox, an icon-and-text name label, a progress bar and,
 * for files, an optional description field. The components are laid out with GridBagLayout and
 * styled from the manager's configuration parameters. The constructor builds and places them once.
 * Later changes come through updateLabel, which paintComponent calls on every paint, so the icon,
 * text and progress visibility follow the entry's status without rebuilding the row. showError and
 * clearError put an error label into the progress bar's column, and the panel acts as image
 * observer for status icons so image updates repaint the label.
 */
package com.seldator.JavaPowUpload;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.ImageObserver;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * File row panel base 
 * Used to present both file entry and directory entry. 
 * 
 * @see Manager
 */
public final class FileRowPanel  extends JPanel implements ImageObserver
{	
	private static final long serialVersionUID = 3257565109562914609L;
	private JLabel nameLabel           = null;  //!< label to show row content itself (file name or folder name)
	private JLabel errorLabel          = null;  //!< label to show error text
	private JCheckBox checkBox		   = null;  //!< checkbox to select (check) row
	private JProgressBar progressBar   = null;  //!< progress bar to show (only for file rows)
	private JTextField descriptionField= null;  //!< field to show (only for file rows)
	
	/**
	 * Set once in the constructor: file rows show status icons and progress, while folder rows
	 * hide the progress bar and the description.
	 */
	private boolean isFile			   = true;  //!< whether we are in file or directory mode
	
	String managerId					= null; //!< active manager id
	
	/**
	 * Used only by folder rows: when true, updateLabel shows no directory icon.
	 */
	private boolean isRoot            = false;

	private ListEntry item    = null; //!< Reference to object that actually stores file or folder data
	
	private GridBagLayout layout = new GridBagLayout();
	
	/**
	 * Bottom inset of grid row 0: 2 when no description row follows, otherwise 0 so the
	 * description sits directly below.
	 */
	private int bottomInset = 0;
	
		/**
	 * Default file row constructor
	 * Creates row and binds it with internal data object
	 * 
	 * @param managerId_ manager's id
	 * @param isFile_ whether we are in file or directory mode now
	 * @param isRoot_ Whether we are in "root mode" - this is used only with folder rows. In root mode they do not display folder icon
	 * @param error_ error message to display, if any
	 * @param row_ row's internal data object 
	 */
	
	protected FileRowPanel(String managerId_, boolean isFile_, boolean isRoot_, String error_, ListEntry row_)
	{
		super();
		
		item = row_;
		
		isRoot = isRoot_;
		
		managerId = managerId_;
		
		isFile = isFile_;
		
			this.setAlignmentX(0);
			this.setLayout(layout);
			
			
			
			// Set to 1 only for file rows with Common.ListArea.Row.File.Description.Visible; in
			// that case the description field is added as grid row 1.
			int showDescr = 0;
			
			if(isFile && Manager.getInstance( managerId_).getParamBool("Common.ListArea.Row.File.Description.Visible"))
			{				
				showDescr =1;
			}
			else
			{
				bottomInset = 2;
				
			}
			

			// One constraints object is reused for every add, so fill, weightx and gridwidth carry
			// over to later components unless they are reset.
			GridBagConstraints constraints = new GridBagConstraints();
			
			
			
			// Starts with the configured default text; in download mode the entry's own
			// description replaces it below.
			descriptionField = new JTextField(Manager.getInstance(managerId_).getParam("Common.ListArea.Row.File.Description.DefaultText"));
			
			descriptionField.setEditable(true);
			
			descriptionField.setEnabled(true);
			
			
			checkBox = new JCheckBox();
			
			checkBox.setBorder(new EmptyBorder(0, 0, 0, 0));
			
			checkBox.setSelected(item.checked);
			
			checkBox.setToolTipText("Check/unchek to add/remove item from upload/download queue");
			
			
			nameLabel = new JLabel();
			
			nameLabel.setBorder(new EmptyBorder(0,0,0,0));
			
			progressBar = new JProgressBar();
			progressBar.setPreferredSize(new Dimension(130, 15));
			progressBar.setMaximumSize(new Dimension(130, 15));
			
			descriptionField.setPreferredSize(new Dimension(130, 20));
			
			
			// Must run after progressBar is created, because it sets the bar's colours, font and
			// UI.
			updateProgressColors();
			
			if(Manager.getInstance (managerId).getColorParam("Common.ListArea.Row.BackgroundColor") != null)
            {
            	checkBox.setBackground(Manager.getInstance (managerId).getColorParam("Common.ListArea.Row.BackgroundColor"));            	
            }
            
            Manager.getInstance (managerId).applyFont(progressBar, "Common.ListArea.Row.Progress.");
				
			
			checkBox.setOpaque(false);
			
            checkBox.setHorizontalAlignment(SwingConstants.LEFT);			
		
			nameLabel.setAlignmentX(0);		
			nameLabel.setHorizontalAlignment (SwingConstants.LEFT);
			
			
			checkBox.setAlignmentX(0);
			
			if(!Manager.getInstance( managerId_).getParamBool("Common.UploadMode"))
			{
				descriptionField.setText(item.getEntryDescription());
			}
			
			// In download mode the checkbox is disabled unless Download.AllowCheckFiles is set.
			if(!Manager.getInstance( managerId_).getParamBool("Common.UploadMode") && !Manager.getInstance( managerId_).getParamBool("Download.AllowCheckFiles"))
			{				
				checkBox.setEnabled(false);
			}
			
			progressBar.setAlignmentX(0);
			
			int rightInset = 0;
			
			// Folder rows and rows with progress turned off never show the bar; such rows give the
			// name label a right inset of 5 instead.
			if(!Manager.getInstance( managerId_).getParamBool("Common.ListArea.Row.Progress.Visible") || !isFile)
			{
				progressBar.setVisible(false);
				rightInset = 5;
			}
			
			if(Manager.getInstance( managerId_).getParamBool("Common.ListArea.Row.Progress.Visible"))
			{
				// Without AlwaysVisible, a file whose status is 0 starts with the bar hidden, and
				// updateProgressVisibility shows it once the status changes.
				if(!Manager.getInstance( managerId_).getParamBool("Common.ListArea.Row.Progress.AlwaysVisible"))
				{
					
					// status 0: transfer not started yet
					if(item.getStatus() == 0)
					{
					
						progressBar.setVisible(false);
					}
				}
			}
			
		
			this.setOpaque(false);
			
			// The checkbox takes column 0 only in upload mode or in download mode with
			// AllowCheckFiles. HORIZONTAL fill is set only here, so without this branch the name
			// label and bar keep the default NONE fill.
			if(Manager.getInstance( managerId_).getParamBool("Common.UploadMode") || Manager.getInstance( managerId_).getParamBool("Download.AllowCheckFiles"))
			{				
				constraints.fill = GridBagConstraints.HORIZONTAL;						
				constraints.gridx = 0;
				constraints.gridy = 0;			
				constraints.anchor = GridBagConstraints.LINE_START;
				constraints.insets = new Insets(2, 5, bottomInset, 0);
				
				add(checkBox, constraints);
			}
			
			constraints.gridx = 1;			
			constraints.insets = new Insets(2, 5, bottomInset, rightInset);
			// With progress turned off the name label takes the spare width; otherwise the weightx
			// set for column 2 gives that width to the bar.
			if(!Manager.getInstance( managerId_).getParamBool("Common.ListArea.Row.Progress.Visible"))
				constraints.weightx = 1.0;
			
			
			constraints.anchor = GridBagConstraints.LINE_START;			
			
			add(nameLabel, constraints);
			
			
			constraints.gridx = 2;
			
			constraints.anchor = GridBagConstraints.WEST;
			
			if(Manager.getInstance( managerId_).getParamBool("Common.ListArea.Row.Progress.Visible"))				
				constraints.weightx = 1.0;
			else
				constraints.weightx = 0;
			
			constraints.insets = new Insets(2, 5, bottomInset, 5);
			
			add(progressBar, constraints);
			// Reset so the description row does not inherit the bar's weight.
			constraints.weightx = 0.0;
			
			
			descriptionField.setAlignmentX(0);
			descriptionField.setAlignmentY(1.0f);
			descriptionField.setHorizontalAlignment(SwingConstants.LEFT);
			
			if(showDescr == 1)
			{
				constraints.fill = GridBagConstraints.HORIZONTAL;
				
				constraints.gridx = 0;
				constraints.gridy = 1;
				constraints.anchor = GridBagConstraints.LINE_START;
				// Spans all three columns of row 1, beneath the checkbox, name and bar.
				constraints.gridwidth=3;
				constraints.insets = new Insets(2, 5, 2, 5);
				add(this.descriptionField,constraints);
			}
			
			// This first pass sets the icon and text from the entry's current status before the
			// colours are applied.
			updateLabel();
			
			applyColors(false, isFile);
			
						
			if(error_ != "" && error_ != null)				
				showError(error_);
			
			if(! Manager.getInstance(managerId_).getParamBool("Common.ListArea.Row.File.CheckBox.Visible"))
				  checkBox.setVisible(false);
	}
	
	
	/**
	 * Renders error label on the list item
	 * @param error Error message
	 */
	
	protected final void showError(String error)
	{
		// The error label uses the bar's column 2, so the bar is hidden first whenever progress
		// display is configured.
		if(Manager.getInstance( managerId).getParamBool("Common.ListArea.Row.Progress.Visible"))
		{
			progressBar.setVisible(false);		
		}
		
		
		// Only one error label exists at a time; a later call removes the previous label before
		// adding the new text.
		if(errorLabel != null)
			this.remove(errorLabel);
		
		// The message fills the template's #ERRORMESSAGE# placeholder; for example, template
		// "Error: #ERRORMESSAGE#" with "timeout" gives "Error: timeout".
		errorLabel = new JLabel(Manager.getInstance( managerId).getParam("Common.ListArea.Row.File.ErrorLabel").replace("#ERRORMESSAGE#", error));
		
		errorLabel.setMaximumSize(new Dimension(1000, 15));
		
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 2;
		constraints.insets = new Insets(2, 5, bottomInset, 5);		
		constraints.gridy = 0;
		add(errorLabel, constraints);
		updateLabel();
	}
	
	
	/**
	 * Removes error label from the item
	 * @return Whether error was removed
	 */
	
	protected final boolean clearError()
	{	
		updateProgressVisibility();
				
		// Returns true when an error label had been recorded and false otherwise; updateLabel runs
		// only on the false path.
		if(errorLabel != null)
		{
			this.remove(errorLabel);
			errorLabel = null;
			updateProgressVisibility();
			
			return true;		
		}
		
		updateLabel();
		
		return false;
	}
	
	/**
	 * validates progress bar visibility
	 * useful if it is required to ensure it is visible while not changed during list repaint
	 */
	
	private void updateProgressVisibility()
	{
		// This method only turns the bar on, never off. For file rows with progress enabled and no
		// error label shown, it shows the bar when AlwaysVisible is set or the status is non-zero.
		// Hiding happens in the constructor, in showError and in updateLabel's folder branch.
		if(isFile && errorLabel == null && Manager.getInstance( managerId).getParamBool("Common.ListArea.Row.Progress.Visible"))
		{
			if(Manager.getInstance( managerId).getParamBool("Common.ListArea.Row.Progress.AlwaysVisible") || (!Manager.getInstance( managerId).getParamBool("Common.ListArea.Row.Progress.AlwaysVisible") && item.getStatus() != 0))
			{		
				progressBar.setVisible(true);
				progressBar.invalidate();
			}
		}
	}
	
	/**
	 * returns item progress bar
	 * @return JProgressBar object reference
	 */
	
	protected final JProgressBar getProgressBar()
	{
		return progressBar;
	}
	
	
	/**
	 * returns row check box
	 * @return checkbox reference 
	 */
	
	public final JCheckBox getCheckBox()
	{
		return checkBox;
	}
			
	/**
	 * returns item description field
	 * @return description field
	 */
	
	protected final JTextField getDescriptionField()
	{
		return descriptionField;
	}
		
	/**
	 * Uses Manager to repaint progress bar with new colors
	 */
	
	protected final void updateProgressColors()
	{
		if(Manager.getInstance (managerId).getColorParam("Common.ListArea.Row.Progress.BackgroundColor") != null)
        {
            progressBar.setBackground(Manager.getInstance (managerId).getColorParam("Common.ListArea.Row.Progress.BackgroundColor"));            	
        }
    
        if(Manager.getInstance (managerId).getColorParam("Common.ListArea.Row.Progress.ForegroundColor") != null)
        {
            progressBar.setForeground(Manager.getInstance (managerId).getColorParam("Common.ListArea.Row.Progress.ForegroundColor"));
        }
            
        Manager.getInstance (managerId).applyFont(progressBar, "Common.ListArea.Row.Progress.");
        
    		
        // Installs RowProgressBarUI so the text colours over the bar follow the configuration,
        // unless the current UI's class string matches the named skin UI, which is then kept.
        if(!progressBar.getUI().getClass().getName().equalsIgnoreCase("com.l2fprod.gui.plaf.skin.SkinProgressBarUI"))
        {	        
	        	RowProgressBarUI ui = new RowProgressBarUI(this);
	        	progressBar.setUI(ui);
    	}    	          
        
	}
	
	/**
	 * updates row colors and fonts for the selected or unselected state
	 */
	
	protected final void applyColors(boolean isSelected, boolean isFileItem)
	{		
		// Chooses the key group. For example, an unselected file row reads
		// Common.ListArea.Row.File.BackgroundColor and Common.ListArea.Row.File.TextColor.
		String mode = ((isFileItem)?"File":"Folder");
		
		if(isSelected)
		{
			if(Manager.getInstance (managerId).getColorParam("Common.ListArea.Row."+mode+".SelectedBackgroundColor") != null)
			{
				nameLabel.setBackground(Manager.getInstance (managerId).getColorParam("Common.ListArea.Row."+mode+".SelectedBackgroundColor"));
			}
			else
			{				
				// With no configured selection colours, the look-and-feel tree selection colours
				// are used.
				nameLabel.setBackground(UIManager.getColor("Tree.selectionBackground"));				
			}
			
			if(Manager.getInstance (managerId).getColorParam("Common.ListArea.Row."+mode+".SelectedTextColor") != null)
			{
				nameLabel.setForeground(Manager.getInstance (managerId).getColorParam("Common.ListArea.Row."+mode+".SelectedTextColor"));
			}
			else
			{				
				nameLabel.setForeground(UIManager.getColor("Tree.selectionForeground"));
			}																		
			
			Manager.getInstance (managerId).applyFont(nameLabel, "Common.ListArea.Row."+mode+".Selected");
			
		}
		else
		{
			if(Manager.getInstance (managerId).getColorParam("Common.ListArea.Row."+mode+".BackgroundColor") != null)
			{
				nameLabel.setBackground(Manager.getInstance (managerId).getColorParam("Common.ListArea.Row."+mode+".BackgroundColor"));
			}
			else
			{				
				// The background falls back in this order: row-type colour, list-area colour,
				// common background, then the look-and-feel tree text background.
				if(Manager.getInstance (managerId).getColorParam("Common.ListArea.BackgroundColor") != null)
					nameLabel.setBackground(Manager.getInstance (managerId).getColorParam("Common.ListArea.BackgroundColor"));
				else if(Manager.getInstance (managerId).getColorParam("Common.BackgroundColor") != null)
					nameLabel.setBackground(Manager.getInstance (managerId).getColorParam("Common.BackgroundColor"));
				else
					nameLabel.setBackground(UIManager.getColor("Tree.textBackground"));				
			}
			

			if(Manager.getInstance (managerId).getColorParam("Common.ListArea.Row."+mode+".TextColor") != null)
			{
				nameLabel.setForeground(Manager.getInstance (managerId).getColorParam("Common.ListArea.Row."+mode+".TextColor"));
			}
			else
			{				
				nameLabel.setForeground(UIManager.getColor("Tree.textForeground"));
			}
			
			Manager.getInstance (managerId).applyFont(nameLabel, "Common.ListArea.Row."+mode+".");
		}
		
		// The panel copies the label's background so that paintComponent's fill matches the row
		// colour.
		this.setBackground(nameLabel.getBackground());
	}
	
	
	/**
	 * Updates item icon and text according to current state
	 * Called like refresh method to avoid full components repaint
	 */
	
	protected final void updateLabel()
	{
		if(isFile)
		{	
			//Update progress
			
			updateProgressVisibility();
			
			///////////Update icon
			switch(item.getStatus())
			{
			// Status 1, 4 and 2 each pick a configured icon; any other status, including 0 (not
			// started), shows the default file icon.
			case 1 :
				setIconByKey("Common.ListArea.Row.File.Icon.Progress");				
				break;
			
			case 4 :
				setIconByKey("Common.ListArea.Row.File.Icon.Error");
				break;
				
			case 2 :
				setIconByKey("Common.ListArea.Row.File.Icon.Complete");
				break;
				
			default:
				nameLabel.setIcon(UIManager.getIcon("FileView.fileIcon")); 
				break;
			}
			
			//Update text
									
			nameLabel.setText(AppUtils.formatLabel(managerId, Manager.getInstance( managerId).getParam("Common.ListArea.Row.File.Label"), item));
			
			return;								
		}
		else
		{
			//////////Update icon
			
			if(!isRoot)
			{
				nameLabel.setIcon(UIManager.getIcon("FileView.directoryIcon"));
			}
				else
					nameLabel.setIcon(null);
			
			//Update text
			
			nameLabel.setText(AppUtils.formatLabel(managerId, Manager.getInstance( managerId).getParam("Common.ListArea.Row.Folder.Label"), item));
			
			//Hide progress bar if any
			progressBar.setVisible(false);
			
			descriptionField.setVisible(false);
			
			nameLabel.setVisible(true);
		}
	}
	
	/**
	 * Instructs item to use new icon, as long as it really was changed and differs
	 * 
	 * @param key configuration key of the icon
	 */
	
	private void setIconByKey(String key)
	{
		ImageIcon tmp = null;
		
		// When no icon is configured for the key, the look-and-feel file icon is used instead.
		if((tmp = Manager.getInstance( managerId).getIconParam(key)) != null)
		{			
			// Replaces the icon only when its class or image differs from the current one. Because
			// paintComponent calls updateLabel on every paint, this keeps repeated paints from
			// resetting the icon and asking for another repaint each time.
			if(!nameLabel.getIcon().getClass().equals(tmp.getClass()) || !((ImageIcon)nameLabel.getIcon()).getImage().equals(tmp.getImage()))
			{
				// Registers the panel as observer so updates to the icon's image arrive in
				// imageUpdate.
				tmp.setImageObserver(this);
				nameLabel.setIcon(tmp);
				tmp = null;
				nameLabel.repaint();
			}
		}
		else
			nameLabel.setIcon(UIManager.getIcon("FileView.fileIcon"));		
	}
	
	/**
	 * Overwritten for child items to repaint
	 * Upadtes components each time panel is painted
	 */
	
	@Override
	public final void paintComponent(Graphics g)
	{
		// Refreshes the icon, text and progress visibility on every paint, so a status change
		// shows on the next repaint.
		updateLabel();
		nameLabel.repaint();
		checkBox.repaint();		
		super.paintComponent(g);
		// Fills the whole panel with its background after the default painting, even though the
		// panel is set non-opaque. Swing paints the children after paintComponent, so they stay on
		// top of the fill.
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
	}

	@Override
	public final boolean imageUpdate(Image img, int infoflags, int x, int y,
			int width, int height) 	
	{
		nameLabel.repaint();		
		// Returns true while the label still shows an ImageIcon holding this image, which asks AWT
		// for further updates; false tells it this observer no longer needs them.
		if(nameLabel.getIcon().getClass().equals(ImageIcon.class) && ((ImageIcon)nameLabel.getIcon()).getImage().equals(img)) 
		{
			return true;
		}
		return false;
	}
}
