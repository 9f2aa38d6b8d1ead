/*
 * Enforces a per-table record limit, but only while the TABLE_SIZE_LIMIT feature is supported. The
 * factor and the list of covered table names come from an encoded constant; the soft limit and a
 * list of excluded tables come from feature properties. enforce() raises a flag when a count
 * passes the soft limit and throws once the count passes a hard limit derived from it. The flag is
 * never reset, so exceededSoftLimit() reports whether any earlier call on this instance passed a
 * soft limit.
 */
package com.lordeTia.service.features;

import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.util.collections.CollectionUtils;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;

public class TableSizeLimit {

    /**
     * Base64 text that decode() turns into UTF-8; enforce() reads fixed character ranges of the
     * result.
     */
    private static final String TOKEN = "c29mdExpbWl0UGVyY2VudGFnZT0xLjI1O3RhYmxlcz10YXNrLGluY2lkZW50LHByb2JsZW0sIGNoYW5nZV9yZXF1ZXN0LGNoYW5nZV90YXNrLHNjX3JlcXVlc3Qsc2NfcmVxX2l0ZW0sc2NfY2F0X2l0ZW0sY21kYl9jaSxhbG1fYXNzZXQsc3lzX3VzZXIsc3lzX3VzZXJfZ3JvdXAsc3lzX2F0dGFjaG1lbnQsdV8qLHhfKg==";

    private final Features features;
    private boolean exceededSoftLimit = false;

    public TableSizeLimit(Features features) {
        this.features = features;
    }

    private static String decode(String value) {
        return new String(Base64.decodeBase64(value), StandardCharsets.UTF_8);
    }

    public void enforce(String name, Long numberOfRecords) {
        if (!features.isSupported(Feature.TABLE_SIZE_LIMIT)) {
            return;
        }

        final String token = decode(TOKEN);
        // Characters 20 to 23 of the decoded text must parse as a double, which scales the soft
        // limit into the hard limit.
        final double softLimitPercentage = Double.parseDouble(token.substring(20, 24));

        // From character 32 onward, the decoded text is a comma-separated list of table names.
        // Tables not in that list, compared ignoring case, are never limited.
        if (!CollectionUtils.containsIgnoringCase(StringUtilsExtension.csvAsList(token.substring(32)), name)) {
            return;
        }

        // The excludes property exempts tables that the encoded list would otherwise cover.
        if (CollectionUtils.containsIgnoringCase(features.getFeaturePropertyValueAsCollection("tableSizeLimit.excludes"), name)) {
            return;
        }

        final String tableSizeLimitValue = features.getFeaturePropertyValue(Feature.TABLE_SIZE_LIMIT.getLordeTiaProperty());
        // With no configured limit value, nothing is enforced.
        if (tableSizeLimitValue != null) {
            final int softLimit = Integer.parseInt(tableSizeLimitValue);
            // The hard limit is the soft limit times the factor, rounded up to a whole record
            // count.
            final int hardLimit = (int) Math.ceil(softLimit * softLimitPercentage);

            // numberOfRecords must not be null, since compareTo is called on it. The comparison is
            // strict: with a soft limit of 1000, 1000 records leave the flag unset and 1001 set
            // it.
            if (numberOfRecords.compareTo((long) softLimit) > 0) {
                exceededSoftLimit = true;
            }

            if (numberOfRecords.compareTo((long) hardLimit) > 0) {
                // The exception reports the soft limit, not the hard limit that was passed.
                throw new TableSizeLimitExceededException(softLimit, numberOfRecords);
            }
        }
    }

    public boolean exceededSoftLimit() {
        return exceededSoftLimit;
    }

    public Integer getLimit() {
        // A null or non-numeric tableSizeLimit.limit makes Integer.valueOf throw
        // NumberFormatException.
        return Integer.valueOf(features.getFeaturePropertyValue("tableSizeLimit.limit"));
    }
}
