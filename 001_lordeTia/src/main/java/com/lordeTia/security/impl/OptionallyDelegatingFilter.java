/*
 * Servlet filter that reads a boolean property on each request. When the property is true it runs
 * the wrapped filter through the parent DelegatingFilter; otherwise it passes the request straight
 * down the chain.
 */
package com.lordeTia.security.impl;

import com.lordeTia.system.properties.PropertiesAccessor;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;

/**
 * Delegates to the wrapped filter only while the given boolean property is enabled.
 */
public class OptionallyDelegatingFilter extends DelegatingFilter {
  private final PropertiesAccessor propertiesAccessor;
  /**
   * Name of the boolean property checked on each request.
   */
  private final String propertyName;

  public OptionallyDelegatingFilter(final Filter filter, final PropertiesAccessor propertiesAccessor, final String propertyName) {
    super(filter);
    this.propertiesAccessor = propertiesAccessor;
    this.propertyName = propertyName;
  }

  @Override
  public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {
    // The default is false, so if the property is absent the wrapped filter is skipped and only
    // the chain runs.
    if (propertiesAccessor.getBooleanProperty(propertyName, false))
      super.doFilter(request, response, chain);
    else
      chain.doFilter(request, response);
  }
}
