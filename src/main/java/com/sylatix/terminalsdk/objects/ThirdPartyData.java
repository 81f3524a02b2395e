package com.sylatix.terminalsdk.objects;

import com.sylatix.terminalsdk.exception.ExceptionCode;
import com.sylatix.terminalsdk.exception.LibraryCheckedException;

import java.util.Arrays;

/**
 * Object for fetching and storing Third Party Data
 */
public class ThirdPartyData {
    private byte[] countryCode;
    private byte[] deviceTypeBits;
    private DeviceType deviceType;
    private byte[] deviceTypeCode;
    private byte[] proprietaryData;

    /**
     * device types that can be encoded in the third party data
     */
    public enum DeviceType {
        CARD,
        SMART_PHONE,
        KEY_FOB,
        WATCH,
        MOBILE_TAG,
        WRIST_BAND,
        SLEEVE,
        UNKNOWN
    }

    /**
     * Default constructor for Third Party Data, decodes the data
     *
     * @param data Data bytes from reader
     */
    public ThirdPartyData(byte[] data) throws LibraryCheckedException {
        // UNKNOWN remains when no device type code is present or the code is not recognised.
        deviceType = DeviceType.UNKNOWN;
        // at least 5 bytes are required to decode the object.
        if (data.length < 5) {
            throw new LibraryCheckedException(ExceptionCode.X6F00);
        }
        countryCode = Arrays.copyOfRange(data, 0, 2);
        deviceTypeBits = Arrays.copyOfRange(data, 2, 4);
        int start = 4;
        // When the device type code is present, 7 bytes are required: 2 country code, 2 bits, 2
        // code, and 1 more byte.
        if (isDeviceTypePresent()) {
            if (data.length < 7) {
                throw new LibraryCheckedException(ExceptionCode.X6F00);
            }
            deviceTypeCode = Arrays.copyOfRange(data, start, start + 2);
            deviceType = decodeDeviceType();
            start += 2;
        }
        // Everything after the fixed fields is proprietary data. By the length checks above, it
        // always holds at least 1 byte.
        proprietaryData = Arrays.copyOfRange(data, start, data.length);

    }

    private DeviceType decodeDeviceType() {
        // The code is two bytes. The first must be 0x30 and the second 0x30..0x36 selects CARD
        // through SLEEVE. Any other pair gives UNKNOWN.
        if (deviceTypeCode[0] == (byte) 0x30) {
            switch (deviceTypeCode[1]) {
                case (byte) 0x30:
                    return DeviceType.CARD;
                case (byte) 0x31:
                    return DeviceType.SMART_PHONE;
                case (byte) 0x32:
                    return DeviceType.KEY_FOB;
                case (byte) 0x33:
                    return DeviceType.WATCH;
                case (byte) 0x34:
                    return DeviceType.MOBILE_TAG;
                case (byte) 0x35:
                    return DeviceType.WRIST_BAND;
                case (byte) 0x36:
                    return DeviceType.SLEEVE;
                default:
                    break;
            }
        }
        return DeviceType.UNKNOWN;
    }


    /**
     * Returns country code.
     *
     * @return country code
     */
    public final byte[] getCountryCode() {
        return countryCode;
    }

    /**
     * Check if device type code is present
     *
     * @return true if the device type code is present, otherwise false
     */
    public final boolean isDeviceTypePresent() {
        // A clear high bit means a device type code follows. For example, a first byte of 0x00
        // gives true and 0x80 gives false.
        return (deviceTypeBits[0] & 0x80) == 0x00;
    }

    /**
     * Returns device type as enum DeviceType
     *
     * @return device type
     */
    public final DeviceType getDeviceType() {
        return deviceType;
    }

    /**
     * Returns device type code bytes
     *
     * @return device type code
     */
    public final byte[] getDeviceTypeCode() {
        return deviceTypeCode;
    }

    /**
     * Returns proprietary data bytes
     *
     * @return proprietary data
     */
    public final byte[] getProprietaryData() {
        return proprietaryData;
    }
}
