package com.lordeTia.security;

import com.lordeTia.system.properties.PropertiesAccessor;

import java.util.function.Supplier;

import org.aopalliance.intercept.MethodInvocation;
import org.jspecify.annotations.Nullable;
import org.springframework.context.expression.MethodBasedEvaluationContext;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.security.access.expression.method.DefaultMethodSecurityExpressionHandler;
import org.springframework.security.access.expression.method.MethodSecurityExpressionOperations;
import org.springframework.security.core.Authentication;

/**
 * Method security expression handler using LordeTia expression operations.
 */
public class LordeTiaDefaultMethodSecurityExpressionHandler
		extends DefaultMethodSecurityExpressionHandler {
	private final PropertiesAccessor propertiesAccessor;

	/**
	 * Constructor.
	 * 
	 * @param propertiesAccessor properties accessor
	 */
	public LordeTiaDefaultMethodSecurityExpressionHandler(
			PropertiesAccessor propertiesAccessor) {
		this.propertiesAccessor = propertiesAccessor;
	}

	@Override
	public EvaluationContext createEvaluationContext(
			Supplier<? extends @Nullable Authentication> authentication, MethodInvocation mi) {
		// The context is built here so that the root is the LordeTia operations object. The
		// authentication supplier is resolved at this point, once per evaluation.
		MethodSecurityExpressionOperations root = this.createSecurityExpressionRoot(
				authentication.get(), mi);
		StandardEvaluationContext ctx = new MethodBasedEvaluationContext(root, mi.getMethod(),
				mi.getArguments(), getParameterNameDiscoverer());
		// The bean resolver is set on this context. Expressions need it to reference beans.
		ctx.setBeanResolver(getBeanResolver());

		return ctx;
	}

	@Override
	protected MethodSecurityExpressionOperations createSecurityExpressionRoot(
			Authentication authentication,
			MethodInvocation invocation) {
		LordeTiaMethodSecurityExpressionOperations root = new LordeTiaMethodSecurityExpressionOperations(
				authentication, propertiesAccessor);
		// This lets expressions refer to the object whose method is being invoked.
		root.setThis(invocation.getThis());
		// Without the evaluator, hasPermission expressions in method annotations would have
		// nothing to delegate to.
		root.setPermissionEvaluator(getPermissionEvaluator());
		return root;
	}

}
