/*
 * The constructor derives one AES key from the installation id, and every encrypt and decrypt call
 * uses it. encrypt draws a fresh 12-byte IV on each call and binds the property key as GCM
 * additional data. It stores "enc:" plus Base64 of the IV followed by the cipher text and tag, and
 * decrypt splits that same layout back apart.
 */
package com.lordeTia.security;

import com.lordeTia.service.LordeTiaException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM encryption keyed by the installation id (the content of the installationId file). The
 * stored form is "enc:" followed by Base64 of the random IV and the cipher text; the property key
 * is authenticated with it, so a value moved to another key or installation fails to decrypt.
 */
public class PasswordEncryptorImpl implements PasswordEncryptor {

    public static final String PREFIX = "enc:";

    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;
    /**
     * The salt is fixed, so the same installation id always yields the same key, which values
     * encrypted on an earlier start need in order to decrypt.
     */
    private static final byte[] SALT = "lordeTia.passwordEncryptor".getBytes(StandardCharsets.UTF_8);
    private static final int ITERATIONS = 65536;

    private final SecureRandom random = new SecureRandom();

    private final SecretKeySpec secretKey;

    /**
     * @param installationId the raw content of the installationId file
     */
    public PasswordEncryptorImpl(byte[] installationId) {
        if (installationId == null || installationId.length == 0) {
            throw new LordeTiaException("Installation id is empty.");
        }
        try {
            // Trimming makes surrounding whitespace, such as a trailing newline in the file,
            // irrelevant: "abc\n" and "abc" derive the same key.
            char[] password = new String(installationId, StandardCharsets.UTF_8).trim().toCharArray();
            PBEKeySpec spec = new PBEKeySpec(password, SALT, ITERATIONS, 256);
            // The 256-bit length asked for in the spec gives a 32-byte key, so the cipher runs as
            // AES-256.
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            this.secretKey = new SecretKeySpec(key, "AES");
        } catch (GeneralSecurityException e) {
            throw new LordeTiaException("Failed to derive the encryption key.", e);
        }
    }

    @Override
    public String encrypt(String value, String key) {
        if (value == null || value.isEmpty() || isEncrypted(value)) {
            return value;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            cipher.updateAAD(aad(key));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // For a 5-byte value, the result holds 12 IV bytes, then 5 cipher bytes, then the
            // 16-byte tag: 33 bytes before Base64.
            byte[] result = ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
            return PREFIX + Base64.getEncoder().encodeToString(result);
        } catch (GeneralSecurityException e) {
            throw new LordeTiaException("Failed to encrypt the value of " + key + ".", e);
        }
    }

    @Override
    public String decrypt(String value, String key) {
        if (!isEncrypted(value)) {
            return value;
        }
        try {
            byte[] data = Base64.getDecoder().decode(value.substring(PREFIX.length()));
            Cipher cipher = Cipher.getInstance(CIPHER);
            // The first 12 decoded bytes are the IV. The rest, cipher text plus tag, goes to
            // doFinal, which throws if the tag or the additional data do not match.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(TAG_LENGTH_BITS, data, 0, IV_LENGTH));
            cipher.updateAAD(aad(key));
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new LordeTiaException("Failed to decrypt the value of " + key
                    + ". It was encrypted under another installation id or key.", e);
        }
    }

    @Override
    public boolean isEncrypted(String value) {
        return value != null && value.startsWith(PREFIX);
    }

    private static byte[] aad(String key) {
        // A null key authenticates the same as an empty key, so a value encrypted under one
        // decrypts under the other.
        return (key == null ? "" : key).getBytes(StandardCharsets.UTF_8);
    }
}
