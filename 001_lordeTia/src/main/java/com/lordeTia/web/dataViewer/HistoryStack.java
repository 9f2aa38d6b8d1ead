/*
 * Keeps a per-session stack of visited page paths under the "historyStack" attribute so a back
 * action can redirect to the previous page. Each tracked page pushes its request URL with the base
 * URL removed, and nothing is pushed when that path already sits on top, so reloads do not stack.
 * addCurrentPageAsRoot starts a fresh stack. goBack drops the current page and redirects to the
 * one below it, or to a default when fewer than two entries exist.
 */
package com.lordeTia.web.dataViewer;

import com.lordeTia.util.context.BaseUrlProvider;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.ArrayDeque;
import java.util.Deque;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HistoryStack {

    public static final String HISTORY_STACK = "historyStack";

    private final BaseUrlProvider baseUrlProvider;

    @Autowired
    public HistoryStack(BaseUrlProvider baseUrlProvider) {
        this.baseUrlProvider = baseUrlProvider;
    }

    public void addCurrentPageAsRoot(HttpServletRequest request) {
        clear(request.getSession());
        addCurrentPage(request);
    }

    public void addCurrentPage(HttpServletRequest request) {
        var historyStack = (Deque<String>) request.getSession().getAttribute(HISTORY_STACK);
        if (historyStack == null) {
            historyStack = new ArrayDeque<>();
            request.getSession().setAttribute(HISTORY_STACK, historyStack);
        }

        if (isCurrentPageNotLastVisited(historyStack, request)) {
            // push and peek both work on the head of the deque, so the newest page is on top.
            historyStack.push(removeBaseUri(request.getRequestURL().toString()));
        }
    }

    public String goBack(HttpSession session, String defaultUrl) {
        var historyStack = (Deque<String>) session.getAttribute(HISTORY_STACK);
        // For example, with [/b, /a] it pops /b and redirects to /a. /a stays on top, so arriving
        // there does not push it again.
        if (historyStack != null && historyStack.size() >= 2) {
            historyStack.pop(); // skip current page
            return "redirect:" + historyStack.peek();
        }
        return "redirect:" + defaultUrl;
    }

    private void clear(HttpSession session) {
        session.setAttribute(HISTORY_STACK, new ArrayDeque<>());
    }

    private boolean isCurrentPageNotLastVisited(Deque<String> historyStack, HttpServletRequest request) {
        // getRequestURL leaves out the query string, so pages that differ only in parameters count
        // as the same page.
        return !removeBaseUri(request.getRequestURL().toString()).equals(historyStack.peek());
    }

    private String removeBaseUri(String uri) {
        // replace removes every occurrence of the base URL, not only a leading one.
        return uri.replace(baseUrlProvider.getValue(), "");
    }
}
