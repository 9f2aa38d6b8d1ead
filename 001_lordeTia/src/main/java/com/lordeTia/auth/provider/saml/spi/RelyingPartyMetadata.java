package com.lordeTia.auth.provider.saml.spi;

/**
 * This service provider's metadata settings: whether the metadata is signed, and the keystore
 * aliases of the signing and the encryption key (null when unset).
 */
public record RelyingPartyMetadata(boolean signMetadata, String signingKeyAlias, String encryptionKeyAlias) {
}
