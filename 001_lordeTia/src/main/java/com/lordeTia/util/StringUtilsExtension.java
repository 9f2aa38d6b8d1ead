package com.lordeTia.util;

import com.google.common.collect.ImmutableSet;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.text.WordUtils;
import org.springframework.util.StringUtils;

/**
 * Utility methods for Strings.
 */
public class StringUtilsExtension extends StringUtils {

    /**
     * Static-only utility that extends Spring StringUtils, so Spring's static helpers can also be
     * called through this class.
     */
    private StringUtilsExtension() {
    }

    /**
     * Null safe conversion of object to it's String representation.
     *
     * @param str input data
     * @return String representation of input Object
     */
    public static String getNonNullString(Object str) {
        if (str == null) {
            return "";
        } else {
            return str.toString();
        }
    }

    /**
     * Null and empty safe conversion of object to it's String representation or to default value if it is null or empty.
     *
     * @param str          input data
     * @param defaultValue value to return if str is null or empty
     * @return String representation of input Object or defaultValue if str is null or empty
     */
    public static String getNonNullNonEmptyString(Object str, String defaultValue) {
        // Only a String equal to "" counts as empty here; any other object whose toString() is ""
        // is converted and returned as "".
        if (str != null && !"".equals(str)) {
            return str.toString();
        } else {
            return defaultValue;
        }
    }

    /**
     * Transforms string with comma separated values to the Set
     *
     * @param commaSeparatedValues comma separated values to add to the Set
     * @return new set initialized with given values. Empty set is returned if commaSeparatedValues were null.
     */
    public static Set<String> csvAsSet(String commaSeparatedValues) {
        // Pieces are not trimmed and duplicates collapse: "a, b,a" gives {"a", " b"}.
        return addKeysToCollection(commaSeparatedValues, new HashSet<>(), it -> it);
    }

    /**
     * Transforms string with comma separated values to the Set, ignoring empty values.
     *
     * @param csv comma separated values to add to the Set
     * @return new set initialized with given values. Empty set is returned if commaSeparatedValues were null or empty.
     */
    public static ImmutableSet<String> csvAsImmutableSetOfTrimmedNonEmptyValues(String csv) {
        if (csv == null || csv.isEmpty()) {
            return ImmutableSet.of();
        }

        final ImmutableSet.Builder<String> builder = ImmutableSet.builder();
        // Empty pieces are skipped before trimming, so a whitespace-only piece only becomes ""
        // after trim and is dropped here. The builder ignores duplicates and keeps first-seen
        // order.
        parseCsvString(csv, it -> Optional.ofNullable(it == null || "".equals(it) ? null : it).ifPresent(builder::add), String::trim);

        return builder.build();
    }

    /**
     * Splits provided <code>value</code> by given <code>delimiter</code> and returns stream of trimmed non-empty values.
     * If value is <code>null</code> or empty, empty stream is returned.
     */
    public static Stream<String> stringAsStreamOfTrimmedNonEmptyValues(String value, String delimiter) {
        if (value == null || value.isEmpty()) {
            return Stream.empty();
        }

        // Pattern.quote makes the delimiter literal; unquoted, "." or "|" would be read as regex.
        // Trailing empty pieces are dropped by split and the rest by the filter, so "a;;b; " with
        // ";" gives a, b.
        return Arrays.stream(value.split(Pattern.quote(delimiter)))
                .map(String::trim)
                .filter(s -> !s.isEmpty());
    }

    /**
     * Splits provided <code>value</code> by given <code>delimiter</code> and returns list of trimmed non-empty values.
     * If value is <code>null</code> or empty, empty list is returned.
     */
    public static List<String> stringAsListOfTrimmedNonEmptyValues(String value, String delimiter) {
        // Stream.toList() returns an unmodifiable list.
        return stringAsStreamOfTrimmedNonEmptyValues(value, delimiter).toList();
    }

    /**
     * Transforms string with comma separated values to the Set (Ordered list will be returned).
     *
     * @param commaSeparatedValues comma separated values to add to the Set
     * @return new set initialized with given values. Empty set is returned if commaSeparatedValues were null.
     */
    public static Set<String> csvAsOrderedSet(String commaSeparatedValues) {
        return addKeysToCollection(commaSeparatedValues, new LinkedHashSet<>(), it -> it);
    }

