package com.seldator.JavaPowUpload;

import java.awt.Component;
import java.awt.Container;

import javax.swing.Spring;
import javax.swing.SpringLayout;

/**
 * SpringLayout helper that arranges a container's children as a compact grid.
 */
public class LayoutHelper {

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
    public static void makeGrid(Container parent,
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
            System.err.println("The first argument to makeGrid must use SpringLayout.");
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
