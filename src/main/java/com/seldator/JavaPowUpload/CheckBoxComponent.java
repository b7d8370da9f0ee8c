/*
 * Swing panel that draws one row of the file tree for an UploadListItem and keeps it in step with
 * that item. The constructor builds a GridBagLayout with an optional checkbox in column 0, the
 * label in column 1 and the progress bar in column 2. For file rows with descriptions turned on, a
 * description field spans all three columns of a second row. Every visual choice is read from the
 * Manager found by managerId; updateLabel refreshes icon, text, tooltip and progress-bar
 * visibility and runs on every paint, while showError puts an error label in the progress bar's
 * cell until clearError removes it.
 */
package com.seldator.JavaPowUpload;

import java.awt.Color;
import java.awt.Component;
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
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.TreePath;

/**
 * Component in single row of the file list.
 */
public class CheckBoxComponent extends JPanel implements ImageObserver
{
	private static final long serialVersionUID = 3257565109562914609L;

	/** *Component, that displays "Uploading/Uploaded" and filename */
	private JLabel label;

	/** *Progress bar of row component */
	private JProgressBar progressBar;

	/** *CheckBox, invoking upload/download */
	private JCheckBox checkBox;

	/** *Error label (hidden by default) */
	private JLabel errorLabel = null;

	/** *Description field */
	private JTextField descriptionField = null;

	/** *Determines, if the current component serves as the file or directory */
	private boolean isFile = true;

	/** *Id of upload manager window */
	String managerId;

	/**
	 * Set from the isDownload argument; when true, folder rows show no icon, and file rows ignore
	 * it.
	 */
	private boolean noIcon = false;

	/** *UploadListItem. Holds some component specific attributes (status etc.) */
	private UploadListItem item = null;

	/**
	 * Shared by the constructor and showError, which adds the error label later with its own
	 * constraints.
	 */
	private GridBagLayout layout = new GridBagLayout();

	/**
	 * Bottom inset in pixels for first-row cells: 2 for folder rows or when the description row is
	 * off, 0 when the description row sits directly beneath.
	 */
	private int bottomInset = 0;
	Manager manager;

