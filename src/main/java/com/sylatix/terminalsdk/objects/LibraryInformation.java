package com.sylatix.terminalsdk.objects;

import com.sylatix.terminalsdk.TerminalSdk;
import com.sylatix.terminalsdk.internal.LibraryConfiguration;

/**
 * The type Library info.
 *
 */
public final class LibraryInformation {
    /**
     * Lazy singleton with no synchronization; two threads calling getInstance at the same time can
     * each create an instance.
     */
    private static LibraryInformation instance = null;
    private static LibraryConfiguration configuration;

    /**
     * The version and functionality strings are fixed at build time and are not changed by
     * refresh.
     */
    private String sdkVersion = "1.5.18f3f0bb";
    private String supportedFunctionality = "CL:311.27;CT:43";
    private String readerProfile = "None";
    private String activateProfile = "None";
    private String communicationChannel = "None";

    private LibraryInformation() {}

    /**
     * Returns the single instance of the library information
     *
     * @return the library information instance
     */
    public static final LibraryInformation getInstance() {
        if (instance == null) {
            instance = new LibraryInformation();
            // Configuration is captured only on the first call, so a later change of SDK
            // configuration object is not seen.
            configuration = (LibraryConfiguration) TerminalSdk.getInstance().getConfiguration();
        }
        return instance;
    }

    /**
     * Method to refresh the summary of the items configured within the library
     */
    public final void refreshLibraryInformation() {
        // Assumes an act profile is present whenever a profile is selected; otherwise
        // getNameOfList is called on null.
        if (configuration.getSelectedProfile() != null) {
            readerProfile = configuration.getSelectedProfile().getName();
            activateProfile = configuration.getActProfile().getNameOfList();
        } else {
            readerProfile = "None";
            activateProfile = "None";
        }

        if (configuration.getCardCommunicationProvider() != null) {
            communicationChannel = configuration.getCardCommunicationProvider().getDescription();
        } else {
            communicationChannel = "None";
        }
    }

    /*
     * Method implemented to override the default toString method for this class
     *
     * @return Summary of the library version and the items configured within the library
     */
    @Override
    public final String toString() {
        // Shows values from the last refresh; before any refresh the profile and channel fields
        // read "None".
        StringBuilder sBuff = new StringBuilder();

        sBuff.append("\nTerminal SDK Version: ");
        sBuff.append(sdkVersion);
        sBuff.append("\n");

        sBuff.append("Build: Debug\n");

        sBuff.append("Supported functionality: ");
        sBuff.append(supportedFunctionality);
        sBuff.append("\n");

        sBuff.append("Reader Profile in use: ");
        sBuff.append(readerProfile);
        sBuff.append("\n");

        sBuff.append("Activate Profile in use: ");
        sBuff.append(activateProfile);
        sBuff.append("\n");

        sBuff.append("Active Card Communication Channel: ");
        sBuff.append(communicationChannel);
        sBuff.append("\n");
        return sBuff.toString();
    }
}
