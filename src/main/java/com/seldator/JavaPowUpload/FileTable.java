/*
 * JTable for the details view with row-only selection and no grid lines, kept in step by a
 * SelectionSyncListener. The standard String, Date, Boolean and Icon renderers are wrapped so no
 * cell draws focus. With a DetailsTableModel, columns are sized by column id and the name column
 * takes the leftover width. Headers reload on UI changes, tooltips come from AppUtils file info,
 * and rows whose UploadListItem has status 1 get a line border.
 */
package com.seldator.JavaPowUpload;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class FileTable extends JTable {
	private String appKey;
	public FileTable(String _appKey, TableModel dm) {
		super(dm);

		setShowHorizontalLines(false);
		setShowVerticalLines(false);
		setCellSelectionEnabled(false);
		setColumnSelectionAllowed(false);
		setRowSelectionAllowed(true);
		// With auto-resize off the table keeps the widths set by adjustColumnWidths instead of
		// stretching columns.
		setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		getSelectionModel().addListSelectionListener(new SelectionSyncListener(_appKey,null,this));
		

		// Each built-in renderer is fetched before it is replaced, so the wrapper delegates to the
		// original for that class.
		setDefaultRenderer(String.class,new DelegatingCellRenderer(getDefaultRenderer(String.class)));
		setDefaultRenderer(Date.class,new DelegatingCellRenderer(getDefaultRenderer(Date.class)));
		setDefaultRenderer(Boolean.class,new DelegatingCellRenderer(getDefaultRenderer(Boolean.class)));
		setDefaultRenderer(Icon.class,new DelegatingCellRenderer(getDefaultRenderer(Icon.class)));
		appKey = _appKey;
		// With viewWidth -1, e.g. a lone name column of width 75 gives 100 - 1 - 75 - 5 = 19,
		// which TableColumn clamps up to the 70 minimum.
		adjustColumnWidths(true,-1);
	}

	/**
	 * reset only affects the name column. All other typed columns get their widths set on every
	 * call. Models other than DetailsTableModel are left alone.
	 */
	public void adjustColumnWidths(boolean reset,int viewWidth) {
		if (!(getModel() instanceof DetailsTableModel)) return;
		
		int width = 0;
		FontMetrics fontMetrics = null;
		// If metrics cannot be read, measured columns fall back to fixed widths of 60 or 50.
		try {
			 fontMetrics = getFontMetrics(getFont());
		} catch (Exception e) {}

		for (int counter = 0; counter < getColumnModel().getColumnCount(); counter++) {
			TableColumn col = getColumnModel().getColumn(counter);
			// column types: 1 name, 2 size, 3 date, 4 path, 5 check, 6 thumbnail, 7 status, 8 progress
			switch (((DetailsTableModel) getModel()).getColumnId(col.getModelIndex())) {
				case 1:
					if (reset) {
						col.setMinWidth(70);
						col.setPreferredWidth(100);
					} 
				break;
			case 2:
						col.setMinWidth(60);
						col.setPreferredWidth(((fontMetrics==null)?60:fontMetrics.stringWidth("999,99 bytes")));
				break;
			case 3:
						col.setMinWidth(60);
						col.setPreferredWidth(((fontMetrics==null)?60:fontMetrics.stringWidth(" 22.12.2012")));
				break;
			case 4:
					col.setPreferredWidth(100);
				break;
			case 5:
						col.setPreferredWidth(50);
						col.setMinWidth(50);
						col.setMaxWidth(50);
					
				break;
				case 6:
						col.setPreferredWidth(20);
						col.setMaxWidth(20);
				break;
				case 7:
						col.setPreferredWidth(20);
					break;
				case 8:
					col.setPreferredWidth(((fontMetrics==null)?50:fontMetrics.stringWidth("999,99%")));
					break;					
			}

			// getWidth is the current laid-out width, not the preferred width just set.
			width += col.getWidth();
		}
		for (int counter = 0; counter < getColumnModel().getColumnCount(); counter++) {
			TableColumn col = getColumnModel().getColumn(counter);
			if (((DetailsTableModel) getModel()).getColumnId(col.getModelIndex())==1) {
				// The name column absorbs the slack; e.g. viewWidth 600, summed widths 400 and
				// preferred 100 give 100 + 600 - 400 - 5 = 295.
				col.setPreferredWidth(col.getPreferredWidth()+viewWidth-width-5);
			}
		}
	}
			@Override
			public void updateUI() {
		// Names are reloaded first so refreshHeaders copies the current ones.
		if (getModel() instanceof DetailsTableModel) ((DetailsTableModel) getModel()).loadColumnNames();
				refreshHeaders(this);
				try {
				// appKey is still null while JTable's constructor installs the UI
				if(appKey!=null&&Manager.getInstance(appKey)!=null) Manager.getInstance(appKey).setTableColumnsWidth();
				super.updateUI();
			} catch (Exception e) {
				
			}
			}
			/**
			 * Header values are read by model index, so reordered columns keep their own names; a
			 * null table or header is ignored.
			 */
			public static void refreshHeaders(JTable table)

  	{
  		try {
  			if (table!=null&&table.getTableHeader()!=null) {
  				TableColumn aColumn = null;
					for (int i = 0; i < table.getColumnCount(); i++) {
						aColumn = table.getColumnModel().getColumn(i);
						aColumn.setHeaderValue(table.getModel().getColumnName(aColumn.getModelIndex()));
					}
					table.getTableHeader().repaint();
  			}

  		} catch (Exception e) {

			}
  	}
	  @Override
	  public String getToolTipText(MouseEvent ev) {
		  if ((Manager.getInstance(appKey).getParamBool("Common.DetailsArea.DetailView.ShowToolTips"))) {
		  int rowIndex = rowAtPoint(ev.getPoint());
		  // Outside object mode the view row maps to an id in the file list panel; in object mode
		  // the model returns the row object itself.
		  if (!((DetailsTableModel)getModel()).objectMode) {
			  int rowId = ((DetailsTableModel)getModel()).getRowIndex(rowIndex);
			  if (rowId>=0) {
					UploadListItem file = Manager.getInstance(appKey).getFileListPanel().getItemAt(rowId);
					if (file!=null) {
						String fileInfo = AppUtils.getFileInfo(appKey,file,true);
						if (fileInfo!=null) return "<html>"+fileInfo+"</html>";
					}
			  }
		  } else {
		  	Object anItem = ((DetailsTableModel)getModel()).getRowObject(rowIndex);
		  	String itemInfo=null;
				if (anItem instanceof UploadListItem) {
		  		itemInfo = AppUtils.getFileInfo(appKey,(UploadListItem)anItem,true);
		  	}	
				if (anItem instanceof CachedFile) {
		  		itemInfo = AppUtils.getCachedFileInfo(appKey,(CachedFile)anItem,true);
		  	}	
		  	if (itemInfo!=null)	return "<html>"+itemInfo+"</html>";
		  
		  }
		  
		  }
		  return null;

	  }
	  @Override
	  public Component prepareRenderer(TableCellRenderer renderer, int rowIndex,
        int vColIndex) {
    	Component c = super.prepareRenderer(renderer, rowIndex, vColIndex);
    	JComponent jc = (JComponent)c;
			if (((DetailsTableModel)getModel()).getRowObject(rowIndex) instanceof UploadListItem) {
						// Other UploadListItems get the empty border; rows of other types keep the
						// border super.prepareRenderer set.
						if (((UploadListItem)((DetailsTableModel)getModel()).getRowObject(rowIndex)).getStatus()==1) jc.setBorder(TransferWorker.lineBorder);
						else jc.setBorder(TransferWorker.emptyBorder);
					}
    	return c;
    }	  
	  private static final long serialVersionUID = -444127337216074812L;

}