	/**
	 * Default constructor. Sets up the component with label, progress bar and
	 * other visually important fields.
	 * 
	 * @param managerId
	 * @param isFile
	 *            true for a file row, false for a folder row
	 * @param filename
	 * @param isDownload
	 *            folder rows get no icon when set
	 * @param errorMessage
	 * @param item
	 */
	protected CheckBoxComponent(final String managerId, boolean isFile,
			String filename, boolean isDownload, String errorMessage,
			final UploadListItem item)
	{
		this.item = item;
		this.noIcon = isDownload;
		this.managerId = managerId;

		// The Manager is looked up once and kept; it must be set before the helper calls below,
		// which all read this field.
		this.manager = Manager.getInstance(this.managerId);
		this.isFile = isFile;
		this.setAlignmentX(Component.LEFT_ALIGNMENT);
		setLayout(layout);
		GridBagConstraints constraints = new GridBagConstraints();

		// Used as a flag: 1 means the description row is added at the end of the constructor.
		int descFieldHeight = 0;
		if (!this.isFile
				|| !Manager.getInstance(managerId)
						.getParamBool("Common.ListArea.Row.File.Description.Visible"))
		{
			this.bottomInset = 2;
		}
		else
		{
			descFieldHeight = 1;
		}
		// The field is created for every row, even when it is never added to the layout, because
		// getDescriptionField and updateLabel use it either way.
		this.descriptionField = new JTextField(Manager.getInstance(managerId)
				.getParam("Common.ListArea.Row.File.Description.DefaultText"));
		this.descriptionField.setEditable(true);
		this.descriptionField.setEnabled(true);
		this.checkBox = new JCheckBox();
		this.checkBox.setBorder(new EmptyBorder(0, 0, 0, 0));
		// The initial tick comes from the item's isEffectivelyChecked; this class sets the
		// checkbox state nowhere else.
		this.checkBox.setSelected(item.isEffectivelyChecked());
		this.checkBox
				.setToolTipText("Check/unchek to add/remove item from upload/download queue");
		this.label = new JLabel();
		this.label.setBorder(new EmptyBorder(0, 0, 0, 0));
		this.progressBar = new JProgressBar();

		// The progress bar is fixed at 130 by 15 pixels, and the description field prefers the
		// same 130-pixel width at 20 pixels high.
		int progH, progW;
		progH = 15;
		progW = 130;
		this.progressBar.setPreferredSize(new Dimension(progW, progH));
		this.progressBar.setMaximumSize(new Dimension(progW, progH));
		this.descriptionField.setPreferredSize(new Dimension(progW, 20));

		setupProgressBar();

		if (this.manager.getColorParam("Common.ListArea.Row.BackgroundColor") != null)
			this.checkBox
					.setBackground(this.manager
							.getColorParam("Common.ListArea.Row.BackgroundColor"));

		this.manager.applyFont(this.progressBar,
				"Common.ListArea.Row.Progress.");

		this.checkBox.setOpaque(false);
		this.checkBox.setHorizontalAlignment(SwingConstants.LEFT);
		this.label.setAlignmentX(Component.LEFT_ALIGNMENT);
		this.label.setHorizontalAlignment(SwingConstants.LEFT);
		this.checkBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		// In download mode the description text comes from the item, replacing the configured
		// default text.
		if (!this.manager.getParamBool("Common.UploadMode"))
		{
			descriptionField.setText(this.item.getDescription2());
		}

		// Download mode without Download.AllowCheckFiles disables the checkbox, and the layout
		// step further down also leaves it out of the row in that case.
		if (!this.manager.getParamBool("Common.UploadMode") && !this.manager
				.getParamBool("Download.AllowCheckFiles"))
		{
			this.checkBox.setEnabled(false);
		}
		this.progressBar.setAlignmentX(Component.LEFT_ALIGNMENT);
		// Right inset for the label: 5 pixels when the bar is hidden for this row (turned off by
		// parameter, or a folder row), so the label keeps a margin where the bar's cell would be;
		// 0 otherwise.
		int progressAdd = 0;
		if (!this.manager
				.getParamBool("Common.ListArea.Row.Progress.Visible")
				|| !this.isFile)
		{
			this.progressBar.setVisible(false);
			progressAdd = 5;
		}

		// hide on creation for status 0 unless the progress bar is always visible
		if (this.manager.getParamBool("Common.ListArea.Row.Progress.Visible")
				&& !this.manager
						.getParamBool("Common.ListArea.Row.Progress.AlwaysVisible"))
		{
			if (this.item.getStatus() == 0)
				this.progressBar.setVisible(false);
		}

		// The panel is non-opaque, so its background is painted by the fill in paintComponent.
		this.setOpaque(false);

		// The checkbox enters the layout only when the active mode, upload or download, allows
		// checking files; otherwise column 0 stays empty while the checkbox object still exists
		// for getCheckBox.
		if ((this.manager.getParamBool("Common.UploadMode") && this.manager
				.getParamBool("Upload.AllowCheckFiles"))
				|| (!this.manager.getParamBool("Common.UploadMode") && this.manager
						.getParamBool("Download.AllowCheckFiles")))
		{
			constraints.fill = GridBagConstraints.HORIZONTAL;

			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.anchor = GridBagConstraints.LINE_START;
			constraints.insets = new Insets(2, 5, bottomInset, 0);
			this.add(this.checkBox, constraints);
		}
		// One GridBagConstraints object is reused, so fill, gridy and anchor set for the checkbox
		// carry over; when the checkbox was skipped, the label and progress bar keep the default
		// fill of NONE.
		constraints.gridx = 1;
		constraints.insets = new Insets(2, 5, bottomInset, progressAdd);
		// With the progress bar turned off by parameter, the label column takes the spare width;
		// otherwise the progress-bar column does, so with the bar on the label keeps weightx 0 and
		// the bar gets 1.
		if (!this.manager
				.getParamBool("Common.ListArea.Row.Progress.Visible"))
		{
			constraints.weightx = 1;
		}
		constraints.anchor = GridBagConstraints.LINE_START;

		this.add(this.label, constraints);
		constraints.gridx = 2;
		constraints.anchor = GridBagConstraints.WEST;
		if (this.manager
				.getParamBool("Common.ListArea.Row.Progress.Visible"))
		{
			constraints.weightx = 1;
		}
		else
		{
			constraints.weightx = 0;
		}

		constraints.insets = new Insets(2, 5, bottomInset, 5);
		this.add(this.progressBar, constraints);
		// Reset so the description row does not claim extra width.
		constraints.weightx = 0;
		this.descriptionField.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		this.descriptionField.setAlignmentY(JComponent.BOTTOM_ALIGNMENT);
		this.descriptionField
				.setHorizontalAlignment(SwingConstants.LEFT);

		// The description row is gridy 1, starts at column 0 and spans the three columns of the
		// first row.
		if (descFieldHeight == 1)
		{
			constraints.fill = GridBagConstraints.HORIZONTAL;

			constraints.gridx = 0;
			constraints.gridy = 1;
			constraints.anchor = GridBagConstraints.LINE_START;
			constraints.gridwidth = 3;
			constraints.insets = new Insets(2, 5, 2, 5);
			this.add(this.descriptionField, constraints);
		}
		// Sets the initial label and icon, then the unselected colours for this row type.
		updateLabel();
		updateColors(false, isFile);

		// An error message handed in at construction is shown at once.
		if (errorMessage != "" && errorMessage != null)
		{
			showError(errorMessage);
		}
		// Visibility is separate from layout: a checkbox placed in column 0 can still be hidden
		// here.
		if (!this.manager
				.getParamBool("Common.ListArea.Row.File.CheckBox.Visible"))
			this.checkBox.setVisible(false);
	}