    /**
     * Transforms string with comma separated values to the list.
     *
     * @param commaSeparatedValues comma separated values to add to the List
     * @return new list initialized with given values. Empty list is returned if commaSeparatedValues were null.
     */
    public static List<String> csvAsList(String commaSeparatedValues) {
        return addKeysToCollection(commaSeparatedValues, new LinkedList<>(), Function.identity());
    }

    /**
     * Splits comma separated values from provided string to the list of created types.
     *
     * @param commaSeparatedValues comma separated values to add to the Collection in specific type object
     * @param itemCreator          function which creates wanted object item from provided string item
     * @param <T>                  type of new item
     * @return new list initialized with given values created for every item. Empty list is returned if commaSeparatedValues were null
     */
    public static <T> List<T> csvAsList(String commaSeparatedValues, Function<String, T> itemCreator) {
        return addKeysToCollection(commaSeparatedValues, new LinkedList<>(), itemCreator);
    }

    /**
     * Splits comma separated values from provided string to the list of created types.
     * It is possible to provide expected number of comma separated values in order to initialize ArrayList in precise size.
     *
     * @param commaSeparatedValues     comma separated values to add to the Collection in specific type object
     * @param expectedNumberOfValues   expected number of comma separated values. If there is more or exact less provided, ArrayList will be resized and resizing
     *                                 will have negative performance impact on creation of this collection
     * @param creator                  function which creates wanted object item from provided string item
     * @param <T>                      type of new item
     * @return new list initialized with given values created for every item. Empty list is returned if commaSeparatedValues were null
     */
    public static <T> List<T> csvAsList(String commaSeparatedValues, int expectedNumberOfValues, Function<String, T> creator) {
        // The capacity only presizes the ArrayList; a negative value makes the ArrayList
        // constructor throw IllegalArgumentException.
        return addKeysToCollection(commaSeparatedValues, new ArrayList<>(expectedNumberOfValues), creator);
    }

    /**
     * A null input returns the given collection unchanged. An empty string adds nothing, because
     * the parse loop does not run.
     */
    private static <U, T extends Collection<U>> T addKeysToCollection(String commaSeparatedValues, T collection, Function<String, U> creator) {
        if (commaSeparatedValues == null) {
            return collection;
        }
        parseCsvString(commaSeparatedValues, collection::add, creator);
        return collection;
    }

    /**
     * Splits on every comma with no quoting or escaping and no trimming. Empty pieces are skipped,
     * so "a,,b," visits only "a" and "b". The creator is applied only to non-empty pieces, and its
     * result is passed on even if it is null.
     */
    private static <U, T extends Collection<U>> void parseCsvString(String commaSeparatedValues, Consumer<U> addToCollection, Function<String, U> creator) {
        int lastIdx = 0;
        while (lastIdx < commaSeparatedValues.length()) {
            int commaIdx = commaSeparatedValues.indexOf(',', lastIdx);
            if (commaIdx == -1) {
                // The last piece runs to the end of the string, because no comma follows it.
                commaIdx = commaSeparatedValues.length();
            }
            final String key = commaSeparatedValues.substring(lastIdx, commaIdx);
            if (key != null && !"".equals(key)) {
                addToCollection.accept(creator.apply(key));
            }
            // After the last piece this is length + 1, which ends the loop.
            lastIdx = commaIdx + 1;
        }
    }

    /**
     * Removes from csv all items that exists in other csv.
     *
     * @param csv            input csv ("item1,item2,item3")
     * @param csvToSubtract  items to remove from input ("item4,item2,item2")
     * @return csv items remaining from csvToSubtract ("item1,item3")
     */
    public static List<String> subtractCsv(String csv, String csvToSubtract) {
        final List<String> csvList = csvAsList(csv);
        final List<String> csvToSubtractList = csvAsList(csvToSubtract);
        // Every occurrence of a subtracted value is removed. Remaining items keep their order and
        // duplicates, compared with equals().
        return ListUtils.removeAll(csvList, csvToSubtractList);
    }

    /**
     * Replaces white-space characters (like tab or new line) with normal printable representation in order to be readable and preserve the spaces to be vivid.
     */
    public static String makeWhitespacePrintable(String str) {
        String debugSql = str;
        // Only tab and line feed are replaced; carriage return stays as it is. A null str throws
        // NullPointerException.
        debugSql = debugSql.replace("\t", "<TAB>");
        debugSql = debugSql.replace("\n", "<NEW-LINE>");
        return debugSql;
    }

