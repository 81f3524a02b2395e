/*
 * Provides library services through a lazily created singleton, and each public method first calls
 * a no-argument static method named b on the class returned by ClassLookup.resolve before doing
 * its own work. A failure in that call is rethrown unchecked as the underlying exception. Profile
 * name sets come from ProfileManager, and library information comes from the shared
 * LibraryInformation instance, refreshed on each request.
 */
package com.sylatix.terminalsdk.internal;

import com.sylatix.terminalsdk.LibraryServicesInterface;
import com.sylatix.terminalsdk.exception.LibraryUncheckedException;
import com.sylatix.terminalsdk.objects.LibraryInformation;

import java.util.HashSet;
import java.util.Set;

public final class LibraryServicesImpl implements LibraryServicesInterface {

	private static LibraryServicesImpl instance;

	private LibraryServicesImpl() {
		// Invoke the method resolved by reflection
		try {
			((Class<?>) ClassLookup.resolve(6642, '\0', 38)).getMethod("b", (Class<?>[]) null).invoke(null, (Object[]) null);
		} catch (Throwable e) {
			// Reflection wraps an exception thrown by the invoked method in
			// InvocationTargetException, so its cause is rethrown to expose the original failure;
			// otherwise the caught throwable itself is rethrown.
			Throwable cause = e.getCause();
			if (cause != null) {
				throw sneakyThrow(cause);
			}
			throw sneakyThrow(e);
		}
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance; if the constructor
	 * throws, instance stays null and the next call tries again.
	 */
	public static final synchronized LibraryServicesImpl getInstance() {
		if (instance == null) {
			instance = new LibraryServicesImpl();
		}
		return instance;
	}

	@Override
	public final LibraryInformation getLibraryInformation() {
		try {
			((Class<?>) ClassLookup.resolve(6642, '\0', 38)).getMethod("b", (Class<?>[]) null).invoke(null, (Object[]) null);
		} catch (Throwable e) {
			Throwable cause = e.getCause();
			if (cause != null) {
				throw sneakyThrow(cause);
			}
			throw sneakyThrow(e);
		}
		LibraryInformation libraryInformationObject = LibraryInformation.getInstance();
		// Refreshed on every call, so the returned object reflects current values.
		libraryInformationObject.refreshLibraryInformation();
		return libraryInformationObject;
	}

	@Override
	public final Set<String> getAvailableReaderProfiles() {
		try {
			((Class<?>) ClassLookup.resolve(6642, '\0', 38)).getMethod("b", (Class<?>[]) null).invoke(null, (Object[]) null);
		} catch (Throwable e) {
			Throwable cause = e.getCause();
			if (cause != null) {
				throw sneakyThrow(cause);
			}
			throw sneakyThrow(e);
		}
		// getInstance is called here only to test availability: a LibraryUncheckedException yields
		// an empty set instead of propagating.
		try {
			ProfileManager.getInstance();
		} catch (LibraryUncheckedException ex) {
			return new HashSet<>();
		}
		return ProfileManager.getInstance().readerProfiles.keySet();
	}

	@Override
	public Set<String> getAvailableActivateProfiles() {
		try {
			((Class<?>) ClassLookup.resolve(6642, '\0', 38)).getMethod("b", (Class<?>[]) null).invoke(null, (Object[]) null);
		} catch (Throwable e) {
			Throwable cause = e.getCause();
			if (cause != null) {
				throw sneakyThrow(cause);
			}
			throw sneakyThrow(e);
		}
		try {
			ProfileManager.getInstance();
		} catch(LibraryUncheckedException ex) {
			return new HashSet<>();
		}
		return ProfileManager.getInstance().readerActivateProfiles.keySet();
	}

	@Override
	public final String toString() {
		return super.toString();
	}

	/**
	 * Rethrows any throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast lets T be inferred as RuntimeException at each call site, so checked
		// exceptions escape without a throws clause; the return type only lets callers write
		// throw, and nothing is ever returned.
		throw (T) thrown;
	}

}
