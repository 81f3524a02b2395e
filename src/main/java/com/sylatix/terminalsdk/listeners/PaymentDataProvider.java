/*
 * Declares one callback that supplies tag values as a map from integer keys to strings.
 */
package com.sylatix.terminalsdk.listeners;

import java.util.HashMap;

public interface PaymentDataProvider {
	public HashMap<Integer, String> getTagValues();
}
