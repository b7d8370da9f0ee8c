/*
 * Supplies a JTree with the local file system. The root is a configured name string whose children
 * are File.listRoots(). Below that, each node's children are its listFiles entries filtered by
 * FileKindFilter and wrapped as ThumbFile. ThumbFile nodes cache their child array in children and
 * their count in index, so later getChild and getChildCount calls skip the disk. getTreePath
 * rebuilds the path from a File up to the root. Registered listeners are stored, but no events are
 * fired.
 */
package com.seldator.JavaPowUpload;

import java.io.File;
import java.util.Vector;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

final class FileSystemTreeModel implements TreeModel {

    private String rootName;
    private File[] roots;
    private Vector treeListeners = new Vector();
    private FileKindFilter fileFilter = new FileKindFilter();
    private String instanceId;


    public FileSystemTreeModel(String instanceId) {
        this.instanceId = instanceId;
        this.roots = File.listRoots();
        this.rootName =
                Manager.getInstance(this.instanceId).getParam("Upload.FileSystemTree.RootName");
    }

    // TreeModel methods
    public final Object getRoot() {
        return this.rootName;
    }

    public final TreePath getTreePath(Object childObject) {
        TreePath path = new TreePath(buildPathArray(childObject, 0));
        return path;
    }

    /**
     * Recurses up the parent chain, adding one to height per level, then allocates the array once
     * the root is passed and fills it from the end. For C:\a the chain is C:\a, C:\, rootName,
     * giving [rootName, C:\, C:\a]; a value that is neither a File nor rootName ends the chain.
     */
    private Object[] buildPathArray (Object pathObject, int height) {
        Object[] pathArray;
        if (pathObject == null) {
            if (height == 0) {
                return null;
            }
            pathArray = new Object[height];
        } else {
            pathArray = buildPathArray((pathObject.equals(this.rootName)) ? null :
                        ((pathObject instanceof File)?
                            ((((File) pathObject).getParentFile() != null)?
                                (Object) new ThumbFile(((File) pathObject).getParentFile().getAbsolutePath()) : (Object) this.rootName)
                            : null),
                    height + 1);
            pathArray[pathArray.length - (height+1)] = pathObject;
        }
        return pathArray;
    }

    public final Object getChild(Object parent, int index) {
        if (parent.equals(this.rootName)) {
            return this.roots[index];
        }
        // Cached children are used only when present; either way the child is a new ThumbFile
        // built from the parent and the child's name.
        if((parent instanceof ThumbFile) && (((ThumbFile) parent).children != null)){
            return new ThumbFile((File)parent, ((ThumbFile) parent).children[index].getName());
        }
        File file = (File) parent;
        File[] children = file.listFiles(fileFilter);
        if(parent instanceof ThumbFile){
            ((ThumbFile) parent).children = children;
        }
        return new ThumbFile((File) parent, children[index].getName());
    }

    public final int getChildCount(Object parent) {
        if (parent.equals(this.rootName)) {
            return this.roots.length;
        }
        // A non-negative index holds a count cached by an earlier call; an empty or unreadable
        // directory returns 0 and caches nothing.
        if((parent instanceof ThumbFile) && (((ThumbFile) parent).index >= 0)){
            return ((ThumbFile) parent).index;
        }
        File file = (File) parent;
        if (file.isDirectory()) {
            File[] childList = null;
			childList = file.listFiles(fileFilter);
			if(childList != null && childList.length > 0){
                if(parent instanceof ThumbFile){
              ((ThumbFile) parent).index = childList.length;
             }
				return childList.length;
            }
        }
        return 0;
    }

    public final boolean isLeaf(Object node) {
        if (node.equals(this.rootName)) {
            return false;
        } else {
            return false;
        }
    }

    public final int getIndexOfChild(Object parent, Object child) {
        File file = (File) child;
        // Roots are matched by comparing the child's path with each root's path, and -1
        // means no match.
        if (parent.equals(this.rootName)) {
            for (int k = 0; k < this.roots.length; k++) {
                if (file.getPath().equals(this.roots[k].getPath())) {
                    return k;
                }
            }
            return -1;
        }
        File file1 = (File) parent;
        File[] children = file1.listFiles(fileFilter);
        if (children == null) return -1;
        for(int k = 0; k < children.length; k++){
            if(file.getName().equals(children[k].getName())){
                return k;
            }
        }
        return -1;
    }


    public final void valueForPathChanged(TreePath path, Object newValue) {
    }

    // Use these two methods to track listeners.
    public final void addTreeModelListener(TreeModelListener l) {
        this.treeListeners.add(l);
    }

    public final void removeTreeModelListener(TreeModelListener l) {
        this.treeListeners.remove(l);
    }
}
