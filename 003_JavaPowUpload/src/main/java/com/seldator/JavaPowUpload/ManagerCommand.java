/*
 * Runs one numbered command, chosen by actionCode, against the Manager found for managerId, and
 * returns its result as an Object. The commands cover several kinds of work: file-system queries
 * on a File or path argument, reading and editing the list area, dialogs, programmatic clicks on
 * header and control buttons, and thumbnail creation. Most branches check the type of args[0] and
 * return null when it does not match. Unknown codes also return null. Any exception is logged with
 * its stack trace and turned into null, so a null result can mean either nothing or failure.
 */
package com.seldator.JavaPowUpload;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.PrivilegedAction;

import javax.swing.JOptionPane;
import javax.swing.filechooser.FileSystemView;

public class ManagerCommand implements PrivilegedAction
{
	private String managerId;
	private int actionCode;
	private Object[] args;
	Manager manager;
	
	/**
	 * The Manager is looked up once here, and run() always works on this reference, so the
	 * instance must already exist for managerId when the command is built.
	 */
	protected ManagerCommand(String managerId, int actionCode, Object[] args)
	{
		this.managerId = managerId;
		this.manager = Manager.getInstance(this.managerId);
		this.actionCode = actionCode;		
		this.args = args;
	}
	
	public Object run()
	{
		try
		{
			switch(actionCode)
			{
				case 1: 
					if (args[0] instanceof FileItem)
						return ((FileItem) args[0]).getDetails();
					else
						return null;
				case 2: 
					// args[0] must be a String. Boolean.parseBoolean gives true only for "true",
					// ignoring case, so "yes" selects false. A clone is returned rather than the
					// list area's own collection.
					return manager.getListArea().getItems(Boolean.parseBoolean((String) args[0])).clone();
				case 3:
					// args[0] to args[5] must all be Strings. The literal null, true, "" and true
					// fill the remaining addItem parameters in fixed positions.
					manager.getListArea().addItem((String) args[0], (String) args[1], (String) args[2], null, (String) args[3], (String) args[4], (String) args[5], true, "", true);
					return null;
				case 4:
					if (args[0] instanceof FileItem)
						return ((FileItem) args[0]).getProperties();
					else
						return null;
				case 5:
					if (args[0] instanceof File)
						return ((File) args[0]).listFiles();
					else
						return null;
				case 6:
					if (args[0] instanceof File)
						return ((File) args[0]).isDirectory();
					else
						return null;
				case 7:
					if (args[0] instanceof File)
						return ((File) args[0]).isFile();
					else
						return null;
				case 8:
					if (args[0] instanceof File)
						return ((File) args[0]).isFile();
					else
						return null;
				case 9:
					if (args[0] instanceof File)
						return ((File) args[0]).length();
					else
						return null;	
				case 10:
					if (args[0] instanceof File)
						return ((File) args[0]).getName();
					else
						return null;
				case 11:
					if (args[0] instanceof File)
						return ((File) args[0]).getPath();
					else
						return null;
				case 12:
					if (args[0] instanceof String)
						return new FileInputStream((String) args[0]);
					else
						return null;
				case 13:
					if (args[0] instanceof String)
						return manager.getListArea().getValue((String) args[0]);
					else
						return null;
				case 14:
					// An index outside getItems(true) throws, and the catch below turns that into
					// null.
					if (args[0] instanceof Integer)
						return manager.getListArea().getItems(true).get(((Integer)args[0]).intValue());
					else
						return null;
				// There is no type check here, so a null args[0] throws NullPointerException and
				// the result is null.
				case 15: return manager.getListArea().findItem(args[0].toString());
				case 16:
					if (args[0] instanceof Integer) 
					{
						manager.getListArea().removeItemAt(((Integer)args[0]).intValue());
						// and redraw, if needed
						manager.getListArea().getView().repaint();
					}
					return null;
				case 17:
					if (args[0] instanceof String)
					{
						manager.getListArea().removeItem((String) args[0]);
						// and redraw, if needed
						manager.getListArea().getView().repaint();
					}
					return null;
				case 18:
					manager.getListArea().addFile(args[0].toString());
					// and redraw, if needed
					manager.getListArea().getView().repaint();
					return null;
				case 19:
					manager.getListArea().clear();
					manager.getListArea().refresh();
					// and redraw, if needed
					manager.getListArea().getView().repaint();
					return null;
				case 20:
					if (args[0] instanceof String)
					{
						JOptionPane.showMessageDialog(manager.whoIsParent(), args[0]);
					}
					return null;	
				case 21:
					// The whole args array is passed as the message, and JOptionPane shows an
					// Object[] message as a vertical stack, one element per row.
					JOptionPane.showMessageDialog(manager.whoIsParent(), args);
					return null;	
				case 22:
					if ((args[0] instanceof String) && (args[0] != null))
						return new File((String)args[0]).exists();
					else
						return null;
				case 31:
					manager.getHeaderPanel().refreshButtons();
					return null;
				case 40:
					// The options and the action command are set before doClick, so the click
					// handler sees promptUser false and DOWNLOAD_JS.
					manager.getControlPanel().getOptions().promptUser = false;
					manager.getControlPanel().getActionButton().setActionCommand("DOWNLOAD_JS");
					manager.getControlPanel().getActionButton().doClick();
					return null;
				case 41:
					manager.getHeaderPanel().addButton.doClick();
					return null;
				case 42:
					// the remove button may be absent
					if (manager.getHeaderPanel().removeButton != null)
						manager.getHeaderPanel().removeButton.doClick();
					return null;
				case 43:
					manager.getHeaderPanel().removeFiles(null);
					return null;
				case 50:
					return FileSystemView.getFileSystemView().getHomeDirectory().toString();
				case 51:
					if (args[0] instanceof String)
					{
						boolean deleteFileResult = (new File((String)args[0])).delete();
						Logger.log("CustomPrivelegedAction. Delete file result: " + deleteFileResult);
						return deleteFileResult;
					}
					return null;
				case 52:
					if (args[0] instanceof String) 
					{
						FileItem uitm = manager.getListArea().findItem(args[0].toString());
						if (uitm != null)
						{
							// The generator is only started, and null is returned at once. Case 53
							// instead builds the thumbnail in the calling thread and returns it.
							ThumbnailGenerator thg = new ThumbnailGenerator(managerId, new Object[] {uitm}, -1, -1);
							thg.start();
						}
					}
					return null;
				case 53:
					if (args[0] instanceof String) 
					{
						FileItem uitm = manager.getListArea().findItem(args[0].toString());
						if (uitm != null)
							try
							{
								return AppUtils.createThumbnail(uitm, managerId);
							} 
							catch (IOException e)
							{
								e.printStackTrace();
								return null;
							}
					}
					return null;
				case 110:
					if (args[0] instanceof File)
						return ((File) args[0]).getCanonicalFile();
					else
						return null;
				default:
					return null;
			}
		} 
		catch (Exception e) 
		{
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			Logger.log("CustomPrivelegedAction: " + e.getMessage() + " - " + sw.toString());
			return null;
		}
	}
}
