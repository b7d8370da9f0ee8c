/*
 * Builds the horizontal top bar of an upload or download view: a browse button backed by a
 * JFileChooser, plus either a label and path field (download mode) or remove and clear buttons
 * (upload mode), an optional view popup, an optional details toggle and an optional download
 * button taken from the control panel. Every label, icon, size and visibility is read from the
 * Manager bound to the instance name. The constructor builds the popup menu and the buttons, then
 * calls initFileChooser (which calls applyStartDirectory and configureFileChooser) and
 * applyFileFilters, both of which need the path field, the browse button and the chooser to exist
 * first. Button clicks reach actionPerformed, which branches on action command strings. BROWSE
 * opens the chooser, stores the last path, then either sets the target path or adds the chosen
 * files; the other commands edit the file list, move the details divider or show the popup.
 */
package com.seldator.JavaPowUpload;

import com.seldator.JavaPowUpload.utils.ReflectionUtils;
import com.seldator.JavaPowUpload.utils.TextUpdatable;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.security.AccessControlException;
import java.security.AccessController;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Registers itself as the listener of each button it creates, so all clicks are dispatched by
 * action command in actionPerformed; TextUpdatable lets single labels be swapped at runtime
 * through updateText.
 */
public class FileChooserPanel extends JPanel implements TextUpdatable, ActionListener {
  private static final long serialVersionUID = 3257848792169590841L;

  /**
   * A file chooser that is displayed in a modal dialog.
   */
  protected JFileChooser browseDialog;
  /**
   * The label shown in front of the path field.
   */
  protected JLabel browseLabel;
  /**
   * The button opening the file chooser dialog.
   */
  protected AutoSizeButton browseButton;
  /**
   * The button removing the selected files from the list of files.
   */
  protected AutoSizeButton removeButton;
  /**
   * The button removing all files from the list of files.
   */
  protected AutoSizeButton clearButton;
  /**
   * The download button taken from the progress area.
   */
  protected AutoSizeButton downloadButton;
  /**
   * The button showing or hiding the details area.
   */
  protected JToggleButton detailsButton;
  /**
   * The button showing a popup with list/thumbnail filemanager-like view options.
   */
  protected AutoSizeButton viewButton;
  /**
   * Between the browse button and the browse label, this one displays the currently selected
   * directory.
   */
  protected JTextField pathField;
  /**
   * The "file type" filter that was applied to the chooser.
   */
  protected FileExtensionFilter fileFilter;


