/*
 * Callback contract: an implementer receives a ReaderOutcome through its single method,
 * onReaderOutcome.
 */
package com.sylatix.terminalsdk.internal;

import com.sylatix.terminalsdk.objects.ReaderOutcome;

public interface ReaderOutcomeListener {

    void onReaderOutcome(ReaderOutcome outcome);
}
