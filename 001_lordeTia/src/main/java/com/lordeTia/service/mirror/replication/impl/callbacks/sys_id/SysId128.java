package com.lordeTia.service.mirror.replication.impl.callbacks.sys_id;

import java.util.HexFormat;
import java.util.Objects;

/**
 * Represents a hexadecimal ServiceNow SysId using at most 128 bits while preserving
 * the original hexadecimal string length for formatting output.
 * <p>
 * SysId is stored using two 64-bit slots (high and low), along with
 * the original length (1-32 hexadecimal characters).
 * <p>
 * Bit layout:
 * <pre>
 * [---- high 64 bits ----][---- low 64 bits ----]
 * </pre>
 */
public record SysId128(long high, long low, byte originalLength) implements Comparable<SysId128> {

    /**
     * HexFormat is immutable and thread-safe, so one shared instance serves every toString call.
     */
    private static final HexFormat HEX = HexFormat.of();

    /**
     * Creates a SysId instance from raw storage values.
     *
     * @param high high 64 bits
     * @param low  low 64 bits
     * @param originalLength original hexadecimal string length (1-32)
     */
    public SysId128 {
        // The byte is signed; reading it unsigned makes (byte) 200 fail the range check with 200
        // in the message, not -56.
        int length = Byte.toUnsignedInt(originalLength);

        if (length < 1 || length > 32) {
            throw new IllegalArgumentException("SysId length must be between 1 and 32, but was " + length);
        }
    }

    /**
     * Parses a hexadecimal SysId string into a SysId instance.
     *
     * @param sysId hexadecimal SysId string
     * @return parsed SysId
     * @throws IllegalArgumentException when the string is empty, longer than 32 characters or contains non-hexadecimal characters
     */
    public static SysId128 parse(String sysId) {
        Objects.requireNonNull(sysId, "sysId");

        int length = sysId.length();

        // More than 32 digits would shift bits out of high and lose the leading digits; an empty
        // string has no digit to store.
        if (length < 1 || length > 32) {
            throw new IllegalArgumentException(
                    "SysId must contain between up to 32 hexadecimal characters, but had " + length);
        }

        long high = 0;
        long low = 0;

        // Example: "0a1" gives high 0, low 0x0A1 and length 3; the stored length keeps the leading
        // zero that the number alone loses.
        for (int i = 0; i < length; i++) {
            char character = sysId.charAt(i);
            int digit = Character.digit(character, 16);

            if (digit < 0) {
                throw new IllegalArgumentException(
                        "Invalid hexadecimal character '" + character + "' at position " + i
                                + " in SysId: " + sysId);
            }

            /*
             * Shift the whole 128-bit value (high + low) left by 4 bits.
             *
             * Java cannot shift the lower 64 bits into the upper half by itself,
             * so we manually move the top 4 bits of low into high.
             */
            high = (high << 4) | (low >>> 60);
            // digit is 0-15, so it fills exactly the four bits freed by the shift.
            low = (low << 4) | digit;
        }

        return new SysId128(high, low, (byte) length);
    }

    /**
     * Returns the number of hexadecimal characters represented by this instance.
     */
    public int characterLength() {
        return Byte.toUnsignedInt(originalLength);
    }

    /**
     * Ordering goes digit by digit from the left, not by numeric value: "1" sorts after "0ff"
     * because 1 > 0, though 0x1 < 0xff.
     */
    @Override
    public int compareTo(SysId128 other) {
        return compareToIgnoreCase(other);
    }

    /**
     * Compares this SysId with another SysId using hexadecimal character
     * order.
     * <p>
     * Since SysId values are stored as numeric hexadecimal digits,
     * this method effectively provides an optimized {@code compareToIgnoreCase}
     * implementation without allocating strings.
     * </p>
     *
     * @param other SysId to compare against
     * @return negative value when this id is lower, zero when both are equal,
     * positive value when this id is greater
     */
    public int compareToIgnoreCase(SysId128 other) {
        Objects.requireNonNull(other, "other");

        int thisLength = characterLength();
        int otherLength = other.characterLength();
        int commonLength = Math.min(thisLength, otherLength);

        // Digit values give the same order as characters because '0'-'9' sort below the letters,
        // and digit() maps both cases of a letter to one value.
        for (int i = 0; i < commonLength; i++) {
            int thisDigit = hexDigitAt(i);
            int otherDigit = other.hexDigitAt(i);

            if (thisDigit != otherDigit) {
                return Integer.compare(thisDigit, otherDigit);
            }
        }

        /*
         * If the common prefix is identical, the shorter hexadecimal representation
         * is considered lower, matching String.compareToIgnoreCase behavior.
         */
        return Integer.compare(thisLength, otherLength);
    }