	/**
	 * Displays error label
	 * 
	 * @param message
	 */
	protected void showError(String message)
	{
		// The error label takes the progress bar's cell (column 2, row 0), so the bar is hidden
		// first when it is enabled.
		if (this.manager
				.getParamBool("Common.ListArea.Row.Progress.Visible"))
			this.progressBar.setVisible(false);

		if (this.errorLabel != null)
		{
			// Only one error label exists at a time; a second call replaces the first rather than
			// stacking it.
			this.remove(this.errorLabel);
		}
		// The template's #ERRORMESSAGE# placeholder is replaced with the message; for example
		// "Failed: #ERRORMESSAGE#" with "timeout" gives "Failed: timeout".
		this.errorLabel = new JLabel(this.manager.getParam(
				"Common.ListArea.Row.File.ErrorLabel").replace(
				"#ERRORMESSAGE#", message));
		this.errorLabel.setMaximumSize(new Dimension(1000, 15));
		GridBagConstraints constraints = new GridBagConstraints();

		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 2;
		constraints.insets = new Insets(2, 5, bottomInset, 5);
		constraints.gridy = 0;

		this.add(this.errorLabel, constraints);
		// updateLabel now sees a non-null errorLabel and so leaves the progress bar hidden; the
		// manager is then asked to redraw this item's view.
		updateLabel();
		this.manager.redrawItemView(null, this.item);
	}

	/**
	 * Removes error label
	 */
	protected boolean clearError()
	{

		// showProgressBar runs before the label is removed, since it checks only parameters and
		// item status. Returns true if an error label was removed, and only the no-label path
		// refreshes the label here.
		showProgressBar();
		if (this.errorLabel != null)
		{
			this.remove(this.errorLabel);
			this.errorLabel = null;
			return true;
		}
		else
		{
			updateLabel();
			return false;
		}

	}

