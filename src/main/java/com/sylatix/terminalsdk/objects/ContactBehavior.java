package com.sylatix.terminalsdk.objects;

/**
 * This class contains the configuration for contact transaction behavior
 *
 */
public class ContactBehavior {
    /**
     * Enumeration definition for CDA modes of operation
     */
    public enum CdaMode {
        MODE1,
        MODE2,
        MODE3,
        MODE4
    }

    /**
     * Each flag starts at the default shown here and changes only through its update method, so a
     * new instance carries these defaults until configured.
     */
    private boolean pseSupported = true;
    private boolean getDataPtcSupported = true;
    private boolean forceOnline = false;
    /**
     * With MODE1 the two "never at GenAC" queries stay false unless a later mode change has
     * already latched them true.
     */
    private CdaMode cdaMode = CdaMode.MODE1;
    private boolean forceAcceptance = false;
    /**
     * Zero until updateForceTransactionType is called; the value is stored as given with no range
     * check.
     */
    private byte forcedTransactionType = 0;
    private boolean cdaFailureDetection = true;
    private boolean neverAtGenAc1Arqc = false;
    private boolean neverAtGenAc2Tc = false;
    private boolean defaultActionCodesPriorToFirstGenAc = true;
    private boolean defaultActionCodesPostFirstGenAc = true;
    private boolean defaultAcProcedure = false;
    private boolean adviceSupport = true;
    private boolean exceptionFileCheck = true;
    private boolean issuerScriptLengthOver128 = true;
    private boolean certificateRevocation = false;

    /**
     * Method to query if certificate revocation is supported
     *
     * @return true if supported, false otherwise
     */
    public final boolean isCertificateRevocationSupported() {
        return certificateRevocation;
    }

    /**
     * Method to update if certificate revocation is supported
     *
     * @param certificateRevocation set to true to indicate support, false otherwise
     */
    public void updateCertificateRevocationSupport(boolean certificateRevocation) {
        this.certificateRevocation = certificateRevocation;
    }

    /**
     * Method to be used to query if exception file check is supported
     *
     * @return true if this support is configured, false otherwise
     */
    public final boolean isExceptionFileCheckSupported() {
        return exceptionFileCheck;
    }

    /**
     * Method to update whether or not exception file check is supported or not
     *
     * @param exceptionFileCheck set to true to indicate support, false otherwise
     */
    public void updateExceptionFileCheckSupport(boolean exceptionFileCheck) {
        this.exceptionFileCheck = exceptionFileCheck;
    }

    /**
     * Method to determine whether support for Issuer scripts with a length of over 128 bytes is implemented
     *
     * @return true if the feature is implemented, false otherwise
     */
    public final boolean isScriptLengthGreaterThan128Bytes() {
        return issuerScriptLengthOver128;
    }

    /**
     * Method to update support for issuer script length support of greater than 128 bytes
     *
     * @param issuerScriptLengthOver128 set to true to indicate support, false otherwise
     */
    public void updateIssuerScriptLengthSupportGreaterThan128Bytes(boolean issuerScriptLengthOver128) {
        this.issuerScriptLengthOver128 = issuerScriptLengthOver128;
    }

    /**
     * Method to determine whether advice fields are supported or not
     *
     * @return true to indicate support, false otherwise
     */
    public final boolean isAdviceSupported() {
        return adviceSupport;
    }

    /**
     * Method to configure whether advice fields are supported or not
     *
     * @param adviceSupport set to true to indicate support, false otherwise
     */
    public void updateAdviceSupport(boolean adviceSupport) {
        this.adviceSupport = adviceSupport;
    }

    /**
     * Method to be used to query if GET DATA for PTC support is implemented
     *
     * @return true to indicate support, otherwise false
     */
    public final boolean isGetDataPTCSupported() {
        return getDataPtcSupported;
    }

    /**
     * Method to be used to configure support for GET DATA for PTC support
     *
     * @param getDataPtcSupported set to true to enable support, false otherwise
     */
    public void updateGetDataPTCSupport(boolean getDataPtcSupported) {
        this.getDataPtcSupported = getDataPtcSupported;
    }

    /**
     * Method to determine whether PSE support is enabled
     *
     * @return true to indicate its supported, false otherwise
     */
    public final boolean pseIsSupported() {
        return pseSupported;
    }

    /**
     * Method to set PSE support within the terminals current configuration
     *
     * @param pseSupported set to true to indicate support, false otherwise
     */
    public void updatePseSupport(boolean pseSupported) {
        this.pseSupported = pseSupported;
    }

    /**
     * Method to be used to query whether a particular transaction is be forced online
     *
     * @return true if the transaction is to be forced online, false otherwise
     */
    public final boolean transactionIsToBeForcedOnline() {
        return forceOnline;
    }

    /**
     * Method to configure whether transactions are to be forced online
     *
     * @param forceOnline set to true if transactions are to be forced online, false otherwise
     */
    public void updateForceOnlineCapability(boolean forceOnline) {
        this.forceOnline = forceOnline;
    }

