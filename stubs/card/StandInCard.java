package card;

import com.sylatix.terminalsdk.exception.L1RSPException;
import com.sylatix.terminalsdk.listeners.CardCommunicationProvider;
import com.sylatix.terminalsdk.utility.ByteUtility;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A stand-in for a payment card in its reader, for the tests and the example: it is no real card and no
 * real reader. It answers each command from its own data: SELECT of the PPSE, the PSE and its applications,
 * GET PROCESSING OPTIONS, READ RECORD by its AFL, GET DATA, PUT DATA, VERIFY against its PIN with a PIN try
 * counter, and GENERATE AC, whose cryptogram it computes over the CDOL1 data with its own key and whose
 * cryptogram type it decides: the terminal's request, lowered to ARQC above its own offline limit, AAC when
 * asked or when it declines. Made for the MAGSTRIPE interface, it also has the mag-stripe records (Track 1 and
 * Track 2 with their bitmaps, UDOL) and answers COMPUTE CRYPTOGRAPHIC CHECKSUM with CVC3s it computes with its
 * key over the unpredictable number and its ATC.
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
        RECORDS.put("3:1", new String[] {"9F6C", "9F62", "9F63", "9F64", "56", "9F65", "9F66", "9F67", "9F6B", "9F69"});
    }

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

    /** Makes it answer the status word to every command of the instruction (INS byte). */
    public final StandInCard failWith(int instruction, int statusWord) {
        failingInstruction = instruction;
        failingStatusWord = statusWord;
        return this;
    }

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
            case 0xAE:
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
        byte[] cryptogram;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            mac.update(cdolData);
            cryptogram = Arrays.copyOf(mac.doFinal(new byte[] {(byte) (atc >> 8), (byte) atc, (byte) cid}), 8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return status(tlv("77", tlv("9F27", new byte[] {(byte) cid}), tlv("9F36", hex(get("9F36"))),
                tlv("9F26", cryptogram), tlv("9F10", hex(get("9F10")))), 0x9000);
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
        byte[] cvc3s;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            mac.update(field(get("9F69"), udolData, "9F6A"));
            cvc3s = mac.doFinal(hex(get("9F36")));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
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
