package com.seldator.JavaPowUpload;

import java.io.File;
import java.security.PrivilegedAction;

/**
 * Adds files to the list with the applet's rights: either one entry described by the page (JS
 * addFile), or the files picked in the browse dialog of the header panel.
 */
class AddFilesAction implements PrivilegedAction
{
	private Manager manager;
	private String name;
	private String length;
	private String url;
	private String thumbnailUrl;
	private String id;
	private String uncompress;
	private String delete;
	private String description;

	private FileChooserPanel panel;
	private File selection;

	/**
	 * One list entry from JS addFile. The arguments are those of ListAreaPanel.addItemEntry, in its
	 * order: name is the list path (backslashes separate folders), url the file's address, and
	 * thumbnailUrl may be null.
	 */
	AddFilesAction(Manager manager, String name, String length, String url,
			String thumbnailUrl, String id, String uncompress, String delete,
			String description)
	{
		this.manager = manager;
		this.name = name;
		this.length = length;
		this.url = url;
		this.thumbnailUrl = thumbnailUrl;
		this.id = id;
		this.uncompress = uncompress;
		this.delete = delete;
		this.description = description;
	}

	/**
	 * The files chosen in the panel's browse dialog: all selected files of a multi-selection, or
	 * else the single selection.
	 */
	AddFilesAction(FileChooserPanel panel, File selection)
	{
		this.panel = panel;
		this.selection = selection;
	}

	public Object run()
	{
		if (this.panel != null)
		{
			File[] files = this.panel.browseDialog.getSelectedFiles();
			if (files.length == 0)
			{
				files = new File[] { this.selection };
			}
			new AddFilesThread(this.panel.instanceName, files, null, true);
		} else
		{
			// A single entry, so the item map is rebuilt at once (last argument).
			this.manager.getFileListPanel().addItemEntry(this.name, this.length,
					this.url, this.thumbnailUrl, this.id, this.uncompress,
					this.delete, true, this.description, true);
		}
		return null;
	}
}
