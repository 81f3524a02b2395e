package com.sylatix.terminalsdk.internal;

import com.sylatix.terminalsdk.listeners.TransactionProcessLogger;

/**
 * The library's log: hands each message to the app's {@link TransactionProcessLogger}, and drops it
 * while no logger is registered.
 */
public final class SdkLog {

    /**
     * Each method reads this once into a local, so a registerLogger(null) from another thread
     * cannot null it between the check and the call.
     */
    private static volatile TransactionProcessLogger logger;

    /**
     * Null stops all logging.
     */
    public static void registerLogger(TransactionProcessLogger processLogger) {
        logger = processLogger;
    }

    /** Debug message. */
    public static void d(String message) {
        // Messages logged while no logger is set are lost; none are kept for later.
        TransactionProcessLogger current = logger;
        if (current != null) {
            current.logDebug(message);
        }
    }

    /** Error message. */
    public static void e(String message) {
        TransactionProcessLogger current = logger;
        if (current != null) {
            current.logError(message);
        }
    }

    /** Warning message. */
    public static void a(String message) {
        TransactionProcessLogger current = logger;
        if (current != null) {
            current.logWarning(message);
        }
    }

    /** Step marker: names the library method that was entered. */
    public static void b() {
        TransactionProcessLogger current = logger;
        if (current != null) {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            // 0 is getStackTrace, 1 this method; the first frame outside the reflection machinery
            // is the caller
            for (int i = 2; i < stack.length; i++) {
                String className = stack[i].getClassName();
                // JDK and reflection frames are skipped; the first frame of any other package is
                // logged and ends the search. If there is none, nothing is logged.
                if (!className.startsWith("java.") && !className.startsWith("jdk.") && !className.startsWith("sun.")) {
                    current.logInternalOperation(className + "." + stack[i].getMethodName());
                    return;
                }
            }
        }
    }

    public static void logApduExchange(String message) {
        TransactionProcessLogger current = logger;
        if (current != null) {
            current.logApduExchange(message);
        }
    }

    public static void logTlvParsing(String message) {
        TransactionProcessLogger current = logger;
        if (current != null) {
            current.logTlvParsing(message);
        }
    }
}
