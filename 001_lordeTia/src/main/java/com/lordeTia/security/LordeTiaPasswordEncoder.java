package com.lordeTia.security;

import java.util.Map;

import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.DelegatingPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * Hashes user passwords with BCrypt, stored with the "{bcrypt}" id. Hashes stored without an id
 * are checked as plain BCrypt hashes, so both forms log in.
 */
public class LordeTiaPasswordEncoder implements PasswordEncoder {

    private static final String ENCODING_ID = "bcrypt";

    private final DelegatingPasswordEncoder delegate;

    public LordeTiaPasswordEncoder() {
        BCryptPasswordEncoder bCrypt = new BCryptPasswordEncoder(12);
        delegate = new DelegatingPasswordEncoder(ENCODING_ID, Map.of(ENCODING_ID, bCrypt));
        delegate.setDefaultPasswordEncoderForMatches(bCrypt);
    }

    @Override
    public String encode(CharSequence rawPassword) {
        return delegate.encode(rawPassword);
    }

    @Override
    public boolean matches(CharSequence rawPassword, String encodedPassword) {
        // A user created without a password (external realms) never matches.
        if (rawPassword == null || encodedPassword == null || encodedPassword.isEmpty()) {
            return false;
        }
        return delegate.matches(rawPassword, encodedPassword);
    }

    @Override
    public boolean upgradeEncoding(String encodedPassword) {
        return encodedPassword != null && !encodedPassword.isEmpty() && delegate.upgradeEncoding(encodedPassword);
    }
}
