/*
 * Suffixes for archive synchronization names, with helpers that add a suffix only when the text
 * doesn't already end with it: "orders" becomes "orders_archive", while "orders_archive" stays as
 * it is.
 */
package com.lordeTia.service;

import com.lordeTia.util.StringUtilsExtension;

public class ArchiveConstants {
    public static final String SYNCHRONIZATION_NAME_SUFFIX = "_archive";
    public static final String ATTACHMENTS_SYNC_NAME_SUFFIX = "_attachment_archive";

    public static String appendArchiveSuffix(String text){
        return StringUtilsExtension.appendSuffixIfNotAlreadyPresent(text, SYNCHRONIZATION_NAME_SUFFIX);
    }

    public static String appendArchiveAttachmentSuffix(String text){
        return StringUtilsExtension.appendSuffixIfNotAlreadyPresent(text, ATTACHMENTS_SYNC_NAME_SUFFIX);
    }
}
