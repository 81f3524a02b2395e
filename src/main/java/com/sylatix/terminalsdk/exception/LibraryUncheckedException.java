package com.sylatix.terminalsdk.exception;

import com.sylatix.terminalsdk.internal.ClassLookup;

import java.lang.reflect.Method;

public final class LibraryUncheckedException extends RuntimeException {
    private static final long serialVersionUID = 2L;

    /**
     * Unchecked counterpart of LibraryCheckedException. The message is the code's hex text, for
     * example "ca11" for XCA11. That text is also passed to the static method d on the class
     * returned by ClassLookup.resolve.
     */
    public  LibraryUncheckedException(ExceptionCode error){
        // Suppression and a writable stack trace stay on, and an empty Throwable is attached as
        // the cause, so getCause() is never null.
        super(error.getCode(), new Throwable(), true, true);
        try {
            String detailMessage = error.getCode();
            Object[] arguments = new Object[]{detailMessage};
            Class<?> lookupClass = (Class<?>) ClassLookup.resolve(6642, (char) 0, 38);
            Method method = lookupClass.getMethod("d", String.class);
            method.invoke((Object) null, arguments);
        } catch (Throwable failure) {
            // Rethrows the wrapped cause when d threw, or the reflective failure itself when there
            // is none.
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
