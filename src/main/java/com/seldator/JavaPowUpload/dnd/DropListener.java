package com.seldator.JavaPowUpload.dnd;

import java.awt.Point;
import java.io.File;

/**
 * Receives the files dropped on a component watched by a DragDropHandler.
 */
public interface DropListener {

	/**
	 * @param files the dropped files
	 * @param point the drop location, in the coordinates of the component the handler was made for
	 */
	void onFilesDropped(File[] files, Point point);

	/**
	 * A drag with files has come over the component. Listeners that do not care need not override
	 * it.
	 */
	default void dragEntered() {
	}

	/**
	 * The drag has left the component without a drop.
	 */
	default void dragExited() {
	}
}
