package com.sylatix.terminalsdk.internal;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.sylatix.terminalsdk.ConfigurationInterface;
import com.sylatix.terminalsdk.TransactionInterface;
import com.sylatix.terminalsdk.exception.ConfigurationException;
import com.sylatix.terminalsdk.exception.ExceptionCode;
import com.sylatix.terminalsdk.exception.LibraryCheckedException;
import com.sylatix.terminalsdk.exception.LibraryUncheckedException;
import com.sylatix.terminalsdk.exception.ReaderBusyException;
import com.sylatix.terminalsdk.iso8825.BerTlv;
import com.sylatix.terminalsdk.iso8825.TlvList;
import com.sylatix.terminalsdk.listeners.CardCommunicationProvider;
import com.sylatix.terminalsdk.listeners.CardholderConfirmationProvider;
import com.sylatix.terminalsdk.listeners.DEKListener;
import com.sylatix.terminalsdk.listeners.DisplayProvider;
import com.sylatix.terminalsdk.listeners.ResourceProvider;
import com.sylatix.terminalsdk.listeners.ScriptProvider;
import com.sylatix.terminalsdk.listeners.TransactionOutcomeObserver;
import com.sylatix.terminalsdk.listeners.TransactionProcessLogger;
import com.sylatix.terminalsdk.listeners.VerificationMethodProvider;
import com.sylatix.terminalsdk.objects.ContactBehavior;
import com.sylatix.terminalsdk.objects.ContentType;
import com.sylatix.terminalsdk.objects.UserInterfaceData;
import com.sylatix.terminalsdk.utility.TLVUtility;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * All configuration objects from the app are handed over to the central
 * {@link LibraryConfiguration} for further usage.
 */
public final class LibraryConfiguration implements ConfigurationInterface {

    private HashMap<String, CardCommunicationProvider> providers = new HashMap<String, CardCommunicationProvider>();

    private CardCommunicationProvider cardCommunicationProvider;

    private TransactionOutcomeObserver transactionObserver;

    private ResourceProvider resourceProvider;

    private VerificationMethodProvider verificationProvider;

    private ScriptProvider scriptProvider;

    private CardholderConfirmationProvider cardholderConfirmationProvider;

    private DisplayProvider displayProvider;

    private ReaderProfile selectedProfile;

    private TlvList actProfile;

    private ReaderProfile currentProfile;

    private ReaderOutcomeListener kernelSettings;

    private DEKListener dekListener;

    private CaptureConfig readerSession;

    private SessionController sessionController;

    // Encoded character table used by decode(...)
    private static char[] stringTable;

    private static long stringKey;