  /**
   * Creates a new header panel.
   *
   * @param instanceName The upload instance this panel is bound to.
   */
  protected FileChooserPanel(String instanceName) {
    // manager has to be set before anything else, because buildPopupMenu and every parameter
    // lookup below read it, and buildPopupMenu also uses instanceName.
    this.instanceName = instanceName;
    manager = Manager.getInstance(instanceName);

    Insets insets;

    buildPopupMenu();

    setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    // One shared 2-pixel margin, applied to every button this panel creates.
    insets = new Insets(2, 2, 2, 2);

    // A Swing component has only one parent, so adding this button to this panel further down
    // moves it out of the container that held it before.
    downloadButton = manager.getControlPanel().getDownloadButton();


    if (manager.getParamBool("Common.TopArea.FileViewButton.Visible")) {
      viewButton = new AutoSizeButton(instanceName,
          manager.getParam(
              "Common.TopArea.FileViewButton.Label"),
          manager.getIconParam(
              "Common.TopArea.FileViewButton.Icon"));


      viewButton.setHorizontalAlignment(AbstractButton.CENTER);
      viewButton.setToolTipText(
          manager.getParam("Common.TopArea.FileViewButton.ToolTip"));
      viewButton.setActionCommand("POPUP");
      viewButton.addActionListener(this);
      viewButton.setMargin(insets);

      // The configured width is raised to the measured text width when the text is wider. Example:
      // a configured 80x25 with text measuring 95 pixels becomes 95x25. Only the string is
      // measured, not the icon or margins. When no size is configured, dim is null and the button
      // falls back to its computed size.
      Dimension dim = manager.getSizeParam("Common.TopArea.FileViewButton");
      int buttonTextSize = (viewButton.getFontMetrics(viewButton.getFont())
          .stringWidth(viewButton.getText()));
      if (dim != null && buttonTextSize > dim.getWidth()) {
        dim.width = buttonTextSize;
      }
      viewButton.setPreferredSize(dim);
      viewButton.setMaximumSize(dim);
    }
    if (manager.getParamBool("Common.TopArea.DisplayDetailsButton.Visible")
        && manager.getParamBool("Common.DetailsArea.Visible")) {
      detailsButton = new JToggleButton(
          manager.getParam(
              "Common.TopArea.DisplayDetailsButton.Label"),
          manager.getIconParam(
              "Common.TopArea.DisplayDetailsButton.Icon"));


      detailsButton.setHorizontalAlignment(AbstractButton.CENTER);
      detailsButton.setToolTipText(manager.getParam(
          "Common.TopArea.DisplayDetailsButton.ToolTip"));
      detailsButton.setActionCommand("SHOW");
      detailsButton.addActionListener(this);
      detailsButton.setMargin(insets);

      Dimension dim = manager.getSizeParam("Common.TopArea.DisplayDetailsButton");
      int buttonTextSize = (detailsButton.getFontMetrics(detailsButton.getFont())
          .stringWidth(detailsButton.getText()));
      if (dim != null && buttonTextSize > dim.getWidth()) {
        dim.width = buttonTextSize;
      }
      detailsButton.setPreferredSize(dim);
      detailsButton.setMaximumSize(dim);

      // set the action command to "HIDE" if the divider sits at the far edge of the split pane
      if (manager.getDetailsSplit() != null
          && (
          manager.getDetailsSplit().getDividerLocation()
              + manager.getDetailsSplit().getDividerSize())
              >= manager.getDetailsSplit().getWidth()) {
        detailsButton.setActionCommand("HIDE");
        detailsButton.setSelected(true);
      } else {
        if (manager.getDetailsSplit() != null) {
          detailsButton.setActionCommand("SHOW");
          detailsButton.setSelected(false);
        }
      }
    }
    browseLabel = new JLabel(
        manager.getParam(
            "Download.TopArea.BrowseLabel.Label"));


    pathField = new JTextField();
    // The field starts with a width of 100; its final preferred and maximum sizes are replaced
    // near the end of the constructor, once the row height is known.
    pathField.getDocument().addDocumentListener(new TextFieldChangeListener(this));
    pathField.setEditable(true);
    pathField.setAlignmentY(0.5f);
    pathField.setMaximumSize(new Dimension(1000, 100));
    pathField.setMinimumSize(new Dimension(100, 10));
    pathField.setPreferredSize(new Dimension(100, 20));


    // The leading space adds to the 5-pixel icon gap, widening the space between the icon and the
    // label. updateUI sets the label without this space.
    browseButton = new AutoSizeButton(instanceName,
        " " + manager.getParam(
            "Common.TopArea.BrowseButton.Label"), getBrowseIcon());
    browseButton.setIconTextGap(5);
    browseButton.setMargin(insets);

    Dimension dim = manager.getSizeParam("Common.TopArea.BrowseButton");
    int buttonTextSize = (browseButton.getFontMetrics(browseButton.getFont())
        .stringWidth(browseButton.getText()));
    if (dim != null && buttonTextSize > dim.getWidth()) {
      dim.width = buttonTextSize;
    }
    browseButton.setPreferredSize(dim);
    browseButton.setMaximumSize(dim);


    // The remove and clear buttons exist only in upload mode. In download mode they stay null,
    // which is why updateUI checks them before use.
    if (manager.getParamBool("Common.UploadMode")) {
      removeButton = new AutoSizeButton(instanceName,
          " " + manager.getParam("Upload.TopArea.RemoveButton.Label"),
          manager.getIconParam(
              "Upload.TopArea.RemoveButton.Icon"));
      clearButton = new AutoSizeButton(instanceName,
          " " + manager.getParam("Upload.TopArea.ClearButton.Label"),
          manager.getIconParam(
              "Upload.TopArea.ClearButton.Icon"));

      // The remove button starts disabled; nothing in this class enables it.
      removeButton.setEnabled(false);
      removeButton.setToolTipText(
          manager.getParam("Upload.TopArea.RemoveButton.ToolTip"));
      clearButton.setToolTipText(
          manager.getParam("Upload.TopArea.ClearButton.ToolTip"));

      removeButton.setIconTextGap(5);
      clearButton.setIconTextGap(5);

      Dimension dim2 = manager.getSizeParam("Upload.TopArea.RemoveButton");

      int buttonTextSize2 = (removeButton.getFontMetrics(removeButton.getFont())
          .stringWidth(removeButton.getText()));
      if (dim2 != null && buttonTextSize2 > dim2.getWidth()) {
        dim2.width = buttonTextSize2;
      }
      removeButton.setPreferredSize(dim2);
      removeButton.setMaximumSize(dim2);

      dim2 = manager.getSizeParam("Upload.TopArea.ClearButton");
      buttonTextSize2 = (clearButton.getFontMetrics(clearButton.getFont())
          .stringWidth(clearButton.getText()));
      if (dim2 != null && buttonTextSize2 > dim2.getWidth()) {
        dim2.width = buttonTextSize2;
      }
      clearButton.setPreferredSize(dim2);
      clearButton.setMaximumSize(dim2);

      browseButton.setToolTipText(
          manager.getParam("Upload.TopArea.BrowseButton.ToolTip"));

      clearButton.setMargin(insets);
      removeButton.setMargin(insets);
    }

    // Order matters here. initFileChooser writes pathField and copies browseButton's font, so both
    // must already exist. applyFileFilters works on browseDialog, so it must follow
    // initFileChooser.
    initFileChooser();
    applyFileFilters();

    // In download mode the row starts with the label, the editable path field and a 5-pixel gap
    // before the browse button.
    if (!manager.getParamBool("Common.UploadMode")) {
      browseButton.setToolTipText(
          manager.getParam("Download.TopArea.BrowseButton.ToolTip"));
      add(browseLabel);
      add(pathField);
      add(Box.createHorizontalStrut(5));

    }

    // In upload window mode, a fixed 120x30 size replaces the configured or text-derived browse
    // button size.
    if (manager.getParamBool("Common.UploadMode")
        && manager.getParamBool("Common.WindowMode")) {
      browseButton.setPreferredSize(new Dimension(120, 30));
    }
    add(browseButton);
    browseButton.setActionCommand("BROWSE");


    // Download-mode tail: the optional download button, then the view and details buttons, each
    // added only if it was created.
    if (!manager.getParamBool("Common.UploadMode")) {
      if (manager.getParamBool("Common.ProgressArea.DownloadButton.PlaceOnTopArea")) {
        add(Box.createHorizontalStrut(5));
        add(downloadButton);
      }
      add(Box.createHorizontalStrut(5));
      if (viewButton != null) {
        add(viewButton);
        add(Box.createVerticalGlue());
      }


      if (detailsButton != null) {
        add(detailsButton);
      }

      add(Box.createVerticalStrut(5));

    }
    // Upload-mode tail, in order: the optional download button, view, details, remove and clear.
    // remove and clear are non-null here because they were created under the same mode check.
    if (manager.getParamBool("Common.UploadMode")) {
      if (manager.getParamBool("Common.ProgressArea.DownloadButton.PlaceOnTopArea")) {
        add(Box.createHorizontalStrut(5));
        add(downloadButton);
      }

      add(Box.createVerticalStrut(5));
      if (viewButton != null) {

        add(viewButton);

        add(Box.createHorizontalStrut(5));
      }

      if (detailsButton != null) {
        add(detailsButton);
      }

      add(Box.createVerticalStrut(5));

      removeButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
      if (manager.getParamBool("Upload.TopArea.RemoveButton.Visible")) {
        add(removeButton);
      }

      // The visible state of the remove button is finally decided by the setVisible call further
      // down, which follows the RemoveButton.Visible parameter.
      if (manager.getParamBool("Common.WindowMode")) {
        removeButton.setVisible(false);
      }

      add(Box.createHorizontalStrut(5));


      clearButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
      if (manager.getParamBool("Upload.TopArea.ClearButton.Visible")) {
        add(clearButton);
      }
      removeButton.setActionCommand("REMOVE");
      clearButton.setActionCommand("CLEAR");
      removeButton.addActionListener(this);
      clearButton.addActionListener(this);
      removeButton.setVisible(
          manager.getParamBool("Upload.TopArea.RemoveButton.Visible"));
      clearButton.setVisible(
          manager.getParamBool("Upload.TopArea.ClearButton.Visible"));
    }
    // The browse listener is attached last. When the button is hidden by the parameter, the
    // chooser can still be opened by calling actionPerformed with a null event.
    browseButton.addActionListener(this);
    browseButton.setVisible(
        manager.getParamBool("Common.TopArea.BrowseButton.Visible"));

    setMinimumSize(new Dimension(100, 20));

    // The row height starts at 25 and takes the largest configured button height. Example: browse
    // 30, remove 0, clear 28, details 22 gives 30. A top-placed total progress bar of 35 would
    // raise it to 35.
    int height = 25;
    height = (manager.getParamLong("Common.TopArea.BrowseButton.Height")
        > height)
        ? (int) manager.getParamLong("Common.TopArea.BrowseButton.Height")
        : height;
    height = (manager.getParamLong("Upload.TopArea.RemoveButton.Height")
        > height)
        ? (int) manager.getParamLong("Upload.TopArea.RemoveButton.Height")
        : height;
    height = (manager.getParamLong("Upload.TopArea.ClearButton.Height")
        > height)
        ? (int) manager.getParamLong("Upload.TopArea.ClearButton.Height")
        : height;
    height = (manager
        .getParamLong("Common.TopArea.DisplayDetailsButton.Height") > height)
        ? (int) manager
        .getParamLong("Common.TopArea.DisplayDetailsButton.Height")
        : height;

    if (manager.getParamBool("Common.ProgressArea.TotalProgress.Visible")
        && manager.getParamBool(
        "Common.ProgressArea.TotalProgress.PlaceOnTopArea")) {
      if (manager.getParamLong("Common.ProgressArea.TotalProgress.Height")
          > height) {
        height = (int)
            manager.getParamLong("Common.ProgressArea.TotalProgress.Height");
      }

    }

    // With a height of 30, the path field gets a preferred size of 100x26 and a maximum of 100x30,
    // replacing the widths set at creation. The panel then gets 30+4=34.
    pathField.setPreferredSize(new Dimension(100, height - 4));
    pathField.setMaximumSize(new Dimension(100, height));

    height += 4;

    // The 10000-pixel width lets the enclosing layout stretch the bar horizontally, while the
    // preferred and maximum heights together hold it to one row height.
    setPreferredSize(new Dimension(10000, height));
    setMaximumSize(new Dimension(10000, height));

  }

