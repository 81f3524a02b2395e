/*
 * Lazily creates one shared TerminalSdk. Its constructor first reflectively invokes the static
 * no-argument method b on the class returned by ClassLookup.resolve. Only after that call returns
 * does it take the LibraryServicesImpl singleton and create a new LibraryConfiguration. If the
 * reflective step throws, getInstance leaves instance null, so a later call tries construction
 * again.
 */
package com.sylatix.terminalsdk;

import com.sylatix.terminalsdk.internal.ClassLookup;
import com.sylatix.terminalsdk.internal.LibraryConfiguration;
import com.sylatix.terminalsdk.internal.LibraryServicesImpl;

import java.lang.reflect.Method;

public final class TerminalSdk {

    final LibraryServicesInterface libraryServices;
    final ConfigurationInterface configuration;
    static TerminalSdk instance;

    private TerminalSdk() {
        try {
            Class<?> lookupClass = (Class<?>) ClassLookup.resolve(6642, (char) 0, 38);
            Method method = lookupClass.getMethod("b");
            method.invoke((Object) null);
        } catch (Throwable error) {
            // Rethrow the underlying cause of a failed reflective call
            Throwable cause = error.getCause();
            // InvocationTargetException wraps whatever b threw, so that cause is rethrown
            // unchecked; a lookup failure that has no cause is rethrown itself.
            if (cause == null) {
                throw sneakyThrow(error);
            } else {
                throw sneakyThrow(cause);
            }
        }

        this.libraryServices = LibraryServicesImpl.getInstance();
        this.configuration = new LibraryConfiguration();
    }

    /**
     * Synchronized, so concurrent first calls build only one instance and every caller gets the
     * same object.
     */
    public static final synchronized TerminalSdk getInstance() {
        if (instance == null) {
            instance = new TerminalSdk();

        }

        return instance;
    }

    public final LibraryServicesInterface getLibraryServices() {
        return this.libraryServices;
    }

    public final ConfigurationInterface getConfiguration() {
        return this.configuration;
    }

    // Throws any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
