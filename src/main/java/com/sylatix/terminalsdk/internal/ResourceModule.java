package com.sylatix.terminalsdk.internal;

import com.sylatix.terminalsdk.listeners.ResourceProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;

/**
 * Base of the modules that read one configuration resource each through the app's
 * ResourceProvider.
 */
public abstract class ResourceModule {

	private final ResourceProvider resourceProvider;

	/**
	 * A null from the provider is cached too, so an absent resource is asked for only once until
	 * it is released.
	 */
	private final EnumMap<ConfigKeys, InputStream> openResources = new EnumMap<ConfigKeys, InputStream>(ConfigKeys.class);

	protected ResourceModule(ResourceProvider resourceProvider) {
		this.resourceProvider = resourceProvider;
	}

	/** True when the provider has the resource. */
	protected final boolean hasResource(ConfigKeys key) {
		// The opened stream stays cached, and a following readResource reuses it.
		return open(key) != null;
	}

	/** The whole resource as text, or null when the provider has none. */
	protected final String readResource(ConfigKeys key) {
		// A second read without releaseResource gets the consumed stream and returns an empty
		// string.
		InputStream stream = open(key);
		if (stream == null) {
			return null;
		}
		try {
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int read = stream.read(buffer); read != -1; read = stream.read(buffer)) {
				content.write(buffer, 0, read);
			}
			// The bytes are decoded as UTF-8, whatever encoding the file uses.
			return new String(content.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			SdkLog.e(e.getMessage());
			// A read failure is reported like an absent resource. The stream stays cached until it
			// is released.
			return null;
		}
	}

	/** Closes what readResource opened. */
	protected final void releaseResource(ConfigKeys key) {
		// It is removed from the map, so the next open asks the provider again.
		InputStream stream = openResources.remove(key);
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				SdkLog.e(e.getMessage());
			}
		}
	}

	private InputStream open(ConfigKeys key) {
		if (!openResources.containsKey(key)) {
			openResources.put(key, resourceProvider.getResource(key.getResourceName()));
		}
		return openResources.get(key);
	}
}
