/*
 * Runs in its own thread, started by the constructor, and fills in missing thumbnails for the list
 * items in the given array, repainting the list after each one. Items that are not ListItems and
 * items that already have an image are skipped.
 */
package com.seldator.JavaPowUpload;

public class GenerateThumbnails extends Thread
{
	private Object[] di_arr;
	private String uid;

	GenerateThumbnails(String uid, Object[] f)
	{
		super("GenerateThumbs");
		this.uid = uid;
		di_arr = f;
		// Starting here means creating the object is enough to begin the work; callers must not
		// call start() again.
		start();
	}

	@Override
	public void run()
	{
		if (di_arr!=null)
		{
			for (int i=0;i<di_arr.length;i++)
			{
				if (di_arr[i]!=null && di_arr[i] instanceof ListItem)
				{
					if (Manager.getInstance(uid)!=null)
					{
						ListItem di = (ListItem) di_arr[i];
						if (di.getThumbnail() == null || di.getThumbnail().getImage() == null)
						{
							di.setThumbnail(new Thumbnail(uid,Common.getImageThumbNail(uid, di.getStringURL(), di.isDownloadable()),di.getFilename()));
							if (Manager.getInstance(uid).getList()!=null) // Just repaint canvas, dont repaint the whole exploreList
							{
								Manager.getInstance(uid).getList().repaint();
							}
						}
					}
					else
						stop();
				}
			}
		}
	}
}
