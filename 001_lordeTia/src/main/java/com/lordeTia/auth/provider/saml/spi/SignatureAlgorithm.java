/*
 * Resolves the effective signature method name, method URI and digest URI from a named base
 * algorithm and optional overrides, choosing each field separately, and holds the result
 * immutably.
 */
package com.lordeTia.auth.provider.saml.spi;

/**
 * The algorithm of the service provider's signatures: the XML signature method and the reference
 * digest method. A configured method or digest URI overrides the algorithm's own.
 */
public final class SignatureAlgorithm {

    /**
     * Base values of each algorithm; a constant supplies the default for every field that is not
     * overridden.
     */
    public enum AlgorithmName {
        SHA1("RSA-SHA1", "http://www.w3.org/2000/09/xmldsig#rsa-sha1", "http://www.w3.org/2000/09/xmldsig#sha1"),
        SHA256("RSA-SHA256", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", "http://www.w3.org/2001/04/xmlenc#sha256"),
        SHA512("RSA-SHA512", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512", "http://www.w3.org/2001/04/xmlenc#sha512");

        private final String methodName;
        private final String methodUri;
        private final String referenceDigestUri;

        AlgorithmName(String methodName, String methodUri, String referenceDigestUri) {
            this.methodName = methodName;
            this.methodUri = methodUri;
            this.referenceDigestUri = referenceDigestUri;
        }
    }

    private final String methodName;
    private final String methodUri;
    private final String referenceDigestUri;

    private SignatureAlgorithm(String methodName, String methodUri, String referenceDigestUri) {
        this.methodName = methodName;
        this.methodUri = methodUri;
        this.referenceDigestUri = referenceDigestUri;
    }

    /**
     * Each override wins only when it has non-blank text. For example, SHA256 with a methodUri of
     * spaces keeps SHA256's method URI, while a non-blank digest URI replaces just the digest.
     * algorithmName is dereferenced only for fields without an override, so it may be null only
     * when all three overrides have text.
     */
    public static SignatureAlgorithm get(AlgorithmName algorithmName, String methodName, String methodUri, String referenceDigestUri) {
        return new SignatureAlgorithm(
                hasText(methodName) ? methodName : algorithmName.methodName,
                hasText(methodUri) ? methodUri : algorithmName.methodUri,
                hasText(referenceDigestUri) ? referenceDigestUri : algorithmName.referenceDigestUri);
    }

    public String getMethodName() {
        return methodName;
    }

    public String getMethodUri() {
        return methodUri;
    }

    public String getReferenceDigestUri() {
        return referenceDigestUri;
    }

    /**
     * Empty and whitespace-only values count as unset.
     */
    private static boolean hasText(String value) {
        return value != null && !value.isBlank();
    }
}
