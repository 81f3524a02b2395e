/*
 * Converts between hex strings, byte arrays, character strings, integers, BCD and BER length
 * fields, and offers padding, bit, comparison and XOR operations on byte arrays. All methods are
 * static and share only two fields, encodedStrings and stringKey, which the static initializer
 * fills once and decrypt later reads to rebuild message strings. Several methods also reach
 * classes resolved at run time through ClassLookup, using reflection to invoke static methods or
 * read static fields. Any failure there is rethrown unchecked through rethrow. The conversions
 * build on each other: intToByteArray and longToByteArray go through the hex-string helpers, and
 * the BER, fixed-width and four-byte helpers build on those.
 */
package com.sylatix.terminalsdk.utility;

import com.sylatix.terminalsdk.emv.Tag;
import com.sylatix.terminalsdk.exception.ExceptionCode;
import com.sylatix.terminalsdk.exception.LibraryCheckedException;
import com.sylatix.terminalsdk.exception.LibraryUncheckedException;
import com.sylatix.terminalsdk.internal.ClassLookup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

/** Class to implement Byte specific utility methods
 *
 */

public abstract class ByteUtility {

	/**
	 * Char table that decrypt slices. It is filled exactly once by the static initializer and
	 * never changed afterwards, so every decrypt call depends on that initializer having
	 * succeeded.
	 */
	private static char[] encodedStrings;

	/**
	 * Per-position mask that decrypt multiplies by the character index; it is set in the static
	 * initializer before the table is read.
	 */
	private static long stringKey;

