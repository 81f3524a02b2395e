package com.sylatix.terminalsdk.objects;

/**
 * Cardholder verification methods the library asks the app to perform.
 */
public enum CvmType {
    /**
     * Passed to VerificationMethodProvider.getCvm to name the method the card asks for.
     */
    PLAINTEXT_OFFLINE_PIN, ONLINE_PIN, SIGNATURE, NO_CVM
}
