package com.lordeTia.security.sso;

import com.lordeTia.security.impl.DelegatingFilter;

import jakarta.servlet.Filter;

/**
 * Delegates to the given filter and returns the given text from {@link #toString()}.
 */
public class Saml2MetadataFilterDelegate extends DelegatingFilter {
    private final String toString;

    public Saml2MetadataFilterDelegate(Filter filter, String toString) {
        super(filter);
        this.toString = toString;
    }

    /**
     * Returns the constructor text unchanged, so the wrapped filter is shown under that label
     * wherever it is printed.
     */
    @Override
    public String toString() {
        return toString;
    }
}
