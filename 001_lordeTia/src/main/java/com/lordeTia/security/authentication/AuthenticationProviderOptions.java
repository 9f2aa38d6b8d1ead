/*
 * Strategy typed on SecurityRealm saying whether login needs or creates a local account, where
 * roles come from, and the default login URL.
 */
package com.lordeTia.security.authentication;

import com.lordeTia.domain.identity.SecurityRealm;
import com.lordeTia.security.roles.RolesSource;
import com.lordeTia.service.strategy.GenericStrategy;

public interface AuthenticationProviderOptions extends GenericStrategy<SecurityRealm> {

	boolean isLocalAccountRequiredToLogin();

	boolean isCreateLocalAccountAfterLogin();

	RolesSource getRolesSource();

	String getDefaultLoginUrl();
}
