/*
 * Keeps a list of ActionDispatcher listeners and sends each event to all of them in registration
 * order. A newly added listener immediately receives event type 1 with no arguments. For
 * LiveConnectBridge listeners, dispatch also reads a result from the instance's fileMonitor, and
 * fireEvent returns the result of the last such listener. The class also carries static
 * SpringLayout helpers that arrange a container's children as a compact grid.
 */
package com.seldator.JavaPowUpload;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Spring;
import javax.swing.SpringLayout;

/**
 * Base class for dispatching events to registered listeners
 */
public class EventSourceBase {

	/**
	 * Appended to by addListener and iterated by fireEvent in insertion order.
	 */
	private List listeners;
	private String instanceId;

	protected EventSourceBase(String instanceId){
		this.instanceId = instanceId;
		this.listeners = new ArrayList();
	}

	protected final synchronized void addListener(ActionDispatcher listener) {
		this.listeners.add(listener);
		this.dispatchEvent(listener, 1, null);
	}

	protected final Object fireEvent(int type, Object[] args){
		ActionDispatcher ad = null;
		Object value = null;
		// Each LiveConnectBridge listener overwrites value, so only the last one's result is
		// returned; with none registered, null is returned.
		for(Iterator i = listeners.iterator(); i.hasNext();){
			ad = (ActionDispatcher) i.next();
			if(ad instanceof LiveConnectBridge){
				value = this.dispatchEvent(ad, type, args);

			}else{
				//just dispatch event and don't wait for return values
				this.dispatchEvent(ad, type, args);
			}
		}
		return value;
	}



	private Object dispatchEvent(ActionDispatcher ad, int type, Object[] args){
		Object ret = null;
		ad.dispatch(type, args);
		// The result is read only when fileMonitor exists; otherwise null is returned.
		if(ad instanceof LiveConnectBridge){
			if(Manager.getInstance(this.instanceId).fileMonitor != null){
				ret = Manager.getInstance(this.instanceId).fileMonitor.getResult();
            }
			if(ret != null){
				DebugLog.log("Fire event return: " + ret.toString());
            }
        }
		return ret;
    }

	/**
	 * Leaves listeners and instanceId unset, unlike the protected constructor.
	 */
	public EventSourceBase() {}

    // Returns the constraints for the component at (row, col).
    private static SpringLayout.Constraints getConstraintsAt(int row,
                                                             int col,
                                                             Container parent,
                                                             int colCount) {
        SpringLayout layout = (SpringLayout) parent.getLayout();
        // Children are taken as added row by row, so cell (row, col) is child row * colCount +
        // col; with 3 columns, (1, 2) is child 5.
        Component c = parent.getComponent(row * colCount + col);

        return layout.getConstraints(c);
    }

    /**
     * Used to create compact grids in a Container that uses a SpringLayout.
     * Offsets and padding are fixed at 6 pixels; the initial position and
     * padding arguments are not used.
     */
    public static void makeCompactGrid(Container parent,
                                        int rows, int cols,
                                        int initialX, int initialY,
                                        int xPad, int yPad) {
        int row, col;
        SpringLayout layout;

        // A parent without SpringLayout gets a message on standard error and its layout is left
        // unchanged.
        try {
            layout = (SpringLayout)parent.getLayout();
        } catch (ClassCastException exc) {
            System.err.println("The first argument to makeCompactGrid must use SpringLayout.");
            return;
        }

        //Align all cells in each column and make them the same width.
        Spring x = Spring.constant(6);
        for (col = 0; col < cols; ++col) {
            // Each column's width spring is the maximum of its cells' widths, and every cell in
            // the column gets that width and the same x. x then advances by the width plus 6, so
            // columns of widths 40 and 60 start at 6 and 52.
            Spring tmpMaxWidthSpring = Spring.constant(0);
            for (row = 0; row < rows; ++row)
                tmpMaxWidthSpring = Spring.max(tmpMaxWidthSpring,
                        getConstraintsAt(row, col, parent, cols).getWidth());
            SpringLayout.Constraints constraints;
            for (row = 0; row < rows; ++row) {
               constraints = getConstraintsAt(row, col, parent, cols);
               constraints.setX(x);
               constraints.setWidth(tmpMaxWidthSpring);
            }
            x = Spring.sum(x, Spring.sum(tmpMaxWidthSpring, Spring.constant(6)));
        }

        //Align all cells in each row and make them the same height.
        Spring y = Spring.constant(6);
        for (row = 0; row < rows; ++row) {
            // Rows are handled the same way, using heights and y.
            Spring tmpMaxHeightSpring = Spring.constant(0);
            for (col = 0; col < cols; ++col)
                tmpMaxHeightSpring = Spring.max(tmpMaxHeightSpring,
                        getConstraintsAt(row, col, parent, cols).getHeight());
            SpringLayout.Constraints constraints;
            for (col = 0; col < cols; ++col) {
                constraints = getConstraintsAt(row, col, parent, cols);
                constraints.setY(y);
                constraints.setHeight(tmpMaxHeightSpring);
            }
            y = Spring.sum(y, Spring.sum(tmpMaxHeightSpring, Spring.constant(6)));
        }

        // Setting the parent's SOUTH and EAST edges to the final y and x sizes the container to
        // the grid plus a trailing 6-pixel margin.
        SpringLayout.Constraints pCons = layout.getConstraints(parent);
        pCons.setConstraint(SpringLayout.SOUTH, y);
        pCons.setConstraint(SpringLayout.EAST, x);
    }
}
