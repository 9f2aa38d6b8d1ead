/*
 * Builds and caches the single SAML relying party registration that Spring Security looks up by id
 * or iterates over. Both lookups go through the synchronized get, which rebuilds the registration
 * on first use and whenever the deadline in validUntil has passed, so those two fields are the
 * shared state guarded by the instance lock. A rebuild reads the identity provider metadata from a
 * URL or from inline XML, loads the keystore, picks the signing and decryption credentials by
 * alias, and assembles the registration with absolute endpoint URLs. Any failure during a rebuild
 * is rethrown as the service's own exception type.
 */
package com.lordeTia.auth.provider.saml.impl;

import com.lordeTia.auth.provider.saml.spi.IdentityProvider;
import com.lordeTia.auth.provider.saml.spi.KeystoreProperties;
import com.lordeTia.auth.provider.saml.spi.RelyingPartyMetadata;
import com.lordeTia.auth.provider.saml.spi.SamlProperties;
import com.lordeTia.auth.provider.saml.spi.SamlUrls;
import com.lordeTia.service.LordeTiaException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiFunction;

import org.springframework.security.saml2.core.Saml2X509Credential;
import org.springframework.security.saml2.provider.service.registration.IterableRelyingPartyRegistrationRepository;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrations;
import org.springframework.util.ResourceUtils;

/**
 * Joins the SAML settings to Spring Security's SAML service provider: the one relying party
 * registration ({@link #REGISTRATION_ID}) built from the identity provider's metadata, this
 * service provider's entity id and URLs, the signing and decryption keys of the keystore and the
 * signature algorithm. The metadata is read again once its refresh interval has passed.
 * Parsing the metadata needs OpenSAML at run time.
 */
public class SamlRelyingPartyRegistrationRepository implements IterableRelyingPartyRegistrationRepository {

    /**
     * Id that findByRegistrationId accepts, and the id the built registration carries.
     */
    public static final String REGISTRATION_ID = "lordeTia";

    private final SamlProperties samlProperties;

    private final StringMetadataUrlReader metadataUrlReader = new StringMetadataUrlReader();

    /**
     * Cached registration, null until the first get call and replaced wholesale on each rebuild.
     */
    private RelyingPartyRegistration registration;

    /**
     * Epoch milliseconds after which the next get rebuilds; it stays zero before the first build.
     */
    private long validUntil;

    public SamlRelyingPartyRegistrationRepository(SamlProperties samlProperties) {
        this.samlProperties = samlProperties;
    }

    @Override
    public RelyingPartyRegistration findByRegistrationId(String registrationId) {
        // Any other id yields null rather than an exception, and a matching id may trigger a
        // rebuild.
        return REGISTRATION_ID.equals(registrationId) ? get() : null;
    }

    @Override
    public Iterator<RelyingPartyRegistration> iterator() {
        // Iteration always yields exactly one registration, built or refreshed on demand, so a
        // build failure propagates from here too.
        return List.of(get()).iterator();
    }

    /**
     * Synchronized so that concurrent requests arriving after expiry cause one rebuild and never
     * see registration and validUntil out of step.
     */
    private synchronized RelyingPartyRegistration get() {
        if (registration == null || System.currentTimeMillis() >= validUntil) {
            IdentityProvider identityProvider = samlProperties.getIdentityProvider();
            // If build throws, the assignment is skipped, so the old registration and the expired
            // deadline remain and the next call tries again.
            registration = build(identityProvider);
            // The deadline counts from the end of the build: an interval of 3600 seconds puts it
            // 3,600,000 ms later, and an interval of 0 makes every call rebuild. The long literal
            // keeps the multiplication in long arithmetic.
            validUntil = System.currentTimeMillis() + identityProvider.getRefreshIntervalInSeconds() * 1000L;
        }
        return registration;
    }

