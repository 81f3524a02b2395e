package card;

import com.sylatix.terminalsdk.exception.L1RSPException;
import com.sylatix.terminalsdk.listeners.CardCommunicationProvider;
import com.sylatix.terminalsdk.utility.ByteUtility;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/**
 * A stand-in for a payment card in its reader, for the tests and the example: it is no real card and no
 * real reader. It answers each command from its own data: SELECT of the PPSE, the PSE and its applications,
 * GET PROCESSING OPTIONS, READ RECORD by its AFL, GET DATA, PUT DATA, VERIFY against its PIN with a PIN try
 * counter, and GENERATE AC, whose cryptogram it computes over the CDOL1 data with its own key and whose
 * cryptogram type it decides: the terminal's request, lowered to ARQC above its own offline limit, AAC when
 * asked or when it declines. For offline data authentication it holds an issuer and an ICC key pair and their
 * certificates, made with the card under a test CA key, signs its static data, and signs the data it is sent in
 * INTERNAL AUTHENTICATE and in a GENERATE AC that asks for CDA. Made for the MAGSTRIPE interface, it also has the
 * mag-stripe records (Track 1 and Track 2 with their bitmaps, UDOL) and answers COMPUTE CRYPTOGRAPHIC CHECKSUM
 * with CVC3s it computes with its key over the unpredictable number and its ATC.
 */
public class StandInCard implements CardCommunicationProvider {

    /** Its applications: AID, label, priority, kernel ID. */
    private String[][] applications = {{"A0000000041010", "MASTERCARD", "1", "02"}, {"A0000000031010", "VISA", "2", "03"}};

    /** Its data objects by tag (hex); records and answers are built from them. */
    private final Map<String, String> data = new LinkedHashMap<>();

    /**
     * The tags of each record, by "SFI:record"; SFI 1 and 2 hold the application's records, 3 the mag-stripe ones
     * (read when its AFL names them), 9 the PSE.
     */
    private static final Map<String, String[]> RECORDS = new LinkedHashMap<>();

    static {
        RECORDS.put("1:1", new String[] {"57", "5F20"});
        RECORDS.put("2:1", new String[] {"5A", "5F24", "5F25", "5F28", "5F34", "9F07", "9F08", "9F42", "8C", "8E"});
        RECORDS.put("2:2", new String[] {"9F0D", "9F0E", "9F0F", "9F24"});
        RECORDS.put("2:3", new String[] {"8F", "90", "92", "9F32", "9F49", "9F4A"});
        RECORDS.put("2:4", new String[] {"93"});
        RECORDS.put("2:5", new String[] {"9F46", "9F47", "9F48"});
        RECORDS.put("3:1", new String[] {"9F6C", "9F62", "9F63", "9F64", "56", "9F65", "9F66", "9F67", "9F6B", "9F69"});
    }

    /**
     * The private half (modulus, private exponent) of the test CA key A000000004 F0, whose public half (exponent 3)
     * ships in CaPublicKeys.json. A test key: it certifies nothing but this stand-in.
     */
    private static final BigInteger CA_MODULUS = new BigInteger(
            "8E6337F8658BC10EB0C897166F38E991E0A1E6EDA2856683E1D1361EFF2916FADD577577B1132D11"
            + "3FD9B2639C0B5A70D410158277797149196B0E133FCAB4A45DB6FE62D91195C3C2068D9F8B0AE3F7"
            + "32DA6615A4E2DC5BB5AF1AE9076C0221C3873C02735E82E54F0D3B18454108CC7398D38D26F2FCDE"
            + "14144FBF1FEA30DB", 16);
    private static final BigInteger CA_PRIVATE_EXPONENT = new BigInteger(
            "17BB33FEBB974AD7C8216E83BD3426EDA57051279B163BC0A5A2DE5A7FDC2E7F24E3E8E9482DDCD8"
            + "354EF3109A01E46823580395BE943D8C2EE72D03354C737079BF66ADA918F4F39632A1B919647A5B"
            + "69A82F9A5702B47155C1F287C1FCD1C6EA3A0DF38C1A051C0F384364110C5050520D31052412CDED"
            + "CD19FDE61C962517", 16);

    /** Its issuer and ICC key pairs, made with the card. */
    private final KeyPair issuerKeys = keyPair(1024), iccKeys = keyPair(768);
    private String issuerSerial = "000001";
    private byte[] pdolData = new byte[0];
    private boolean combined;
    private final InterfaceType interfaceType;
    private final byte[] key = "stand-in card key".getBytes(StandardCharsets.US_ASCII);
    private String pin = "1234";
    private int pinTries = 3;
    private int atc;
    private long offlineLimit = 30000;
    private boolean declines;
    private boolean ppse = true;
    private boolean pse = true;
    private int failingInstruction = -1;
    private int failingStatusWord;
    private boolean readerConnected;
    private boolean cardPresent;

