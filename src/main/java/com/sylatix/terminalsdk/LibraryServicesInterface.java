package com.sylatix.terminalsdk;

import com.sylatix.terminalsdk.objects.LibraryInformation;

import java.util.Set;

/**
 * This interface provides library information and the available profiles.
 */

public interface LibraryServicesInterface {

    /**
     * This method returns information about the library
     *
     * @return the library information
     */
    LibraryInformation getLibraryInformation();


    /**
     * This method retrieves the available reader profiles
     *
     * @return The set of available reader profiles
     */
    Set<String> getAvailableReaderProfiles();

    /**
     * This method retrieves the available ACT reader profiles
     *
     * @return The set of available ACT reader profiles
     */
    Set<String> getAvailableActivateProfiles();
}
