/*
 * HTML editor kit whose getParser creates a new ParserDelegator by reflection on each call and
 * returns null if loading or instantiating it throws anything.
 */
package com.seldator.JavaPowUpload;

import javax.swing.text.html.HTMLEditorKit;

/**
 * ParserEditorKit loads the Swing HTML parser reflectively.
 */

class ParserEditorKit extends HTMLEditorKit {

	final Manager manager;

	ParserEditorKit(Manager manager) {
		super();
		this.manager = manager;
	}

	@Override
	protected javax.swing.text.html.HTMLEditorKit.Parser getParser() {
		try {
			Class c = Class.forName("javax.swing.text.html.parser.ParserDelegator");
			return (javax.swing.text.html.HTMLEditorKit.Parser)c.newInstance();
		} catch (Throwable e) {
			return null;
		}
	}
}
