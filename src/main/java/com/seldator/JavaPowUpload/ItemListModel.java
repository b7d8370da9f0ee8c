/*
 * Serves list contents from the array given at construction: size, element lookup, search and
 * replace all read or write that array, so the size is fixed by its length.
 */
package com.seldator.JavaPowUpload;

import javax.swing.DefaultListModel;

/**
 * ItemListModel
 */
public final class ItemListModel extends DefaultListModel {

  private Object[] items;

  public ItemListModel(Object[] items) {
    this.items = items;
  }

  public final int getSize() {
    return items.length;
  }

  public final Object getElementAt(int index) {
    return items[index];
  }

  public final int indexOf(Object item) {
    for (int i=0; i < items.length; i++) {
      if (items[i].equals(item)) {
        return i;
      }
    }
    return -1;
  }

  public final Object set(int index, Object element) {
    Object result = items[index];
    // Firing a change for just this index lets attached views repaint only the cell that was
    // replaced.
    items[index] = element;
    fireContentsChanged(this, index, index);
    return result;
  }
}
