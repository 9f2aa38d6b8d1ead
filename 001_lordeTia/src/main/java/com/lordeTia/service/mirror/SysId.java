/*
 * Parses a sys id key into its component ids. A key without the __ENC__ marker is one plain id. A
 * key with the marker holds dash-separated Base64 chunks, and a chunk reading NULL decodes to
 * null. extractKeysAt then selects one id or all of them through a SysIdIndex.
 */
package com.lordeTia.service.mirror;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

public class SysId {

    private static final String KEY_OPENING_SEQUENCE = "__ENC__";
    private static final String KEYS_DELIMITER = "-";
    /* the name of encoded null value */
    private static final String ENCODED_EMPTY_KEY = "NULL";

    private final String key;

    public SysId(String key) {
        this.key = key;
    }

    public String[] extractSysIds() {
        // A null or empty key yields no ids.
        if (key == null || "".equals(key)) {
            return new String[0];
        }

        if (!key.contains(KEY_OPENING_SEQUENCE)) {
            return new String[]{key};
        }

        // The marker is taken to open the key, so its length is cut from the front. String.split
        // drops trailing empty chunks, so one entry is created per remaining chunk.
        String dashSeparatedBase64SysIds = key.substring(KEY_OPENING_SEQUENCE.length());
        String[] chunks = dashSeparatedBase64SysIds.split(KEYS_DELIMITER);
        String[] sysIds = new String[chunks.length];

        for (int i = 0; i < chunks.length; i++) {
            sysIds[i] = decodeSysId(chunks[i]);
        }

        return sysIds;
    }

    public List<String> extractKeysAt(SysIdIndex idx) {
        String[] allExtractedSysIds = extractSysIds();
        List<String> extractedSysIdsAt;

        // ALL_KEYS with no ids has index -1, so it falls into the next branch. Missing or
        // out-of-range indexes return a single empty string, not an empty list. Example: two ids
        // with index 5 give [""]. Arrays.asList returns a fixed-size view of the array.
        if (SysIdIndex.ALL_KEYS.equals(idx) && allExtractedSysIds.length >= 1) {
            extractedSysIdsAt = Arrays.asList(allExtractedSysIds);
        } else if (allExtractedSysIds.length == 0 || idx.getIdx() >= allExtractedSysIds.length || idx.getIdx() < 0) {
            extractedSysIdsAt = Collections.singletonList("");
        } else {
            extractedSysIdsAt = Collections.singletonList(allExtractedSysIds[idx.getIdx()]);
        }

        return extractedSysIdsAt;
    }

    private String decodeSysId(String encodedSysId) {
        if (ENCODED_EMPTY_KEY.equals(encodedSysId)) {
            return null;
        }

        // new String(byte[]) decodes with the platform default charset.
        return new String(Base64.decodeBase64(encodedSysId));
    }
}
