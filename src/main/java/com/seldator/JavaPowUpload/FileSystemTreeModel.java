/*
 * Lazy TreeModel over the file system for a JTree. The root is the configured root-name string and
 * its children are the given root files. Each deeper node is a CachedFile whose children come from
 * listFiles with a DirectoryFilter. A CachedFile keeps its listing and count after first use, so
 * repeat calls on the same node object skip the disk. getTreePath walks parents upward to build a
 * selection path for a File.
 */
package com.seldator.JavaPowUpload;

import java.io.File;
import java.util.Vector;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * File system model for JTree
 *
 */
class FileSystemTreeModel implements TreeModel {
    private String rootName;
    private File[] roots;        
    private Vector listeners=new Vector();
    private DirectoryFilter filter=new DirectoryFilter();    
    private String key;

    
    public FileSystemTreeModel(String key,File rootFile) {
      this.key=key;
      // Root children are all file-system roots, whatever rootFile is given.
      roots=File.listRoots();        
      rootName = Manager.getInstance(this.key).getParam("Upload.FileSystemTree.RootName");      
    }

    public FileSystemTreeModel(String key,File[] roots) {
      this.key=key;
      this.roots=roots;     
      rootName = Manager.getInstance(this.key).getParam("Upload.FileSystemTree.RootName");
    }
    
    public Object getRoot() {
        return rootName;
    }
    
    public TreePath getTreePath(Object obj) {
      
      return new TreePath(getPathArray(obj,0));
    }
    
    // builds the path array from the root down to obj; i is the depth already collected below obj
    protected Object[]  getPathArray(Object obj,int i) {
      Object[] pathArray;
      // Example for /a/b: b (i=1), /a (i=2), / (i=3), rootName (i=4), then null allocates length
      // 4. On the way back rootName fills slot 0, / slot 1, /a slot 2 and b slot 3.
      if (obj==null) {
        if (i==0) {
          return null;
        } else {
          pathArray=new Object[i];
        }

      } else {
        Object parent=getParentNode(obj);
        i++;
        pathArray=getPathArray(parent,i);            
        pathArray[pathArray.length-i]=obj;
      }
      return pathArray;
    }
    
    public Object getParentNode(Object nodeObj) {
      if (nodeObj.equals(rootName )) {
        return null;
      } else if (nodeObj instanceof File) {
        if (((File)nodeObj).getParentFile()!=null) {
          // Parents are wrapped as new CachedFile objects, so path elements depend on equality and
          // not on identity.
          return new CachedFile(((File)nodeObj).getParentFile().getAbsolutePath());
        } else {
          return rootName ;
        }
      }else {
        return null;
      }      
    }
    
    public Object getChild(Object parentObj,int i) {    
      // The root returns a wrapped root entry. A CachedFile with a cached listing reads from it;
      // any other node lists the directory and caches the result when it is a CachedFile. i is
      // expected to be below what getChildCount reported.
      if (parentObj.equals(rootName)) {                 
        return new CachedFile(roots[i].getAbsolutePath());
      } else if(parentObj instanceof CachedFile && ((CachedFile)parentObj).children!=null) {              
        return new CachedFile((File)parentObj,((CachedFile)parentObj).children[i].getName());
      }else {        
        File[] fs=((File)parentObj).listFiles(filter);        
        if(parentObj instanceof CachedFile) ((CachedFile)parentObj).children=fs;        
        return new CachedFile((File)parentObj,fs[i].getName());
      }
    }
    
    
    public int getChildCount(Object parentObj) {
      if (parentObj.equals(rootName)) {         
        return roots.length;
      } else {
        // A cached count is used only when non-negative, so a negative value marks a node not yet
        // counted.
        if(parentObj instanceof CachedFile && ((CachedFile)parentObj).childCount>=0) {
           return ((CachedFile)parentObj).childCount;                
        }
        
        File parent=(File)parentObj;
        if (!parent.isDirectory()) {
          return 0;
        }
        
        
        File files[]=parent.listFiles(filter);
        // A null listing (unreadable folder) or an empty one returns 0 without caching, so it is
        // listed again on the next call.
        if (files==null || files.length<=0) return 0;
        if(parentObj instanceof CachedFile) {
          ((CachedFile)parentObj).childCount=files.length;          
        }
        return files.length;
      }
    }
    
    
    /**
     * Both branches return false, so every node is reported as non-leaf, and an empty node shows
     * as empty only once getChildCount returns 0.
     */
    public boolean isLeaf(Object file) {
      if (file.equals(rootName)) {
        return false;
      } else {
        return false;
      }
    }
    
    
    public int getIndexOfChild(Object parentObj,Object childObj) {
      File child=(File)childObj;
      if (parentObj.equals(rootName)) {
        for(int i=0;i<roots.length;i++) {
          // Roots are matched by comparing the child's absolute path with the root's absolute path.
          if(child.getAbsolutePath().equals(roots[i].getAbsolutePath())) {
            return i;
          }
        }
        return -1;
      } else {
        // Children are matched by name against a fresh listing, not the cache; -1 means not found
        // or not listable.
        File[] files=((File)parentObj).listFiles(filter);
        if (files==null) return -1;
        for(int i=0;i<files.length;i++) { 
          
          if(child.getName().equals(files[i].getName())) {                       
            return i;
          }
        }
        return -1;
      }
    
    }
    
    public void addTreeModelListener(TreeModelListener tml) {
      listeners.add(tml);
    }
    
    public void removeTreeModelListener(TreeModelListener tml) {
      listeners.remove(tml);
    }
    
    public void valueForPathChanged(TreePath tp ,Object newValue) {      
    }    
}
