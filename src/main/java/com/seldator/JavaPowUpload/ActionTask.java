/*
 * Runs one file-system, file-list or UI operation chosen by a numeric action code and returns its
 * result as an Object, with primitives boxed. List operations go through the Manager found by
 * managerId, while file queries act directly on the File or path in args[0]. A wrong argument type
 * gives null. Any exception thrown inside run is logged and also turned into null, so a caller
 * cannot tell a failure from a null result.
 */
package com.seldator.JavaPowUpload;

import com.seldator.JavaPowUpload.dialog.SettingsDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.PrivilegedAction;

import javax.swing.JOptionPane;
import javax.swing.filechooser.FileSystemView;

/**
 * Marshals calls through a PrivilegedAction (normally to avoid security
 * restrictions). The action number selects the operation, the arguments are
 * passed in an object array.
 */
public class ActionTask implements PrivilegedAction {

	private int action;

	private Object args[];

	private String managerId;

	Manager manager;

	protected ActionTask(String managerId, int action, Object args[]) {
		super();

		this.managerId = managerId;
		manager = Manager.getInstance(this.managerId);

		this.action = action;
		this.args = args;
	}

	public Object run() {

		try {
			switch (action) {
			case 1: {
				if (args[0] instanceof UploadListItem) {
					return ((UploadListItem) args[0]).computeMd5();
				} else {
					return null;
				}
			}
			// args[0] is a string parsed with Boolean.valueOf, so only "true" in any case counts
			// as true; the collected result is cloned before it is returned.
			case 2: {
				return manager.getFileListPanel()
						.collectItems(false,
								Boolean.valueOf(((String) args[0]))
										.booleanValue()).clone();
			}
			// Needs at least six strings in args; a shorter array or another type throws and ends
			// as null in the outer catch. After the break, the shared return below also yields
			// null.
			case 3: {
				manager.getFileListPanel().addItemEntry(
						(String) args[0],
						(String) args[1],
						(String) args[2],
						null, (String) args[3], (String) args[4],
						(String) args[5], true, "", true);
				break;
			}
			case 4: {

				if (args[0] instanceof UploadListItem) {
					return ((UploadListItem) args[0]).getLastModified();
				} else {
					return null;
				}
			}
			// listFiles yields null when the path is not a readable directory.
			case 5: {
				if (args[0] instanceof File) {
					return ((File) args[0]).listFiles();
				} else {
					return null;
				}
			}
			case 6: {
				if (args[0] instanceof File) {
					return ((File) args[0]).isDirectory();
				} else {
					return null;
				}
			}

			case 7: {
				if (args[0] instanceof File) {
					return ((File) args[0]).isFile();
				} else {
					return null;
				}
			}
			case 8: {
				if (args[0] instanceof File) {
					return ((File) args[0]).isFile();
				} else {
					return null;
				}
			}
			case 9: {
				if (args[0] instanceof File) {
					return ((File) args[0]).length();
				} else {
					return null;
				}
			}
			case 10: {
				if (args[0] instanceof File) {
					return ((File) args[0]).getName();
				} else {
					return null;
				}
			}
			case 11: {
				if (args[0] instanceof File) {
					return ((File) args[0]).getPath();
				} else {
					return null;
				}
			}
			// The opened stream is handed to the caller, who must close it.
			case 12: {
				if (args[0] instanceof String) {
					return (new FileInputStream((String) args[0]));
				} else {
					return null;
				}
			}
			case 13: {
				if (args[0] instanceof String) {
					return manager.getFileListPanel().findItemByName((String) args[0]);

				} else {
					return null;
				}
			}
			// An index outside getItems(true) throws and ends as null through the outer catch.
			case 14: {
				if (args[0] instanceof Integer) {
					return manager.getFileListPanel().getItems(true)
							.get(((Integer) args[0]).intValue());

				} 
				return null;
			}
			// Any object works as the id through toString; a null args[0] throws and ends as null.
			case 15: {
					return manager.getFileListPanel()
							.getItemById(args[0].toString());
			}
			case 16: {
				if (args[0] instanceof Integer) {
					manager.getFileListPanel()
							.removeItemAt(
									((Integer) args[0]).intValue());
					manager.getFileListPanel().getTree().repaint();
				} 
				return null;
			}
			case 17: {
				if (args[0] instanceof String) {
					manager.getFileListPanel().removeItemByName((String) args[0]);
					manager.getFileListPanel().getTree().repaint();
				} 
				return null;
			}
			case 18: {
				
				manager.getFileListPanel().removeItemById(args[0].toString());
				manager.getFileListPanel().getTree().repaint();
				return null;
			}
			case 19: {
				manager.getFileListPanel().clearItems();
				manager.getFileListPanel().reloadTree();
				manager.getFileListPanel().getTree().repaint();
				return null;
			}
			case 20: {
				if (args[0] instanceof String) {
					JOptionPane.showMessageDialog(manager.whoIsParent(), args[0]);
				} 
				return null;
			}
			// The whole args array is the message, so JOptionPane shows each element on its own
			// line.
			case 21: {
				JOptionPane.showMessageDialog(manager.whoIsParent(), args);
				return null;
			}
			case 22: {
				if (args[0] instanceof String && args[0] != null) {
					return (new File((String) args[0])).exists();
				} else
					return null;
			}
			case 31: {
				manager.getHeaderPanel().applyFileFilters();
				return null;
			}
			case 40: {
				manager.getControlPanel().getActionHandler().recheckRequested = false;
				manager.getControlPanel().getDownloadButton().setActionCommand(
						"DOWNLOAD_JS");
				// No press time: the stop flag is already cleared, so a pass may end during a
				// pressed button and the late click would start a second pass.
				manager.getControlPanel().getDownloadButton().doClick(0);
				return null;
			}
			case 41: {
				manager.getHeaderPanel().browseButton.doClick();
				return null;
			}
			case 42: {
				if (manager.getHeaderPanel().removeButton != null)
					manager.getHeaderPanel().removeButton.doClick();
				return null;
			}
			// An empty args array or a non-File first element passes null as the start directory.
			case 43: {
				manager.getHeaderPanel().applyStartDirectory(
						(args.length > 0 && args[0] instanceof File) ? (File) args[0] : null);
				return null;
			}
			case 44: {
					SettingsDialog.showSettings(managerId, null);
				return null;
			}
			// Ignores args and returns the home directory of the platform file-system view as a
			// string.
			case 50: {
				return FileSystemView.getFileSystemView().getHomeDirectory()
							.toString();
			}
			case 51: { 
				if (args[0] instanceof String) {
					boolean result = (new File((String) args[0])).delete();
					Logger.debug("CustomPrivelegedAction. Delete file result: "
							+ result);
					return Boolean.valueOf(result);
				} else
					return null;
			}
			// Looks up the item by id and starts a ThumbnailGenerator for it; an unknown id does
			// nothing. The case returns at once without a result.
			case 52: {
					if (args[0] instanceof String) {
						UploadListItem item = manager.getFileListPanel().getItemById(
								(String) args[0]);
						if (item != null) {
							new ThumbnailGenerator(managerId,
									new Object[] { item }, -1, -1).start();
						}
					}
				return null;
			}
			case 53: {
				if (args[0] instanceof String) {
					UploadListItem item = manager.getFileListPanel().getItemById(
							(String) args[0]);
					if (item != null) {
						// An IOException here is printed, and the case still returns null.
						try {
							return AppUtils.readItemData(item, managerId);
						} catch (IOException ex) {
							ex.printStackTrace();
						}
					}
				}
				return null;
			}
			case 54: {
				if (args[0] instanceof String
						&& args[1] instanceof String) {
					boolean result = AppUtils
							.copyFile(
									new File((String) args[0]),
									new File((String) args[1]));
					Logger.debug("CustomPrivelegedAction. Copy file result: "
									+ result);
					return Boolean.valueOf(result);
				} else
					return null;
			}
			// Missing parent directories of the destination are created first, because renameTo
			// does not create them; for example, moving to out/a/b.txt creates out/a when it is
			// absent. Any exception leaves the result false.
			case 55: {
				if (args[0] instanceof String
						&& args[1] instanceof String) {
					boolean result = false;
					try {
						File destFile = new File((String) args[1]);
						if (!destFile.exists() && destFile.getParentFile() != null)
							destFile.getParentFile().mkdirs();
						result = new File((String) args[0])
								.renameTo(destFile);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					Logger.debug("CustomPrivelegedAction. Move file result: "
									+ result);
					return Boolean.valueOf(result);
				} else
					return null;
			}
			// getCanonicalFile can throw IOException, which the outer catch turns into null.
			case 110: {

				if (args[0] instanceof File)
					return ((File) args[0]).getCanonicalFile();
				else
					return null;

			}
			}
			// Reached by case 3 after its break and by any action number that has no case.
			return null;
		} catch (Exception ex) {
			Logger.debug("CustomPrivelegedAction: " + ex.getMessage() + " - "
					+ java.util.Arrays.toString(ex.getStackTrace()));
			return null;
		}
	}

}
