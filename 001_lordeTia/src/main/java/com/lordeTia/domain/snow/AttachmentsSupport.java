/*
 * Exposes the local directory that attachment entities store their files in.
 */
package com.lordeTia.domain.snow;

public interface AttachmentsSupport {
    String getLocalDir();
}