    static {
        try {
            stringKey = -5829455410580055555L;
            // 311 << 1 is 622 chars, so every decrypt call must keep beginIndex + len within 622.
            char[] result = new char[311 << 1];
            // ISO-8859-1 maps each char of the literal to exactly one byte. The big-endian
            // CharBuffer view then joins each pair of bytes into one char of the table.
            java.nio.ByteBuffer.wrap("%\306\274\026\026\014\350YB\011$\013\276\022\020\014\352\010L\014&L\2708\022<\364'N- )\272~\034*\3667Hi\"$\204:\036\\\360Y\000S\231\2253\223\315\221g\200\001\230\233\2005\214\317\310i\204\003\302\235\2757\245\321\255k\263\005\363\237\2619\277\323\270m\246\007\275\241\341;\312\325\324o\230\011\301\243\332=\312\327\214q\305\013\303\245\305?\324\331\275s\363\r\344\247\264A\377\333\341u\377\017\250\251\366C\367\335\017w\014\021\026\253\004E\007\337\025y\011\023D\000S\231\2253\223\315\221g\200\001\230\233\2005\214\317\310i\204\003\302\235\2757\245\321\255k\263\005\363\237\2619\277\323\270m\246\007\275\241\341;\312\325\324o\230\011\301\243\332=\312\327\214q\333\013\317\245\304?\310\331\351s\272\r\376\247\347A\261\333\340u\344\017\374\251\245C\361\335\nw\014\021\011\253\031E\001\337\004y\010\023\016\255I\035\\`\035\371\314S\321\255\305\007\316a\217\373\336U\332\257\302\011\233c\313\375\363W\353\261\363\013\355e\255\377\372Y\373\263\361\r\271g\370\301\346[\224\265\200\017\225i\313\303\203]\227\267\322\021\226k\330\305\233_\227\271\273\023\241m\255\307\347!\243\273\265\025\273o\261\311\257#\264\275\001\027LqR\313E%O\277K\031A\000A\231\3353\230\315\216g\200\001\224\233\3165\212\317\232i\227\003\203\235\2467\374\321\265k\271\005\275\237\2679\250\323\270m\347\007\260\241\251;\337\325\325o\230\011\323\243\335=\332\327\336q\211\013\304\245\332?\324\331\370s\351\r\267\247\367A\360\333\340u\345\017\347\251\361C\242\335\035w\031\021\032\253\031E\036\337\025yM\023\013\255\011GD\341\010{0\025/\257xI#\3433}#\0279\261,\000A\231\3353\230\315\216g\200\001\224\233\3165\212\317\232i\227\003\203\235\2467\374\321\265k\271\005\275\237\2679\250\323\270m\347\007\260\241\251;\337\325\325o\230\011\323\243\335=\332\327\336q\211\013\304\245\332?\324\331\370s\351\r\267\247\367A\360\333\340u\345\017\347\251\361C\242\335\035w\031\021Y\253\033E\022\337\024y\010\023J\255\016G\n\341\025{1\025{\2579Iu\343>} \027\"\261.Kh\000A\231\3353\230\315\216g\200\001\224\233\3165\212\317\232i\227\003\203\235\2467\374\321\265k\271\005\275\237\2679\250\323\270m\347\007\260\241\251;\337\325\325o\230\011\301\243\305=\300\327\214q\313\013\337\245\327?\305\331\356s\272\r\364\247\365A\377\333\340u\344\017\374\251\245C\340\335\032w\\\021\r\253\003E\001\337\036y\010\023\016\255GG\r\341\017{*\0254\257xI4\343r}<\027$\261&K4\3457\000B\231\2343\236\315\327g\233\001\227\233\2105\230\317\215i\221\003\302\235\3427\374\000 \231\2243\211\315\327g\233\001\204\233\2325\313\317\207i\203\003\302\235\2557\275\321\267k\261\005\266\237\3609\253\323\245m\265\007\344\241\245;\337\325\317o\331\011\225\000B\231\2343\236\315\327g\230\001\224\233\2005\214\317\234i\215\003\302\235\3427\374\0000\231\315Rd\313\245a\257\237\3475\240S\240\311\252g\272\235\370;\274Q\241\317\317e\215\203\2059\224W\206\315\201k\231\201\203?\327U\230\363\236i\340\207\354=\355[\367\361\242o\353\205\364#\370Y\370\367\263m\344\213\305!\317_\207\365\310\023\304\211\320'\334]\314\373\335\021\222\217;%#Ci\3716\027\"\215$+}A3\377#\025t\263%)\001nr\367\250]\267\243\255\011\243o\243\365\261[\360\241\262\007\254m\276\363\221Y\212\277\207\005\203k\234\361\230W\326\275\227\003\223i\215\317\332U\344\273\240\001\341g\347\315\375S\343\271\376\037\341e\370\313\270Q\324\267\364V\322\317\010e\027\233\r1\003W\003\315\021cP\231\022?\014U\036\3131a*\207'=#S<\3118ov\2057;3Q-\367zmD\203\0009A_G\365]kC\201^'A]X\363\030iz\217H%E\276\201'@\215Js\002\331O\277Q%V\213\\qX\327B\275\027#n\211foi\325p\273&!k\207wmk\3232\271w\037}\205\037kN\321\004\267\016\035\023\203\025iY\317\032\265\034\033\003\201\007gh\315-\263;\0315\377!e(\313~\261<\027>\3753c\212\311\312\257\315\025\315\373\310a\312\307\314\255\237\023\320\371\324_\224\305\350\253\341\021\343\367\366]\342\303\350\251\355\017\371\365\367[\266\301\375\247\215\r\235\363\207\000 \231\3353\332\315\327g\324\001\321\233\3165\313\336\277".getBytes("ISO-8859-1"))
					.asCharBuffer().get(result, 0, 311 << 1);
            encodedStrings = result;
        } catch (Throwable e) {
            // Any failure here surfaces as an unchecked error from class initialization, so no
            // method of the class becomes usable.
            throw rethrow(e);
        }
    }
	/**
	 * Either returns true or throws; it never returns false. Null throws X6F42, odd length throws
	 * X6F62, and any non-hex character throws X6F63. Letters a to f are accepted in either case,
	 * and the empty string counts as valid.
	 */
	public static final boolean isHexString(String str) {
        if(str==null) {
            invokeMessageHook(decrypt(0, 24, '\u258e').intern());
            throw new LibraryUncheckedException(ExceptionCode.X6F42);
        }

        if(str.isEmpty()){
            return true;
        }

        if (str.length() % 2 != 0) {
            throw new LibraryUncheckedException(ExceptionCode.X6F62);
        }

        for (int i = 0; i < str.length(); i++) {
            char c = str.toLowerCase().charAt(i);
            // 48 is '0', so anything below it is rejected at once.
            if(c<48){
                throw new LibraryUncheckedException(ExceptionCode.X6F63);
            }
            // Characters from '0' to '9' (48 to 57) are valid digits.
            if(c<=57){
                continue;
            }
            // After lowercasing, only 'a' to 'f' (97 to 102) remain valid; every other character
            // falls through to the exception below.
            if(c>=97 && c<=102){
                continue;
            }
            throw new LibraryUncheckedException(ExceptionCode.X6F63);
        }
        return true;
	}
	/**
	 * Decodes two hex digits per byte, for example "0aFF" becomes {0x0A, 0xFF}. Malformed input is
	 * rejected by the exceptions from isHexString, and the empty string yields an empty array.
	 */
	public static final byte[] hexStringToByteArray(String s) throws LibraryUncheckedException {
        if(!isHexString(s)) {

            throw new LibraryUncheckedException(ExceptionCode.X6F63);
        }
        byte[] b = null;
        try {
            b = new byte[s.length() / 2];
            for (int i = 0; i < b.length; i++) {
                int index = i * 2;
                int v = Integer.parseInt(s.substring(index, index + 2), 16);
                b[i] = (byte) (v & 0xff);
            }
        } catch (NumberFormatException e) {
            // A parse failure yields an empty array rather than a partial result.
            return new byte[0];
        }
        return b;
	}

	/**
	 * Writes each byte as exactly two uppercase hex digits, for example {0x0A, 0xFF} becomes
	 * "0AFF". Null and empty input both give "".
	 */
	public static final String byteArrayToHexString(byte[] byteArray) {
        if (byteArray == null) {

            return "";
        }
		StringBuffer stringBuffer = new StringBuffer(byteArray.length * 2);
		for (int i = 0; i < byteArray.length; i++) {
			// Masking with 0xFF treats the byte as unsigned, so -1 becomes 255 and prints as "FF"
			// instead of a negative value.
			int j = byteArray[i] & 0xFF;

            // Integer.toHexString drops leading zeros, so values below 16 get an explicit '0' to
            // keep two digits per byte.
            if(j < 16) {
                stringBuffer.append("0");
            }

            stringBuffer.append(Integer.toHexString(j));
		}

		return stringBuffer.toString().toUpperCase();
	}

