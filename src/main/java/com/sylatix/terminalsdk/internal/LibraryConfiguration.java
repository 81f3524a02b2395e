/*
 * Collects the app's providers and listeners through chained with* calls, each of which returns
 * this same instance. initializeLibrary then checks the required ones, loads the resource-backed
 * modules, builds the SessionController and returns a TransactionController around it. Card
 * communication providers are kept by description so setInterface can switch the active one later.
 * The active provider's interface type picks which sub-profile of the selected reader profile is
 * applied. Profile selection, contact behaviour updates and act profile selection all use the
 * session controller, so they need initializeLibrary to have run first, and each of them is
 * refused while that controller reports busy.
 */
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
import java.io.IOException;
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

    /**
     * Registered providers keyed by getDescription(). A later provider with the same description
     * replaces the earlier one, and setInterface looks names up in this map.
     */
    private HashMap<String, CardCommunicationProvider> providers = new HashMap<String, CardCommunicationProvider>();

    /**
     * The active provider: the first one passed to withCardCommunication, later replaced by
     * setInterface.
     */
    private CardCommunicationProvider cardCommunicationProvider;

    private TransactionOutcomeObserver transactionObserver;

    private ResourceProvider resourceProvider;

    private VerificationMethodProvider verificationProvider;

    private ScriptProvider scriptProvider;

    private CardholderConfirmationProvider cardholderConfirmationProvider;

    private DisplayProvider displayProvider;

    /**
     * Profile chosen by name in selectProfile. Its type and its sub-profile names drive
     * applyProfileForInterface.
     */
    private ReaderProfile selectedProfile;

    /**
     * Activation profile TLVs stored by selectActProfile.
     */
    private TlvList actProfile;

    /**
     * Profile last applied to the session controller: either the selected profile itself or the
     * interface-specific profile chosen from it. getSelectedProfile returns this field, not
     * selectedProfile.
     */
    private ReaderProfile currentProfile;

    /**
     * Assigned at most once while non-null; see setOutcomeListener.
     */
    private ReaderOutcomeListener outcomeListener;

    private DEKListener dekListener;

    /**
     * Loaded by ConfigLoader during initializeLibrary and null before that.
     */
    private CaptureConfig captureConfig;

    /**
     * Created in initializeLibrary. Before that, selectProfile and updateContactBehaviour fail on
     * their isBusy call and selectActProfile throws X0120.
     */
    private SessionController sessionController;

    // Encoded character table used by decode(...)
    private static char[] stringTable;

    /**
     * Multiplied by the character index in decode. Only the low 16 bits of the product survive the
     * cast to char, and those depend only on the low 16 bits of this key.
     */
    private static long stringKey;

    static {
        try {
            stringKey = 8196676969062223014L;
            char[] chars = new char[1665];
            // ISO-8859-1 maps each string char to exactly one byte. ByteBuffer's default
            // big-endian order then joins each pair of bytes into one char, so the 1665 chars
            // consume 3330 bytes.
            ByteBuffer.wrap("\3056\211\361\\X \344\367\235\272-\016\263\335\236\240(t\314;f\216 R\321!p\364\000\270\254\017c\322\030\246\264uK9\257\214\231SA'\362\352\221\271(\r\317\320\220\247-k\231>j\215\036Q\227$c\353\036\277\264\002Z\326\340\245\241hX<\343\203\301V*\032\373\351\233\274y\000\315\327b\2329n\324=;\200\nT\251\033\011\356\007\262\265\001B\325\241\230\233oG3\360\206\217U*\031\311\354\222\263#\007\310\312%\231\002m\2500j\207]K\245\036D\342\253\261\273\004J\310\365\237\217bc\000AL\206\2318\345\2002\371\177P\313\227\030\353eS\261\242\376\025KM\227\246\344N1{}\317\312\024\027ec\303\260?\374\235I\276\226+\342\210/\343|S\310\256\025\364bM\256\274\373THs\224\263\341F.~z\327\307)\023\213`\315\2558\371\225F\362\223\034\337\203,\346yJ\305\364\022\023_T\253\346\370\001Eg\221\313\336*+$w\304\304?\020\202]\274\252 \366\215C\256\220Z\334\257)\354vJ\302\342W\271\033~\316\306\262oe\023(\251\234iO\0002\253\346K\251\244\034\252\300B\263\371f\232*+\235\374@\2334&\347\212\253i\036\025\301\234\265`x\r+\277\237QB\0235\242\371S\254\350\037\302\303L\266\361y\324-&\220\317Dg78\372\222\256i\021\002\304\250\210:{\037.\260\222\014E\366\010\260\374[\257\264\022\211\306/\211\310|\232 ;\223\317G{\n\026\375\333\241d\024\037\307\243\213L~X!\272\225UX\376\013\201\377hd\204(\036\375\371\201\002V:\033\213\257G|5\001\225\325t\232\317/\227\3638\200\323U\245\031\004\256\331s\260\007\031\324\361\230\\-n\362\375\206IK`\030\210\254cq&\006\330\312x\237\313,\277\360~\205\322J\3625\335yG\254\240\320[\007cJ\322\376\036-lP\314\204-\313\226~\316\242a\321\212\004\374H]\377\200\"\351V@\205\250\311\005|7\243\256\327\014\032lI\323\3751 +W\317\233(\316\211}\263\241+\324\212\033\245OI\362\264&\026UI\230\343\314\030sl\246\225\352\035\031`L\313\3604'\227j\211\236\005\315\266p\324\244\177\353\371\215W\301\352\024\011h\333\277\255\000TL\316\231)\345\3222\374\177W\313\203\030\357eC\261\242\376\\KC\227\244\344\0111{}\310\312\011\027rc\304\260?\374\330I\367\2267\342\312/\376|Y\310\250\025\242bI\256\270\373\025Hs\224\254\341\007.nz\336\307=\000NL\311\231l\345\2362\367\177Y\313\203\030\357eB\261\366\376\013KC\227\273\344N1g}\317\312\020\027vc\300\260;\374\235I\372\226h\342\312/\343|Y\310\374\025\366b@\256\253\373THv\224\251\341\004.~z\323\307*\023\207`\204\2558\371\205F\370\223O\337\302,\377yG\305\240\022\022_O\253\263\370\030E2\221\317\336,+mw\336\3049\020\230]\373\252b\366\211C\340\220M\334\372)\357v@\302\354\017\033\\l\250\315\365DBf\216\337\3331'\334t\317\301-\r\235Z\347\247[\363\207@\343\215_\331\362&\031sj\277\344\014\013Y|\245\332\362r\000AL\206\231 \345\2352\377\177Y\313\201\030\370e\020\261\276\376\035KQ\227\350\344\0141q}\337\312\016\027&c\336\2607\374\237I\367\2267\342\236/\365|D\310\271\025\346b\010\256\271\373\035Hn\224\250\341F.xz\332\307=\023\336`\310\255#\371\222F\344\223]\337\220,\361y\000~\2702?\347\232\233rL\013\001\272\265{f\032\033\257\317C\200\3535\240\351W\232\367O\214\003l\264\373i\225\035.\316\314\202a7\014\350\222\234lQ\024\002\257\266\\k\035\034\272\320]\205\3606\314\352A\237\361P\211\004d\271\311ma\036$\323\331\207h8[\355\352\241bR\033\007\252\273Kl\352!\277\325S\206\373;\220\357'\240\307U\234\011|\272\325nt#\017\324\304\210m=X\356\265\242EW\032\010\274\274\032q\346\"\213\326h\213\341<\227\360/\245\320Yz\n1\277\332s6\000NL\311\231l\345\2012\373\177L\313\215\030\372eD\261\366\376\014KP\227\247\344\0301}}\336\312\005\027tc\214\260%\374\231I\355\226d\342\215/\371|@\310\271\025\354b\023\256\356\373\035Hi\224\263\341\023.iz\300\307x\023\215`\307\2558\371\231F\346\223H\337\221,\250yY\305\275\022\026_L\253\346\370\002E}\221\314\336~+fw\317\304p\020\236]\375\252,\366\214C\342\220Q\334\276)\240vO\302\242\017R\\l\250\326\365\rBy\216\220\333%'\231t\321\301;\r\207Z\373\247T\363\316\034\037P\230\205=\371\300.\250c\035\327\321\004\263y\016\255\353\342IW\026\213\353\370\037-&a\204\326_\0131\177\224\254q\340\304U\256\212a\376\3223\256`\011\324\255\011\243~\013\262\360\347ST\"\210\365\375R2/f\303\333~\017\316|\206\261;\345\306Z\256\217\033\303\3260\267eS\331\245\016JC\037\267\363\344\035Y7\215\201\302j7uk\232\330q\014\327A\241\266z\352\332_\276\214\021\300\3425\276j\031\336\275\023J@:\264\317\351V^3\222\216\307t;\310h\235\3359\021\310F\254\273\037\357\331\\\270\221\010\305\367:\011o.\243\346\020PE(\271\211\356j#s\227\215\304w8\300m\353\242r\026\326K\257\270\007\354\341!@\226\031\312\377?Dl5\240\303\000NL\311\231l\345\2372\375\177M\313\227\030\353eW\261\263\376\\KF\227\241\344\0351d}\326\312\001\027\177c\214\260\"\374\212I\361\2262\342\203/\364|S\310\256\025\242b_\256\257\373\007H:\224\247\341\017.zz\327\3076\023\305`\204\255'\371\225F\345\223O\337\203,\357yK\305\247\022Z_F\253\251\370\036E2\221\314\3366+aw\212\3043\020\227]\356\252&\366\200C\341\220X\334\276)\345vT\302\354\017\005\\q\250\322\365\010B*\216\336\3339'\210t\202\301*\r\213Z\264\247^\363\211@\365\215\\\331\276&\031sg\277\241\014\016Y>\000TL\316\231)\345\3222\364\177W\313\206\030\370eQ\261\244\376\005K\002\227\253\344\0171z}\324\312\017\027rc\214\260!\374\214I\377\2266\342\236/\252|\026\310\262\025\355b\010\256\255\373\025Hh\224\244\341F.oz\335\3075\023\223`\321\255$\371\231F\365\223]\337\226,\341yA\305\272\022Z_P\253\264\370\003Ed\221\321\336:+aw\330\304p\020\236]\375\2521\366\310C\354\220Q\334\277)\356v\006\302\257\017\035\\v\250\330\365\rBm\216\305\333$'\231t\306\301h\r\206Z\361\247H\363\205@\250\000TL\316\231)\345\3222\364\177W\313\206\030\370eQ\261\244\376\005K\002\227\253\344\0171z}\324\312\017\027rc\214\260!\374\214I\377\2266\342\236/\252|\026\310\262\025\355b\010\256\272\373\006H{\224\256\341\025.mz\321\307,\023\227`\313\255$\371\320F\371\223I\337\226,\353yA\305\271\022\037_\000\253\251\370\016Ea\221\335\336,+rw\317\304\"\020\326]\364\252#\366\233C\256\220V\334\277)\345vH\302\354\017\021\\w\250\320\365\002Bc\216\327\333#'\216t\307\301,\r\316Z\366\247_\363\206@\351\215^\331\267&Xsm\277\260\014\013Yb\245\302\3625?l\213\317\000TL\316\231)\345\3222\364\177W\313\206\030\370eQ\261\244\376\005K\002\227\253\344\0171z}\324\312\017\027rc\214\260!\374\214I\377\2266\342\236/\252|\026\310\262\025\355b\010\256\274\373\021Hi\224\257\341\023.~z\321\307=\023\336`\324\2558\371\237F\340\223U\337\206,\355y\\\305\364\022\022_A\253\265\370LEp\221\335\336;+jw\212\3043\020\231]\362\252$\366\201C\351\220A\334\250)\345vB\302\354\017\024\\w\250\314\365DBx\216\325\3337'\230t\313\301&\r\211Z\264\247H\363\205@\365\215C\331\247&\ns}\277\241\014\031\264\256\3700-\303Qe\206\022\313\215\177u\254\000\321\276\005P\000AL\305\2318\345\2332\356\177_\313\220\030\357es\261\271\376\021KO\227\247\344\000\021\207]\035\210\372\364\001#/n\210\332Q\0118t\226\240i\357\333Z\321\206k\365\317 \250l\017\333\332\006\271r\032\241\362\355\013X:\207\362\363K>&m\305\331a\004>s\217\277=\352\324Y\254\205\177\360\320?\274k\025\326\356\002IqW\274\373\350FW&\202\216\316D=(h\230\324'\003\335N\233\272p\351\237T\263\200\016\317\354:\263f\034\325\361\001\005L&\273\342\347\033R?\201\222\315z8*g\333\014\304@C\225\261\351X>as\303\307\007\024ti\331\2754\362\237G\306\233%\350\304=\375qQ\306\230\033\350o\006\274\273\360\035Ey\232\243\356\025#tp\325\3045\031in\326\242-\367\221D\376\230j\355\230\"\351v\002\313\362\000NL\311\231l\345\2022\352\177Q\313\222\030\343eT\261\263\376\016K\002\227\241\344\03514}\321\312\016\027ic\333\260<\374\330I\370\226+\342\230/\260\000 L\307\231?\345\3222\371\177P\313\304\030\343e^\261\242\376\031KP\227\256\344\0171w}\337\312L\027&c\337\260=\374\330I\354\226!\342\215/\371|E\310\250\025\347bZ\256\356\373\035Hn\224\263\341F.|z\300\3077\023\210`\315\255.\371\225F\344\223\034\337\204,\341y\\\305\247\022\016_\016\000ML\323\231 \345\2062\361\000TL\316\231)\345\3222\352\177[\313\205\030\356eU\261\244\376\\KK\227\273\344N1v}\317\312\023\027\177c\227\260r\374\213I\373\2260\342\236/\371|X\310\273\025\361b\010\256\255\373\025Ht\224\256\341\011.xz\222\307;\023\226`\305\255$\371\227F\363\223\034\337\213,\346y\016\305\265\022Z_T\253\264\370\rE|\221\313\336?+gw\336\3049\020\231]\362\252l\365X\271\302l%\020\336\307\346\212W>\211\355\342\220YD\250\013P\276^b\266\021\r\304~\210\337?\000\342o\226\200E0\011\233\274\345ch\027\217\332\362\211\032=\245\340\375\227A[\342\016\021\275ea\354\024\011\333a\217\32228\346\227\225\314X|\014\334\000TL\316\231)\345\3222\373\177Q\313\212\030\376eQ\261\265\376\010K\002\227\252\344\0131|}\333\312\026\027oc\303\260'\374\212I\276\226#\342\203/\346|S\310\262\025\242bA\256\275\373THt\224\265\341\n.`z\222\3079\023\220`\300\255j\371\231F\345\223\034\337\213,\357y@\305\273\022\010_E\253\242\370B\000-ed)\376\374\031\200\342W\313\032a\256\272}\334\000i\324\201\2339.`\362\231\201*TM\030\345\257>r\026\006\370\325\003\231\274,\317\363T\207\255J\301\031u\255\314p\323\007h\313\216\236(-C\361\225\2042K\034\037\366\242\007v\356\005\340\310\022\234\245#\206\366~\272\267I\331\034z\240\201w8:0\316\205\2359 Q\364\373\273\007N[\022\364\241N\000UL\326\231(\345\2232\354\177[\313\304\030\343eW\261\270\376\023KP\227\255\344\03514}\316\312\001\027ac\214\000 L\325\231%\345\2342\373\177[\313\304\030\343eD\261\366\376\025KQ\227\350\344\0001{}\316\312@\027gc\214\2601\374\227I\360\226\"\342\203/\367|C\310\256\025\343b\\\256\247\373\033Ht\224\340\341\022.mz\325\000CL\311\231\"\345\2242\361\177Y\313\221\030\370eQ\261\242\376\025KM\227\246\344N1p}\333\312\024\027gc\214\260%\374\231I\355\226d\342\230/\365|\\\310\271\025\341b\\\256\253\373\020H \224\340\000TL\316\231)\345\3222\371\177]\313\220\030\343eF\261\267\376\010KG\227\350\344\0361f}\325\312\006\027oc\300\2607\374\330I\360\226+\342\235/\260|_\310\262\025\242b]\256\275\373\021H:\224\251\341\025.,z\321\3079\023\222`\310\255/\371\224F\254\223\034F\375\nj\337\227\2436tX9\371\215,^O#\335\367\032\270\263\r\352\321\024\242\253w\311"
                    .getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 1665);
            // The table is published only after it has been completely filled.
            stringTable = chars;
        } catch (Throwable e) {
            // getBytes with a charset name declares UnsupportedEncodingException. sneakyThrow
            // rethrows any failure unchanged without a throws clause, and a failure here makes
            // initialisation of the class fail.
            throw sneakyThrow(e);
        }
    }

    @Override
    public ConfigurationInterface withCardCommunication(CardCommunicationProvider... provider) throws ConfigurationException {
        // logStep runs before the null check, so it is called even when this method then throws.
        logStep();

        // An explicit null in place of the varargs array is rejected with the same message as a
        // null element.
        if (provider == null) {
            throw new ConfigurationException(decode(0, 80, '\uc577').intern());
        }

        // The first element becomes active before the loop checks any element. With an empty
        // array, this index throws ArrayIndexOutOfBoundsException.
        cardCommunicationProvider = provider[0];

        for (CardCommunicationProvider communicationProvider : provider) {
            // If a later element is null, the active provider and the entries registered before it
            // remain in place when the exception is thrown.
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
        // The observer is required. initializeLibrary checks it again in case this method was
        // never called.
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
        // Stored before the manifest is read, because openResource reads from this field. If
        // reading then fails, the provider stays set.
        resourceProvider = provider;

        // try-with-resources closes the reader, and with it the wrapped resource stream, on both
        // success and failure.
        try (BufferedReader reader = openResource(ConfigKeys.manifestResource.getResourceName())) {
            Gson gson = new Gson();
            // Gson binds the top-level JSON key MANIFEST to the holder's field of that name. The
            // result goes into the static manifest field shared by every instance.
            manifest = gson.fromJson(reader, ManifestHolder.class).MANIFEST;

            if (manifest == null) {
                throw new ConfigurationException(decode(217, 35, '\u64d0').intern());
            }
        } catch (JsonSyntaxException | JsonIOException | IOException e) {
            // Malformed JSON, a Gson I/O error and a failed read or close all become one
            // ConfigurationException. The original exception is not attached.
            throw new ConfigurationException(decode(252, 54, '\u3589').intern());
        }

        return this;
    }

    /**
     * Static, so each withResourceProvider call that parses a manifest overwrites it for all
     * instances.
     */
    public static ResourceHashes manifest;

    /**
     * Exists only so Gson has a target type. Renaming its field would break the binding to the
     * JSON key.
     */
    class ManifestHolder {

        ResourceHashes MANIFEST;
    }

    /**
     * Initialise reading from an opened Resource.
     */
    private BufferedReader openResource(String resourceName) throws ConfigurationException {

        // The digest algorithm name comes from decode. If the platform lacks that algorithm, the
        // failure becomes a ConfigurationException.
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(decode(306, 5, '\u8d04').intern());
        } catch (NoSuchAlgorithmException e) {
            throw new ConfigurationException(decode(311, 37, '\0').intern());
        }

        // Bytes read through the returned reader pass through the digest as they are consumed.
        // resourceProvider must already be set.
        DigestInputStream resourceData = new DigestInputStream(resourceProvider.getResource(resourceName), md);

        // InputStreamReader without a charset argument uses the platform default charset.
        return new BufferedReader(new InputStreamReader(resourceData));
    }

    @Override
    public ConfigurationInterface withLogger(final TransactionProcessLogger logger) {
        // A null logger is not an error. Only a message is logged, and registerLogger is not
        // called.
        if (logger == null) {
            log(decode(348, 91, '\0').intern());
        } else {
            // Registration happens before the confirmation message is logged.
            registerLogger(logger);
            log(decode(439, 46, '\0').intern());
        }
        return this;
    }

    @Override
    public ConfigurationInterface withVerificationMethodProvider(VerificationMethodProvider verificationProvider) {

        // Optional provider: null logs a message, keeps any previous value and returns without
        // calling logStep.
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
        // Same optional pattern: null only logs and leaves the stored provider unchanged.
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
        // Same optional pattern: null only logs and leaves the stored provider unchanged.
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
        // Null only logs. ensureDefaults later fills in a no-op display provider if none was ever
        // set.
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
        // No null check here, so passing null clears a listener set earlier.
        this.dekListener = listener;
        return this;
    }

    @Override
    public TransactionInterface initializeLibrary() throws ConfigurationException, LibraryCheckedException {
        // The checks run in order: providers, then observer, then resource provider. The first one
        // missing throws before any module is initialised.
        if (providers.size() == 0) {
            throw new ConfigurationException(decode(840, 82, '\0').intern());
        }
        if (transactionObserver == null) {
            throw new ConfigurationException(decode(922, 93, '\0').intern());
        }
        if (resourceProvider == null) {
            throw new ConfigurationException(decode(1015, 88, '\0').intern());
        }

        // Each module receives the same resource provider, in this fixed order. Any exception
        // propagates, and no controller is returned.
        ProfileManager.initialise(getResourceProvider());

        ResourceTagRegistry.init(getResourceProvider());

        CaPublicKeyStore.initialize(getResourceProvider());

        RevocationListModule.setup(getResourceProvider());

        ExceptionFileModule.setup(getResourceProvider());

        captureConfig = ConfigLoader.load(getResourceProvider());

        // Created after the modules and before profile selection, because selectProfile and
        // selectActProfile both call it.
        sessionController = new SessionController(this);

        // Defaults are filled in before any profile is applied.
        ensureDefaults();

        try {
            // Both names come from decode. If the reader is busy, selectProfile throws, so the act
            // profile is not selected either; only a message is logged and initialisation still
            // returns a controller.
            selectProfile(decode(1103, 10, '\ub4e3').intern());
            selectActProfile(decode(1113, 14, '\0').intern());
        } catch (ReaderBusyException e) {

            log(decode(1127, 66, '\u11d3').intern());
        }

        // Each call builds a new controller around the same session controller.
        return new TransactionController(sessionController);

    }

    private void ensureDefaults() {
        // A no-op display provider lets later code call displayMessage without a null check.
        if (this.displayProvider == null) {
            this.displayProvider = new DisplayProvider() {
                @Override
                public void displayMessage(UserInterfaceData data) {

                }
            };
        }
        // Keeps any behaviour already set and creates a default one otherwise.
        if (contactBehavior == null) {
            contactBehavior = new ContactBehavior();
        }

    }

    @Override
    public boolean setInterface(String description) throws ConfigurationException {
        // Requires an exact match with a description registered through withCardCommunication.
        if (providers.containsKey(description)) {
            log(decode(1193, 37, '\u0c8a').intern() + description);

            // The provider is switched first, so applyProfileForInterface chooses the sub-profile
            // for the new interface type.
            cardCommunicationProvider = providers.get(description);
            applyProfileForInterface();
            return true;
        } else {
            // An unknown description throws and leaves the active provider unchanged.
            throw new ConfigurationException(decode(1230, 25, '\0').intern() + description + decode(1255, 49, '\0').intern());
        }
    }

    private void applyProfileForInterface() {
        // Before initialisation no profile is selected; initialisation applies the interface then.
        if (selectedProfile != null && selectedProfile.getType().equalsIgnoreCase(decode(1304, 5, '\0').intern())) {
            // Worked example: with a selected profile of the matching type and a CONTACTLESS
            // provider, getContactlessMCProfile names the profile that is looked up and applied
            // with false. A MAGSTRIPE provider uses getContactlessMSProfile instead.
            String profile = "";

            switch (cardCommunicationProvider.getInterfaceType()) {
            case MAGSTRIPE:
                profile = selectedProfile.getContactlessMSProfile();
                break;
            // CONTACT applies its profile and returns directly, which has the same effect as the
            // shared path below.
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
        // Needs initializeLibrary to have created sessionController, and refuses while a
        // transaction keeps the reader busy.
        if (sessionController.isBusy()) {
            throw new ReaderBusyException(decode(1309, 60, '\0').intern());
        }
        selectedProfile = ProfileManager.getInstance().getReaderProfile(profileName);
        currentProfile = selectedProfile;
        // The whole profile is applied with true first. applyProfileForInterface may then apply
        // the interface sub-profile with false, which leaves currentProfile pointing at that
        // sub-profile.
        sessionController.applyProfile(selectedProfile, true);
        applyProfileForInterface();
        // Logged only after applying succeeds. If the lookup or apply throws, nothing is logged.
        log(decode(1369, 41, '\uf50c').intern() + profileName);
    }

    private ContactBehavior contactBehavior;

    /**
     * Sets the behavior used for contact cards.
     */
    @Override
    public void updateContactBehaviour(ContactBehavior behavior) throws ReaderBusyException, LibraryCheckedException {
        // Busy is checked before null, so a busy reader is reported even when the argument is
        // null.
        if (sessionController.isBusy()) {
            throw new ReaderBusyException(decode(1309, 60, '\0').intern());
        }
        if (behavior == null) {
            log(decode(1410, 51, '\0').intern());
            // A null behaviour is logged and rejected with X6F42, and the stored behaviour is
            // kept.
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
            // A null array throws NullPointerException inside the try and comes out as
            // ConfigurationException. TLVs handled before a failing one stay applied.
            for (BerTlv berTlv : tlvs) {

                // Only 0xFF8111 falls through to parsing; every other tag reaches continue.
                if (berTlv.getNTag() == 0xFF8111) {
                } else {
                    // 0xDF8371 is skipped silently, while any other tag is logged with its tag
                    // object before being skipped.
                    if (berTlv.getNTag() != 0xDF8371) {
                        log(decode(1519, 19, '\0').intern() + berTlv.getTagObject().toString()
                                + decode(1538, 36, '\0').intern());
                    }
                    continue;
                }

                // The TLV's bytes are parsed as TLV content. The resulting raw ArrayList of root
                // nodes goes to the session controller unchanged.
                ArrayList rootNodes = TLVUtility.parseTlv(berTlv.getBytes(), ContentType.TLV, decode(1461, 1, '\0').intern());

                sessionController.applyTlvs(rootNodes);
                // One log line is written per applied TLV.
                log(decode(1462, 57, '\u6530').intern());
            }
        } catch (Exception e) {
            // Only the cause's message is appended, not the cause itself. A NullPointerException
            // without a message therefore yields text ending in "null".
            throw new ConfigurationException(decode(1574, 33, '\0').intern() + e.getMessage());
        }
    }

    /**
     * Selects the act profile with the given name.
     */
    @Override
    public void selectActProfile(String profile) throws ReaderBusyException, LibraryUncheckedException {
        // The explicit null check gives X0120 here, where selectProfile would fail with a
        // NullPointerException instead.
        if (sessionController == null) {
            throw new LibraryUncheckedException(ExceptionCode.X0120);
        }
        if (sessionController.isBusy()) {
            throw new ReaderBusyException(decode(1309, 60, '\0').intern());
        }
        actProfile = ProfileManager.getInstance().getActivateProfile(profile);
        log(decode(1607, 43, '\0').intern() + profile);
    }

    protected void setOutcomeListener(ReaderOutcomeListener outcomeListener) {
        // Only the first non-null listener sticks. A null argument leaves the field open for a
        // later call.
        if (this.outcomeListener == null) {
            this.outcomeListener = outcomeListener;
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

    /**
     * Returns the profile last applied, which after interface selection is the sub-profile rather
     * than the named profile.
     */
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
        // The lookup, using a name from decode, runs on every call; the result is not cached.
        return ProfileManager.getInstance().getTerminalDataProfile(decode(1650, 15, '\u46a9').intern());
    }

    public ReaderOutcomeListener getOutcomeListener() {
        return outcomeListener;
    }

    public DEKListener getDekListener() {
        return dekListener;
    }

    public ContactBehavior getContactBehavior() {
        return contactBehavior;
    }

    public CaptureConfig getCaptureConfig() {
        return captureConfig;
    }

    @Override
    public String toString() {
        // Identical to Object.toString: class name, '@' and hexadecimal hash code.
        return super.toString();
    }

    /**
     * Passes a message to the logging class resolved at runtime.
     */
    private static void log(String message) {
        // Resolves a class through ClassLookup with fixed arguments and invokes its static method
        // that takes a String, with a null receiver.
        try {
            ((Class<?>) ClassLookup.resolve(6642, '\0', 38)).getMethod("d", String.class).invoke(null, message);
        } catch (Throwable e) {
            // Method.invoke wraps exceptions thrown by the invoked method in
            // InvocationTargetException, so the cause is unwrapped and rethrown unchanged.
            Throwable cause = e.getCause();
            if (cause != null) {
                throw sneakyThrow(cause);
            }
            // Failures with no cause, such as a missing method, are rethrown as they are.
            throw sneakyThrow(e);
        }
    }

    /**
     * Calls the parameterless method of the logging class resolved at runtime.
     */
    private static void logStep() {
        // Same reflective pattern as log, calling the static method that takes no arguments.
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
        // Same reflective pattern, passing the app's logger to the resolved class's static
        // registerLogger method.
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
        // Worked example: char i is stringTable[offset + i] ^ (i * stringKey) ^ key, cut to 16
        // bits. For i = 0 the middle term is zero, so the first char is the table char XOR key,
        // and with key '\0' the key term drops out. The calls here use consecutive ranges: 0+80 =
        // 80, 80+67 = 147, and so on up to 1650+15 = 1665, the table length.
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            // offset + length must not exceed 1665, or the table index throws
            // ArrayIndexOutOfBoundsException.
            chars[index] = (char) (stringTable[offset + index] ^ index * stringKey ^ key);
        }
        // Callers intern the result, so equal messages share one String instance.
        return new String(chars);
    }

    /**
     * The cast to T is erased at runtime, so any Throwable, checked or not, is rethrown without
     * being declared or wrapped.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // This method never returns. The RuntimeException return type lets callers write throw
        // sneakyThrow(e), which satisfies the compiler's flow analysis.
        throw (T) thrown;
    }
}
