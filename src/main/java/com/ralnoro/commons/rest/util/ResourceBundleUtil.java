package com.ralnoro.commons.rest.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Formats the messages of one resource bundle.
 */
public class ResourceBundleUtil {

	private final ResourceBundle bundle;

	public ResourceBundleUtil(String baseName) {
		bundle = ResourceBundle.getBundle(baseName);
	}

	/**
	 * Returns the bundle's text for the key with {0}, {1}... filled in from the arguments.
	 */
	public String formatMessage(String key, Object... args) {
		return MessageFormat.format(bundle.getString(key), args);
	}
}
