package com.seldator.JavaPowUpload.utils;

/**
 * A component whose texts come from message keys and that takes a new text for a key at once.
 */
public interface TextUpdatable {

	/**
	 * @param key the message key whose text changed
	 * @param text the new text
	 */
	void updateText(String key, String text);
}