    public static String join(final Iterable<?> iterable, final String separator) {
        return org.apache.commons.lang3.StringUtils.join(iterable, separator);
    }

    /**
     * Replaces the given ending of the string. The toReplace String is used as a regular expression
     * anchored to the end of the string.
     *
     * @param str         string to be modified
     * @param toReplace   end of this String is going to be replaced
     * @param replacement replacement
     * @return the result string
     */
    public static String replaceEndOfString(String str, String toReplace, String replacement) {
        if (str != null && toReplace != null && replacement != null) {
            // toReplace is a regex, so metacharacters match as regex ("." matches any character).
            // With alternation, "$" anchors only the last branch. In replacement, "$" and "\" are
            // group references and escapes.
            return str.replaceAll(toReplace + "$", replacement);
        } else {
            return str;
        }
    }

    /**
     * Compare two strings with null-safe.
     *
     * @param str1 the String to check, may be null
     * @param str2 the String to compare to, may be null
     * @return {@code true} if the String are null or String str1 is equal to given String str2 disregarding the lower-case and upper-case
     */
    public static boolean equalsIgnoreCase(String str1, String str2) {
        // The same reference, including both null, counts as equal.
        if (str1 == str2) return true;
        if (str1 == null || str2 == null) return false;
        return str1.equalsIgnoreCase(str2);
    }

    public static String constantNameToCamelCase(String constant) {
        if(constant == null || "".equals(constant))
            return constant;

        // Example: "MAX_VALUE" is capitalized per underscore-separated word to "Max_Value",
        // underscores are removed to "MaxValue", and the first letter is lowered to give
        // "maxValue".
        String camelCase = WordUtils.capitalizeFully(constant, '_').replace("_", "");
        String firstLetter = "";
        if(!camelCase.isEmpty())
            firstLetter = camelCase.substring(0, 1).toLowerCase();
        return camelCase.isEmpty() ? camelCase : firstLetter + camelCase.substring(1);
    }

    /**
     * Returns the whole string if there is no dot, and "" if it ends with a dot: "a.b.c" gives
     * "c".
     */
    public static String getStringAfterTheLastDot(String str) {
        if(str == null) return null;
        int idx = str.lastIndexOf('.');
        if(idx >= 0) {
            return str.substring(idx + 1);
        }
        return str;
    }

    /**
     * Returns the whole string if there is no dot: "a.b.c" gives "a.b" and ".x" gives "".
     */
    public static String getStringBeforeTheLastDot(String str) {
        if(str == null) return null;
        int idx = str.lastIndexOf('.');
        if(idx >= 0) {
            return str.substring(0, idx);
        }
        return str;
    }

    /**
     * Limits by code points, not UTF-16 chars, so a surrogate pair is never split. Null and "" are
     * returned as they are, whatever the limit.
     */
    public static String trimCharacters(String value, int charLimit) {
        if (value != null && !"".equals(value)) {
            if(charLimit <= 0) {
                return "";
            }

            // A string with exactly charLimit code points falls through and is rebuilt with the
            // same content.
            if(value.codePoints().count() < charLimit) {
                return value;
            }

            return value.codePoints()
                    .limit(charLimit)
                    .collect(StringBuilder::new,
                            StringBuilder::appendCodePoint, StringBuilder::append)
                    .toString();

        } else {
            return value;
        }
    }

    /**
     * First cuts to bytePairsLimit code points, then to what fits in 2 * bytePairsLimit encoded
     * bytes. While the UTF-16 length still exceeds the limit, it re-encodes into a smaller buffer.
     * Example in UTF-8 with limit 2: "a😀" uses 5 bytes and does not fit 4, so "a" is returned.
     */
    public static String trimBytePairs(String value, int bytePairsLimit, Charset charset) {
        String valueCharTruncated = trimCharacters(value, bytePairsLimit);
        ByteBuffer byteBuffer = ByteBuffer.allocate(2 * bytePairsLimit);
        CharsetEncoder charsetEncoder = charset.newEncoder();
        String bytesTruncatedValue = trimBytes(valueCharTruncated, charsetEncoder, byteBuffer);

        while (bytesTruncatedValue != null && bytesTruncatedValue.length() > bytePairsLimit) {
            int diff = bytesTruncatedValue.length() - bytePairsLimit;
            if (diff <= 0) {
                break;
            }
            byteBuffer = ByteBuffer.allocate(bytesTruncatedValue.getBytes(charset).length - diff);
            // An encoder that has finished an encode with endOfInput=true must be reset before
            // reuse, or CharsetEncoder throws IllegalStateException.
            charsetEncoder.reset();
            bytesTruncatedValue = trimBytes(bytesTruncatedValue, charsetEncoder, byteBuffer);

        }
        return bytesTruncatedValue;

    }


