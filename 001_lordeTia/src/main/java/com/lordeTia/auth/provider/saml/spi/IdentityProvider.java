package com.lordeTia.auth.provider.saml.spi;

import java.net.URI;

/**
 * The identity provider's metadata: either the XML itself or a URL it is read from, refreshed at
 * the given interval.
 */
public class IdentityProvider {

    private final String xmlMetadata;

    private final int refreshIntervalInSeconds;

    public IdentityProvider(String xmlMetadata, int refreshIntervalInSeconds) {
        this.xmlMetadata = xmlMetadata;
        this.refreshIntervalInSeconds = refreshIntervalInSeconds;
    }

    public String getXmlMetadata() {
        return xmlMetadata;
    }

    public int getRefreshIntervalInSeconds() {
        return refreshIntervalInSeconds;
    }

    /**
     * @return true when the metadata is given as an http(s) URL rather than as XML
     */
    public boolean isUrl() {
        if (xmlMetadata == null) {
            return false;
        }
        String value = xmlMetadata.trim();
        if (value.startsWith("<")) {
            return false;
        }
        try {
            URI uri = new URI(value);
            return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) && uri.getHost() != null;
        } catch (Exception e) {
            return false;
        }
    }
}
