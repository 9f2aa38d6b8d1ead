/*
 * Builds the absolute URL a user is sent to after login by joining the configured base URL with a
 * checked path. getRedirect adds the "redirect:" view prefix. A blank path falls back to the
 * profile settings page. A path falls back to "/" if it is not rooted, contains characters other
 * than letters, digits, slash and hyphen, or matches an excluded Ant pattern.
 */
package com.lordeTia.util;

import com.lordeTia.util.context.BaseUrlProvider;

import jakarta.annotation.Resource;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.CollectionUtils;
import org.springframework.util.PathMatcher;
import org.springframework.util.StringUtils;

@Component
public class BackUrlRedirectImpl implements BackUrlRedirect {

    private final PathMatcher pathMatcher = new AntPathMatcher();

    @Autowired
    private BaseUrlProvider baseUrlProvider;

    private List<String> requestCachePathExcludedPatterns = Collections.emptyList();

    @Override
    public String getRedirect(String backAfterLoginUrl) {
        return "redirect:" + getBackUrl(backAfterLoginUrl);
    }

    @Override
    public String getBackUrl(String backAfterLoginUrl) {
        return getBaseUrl() + processBackUrl(backAfterLoginUrl);
    }

    private String getBaseUrl() {
        String baseUrl = baseUrlProvider.getValue();

        // One trailing slash is removed because the processed path always starts with "/".
        // Otherwise a base ending in "/" plus "/jobs" would yield "//jobs".
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }

        return baseUrl;
    }

    private String processBackUrl(String backAfterLoginUrl) {
        if (!StringUtils.hasText(backAfterLoginUrl)) {
            return "/settings/profile";
        }

        if (!backAfterLoginUrl.startsWith("/")) {
            return "/";
        }

        // Only letters, digits, "/" and "-" pass, so "/jobs?id=1" or "/a.b" both become "/".
        if (!backAfterLoginUrl.matches("[a-zA-Z0-9/-]*")) {
            return "/";
        }

        for (String pattern : requestCachePathExcludedPatterns) {
            if (pathMatcher.match(pattern, backAfterLoginUrl)) {
                // Excluded paths fall back to the root page
                return "/";
            }
        }

        return backAfterLoginUrl;
    }

    @Resource(name = "requestCachePathExcludedPatterns")
    public void setRequestCachePathExcludedPatterns(List<String> requestCachePathExcludedPatterns) {
        // A null or empty injected list keeps the empty default, so the matching loop can always
        // iterate.
        if (!CollectionUtils.isEmpty(requestCachePathExcludedPatterns)) {
            this.requestCachePathExcludedPatterns = requestCachePathExcludedPatterns;
        }
    }
}
