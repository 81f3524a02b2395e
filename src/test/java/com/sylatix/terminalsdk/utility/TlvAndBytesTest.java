/*
 * Unit tests for TLVUtility, BerTlv, TlvList and ByteUtility on EMV-style data, and for the byte
 * encodings of outcome objects. Each test builds its input from hex, runs a utility and compares
 * the hex output, so the expected strings fix how lengths, padding and tag numbers are encoded. No
 * library initialisation is involved, and no test depends on another.
 */
package com.sylatix.terminalsdk.utility;

import com.sylatix.terminalsdk.emv.Tag;
import com.sylatix.terminalsdk.exception.LibraryCheckedException;
import com.sylatix.terminalsdk.exception.LibraryUncheckedException;
import com.sylatix.terminalsdk.iso8825.BerTlv;
import com.sylatix.terminalsdk.iso8825.TlvList;
import com.sylatix.terminalsdk.objects.ContentType;
import com.sylatix.terminalsdk.objects.ErrorIndication;
import com.sylatix.terminalsdk.objects.OutcomeParameterSet;
import com.sylatix.terminalsdk.objects.ReaderOutcome;
import com.sylatix.terminalsdk.objects.ThirdPartyData;
import com.sylatix.terminalsdk.objects.UserInterfaceData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.util.ArrayList;

import static com.sylatix.terminalsdk.utility.ByteUtility.byteArrayToHexString;
import static com.sylatix.terminalsdk.utility.ByteUtility.hexStringToByteArray;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The TLV and byte utilities and the outcome encodings, on EMV data. */
class TlvAndBytesTest {

    /**
     * The outer 6F has length 1A (26): child 84 takes 2+7 bytes and child A5 takes 2+15. A5 in
     * turn holds 50 (2+10 bytes) and 87 01 01.
     */
    private static final String FCI = "6F1A8407A0000000041010A50F500A4D415354455220415050870101";

    @Test
    void nestedTlvsParseIntoChildrenAndEncodeBack() {
        // Parsing yields a single top-level TLV, whose getValue() is the list of its children.
        ArrayList<BerTlv> tlvs = TLVUtility.parseTlv(hexStringToByteArray(FCI), ContentType.TLV, "-");

        assertEquals(1, tlvs.size());
        BerTlv fci = tlvs.get(0);
        assertTrue(fci.isConstructed());
        @SuppressWarnings("unchecked")
        ArrayList<BerTlv> children = (ArrayList<BerTlv>) fci.getValue();
        assertEquals(0x84, children.get(0).getNTag());
        assertEquals("A0000000041010", byteArrayToHexString(children.get(0).getBytes()));
        @SuppressWarnings("unchecked")
        ArrayList<BerTlv> proprietary = (ArrayList<BerTlv>) children.get(1).getValue();
        // Index 1 of A5's children is the 87 entry, whose value is 01.
        assertEquals("01", byteArrayToHexString(proprietary.get(1).getBytes()));
        // Both the list encoder and the single TLV reproduce the input byte for byte, so lengths
        // are rebuilt from the children.
        assertEquals(FCI, byteArrayToHexString(TLVUtility.formByteArrayFromTlvList(tlvs, ContentType.TLV)));
        assertEquals(FCI, fci.toHexString());
    }

    @Test
    void childrenAreKeptRawWhenNotParsedFurther() {
        // With false, only the children of 6F are split; A5's content stays as 15 raw bytes and
        // the entry is not marked constructed.
        ArrayList<BerTlv> tlvs = TLVUtility.conditionalTlvParsing(hexStringToByteArray(FCI), ContentType.TLV, "-", false);
        @SuppressWarnings("unchecked")
        BerTlv proprietary = ((ArrayList<BerTlv>) tlvs.get(0).getValue()).get(1);

        assertFalse(proprietary.isConstructed());
        assertEquals("500A4D415354455220415050870101", byteArrayToHexString(proprietary.getBytes()));
    }

