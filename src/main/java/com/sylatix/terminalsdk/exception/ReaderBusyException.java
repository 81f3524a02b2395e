/*
 * Checked exception for a library that cannot accept commands right now. Each construction also
 * passes its detail message to the static method d on the class returned by ClassLookup.resolve.
 * If that reflective call fails, the failure escapes the constructor unchecked.
 */
package com.sylatix.terminalsdk.exception;

import com.sylatix.terminalsdk.internal.ClassLookup;

import java.lang.reflect.Method;

/**
 * Exception thrown when the library is not available to take commands
 */
public final class ReaderBusyException extends Exception {

    public ReaderBusyException(String detailMessage) {
        super(detailMessage);

        try {
            Object[] arguments = new Object[]{detailMessage};
            Class<?> lookupClass = (Class<?>) ClassLookup.resolve(6642, (char) 0, 38);
            Method method = lookupClass.getMethod("d", String.class);
            method.invoke((Object) null, arguments);
        } catch (Throwable failure) {
            // Unwraps the exception thrown by d, if any, before rethrowing it.
            Throwable cause = failure.getCause();
            if (cause == null) {
                throw sneakyThrow(failure);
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