  /**
   * Returns the file browse button.
   *
   * @return The file browse button of this panel.
   */
  public AutoSizeButton getBrowseButton() {
    return browseButton;
  }

  /**
   * Returns the clear button.
   *
   * @return The clear button.
   */
  public Component getClearButton() {
    // Returns null in download mode, where the clear button is never created.
    return clearButton;
  }

  /**
   * Returns the "remove file" button.
   *
   * @return The "remove file" button.
   */
  public Component getRemoveButton() {
    // Returns null in download mode, where the remove button is never created.
    return removeButton;
  }

  /**
   * Returns the "List/Thumbnails" view button.
   *
   * @return The view button.
   */
  public AutoSizeButton getViewButton() {
    // Returns null when Common.TopArea.FileViewButton.Visible is false.
    return viewButton;
  }

  /**
   * Returns the header label shown in front of the path field.
   *
   * @return The header label.
   */
  public JLabel getTitleComponent() {
    return browseLabel;
  }

  /**
   * Created by buildPopupMenu during construction; calling buildPopupMenu again replaces it with a
   * fresh menu.
   */
  private JPopupMenu popupMenu;
  Manager manager;
  String instanceName;


  /**
   * Returns the popup menu displayed when the user clicks the View File button.
   *
   * @return The popup menu.
   */
  public JPopupMenu getPopupMenu() {
    return popupMenu;
  }