    @Test
    void encodingFollowsTheChildrenAndCopiesStandApart() {
        ArrayList<BerTlv> tlvs = TLVUtility.parseTlv(hexStringToByteArray("6F098407A0000000041010"), ContentType.TLV, "-");
        BerTlv fci = tlvs.get(0);
        // The copy is taken before the child changes; its unchanged encoding below shows it does
        // not share that child.
        BerTlv copy = fci.clone();
        @SuppressWarnings("unchecked")
        BerTlv name = ((ArrayList<BerTlv>) fci.getValue()).get(0);
        // The child shrinks from 7 to 5 value bytes, so the parent's encoded length drops from 09
        // to 07.
        name.setRawBytes(new ByteArrayWrapper(hexStringToByteArray("A000000004")));
        assertEquals("6F078405A000000004", fci.toHexString());
        assertTrue(copy.isConstructed());
        assertEquals("6F098407A0000000041010", copy.toHexString());

        Tag amount = new Tag(hexStringToByteArray("9F02"), Tag.Format.n, 6, 6, "Amount, Authorised (Numeric)");
        // A TLV built from a tag alone encodes with length 00.
        assertEquals("9F0200", new BerTlv(amount).toHexString());
        assertEquals("9F0200", new BerTlv(amount).clone().toHexString());
    }

    @Test
    void tagListGivesTagsWithMultiByteNumbers() {
        // TDO input is a list of bare tags with no lengths. A first byte whose low five bits are
        // all set continues into further bytes until one has bit 8 clear: 9F 02, FF 81 11, DF 81
        // 29. 9A stays a single byte.
        ArrayList<Tag> tags = TLVUtility.parseTlv(hexStringToByteArray("9F025F2A9AFF8111DF8129"), ContentType.TDO, "-");

        assertEquals(5, tags.size());
        assertEquals(0x9F02, tags.get(0).getNTag());
        assertEquals(0x9A, tags.get(2).getNTag());
        assertEquals(0xFF8111, tags.get(3).getNTag());
        assertEquals(0xDF8129, tags.get(4).getNTag());
    }

    @ParameterizedTest
    // a value shorter than its length, a tag cut short, a length cut short
    @ValueSource(strings = {"9F0205000000", "9F", "5A82"})
    void malformedTlvIsRefused(String data) {
        // Each case is rejected with the unchecked LibraryUncheckedException.
        assertThrows(LibraryUncheckedException.class,
                () -> TLVUtility.parseTlv(hexStringToByteArray(data), ContentType.TLV, "-"));
    }

    @Test
    void longValuesGetMultiByteLengthsAndTextShowsThem() {
        Tag tag = new Tag(hexStringToByteArray("9F4E"), Tag.Format.ans, 0, 255, "Merchant Name and Location");
        // At 200 bytes the value exceeds 127, so the length takes long form: 81 followed by C8
        // (200).
        BerTlv tlv = new BerTlv(tag, new ByteArrayWrapper(new byte[200]));

        assertEquals("9F4E81C8", byteArrayToHexString(tlv.toByteArray()).substring(0, 8));
        String text = tlv.toString();
        assertTrue(text.contains("9F4E"), text);
        assertTrue(text.contains("81C8"), text);
    }

    @Test
    void tlvListUpdatesAnEntryInPlace() {
        Tag amount = new Tag(hexStringToByteArray("9F02"), Tag.Format.n, 6, 6, "Amount, Authorised (Numeric)");
        Tag currency = new Tag(hexStringToByteArray("5F2A"), Tag.Format.n, 2, 2, "Transaction Currency Code");
        TlvList list = new TlvList("data", new ArrayList<>());
        list.addTLVtoList(new BerTlv(amount, new ByteArrayWrapper(hexStringToByteArray("000000000100"))));
        list.addTLVtoList(new BerTlv(currency, new ByteArrayWrapper(hexStringToByteArray("0826"))));
        // A second 9F02 replaces the first entry's value in its original position instead of being
        // appended, so the result starts with 9F02 and then 5F2A.
        list.addTLVtoList(new BerTlv(amount.clone(), new ByteArrayWrapper(hexStringToByteArray("000000009999"))));
        // The entry is found by its description even though the case differs.
        list.updateTlv("transaction currency code", "0978");

        assertEquals("9F02060000000099995F2A020978", byteArrayToHexString(list.toByteArray()));
        // Removal matches the entry by tag; the given TLV has no value.
        list.removeTlvFromList(new BerTlv(amount));
        assertEquals("5F2A020978", byteArrayToHexString(list.clone().toByteArray()));
    }

