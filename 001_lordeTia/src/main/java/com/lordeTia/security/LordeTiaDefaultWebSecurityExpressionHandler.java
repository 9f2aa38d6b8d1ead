/*
 * Builds SpEL evaluation contexts for web authorization rules, with
 * LordeTiaSecurityExpressionOperations as the root. Expressions therefore get the standard web
 * checks plus the LordeTia ones backed by the properties accessor. Both entry points build the
 * root through createMySecurityExpressionRoot, so the permission evaluator and authorization
 * manager factory are set up in one place.
 */
package com.lordeTia.security;

import com.lordeTia.system.properties.PropertiesAccessor;

import java.util.function.Supplier;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.security.access.PermissionEvaluator;
import org.springframework.security.access.expression.SecurityExpressionOperations;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.access.expression.DefaultHttpSecurityExpressionHandler;
import org.springframework.security.web.access.expression.WebSecurityExpressionRoot;
import org.springframework.security.web.access.intercept.RequestAuthorizationContext;

/**
 * Web security expression handler using LordeTia expression operations.
 */
public class LordeTiaDefaultWebSecurityExpressionHandler extends DefaultHttpSecurityExpressionHandler {
	private final PropertiesAccessor propertiesAccessor;

	/**
	 * Constructor.
	 * 
	 * @param propertiesAccessor   properties accessor
	 * @param permissionEvaluator  permission evaluator
	 */
	public LordeTiaDefaultWebSecurityExpressionHandler(
			PropertiesAccessor propertiesAccessor,
			PermissionEvaluator permissionEvaluator) {
		this.propertiesAccessor = propertiesAccessor;
		// Set on the handler so that getPermissionEvaluator returns it when each root is built.
		setPermissionEvaluator(permissionEvaluator);
	}

	@Override
	public EvaluationContext createEvaluationContext(
			Supplier<? extends @Nullable Authentication> authentication,
			RequestAuthorizationContext context) {
		// The authentication supplier is passed on as it is, not resolved here.
		SecurityExpressionOperations root = createMySecurityExpressionRoot(authentication, context);
		StandardEvaluationContext ctx = new StandardEvaluationContext(root);
		ctx.setBeanResolver(getBeanResolver());
		// Copies the variables from the request authorization context into the SpEL context, so
		// expressions can refer to them as #name.
		context.getVariables().forEach(ctx::setVariable);
		return ctx;
	}

	@Override
	protected SecurityExpressionOperations createSecurityExpressionRoot(@Nullable Authentication authentication,
			RequestAuthorizationContext context) {
		// Wraps the already resolved authentication in a supplier so that the shared builder can
		// be reused.
		return createMySecurityExpressionRoot(() -> authentication, context);
	}

	private @NonNull WebSecurityExpressionRoot createMySecurityExpressionRoot(
			@Nullable Supplier<? extends @Nullable Authentication> authentication,
			RequestAuthorizationContext context) {
		WebSecurityExpressionRoot root =
				new LordeTiaSecurityExpressionOperations(authentication, context, propertiesAccessor);
		root.setPermissionEvaluator(getPermissionEvaluator());
		root.setAuthorizationManagerFactory(getAuthorizationManagerFactory());
		return root;
	}
}