    /** A contactless card. */
    public StandInCard() {
        this(InterfaceType.CONTACTLESS);
    }

    public StandInCard(InterfaceType interfaceType) {
        this.interfaceType = interfaceType;
        set("5A", "5413330089010434");
        set("5F24", "301231");
        set("5F25", "200101");
        set("5F28", "0826");
        set("5F34", "01");
        set("5F20", ByteUtility.byteArrayToHexString(ascii("STAND-IN/CARD")));
        set("57", "5413330089010434D30122010000000000000F");
        set("82", "1800");
        set("94", "0801010010010200");
        set("9F38", "9F02069F1A029F3704");
        set("8C", "9F02069F03069F1A0295055F2A029A039C019F37049F35019F3403");
        set("8E", "000000000000000001031F03");
        set("9F07", "FF00");
        set("9F08", "0002");
        set("9F42", "0826");
        set("9F0D", "0000000000");
        set("9F0E", "0000000000");
        set("9F0F", "0000000000");
        set("9F10", "0110A00003220000");
        set("9F13", "0000");
        if (interfaceType == InterfaceType.MAGSTRIPE) {
            set("94", "080101001001020018010100");
            set("9F6C", "0001");
            set("56", ByteUtility.byteArrayToHexString(ascii("B5413330089010434^STAND-IN/CARD^30122010000000000000")));
            set("9F62", "00000000000E");
            set("9F63", "0000000001F0");
            set("9F64", "02");
            set("9F6B", "5413330089010434D30122010000000000000F");
            set("9F65", "000E");
            set("9F66", "01F0");
            set("9F67", "02");
            set("9F69", "9F6A04");
        }
        set("8F", "F0");
        set("9F49", "9F3704");
        set("9F4A", "82");
        certify();
    }

    /** Sets a data object (hex tag and value); a null value removes it. */
    public final StandInCard set(String tag, String value) {
        if (value == null) {
            data.remove(tag);
        } else {
            data.put(tag, value);
        }
        return this;
    }

    /** The value of a data object, as GET DATA would return it; null when the card has none. */
    public final String get(String tag) {
        return tag.equals("9F36") ? String.format("%04X", atc) : tag.equals("9F17") ? String.format("%02X", pinTries)
                : data.get(tag);
    }

    /** Its applications, each "AID/label/priority/kernel ID". */
    public final StandInCard setApplications(String... entries) {
        applications = new String[entries.length][];
        for (int i = 0; i < entries.length; i++) {
            applications[i] = entries[i].split("/");
        }
        return this;
    }

    public final StandInCard setPin(String pin) {
        this.pin = pin;
        return this;
    }

    /** The PIN tries it has left. */
    public final StandInCard setPinTries(int pinTries) {
        this.pinTries = pinTries;
        return this;
    }

    /** The amount (minor units) above which it turns a TC request into an ARQC. */
    public final StandInCard setOfflineLimit(long offlineLimit) {
        this.offlineLimit = offlineLimit;
        return this;
    }

    /** Whether it answers every GENERATE AC with an AAC. */
    public final StandInCard setDeclines(boolean declines) {
        this.declines = declines;
        return this;
    }

    /** Whether it has a PPSE (contactless) and a PSE (contact). */
    public final StandInCard setDirectories(boolean ppse, boolean pse) {
        this.ppse = ppse;
        this.pse = pse;
        return this;
    }

    /** Sets its AIP to offline data authentication by "sda", "dda" or "cda", its AFL to records that sign it, and signs. */
    public final StandInCard setOda(String method) {
        set("82", method.equals("sda") ? "5800" : method.equals("dda") ? "3800" : "1900");
        set("94", "0801010010010501");
        return certify();
    }

    /** The serial number (hex, 3 bytes) of its issuer public key certificate. */
    public final StandInCard setIssuerSerial(String serial) {
        issuerSerial = serial;
        return certify();
    }

    /** Makes it answer the status word to every command of the instruction (INS byte). */
    public final StandInCard failWith(int instruction, int statusWord) {
        failingInstruction = instruction;
        failingStatusWord = statusWord;
        return this;
    }

