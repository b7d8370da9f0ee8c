/*
 * Builds a horizontal panel for one Manager instance holding a transfer button and a show/hide
 * check box. One TransferWorker handles both, telling them apart by the action commands "DOWNLOAD"
 * and "HIDE". Label, tooltip and icon come from the Download or Upload parameter set according to
 * Common.UploadMode. Size and visibility come from Common.ProgressArea parameters. The check box
 * is never added to this panel and is reached only through its getter.
 */
package com.seldator.JavaPowUpload;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class ActionState extends JPanel {

	private static final long serialVersionUID = 3257571723896174135L;

	private AutoSizeButton downloadButton;

	private JCheckBox showHideCheckBox;

	private BoxLayout layout;

	private TransferWorker actionHandler;

	private String managerId;

	Manager manager;

	protected ActionState(String managerId) {
		super();

		this.managerId = managerId;
		manager = Manager.getInstance(this.managerId);

		Insets margin = new Insets(2, 2, 2, 2);

		layout = new BoxLayout(this, BoxLayout.X_AXIS);
		this.setLayout(layout);

		downloadButton = new AutoSizeButton(managerId, getButtonText(),
				getButtonIcon());
		downloadButton.setToolTipText(getButtonToolTip());
		downloadButton.setIconTextGap(5);
		// Nothing in this class enables the button, so it stays disabled until other code calls
		// setEnabled.
		downloadButton.setEnabled(false);

		showHideCheckBox = new JCheckBox(manager
				.getParam("Common.ProgressArea.ShowHideLabel.Show"), true);
		showHideCheckBox.setActionCommand("HIDE");
		showHideCheckBox.setOpaque(false);
		showHideCheckBox.setVisible(manager
				.getParamBool("Common.ProgressArea.ShowHideLabel.Visible"));

		downloadButton.setActionCommand("DOWNLOAD");
		if (!manager.getParamBool("Common.ProgressArea.DownloadButton.Visible"))
			downloadButton.setVisible(false);

		// The configured size is widened to the pixel width of the label text when the text is
		// wider; for example, a configured width of 80 and a text width of 96 gives 96, and the
		// icon and margins are not counted. Min and max are then pinned to that size so BoxLayout
		// neither stretches nor shrinks the button.
		Dimension dimension = manager
				.getSizeParam("Common.ProgressArea.DownloadButton");
		int width = downloadButton.getFontMetrics(downloadButton.getFont())
				.stringWidth(downloadButton.getText());

		if (dimension != null && width > dimension.getWidth())
			dimension.width = width;

		downloadButton.setPreferredSize(dimension);
		downloadButton.setMinimumSize(downloadButton.getPreferredSize());
		downloadButton.setMaximumSize(downloadButton.getPreferredSize());
		downloadButton.setMargin(margin);

		// When the button belongs in the top area, neither it nor the 5-pixel gap after it is
		// added here.
		if(!manager.getParamBool("Common.ProgressArea.DownloadButton.PlaceOnTopArea")) {
			this.add(downloadButton);
			this.add(Box.createHorizontalStrut(5));
		}

		actionHandler = new TransferWorker(this.managerId);
		downloadButton.addActionListener(actionHandler);
		showHideCheckBox.addActionListener(actionHandler);
	}

	/**
	 * JPanel's constructor calls updateUI before this class assigns its fields, so the null check
	 * skips relabeling then; later calls refresh the label and tooltip from the current mode.
	 */
	public void updateUI() {
		if (downloadButton != null) {
			downloadButton.setText(getButtonText());
			downloadButton.setToolTipText(getButtonToolTip());
		}
		super.updateUI();
	}

	protected AutoSizeButton getDownloadButton() {
		return downloadButton;
	}

	protected JCheckBox getShowHideCheckBox() {
		return showHideCheckBox;
	}

	protected TransferWorker getActionHandler() {
		return actionHandler;
	}

	/**
	 * With Common.UploadMode false, the result is a leading space plus the Download label; the
	 * tooltip getter follows the same rule, and the icon getter follows it without the space.
	 */
	protected String getButtonText() {
		if (!manager.getParamBool("Common.UploadMode"))
			return " "
					+ manager.getParam("Download.ProgressArea.DownloadButton.Label");
		else
			return " "
					+ manager.getParam("Upload.ProgressArea.DownloadButton.Label");
	}

	protected String getButtonToolTip() {
		if (!manager.getParamBool("Common.UploadMode"))
			return " "
					+ manager.getParam("Download.ProgressArea.DownloadButton.ToolTip");
		else
			return " "
					+ manager.getParam("Upload.ProgressArea.DownloadButton.ToolTip");
	}

	protected ImageIcon getButtonIcon() {

		if (!manager.getParamBool("Common.UploadMode"))
			return manager.getIconParam("Download.ProgressArea.DownloadButton.Icon");
		else
			return manager.getIconParam("Upload.ProgressArea.DownloadButton.Icon");
	}
}
