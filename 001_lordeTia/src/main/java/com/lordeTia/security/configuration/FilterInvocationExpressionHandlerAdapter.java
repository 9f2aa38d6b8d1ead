/*
 * Builds the expression root that Spring Security evaluates for URL-based access expressions on a
 * FilterInvocation. The inherited handler calls createSecurityExpressionRoot for each evaluation.
 * This override wraps the request in a RequestAuthorizationContext and gives the authentication,
 * as a supplier, to LordeTiaSecurityExpressionOperations along with the properties accessor. It
 * then sets the injected permission evaluator on the new root.
 */
package com.lordeTia.security.configuration;

import com.lordeTia.security.LordeTiaSecurityExpressionOperations;
import com.lordeTia.system.properties.PropertiesAccessor;

import org.jspecify.annotations.Nullable;
import org.springframework.security.access.PermissionEvaluator;
import org.springframework.security.access.expression.AbstractSecurityExpressionHandler;
import org.springframework.security.access.expression.SecurityExpressionOperations;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.FilterInvocation;
import org.springframework.security.web.access.intercept.RequestAuthorizationContext;

public final class FilterInvocationExpressionHandlerAdapter extends AbstractSecurityExpressionHandler<FilterInvocation> {
  private final PermissionEvaluator permissionEvaluator;
  private final PropertiesAccessor properties;

  public FilterInvocationExpressionHandlerAdapter(final PermissionEvaluator permissionEvaluator,
                                                  final PropertiesAccessor properties) {
    this.permissionEvaluator = permissionEvaluator;
    this.properties = properties;
  }

  @Override
  protected SecurityExpressionOperations createSecurityExpressionRoot(final @Nullable Authentication authentication,
                                                                      final FilterInvocation invocation) {
    // The supplier returns the authentication captured for this call, which may be null because
    // the parameter is @Nullable.
    final LordeTiaSecurityExpressionOperations root = new LordeTiaSecurityExpressionOperations(() -> authentication,
            new RequestAuthorizationContext(invocation.getRequest()), properties);
    // Every root this handler creates gets the same evaluator instance that was passed to the
    // constructor.
    root.setPermissionEvaluator(permissionEvaluator);
    return root;
  }
}