	/**
	 * Displays progress bar
	 */
	protected void showProgressBar()
	{
		// Shows the bar only for file rows with the bar enabled, and then either always or once
		// the item's status is non-zero. A folder row, or a file row at status 0 with
		// AlwaysVisible off, leaves the bar as it was, because this method never hides it.
		if (this.isFile
				&& this.manager
						.getParamBool("Common.ListArea.Row.Progress.Visible")
				&& (this.manager
						.getParamBool("Common.ListArea.Row.Progress.AlwaysVisible") || (!this.manager
						.getParamBool("Common.ListArea.Row.Progress.AlwaysVisible") && this.item
						.getStatus() != 0)))
		{
			this.progressBar.setVisible(true);
			// Marks the layout stale so the newly visible bar gets its space at the next
			// validation.
			this.progressBar.invalidate();
		}
	}

	/**
	 *Returns row progress bar
	 * 
	 * @return progress bar
	 */
	protected JProgressBar getProgressBar()
	{
		return this.progressBar;
	}

	/**
	 *Returns checkbox of component
	 * 
	 * @return checkBox
	 */
	public JCheckBox getCheckBox()
	{
		return this.checkBox;
	}

	/**
	 *Returns description field of component
	 * 
	 * @return descriptionField
	 */
	protected JTextField getDescriptionField()
	{
		return this.descriptionField;
	}

	/**
	 * Sets up ProgressBarUI
	 */
	protected void setupProgressBar()
	{
		// Colours are applied only when configured, leaving look-and-feel defaults otherwise.
		if (this.manager
				.getColorParam("Common.ListArea.Row.Progress.BackgroundColor") != null)
			this.progressBar
					.setBackground(this.manager
							.getColorParam("Common.ListArea.Row.Progress.BackgroundColor"));
		if (this.manager
				.getColorParam("Common.ListArea.Row.Progress.ForegroundColor") != null)
			this.progressBar
					.setForeground(this.manager
							.getColorParam("Common.ListArea.Row.Progress.ForegroundColor"));

		this.manager.applyFont(this.progressBar,
				"Common.ListArea.Row.Progress.");

		// Keep a skin progress bar UI, otherwise set our own one

		if (this.progressBar
				.getUI()
				.getClass()
				.toString()
				.toLowerCase()
				.indexOf("com.l2fprod.gui.plaf.skin.SkinProgressBarUI"
						.toLowerCase()) < 0)
		{
			// Class.toString() yields "class " followed by the full name, so the skin UI is
			// detected by a lower-cased containment test rather than equality. Any other UI is
			// replaced by a RowProgressBarUI bound to this row.
			RowProgressBarUI ui = new RowProgressBarUI(this);
			this.progressBar.setUI(ui);

		}

	}

