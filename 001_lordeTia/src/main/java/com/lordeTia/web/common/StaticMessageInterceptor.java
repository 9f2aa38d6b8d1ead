/*
 * Holds top-bar messages, one per key, in a map shared by all requests and threads, which
 * addMessage fills. After a handler runs, postHandle copies that map for the current request and
 * lets every injected Callback change the copy. It then puts the remaining messages and a flag
 * saying whether there are any into the model. Requests with no ModelAndView, and redirect views,
 * get nothing.
 */
package com.lordeTia.web.common;

import com.aspectworks.awf.messages.Message;
import com.aspectworks.awf.messages.MessageLevel;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

@Component
public class StaticMessageInterceptor implements HandlerInterceptor, MessageShowingInterceptor {

    private static final String REDIRECTION_PREFIX = "redirect:";

    /**
     * Keyed by message key, so adding a key again replaces its earlier message. It is concurrent
     * because any request thread may call addMessage while others read the map.
     */
    private final Map<String, TopBarMessage> messages = new ConcurrentHashMap<>();

    @Autowired
    private List<Callback> callbacks;

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, @Nullable ModelAndView modelAndView) throws Exception {
        if (modelAndView == null) {
            return;
        }
        if (modelAndView.getViewName() != null) {
            // A redirect renders no page of its own, so the messages are left for the page that
            // the redirect target renders.
            if (modelAndView.getViewName().startsWith(REDIRECTION_PREFIX)) {
                return;
            }
        }
        // The shared map is copied so that callbacks can drop or replace entries for this request
        // alone, without changing what later requests see.
        final HashMap<String, TopBarMessage> messagesToProcess = new HashMap<>(messages);
        // Callbacks run in the order of the injected list, and each one sees the changes made by
        // the ones before it.
        this.callbacks.forEach(it -> it.beforeProcessed(request, messagesToProcess));
        Collection<TopBarMessage> messagesToShow = messagesToProcess.values();
        // The flag is computed after the callbacks, so it is false when they removed every
        // message.
        modelAndView.addObject("messageBarHasMessages", !messagesToShow.isEmpty());
        modelAndView.addObject("messageBarMessages", messagesToShow);
    }

    @Override
    public void addMessage(String key, Object... params) {
        messages.put(key, new TopBarMessage(key, params));
    }

    public static class TopBarMessage extends Message {

        /**
         * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
         */
        public static final Long DAY_IN_MILLIS = 86400000L;
        private String name;
        private boolean dismissAllowed = false;
        /**
         * Stays null until it is set, unlike the two boolean flags, which default to false.
         */
        private Long dismissedForMillis;
        private boolean onlyLoggedIn = false;

        public TopBarMessage(String key, Object... params) {
            super(key, params);
            this.name = key;
        }

        public TopBarMessage(String key, MessageLevel level, Object... params) {
            super(key, level, params);
            this.name = key;
        }

        public boolean isDismissAllowed() {
            return dismissAllowed;
        }

        public void setDismissAllowed(boolean dismissAllowed) {
            this.dismissAllowed = dismissAllowed;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isOnlyLoggedIn() {
            return onlyLoggedIn;
        }

        public void setOnlyLoggedIn(boolean onlyLoggedIn) {
            this.onlyLoggedIn = onlyLoggedIn;
        }

        public Long getDismissedForMillis() {
            return dismissedForMillis;
        }

        public void setDismissedForMillis(Long dismissedForMillis) {
            this.dismissedForMillis = dismissedForMillis;
        }
    }

}