    static {
        try {
            stringKey = 8196676969062223014L;
            char[] chars = new char[1665];
            ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 1665);
            stringTable = chars;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public ConfigurationInterface withCardCommunication(CardCommunicationProvider... provider) throws ConfigurationException {
        logStep();

        if (provider == null) {
            throw new ConfigurationException(decode(0, 80, '\uc577').intern());
        }

        cardCommunicationProvider = provider[0];

        for (CardCommunicationProvider communicationProvider : provider) {
            if (communicationProvider == null) {
                throw new ConfigurationException(decode(0, 80, '\uc577').intern());
            }
            providers.put(communicationProvider.getDescription(), communicationProvider);
        }
        return this;
    }

    @Override
    public ConfigurationInterface withTransactionObserver(TransactionOutcomeObserver transactionObserver)
            throws ConfigurationException {
        if (transactionObserver == null) {
            throw new ConfigurationException(decode(80, 67, '\0').intern());
        }
        this.transactionObserver = transactionObserver;
        return this;
    }

    @Override
    public ConfigurationInterface withResourceProvider(ResourceProvider provider) throws ConfigurationException {
        if (provider == null) {
            throw new ConfigurationException(decode(147, 70, '\u57f8').intern());
        }
        resourceProvider = provider;

        try {
            Gson gson = new Gson();
            manifest = gson.fromJson(openResource(ConfigKeys.manifestResource.getResourceName()), ManifestHolder.class).MANIFEST;

            if (manifest == null) {
                throw new ConfigurationException(decode(217, 35, '\u64d0').intern());
            }
        } catch (JsonSyntaxException | JsonIOException e) {
            throw new ConfigurationException(decode(252, 54, '\u3589').intern());
        }

        return this;
    }

    public static ResourceHashes manifest;

    class ManifestHolder {

        ResourceHashes MANIFEST;
    }

    /**
     * Initialise reading from an opened Resource.
     */
    private BufferedReader openResource(String resourceName) throws ConfigurationException {

        MessageDigest md;
        try {
            md = MessageDigest.getInstance(decode(306, 5, '\u8d04').intern());
        } catch (NoSuchAlgorithmException e) {
            throw new ConfigurationException(decode(311, 37, '\0').intern());
        }

        DigestInputStream resourceData = new DigestInputStream(resourceProvider.getResource(resourceName), md);

        return new BufferedReader(new InputStreamReader(resourceData));
    }

    @Override
    public ConfigurationInterface withLogger(final TransactionProcessLogger logger) {
        if (logger == null) {
            log(decode(348, 91, '\0').intern());
        } else {
            registerLogger(logger);
            log(decode(439, 46, '\0').intern());
        }
        return this;
    }

    @Override
    public ConfigurationInterface withVerificationMethodProvider(VerificationMethodProvider verificationProvider) {

        if (verificationProvider == null) {
            log(decode(485, 78, '\u7ef6').intern());
            return this;
        }
        this.verificationProvider = verificationProvider;
        logStep();
        return this;
    }

    @Override
    public ConfigurationInterface withScriptProvider(ScriptProvider scriptProvider) {
        if (scriptProvider == null) {
            log(decode(563, 81, '\0').intern());
            return this;
        }
        this.scriptProvider = scriptProvider;
        logStep();
        return this;
    }

    @Override
    public ConfigurationInterface withCardholderApplicationConfirmation(CardholderConfirmationProvider cardholderConfirmationProvider) {
        if (cardholderConfirmationProvider == null) {
            log(decode(644, 107, '\u1c51').intern());
            return this;
        }
        this.cardholderConfirmationProvider = cardholderConfirmationProvider;
        logStep();
        return this;
    }

    @Override
    public ConfigurationInterface withMessageDisplayProvider(DisplayProvider displayProvider) {
        if (displayProvider == null) {
            log(decode(751, 89, '\0').intern());
            return this;
        }
        this.displayProvider = displayProvider;
        logStep();
        return this;
    }

    @Override
    public ConfigurationInterface withDekListner(DEKListener listener) {
        this.dekListener = listener;
        return this;
    }

    @Override
    public TransactionInterface initializeLibrary() throws ConfigurationException, LibraryCheckedException {
        if (providers.size() == 0) {
            throw new ConfigurationException(decode(840, 82, '\0').intern());
        }
        if (transactionObserver == null) {
            throw new ConfigurationException(decode(922, 93, '\0').intern());
        }
        if (resourceProvider == null) {
            throw new ConfigurationException(decode(1015, 88, '\0').intern());
        }

        ProfileManager.initialise(getResourceProvider());

        ResourceTagRegistry.init(getResourceProvider());

        CaPublicKeyStore.initialize(getResourceProvider());

        RevocationListModule.setup(getResourceProvider());

        ExceptionFileModule.setup(getResourceProvider());

        readerSession = ConfigLoader.load(getResourceProvider());

        sessionController = new SessionController(this);

        ensureDefaults();

        try {
            selectProfile(decode(1103, 10, '\ub4e3').intern());
            selectActProfile(decode(1113, 14, '\0').intern());
        } catch (ReaderBusyException e) {

            log(decode(1127, 66, '\u11d3').intern());
        }

        return new TransactionController(sessionController);

    }

    private void ensureDefaults() {
        if (this.displayProvider == null) {
            this.displayProvider = new DisplayProvider() {
                @Override
                public void displayMessage(UserInterfaceData data) {

                }
            };
        }
        if (contactBehavior == null) {
            contactBehavior = new ContactBehavior();
        }

    }

    @Override
    public boolean setInterface(String description) throws ConfigurationException {
        if (providers.containsKey(description)) {
            log(decode(1193, 37, '\u0c8a').intern() + description);

            cardCommunicationProvider = providers.get(description);
            applyProfileForInterface();
            return true;
        } else {
            throw new ConfigurationException(decode(1230, 25, '\0').intern() + description + decode(1255, 49, '\0').intern());
        }
    }

    private void applyProfileForInterface() {
        if (selectedProfile.getType().equalsIgnoreCase(decode(1304, 5, '\0').intern())) {
            String profile = "";

            switch (cardCommunicationProvider.getInterfaceType()) {
            case MAGSTRIPE:
                profile = selectedProfile.getContactlessMSProfile();
                break;
            case CONTACT:
                profile = selectedProfile.getContactProfile();
                currentProfile = ProfileManager.getInstance().getReaderProfile(profile);
                sessionController.applyProfile(currentProfile, false);
                return;
            case CONTACTLESS:
                profile = selectedProfile.getContactlessMCProfile();
                break;
            }
            currentProfile = ProfileManager.getInstance().getReaderProfile(profile);
            sessionController.applyProfile(currentProfile, false);
        }

    }

    /**
     * Selects the reader profile with the given name.
     */
    @Override
    public void selectProfile(String profileName) throws ReaderBusyException {
        if (sessionController.isBusy()) {
            throw new ReaderBusyException(decode(1309, 60, '\0').intern());
        }
        selectedProfile = ProfileManager.getInstance().getReaderProfile(profileName);
        currentProfile = selectedProfile;
        sessionController.applyProfile(selectedProfile, true);
        applyProfileForInterface();
        log(decode(1369, 41, '\uf50c').intern() + profileName);
    }

    private ContactBehavior contactBehavior;

    /**
     * Sets the behavior used for contact cards.
     */
    @Override
    public void updateContactBehaviour(ContactBehavior behavior) throws ReaderBusyException, LibraryCheckedException {
        if (sessionController.isBusy()) {
            throw new ReaderBusyException(decode(1309, 60, '\0').intern());
        }
        if (behavior == null) {
            log(decode(1410, 51, '\0').intern());
            throw new LibraryCheckedException(ExceptionCode.X6F42);
        }
        contactBehavior = behavior;
    }

    /**
     * Applies configuration TLVs. Only tag 0xFF8111 is processed, tag 0xDF8371 is skipped and any other tag is
     * logged and skipped.
     */
    @Override
    public void update(BerTlv... tlvs) throws ConfigurationException {
        try {
            for (BerTlv berTlv : tlvs) {

                if (berTlv.getNTag() == 0xFF8111) {
                } else {
                    if (berTlv.getNTag() != 0xDF8371) {
                        log(decode(1519, 19, '\0').intern() + berTlv.getTagObject().toString()
                                + decode(1538, 36, '\0').intern());
                    }
                    continue;
                }

                ArrayList rootNodes = TLVUtility.parseTlv(berTlv.getBytes(), ContentType.TLV, decode(1461, 1, '\0').intern());

                sessionController.applyTlvs(rootNodes);
                log(decode(1462, 57, '\u6530').intern());
            }
        } catch (Exception e) {
            throw new ConfigurationException(decode(1574, 33, '\0').intern() + e.getMessage());
        }
    }

    /**
     * Selects the act profile with the given name.
     */
    @Override
    public void selectActProfile(String profile) throws ReaderBusyException, LibraryUncheckedException {
        if (sessionController == null) {
            throw new LibraryUncheckedException(ExceptionCode.X0120);
        }
        if (sessionController.isBusy()) {
            throw new ReaderBusyException(decode(1309, 60, '\0').intern());
        }
        actProfile = ProfileManager.getInstance().getActivateProfile(profile);
        log(decode(1607, 43, '\0').intern() + profile);
    }

    protected void setKernelSettings(ReaderOutcomeListener kernelSettings) {
        if (this.kernelSettings == null) {
            this.kernelSettings = kernelSettings;
        }
    }

    public CardCommunicationProvider getCardCommunicationProvider() {
        return cardCommunicationProvider;
    }

    public TransactionOutcomeObserver getTransactionObserver() {
        return transactionObserver;
    }

    public ResourceProvider getResourceProvider() {
        return resourceProvider;
    }

    public VerificationMethodProvider getVerificationProvider() {
        return verificationProvider;
    }

    public ScriptProvider getScriptProvider() {
        return scriptProvider;
    }

    public CardholderConfirmationProvider getCardholderConfirmationProvider() {
        return cardholderConfirmationProvider;
    }

    public DisplayProvider getDisplayProvider() {
        return displayProvider;
    }

    public ReaderProfile getSelectedProfile() {
        return currentProfile;
    }

    public TlvList getActProfile() {
        return actProfile;
    }

    /**
     * Obtains the TLVs of the terminal data profile.
     */
    public TlvList getProfileTlvs() {
        return ProfileManager.getInstance().getTerminalDataProfile(decode(1650, 15, '\u46a9').intern());
    }

    public ReaderOutcomeListener getKernelSettings() {
        return kernelSettings;
    }

    public DEKListener getDekListener() {
        return dekListener;
    }

    public ContactBehavior getContactBehavior() {
        return contactBehavior;
    }

    public CaptureConfig getReaderSession() {
        return readerSession;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Passes a message to the logging class resolved at runtime.
     */
    private static void log(String message) {
        try {
            ((Class<?>) ClassLookup.resolve(6642, '\0', 38)).getMethod("d", String.class).invoke(null, message);
        } catch (Throwable e) {
            Throwable cause = e.getCause();
            if (cause != null) {
                throw sneakyThrow(cause);
            }
            throw sneakyThrow(e);
        }
    }

    /**
     * Calls the parameterless method of the logging class resolved at runtime.
     */
    private static void logStep() {
        try {
            ((Class<?>) ClassLookup.resolve(6642, '\0', 38)).getMethod("b").invoke(null);
        } catch (Throwable e) {
            Throwable cause = e.getCause();
            if (cause != null) {
                throw sneakyThrow(cause);
            }
            throw sneakyThrow(e);
        }
    }

    /**
     * Hands the app's logger to the logging class resolved at runtime.
     */
    private static void registerLogger(TransactionProcessLogger logger) {
        try {
            ((Class<?>) ClassLookup.resolve(6642, '\0', 38)).getMethod("registerLogger", TransactionProcessLogger.class)
                    .invoke(null, logger);
        } catch (Throwable e) {
            Throwable cause = e.getCause();
            if (cause != null) {
                throw sneakyThrow(cause);
            }
            throw sneakyThrow(e);
        }
    }

    /**
     * Decodes a string from the encoded character table.
     */
    private static String decode(int offset, int length, char key) {
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            chars[index] = (char) (int) (stringTable[offset + index] ^ index * stringKey ^ key);
        }
        return new String(chars);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
