/*
 * Carries out one numbered operation as a PrivilegedAction, either on the manager registered under
 * managerKey or on a File or String argument. The code chosen at construction selects the branch.
 * Most branches first check the type of arguments[0], and a mismatch falls through to a null
 * result. Queries return boxed values, streams, list items or a path, while operations that only
 * change the list or the UI return null.
 */
package com.seldator.JavaPowUpload;

import java.io.File;
import java.io.FileInputStream;
import java.security.PrivilegedAction;

import javax.swing.JOptionPane;
import javax.swing.filechooser.FileSystemView;

/**
 * CustomPrivelegedAction
 */
public final class ManagerActionRunner implements PrivilegedAction {

  private String managerKey;
  private int actionCode;
  private Object[] arguments;

  protected ManagerActionRunner(String managerKey, int actionCode, Object[] arguments) {
    this.managerKey = managerKey;
    this.actionCode = actionCode;
    this.arguments = arguments;
  }

  public final Object run() {

    try {
      // Codes with no case, such as 8 or 19, do nothing and return null.
      switch (actionCode) {
        case 1:
          // Code 1 returns whatever calculateMd5 gives for the item; any other argument type
          // yields null.
          if (arguments[0] instanceof UploadListItem) {
            return ((UploadListItem) arguments[0]).calculateMd5();
          }
          break;
        case 2:
          // Code 2 returns the result of clone() on the list's item model rather than the model
          // itself.
          return Manager.getInstance(managerKey).getListArea().getItemModel().clone();
        case 3: {
          // Code 3 needs six String arguments; a non-String throws ClassCastException, which the
          // catch below logs before null is returned.
          Manager.getInstance(managerKey).getListArea().addItem((String) arguments[0], (String) arguments[1],
              (String) arguments[2], (String) arguments[3], (String) arguments[4], (String) arguments[5], true, "");
          break;
        }
        case 4:
          if (arguments[0] instanceof UploadListItem) {
            return ((UploadListItem) arguments[0]).getFileDate();
          }
          break;
        case 5:
          // Codes 5 to 11 query the File argument, and primitive results come back boxed: codes 6
          // and 7 give a Boolean, code 9 gives the length as a Long.
          if (arguments[0] instanceof File) {
            return ((File) arguments[0]).listFiles();
          }
          break;
        case 6:
          if (arguments[0] instanceof File) {
            return ((File) arguments[0]).isDirectory();
          }
          break;
        case 7:
          if (arguments[0] instanceof File) {
            return ((File) arguments[0]).isFile();
          }
          break;
        case 9:
          if (arguments[0] instanceof File) {
            return ((File) arguments[0]).length();
          }
          break;
        case 10:
          if (arguments[0] instanceof File) {
            return ((File) arguments[0]).getName();
          }
          break;
        case 11:
          if (arguments[0] instanceof File) {
            return ((File) arguments[0]).getPath();
          }
          break;
        case 12:
          if (arguments[0] instanceof String) {
            // Code 12 opens a stream that the caller must close; a missing file throws, is logged,
            // and yields null.
            return new FileInputStream((String) arguments[0]);
          }
          break;
        case 13:
          if (arguments[0] instanceof String) {
            return Manager.getInstance(managerKey).getListArea().findItem((String) arguments[0]);
          }
          break;
        case 14:
          if (arguments[0] instanceof Integer) {
            // The Integer is used as the list index, so an index out of range is caught and yields
            // null.
            return Manager.getInstance(managerKey).getListArea().getItemModel().get((Integer) arguments[0]);
          }
          break;
        case 15:
          if (arguments[0] instanceof Integer) {
            Manager.getInstance(managerKey).getListArea().removeItemAt(((Integer) arguments[0]).intValue());
            // Removing or selecting changes the list area but not the view, so the view is
            // repainted here.
            Manager.getInstance(managerKey).getListArea().getListView().repaint();
          }
          break;
        case 16:
          if (arguments[0] instanceof String) {
            Manager.getInstance(managerKey).getListArea().selectItem((String) arguments[0]);
            Manager.getInstance(managerKey).getListArea().getListView().repaint();
          }
          break;
        case 17:
          Manager.getInstance(managerKey).getListArea().clearItems();
          Manager.getInstance(managerKey).getListArea().refreshItems();
          Manager.getInstance(managerKey).getListArea().getListView().repaint();
          break;
        case 18:
          // Code 18 has no type check: it looks the item up by the argument's toString, and a null
          // argument throws and yields null.
          return Manager.getInstance(managerKey).getListArea().getItemByName(arguments[0].toString());
        case 20:
          if (arguments[0] instanceof String) {
            JOptionPane.showMessageDialog(Manager.getInstance(managerKey).whoIsParent(), arguments[0]);
          }
          break;
        case 21:
            // Code 21 passes the whole array as the message, and JOptionPane shows each element on
            // its own line.
            JOptionPane.showMessageDialog(Manager.getInstance(managerKey).whoIsParent(), arguments);
          break;
        case 31:
            Manager.getInstance(managerKey).getTopPanel().runAction();
          break;
        case 40:
          // Code 40 clears the options' enabled flag before pressing start, so the click's
          // handlers already see it false.
          Manager.getInstance(managerKey).getControlPanel().getOptions().enabled = false;
          Manager.getInstance(managerKey).getControlPanel().getStartButton().doClick();
          break;
        case 41:
          Manager.getInstance(managerKey).getTopPanel().runButton.doClick();
          break;
        case 50:
          // Code 50 returns the path of the file system view's home directory as a String.
          javax.swing.filechooser.FileSystemView fsv = FileSystemView.getFileSystemView();
          String homePath = fsv.getHomeDirectory().toString();
          return homePath;
      }
    } catch (Exception e) {
      DebugLog.log("CustomPrivelegedAction: " + e.getMessage() + " - " + java.util.Arrays.toString(e.getStackTrace()));
    }

    return null;
  }
}