  /**
   * Builds the popup menu displayed when the user clicks the View File button.
   */
  public void buildPopupMenu() {
    // All items share one ActionHandler, and each gets a distinct component name (viewtree,
    // viewtable, viewthumbnails) besides its label and icon. If none of the three Visible
    // parameters is true, the menu stays empty.
    JMenuItem item = null;
    popupMenu = new JPopupMenu();
    ActionHandler handler = new ActionHandler(instanceName);

    if (manager.getParamBool("Common.PopupMenu.View.Tree.Visible")) {
      item = new JMenuItem(manager.getParam("Common.PopupMenu.View.Tree"),
          manager
              .getIconParam("Common.PopupMenu.View.Tree.Icon"));

      item.addActionListener(handler);
      item.setEnabled(true);
      item.setName("viewtree");
      popupMenu.add(item);
    }
    if (manager.getParamBool("Common.PopupMenu.View.Table.Visible")) {

      item = new JMenuItem(manager.getParam("Common.PopupMenu.View.Table"),
          manager
              .getIconParam("Common.PopupMenu.View.Table.Icon"));
      item.addActionListener(handler);
      item.setEnabled(true);
      item.setName("viewtable");
      popupMenu.add(item);
    }
    if (manager.getParamBool("Common.PopupMenu.View.Thumbnails.Visible")) {

      item = new JMenuItem(manager.getParam("Common.PopupMenu.View.Thumbnails"),
          manager
              .getIconParam("Common.PopupMenu.View.Thumbnails.Icon"));
      item.addActionListener(handler);
      item.setEnabled(true);
      item.setName("viewthumbnails");
      popupMenu.add(item);

    }
  }

  /**
   * Refreshes the button labels and tool tips from the parameters.
   */
  @Override
  public void updateUI() {
    // JPanel's own constructor calls updateUI before this class's constructor has run. At that
    // point every button and manager are still null, so the null checks also keep manager from
    // being dereferenced then.
    if (clearButton != null) {
      clearButton.setToolTipText(
          manager.getParam(
              "Upload.TopArea.ClearButton.ToolTip"));
      clearButton.setText(
          manager.getParam("Upload.TopArea.ClearButton.Label"));
    }
    if (removeButton != null) {
      removeButton.setToolTipText(
          manager.getParam(
              "Upload.TopArea.RemoveButton.ToolTip"));
      removeButton.setText(
          manager.getParam("Upload.TopArea.RemoveButton.Label"));
    }
    if (browseButton != null) {
      if (!manager.getParamBool("Common.UploadMode")) {
        browseButton.setToolTipText(
            manager.getParam(
                "Download.TopArea.BrowseButton.ToolTip"));
      } else {
        browseButton.setToolTipText(
            manager.getParam(
                "Upload.TopArea.BrowseButton.ToolTip"));
      }
      browseButton.setText(
          manager.getParam("Common.TopArea.BrowseButton.Label"));
    }
    if (detailsButton != null) {
      detailsButton.setText(
          manager.getParam("Common.TopArea.DisplayDetailsButton.Label"));
      detailsButton.setToolTipText(
          manager.getParam("Common.TopArea.DisplayDetailsButton.ToolTip"));
    }
    if (viewButton != null) {
      viewButton.setText(
          manager.getParam("Common.TopArea.FileViewButton.Label"));
      viewButton.setToolTipText(
          manager.getParam("Common.TopArea.FileViewButton.ToolTip"));
    }
    // Lets the panel reinstall its own look-and-feel delegate after the texts are refreshed.
    super.updateUI();
  }


