/*
 * Builds thumbnails for a batch of list entries on a background thread that starts itself from the
 * constructor. Before starting, it stops every other live thread named "GenerateThumbs"; this
 * thread is not yet started, so it is not among them. For each UploadListItem or ThumbFile without
 * an icon, it creates or updates the ThumbnailCell and then repaints the thumbnail list and/or the
 * detail table chosen by viewType. After the loop it queues SelectIndexTask or TableScrollTask on
 * the Swing event thread to select selectIndex.
 */
package com.seldator.JavaPowUpload;

import java.security.AccessController;

import javax.swing.SwingUtilities;

public final class ThumbnailGenerator extends Thread{

    private Object[] items;
    /**
     * Values 0 and 2 repaint the thumbnail list and 1 and 3 repaint the detail table; 2 and 3 also
     * show and check each item's checkbox.
     */
    private int viewType = 0;
	/**
	 * Read by SelectIndexTask and TableScrollTask; a negative value means nothing is selected
	 * after generation.
	 */
	int selectIndex = -1;
	String instanceId = null;


    ThumbnailGenerator(String instanceId, Object[] items, int viewType, int selectIndex){
        // The thread name is the key used to find and stop an earlier generator.
        super("GenerateThumbs");
		this.instanceId = instanceId;
        this.items = items;
        this.viewType = viewType;
        this.selectIndex = selectIndex;
		Thread[] activeThreads = null;
		activeThreads = new Thread[Thread.activeCount()];
		int threadCount = Thread.enumerate(activeThreads);
		if(threadCount > 0){
			for(int i = 0; i < threadCount; i++){
				if(activeThreads[i].getName().equalsIgnoreCase("GenerateThumbs")){
					DebugLog.log("interrupt current thread");
					activeThreads[i].stop();
				}
            }
        }
        this.start();
    }

    public final void run(){
        // A null items array makes the thread finish at once; null entries and values of other
        // types are skipped.
        if(this.items != null){
            for(int i = 0; i < items.length; i++){
                if(this.items[i] != null){
                    if(this.items[i] instanceof UploadListItem){
						if(Manager.getInstance(this.instanceId) != null){
                            try {
								UploadListItem item = (UploadListItem) this.items[i];
                                // items that already have a thumbnail are skipped
                                if(item.cell != null && item.cell.getIcon() != null){
                                    continue;
                                }
                                // A thumbnail is built only when thumbnails are visible or the
                                // detail view's column order includes a Thumbnail column;
                                // otherwise the item's cell stays as it was.
                                if(Manager.getInstance(this.instanceId).getParamBool("Common.DetailsArea.Thumbnails.Visible") || Manager.getInstance(this.instanceId).getParam("Common.DetailsArea.DetailView.ColumnsOrder").contains("Thumbnail")){
									if(item.cell ==  null) {
                                        item.setCell( new ThumbnailCell(this.instanceId, AppUtils.createItemThumbnail(this.instanceId, item), item.getFilename(), item.selected, true, true));
                                    }else{
                                        item.setThumbnail( AppUtils.createItemThumbnail(this.instanceId, item));
                                    }
                                }
                                // Download entries then get the default image returned by the
                                // privileged action, in place of any generated one.
                                if(item.getEntry().getTransferType().equals("download")){
                                    String defaultThumb = (String) AccessController.doPrivileged(new ManagerActionRunner(instanceId, 50, new Object[0]));
                                    item.setThumbnail( AppUtils.loadImage(this.instanceId, defaultThumb, false));
                                }
                                if((viewType == 2 || viewType == 3) && item.cell != null){
									item.cell.setCaption(item.toString());
									item.cell.setCheckboxShown(true);
									item.cell.highlighted = true;
									item.cell.checkBox.setSelected(true);
                                }
                                if(viewType == 0 || viewType == 2){
									if(Manager.getInstance(this.instanceId).getThumbnailList() != null){
										Manager.getInstance(this.instanceId).getThumbnailList().repaint();
                                    }
                                }
                                if(viewType == 1 || viewType == 3){
                                    if(Manager.getInstance(this.instanceId).getDetailTable() != null){
                                        Manager.getInstance(this.instanceId).getDetailTable().repaint();
                                    }
                                }
                            }catch(OutOfMemoryError pError){
								Manager.getInstance(this.instanceId).showError(Manager.getInstance(this.instanceId).getParam("ErrorMessage.OutOfMemory"), -1);
								this.stop();
                            }
                        }else{
                            // When no Manager exists for this instance, the thread stops itself.
                            this.stop();
                        }
                    }else if(this.items[i] instanceof ThumbFile){
                        try {
                            ThumbFile item = (ThumbFile) this.items[i];
                            // A ThumbFile is processed when it has no cell or its cell has no
                            // icon.
                            if (item.getItem() == null || item.getItem().getIcon() == null) {
								// A matching CropRotateImage from the list area lends its existing
								// cell, which is marked non-editable and checked, so no new
								// thumbnail is generated for it.
								CropRotateImage cropped = Manager.getInstance(this.instanceId).getListArea().findItemByPath(item.getAbsolutePath());
                                if(cropped != null && (cropped == null || cropped.cell != null)){
                                    item.setItem( cropped.cell);
                                    item.getItem().editable = false;
                                    item.getItem().setRotatable( item.getItem().isRotatable());
                                    item.getItem().checkBox.setSelected(true);
                                }else{
									if(Manager.getInstance(this.instanceId).getParamBool("Common.DetailsArea.Thumbnails.Visible") || Manager.getInstance(this.instanceId).getParam("Common.DetailsArea.DetailView.ColumnsOrder").contains("Thumbnail")){
                                        if(item.getItem() ==  null) {
                                            item.setItem( new ThumbnailCell(this.instanceId, AppUtils.createFileThumbnail(this.instanceId, item), item.getName(), item.selected, true, false));
                                        }else{
                                            item.setThumbnail( AppUtils.createFileThumbnail(this.instanceId, item));
                                        }
                                    }
                                }
                                if(viewType == 0 || viewType == 2){
									if(Manager.getInstance(this.instanceId).getThumbnailList() != null){
                                        Manager.getInstance(this.instanceId).getThumbnailList().repaint();
                                    }
                                }
                                if(viewType == 1 || viewType == 3){
                                    if(Manager.getInstance(this.instanceId).getDetailTable() != null){
										Manager.getInstance(this.instanceId).getDetailTable().repaint();
                                    }
                                }
                            }
                        }catch(OutOfMemoryError pError){
							Manager.getInstance(this.instanceId).showError(Manager.getInstance(this.instanceId).getParam("ErrorMessage.OutOfMemory"), -1);
							this.stop();
                        }
                    }
                }
            }
            // Selection is queued with invokeLater so the Swing components are changed on the
            // event thread. It is skipped when the index is past the end, for example selectIndex
            // 5 with 5 rows.
            if(this.selectIndex >= 0){
				if(this.viewType == 0 && Manager.getInstance(this.instanceId).getThumbnailList() != null && Manager.getInstance(this.instanceId).getThumbnailList().getModel().getSize() > this.selectIndex){
					Runnable selectTask = new SelectIndexTask(this);
					SwingUtilities.invokeLater(selectTask);
                }
				if(this.viewType == 1 && Manager.getInstance(this.instanceId).getDetailTable() != null){
					if(Manager.getInstance(this.instanceId).getDetailTable().getRowCount() > this.selectIndex){
						Runnable task = new TableScrollTask(this);
						SwingUtilities.invokeLater(task);
                    }
                }
            }
        }
    }
}
