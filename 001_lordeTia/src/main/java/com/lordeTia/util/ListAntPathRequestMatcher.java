/*
 * Matches every request whose path fits none of the exclude patterns. Ant-style patterns are used,
 * and both sides are compared in lower case. With no patterns set, every request matches.
 */
package com.lordeTia.util;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;

import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;

public class ListAntPathRequestMatcher implements RequestMatcher {
    private List<String> excludePatterns;
    private final PathMatcher pathMatcher = new AntPathMatcher();

    @Override
    public boolean matches(HttpServletRequest request) {
        String path = getRequestPath(request);
        // The result is inverted, so a hit in the exclude list makes the matcher return false.
        return !isInPaths(path, excludePatterns);
    }

    private String getRequestPath(HttpServletRequest request) {
        String url = request.getServletPath();

        if (request.getPathInfo() != null) {
            url += request.getPathInfo();
        }
        return url.toLowerCase();
    }

    protected boolean isInPaths(String url, List<String> paths) {
        if (paths != null) {
            for (String pattern : paths) {
                if (this.pathMatcher.match(pattern, url)) {
                    return true;
                }
            }
        }

        return false;
    }

    public void setExcludePatterns(List<String> excludePatterns) {
        // Copies the patterns and lowercases them, so later changes to the caller's list have no
        // effect. A null list throws NullPointerException.
        this.excludePatterns = new ArrayList<>(excludePatterns.size());

        for (String excludePattern : excludePatterns) {
            this.excludePatterns.add(excludePattern.toLowerCase());
        }
    }
}