  /**
   * Returns the details button used to show or hide the details area.
   *
   * @return The details button.
   */
  protected JToggleButton getDetailsButton() {
    return detailsButton;
  }


  /**
   * Returns the icon used by the browse button.
   *
   * @return The browse icon.
   */
  protected ImageIcon getBrowseIcon() {
    // Download and upload modes use separate icon parameters for the same button.
    if (!manager.getParamBool("Common.UploadMode")) {
      return manager.getIconParam("Download.TopArea." +
          "BrowseButton.Icon");
    } else {
      return manager.getIconParam("Upload.TopArea." +
          "BrowseButton.Icon");
    }
  }

  /**
   * Applies the given parameter key-value pair to the JFileChooser UI.
   *
   * @param key The parameter name.
   */
  protected void applyDialogText(String key) {
    // Copies Common.BrowseDialog.<key> into the global UIManager default FileChooser.<key>, but
    // only when the parameter has a value. Example: openButtonText goes from
    // Common.BrowseDialog.openButtonText to FileChooser.openButtonText. Empty parameters leave the
    // look-and-feel default in place. Because UIManager is global, these strings also apply to
    // file choosers created later.
    if (manager.getParam("Common." + "BrowseDialog." + key) != null
        && !manager.getParam("Common." + "BrowseDialog." + key).equals(
        AppUtils.EMPTY)) {
      UIManager.put("FileChooser." + key, manager.getParam("Common." + "BrowseDialog." + key));
    }
  }

  /**
   * Applies all dialog text related parameters.
   */
  protected void applyDialogTexts() {
    // Each call maps one look-and-feel string key; the list covers the title, labels, buttons,
    // tool tips and column headers of the chooser.
    applyDialogText("openDialogTitleText");
    applyDialogText("lookInLabelText");
    applyDialogText("openButtonText");
    applyDialogText("cancelButtonText");

    applyDialogText("fileNameLabelText");
    applyDialogText("filesOfTypeLabelText");
    applyDialogText("openButtonToolTipText");
    applyDialogText("cancelButtonToolTipText");

    applyDialogText("fileNameHeaderText");
    applyDialogText("upFolderToolTipText");
    applyDialogText("homeFolderToolTipText");
    applyDialogText("newFolderToolTipText");
    applyDialogText("listViewButtonToolTipText");
    applyDialogText("newFolderButtonText");
    applyDialogText("renameFileButtonText");
    applyDialogText("deleteFileButtonText");
    applyDialogText("filterLabelText");

    applyDialogText("detailsViewButtonToolTipText");
    applyDialogText("fileSizeHeaderText");
    applyDialogText("fileDateHeaderText");
  }


  /**
   * Instantiates and prepares the file chooser. This includes setting the current dir
   * from a configured default path, applying the file selection mode and the preview panel.
   */
  protected void initFileChooser() {
    AbstractButton detailsViewButton = null;
    try {
      browseDialog = new ModalFileChooser();

      // Asks ReflectionUtils for a button inside the chooser whose Icon matches the look-and-feel
      // details-view icon, then clicks it to switch views. When nothing is returned, the chooser
      // keeps its default view.
      if (manager.getParamBool("Upload.BrowseDialog.DetailsViewByDefault")) {

        detailsViewButton = (AbstractButton) ReflectionUtils.findChild
            (AbstractButton.class, browseDialog, "Icon", UIManager
                .getIcon("FileChooser.detailsViewIcon"));

        if (detailsViewButton != null) {
          detailsViewButton.doClick();
        }
      }


      // Only the return value of applyStartDirectory(null) is used here: false means a last path
      // was stored. When, in addition, download mode asks for the destination only once, the
      // current directory is preselected. That way a later approve returns a folder, not nothing.
      if (!applyStartDirectory((File) null) && manager.getParamBool("Download.AutoStart.AskDestOnlyOnce")
          && !manager.getParamBool("Common.UploadMode")) {
        // A selected file is set here so that approving the dialog without picking anything still
        // yields this directory.
        browseDialog.setSelectedFile(browseDialog.getCurrentDirectory());
      }


      configureFileChooser();
    } catch (AccessControlException ex) {

      // Reached when chooser setup is denied by the security manager. browseDialog may then be
      // null, in which case the block below is skipped. The no-permissions page is opened only
      // when its parameter is non-empty.
      System.err.println("Could not initialize FileChooser" +
          manager.getParam("ErrorMessage.AppletNotSigned"));

      if (!manager.getParam("Common.NoPermissionsUrl").equals(AppUtils.EMPTY)
          && manager.getParam("Common.NoPermissionsUrl").length() > 0) {
        manager.showDocument(
            manager.getParam("Common.NoPermissionsUrl"));
      }
    }

    if (browseDialog != null) {
      // The dialog strings are written to UIManager first, and the component tree UI is then
      // rebuilt so that this already-created chooser picks them up.
      applyDialogTexts();
      SwingUtilities.updateComponentTreeUI(browseDialog);


      Logger.log("Set edt1 to " + browseDialog.getCurrentDirectory().getAbsolutePath());

      if (manager.getParamBool("Common.UploadMode")) {
        browseDialog.setDialogTitle(
            manager.getParam("Upload.TopArea.BrowseDialog.Title"));
      } else {
        browseDialog.setDialogTitle(
            manager.getParam("Download.TopArea.BrowseDialog.Title"));
      }
      // The path field and the targetPath parameter both mirror the chooser's current directory,
      // whatever applyStartDirectory chose.
      pathField.setText(
          browseDialog.getCurrentDirectory().getAbsolutePath());
      browseDialog.setFont(browseButton.getFont());
      manager.setParam("targetPath", pathField.getText());
    }
  }

