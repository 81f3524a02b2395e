package com.sylatix.terminalsdk.listeners;

import java.io.InputStream;

/**
 * Supplied by the app: opens the library's configuration resources.
 */
public interface ResourceProvider {

	/**
	 * @param name name of the resource
	 * @return the resource's content, or null when the app has no such resource
	 */
	public InputStream getResource(String name);
}
