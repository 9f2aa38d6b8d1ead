/*
 * Two-valued SSL flag for form use. It converts Boolean, Encryption or String input into NO or
 * YES, and maps a yes/no choice back onto an Encryption value while keeping the current one where
 * it still fits.
 */
package com.lordeTia.web.wizard.form;

import com.lordeTia.database.Encryption;

public enum UseSsl {
    NO, YES;

    private static final String KEY_PREFIX = "application.mirror.db.useSsl.";
    
    public String getName() {
        return name();
    }
    
    public String getLabelKey() {
        return KEY_PREFIX + name();
    }
    
    /**
     * The type checks run in order: Boolean, then Encryption, then anything that is not a String,
     * including null, gives NO. A String first tries the exact constant name, so "YES" gives YES.
     * Failing that, it falls back to parseBoolean, so "true" gives YES and "yes" gives NO.
     */
    public static UseSsl from(Object useSsl) {
        if (useSsl instanceof Boolean) {
            return fromBoolean((Boolean) useSsl);
        }
        if (useSsl instanceof Encryption) {
            return fromEncryption((Encryption) useSsl);
        }
        if (!(useSsl instanceof String)) {
            return UseSsl.NO;
        }

        try {
            return UseSsl.valueOf(useSsl.toString());

        } catch (Exception e) {
            return fromBoolean(Boolean.parseBoolean(useSsl.toString()));
        }
    }

    private static UseSsl fromEncryption(Encryption encryption) {
        return encryption == Encryption.SSL || encryption == Encryption.SSL_WITH_CERT_VERIFICATION ? UseSsl.YES : UseSsl.NO;
    }

    private static UseSsl fromBoolean(Boolean bool) {
        return bool != null && bool ? UseSsl.YES : UseSsl.NO;
    }

    public static Boolean boolFromEncryption(Encryption encryption) {
        return fromEncryption(encryption) == UseSsl.YES;
    }

    /**
     * Worked cases: true with current SSL_WITH_CERT_VERIFICATION keeps the current value; true
     * with a non-SSL or null current gives SSL. A false or null flag with a non-null non-SSL
     * current keeps the current value; with an SSL or null current it gives defaultEncryption.
     */
    public static Encryption toEncryption(Boolean useSsl, Encryption currentEncryption, Encryption defaultEncryption) {
        final UseSsl currentUseSsl = UseSsl.fromEncryption(currentEncryption);

        useSsl = useSsl != null && useSsl;
        if (useSsl && currentUseSsl == UseSsl.YES) {
            return currentEncryption;
        }
        if (useSsl) {
            return Encryption.SSL;
        }
        if (!useSsl && currentUseSsl == UseSsl.NO && currentEncryption != null) {
            return currentEncryption;
        }
        return defaultEncryption;
    }
}
