/*
 * Turns a return-after-login path into a full back URL or a redirect view string.
 */
package com.lordeTia.util;

public interface BackUrlRedirect {
    String getRedirect(String backAfterLoginUrl);
    String getBackUrl(String backAfterLoginUrl);
}
