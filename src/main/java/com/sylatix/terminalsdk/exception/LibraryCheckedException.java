/*
 * Checked exception whose message is the hex text of an ExceptionCode. The same text is sent to
 * the static method d on the class returned by ClassLookup.resolve, and any failure there escapes
 * the constructor unchecked.
 */
package com.sylatix.terminalsdk.exception;

import com.sylatix.terminalsdk.internal.ClassLookup;

import java.lang.reflect.Method;

public final class LibraryCheckedException extends Exception {
    private static final long serialVersionUID = 1L;


    public LibraryCheckedException(ExceptionCode error){
        // The new Throwable becomes getCause(), so every instance reports a cause with no message.
        // A null error fails with NullPointerException at getCode.
        super (error.getCode(), new Throwable(), true, true);
        try {
            Object[] arguments = new Object[]{error.getCode()};
            Class<?> lookupClass = (Class<?>) ClassLookup.resolve(6642, (char) 0, 38);
            Method method = lookupClass.getMethod("d", String.class);
            method.invoke((Object) null, arguments);
        } catch (Throwable failure) {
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