  /**
   * Applies additional preview dialogs, the file selection mode and the allow-multiple selection setting.
   */
  public void configureFileChooser() {
    try {
      // Reads Upload.FileFilter.SelectionMode or Download.FileFilter.SelectionMode, ignoring case:
      // FILES gives files only, DIRS gives directories only, and any other value keeps files and
      // directories.
      String filterPath = (manager.getParamBool("Common.UploadMode"))
          ? "Upload" : "Download";
      filterPath = filterPath + ".FileFilter.SelectionMode";

      browseDialog.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

      if (manager.getParam(filterPath).equalsIgnoreCase("FILES")) {
        browseDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
      }
      if (manager.getParam(filterPath).equalsIgnoreCase("DIRS")) {
        browseDialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      }

      if (manager.getParamBool("Common.UploadMode")) {
        if (manager.getParamBool("Upload.BrowseDialog.ImagePreview.Visible")) {

          browseDialog.setAccessory(new ImagePreview(browseDialog, instanceName));
        }

        // In upload mode, multi-selection is off when MaxFileCount is 1 or MultipleSelection is
        // false. A non-numeric MaxFileCount throws here; the catch below only prints it, and the
        // selection mode keeps its previous value.
        if (Integer.parseInt((manager.getParam("Upload.FileFilter.MaxFileCount"))) == 1
            || !manager.getParamBool("Upload.FileFilter.MultipleSelection")) {
          browseDialog.setMultiSelectionEnabled(false);
        } else {
          browseDialog.setMultiSelectionEnabled(true);
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }


  /**
   * This method determines where the FileChooser dialog should be initially opened.
   * It applies the following rules:
   * <p/>
   * 1. If a folder is given, it is taken as start folder for the chooser dialog.
   * 2. Otherwise the last selected path is taken, unless a configured "default-save-path"
   * (download mode) or "default-open-path" (upload mode) is set, which then takes precedence.
   *
   * @param directory If the user preselected a folder, it can be passed into this method.
   * @return True, when neither a folder was given nor a last selected path was stored;
   * false otherwise or on error.
   */
  public boolean applyStartDirectory(File directory) {
    // Precedence from lowest to highest: the stored LastPath, then the configured default path for
    // the current mode, then an explicit directory. The return value reflects only the first and
    // last of these. Example: no directory given, LastPath stored and a default path set gives the
    // default path as start folder, and false.
    File startDir = null;
    boolean ret = true;
    try {
      if (directory == null) {

        if (manager.getMessages().getStored("LastPath") != null
            && manager.getMessages().getStored(("LastPath"))
            != AppUtils.EMPTY) {
          startDir = new File(
              Manager.getInstance(
                  instanceName)

                  .getMessages().getStored(("LastPath"))
          );


          // A stored path naming an existing file is replaced by its folder. A path that does not
          // exist is not a file, so it is kept as is.
          if (startDir.isFile()) {
            startDir = startDir.getParentFile();
          }
          ret = false;
        }

        String defaultSavePath = manager.getParam(
            "Download.DefaultSavePath");
        // In download mode, a non-empty Download.DefaultSavePath replaces the stored last path
        // after AppUtils.resolvePath processes it.
        if (!manager.getParamBool("Common.UploadMode")
            && defaultSavePath != AppUtils.EMPTY
            && defaultSavePath != null
            && defaultSavePath.length() > 0
            && !defaultSavePath.equalsIgnoreCase("")
            ) {
          Logger.log("path from Download.DefaultSavePath" + defaultSavePath);
          startDir = new File(
              AppUtils.resolvePath(defaultSavePath));
        }

        if (manager.getParamBool("Common.UploadMode")
            && manager.getParam(
            "Upload.BrowseDialog.DefaultPath") != AppUtils.EMPTY
            && manager.getParam(
            "Upload.BrowseDialog.DefaultPath") != null
            && !manager.getParam(
            "Upload.BrowseDialog.DefaultPath").equalsIgnoreCase("")
            ) {
          startDir = new File(
              AppUtils.resolvePath(
                  manager.getParam(
                      "Upload.BrowseDialog.DefaultPath")));
        }


        // When no start folder was found, the chooser keeps its current directory.
        if (startDir != null) {
          Logger.log("Set jfc path to " + startDir.getAbsolutePath());
          browseDialog.setCurrentDirectory(startDir);
        } else {
          Logger.log("Set default path: path is null");
        }
      } else {


        Logger.log("Set jfc path to " + directory.getAbsolutePath());
        browseDialog.setCurrentDirectory(directory);
        ret = false;
      }
      // The path field is synced on both branches. If an exception is thrown first, false is
      // returned and the field keeps its old text.
      pathField.setText(
          browseDialog.getCurrentDirectory().getAbsolutePath());
      return ret;
    } catch (Exception ex) {
      Logger.log("can't set default save path " + ex.getMessage());
      return false;
    }
  }

  /**
   * Called, when the user clicks the file browse button to launch a file chooser or
   * when the header panel "Clear" or "Remove" buttons are clicked.
   *
   * @param event The event that triggered the call.
   */
  public void actionPerformed(ActionEvent event) {
    int dialogOption = 0;
    AbstractButton b = null;
    String command = "";
    // A null event is handled as BROWSE, which lets code open the chooser without a click. b then
    // stays null, which is why POPUP needs a real event.
    if (event != null) {
      b = (AbstractButton) event.getSource();
      command = b.getActionCommand();
    }

    if (command.equalsIgnoreCase("BROWSE")
        || (event == null)) {


      if (browseDialog == null) {
        return;
      }

      // Preselects the current directory when nothing is selected, so that approving right away
      // returns that folder instead of null.
      if ((manager.getHeaderPanel().browseDialog.getSelectedFile() == null)) {
        browseDialog.setSelectedFile(browseDialog.getCurrentDirectory());
      }

      // Window decoration is turned off while the chooser is open and turned back on after every
      // outcome of this branch. The dialog itself is shown inside BrowseDialogAction under
      // doPrivileged, and its result is unboxed as the option.
      JDialog.setDefaultLookAndFeelDecorated(false);
      dialogOption = (Integer) AccessController.doPrivileged(new BrowseDialogAction(this));

      if (dialogOption == JFileChooser.APPROVE_OPTION) {
        manager.tryRequestFocus();

        File selection = browseDialog.getSelectedFile();
        // Download mode needs a folder. A chosen file is replaced by its parent, and on macOS so
        // is a name that does not exist. Example: picking an existing file inside folder X makes X
        // the selection.
        if (!manager.getParamBool("Common.UploadMode") && ((AppUtils.isMacOs() && !selection.exists()) || selection.isFile())) {
          Logger.log("condition for mac is valid: ");
          selection = selection.getParentFile();
        }
        Logger.log("jfc.getSelectedFile(): " + browseDialog.getSelectedFile() + " selected: " + selection);

        // LastPath always stores a folder when the selection is an existing file with a parent;
        // otherwise the selection path is stored unchanged. applyStartDirectory reads this value
        // on the next setup.
        if (selection.isFile() && selection.getParentFile() != null) {
          manager.getMessages().putStored("LastPath",
              selection.getParentFile().getPath());
        } else {
          manager.getMessages().putStored(
              "LastPath", selection.getPath());
        }


        try {
          // Writing the last path to local storage is best effort; a failure is only logged.
          AccessController.doPrivileged(new LastPathSaver2(this));
        } catch (Exception ex) {
          Logger.log("Could not save last selected path to local file.");
        }

        // Download mode records the folder as targetPath through the path field. Upload mode hands
        // the selection to AddFilesAction under doPrivileged.
        if (!manager.getParamBool("Common.UploadMode")) {
          pathField.setText(selection.getPath());
          manager.setParam("targetPath", pathField.getText());
        } else {

          try {
            AccessController.doPrivileged(new AddFilesAction(this, selection));
          } catch (Exception ex) {
            Logger.log("Exception while adding files.");
          }
        }
      } else {
        // On cancel or error, event 34 carries the unchanged path text. Event 35 carries the
        // dialog option for every outcome.
        manager.getEventDispatcher().fireEvent(34, new Object[]{pathField.getText()});
      }
      manager.getEventDispatcher().fireEvent(35, new Object[]{dialogOption});
      JDialog.setDefaultLookAndFeelDecorated(true);
    }
    if (command.equalsIgnoreCase("REMOVE")) {
      manager.getFileListPanel().removeSelected(true);
    }
    if (command.equalsIgnoreCase("CLEAR")) {
      manager.getFileListPanel().clearItems();
    }
    // The command is set to HIDE in every case. When the divider sits at the far edge, it moves to
    // the middle and the button is selected. Otherwise it is set to position 10000, so that a
    // later click finds it at the edge and opens it again.
    if (command.equalsIgnoreCase("SHOW")
        || command.equalsIgnoreCase("HIDE")) {
      if (detailsButton != null) {
        detailsButton.setActionCommand("HIDE");
      }
      if (manager.getDetailsSplit() != null
          &&
          (manager.getDetailsSplit().getDividerLocation()
              + manager.getDetailsSplit().getDividerSize()) >= manager.getDetailsSplit().getWidth()) {
        manager.getDetailsSplit().setDividerLocation(0.5);
        detailsButton.setSelected(true);
      } else {
        if (manager.getDetailsSplit() != null) {
          manager.getDetailsSplit().setDividerLocation(10000);
          detailsButton.setSelected(false);
        }
      }
    }
    // When a mouse listener exists, it is cast to PopupPlacement and tagged with bottom when tab 1
    // is active, otherwise top. The menu then opens at the top-left corner of the clicked button.
    if (command.equalsIgnoreCase("POPUP")) {
      if (manager.getMouseListener() != null) {
        ((PopupPlacement) manager.getMouseListener()).areaName = (
            (manager.getActiveTabIndex() == 1)
                ? "bottom" : "top");
      }
      popupMenu.show(b, 0, 0);
    }
  }

  /**
   * Returns the contents of the path text field as file.
   *
   * @return The selected file.
   */
  protected File getSelectedPath() {
    // Wraps whatever text is in the field, whether it came from the chooser or was typed by the
    // user; it is not checked for existence.
    return new File(pathField.getText());
  }

  /**
   * Applies the file type filter to the browse dialog.
   */
  protected void applyFileFilters() {
    // Runs only in upload mode, only with a chooser, and only when at least one of Types,
    // FileNamePattern or IgnoreTypes is non-empty.
    if (manager.getParam(
        "Common.UploadMode").equalsIgnoreCase("true")) {
      if (browseDialog != null) {
        if ((manager.getParam("Upload.FileFilter.Types")
            != null && !manager.getParam("Upload.FileFilter.Types").equals(""))
            ||
            (manager.getParam("Upload.FileFilter.FileNamePattern")
                != null && !manager.getParam("Upload.FileFilter.FileNamePattern").equals(""))
            ||
            (manager.getParam("Upload.FileFilter.IgnoreTypes")
                != null && !manager.getParam("Upload.FileFilter.IgnoreTypes").equals(""))
            ) {
          // Types is split on commas. Example: jpg,png gives two entries. An empty Types splits
          // into one empty string, which is replaced by a single *.
          String[] extensions = manager.getParam("Upload.FileFilter.Types").split(",");
          if (extensions == null || (extensions != null && (extensions.length == 0 || (extensions.length == 1 && extensions[0].equals("")))
              )) {
            extensions = new String[1];
            extensions[0] = "*";
          }

          if (manager.getParam("Upload.FileFilter.Types") == null
              || manager.getParam("Upload.FileFilter.Types").equals("")) {
            extensions = new String[1];
            extensions[0] = "*";
          }

          String desc = manager.getParam(
              "Upload.FileFilter.Description");

          // A missing or non-numeric MaxFileSize becomes -1, meaning no limit text. A positive
          // value appends the FileSizeLimit text, with #MAXFILESIZE# replaced by
          // AppUtils.formatSize of the byte count.
          long maxFileSize = -1;
          try {
            maxFileSize = Long.parseLong(manager.getParam("Upload.FileFilter.MaxFileSize"));
          } catch (NumberFormatException ex) {
            maxFileSize = -1;
          }
          if (maxFileSize > 0) {
            desc += AppUtils.replace(
                manager.getParam(
                    "Upload.FileFilter.Description.FileSizeLimit"), "#MAXFILESIZE#",
                AppUtils.formatSize(instanceName, maxFileSize));
          }


          // The accept-all entry is dropped, and the currently active filter is removed before the
          // custom filter is installed and selected.
          browseDialog.setAcceptAllFileFilterUsed(false);

          String fileNamePattern = manager.getParam(
              "Upload.FileFilter.FileNamePattern");

          // Empty pattern and ignore-type parameters are passed to FileExtensionFilter as null
          // instead of an empty string.
          if (manager.getParam(
              "Upload.FileFilter.FileNamePattern").equals("")) {
            fileNamePattern = null;
          }
          String ignoreTypes = manager.getParam(
              "Upload.FileFilter.IgnoreTypes"
          );
          if (ignoreTypes.equals("")) {
            ignoreTypes = null;
          }

          fileFilter =
              new FileExtensionFilter(instanceName, extensions,
                  desc, maxFileSize,
                  fileNamePattern, ignoreTypes);


          browseDialog.removeChoosableFileFilter(browseDialog.getFileFilter());
          browseDialog.setFileFilter(fileFilter);
        }
      }
    }
  }

  /**
   * Sets the text of a single component identified by its parameter name.
   *
   * @param key The parameter name of the component.
   * @param txt The new text of the component.
   */
  public void updateText(String key, String txt) {
    // Keys must match exactly; any other key changes nothing. validate re-lays out the changed
    // component so the new text gets room.
    if (key.equals("Download.TopArea.BrowseLabel.Label")) {
      browseLabel.setText(txt);
      browseLabel.validate();
    } else if (key.equals("Common.TopArea.BrowseButton.Label")) {
      browseButton.setText(txt);
      browseButton.validate();
    } else if (key.equals("Common.TopArea.RemoveButton.Label")) {
      removeButton.setText(txt);
      removeButton.validate();
    } else if (key.equals("Common.TopArea.ClearButton.Label")) {

      clearButton.setText(txt);
      clearButton.validate();
    }
  }


}
