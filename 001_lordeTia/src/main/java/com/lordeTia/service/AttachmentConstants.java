package com.lordeTia.service;

import com.lordeTia.util.StringUtilsExtension;

public class AttachmentConstants {
    public static final String ATTACHMENT_SYNCHRONIZATION_NAME_SUFFIX = "_attachment";

    /**
     * Gets a given text and appends the suffix. If given text ends with it already, it returns the same string.
     *
     * @param text text to add suffix to.
     * @return text with suffix.
     */
    public static String appendSuffix(String text){
        // For example, "incident" becomes "incident_attachment", and "incident_attachment" is
        // returned unchanged.
        return StringUtilsExtension.appendSuffixIfNotAlreadyPresent(text, ATTACHMENT_SYNCHRONIZATION_NAME_SUFFIX);
    }
}