    /**
     * Method to determine whether CDA Modes 3 and 4 are to be used
     *
     * @return true if modes 3 or 4 are to be used, false otherwise
     */
    public final boolean cdaModeOfOperationNeverAtGenAC1Arqc() {
        // Mode 3 or 4 sets the flag; a change of mode clears it.
        if (cdaMode == CdaMode.MODE3 || cdaMode == CdaMode.MODE4) {
            neverAtGenAc1Arqc = true;
        }
        return neverAtGenAc1Arqc;
    }

    /**
     * Method to determine whether CDA Modes 2 and 3 are to be used
     *
     * @return true if modes 2 or 3 are to be used, false otherwise
     */
    public final boolean cdaModeOfOperationNeverAtGenAC2Tc() {
        // As with the GenAC1 query, modes 2 or 3 set this flag; a change of mode clears it.
        if (cdaMode == CdaMode.MODE2 || cdaMode == CdaMode.MODE3) {
            neverAtGenAc2Tc = true;
        }
        return neverAtGenAc2Tc;
    }

    /**
     * Method to configure the preferred CDA mode within the terminals configuration
     *
     * @param cdaMode Mode required
     */
    public void updateCdaModeOfOperation(CdaMode cdaMode) {
        // The flags set by the two "never at GenAC" queries are cleared with the old mode.
        this.cdaMode = cdaMode;
        neverAtGenAc1Arqc = false;
        neverAtGenAc2Tc = false;
    }

    /**
     * Method to be used to determine whether the terminal is configured to force acceptance
     *
     * @return true if the terminal is configured to force the acceptance of transactions
     */
    public final boolean forcedAcceptance() {
        return forceAcceptance;
    }

    /**
     * Method to be used to query the configured forced transaction type
     *
     * @return The forced transaction type
     */
    public byte getForcedTransactionType() {
        return forcedTransactionType;
    }

    /**
     * Method to Update transaction acceptance status
     * @param forceAcceptance parameter to set forced acceptance to required state
     */
    public void updateForceAcceptanceStatus(boolean forceAcceptance) {
        this.forceAcceptance = forceAcceptance;
    }

    /**
     * Method to update the transaction type to be used at the terminal
     * @param forcedTransactionType Transaction type(s) required for the transaction
     */
    public void updateForceTransactionType(byte forcedTransactionType) {
        this.forcedTransactionType = forcedTransactionType;
    }

    /**
     * Method to determine whether CDA failure detection is set to occur before the Terminal Action Analysis
     * or after the first GenAC
     *
     * @return True if early failure detection is required, false otherwise
     */
    public final boolean detectCdaFailureBeforeTAA() {
        // Defaults to true, so CDA failure is checked before Terminal Action Analysis unless
        // configured otherwise.
        return cdaFailureDetection;
    }

    /**
     * Method to use to configure early detection of CDA failure
     * @param cdaFailureDetection Set to true to indicate early CDA failure detection is required, false for detection to occur after the first GenAC
     */
    public void updateCdaFailureDetectionBeforeTAA(boolean cdaFailureDetection) {
        this.cdaFailureDetection = cdaFailureDetection;
    }

    /**
     * Method to be used to configure whether Terminal Default Action Codes are to be processed before the first Generate AC
     * @param defaultActionCodesPriorToFirstGenAc Set to true if Terminal Default Action Codes are to be processed before the first Generate AC, false otherwise
     */
    public void updateDefaultActionCodesPriorToFirstGenAC(boolean defaultActionCodesPriorToFirstGenAc) {
        this.defaultActionCodesPriorToFirstGenAc = defaultActionCodesPriorToFirstGenAc;
    }

    /**
     * Method to be used to configure whether Terminal Default Action Codes are to be processed after the first Generate AC
     * @param defaultActionCodesPostFirstGenAc Set to true if Terminal Default Action Codes are to be processed after the first Generate AC, false otherwise
     */
    public void updateDefaultActionCodesPostFirstGenAC(boolean defaultActionCodesPostFirstGenAc) {
        this.defaultActionCodesPostFirstGenAc = defaultActionCodesPostFirstGenAc;
    }

    /**
     * Method to query whether Terminal Default Action Codes are set to be processed before the first Generate AC
     *
     * @return true if Terminal Default Action codes are to be processed before the first Generate AC command is sent
     */
    public final boolean processDefaultActionCodesPriorToFirstGenAC() {
        return defaultActionCodesPriorToFirstGenAc;
    }

    /**
     * Method to query whether Terminal Default Action Codes are set to be processed after the first Generate AC
     *
     * @return true if Terminal Default Action Codes are to be processed after the first Generate AC, false otherwise
     */
    public final boolean processDefaultActionCodesPostFirstGenAC() {
        return defaultActionCodesPostFirstGenAc;
    }

    /**
     * Method to configure the procedure for determining the particular default action codes
     * @param defaultAcProcedure set to true in order to indicate procedure specific default action codes are to be used
     */
    public void updateDefaultACProcedure(boolean defaultAcProcedure) {
        this.defaultAcProcedure = defaultAcProcedure;
    }

    /**
     * Method to determine the configured behavior in relation to default action codes
     *
     * @return true if the procedure specific default action codes are to be used, false otherwise
     */
    public final boolean getDefaultACProcedureBehavior() {
        // False by default, in which case the procedure specific default action codes are not
        // used.
        return defaultAcProcedure;
    }
}
