package com.sylatix.terminalsdk.listeners;

import com.sylatix.terminalsdk.internal.ReaderOutcomeListener;

/**
 * Supplied by the app: receives the outcome of every transaction.
 */
public interface TransactionOutcomeObserver extends ReaderOutcomeListener {
}