	/**
	 * Updates colors of CheckBoxComponents, according to the configured theme
	 * parameters
	 * 
	 * @param isSelected
	 * @param isFile
	 */
	protected void updateColors(boolean isSelected, boolean isFile)
	{
		// Check Config for new theme settings

		Color backColor = new Color(0, 0, 0);
		Color textColor = new Color(0, 0, 0);
		// type selects the parameter group, so a folder row reads keys such as
		// Common.ListArea.Row.Folder.SelectedTextColor.
		String type = (isFile) ? "File" : "Folder";
		// Selected rows use the configured selected colours, each falling back to the look and
		// feel's tree selection colours.
		if (isSelected)
		{
			// Now set some font parameters
			this.manager.applyFont(this.label, "Common.ListArea.Row." + type
					+ ".Selected");

			if (this.manager.getColorParam("Common.ListArea.Row." + type
					+ ".SelectedBackgroundColor") != null)
			{
				this.label
						.setBackground(this.manager
								.getColorParam("Common.ListArea.Row." + type
										+ ".SelectedBackgroundColor"));
				backColor = this.manager
						.getColorParam("Common.ListArea.Row." + type
								+ ".SelectedBackgroundColor");
			}
			else
			{
				this.label.setBackground(UIManager
						.getColor("Tree.selectionBackground"));
				backColor = UIManager.getColor("Tree.selectionBackground");
			}
			if (this.manager.getColorParam("Common.ListArea.Row." + type
					+ ".SelectedTextColor") != null)
			{
				this.label
						.setForeground(this.manager
								.getColorParam("Common.ListArea.Row." + type
										+ ".SelectedTextColor"));
				textColor = this.manager
						.getColorParam("Common.ListArea.Row." + type
								+ ".SelectedTextColor");
			}
			else
			{
				this.label.setForeground(UIManager
						.getColor("Tree.selectionForeground"));
				textColor = UIManager.getColor("Tree.selectionForeground");
			}

		}
		else
		{
			// The unselected background falls back in order: row-type colour, list-area colour,
			// common colour, then the tree text background; the text colour has only the row-type
			// colour and then the tree text foreground.
			if (this.manager.getColorParam("Common.ListArea.Row." + type
					+ ".BackgroundColor") != null)
			{
				backColor = this.manager
						.getColorParam("Common.ListArea.Row." + type
								+ ".BackgroundColor");
			}
			else if (this.manager
					.getColorParam("Common.ListArea.BackgroundColor") != null)
			{
				backColor = this.manager
						.getColorParam("Common.ListArea.BackgroundColor");
			}
			else if (this.manager.getColorParam("Common.BackgroundColor") != null)
			{
				backColor = this.manager.getColorParam("Common.BackgroundColor");
			}
			else
			{
				backColor = UIManager.getColor("Tree.textBackground");
			}
			if (this.manager.getColorParam("Common.ListArea.Row." + type
					+ ".TextColor") != null)
			{
				textColor = this.manager
						.getColorParam("Common.ListArea.Row." + type
								+ ".TextColor");
			}
			else
			{
				textColor = UIManager.getColor("Tree.textForeground");
			}

			this.manager.applyFont(this.label, "Common.ListArea.Row." + type
					+ ".");
		}

		// Copying into a new Color from red, green and blue drops any alpha and any UIResource
		// subtype, so the label's updateUI below does not reset these colours to look-and-feel
		// defaults.
		this.setBackground(new Color(backColor.getRed(), backColor.getGreen(),
				backColor.getBlue()));
		this.setForeground(new Color(textColor.getRed(), textColor.getGreen(),
				textColor.getBlue()));
		this.label.setForeground(new Color(textColor.getRed(), textColor
				.getGreen(), textColor.getBlue()));
		// Reference comparison: when the selected branch already gave the label this same Color
		// object, no copy is set.
		if (this.label.getBackground() != backColor)
		{
			this.label.setBackground(new Color(backColor.getRed(), backColor
					.getGreen(), backColor.getBlue()));
		}

		this.label.updateUI();
		this.label.repaint();

	}

	/**
	 * Updates the text label according to the current visual settings and item
	 * attributes
	 */
	protected void updateLabel()
	{
		// For file rows, the bar is re-shown only while no error label is present, so an error
		// keeps its cell. The text comes from the Common.ListArea.Row.File.Label template, filled
		// in for this item by AppUtils.formatLabel.
		if (this.isFile)
		{

			if (this.errorLabel == null)
				showProgressBar();

			updateIcon();

			this.label.setText(AppUtils.formatLabel(this.managerId,
					this.manager.getParam("Common.ListArea.Row.File.Label"),
					this.item));
		}
		else
		{
			// Folder rows show the folder icon unless noIcon is set, and they always hide the
			// progress bar and description field.
			if (!this.noIcon)
				this.label.setIcon(AppUtils.getFolderIcon(this.managerId, true));
			else
				this.label.setIcon(null);
			this.label.setText(AppUtils.formatLabel(this.managerId,
					this.manager.getParam("Common.ListArea.Row.Folder.Label"),
					this.item));
			this.progressBar.setVisible(false);
			this.descriptionField.setVisible(false);
			this.label.setVisible(true);
		}
		// The tooltip is rebuilt for both row types.
		updateTooltip();
	}