	/**
	 * The byte is widened as unsigned, shifted, then cut back to its low 8 bits, so bits shifted
	 * past bit 7 are lost. For example, 0x81 shifted by 1 gives 0x02.
	 */
	public static final byte leftShift(byte a, byte b) {
		return (byte) ((a & 0xFF) << b);
	}

	/**
	 * Masking first makes this a logical shift: 0x80 shifted by 1 gives 0x40, not the sign-filled
	 * 0xC0.
	 */
	public static final byte rightShift(byte a, byte b) {
		return (byte) ((a & 0xFF) >> b);
	}

	public static final byte[] leftShift(byte[] a, byte b) {
        throw new RuntimeException(decrypt(24, 51, '\0').intern());
	}

	public static final byte[] rightShift(byte[] a, byte b) {
        throw new RuntimeException(decrypt(75, 52, '\0').intern());

	}

	/**
	 * Appends Integer.toHexString of each char code with no zero padding. So a char below 0x10
	 * yields one digit, and a char above 0xFF yields more than two.
	 */
	public static final String asciiStringToHexString(String asciiString) {
		StringBuffer hexStringBuffer = new StringBuffer();
		if (asciiString != null) {

            char[] tCharArray = asciiString.toCharArray();
            for (int i = 0; i < tCharArray.length; i++) {
                hexStringBuffer.append(Integer.toHexString(tCharArray[i]));

            }
        }
		return hexStringBuffer.toString();
	}

