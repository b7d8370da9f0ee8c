/*
 * Whenever the details split pane's showing state changes, moves its divider to an end by clicking
 * one of the arrow buttons on the basic UI divider. The Common.DetailsArea.StartupDeviderLocation
 * parameter picks the button: exactly 1.0 clicks the divider's second child, exactly 0.0 its
 * first, and any other value does nothing.
 */
package com.seldator.JavaPowUpload;

import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.JButton;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * Listener on the details JSplitPane, which applies the startup divider location
 * specified in the config, once the pane is shown.
 *
 */
final class SplitPaneStartupListener implements HierarchyListener
{
    // private variables
    private Manager manager;

    /**
     * Constructor.
     *
     * @param manager Reference to Manager class
     */
    SplitPaneStartupListener(Manager manager)
    {
        // Gives access to detailsSplit and the instance id.
        this.manager = manager;
    }

    /* (non-Javadoc)
     * @see java.awt.event.HierarchyListener#hierarchyChanged (java.awt.event.HierarchyEvent)
     */
    public final void hierarchyChanged(HierarchyEvent e)
    {
        // Any failure, such as a UI that is not a BasicSplitPaneUI or divider children that are
        // not JButtons, is swallowed by the catch below and leaves the divider where it is.
        try
        {
            BasicSplitPaneDivider divider;
            BasicSplitPaneUI ui;

            // Hierarchy events also report parent and display changes; only a change of the
            // showing state is acted on, and that fires when the pane is hidden as well as when it
            // is shown.
            if((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) == 0) return;

            // get reference to JSplitPane ui
            ui = (BasicSplitPaneUI) this.manager.detailsSplit.getUI();

            // get reference to JSplitPane divider component
            divider = ui.getDivider();

            // get reference to button on the divider
            JButton button = null;

            // check if we have to do a maximize or minimize
            if (Manager.getInstance(this.manager.id).getParamDouble("Common.DetailsArea.StartupDeviderLocation") == 1.0d)
            {
                button = (JButton) divider.getComponent(1);
            }

            // Both checks use ==, so a value such as 0.999 clicks no button.
            if (Manager.getInstance(this.manager.id).getParamDouble("Common.DetailsArea.StartupDeviderLocation") == 0.0d)
            {
                button = (JButton) divider.getComponent(0);
            }

            // nothing to click, exit method now
            if (button == null) return;

            // click the divider button to move the divider
            button.doClick();
        }
        catch(Exception e2)
        {

        } // ignore errors here
    }
}
