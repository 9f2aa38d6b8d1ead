package com.lordeTia.web.settings;

import com.lordeTia.util.StringUtilsExtension;

/**
 * URL representing LDAP Server which can be normalized.
 */
public class LdapServerUrl {

    private final String originalUrl;

    public LdapServerUrl(String originalUrl) {
        this.originalUrl = originalUrl;
    }

    /**
     * Returns normalized LDAP Server address.
     *
     * @return normalized LDAP server address
     */
    public String normalize() {
        String url = originalUrl;

        boolean startsWithLdap = StringUtilsExtension.startsWithIgnoreCase(url, "ldap://");
        boolean startsWithLdaps = StringUtilsExtension.startsWithIgnoreCase(url, "ldaps://");
        if (startsWithLdap) {
            url = normalizeProtocol(url, "ldap://");
        } else if (startsWithLdaps) {
            url = normalizeProtocol(url, "ldaps://");
        }

        // This tests the flags set before the scheme was rewritten, so a URL that already had a
        // scheme never gets a second one.
        if (url != null && !startsWithLdap && !startsWithLdaps) {
            url = "ldap://" + url;
        }
        return url;
    }

    /**
     * Returns the url with its protocol in lowercase.
     *
     * @param url      original url
     * @param protocol protocol to be normalized
     * @return url with normalized protocol
     * @throws NullPointerException thrown in case protocol is null
     */
    private String normalizeProtocol(String url, String protocol) {
        // The protocol is used as a regular expression. "(?i)" makes the first match ignore case.
        return url.replaceFirst("(?i)" + protocol, protocol.toLowerCase());
    }

}