    /**
     * Compares this SysId with another hexadecimal SysId string using hexadecimal character order.
     * <p>
     * Since SysId values are stored as numeric hexadecimal digits,
     * this method provides an optimized {@code compareToIgnoreCase} implementation
     * without allocating a temporary SysId instance.
     * </p>
     *
     * @param other hexadecimal SysId string
     * @return negative value when this id is lower, zero when both are equal,
     * positive value when this id is greater
     * @throws IllegalArgumentException when the string is empty, longer than 32 characters
     *                                  or contains non-hexadecimal characters
     */
    public int compareToIgnoreCase(String other) {
        Objects.requireNonNull(other, "other");

        int otherLength = other.length();

        if (otherLength < 1 || otherLength > 32) {
            throw new IllegalArgumentException(
                    "SysId must contain between 1 and 32 hexadecimal characters, but had " + otherLength);
        }

        int thisLength = characterLength();
        int commonLength = Math.min(thisLength, otherLength);

        // Each character is validated as it is reached, so an invalid one in the compared prefix
        // throws instead of returning an order.
        for (int i = 0; i < commonLength; i++) {
            int thisDigit = hexDigitAt(i);

            char otherCharacter = other.charAt(i);
            int otherDigit = Character.digit(otherCharacter, 16);

            if (otherDigit < 0) {
                throw invalidHexCharacter(other, i);
            }

            if (thisDigit != otherDigit) {
                return Integer.compare(thisDigit, otherDigit);
            }
        }

        /*
         * Validate the remaining tail of a longer string as well.
         * Example: "abc123xx" must not compare successfully against "abc123"
         * under the assumption that the invalid part is outside the compared range.
         */
        for (int i = commonLength; i < otherLength; i++) {
            if (Character.digit(other.charAt(i), 16) < 0) {
                throw invalidHexCharacter(other, i);
            }
        }

        // Example: this "abc" against "abc0" is negative; the extra '0' was validated by the tail
        // loop above.
        return Integer.compare(thisLength, otherLength);
    }

    /**
     * Returns the hexadecimal digit at the requested display position.
     *
     * @param index display index from the left side
     * @return hexadecimal value between 0 and 15
     */
    private int hexDigitAt(int index) {
        int length = characterLength();

        if (index < 0 || index >= length) {
            throw new IndexOutOfBoundsException("Index: " + index + ", length: " + length);
        }
        // parse() consumes the hex string from left to right, so the last
        // character ends up in the lowest 4 bits of low.
        int digitFromRight = length - 1 - index;
        // Example: length 3 and index 0 give digitFromRight 2 and bitOffset 8; index 0 of a
        // 32-digit id gives offset 124, read from high at 60.
        int bitOffset = digitFromRight * 4;

        if (bitOffset < 64) {
            return (int) ((low >>> bitOffset) & 0xF);
        }

        return (int) ((high >>> (bitOffset - 64)) & 0xF);
    }

    private static IllegalArgumentException invalidHexCharacter(String sysId, int index) {
        return new IllegalArgumentException(
                "Invalid hexadecimal character '" + sysId.charAt(index) + "' at position "
                        + index + " in SysId: " + sysId);
    }

    /**
     * Static counterpart of toString with the same output; unlike toString it rejects null with
     * IllegalArgumentException.
     */
    public static String format(SysId128 sysId) {
        if (sysId == null) {
            throw new IllegalArgumentException("SysId must not be null");
        }

        int length = Byte.toUnsignedInt(sysId.originalLength());

        // Defensive check; the constructor already rejects invalid lengths.
        if (length < 1 || length > 32) {
            throw new IllegalArgumentException("Invalid stored SysId length: " + length);
        }

        // toHexDigits(long) always yields 16 lowercase digits, so fullHex has 32 characters and
        // the substring keeps the last length of them.
        String fullHex =
                HexFormat.of().toHexDigits(sysId.high()) +
                        HexFormat.of().toHexDigits(sysId.low());

        return fullHex.substring(32 - length);
    }

    @Override
    public String toString() {
        // Output is lowercase whatever case was parsed, and counted leading zeros reappear: "00F"
        // prints as "00f".
        String fullHex = HEX.toHexDigits(high) + HEX.toHexDigits(low);
        return fullHex.substring(32 - characterLength());
    }
}