	/**
	 * Rebuilds the row after the row icon or label parameters changed
	 */
	protected void updatePanelUI()
	{
		updateLabel();
	}

	/**
	 * The item's own icon wins when present. It is set again only when the label has no icon, has
	 * one of another class, or shows a different Image, because paintComponent calls this on every
	 * paint. The ImageIcon cast on the label's icon is reached only after both classes matched.
	 * Without an item icon, upload mode asks AppUtils for a file icon from getUrl2 and isFile, and
	 * download mode uses the look and feel's FileView.fileIcon.
	 */
	private void updateIcon()
	{
		Icon icon = (this.item != null) ? this.item.getIcon() : null;
		if (icon != null)
		{
			if (this.label.getIcon() == null
					|| !this.label.getIcon().getClass().equals(icon.getClass())
					|| (icon instanceof ImageIcon && !((ImageIcon) this.label
							.getIcon()).getImage().equals(
							((ImageIcon) icon).getImage())))
			{
				// Registering this panel as the observer routes the image's animation frames to
				// imageUpdate.
				if (icon instanceof ImageIcon)
				{
					((ImageIcon) icon).setImageObserver(this);
				}
				this.label.setIcon(icon);
				this.label.repaint();
			}

		}
		else if (this.manager.getParamBool("Common.UploadMode"))
			this.label.setIcon(AppUtils.getFileIcon(this.managerId, this.item
					.getUrl2(), this.item.isFile()));
		else
			this.label.setIcon(UIManager.getIcon("FileView.fileIcon"));
	}

	/**
	 * Wrapping the text in html tags makes Swing render the formatted tooltip as HTML.
	 */
	private void updateTooltip()
	{
		String result = AppUtils.formatTooltip(this.managerId, this.item, true);

		this.setToolTipText("<html>" + result + "</html>");
	}

	/**
	 ** Paint handler
	 * 
	 * @param g
	 */
	@Override
	public void paintComponent(Graphics g)
	{
		// Label, icon, tooltip and progress-bar visibility are refreshed on every paint, so they
		// follow the item's state without explicit update calls.
		updateLabel();
		this.label.repaint();
		this.label.updateUI();
		this.checkBox.repaint();

		super.paintComponent(g);
		// Because the panel is non-opaque, the superclass does not fill it; this fill paints the
		// row background, and child components are painted on top afterward.
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
	}

	/**
	 * Receives frames of the item's ImageIcon. When the item has a node in the file list tree and
	 * repainting is not suspended, only that node's row bounds are repainted. getRowForPath gives
	 * -1 for a row not shown, for example under a collapsed folder, and then nothing is repainted.
	 * Any exception is printed and ends updates by returning false.
	 */
	@Override
	public boolean imageUpdate(Image img, int infoflags, int x, int y,
			int width, int height)
	{

		try
		{
			if (Manager.getInstance(this.managerId).getFileListPanel() != null
					&& Manager.getInstance(this.managerId).getFileListPanel()
							.findNodeByItem(null, this.item) != null)
			{
				if (!AppUtils.isRepaintSuspended())
				{
					int row = Manager
							.getInstance(this.managerId)
							.getFileListPanel()
							.getTree()
							.getRowForPath(
									new TreePath(Manager
											.getInstance(this.managerId)
											.getFileListPanel().findNodeByItem(
													null,
													this.item).getPath()));
					if (row >= 0)
						Manager.getInstance(this.managerId).getFileListPanel()
							.getTree().repaint(
									Manager
											.getInstance(this.managerId)
											.getFileListPanel().getTree()
											.getRowBounds(row));

				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}

		// Returning true asks for further updates, and happens only while the label still shows a
		// plain ImageIcon holding this image; once the icon changes, false stops updates for the
		// old image.
		if (this.label.getIcon().getClass().equals(ImageIcon.class)
				&& ((ImageIcon) this.label.getIcon()).getImage().equals(img))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
