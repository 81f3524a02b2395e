/*
 * Supplies a fixed default set of transaction inputs as a map from tag number to a hex string
 * value, filled once in the constructor.
 */
package com.sylatix.terminalsdk.objects;

import com.sylatix.terminalsdk.listeners.PaymentDataProvider;

import java.util.HashMap;

/**
 * Default payment data: tag numbers mapped to their hex encoded values.
 */
public class PaymentData implements PaymentDataProvider {

    public HashMap<Integer, String> paymentData = new HashMap<>();

    public PaymentData() {
        paymentData.put(0x9F02, "000000001500");
        paymentData.put(0x81, "00000000");
        paymentData.put(0x9F03, "000000000000");
        paymentData.put(0x9F04, "00000000");
        paymentData.put(0x9F7C, "1234567890EFEFEFEFEFEFEFEFEFEFEFEFEFEFEF");
        paymentData.put(0x9F53, "52");
        paymentData.put(0x5F2A, "0978");
        paymentData.put(0x5F36, "02");
        paymentData.put(0x9C, "00");
        paymentData.put(0x5F57, "00");
        paymentData.put(0xDF8104, "000000112100");
        paymentData.put(0xDF8105, "000000112100");
    }

    @Override
    public final HashMap<Integer, String> getTagValues() {
        // Returns the same public map instance, so a change made through the field or through this
        // result is seen by every holder.
        return paymentData;
    }

}
