/*
 * Ties each configuration resource to the file name the app's ResourceProvider is asked for;
 * ResourceModule opens resources by that name and ResourceHashes looks up their expected digests
 * by it.
 */
package com.sylatix.terminalsdk.internal;

/**
 * The configuration resources the library reads through the app's ResourceProvider, each under
 * its resource name.
 */
public enum ConfigKeys {
    TERMINAL_DATA_FILE("DefaultTerminalData.json"),
    READER_INITIALISE_FILE("ProfileReaderInitialise.json"),
    READER_ACTIVATE_FILE("ProfileReaderActivate.json"),
    DATA_FILE("ProfileData.json"),
    READER_FILE("ProfileReader.json"),
    primaryTagsResource("TagsPrimary.json"),
    secondaryTagsResource("TagsSecondary.json"),
    tertiaryTagsResource("TagsTertiary.json"),
    quaternaryTagsResource("TagsQuaternary.json"),
    /**
     * Has no file extension; the name goes to the provider unchanged.
     */
    manifestResource("Manifest"),
    CAPTURE_CONFIG("CaptureConfig.json"),
    REVOCATION_LIST("RevocationList.json"),
    EXCEPTION_FILE("ExceptionFile.json"),
    CA_PUBLIC_KEYS("CaPublicKeys.json");

    private final String resourceName;

    ConfigKeys(String resourceName) {
        this.resourceName = resourceName;
    }

    public final String getResourceName() {
        return resourceName;
    }
}
