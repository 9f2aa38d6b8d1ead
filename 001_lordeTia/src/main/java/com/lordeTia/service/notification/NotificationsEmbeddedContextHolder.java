/*
 * Embedded context holder that inherits from its parent context. It adds the eight mail server
 * keys read by NotificationConfiguration to the base class's refreshable properties.
 */
package com.lordeTia.service.notification;

import com.google.common.collect.ImmutableList;
import com.lordeTia.restart.EmbeddedContextHolder;

import java.util.List;

/**
 * Specialization of {@link EmbeddedContextHolder} that also refreshes the mail server properties.
 * 
 */
public class NotificationsEmbeddedContextHolder extends EmbeddedContextHolder {

    final ImmutableList<String> ALL_PROPERTIES = ImmutableList.of("lordetia.mail.server.host",
        "lordetia.mail.server.port",
        "lordetia.mail.server.username",
        "lordetia.mail.server.password",
        "lordetia.mail.server.auth",
        "lordetia.mail.server.sslSocketFactory",
        "lordetia.mail.server.starttls",
        "lordetia.mail.javaMailProperties");

    public NotificationsEmbeddedContextHolder() {
        super();
        setInheritFromParent(true);
    }

    @Override
    protected List<String> getRefreshableProperties() {
        // The mail keys are appended to the list the base class returns. That list must therefore
        // be modifiable, or addAll throws UnsupportedOperationException.
        List<String> refreshableProperties = super.getRefreshableProperties();
        refreshableProperties.addAll(ALL_PROPERTIES);
        return refreshableProperties;
    }
}
