/*
 * Background thread that rebuilds the file list tree at startup and, in upload mode with persisted
 * file lists, restores the saved items after an optional yes/no prompt. The constructor switches
 * the total progress bar to indeterminate, registers itself as the manager's worker thread and
 * starts itself. The finally block always undoes both and, with auto-start on, queues an
 * AutoStartRunnable on the event thread.
 */
package com.seldator.JavaPowUpload;

import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class DataLoaderThread extends Thread {
	Manager manager = null;
	DataLoaderThread(String managerId) {
		super("Loaddata");
		this.manager = Manager.getInstance(managerId);
		this.manager.getTotalProgress().setIndeterminate(true);
		this.manager.getTotalProgress().setStringPainted(false);
		this.manager.setWorkerThread(this);
		// The thread starts inside the constructor, so creating the object is enough to run it.
		start();
	}

	@Override
	public void run() {
		try {
			this.manager.getFileListPanel().reloadTree();
			if ((this.manager.getParamBool("Common.UploadMode"))
					&& (this.manager.getParamBool("Upload.PersistFilesList"))) {
				ArrayList xmlTree = this.manager.loadPersistedFiles();

				if (xmlTree.size() > 0) {
					// Defaults to YES, so the persisted items are restored without asking when
					// AskToRestore is off.
					int userChoise = JOptionPane.YES_OPTION;
					if (this.manager
							.getParamBool("Upload.PersistFilesList.AskToRestore")) {
						Object options[] = {
								this.manager
										.getParam("Upload.FileListFromXMLDialog.Yes"),
								this.manager
										.getParam("Upload.FileListFromXMLDialog.No") };
						userChoise = JOptionPane.showOptionDialog(
								this.manager.whoIsParent(),
								AppUtils.replaceToken(this.manager
										.getParam("Upload.PersistFilesList.RestoreMessage"),
										"#FILESCOUNT#",
										new StringBuilder(String.valueOf(xmlTree
												.size())).toString()),
								"Security alert", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options,
								options[0]);

						Logger.debug(new StringBuilder(
								"user choise to restore files: ").append(
								userChoise).toString());
					}
					if (userChoise == JOptionPane.YES_OPTION)
						this.manager.getFileListPanel().addItemsFromList(xmlTree);
				}
			}
		} catch (Exception ex) {
			Logger.debug(ex.getMessage());
		} finally {
			this.manager.getTotalProgress().setIndeterminate(false);
			this.manager.setWorkerThread(null);
			if (this.manager.getParamBool("Common.AutoStart")) {
				SwingUtilities.invokeLater(new AutoStartRunnable(this));
			}
		}
	}
}
