/*
 * Checked exception that carries an ErrorIndication.L1_Error_Code next to its message. The
 * constructor stores the code, then passes the message joined to the code's string form to the
 * static method d on the class returned by ClassLookup.resolve. A failure in that reflective call
 * propagates unchecked instead of producing the exception.
 */
package com.sylatix.terminalsdk.exception;

import com.sylatix.terminalsdk.internal.ClassLookup;
import com.sylatix.terminalsdk.objects.ErrorIndication;

import java.lang.reflect.Method;

public final class L1RSPException extends Exception {

    private ErrorIndication.L1_Error_Code errorCode;

    public L1RSPException(String message, ErrorIndication.L1_Error_Code error) {
        super(message);
        try {
            this.errorCode = error;
            // Concatenation inserts no separator, so "timeout" and a code printing as "E1" give
            // "timeoutE1"; a null code appends "null".
            String detailMessage = message + error;
            Object[] arguments = new Object[]{detailMessage};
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

    /**
     * Returns the code given to the constructor, which may be null.
     */
    public ErrorIndication.L1_Error_Code getErrorCode() {
        return this.errorCode;
    }

    // Throws any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
