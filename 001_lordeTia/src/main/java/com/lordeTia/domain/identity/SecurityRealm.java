/*
 * Lists the sources a user can authenticate against, each paired with a message key for its
 * display label.
 */
package com.lordeTia.domain.identity;

import java.util.ArrayList;
import java.util.List;

public enum SecurityRealm {

	DATABASE("application.security.securityRealm.database"),
	LDAP("application.security.securityRealm.ldap"),
	SSO("application.security.securityRealm.sso");

	private final String labelKey;

	SecurityRealm(String labelKey) {
		this.labelKey = labelKey;
	}

	public String getName() {
		return this.name();
	}

	public String getLabelKey() {
		return labelKey;
	}


	/**
	 * Builds a new mutable list on every call, so callers may change it freely.
	 */
	public static List<SecurityRealm> getDatabaseAndLdapRealms() {
		var securityRealms = new ArrayList<SecurityRealm>(2);
		securityRealms.add(DATABASE);
		securityRealms.add(LDAP);
		return securityRealms;
	}

	/**
	 * Matches case-insensitively on the constant name, e.g. "ldap" gives LDAP; a null or unknown
	 * string throws inside the try and yields defaultSecurityRealm.
	 */
	public static SecurityRealm fromStringOrDefault(String securityRealm, SecurityRealm defaultSecurityRealm) {
		try {
			return SecurityRealm.valueOf(securityRealm.toUpperCase());
		} catch (Exception e) {
			return defaultSecurityRealm;
		}
	}
}
