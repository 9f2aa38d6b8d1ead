package com.lordeTia.security;

import com.lordeTia.dao.identity.PermissionEnum;
import com.lordeTia.system.properties.PropertiesAccessor;

import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.access.expression.WebSecurityExpressionRoot;
import org.springframework.security.web.access.intercept.RequestAuthorizationContext;

/**
 * LordeTia Security expression operations
 *
 */
public class LordeTiaSecurityExpressionOperations extends WebSecurityExpressionRoot {
	private final PropertiesAccessor propertiesAccessor;

	/**
	 * Constructor.
	 * 
	 * @param authentication authentication
	 * @param context context.
	 * @param propertiesAccessor properties accessor
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public LordeTiaSecurityExpressionOperations(
			Supplier<? extends @Nullable Authentication> authentication,
			RequestAuthorizationContext context,
			PropertiesAccessor propertiesAccessor) {
		// The raw cast only reconciles the generic and nullness signatures. It does no runtime
		// conversion, and the same supplier is handed to the parent.
		super((Supplier) authentication, context);
		this.propertiesAccessor = propertiesAccessor;
	}

	/**
	 * Checks if the wizard is running.
	 * 
	 * @return true if we are running a wizard, else false.
	 */
	public boolean isWizard() {
		// A missing property parses as false, so the wizard counts as running until the property
		// reads "true", in any letter case.
		return !Boolean.parseBoolean(propertiesAccessor.getProperty("wizard.finished"));
	}

	/**
	 * Checks if user has any synchronization execute permission.
	 * 
	 * @return true if user has any synchronization execute permission, else false.
	 */
	public boolean hasAnySynchronizationExecutePermission() {
		// hasAnyRole prefixes each name with "ROLE_", matching the authorities built from
		// permissions. An empty list of execute permissions returns false.
		return this.hasAnyRole(PermissionEnum.getExecutePermissions().toArray(new String[0]));
	}
}
