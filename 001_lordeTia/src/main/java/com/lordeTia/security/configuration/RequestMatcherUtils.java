/*
 * Static helpers that turn path pattern strings, optionally limited to one HTTP method, into
 * PathPatternRequestMatcher instances made with the default builder. The array forms map each
 * string in order through the single-pattern forms, so they return one matcher per input.
 */
package com.lordeTia.security.configuration;

import java.util.Arrays;

import org.springframework.http.HttpMethod;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

/**
 * This class allows to create patterns by String or HttpMethod & String.
 * It creates PathPatternRequestMatcher instances.
 */
public class RequestMatcherUtils {
  /**
   * Private, so the class cannot be instantiated from outside.
   */
  private RequestMatcherUtils() {
  }

  public static RequestMatcher pattern(final String pattern) {
    return PathPatternRequestMatcher.withDefaults().matcher(pattern);
  }

  public static RequestMatcher pattern(final HttpMethod httpMethod, final String pattern) {
    return PathPatternRequestMatcher.withDefaults().matcher(httpMethod, pattern);
  }

  public static RequestMatcher[] patterns(final String... pattern) {
    // A null varargs array returns an empty array instead of reaching Arrays.stream; an empty
    // array maps to an empty result anyway.
    if (pattern == null)
      return new RequestMatcher[0];
    return Arrays.stream(pattern).map(RequestMatcherUtils::pattern).toArray(RequestMatcher[]::new);
  }

  public static RequestMatcher[] patterns(final HttpMethod httpMethod, final String... patterns) {
    // Both null and zero-length input return a new zero-length array.
    if (patterns == null || patterns.length == 0)
      return new RequestMatcher[0];
    return Arrays.stream(patterns).map(it -> pattern(httpMethod, it)).toArray(RequestMatcher[]::new);
  }
}
