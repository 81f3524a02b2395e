/*
 * Checked exception for configuration failures. Each construction also passes the detail message
 * to the static method d on the class returned by ClassLookup.resolve. If that reflective call
 * fails, the failure leaves the constructor unchecked and no exception object is produced.
 */
package com.sylatix.terminalsdk.exception;

import com.sylatix.terminalsdk.internal.ClassLookup;

import java.lang.reflect.Method;

/**
 * This exception is thrown in specific cases related to the library configuration
 */
public final class ConfigurationException extends Exception {

    public ConfigurationException(String detailMessage) {
        super(detailMessage);

        try {
            Object[] arguments = new Object[]{detailMessage};
            Class<?> lookupClass = (Class<?>) ClassLookup.resolve(6642, (char) 0, 38);
            Method method = lookupClass.getMethod("d", String.class);
            method.invoke((Object) null, arguments);
        } catch (Throwable error) {
            Throwable cause = error.getCause();
            // When d itself threw, its exception arrives wrapped, so the wrapped cause is rethrown
            // rather than the wrapper.
            if (cause == null) {
                throw sneakyThrow(error);
            } else {
                throw sneakyThrow(cause);
            }
        }
    }

    // Throws any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
