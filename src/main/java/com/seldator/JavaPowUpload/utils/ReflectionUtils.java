package com.seldator.JavaPowUpload.utils;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Method;

/**
 * Looks into component trees through bean getters.
 */
public class ReflectionUtils {

	/**
	 * Walks the components below root depth-first and returns the first one of the given type
	 * whose get&lt;property&gt;() equals value, e.g. the button of a file chooser that shows a
	 * certain icon.
	 * 
	 * @return the component found, or null
	 */
	public static Component findChild(Class<?> type, Container root, String property, Object value) {
		Component[] comps = root.getComponents();
		for (int i = 0; i < comps.length; i++) {
			Component c = comps[i];
			if (type.isInstance(c)) {
				try {
					Method getter = c.getClass().getMethod("get" + property);
					Object current = getter.invoke(c);
					if (current == null ? value == null : current.equals(value)) {
						return c;
					}
				} catch (ReflectiveOperationException e) {
					// no such readable property: not a match
				}
			}
			if (c instanceof Container) {
				Component found = findChild(type, (Container) c, property, value);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