    /**
     * The class byte and Le are never checked, and a body shorter than its Lc is padded with zero
     * bytes rather than refused; an ISO/IEC 7816-4 card answers a wrong class or length with an
     * error status word.
     */
    @Override
    public byte[] sendReceive(byte[] command) throws L1RSPException {
        int ins = command[1] & 0xFF, p1 = command[2] & 0xFF, p2 = command[3] & 0xFF;
        byte[] body = command.length > 5 ? Arrays.copyOfRange(command, 5, 5 + (command[4] & 0xFF)) : new byte[0];
        if (ins == failingInstruction) {
            return status(new byte[0], failingStatusWord);
        }
        switch (ins) {
            case 0xA4:
                return select(new String(body, StandardCharsets.ISO_8859_1), ByteUtility.byteArrayToHexString(body));
            case 0xA8:
                pdolData = Arrays.copyOfRange(body, 2, body.length);
                return status(tlv("77", tlv("82", hex(get("82"))), tlv("94", hex(get("94")))), 0x9000);
            case 0xB2:
                return readRecord(p2 >> 3, p1);
            case 0xCA:
                String tag = p1 == 0 ? String.format("%02X", p2) : String.format("%02X%02X", p1, p2);
                return get(tag) == null ? status(new byte[0], 0x6A88) : status(tlv(tag, hex(get(tag))), 0x9000);
            case 0xDA:
                set(p1 == 0 ? String.format("%02X", p2) : String.format("%02X%02X", p1, p2),
                        ByteUtility.byteArrayToHexString(body));
                return status(new byte[0], 0x9000);
            case 0x20:
                return verify(ByteUtility.byteArrayToHexString(body));
            case 0x88:
                return status(tlv("77", tlv("9F4B", signDynamic(join(hex("08"), dynamicNumber()), body))), 0x9000);
            case 0xAE:
                combined = (p1 & 0x10) != 0;
                return generateAc(p1 & 0xC0, body);
            case 0x2A:
                return interfaceType == InterfaceType.MAGSTRIPE ? checksum(body) : status(new byte[0], 0x6D00);
            default:
                return status(new byte[0], 0x6D00);
        }
    }

    private byte[] select(String name, String aid) {
        if (name.equals("2PAY.SYS.DDF01") || name.equals("1PAY.SYS.DDF01")) {
            boolean contactless = name.startsWith("2");
            if (contactless ? !ppse || interfaceType == InterfaceType.CONTACT : !pse || interfaceType != InterfaceType.CONTACT) {
                return status(new byte[0], 0x6A82);
            }
            byte[] directory = contactless ? tlv("BF0C", entries(true)) : tlv("88", new byte[] {9});
            return status(tlv("6F", tlv("84", name.getBytes(StandardCharsets.ISO_8859_1)), tlv("A5", directory)), 0x9000);
        }
        for (String[] application : applications) {
            if (application[0].startsWith(aid)) {
                return status(tlv("6F", tlv("84", hex(application[0])), tlv("A5", tlv("50", ascii(application[1])),
                        tlv("87", hex("0" + application[2])), tlv("9F38", hex(get("9F38"))))), 0x9000);
            }
        }
        return status(new byte[0], 0x6A82);
    }