    @Test
    void hexConversions() {
        // Numbers are written in whole bytes: 10 gives 0A and 256 gives 0100.
        assertEquals("0A", ByteUtility.numberToHexString(10));
        assertEquals("0100", ByteUtility.numberToHexString(256));
        assertArrayEquals(new byte[] {0x01, 0x00}, ByteUtility.intToByteArray(256));
        // BER lengths: 0 fits in one byte, while 256 needs 82 followed by two length bytes 0100.
        // Fixing the length at 2 bytes gives the same result.
        assertEquals("00", byteArrayToHexString(ByteUtility.intToBerEncodedLength(0).getBytes()));
        assertEquals("820100", byteArrayToHexString(ByteUtility.intToBerEncodedLength(256).getBytes()));
        assertEquals("820100", byteArrayToHexString(ByteUtility.intToBerEncodedFixedLength(256, 2).getBytes()));
        assertTrue(ByteUtility.isBitSet(ByteUtility.setBit((byte) 0, 1), 1));
        assertEquals(0xFF8111, ByteUtility.byteArrayToInt(hexStringToByteArray("FF8111")));
        // Decimal digits are packed two per byte and left-padded to whole bytes: 12345 gives
        // 012345, or 00012345 when 4 bytes are asked for.
        assertEquals("012345", byteArrayToHexString(ByteUtility.longToBcd(12345)));
        assertEquals("00012345", byteArrayToHexString(ByteUtility.longToBcd(12345, 4)));
        assertEquals(255, ByteUtility.byteArrayToBigInteger(new byte[] {(byte) 0xFF}).intValue());
        String grouped = ByteUtility.byteArrayToGroupedHexString(new byte[] {(byte) 0xAB, (byte) 0xCD}, 1, "| ");
        assertTrue(grouped.startsWith("AB") && grouped.endsWith("CD") && grouped.contains("| "), grouped);
    }

    @ParameterizedTest
    @ValueSource(strings = {"ABC", "0G"})
    void badHexIsRefused(String hex) {
        // "ABC" has an odd number of digits and "0G" has a non-hex digit.
        assertThrows(LibraryUncheckedException.class, () -> hexStringToByteArray(hex));
    }

    @Test
    void paddingAndTruncationFollowTheFormat() {
        byte[] value = {0x12, 0x34};
        // n is left-padded with 00, cn is right-padded with FF and b is right-padded with 00.
        // Truncating n keeps the rightmost bytes and an keeps the leftmost.
        assertEquals("00001234", byteArrayToHexString(ByteUtility.padData(value, 4, Tag.Format.n)));
        assertEquals("1234FFFF", byteArrayToHexString(ByteUtility.padData(value, 4, Tag.Format.cn)));
        assertEquals("12340000", byteArrayToHexString(ByteUtility.padData(value, 4, Tag.Format.b)));
        assertEquals("34", byteArrayToHexString(ByteUtility.truncateData(value, 1, Tag.Format.n)));
        assertEquals("12", byteArrayToHexString(ByteUtility.truncateData(value, 1, Tag.Format.an)));
    }

