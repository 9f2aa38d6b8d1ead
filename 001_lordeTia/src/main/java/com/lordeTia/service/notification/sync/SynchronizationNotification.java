/*
 * Holds one synchronization's notification content: a template name, the parameters, the file
 * attachments and the events it applies to. Senders read it back, and supports answers whether a
 * stored event matches one of the given events.
 */
package com.lordeTia.service.notification.sync;

import com.lordeTia.domain.notification.NotificationEvent;
import com.lordeTia.service.notification.Notification;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.io.Resource;

public class SynchronizationNotification implements Notification {

    private final Long synchronizationId;
	private final String templateName;
    private final Map<String, Object> params = new HashMap<>();
    /**
     * Insertion order is kept for attachments, and adding the same file name again replaces the
     * earlier resource.
     */
    private final Map<String, Resource> attachments = new LinkedHashMap<>();
    private final List<NotificationEvent> notificationEvents;

    public SynchronizationNotification(Long synchronizationId, String templateName, List<NotificationEvent> notificationEvents) {
		this.synchronizationId = synchronizationId;
        this.templateName = templateName;
        this.notificationEvents = notificationEvents;
    }

	public Long getSynchronizationId() {
		return synchronizationId;
	}

	@Override
	public String getTemplateName() {
		return templateName;
	}

	@Override
	public void setParam(String key, Object value) {
		params.put(key, value);
	}

	@Override
	public Object getParam(String key) {
		return params.get(key);
	}

	@Override
    public Map<String, Object> getParams() {
        // Returns a copy with synchronizationId added last, so a param set under that key is
        // overridden here but still returned by getParam.
        HashMap<String, Object> paramMap = new HashMap<>(params);
        paramMap.put("synchronizationId", synchronizationId);
        return paramMap;
	}

	@Override
	public void addAttachment(String fileName, Resource attachment) {
		attachments.put(fileName, attachment);
	}

	@Override
	public Map<String, Resource> getAttachments() {
		// Returns the live map, so changes made by the caller affect this notification.
		return attachments;
	}

    public List<NotificationEvent> getNotificationEvents() {
        return notificationEvents;
    }

    @Override
    public boolean supports(NotificationEvent event) {
        // Matches by equals against the list passed to the constructor; a null list makes this
        // throw.
        return notificationEvents.contains(event);
    }

}
