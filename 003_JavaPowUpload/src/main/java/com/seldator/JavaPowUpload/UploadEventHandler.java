/*
 * Reacts to numbered events for one manager by adjusting buttons, background images,
 * progress-panel visibility and uploadState. Every call first clears uploadState.finished. Events
 * 12, 13, 16, 17, 18 and 40 set it back to true, so the flag stays true only after one of those.
 * numUis is the item count taken before the switch. The removal-related events use numUis-1, as
 * though the count still included the item being removed. Event 9 falls through into event 6, and
 * event 41 carries custom commands in params.
 */
package com.seldator.JavaPowUpload;

import java.io.File;
import java.util.ArrayList;

import javax.swing.ImageIcon;

public class UploadEventHandler implements LiveConnectListener
{
	private String managerId;
	
	protected UploadEventHandler(String managerId)
	{
		this.managerId = managerId;
	}
	
	public void receiveEvent(int event_id, Object[] params)
	{
		Manager mgr = Manager.getInstance(managerId);
		if ((mgr != null) && (mgr.uploadState != null))
			mgr.uploadState.finished = false;
		
		// If a removal event arrives with 3 items, 3-1 = 2 > 0, so the buttons stay enabled. With
		// 1 item, 1-1 = 0, so the buttons are disabled and the background images come back.
		int numUis = (mgr.getListArea() != null)?mgr.getListArea().getItems(true).size():0;
		
		Logger.log("Received event " + event_id);
		
		switch(event_id)
		{
			case 2:
				// The total progress panel is toggled only when it is configured visible but not
				// always visible. Events 10 and 14 show it, and events 2, 12 and 16 hide it.
				if (mgr.getParamBool("Common.ProgressArea.TotalProgress.Visible") && !mgr.getParamBool("Common.ProgressArea.TotalProgress.AlwaysVisible"))
					mgr.getTotalProgressPanel().setVisible(false);
				// Event 2 also decides whether Logger prints anything, based on
				// Common.DebugOutput.
				Logger.enabled = mgr.getParamBool("Common.DebugOutput");
			break;
			case 4:
				// In download mode the action button follows the number of checked items, while in
				// upload mode it follows progressInfo.fileCount. In both cases it is only touched
				// when its state would change.
				int numItemsChecked = (mgr.getListArea() != null)?mgr.getListArea().getCheckedItems(true, true).size():0;
				if (!mgr.getParamBool("Common.UploadMode"))
				{
					if (mgr.getControlPanel().getActionButton().isEnabled() != (numItemsChecked>0))
						mgr.getControlPanel().getActionButton().setEnabled(numItemsChecked>0);
				}
				else
				{
					if (mgr.getControlPanel().getActionButton().isEnabled() != (mgr.getProgressInfo().fileCount > 0))
						mgr.getControlPanel().getActionButton().setEnabled((mgr.getProgressInfo().fileCount > 0));
				}
			break;
			case 9:
				if (mgr.getListArea() != null)
				{
					Logger.log("select root node");
					mgr.getListArea().selectNode(mgr.getListArea().getRootNode(), (String) null);
				}
				if (!mgr.getParamBool("Common.UploadMode") && mgr.getControlPanel().getActionButton().isEnabled() != (numUis>0))
					mgr.getControlPanel().getActionButton().setEnabled(numUis>0);
				// falls through
			case 6:
				Logger.log("Add file ");
				if (mgr.getActiveTabIndex() == 0)
					AppUtils.updateIcons(managerId, mgr.getListArea().getDisplayItems(true));
				if (!mgr.getControlPanel().getActionButton().isEnabled())
					mgr.getControlPanel().getActionButton().setEnabled(mgr.getProgressInfo().fileCount > 0);
				// hide background images on all panels if items are present
				if (numUis > 0)
				{
					// Backgrounds are cleared once items exist, and the removal branch restores
					// them when the list empties.
					mgr.getListArea().setBackgroundImage((ImageIcon) null);
					if (mgr.getListScroller() != null)
						mgr.getListScroller().setBackgroundImage(null);
					if (mgr.getBottomListScroller() != null)
						mgr.getBottomListScroller().setBackgroundImage(null);
					if (mgr.getBottomTableScroller() != null)
						mgr.getBottomTableScroller().setBackgroundImage(null);
					if (mgr.getTablePanel() != null)
						mgr.getTablePanel().setBackgroundImage(null);
				}
			break;
			case 7:
			case 51:
				Logger.log("Removed file : " + numUis);
				mgr.getControlPanel().getActionButton().setEnabled((numUis-1)>0);
				if (mgr.getHeaderPanel().removeButton != null)
					mgr.getHeaderPanel().removeButton.setEnabled(numUis-1>0);
				if (numUis-1 <= 0)
				{
					mgr.getListArea().setBackgroundImage(mgr.getImageParam("Common.ListArea.BackgroundImageUrl"));
					if (mgr.getListScroller() != null)
						mgr.getListScroller().setBackgroundImage(mgr.getImageParam("Common.DetailsArea.Thumbnails.BackgroundImageUrl"));
					if (mgr.getBottomListScroller() != null)
						mgr.getBottomListScroller().setBackgroundImage(mgr.getImageParam("Common.DetailsArea.DetailView.BackgroundImageUrl"));
					if (mgr.getBottomTableScroller() != null)
						mgr.getBottomTableScroller().setBackgroundImage(mgr.getImageParam("Common.DetailsArea.DetailView.BackgroundImageUrl"));
					if (mgr.getTablePanel() != null)
						mgr.getTablePanel().setBackgroundImage(mgr.getImageParam("Common.DetailsArea.DetailView.BackgroundImageUrl"));
				}
			break;
			case 10:
				mgr.timer.cancel();
				mgr.uploadState.startTime = System.currentTimeMillis();
				if (mgr.getParamBool("Common.ProgressArea.TotalProgress.Visible") && !mgr.getParamBool("Common.ProgressArea.TotalProgress.AlwaysVisible"))
					mgr.getTotalProgressPanel().setVisible(true);
			break;
			case 12:
				mgr.finishQueue();
				mgr.uploadState.finished = true;
				if (mgr.getParamBool("Common.ProgressArea.TotalProgress.Visible") && !mgr.getParamBool("Common.ProgressArea.TotalProgress.AlwaysVisible"))
					mgr.getTotalProgressPanel().setVisible(false);
			break;
			case 13:
				mgr.finishQueue();
				mgr.uploadState.finished = true;
			break;
			case 14:
				mgr.timer.cancel();
				// The add button depends on Upload.AllowAddFilesWhileUpload, but the add-files and
				// add-folder buttons are disabled in every case.
				if (!mgr.getParamBool("Upload.AllowAddFilesWhileUpload"))
					mgr.getHeaderPanel().addButton.setEnabled(false);
				// disable file add buttons as well
				if (mgr.getHeaderPanel() != null)
				{
					mgr.getHeaderPanel().getAddFilesButton().setEnabled(false);
					mgr.getHeaderPanel().getAddFolderButton().setEnabled(false);
				}
				mgr.uploadState.startTime = System.currentTimeMillis();
				if (mgr.getParamBool("Common.ProgressArea.TotalProgress.Visible") && !mgr.getParamBool("Common.ProgressArea.TotalProgress.AlwaysVisible"))
					mgr.getTotalProgressPanel().setVisible(true);
			break;
			case 16:
				mgr.finishQueue();
				mgr.getHeaderPanel().addButton.setEnabled(true);
				if (mgr.getHeaderPanel() != null)
				{
					if (mgr.getHeaderPanel().getAddFolderButton() != null)
						mgr.getHeaderPanel().getAddFolderButton().setEnabled(numUis>0);
					if (mgr.getHeaderPanel().getAddFilesButton() != null)
						mgr.getHeaderPanel().getAddFilesButton().setEnabled(numUis>0);
				}
				mgr.uploadState.finished = true;
				if (mgr.getParamBool("Common.ProgressArea.TotalProgress.Visible") && !mgr.getParamBool("Common.ProgressArea.TotalProgress.AlwaysVisible"))
					mgr.getTotalProgressPanel().setVisible(false);
				if (mgr.getParamBool("Upload.DeleteUploadedFiles"))
				{
					// The loop runs over a clone because removeItem changes the list area's own
					// list during the loop. Items with status 2 are dropped from the list only if
					// deleting their file returns true. Each item must be an UploadItem, and a
					// failure on one item is logged without stopping the rest.
					ArrayList list = (ArrayList) mgr.getListArea().getItems(true).clone();
					for (int i = 0; i < list.size(); i++)
					{
						if (((FileItem) list.get(i)).getStatus() == 2)
						{
							try
							{
								if (new File(((UploadItem) list.get(i)).getFileSystemPath()).delete())
									mgr.getListArea().removeItem(((UploadItem) list.get(i)).getFullPath());
							}
							catch (Exception e)
							{
								Logger.log("Exception removing file: " + e.getMessage());
							}
						}
					}
				}
			break;
			case 17:
				mgr.finishQueue();
				mgr.getHeaderPanel().addButton.setEnabled(true);
				if (mgr.getHeaderPanel() != null)
				{
					int cnt = mgr.getListArea().getItems(true).size();
					if (mgr.getHeaderPanel().getAddFolderButton() != null)
						mgr.getHeaderPanel().getAddFolderButton().setEnabled(cnt>0);
					if (mgr.getHeaderPanel().getAddFilesButton() != null)
						mgr.getHeaderPanel().getAddFilesButton().setEnabled(cnt>0);
					
				}
				mgr.uploadState.finished = true;
			break;
			case 18:
				mgr.uploadState.finished = true;
			break;
			case 19:
				// The placeholders are filled as follows: #ATTEMPTNUMBER# from params[0],
				// #TIMETOCHECKELAPSED# from params[1], and #TIMETOCHECKLEFT# as CheckTimeout minus
				// params[1]. For example, a timeout of 30 with params[1] = 10 gives 20. params[1]
				// must be an Integer.
				mgr.setStatusMessage(mgr.getParam("Common.ProgressArea.StatusMessage.CheckConnection").replaceAll("#ATTEMPTNUMBER#", params[0].toString()).replaceAll("#TIMETOCHECKLEFT#", String.valueOf(mgr.getParamLong("Common.RetryWhenConnectionLost.CheckTimeout")-((Integer)params[1]).intValue())).replaceAll("#TIMETOCHECKELAPSED#", String.valueOf(params[1])));
			break;
			case 22:
				Logger.log("File upload finished ");
			break;
			case 40:
				mgr.uploadState.finished = true;
				if (mgr.getHeaderPanel() != null)
				{
					if (mgr.getHeaderPanel().getAddFolderButton() != null)
						mgr.getHeaderPanel().getAddFolderButton().setEnabled((numUis-1)>0);
					if (mgr.getHeaderPanel().getAddFilesButton() != null)
						mgr.getHeaderPanel().getAddFilesButton().setEnabled((numUis-1)>0);
				}
			break;
			case 41:
				// params[0] picks the command, ignoring case. "message" shows params[1]. "param"
				// sets params[1] to params[2] when there are at least three entries. "function"
				// reads a name from params[1]: showAlert, showError or showMessage display
				// params[2], and cancelUpload calls clickStop.
				String customDataReceived = params[0].toString();
				if (customDataReceived.equalsIgnoreCase("message"))
					mgr.showMessage((String)params[1], 0);
				if (customDataReceived.equalsIgnoreCase("param"))
				{
					if (params.length >= 3)
						mgr.setParam((String)params[1], (String)params[2]);
				}
				if (customDataReceived.equalsIgnoreCase("function"))
				{
					if (params.length >= 2)
					{
						customDataReceived = params[1].toString();
						if (params.length >= 3 && (customDataReceived.equalsIgnoreCase("showAlert") || customDataReceived.equalsIgnoreCase("showError") || customDataReceived.equalsIgnoreCase("showMessage")))
							mgr.showMessage((String)params[2], 0);
						if (customDataReceived.equalsIgnoreCase("cancelUpload"))
						{
							mgr.clickStop();
						}
					}
				}
			break;
			case 64:
				new ActionHandler(managerId);
			break;
			default:
			break;
		}
	}
}
