package com.seldator.JavaPowUpload.utils;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Loads resources through the class loader of the applet, which reads from its code base.
 */
public class ResourceLoader {

	private static URLClassLoader	classLoader;

	/**
	 * Registers the applet's code base and class loader for the later loads.
	 */
	public static void setCodeBase(URL base, URLClassLoader loader) {
		classLoader = loader;
	}

	/**
	 * Loads the resource bundle of the default locale, first through the registered class loader,
	 * then through the loader of this class.
	 * 
	 * @param name the bundle's base name, e.g. "com.seldator.JavaPowUpload.Messages"
	 * @return the bundle, or null when there is none under that name
	 */
	public static ResourceBundle loadBundle(String name) {
		if (classLoader != null) {
			try {
				return ResourceBundle.getBundle(name, Locale.getDefault(), classLoader);
			} catch (MissingResourceException e) {
				// not there; try our own loader below
			}
		}
		try {
			return ResourceBundle.getBundle(name, Locale.getDefault(),
					ResourceLoader.class.getClassLoader());
		} catch (MissingResourceException e) {
			return null;
		}
	}
}