	/**
	 * ByteArrayOutputStream.write keeps only the low 8 bits of each char; null input yields an
	 * empty array.
	 */
	public static final byte[] asciiStringToByteArray(String str) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (str != null) {
            char[] tCharArray = str.toCharArray();
            for (int i = 0; i < tCharArray.length; i++) {
                baos.write(tCharArray[i]);
            }
        }
		return baos.toByteArray();
	}

	/**
	 * Reads the input two characters at a time and turns each pair into a char in the range 0 to
	 * 255. For example, "4142" yields "AB". Null input yields "".
	 */
	public static final String hexStringToAsciiString(String hexString) {
        StringBuilder result = new StringBuilder();
		if (hexString != null) {

            for (int i = 0; i < hexString.length(); i = i + 2) {

                char c = (char) Integer.parseInt(hexString.substring(i, i + 2), 16);
                result.append(c);

            }
        }

        return result.toString();
	}

	/**
	 * Each byte becomes one char, and null input yields "".
	 */
	public static final String byteArrayToAsciiString(byte[] byteArray) {
        StringBuilder result = new StringBuilder("");
		if (byteArray != null) {

            for (byte b: byteArray) {
                result.append((char) b);
            }
        }
        return result.toString();
	}

	/**
	 * Positions run from 1, the least significant bit, to 8, the most significant. For example, b
	 * = 0x05 and pos = 3 test mask 0x04 and return true. Positions outside 1 to 8 return false.
	 */
	public static final boolean isBitSet(byte b, int pos) {
        if (pos < 1 || pos > 8) {

            return false;
        }
        return (b & (1 << (pos - 1))) != 0;
	}

	/**
	 * Uses the same 1-based numbering as isBitSet; for example, setBit(0x00, 8) gives 0x80. pos is
	 * not range-checked here.
	 */
	public static final byte setBit(byte b, int pos) {
        return (byte) (b | 1 << (pos - 1));
	}

	/**
	 * Integer.toHexString gives the shortest digits, or eight two's-complement digits for negative
	 * numbers. Odd-length results get a fixed one-character prefix, so the output always has an
	 * even length before it is uppercased.
	 */
	public static final String numberToHexString(int num) {
		String hexString = Integer.toHexString(num);

        if (hexString.length() % 2 != 0) {

            hexString = decrypt(127, 1, '\u1d6c').intern() + hexString;

        }

        return hexString.toUpperCase();
	}

	/**
	 * Returns exactly len bytes: the minimal big-endian bytes of num, left-padded with zeros or
	 * cut to the low-order bytes. For example, 0x1234 with len 4 gives 00 00 12 34, and with len 1
	 * gives 34.
	 */
	public static final byte[] numberToHexFixed(int num, int len) {
        byte[] buffer = intToByteArray(num);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // Writing len zero bytes ahead of the value ensures the stream is at least len long,
            // so the copyOfRange below never starts before index 0.
            bos.write(new byte[len]);
            bos.write(buffer);
        } catch (IOException e) {

            // ByteArrayOutputStream does not fail in practice, so this branch only reports through
            // the message hook and continues.
            invokeMessageHook(decrypt(128, 50, '\u605e').intern());
        }
        byte[] array = bos.toByteArray();
        return Arrays.copyOfRange(array, array.length - len, array.length);
	}

    /**
     * Same even-length rule as numberToHexString, using Long.toHexString, so negative values give
     * sixteen digits.
     */
    public static String longToHexString(long num) {
        String hexString = Long.toHexString(num);

        if (hexString.length() % 2 != 0) {

            hexString = decrypt(127, 1, '\u1d6c').intern() + hexString;

        }

        return hexString.toUpperCase();
    }

    /**
     * Reads one to four bytes as a big-endian int, left-padded with zeros. For example, {0x01,
     * 0x02} gives 258, and four bytes with the top bit set give a negative value. Null or empty
     * input gives 0; more than four bytes throws X6F46 after the message hook.
     */
    public static final int byteArrayToInt(byte... bytes) {
        if (bytes == null || bytes.length == 0) {

            return 0;
        }
        if (bytes.length > 0 && bytes.length <= 4) {
            byte[] r = new byte[4];
            System.arraycopy(bytes, 0, r, 4 - bytes.length, bytes.length);
            return ByteBuffer.wrap(r).getInt();
        } else {

            invokeMessageHook(decrypt(178, 62, '\0').intern());
            throw new LibraryUncheckedException(ExceptionCode.X6F46);
        }
    }

    /**
     * Accepts at most four bytes even though the result is a long. The four high bytes stay zero,
     * so the result is never negative: {FF, FF, FF, FF} gives 4294967295. More than four bytes
     * throws X6F46.
     */
    public static final long byteArrayToLong(byte[] b) {
        if (b == null) {

            return 0;
        }
        if (b.length == 0) {

            return 0;
        }
        if (b.length > 0 && b.length <= 4) {

            final byte[] result = new byte[8];
            System.arraycopy(b, 0, result, 8 - b.length, b.length);
            return ByteBuffer.wrap(result).getLong();
        } else {

            invokeMessageHook(decrypt(240, 63, '\0').intern());
            throw new LibraryUncheckedException(ExceptionCode.X6F46);
        }
    }

    /**
     * Big-endian read of one or two bytes, left-padded with zeros; {0x80, 0x00} gives -32768. More
     * than two bytes throws X6F46.
     */
    public static final short byteArrayToShort(byte[] b) {
        if (b == null) {

            return 0;
        }

        if (b.length == 0) {

            return 0;
        }
        if (b.length > 0 && b.length <= 2) {
            byte[] r = new byte[2];
            System.arraycopy(b, 0, r, 2 - b.length, b.length);
            return ByteBuffer.wrap(r).getShort();
        } else {

            invokeMessageHook(decrypt(303, 64, '\0').intern());
            throw new LibraryUncheckedException(ExceptionCode.X6F46);
        }
    }

    /**
     * Names must match enum constants exactly, since Enum.valueOf throws IllegalArgumentException
     * otherwise. The result keeps input order and length.
     */
    public static final <T extends Enum<T>> T[] stringArrayToEnums(String[] strings, Class<T> c) {
        @SuppressWarnings("unchecked")
        T[] result = (T[]) Array.newInstance(c, strings.length);
        for (int i = 0; i < strings.length; i++) {

            result[i] = Enum.valueOf(c, strings[i]);


        }
        return result;
    }

	public static final byte[] getSubByteArray(byte[] array, int start, int length) {
        if (start < 0) {

            invokeMessageHook(decrypt(367, 13, '\0').intern() + start + decrypt(380, 26, '\0').intern() + byteArrayToHexString(array));
            throw new LibraryUncheckedException(ExceptionCode.X6F46);
        }
		// Comparing array.length - start against length avoids the int overflow that start +
		// length could produce. A start past the end also fails here, because the difference turns
		// negative.
		if (length < 0 || array.length - start < length) {

            invokeMessageHook(decrypt(406, 13, '\0').intern() + length + decrypt(380, 26, '\0').intern() + byteArrayToHexString(array));
            throw new LibraryUncheckedException(ExceptionCode.X6F46);
        }

        byte[] result = new byte[length];
        System.arraycopy(array, start, result, 0, length);
		return result;
	}

	/**
	 * Returns everything from start to the end; start equal to array.length gives an empty array.
	 */
	public static final byte[] getSubByteArray(byte[] array, int start) {
        return getSubByteArray(array, start, array.length - start);
	}

    public static final BigInteger byteArrayToBigInteger(byte[] data) {
        // Parses the uppercase hex of data in radix 16 after a fixed two-character prefix; null
        // data contributes no digits.
        return new BigInteger(decrypt(419, 2, '\0').intern() + byteArrayToHexString(data), 16);
    }

	/**
	 * Single-byte form of byteArrayToHexString: 0x0A gives "0A" and -1 gives "FF".
	 */
	public static final String byteToHexString(byte data) {
        StringBuffer stringBuffer = new StringBuffer(2);
        int i = data & 0xFF;

        if (i < 0x10) {

            stringBuffer.append('0');

        }

        stringBuffer.append(Integer.toHexString(i));

        return stringBuffer.toString().toUpperCase();
    }

	/**
	 * XORs lengthA bytes of inputA from offsetA with the same number of bytes of inputB from
	 * offsetB. For example, {0x0F} and {0xF0} give {0xFF}. Both ranges must pass isValidRange, or
	 * XCE21 is thrown.
	 */
	public static final byte[] doXOR(byte[] inputA, int offsetA, int lengthA, byte[] inputB, int offsetB)
            throws LibraryCheckedException {
        boolean validateInput = isValidRange(inputA, offsetA, lengthA);
        if (!validateInput) {
            throw new LibraryCheckedException(ExceptionCode.XCE21);
        }
		// inputB is checked against lengthA as well, because the loop reads that many bytes from
		// both arrays.
		validateInput = isValidRange(inputB, offsetB, lengthA);
		if (!validateInput) {
            throw new LibraryCheckedException(ExceptionCode.XCE21);
        }

        byte[] result = new byte[lengthA];
		for (int i = 0; i < lengthA; i++) {
            result[i] = (byte) (inputA[offsetA + i] ^ inputB[offsetB + i]);
        }

		return result;
	}

	public static final byte[] generateRandomBytes(int len) throws LibraryCheckedException {
        // The hook runs before any argument check, so it is invoked even for a len that is then
        // rejected.
        invokeHook();
		if (len <= 0) {

            throw new LibraryCheckedException(ExceptionCode.XCE22);
        }

        SecureRandom randomGen = new SecureRandom();
		byte[] randomNumber = new byte[len];
		randomGen.nextBytes(randomNumber);
		// Capacity rounds len up to the next multiple of 8, so getLong(0) always has eight bytes
		// to read. For example, len 3 gives 8 and len 8 gives 16, with the tail left zero.
		ByteBuffer randomBuffer = ByteBuffer.allocate(randomNumber.length + (8 - (randomNumber.length % 8)));
		randomBuffer.put(randomNumber);
		long randomLong = randomBuffer.getLong(0);
		// A result whose first eight bytes, zero-filled past len, are all zero is refused with
		// XCE11 instead of being returned.
		if (randomLong == 0) {

            throw new LibraryCheckedException(ExceptionCode.XCE11);
        }

        return randomNumber;
	}

	/**
	 * Always appends between 1 and lengthBlock bytes, copied from index 0 of paddingSource. For
	 * example, 5 bytes with block 8 gain 3 bytes, and 8 bytes gain a full extra block for 16. The
	 * source must therefore hold at least lengthBlock bytes.
	 */
	public static final byte[] addDESPadding(byte[] data, int offset, int lengthData, int lengthBlock)
            throws LibraryCheckedException {
        invokeHook();
        boolean validateInput = isValidRange(data, offset, lengthData);
        if (!validateInput) {
            throw new LibraryCheckedException(ExceptionCode.XCE21);
        }
        if (lengthBlock <= 0) {
            throw new LibraryCheckedException(ExceptionCode.XCE22);
        }
        byte modVal = (byte) (lengthData % lengthBlock);
        // Subtracting modVal from lengthBlock means aligned data still gets a whole block; this
        // keeps removeDESPadding able to find its marker.
        byte[] result = new byte[lengthData + lengthBlock - modVal];
        System.arraycopy(data, offset, result, 0, lengthData);
        System.arraycopy(paddingSource(), 0, result, lengthData, lengthBlock - modVal);

        return result;
    }

	/**
	 * Builds a BER length from the minimal bytes of length. A single byte below 0x80 is returned
	 * as is (0x45 gives {0x45}). Otherwise a count byte with the top bit set is prepended: 200
	 * gives {0x81, 0xC8} and 0x1234 gives {0x82, 0x12, 0x34}.
	 */
	public static final ByteArrayWrapper intToBerEncodedLength(int length) {
		byte[] hexLength = intToByteArray(length);
		if (hexLength.length <= 1 && (hexLength[0] & 0x80) != 0x80) {
            return new ByteArrayWrapper(hexLength);
        }
        byte[] lengthByte = new byte[hexLength.length + 1];
        lengthByte[0] = (byte) (hexLength.length | 0x80);
        System.arraycopy(hexLength, 0, lengthByte, 1, hexLength.length);
        return new ByteArrayWrapper(lengthByte);
	}

	/**
	 * fixedLength counts every byte of the result, including the leading count byte; the value is
	 * right-aligned behind zero bytes. For example, length 5 with fixedLength 3 gives {0x82, 0x00,
	 * 0x05}.
	 */
	public static final ByteArrayWrapper intToBerEncodedFixedLength(int length, int fixedLength) {
		byte[] hexLength = intToByteArray(length);
		if (fixedLength == 1 && length < 0x80) {
            return intToBerEncodedLength(length);
        }
		// A fixedLength too small for the value grows to the minimal long form, so the value is
		// never truncated.
		if (fixedLength <= hexLength.length) {
            fixedLength = hexLength.length + 1;
        }
        byte[] lengthByte = new byte[fixedLength];
        // Subtraction binds tighter than |, so this is (fixedLength - 1) | 0x80, the number of
        // value bytes that follow.
        lengthByte[0] = (byte) (fixedLength - 1 | 0x80);
        System.arraycopy(hexLength, 0, lengthByte, lengthByte.length - hexLength.length, hexLength.length);
        return new ByteArrayWrapper(lengthByte);
	}

	/**
	 * Minimal big-endian bytes via an even-length hex string: 0x1234 gives {0x12, 0x34}, and a
	 * negative value gives four bytes.
	 */
	public static final byte[] intToByteArray(int num) {
        return hexStringToByteArray(numberToHexString(num));
	}

	public static byte[] longToByteArray(long num) {
        return hexStringToByteArray(longToHexString(num));
    }

	/**
	 * Right-aligns the minimal bytes of num into exactly four, so 0x1234 gives 00 00 12 34. Values
	 * needing more than four bytes report through the hook and throw
	 * ArrayIndexOutOfBoundsException with the same message.
	 */
	public static byte[] longToFourByteArray(long num) {
        byte[] result = new byte[4];
        final byte[] b = longToByteArray(num);
        if (b.length > 0 && b.length <= 4) {
            System.arraycopy(b, 0, result, 4 - b.length, b.length);
            return result;
        } else {

            invokeMessageHook(decrypt(545, 68, '\ubed5').intern());
            throw new ArrayIndexOutOfBoundsException(decrypt(545, 68, '\ubed5').intern());
        }
    }

    /**
     * Left-pads with zeros up to maxbytes. Values already at least maxbytes long are returned
     * unchanged, not truncated.
     */
    public static byte[] longToFixedByteArray(long num, int maxbytes) {
        byte[] resultBytes = longToByteArray(num);
        byte[] result;

        if (resultBytes.length >= maxbytes) {
            return resultBytes;
        } else {
            result = new byte[maxbytes];
            System.arraycopy(resultBytes, 0, result, maxbytes - resultBytes.length, resultBytes.length);
            return result;
        }
    }

	/**
	 * Case 1 keeps the last length bytes of data, and every other format keeps the first length
	 * bytes. Bounds are enforced by getSubByteArray.
	 */
	public static final byte[] truncateData(byte[] data, int length, Tag.Format tagFormat) {
        byte[] result = null;
		// formatIndex maps the enum constant to a case number through a table read at run time.
		switch (formatIndex(tagFormat)) {
		case 1:
			result = getSubByteArray(data, data.length - length, length);
			break;

		default:
			result = getSubByteArray(data, 0, length);
			break;
		}
		return result;
	}
	/**
	 * Case 1 left-pads with zeros, case 3 right-pads with 0xFF, and other formats right-pad with
	 * zeros. For example, {0x12} padded to 3 gives 00 00 12, 12 FF FF or 12 00 00. Data longer
	 * than length is returned as is after the message hook.
	 */
	public static final byte[] padData(byte[] data, int length, Tag.Format tagFormat) {
        if (data.length > length) {

			invokeMessageHook(decrypt(421, 55, '\u5230').intern());
			return data;

		}

        switch (formatIndex(tagFormat)) {
		case 1:
			ByteArrayWrapper paddedDataByteWrapper = new ByteArrayWrapper(new byte[length - data.length]);
			paddedDataByteWrapper.append(data);

			return paddedDataByteWrapper.getBytes();
		case 3:
            paddedDataByteWrapper = new ByteArrayWrapper(data);
            byte[] padBytes = new byte[length - data.length];
            Arrays.fill(padBytes, (byte) 255);
            paddedDataByteWrapper.append(padBytes);

            return paddedDataByteWrapper.getBytes();
        default:
			paddedDataByteWrapper = new ByteArrayWrapper(data);
			paddedDataByteWrapper.append(new byte[length - data.length]);

            return paddedDataByteWrapper.getBytes();
        }
	}

	/**
	 * Strips padding that ends with an 0x80 marker followed only by zero bytes. The input must be
	 * non-null, blockLength positive, and the length a whole number of blocks; otherwise XCE21 is
	 * thrown.
	 */
	public static final byte[] removeDESPadding(byte[] sourceData, int blockLength) throws LibraryCheckedException {
        invokeHook();
		boolean validateInput = sourceData != null;
		if (!validateInput) {

            throw new LibraryCheckedException(ExceptionCode.XCE21);
        }
		validateInput = blockLength > 0;
		if (!validateInput) {

            throw new LibraryCheckedException(ExceptionCode.XCE21);
        }
		validateInput = sourceData.length % blockLength == 0;
		if (!validateInput) {

            throw new LibraryCheckedException(ExceptionCode.XCE21);
        }

		int refIndex = sourceData.length - 1;
		int paddingStart = 0;
		// Only the last block is scanned, from its end backwards. Zero bytes are skipped, the
		// first 0x80 marks the padding start, and any other byte is an error. For example, {0x41,
		// 0x80, 0, 0, 0, 0, 0, 0} with block 8 yields {0x41}.
		for (int index = refIndex; index > refIndex - blockLength; index--) {

			boolean paddingBeginFound = sourceData[index] == (byte) 0x80;
            if (paddingBeginFound) {
				paddingStart = index;
				break;
			} else if (sourceData[index] != 0) {

				throw new LibraryCheckedException(ExceptionCode.XCE21);
			}

		}
		// A paddingStart still at 0 means no marker was found inside the last block.
		validateInput = paddingStart != 0;
		if (!validateInput) {

            throw new LibraryCheckedException(ExceptionCode.XCE21);
        }
		byte[] result = new byte[paddingStart];
		System.arraycopy(sourceData, 0, result, 0, result.length);

		return result;
	}

	/**
	 * Packs decimal digits two per byte, with a leading zero nibble when the digit count is odd.
	 * For example, 12345 gives 01 23 45. A val of 0 counts no digits and yields an empty array.
	 */
	public static final byte[] longToBcd(long val) {
		int len = 0;
		long localVal = val;
		while (localVal != 0) {

			len++;

			localVal /= 10;
        }

        // Two digits fit in one byte, so the byte count is the digit count divided by 2, rounded
        // up; 5 digits give 3 bytes.
        len = (len % 2 == 0 ? (len) / 2 : (len + 1) / 2);


        byte[] bcd = new byte[len];
		// Digits are taken least significant first, low nibble then high nibble, so the array is
		// built in reverse byte order.
		for (int i = 0; i < len * 2; i++) {

			byte num = (byte) (val % 10);
            if (i % 2 != 0) {
                bcd[i / 2] |= num << 4;
            } else {
                bcd[i / 2] = num;
            }

			val /= 10;
		}

		// Reverses the bytes so the most significant digits come first.
		for (int i = 0; i < len / 2; i++) {

			byte temp = bcd[i];
			bcd[i] = bcd[len - i - 1];
			bcd[len - i - 1] = temp;
		}

        return bcd;
	}

	/**
	 * Same packing as longToBcd(long), then left-padded with zero bytes up to minSize. For
	 * example, 12345 with minSize 5 gives 00 00 01 23 45, and a minSize at or below the natural
	 * length changes nothing.
	 */
	public static final byte[] longToBcd(long val, int minSize) {
        int len = 0;
        long localVal = val;
        while (localVal != 0) {

            len++;

            localVal /= 10;


        }

        len = (len % 2 == 0 ? (len) / 2 : (len + 1) / 2);


        byte[] bcd = new byte[len];
        for (int i = 0; i < len * 2; i++) {

            byte num;
            if (i % 2 == 0) {

                num = (byte) (val % 10);
                bcd[i / 2] = num;

            } else {
                num = (byte) (val % 10);

                bcd[i / 2] |= num << 4;

            }

            val /= 10;
        }

        for (int i = 0; i < len / 2; i++) {

            byte temp = bcd[i];
            bcd[i] = bcd[len - i - 1];
            bcd[len - i - 1] = temp;
        }

        if (minSize <= len) {
            return bcd;
        } else {
            byte[] paddedBcd = new byte[minSize];
            System.arraycopy(bcd, 0, paddedBcd, minSize - len, len);
            return paddedBcd;
        }
    }

	/**
	 * Compares len bytes as unsigned values, left to right, and stops at the first difference. It
	 * returns -1 when the source byte is smaller, 1 when it is larger, and 0 when all bytes match.
	 * For example, source 0x10 against reference 0x20 gives -1.
	 */
	public static final byte compareValues(byte[] source, int startIndexSource, byte[] referenced, int startIndexRef,
			int len) {
        int refIndex = startIndexRef;
		int sourceIndex = startIndexSource;
		while (sourceIndex < (startIndexSource + len)) {
            if ((referenced[refIndex] & 0xFF) - (source[sourceIndex] & 0xFF) > 0) {
                return -1;
            } else if ((referenced[refIndex] & 0xFF) - (source[sourceIndex] & 0xFF) < 0) {
                return 1;
            }
            refIndex++;
			sourceIndex++;
		}
		if (sourceIndex == (startIndexSource + len)) {
            return 0;
        } else {
            return 2;
        }
	}

	/**
	 * Both arrays must end exactly at their start index plus length, not merely contain that
	 * range. Null arrays or any other size fail with X6F46 after the message hook.
	 */
	public static final byte[] bitWiseOr(byte[] first, int startIndexFirst, byte[] second, int startIndexSecond,
			int length) {
		if ((first == null) || (second == null)
				|| (first.length != startIndexFirst + length) || (second.length != startIndexSecond + length)) {

            invokeMessageHook(decrypt(476, 34, '\u6e3b').intern());
            throw new LibraryUncheckedException(ExceptionCode.X6F46);
		}

        byte[] result = new byte[length];
		for (int i = 0; i < length; i++) {

			result[i] = (byte) (first[startIndexFirst + i] | second[startIndexSecond + i]);

		}
        return result;

	}

	/**
	 * Same size rules as bitWiseOr, combining the bytes with AND instead of OR.
	 */
	public static final byte[] bitWiseAnd(byte[] first, int startIndexFirst, byte[] second, int startIndexSecond,
			int length) {
		if ((first == null) || (second == null)
				|| (first.length != startIndexFirst + length) || (second.length != startIndexSecond + length)) {

            invokeMessageHook(decrypt(510, 35, '\u569b').intern());
            throw new LibraryUncheckedException(ExceptionCode.X6F46);
		}

        byte[] result = new byte[length];
		for (int i = 0; i < length; i++) {

			result[i] = (byte) (first[startIndexFirst + i] & second[startIndexSecond + i]);
        }

		return result;
	}

	/**
	 * If either argument is NaN, the comparison is false and b is returned.
	 */
	public static final float min(float a, float b) {
        return a < b ? a : b;
	}

	/**
	 * As with min, a NaN argument makes this return b.
	 */
	public static final float max(float a, float b) {
        return a > b ? a : b;
	}

	/**
	 * Counts set bits across all bytes; {0x0F, 0x80} gives 5. Only bit positions 0 to 7 are
	 * tested, so sign extension of negative bytes does not add to the count.
	 */
	public static final int numberOfNonZeroBits(byte... bytes) {
        int count = 0;
		for (int index = 0; index < bytes.length; index++) {
            byte currentByte = bytes[index];
            for (int bit = 0; bit < 8; bit++) {
                if (((currentByte >> bit) & 1) == 1) {
                    count++;
                }
            }
        }

        return count;
	}

    /**
     * Splits the hex form of ba into groups of groupOfBytes bytes, rounding the group count up.
     * For example, 5 bytes in groups of 2 give 3 groups: "0102", "0304" and "05". ba must not be
     * null, and groupOfBytes must be positive.
     */
    public static String byteArrayToGroupedHexString(byte[] ba, int groupOfBytes, String separator) {
        String hex = byteArrayToHexString(ba);
        int groups = (ba.length / groupOfBytes) + (ba.length % groupOfBytes == 0 ? 0 : 1);
        StringBuilder result = new StringBuilder();
        int afterSubstring;
        for (int slot = 0; slot < groups; slot++) {
            // The last group may be shorter, so its end is clamped to the hex length.
            afterSubstring = ((slot + 1) * 2 * groupOfBytes > hex.length()) ? (hex.length()) : ((slot + 1) * 2 * groupOfBytes);
            if (slot != 0) {
                // Every group after the first is preceded by the separator plus a fixed
                // eight-character string.
                result.append(separator + decrypt(613, 8, '\0').intern());
            }
            result.append(hex.substring(slot * 2 * groupOfBytes, afterSubstring));
            // A fixed one-character string follows every group except the last.
            if (afterSubstring < hex.length()) {
                result.append(decrypt(621, 1, '\udeb5').intern());
            }

        }
        return result.toString();
    }

    /** Calls the runtime-resolved hook that takes a message. */
    private static void invokeMessageHook(String message) {
        // Reflection wraps exceptions thrown by the invoked method in InvocationTargetException.
        // The cause is unwrapped so callers see the original error, rethrown unchecked.
        try {
            ((Class<?>) ClassLookup.resolve(6642, '\0', 38)).getMethod("d", String.class).invoke(null, message);
        } catch (Throwable e) {
            Throwable cause = e.getCause();
            throw rethrow(cause != null ? cause : e);
        }
    }

    /** Calls the runtime-resolved hook that takes no arguments. */
    private static void invokeHook() {
        // Errors from the call are unwrapped and rethrown the same way as in invokeMessageHook.
        try {
            ((Class<?>) ClassLookup.resolve(6642, '\0', 38)).getMethod("b").invoke(null);
        } catch (Throwable e) {
            Throwable cause = e.getCause();
            throw rethrow(cause != null ? cause : e);
        }
    }

    /** Checks offset and length against the data through the runtime-resolved validator. */
    private static boolean isValidRange(byte[] data, int offset, int length) {
        try {
            // The invoked method must return a Boolean; the cast fails with ClassCastException
            // otherwise, and that failure is also rethrown.
            return (Boolean) ((Class<?>) ClassLookup.resolve(6756, '\uf94c', 38))
                    .getMethod("a", byte[].class, int.class, int.class).invoke(null, data, offset, length);
        } catch (Throwable e) {
            Throwable cause = e.getCause();
            throw rethrow(cause != null ? cause : e);
        }
    }

    /** Padding bytes held by the runtime-resolved validator class. */
    private static Object paddingSource() {
        try {
            // Reads a static field; the result is passed as the source array to System.arraycopy
            // in addDESPadding.
            return ((Class<?>) ClassLookup.resolve(6756, '\uf94c', 38)).getField("b").get(null);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /** Maps the tag format to its case number through the runtime-resolved switch table. */
    private static int formatIndex(Tag.Format format) {
        try {
            // Indexes the int array by the enum's ordinal, so the table needs one entry per
            // Tag.Format constant. A null format raises a NullPointerException, which is rethrown.
            return ((int[]) ((Class<?>) ClassLookup.resolve(38, '\u4c9b', 0)).getField("a").get(null))[format.ordinal()];
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Each output char is the table char XOR (i * stringKey) XOR key, cut to 16 bits. The mask
     * therefore changes with the position i, and the same slice decoded with a different key gives
     * different text.
     */
    private static String decrypt(int beginIndex, int len, char key) {
        char[] result = new char[len];
        for (int i = 0; i < len; i++) {
            result[i] = (char) ((encodedStrings[beginIndex + i] ^ (i * stringKey)) ^ key);
        }

        return new String(result);
    }

    /**
     * The generic cast is erased at run time, so any Throwable, checked or not, leaves unchanged
     * without a throws clause. Callers write "throw rethrow(e)" so the compiler sees the branch
     * end; the method itself never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }
}
