/*
 * Reacts to numbered events for one Manager instance by updating its controls. It enables or
 * disables the transfer and header buttons, shows or hides the total progress bar, swaps list
 * background images and handles requests that carry an action name. Every event first marks
 * progressInfo as not idle and counts the items in the file list. Several handlers set idle back
 * to true when they finish, and ids without a case only run that common start.
 */
package com.seldator.JavaPowUpload;

import java.io.File;
import java.util.ArrayList;

import javax.swing.ImageIcon;

public class ManagerEventListener implements LiveConnectListener {

	private String managerId;

	protected ManagerEventListener(String managerId) {
		this.managerId = managerId;
	}

	/**
	 * The null checks on manager cover only the start; every handled id dereferences it, so a
	 * Manager must exist for managerId.
	 */
	public void receiveEvent(int eventId, Object params[]) {

		Manager manager = Manager.getInstance(managerId);

		if (manager != null && manager.progressInfo != null)
			manager.progressInfo.idle = false;

		int fileCount = 0;

		// fileCount is taken before the switch runs; handlers 7, 51 and 40 treat fileCount - 1 as
		// the number of items left.
		if (manager != null)
			fileCount = manager.getFileListPanel() != null ? manager
					.getFileListPanel().getItems(true).size() : 0;

		Logger.debug("Received event " + eventId);

		switch (eventId) {
		// The bar is hidden here and shown again by events 10 and 14, but only when it is
		// configured visible and not always visible.
		case 2: {

			if (manager.getParamBool("Common.ProgressArea.TotalProgress.Visible")
					&& !manager
							.getParamBool("Common.ProgressArea.TotalProgress.AlwaysVisible"))
				manager.getTotalProgress().setVisible(false);

			Logger.enabled = manager.getParamBool("Common.DebugOutput");
			AppUtils.initialize(managerId);
			break;
		}
		case 4: {

			// In download mode the button follows the number of selected items, and in upload mode
			// it follows progressInfo.filesCount. setEnabled is called only when the state
			// actually changes.
			int selectedCount = manager.getFileListPanel() != null ? manager
					.getFileListPanel().collectItems(true, true).size() : 0;

			if (!manager.getParamBool("Common.UploadMode")) {
				if (manager.getControlPanel().getDownloadButton()
						.isEnabled() != (selectedCount > 0))
					manager.getControlPanel().getDownloadButton()
							.setEnabled(selectedCount > 0);
			} else {
				if (manager.getControlPanel().getDownloadButton()
						.isEnabled() != (manager.getProgressInfo().filesCount > 0))
					manager.getControlPanel().getDownloadButton()
							.setEnabled(manager.getProgressInfo().filesCount > 0);

			}

			break;
		}
		case 9: {
			if (manager.getFileListPanel() != null) {
				Logger.debug("select root node");
				manager.getFileListPanel().selectNode(
						manager.getFileListPanel().getRootNode(), (String) null);
			}

			if (!manager.getParamBool("Common.UploadMode")) {
				if (manager.getControlPanel().getDownloadButton()
						.isEnabled() != (fileCount > 0))
					manager.getControlPanel().getDownloadButton()
							.setEnabled(fileCount > 0);
			}
			// falls through
		}
		case 6: {

			Logger.debug("Add file ");

			// The item XML is sent only while the first tab is active, and the button check below
			// can only enable, never disable.
			if (manager.getActiveTabIndex() == 0) {

				AppUtils.notifyFilesAdded(managerId, manager.getFileListPanel().buildXmlStream(true));

			}

			if (!manager.getControlPanel().getDownloadButton().isEnabled())
				manager.getControlPanel().getDownloadButton().setEnabled(
						manager.getProgressInfo().filesCount > 0);

			// Once the list holds files and the parameter asks for it, every background image is
			// cleared; events 7 and 51 put them back.
			if (fileCount > 0
					&& manager
							.getParamBool("Common.HideBackgroundImageWhenFilesAdded")) {
				manager.getFileListPanel().setBackgroundIcon((ImageIcon) null);
				if (manager.getListScroller() != null)
					manager.getListScroller().setBackgroundIcon(null);
				if (manager.getBottomListScroller() != null)
					manager.getBottomListScroller().setBackgroundIcon(null);
				if (manager.getBottomTableScroller() != null)
					manager.getBottomTableScroller().setBackgroundIcon(null);
				if (manager.getTablePanel() != null)
					manager.getTablePanel().setBackgroundIcon(null);
			}

			break;
		}

		case 7:
		case 51: {

			Logger.debug("Removed file : " + fileCount);

			// Example: a fileCount of 3 leaves 2, so the buttons stay enabled. A fileCount of 1
			// leaves 0, which disables them and restores the list background plus the thumbnail
			// and detail-view images.
			manager.getControlPanel().getDownloadButton().setEnabled((fileCount - 1) > 0);

			if (manager.getHeaderPanel().removeButton != null)
				manager.getHeaderPanel().removeButton
						.setEnabled((fileCount - 1) > 0);

			if ((fileCount - 1) <= 0) {
				manager
						.getFileListPanel()
						.setBackgroundIcon(
								manager
										.getIconParam("Common.ListArea.BackgroundImageUrl"));
				if (manager.getListScroller() != null)
					manager
							.getListScroller()
							.setBackgroundIcon(
									manager
											.getIconParam("Common.DetailsArea.Thumbnails.BackgroundImageUrl"));
				if (manager.getBottomListScroller() != null)
					manager
							.getBottomListScroller()
							.setBackgroundIcon(
									manager
											.getIconParam("Common.DetailsArea.DetailView.BackgroundImageUrl"));
				if (manager.getBottomTableScroller() != null)
					manager
							.getBottomTableScroller()
							.setBackgroundIcon(
									manager
											.getIconParam("Common.DetailsArea.DetailView.BackgroundImageUrl"));
				if (manager.getTablePanel() != null)
					manager
							.getTablePanel()
							.setBackgroundIcon(
									manager
											.getIconParam("Common.DetailsArea.DetailView.BackgroundImageUrl"));
			}

			break;
		}

		case 10: {

			// Events 10 and 14 both cancel the refresh timer and reset progressInfo.startTime, so
			// elapsed time counts from this moment.
			manager.refreshTimer.cancel(); // stop timer

			manager.progressInfo.startTime = System.currentTimeMillis();

			if (manager.getParamBool("Common.ProgressArea.TotalProgress.Visible")
					&& !manager
							.getParamBool("Common.ProgressArea.TotalProgress.AlwaysVisible"))
				manager.getTotalProgress().setVisible(true);

			break;
		}

		case 12: {

			// Events 12 and 13 both reload the tree and return to idle; only 12 also hides the
			// total progress bar.
			manager.scheduleTreeReload();
			manager.progressInfo.idle = true;

			if (manager.getParamBool("Common.ProgressArea.TotalProgress.Visible")
					&& !manager
							.getParamBool("Common.ProgressArea.TotalProgress.AlwaysVisible"))
				manager.getTotalProgress().setVisible(false);
			break;
		}
		case 13: {
			manager.scheduleTreeReload();
			manager.progressInfo.idle = true;
			break;
		}
		case 22: {

			Logger.debug("File upload finished ");
			break;
		}
		case 14: {

			manager.refreshTimer.cancel();

			// Beyond what event 10 does, the clear and remove buttons are disabled, and browse is
			// disabled too unless adding files during upload is allowed.
			if (!manager.getParamBool("Upload.AllowAddFilesWhileUpload")) {
				manager.getHeaderPanel().browseButton
						.setEnabled(false);
			}

			if (manager.getHeaderPanel() != null) {
				manager.getHeaderPanel().getClearButton()
						.setEnabled(false);
				manager.getHeaderPanel().getRemoveButton()
						.setEnabled(false);
			}

			manager.progressInfo.startTime = System.currentTimeMillis();

			if (manager.getParamBool("Common.ProgressArea.TotalProgress.Visible")
					&& !manager
							.getParamBool("Common.ProgressArea.TotalProgress.AlwaysVisible"))
				manager.getTotalProgress().setVisible(true);

			break;

		}

		case 16: {
			manager.scheduleTreeReload();
			manager.getHeaderPanel().browseButton
					.setEnabled(true);

			if (manager.getHeaderPanel() != null) {

				if (manager.getHeaderPanel().getRemoveButton() != null)
					manager.getHeaderPanel().getRemoveButton().setEnabled(
							fileCount > 0);
				if (manager.getHeaderPanel().getClearButton() != null)
					manager.getHeaderPanel().getClearButton().setEnabled(
							fileCount > 0);

			}

			manager.progressInfo.idle = true;

			if (manager.getParamBool("Common.ProgressArea.TotalProgress.Visible")
					&& !manager
							.getParamBool("Common.ProgressArea.TotalProgress.AlwaysVisible"))
				manager.getTotalProgress().setVisible(false);

			// The loop walks a shallow copy, so removals from the panel cannot shift the entries
			// it visits. Only items with status 2 whose file was deleted from disk leave the list,
			// and a failure on one file is logged before the loop goes on.
			if (manager.getParamBool("Upload.DeleteUploadedFiles")) {
				// delete uploaded files from disk and remove them from the list
				ArrayList files = (ArrayList) manager.getFileListPanel()
						.getItems(true).clone();
				for (int i = 0; i < files.size(); i++) {
					if (((UploadListItem) files.get(i)).getStatus() == 2) {
						try {
							if (new File(((UploadItem) files.get(i))
									.getFileSystemPath()).delete()) {
								manager.getFileListPanel().removeItemByName(
										((UploadItem) files.get(i))
												.getFullPath());
							}
						} catch (Exception ex) {
							Logger.debug("Exception removing file: "
									+ ex.getMessage());
						}
					}
				}
			}

			break;
		}

		case 17: {
			manager.scheduleTreeReload();
			manager.getHeaderPanel().browseButton
					.setEnabled(true);

			if (manager.getHeaderPanel() != null) {

				// The items are counted again here instead of using fileCount.
				int filesCount = manager.getFileListPanel().getItems(true)
						.size();

				if (manager.getHeaderPanel().getRemoveButton() != null)
					manager.getHeaderPanel().getRemoveButton().setEnabled(
							filesCount > 0);
				if (manager.getHeaderPanel().getClearButton() != null)
					manager.getHeaderPanel().getClearButton().setEnabled(
							filesCount > 0);
			}
			manager.progressInfo.idle = true;
			break;
		}
		case 18: {

			manager.progressInfo.idle = true;

			// Needs at least two params, with params[1] becoming the log text; a shorter array
			// only sets idle.
			if (params.length >= 2)
				manager.setLogAreaText(String.valueOf(params[1]));

			break;
		}
		case 19: {

			// Example: with CheckTimeout 30, params[0] of 2 and params[1] of 12, the message shows
			// attempt 2, 18 left and 12 elapsed. params[1] must be an Integer.
			manager.setStatusTextIfVisible(
			manager.getParam("Common.ProgressArea.StatusMessage.CheckConnection")
					.replaceAll("#ATTEMPTNUMBER#", params[0].toString())
					.replaceAll(
							"#TIMETOCHECKLEFT#",
							String
									.valueOf(manager
											.getParamLong("Common.RetryWhenConnectionLost.CheckTimeout")
											- ((Integer) params[1]).intValue()))
					.replaceAll("#TIMETOCHECKELAPSED#",
							String.valueOf(params[1])));

			break;
		}
		case 40: {

			manager.progressInfo.idle = true;

			if (manager.getHeaderPanel() != null) {

				if (manager.getHeaderPanel().getRemoveButton() != null)
					manager.getHeaderPanel().getRemoveButton().setEnabled(
							(fileCount - 1) > 0);
				if (manager.getHeaderPanel().getClearButton() != null)
					manager.getHeaderPanel().getClearButton().setEnabled(
							(fileCount - 1) > 0);
			}
			break;
		}

		case 41: {

			// Action and function names are compared without case. "message" shows params[1], the
			// show functions show params[2], "param" needs three params, and cancelUpload clicks
			// stop.
			String action = params[0].toString();
			if (action.equalsIgnoreCase("message")) {
				manager.showError((String) params[1],
						0);
			}
			if (action.equalsIgnoreCase("param") && params.length >= 3) {
				manager.setParam((String) params[1],
						(String) params[2]);
			}
			if (action.equalsIgnoreCase("function") && params.length >= 2) {
				String functionName = params[1].toString();
				if (functionName.equalsIgnoreCase("showAlert")
						|| functionName.equalsIgnoreCase("showError")
						|| functionName.equalsIgnoreCase("showMessage")) {
					manager.showError((String) params[2],
							0);
				}
				if (functionName.equalsIgnoreCase("cancelUpload")) {
					manager.clickStop();
				}
			}
			break;
		}

		case 64: {

			// Only constructs a DataLoaderThread; no reference to it is kept here.
			new DataLoaderThread(managerId);

			break;
		}
		}
	}

}