    /** The directory entries of its applications, with kernel IDs for the PPSE. */
    private byte[] entries(boolean kernel) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String[] application : applications) {
            byte[] entry = join(tlv("4F", hex(application[0])), tlv("50", ascii(application[1])),
                    tlv("87", hex("0" + application[2])), kernel ? tlv("9F2A", hex(application[3])) : new byte[0]);
            out.write(tlv("61", entry), 0, tlv("61", entry).length);
        }
        return out.toByteArray();
    }

    private byte[] readRecord(int sfi, int record) {
        if (sfi == 9 && record == 1 && pse) {
            return status(tlv("70", entries(false)), 0x9000);
        }
        String[] tags = RECORDS.get(sfi + ":" + record);
        if (tags == null) {
            return status(new byte[0], 0x6A83);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String tag : tags) {
            if (get(tag) != null) {
                out.write(tlv(tag, hex(get(tag))), 0, tlv(tag, hex(get(tag))).length);
            }
        }
        return status(tlv("70", out.toByteArray()), 0x9000);
    }

    /** VERIFY of a plaintext PIN block (2, length, digits, F padding). */
    private byte[] verify(String block) {
        if (pinTries == 0) {
            return status(new byte[0], 0x6983);
        }
        if (block.substring(2, 2 + Character.digit(block.charAt(1), 16)).equals(pin)) {
            // A correct PIN always resets the counter to 3, even after setPinTries set it higher;
            // an EMV card resets it to its own PIN try limit.
            pinTries = 3;
            return status(new byte[0], 0x9000);
        }
        pinTries--;
        return status(new byte[0], 0x63C0 | pinTries);
    }

    /** GENERATE AC: decides the cryptogram type and computes the cryptogram over the CDOL1 data and ATC. */
    private byte[] generateAc(int requested, byte[] cdolData) {
        long amount = Long.parseLong("0" + ByteUtility.byteArrayToHexString(field(get("8C"), cdolData, "9F02")));
        int cid = declines ? 0x00 : requested == 0x40 && amount > offlineLimit ? 0x80 : requested;
        atc++;
        // The cryptogram is the first 8 bytes of an HMAC-SHA256 under one fixed key for every card
        // and transaction; an EMV card computes it with a session key derived from an issuer
        // master key, so no issuer host could verify this one.
        byte[] cryptogram = Arrays.copyOf(mac(cdolData, new byte[] {(byte) (atc >> 8), (byte) atc, (byte) cid}), 8);
        byte[] cidTlv = tlv("9F27", new byte[] {(byte) cid}), atcTlv = tlv("9F36", hex(get("9F36")));
        byte[] iadTlv = tlv("9F10", hex(get("9F10")));
        // CDA: the signed dynamic data (dynamic number, CID, cryptogram, transaction data hash) in place of 9F26
        byte[] signedOrPlain = !combined ? tlv("9F26", cryptogram) : tlv("9F4B", signDynamic(join(hex("08"),
                dynamicNumber(), new byte[] {(byte) cid}, cryptogram,
                sha1(join(pdolData, cdolData, cidTlv, atcTlv, iadTlv))),
                field(get("8C"), cdolData, "9F37")));
        return status(tlv("77", cidTlv, atcTlv, signedOrPlain, iadTlv), 0x9000);
    }

    /** Makes its issuer certificate with the CA key, and its ICC certificate and signed static data with the issuer key. */
    private StandInCard certify() {
        byte[] issuerModulus = unsigned(((RSAPublicKey) issuerKeys.getPublic()).getModulus());
        byte[] iccModulus = unsigned(((RSAPublicKey) iccKeys.getPublic()).getModulus());
        byte[] staticData = staticData();
        // format, issuer identifier, expiry MMYY, serial, algorithms, key length, exponent length, key
        byte[] issuer = join(hex("02" + get("5A").substring(0, 6) + "FF1230" + issuerSerial + "0101"),
                new byte[] {(byte) issuerModulus.length, 1}, issuerModulus);
        int inCertificate = CA_MODULUS.bitLength() / 8 - 22;
        set("90", hexOf(sign(CA_MODULUS, CA_PRIVATE_EXPONENT, issuer,
                join(remainder(issuer, inCertificate), hex("03")))));
        set("92", hexOf(remainder(issuer, inCertificate)));
        set("9F32", "03");
        byte[] icc = join(hex("04" + (get("5A") + "FFFFFFFFFFFFFFFFFFFF").substring(0, 20) + "12300000010101"),
                new byte[] {(byte) iccModulus.length, 1}, iccModulus);
        inCertificate = issuerModulus.length - 22;
        set("9F46", hexOf(sign(issuerKeys, icc, join(remainder(icc, inCertificate), hex("03"), staticData))));
        set("9F47", "03");
        set("9F48", hexOf(remainder(icc, inCertificate)));
        set("93", hexOf(sign(issuerKeys, hex("0301DAC1"), staticData)));
        return this;
    }

    /** Its static data to be authenticated: the values of the records its AFL counts, then its AIP. */
    private byte[] staticData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] afl = hex(get("94"));
        for (int i = 0; i + 3 < afl.length; i += 4) {
            for (int record = afl[i + 1]; record < afl[i + 1] + afl[i + 3]; record++) {
                byte[] read = readRecord(afl[i] >> 3, record);
                int header = read[1] == (byte) 0x81 ? 3 : 2;
                out.write(read, header, read.length - header - 2);
            }
        }
        return join(out.toByteArray(), hex(get("82")));
    }

    /** Signed dynamic application data (format 05) over the ICC dynamic data and the data sent, with the ICC key. */
    private byte[] signDynamic(byte[] dynamicData, byte[] sent) {
        return sign(iccKeys, join(hex("0501"), new byte[] {(byte) dynamicData.length}, dynamicData), sent);
    }

    private static byte[] sign(KeyPair keys, byte[] data, byte[] extra) {
        return sign(((RSAPublicKey) keys.getPublic()).getModulus(), ((RSAPrivateKey) keys.getPrivate())
                .getPrivateExponent(), data, extra);
    }

    /**
     * Signs, with the private key, 6A, the data cut or padded with BB to the key length less 22, the SHA-1 of that
     * and the extra data, and BC.
     */
    private static byte[] sign(BigInteger modulus, BigInteger privateExponent, byte[] data, byte[] extra) {
        byte[] body = Arrays.copyOf(data, modulus.bitLength() / 8 - 22);
        Arrays.fill(body, Math.min(data.length, body.length), body.length, (byte) 0xBB);
        byte[] signed = unsigned(new BigInteger(1, join(hex("6A"), body, sha1(join(body, extra)), hex("BC")))
                .modPow(privateExponent, modulus));
        return join(new byte[modulus.bitLength() / 8 - signed.length], signed);
    }

    /** What does not fit in a certificate of that many data bytes. */
    private static byte[] remainder(byte[] data, int inCertificate) {
        return Arrays.copyOfRange(data, Math.min(inCertificate, data.length), data.length);
    }

    /** A fresh ICC dynamic number of 8 bytes. */
    private static byte[] dynamicNumber() {
        byte[] number = new byte[8];
        new Random().nextBytes(number);
        return number;
    }

    private static KeyPair keyPair(int bits) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(new RSAKeyGenParameterSpec(bits, RSAKeyGenParameterSpec.F0));
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Its MAC, with its own key, over the parts one after another. */
    private byte[] mac(byte[]... parts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(join(parts));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha1(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The magnitude of a positive number, without a sign byte. */
    private static byte[] unsigned(BigInteger number) {
        byte[] bytes = number.toByteArray();
        return bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    private static String hexOf(byte[] bytes) {
        return ByteUtility.byteArrayToHexString(bytes);
    }

    /** The value of the tag at its place in data built by the DOL (hex); empty when the DOL lacks it. */
    private static byte[] field(String dol, byte[] data, String tag) {
        byte[] entries = hex(dol);
        for (int i = 0, offset = 0; i < entries.length; ) {
            int start = i;
            if ((entries[i++] & 0x1F) == 0x1F) {
                while ((entries[i++] & 0x80) != 0) {
                    // subsequent tag bytes
                }
            }
            String entry = ByteUtility.byteArrayToHexString(Arrays.copyOfRange(entries, start, i));
            int length = entries[i++] & 0xFF;
            if (entry.equals(tag)) {
                return Arrays.copyOfRange(data, offset, offset + length);
            }
            offset += length;
        }
        return new byte[0];
    }

    /** COMPUTE CRYPTOGRAPHIC CHECKSUM: CVC3s (Track 2, Track 1) over the UN (9F6A at its place in its UDOL) and ATC. */
    private byte[] checksum(byte[] udolData) {
        atc++;
        byte[] cvc3s = mac(field(get("9F69"), udolData, "9F6A"), hex(get("9F36")));
        return status(tlv("77", tlv("9F61", Arrays.copyOfRange(cvc3s, 0, 2)), tlv("9F60", Arrays.copyOfRange(cvc3s, 2, 4)),
                tlv("9F36", hex(get("9F36")))), 0x9000);
    }

    private static byte[] tlv(String tag, byte[]... values) {
        byte[] value = join(values);
        byte[] length = value.length < 0x80 ? new byte[] {(byte) value.length} : new byte[] {(byte) 0x81, (byte) value.length};
        return join(hex(tag), length, value);
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static byte[] status(byte[] data, int statusWord) {
        return join(data, new byte[] {(byte) (statusWord >> 8), (byte) statusWord});
    }

    private static byte[] hex(String hex) {
        return ByteUtility.hexStringToByteArray(hex);
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Override
    public boolean connectReader() {
        return readerConnected = true;
    }

    @Override
    public boolean disconnectReader() {
        readerConnected = false;
        return true;
    }

    @Override
    public boolean isReaderConnected() {
        return readerConnected;
    }

    @Override
    public boolean isCardPresent() {
        return cardPresent;
    }

    @Override
    public boolean connectCard() {
        return cardPresent = true;
    }

    @Override
    public boolean removeCard() {
        cardPresent = false;
        return true;
    }

    @Override
    public InterfaceType getInterfaceType() {
        return interfaceType;
    }

    @Override
    public long getPreviousCommandExecutionTime() {
        return 0;
    }

    @Override
    public String getDescription() {
        return "Stand-in card " + interfaceType;
    }
}