    public static String trimBytes(String value, int bytesLimit, Charset charset) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(bytesLimit);
        CharsetEncoder charsetEncoder = charset.newEncoder();
        return trimBytes(value, charsetEncoder, byteBuffer);

    }

    /**
     * The encoder writes only whole characters, so a multi-byte character that does not fit is
     * left out entirely rather than cut.
     */
    private static String trimBytes(String value, CharsetEncoder charsetEncoder, ByteBuffer byteBuffer) {
        CharBuffer charBuffer = CharBuffer.wrap(value);

        CoderResult r = charsetEncoder.encode(charBuffer, byteBuffer, true);

        if (r.isOverflow()) {
            // keep only the characters that fit into the buffer
            return charBuffer.flip().toString();
        } else {
            // Any result other than overflow, including an unmappable or malformed-input error,
            // returns the value unchanged.
            return value;

        }
    }

    public static boolean isNumeric(String str) {
        // Commons Lang rule: null or "" is false; only Unicode digits are accepted, with no sign,
        // decimal point or spaces.
        return org.apache.commons.lang3.StringUtils.isNumeric(str);
    }

    /**
     * Appends the suffix to the end of the string if the string does not
     * already end in suffix.
     *
     * @param text The string.
     * @param suffix The suffix to append to the end of the string.
     * <p>
     * <pre>
     * StringUtilsExtension.appendSuffixIfNotAlreadyPresent(null, "xyz")     = null
     * StringUtilsExtension.appendSuffixIfNotAlreadyPresent(null, null)      = null
     * StringUtilsExtension.appendSuffixIfNotAlreadyPresent("abc", "def")    = "abcdef"
     * StringUtilsExtension.appendSuffixIfNotAlreadyPresent("abcdef", "def") = "abcdef"
     * StringUtilsExtension.appendSuffixIfNotAlreadyPresent("abc", "ABCDEF") = "abcABCDEF"
     * </pre>
     * </p>
     */
    public static String appendSuffixIfNotAlreadyPresent(String text, String suffix) {
        // An empty suffix always counts as present, so the text is returned unchanged.
        if(text == null || suffix == null || text.endsWith(suffix)) {
            return text;
        }
        return text+suffix;
    }

    /**
     * Appends list of String items to the StringBuilder as one comma separated row.
     *
     * @param sb input stringBuilder to which the String items are appended
     * @param items collection of string items that should be appended
     * <p>
     * <pre>
     * appendCsv(new StringBuilder(""), ["abc", "def", "gdi"])     = "abc,def,gdi"
     * appendCsv(new StringBuilder(""), ["abc"])     = "abc"
     * appendCsv(new StringBuilder("abc,"), ["abc"])     = "abc,abc"
     * appendCsv(new StringBuilder("abc,"), ["abc", "def", "gdi"])     = "abc,abc,def,gdi"
     * appendCsv(new StringBuilder("abc,"), [null, null])     = "abc,,"
     * appendCsv(new StringBuilder("abc,"), [null])     = "abc,"
     * appendCsv(new StringBuilder("abc,"), [])     = "abc,"
     * </pre>
     * </p>
     *
     */
    public static void appendCsv(StringBuilder sb, Collection<String> items) {
        // No separator is put before the first item, so the caller must leave a trailing comma in
        // sb if one is needed.
        if(items == null || items.isEmpty())  {
            return;
        }

        boolean first = true;
        for(String item : items) {
            if(!first) {
                sb.append(',');
            }
            // A null item still gets its separator, producing an empty field.
            if(item != null) {
                sb.append(item);
            }
            first = false;
        }
    }

    public static boolean isAlphanumericOrUnderscore(final CharSequence cs) {
        // Spring hasText: null, "" and whitespace-only input give false.
        if (!hasText(cs)) {
            return false;
        }
        final int sz = cs.length();
        for (int i = 0; i < sz; i++) {
            // Checks single UTF-16 chars, so letters outside the BMP, which are surrogate pairs,
            // are rejected.
            if (!Character.isLetterOrDigit(cs.charAt(i)) && cs.charAt(i) != '_') {
                return false;
            }
        }
        return true;
    }

}
