package com.lordeTia.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lordeTia.service.LordeTiaException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PasswordEncryptorImplTest {

    private static final String KEY = "config.jdbc.password";

    /** The content of an installationId file: Base64 of a random id, as InstallationId.init writes it. */
    private static byte[] installationId() {
        return Base64.getEncoder().encode(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void secretDecryptsToItselfUnderTheSameInstallationId() {
        byte[] installationId = installationId();
        String encrypted = new PasswordEncryptorImpl(installationId).encrypt("s3cret=pa55", KEY);

        assertTrue(encrypted.startsWith("enc:"));
        assertNotEquals("s3cret=pa55", encrypted);
        // a new instance over the same file content, as after a restart
        PasswordEncryptor afterRestart = new PasswordEncryptorImpl(installationId.clone());
        assertTrue(afterRestart.isEncrypted(encrypted));
        assertEquals("s3cret=pa55", afterRestart.decrypt(encrypted, KEY));
        // encrypting again on the next start leaves the stored value as it is
        assertEquals(encrypted, afterRestart.encrypt(encrypted, KEY));
    }

    @Test
    void secretDoesNotDecryptUnderAnotherInstallationIdOrKey() {
        String encrypted = new PasswordEncryptorImpl(installationId()).encrypt("s3cret", KEY);

        assertThrows(LordeTiaException.class, () -> new PasswordEncryptorImpl(installationId()).decrypt(encrypted, KEY));
    }

    @Test
    void plainValuesPassThroughDecrypt() {
        PasswordEncryptor encryptor = new PasswordEncryptorImpl(installationId());

        assertEquals("typed-in", encryptor.decrypt("typed-in", KEY));
        assertEquals(null, encryptor.decrypt(null, KEY));
    }
}
