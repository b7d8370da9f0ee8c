/*
 * Builds the top bar of the applet. In download mode it shows a label, a target-folder text field
 * and a Browse button. In upload mode it shows Browse plus Remove and Clear buttons. Browse opens
 * a privileged file chooser. Download mode stores the chosen folder as "targetPath"; upload mode
 * hands the chosen files to AddFilesInThread. Every edit of the text field is reported through the
 * event dispatcher.
 */
package com.seldator.JavaPowUpload;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class HeaderPanel extends JPanel implements ActionListener  // extends JPanel for Layouts
{

	private static final long serialVersionUID = 3257848792169590841L;

	protected JFileChooser jfc;
	protected JLabel lbl1;
	protected JButton btn1;
	protected JButton btnRemove;
	protected JButton btnClear;
	protected JTextField edt1;
	protected CustomFileFilter currentFilter;
	private Manager manager;
	private String uid;

	protected HeaderPanel(String uid)
	{
		this.uid = uid;
		this.manager = Manager.getInstance(uid);
		// Create the panel
		BoxLayout bl = new BoxLayout(this, BoxLayout.X_AXIS);
		setLayout(bl);

		lbl1 = new JLabel(manager.getParam("Download.TopArea.BrowseLabel.Label"));

		edt1 = new JTextField();
		edt1.getDocument().addDocumentListener(new TextFieldListener());
		edt1.setAlignmentY(0.5f); //0.5
		edt1.setMaximumSize(new Dimension(1000, 26));
		edt1.setPreferredSize(new Dimension(1000, 26));
		btn1 = new JButton(manager.getParam("Common.TopArea.BrowseButton.Label"));
		btn1.setAlignmentY(0.5f); //0.5
		btn1.setAlignmentX(0);

		// Remove and Clear exist only in upload mode, so any code touching them must check the
		// same parameter or they are null.
		if (manager.getParam("Common.UploadMode").equalsIgnoreCase("true"))
		{
			this.btnRemove = new JButton(manager.getParam("Upload.TopArea.RemoveButton.Label")); //0.5
			this.btnClear = new JButton(manager.getParam("Upload.TopArea.ClearButton.Label")); //0.5
			this.btnRemove.setEnabled(false);
		}
		// createJfc must come before setFileFilter, which does nothing while jfc is null.
		this.createJfc();
		this.setFileFilter();
		edt1.setEditable(true);

		if (!manager.getParamBool("Common.UploadMode"))
		{
			// 5px space
			add(lbl1);
			add(edt1);
			add(Box.createHorizontalStrut(5));
		}
		if (manager.getParamBool("Common.UploadMode")&& manager.getParamBool("Common.WindowMode"))
		{
			// Browse button will have fixed size according to upload bar if in window mode
			btn1.setPreferredSize(new Dimension(120,30));
		}
		add(btn1);
		btn1.setActionCommand("BROWSE");
		if (manager.getParam("Common.UploadMode").equalsIgnoreCase("true"))
		{
			add(Box.createHorizontalStrut(5));
			this.btnRemove.setAlignmentX(0f);
			this.add(this.btnRemove);
			if (manager.getParamBool("Common.WindowMode"))
			{
				this.btnRemove.setVisible(false);
			}
			add(Box.createVerticalStrut(5));
			this.btnClear.setAlignmentX(1f);
			this.add(this.btnClear);
			btnRemove.setActionCommand("REMOVE");
			btnClear.setActionCommand("CLEAR");
			btnRemove.addActionListener(this);
			btnClear.addActionListener(this);
			btnRemove.setVisible(manager.getParamBool("Upload.TopArea.RemoveButton.Visible"));
			btnClear.setVisible(manager.getParamBool("Upload.TopArea.ClearButton.Visible"));
		}
		btn1.addActionListener(this);
		btn1.setVisible(manager.getParamBool("Common.TopArea.BrowseButton.Visible"));
	}

	/**
	 * When the applet lacks file permissions, jfc stays null, so Browse silently does nothing. The
	 * user is sent to the no-permissions URL only when it is non-empty and differs from the
	 * "!Common.NoPermissionsUrl!" text.
	 */
	protected void createJfc()
	{
		try
		{
			jfc = new JFileChooser();
			if (manager.getMessages().getLocalParam("LastPath") != null)
			{
				jfc.setCurrentDirectory(new File(manager.getMessages().getLocalParam("LastPath")));
			}
			if (!manager.getParam("Common.UploadMode").equalsIgnoreCase("true"))
			{
				jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			}
			else
			{
				jfc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
				jfc.setMultiSelectionEnabled(true);
			}
		}
		catch (AccessControlException ex)
		{
			System.err.println("Could not initialize FileChooser" + manager.getParam("ErrorMessage.AppletNotSigned"));
			if (!manager.getParam("Common.NoPermissionsUrl").equals("!Common.NoPermissionsUrl!") && manager.getParam("Common.NoPermissionsUrl").length() > 0)
			{
				manager.goToUrl(manager.getParam("Common.NoPermissionsUrl"));
			}
		}
		if (jfc != null)
		{
			if (manager.getParamBool("Common.UploadMode"))
			{
				jfc.setDialogTitle(manager.getParam("Upload.TopArea.BrowseDialog.Title"));
			}
			else
			{
				jfc.setDialogTitle(manager.getParam("Download.TopArea.BrowseDialog.Title"));
			}
			// Setting the text here also fires the text field listener, and seeds "targetPath"
			// with the chooser's starting folder.
			edt1.setText(jfc.getCurrentDirectory().getPath());
			manager.setParam("targetPath", edt1.getText());
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		JButton clickedbutton = null;
		String command = "";
		if (e != null)
		{
			clickedbutton = (JButton) e.getSource();
			command = clickedbutton.getActionCommand();
		}

		// A null event is handled as a Browse click, so code can open the chooser without a
		// button.
		if (command.equalsIgnoreCase("BROWSE") || e == null) {
			if (this.jfc == null) {
				return;
			}
			// Window decoration is turned off for the dialog and set to true afterwards whatever
			// its earlier value was.
			JDialog.setDefaultLookAndFeelDecorated(false);
			if (((Integer) AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					return jfc.showDialog(manager.whoIsParent(), manager.getParam("Common.TopArea.BrowseDialog.ApproveButton"));
				}
			})).intValue() ==
				JFileChooser.APPROVE_OPTION) {
				File selected = jfc.getSelectedFile();
				// Remember last path
				if (selected != null) {
					// The selected entry's own path is remembered, so the next chooser opens at it
					// when it is a folder.
					manager.getMessages().setLocalString("LastPath", selected.getPath());
				}
				AccessController.doPrivileged(new PrivilegedAction() {
					public Object run() {
						Common.saveSettings(uid);
						return null;
					}
				});
				if (null != selected) {
					if (!manager.getParamBool("Common.UploadMode")) {
						edt1.setText(selected.getPath());
						manager.setParam("targetPath", edt1.getText());
					}
					else {
						// In multi-select upload mode every selected file and folder is queued,
						// not just the first.
						this.manager.setAddFilesThread(new AddFilesInThread(uid,jfc.getSelectedFiles(), null));
					}
				}
			}
			JDialog.setDefaultLookAndFeelDecorated(true);
		}
		if (command.equalsIgnoreCase("REMOVE"))
		{
			manager.getExplorer().removeSelectedNodes(true);
		}
		if (command.equalsIgnoreCase("CLEAR"))
		{
			manager.getExplorer().clear();
		}
	}

	/**
	 * Reads the text field live, so a typed path is used even if it was never chosen in the
	 * dialog.
	 */
	protected File getTargetLocation()
	{
		File f = new File(edt1.getText());
		return f;
	}

	/**
	 * Installs a filter only in upload mode with a non-empty type list; "jpg,png" becomes
	 * {"jpg","png"}. A missing or non-numeric max size becomes -1, meaning no limit text. Only a
	 * size above 0 adds the limit, with #MAXFILESIZE# replaced by the formatted size. Setting a
	 * filter also removes the "all files" choice.
	 */
	protected void setFileFilter()
	{
		if ((manager.getParam("Common.UploadMode").equalsIgnoreCase("true")) && (jfc != null))
		{
			if (manager.getParam("Upload.FileFilter.Types") != null && !manager.getParam("Upload.FileFilter.Types").equals(""))
			{
				String[] types = manager.getParam("Upload.FileFilter.Types").split(",");

				String descr = manager.getParam("Upload.FileFilter.Description");
				long maxsize = -1;
				try
				{
					maxsize = Long.parseLong(manager.getParam("Upload.FileFilter.MaxFileSize"));
				}
				catch (NumberFormatException ex)
				{
					maxsize = -1;
				}
				if (maxsize>0)
				{
					descr += Common.strReplace(manager.getParam("Upload.FileFilter.Description.FileSizeLimit"),"#MAXFILESIZE#", Common.formatBytes(this.uid, maxsize));
				}
				jfc.setAcceptAllFileFilterUsed(false);
				currentFilter = new CustomFileFilter(types, descr, maxsize);
				jfc.setFileFilter(currentFilter);
			}
		}
	}

	/**
	 * Insert, remove and attribute changes all fire the same event with the full current text,
	 * including changes made by setText.
	 */
	public class TextFieldListener implements DocumentListener
	{
		public void insertUpdate(DocumentEvent evt)
		{
			manager.getEventDispatcher().fireEvent(5, new Object[]
			{edt1.getText()});
		}

		public void removeUpdate(DocumentEvent evt)
		{
			manager.getEventDispatcher().fireEvent(5, new Object[]
			{edt1.getText()});
		}

		public void changedUpdate(DocumentEvent evt)
		{
			manager.getEventDispatcher().fireEvent(5, new Object[]
			{edt1.getText()});
		}
	}
}