    @Test
    void desPaddingRoundTripAndRangeChecks() throws LibraryCheckedException {
        byte[] data = {1, 2, 3};
        // Bytes 0 to 2 get 80 and then zeros up to the 8-byte block.
        byte[] padded = ByteUtility.addDESPadding(data, 0, 3, 8);

        assertEquals("0102038000000000", byteArrayToHexString(padded));
        assertArrayEquals(data, ByteUtility.removeDESPadding(padded, 8));
        // An all-zero block has no 80 marker to strip. Offset 2 plus length 3 runs past the 3-byte
        // array, and a 2-byte second operand cannot cover length 3. In the valid XOR, 1^2=3, 2^3=1
        // and 3^2=1.
        assertThrows(LibraryCheckedException.class, () -> ByteUtility.removeDESPadding(new byte[8], 8));
        assertThrows(LibraryCheckedException.class, () -> ByteUtility.addDESPadding(data, 2, 3, 8));
        assertThrows(LibraryCheckedException.class, () -> ByteUtility.doXOR(data, 0, 3, new byte[2], 0));
        assertArrayEquals(new byte[] {3, 1, 1}, ByteUtility.doXOR(data, 0, 3, new byte[] {2, 3, 2}, 0));
    }

    @Test
    void thirdPartyDataWithAndWithoutDeviceType() throws LibraryCheckedException {
        // When bytes 3-4 have the top bit clear (0000), two device-type bytes follow (3031, read
        // as SMART_PHONE) and then the proprietary data 0A.
        ThirdPartyData phone = new ThirdPartyData(hexStringToByteArray("0826000030310A"));
        assertEquals(ThirdPartyData.DeviceType.SMART_PHONE, phone.getDeviceType());
        assertArrayEquals(new byte[] {0x0A}, phone.getProprietaryData());

        // With the top bit set (8000), no device type is read and BB is all proprietary data.
        ThirdPartyData plain = new ThirdPartyData(hexStringToByteArray("08268000BB"));
        assertEquals(ThirdPartyData.DeviceType.UNKNOWN, plain.getDeviceType());
        assertArrayEquals(new byte[] {(byte) 0xBB}, plain.getProprietaryData());

        // With the top bit clear, only one byte follows, too short for the two-byte device type,
        // so construction fails.
        assertThrows(LibraryCheckedException.class, () -> new ThirdPartyData(hexStringToByteArray("08260000BB")));
    }

    @Test
    void outcomeEncodings() {
        OutcomeParameterSet parameters = new OutcomeParameterSet();
        parameters.setStatus(OutcomeParameterSet.Status.ONLINE_REQUEST);
        parameters.setCvm(OutcomeParameterSet.CVM.NO_CVM);
        parameters.setUIRequestedOnOutcomeStatus(true);
        ErrorIndication error = new ErrorIndication();
        error.setL2Error(ErrorIndication.L2_Error_Code.STATUS_BYTES);
        error.setStatusWord((short) 0x6A82);
        UserInterfaceData ui = new UserInterfaceData();
        ui.setValue(hexStringToByteArray("999999999999"));
        // a shorter value replaces the whole of a longer one
        ui.setValue(hexStringToByteArray("1000"));
        ui.setCurrencyCode((short) 0x0826);
        ReaderOutcome outcome = new ReaderOutcome();
        outcome.setOutcomeParameterSet(parameters);
        outcome.addAdditionalData(error.toTLV());

        String ops = byteArrayToHexString(parameters.toTlv().toByteArray());
        // The parameter set encodes under DF8129 with length 08, as two 4-byte groups.
        assertEquals("DF8129" + "08" + "30F0F000" + "80F0FF00", ops);
        // The error indication is DF8115 with length 06, and its status word 6A82 appears as the
        // last two value bytes.
        assertEquals("DF8115060003006A82", byteArrayToHexString(error.toTLV().toByteArray()).substring(0, 18));
        String uird = byteArrayToHexString(ui.toTlv().toByteArray());
        // UI data is DF8116 with length 16 (22 bytes). The value 1000 sits right-aligned in a
        // 6-byte field, followed by currency 0826.
        assertEquals("DF811616", uird.substring(0, 8));
        assertTrue(uird.endsWith("0000000010000826"), uird);
        // The outcome encodes its parameter set first and then its additional data; the UI data
        // was never added, so it does not appear.
        assertEquals(ops + byteArrayToHexString(error.toTLV().toByteArray()), byteArrayToHexString(outcome.toByteArray()));
    }
}
