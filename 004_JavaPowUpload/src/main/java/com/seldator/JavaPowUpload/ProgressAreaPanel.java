/*
 * Builds the horizontal progress-area strip that holds the download button and the show/hide check
 * box. The label, icon and tooltip come from the Upload.* or Download.* parameters of the Manager
 * instance keyed by managerId, and Common.UploadMode picks which set. Both controls send their
 * action commands, DOWNLOAD and HIDE, to one shared TransferThread. The getters expose that
 * listener along with the controls.
 */
package com.seldator.JavaPowUpload;

import java.awt.Insets;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/** Panel of the progress area holding the download button and the
 *  show/hide check box.
 *
 */

public final class ProgressAreaPanel extends JPanel {

	private static final long serialVersionUID = 3257571723896174135L;
	private JButton downloadButton;
	private JCheckBox hideCheckBox;
	private BoxLayout layout;
	private TransferThread listener;
	private String managerId;

	protected ProgressAreaPanel(String managerId) {
		this.managerId = managerId;
		//button margin
		Insets margins = new Insets(2, 2, 2, 2);

		//Specify layout as box layout
		layout = new BoxLayout(this, BoxLayout.X_AXIS);
		setLayout(layout);

		// download button

		downloadButton = new JButton(getButtonLabel(), getButtonIcon());
		// add some space at the beginning
		downloadButton
				.setToolTipText(Manager.getInstance(managerId).getParamBool(
						"Common.UploadMode") ? " "
						+ Manager.getInstance(managerId).getParam(
								"Upload.ProgressArea.DownloadButton.ToolTip")
						: " "
								+ Manager.getInstance(managerId).getParam(
										"Download.ProgressArea.DownloadButton.ToolTip"));
		downloadButton.setIconTextGap(5);
		// The check box starts selected, and because it is not opaque the panel background shows
		// through it.
		hideCheckBox = new JCheckBox(Manager.getInstance(managerId).getParam(
				"Common.ProgressArea.ShowHideLabel.Show"), true);
		hideCheckBox.setActionCommand("HIDE");
		hideCheckBox.setOpaque(false);
		downloadButton.setActionCommand("DOWNLOAD");
		if (!Manager.getInstance(managerId).getParamBool(
				"Common.ProgressArea.DownloadButton.Visible")) {
			downloadButton.setVisible(false);
		}
		downloadButton.setPreferredSize(Manager.getInstance(managerId).getDimensionParam(
				"Common.ProgressArea.DownloadButton"));
		// Minimum and maximum are pinned to the preferred size, so BoxLayout neither stretches nor
		// shrinks the button.
		downloadButton.setMinimumSize(downloadButton.getPreferredSize());
		downloadButton.setMaximumSize(downloadButton.getPreferredSize());
		downloadButton.setMargin(margins);

		// With PlaceOnTopArea set, the button is still built and wired but is not added to this
		// panel; getDownloadButton still returns it.
		if (!Manager.getInstance(managerId).getParamBool(
				"Common.ProgressArea.DownloadButton.PlaceOnTopArea")) {
			add(downloadButton);
			add(Box.createHorizontalStrut(5));
		}

		// add a TransferThread to deal with our actions
		listener = new TransferThread(managerId);
		downloadButton.addActionListener(listener);
		hideCheckBox.addActionListener(listener);
	}

	protected final JButton getDownloadButton() {
		return downloadButton;
	}

	protected final JCheckBox getHideCheckBox() {
		return hideCheckBox;
	}

	protected final TransferThread getListener() {
		return listener;
	}

	/**
	 * Returns the configured label with one leading space; for example, with upload mode on it
	 * gives " " plus Upload.ProgressArea.DownloadButton.Label.
	 */
	protected final String getButtonLabel() {
		return Manager.getInstance(managerId).getParamBool("Common.UploadMode") ? " "
				+ Manager.getInstance(managerId).getParam(
						"Upload.ProgressArea.DownloadButton.Label")
				: " "
						+ Manager.getInstance(managerId).getParam(
								"Download.ProgressArea.DownloadButton.Label");
	}

	protected final ImageIcon getButtonIcon() {
		// The icon follows the same mode switch as the label but gets no prefix.
		return Manager.getInstance(managerId).getParamBool("Common.UploadMode") ? Manager
				.getInstance(managerId).getIconParam(
						"Upload.ProgressArea.DownloadButton.Icon")
				: Manager.getInstance(managerId).getIconParam(
						"Download.ProgressArea.DownloadButton.Icon");
	}
}