    private RelyingPartyRegistration build(IdentityProvider identityProvider) {
        try {
            // Metadata configured as an http(s) URL is fetched, through the proxy when one is
            // enabled; otherwise the setting itself is taken as the XML text.
            String metadata = identityProvider.isUrl()
                    ? metadataUrlReader.read(identityProvider, samlProperties.getProxy())
                    : identityProvider.getXmlMetadata();
            SamlUrls urls = samlProperties.getSamlUrls();
            RelyingPartyMetadata relyingParty = samlProperties.relyingPartyMetaData();
            KeystoreProperties keystoreProperties = samlProperties.getKeystore();
            // ResourceUtils resolves the configured path, including a classpath: prefix, to a
            // file, and KeyStore.getInstance(File, char[]) detects the keystore type from the file
            // contents.
            KeyStore keystore = KeyStore.getInstance(ResourceUtils.getFile(keystoreProperties.getPath()), keystoreProperties.getPassword());
            // When both aliases are unset, the signing and decryption credentials come from the
            // same default key.
            Saml2X509Credential signing = credential(keystore, keystoreProperties, relyingParty.signingKeyAlias(), Saml2X509Credential::signing);
            Saml2X509Credential decryption = credential(keystore, keystoreProperties, relyingParty.encryptionKeyAlias(), Saml2X509Credential::decryption);
            String signatureMethod = samlProperties.getSignatureAlgorithm().getMethodUri();

            // The metadata is parsed from its UTF-8 bytes; fromMetadata fills in the asserting
            // party's side, and the calls below set this service provider's side.
            return RelyingPartyRegistrations.fromMetadata(new ByteArrayInputStream(metadata.getBytes(StandardCharsets.UTF_8)))
                    .registrationId(REGISTRATION_ID)
                    .entityId(samlProperties.identityProviderMetaData().getAsString("entityId"))
                    .assertionConsumerServiceLocation(absolute(urls, urls.getSso()))
                    .singleLogoutServiceLocation(absolute(urls, urls.getSingleLogout()))
                    .singleLogoutServiceResponseLocation(absolute(urls, urls.getSingleLogout()))
                    .signingX509Credentials(credentials -> credentials.add(signing))
                    .decryptionX509Credentials(credentials -> credentials.add(decryption))
                    .authnRequestsSigned(true)
                    .assertingPartyMetadata(party -> party.signingAlgorithms(algorithms -> {
                        // Clearing first leaves the configured signature method as the only
                        // signing algorithm, replacing whatever list was there before.
                        algorithms.clear();
                        algorithms.add(signatureMethod);
                    }))
                    .build();
        } catch (Exception e) {
            // Keystore, HTTP, parsing and missing-key errors all end up here, with the cause's
            // message appended.
            throw new LordeTiaException("Failed to set up SAML single sign-on: " + e.getMessage(), e);
        }
    }

    /**
     * An unset alias takes the keystore's default key.
     */
    private static Saml2X509Credential credential(KeyStore keystore, KeystoreProperties keystoreProperties, String alias,
                                                  BiFunction<PrivateKey, X509Certificate, Saml2X509Credential> factory) throws Exception {
        String keyAlias = alias != null ? alias : keystoreProperties.getDefaultKey();
        // Each alias has its own key password; an alias with no configured password is tried with
        // an empty one.
        PrivateKey key = (PrivateKey) keystore.getKey(keyAlias, keystoreProperties.getPasswordForKey(keyAlias));
        // KeyStore.getKey returns null for an absent alias, so this turns a wrong alias into a
        // named error instead of a null credential.
        if (key == null) {
            throw new LordeTiaException("No key '" + keyAlias + "' in the keystore " + keystoreProperties.getPath());
        }
        // The certificate is taken from the same alias as the key, so both must be stored under
        // one entry.
        return factory.apply(key, (X509Certificate) keystore.getCertificate(keyAlias));
    }

    /**
     * Null paths and absolute http(s) URLs pass through unchanged; other paths are appended to the
     * base URL with one doubled slash dropped, so a base ending in "/" and the path "/sso" join to
     * the base plus "sso". A null base leaves the bare path.
     */
    private static String absolute(SamlUrls urls, String path) {
        if (path == null || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        String base = urls.getBaseUrl() != null ? urls.getBaseUrl() : "";
        return base.endsWith("/") && path.startsWith("/") ? base + path.substring(1) : base + path;
    }
}
