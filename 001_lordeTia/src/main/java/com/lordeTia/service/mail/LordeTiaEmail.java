/*
 * Carries everything needed to send one templated email: sender, recipient, locale, template name,
 * parameters and attachments. LordeTiaMailServiceImpl.send reads these back through the getters.
 * Only the template name can change after construction. Both maps are returned directly, so a
 * caller that modifies them changes the email.
 */
package com.lordeTia.service.mail;

import com.lordeTia.service.LordeTiaException;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.springframework.core.io.Resource;

public class LordeTiaEmail {
    private final String from;
    private final String to;
    private final Locale locale;
    private String templateName;
    /**
     * Setting an existing parameter name replaces its value, and insertion order is not kept.
     */
    private final Map<String, Object> params = new HashMap<>();
    /**
     * Keyed by attachment file name, so a second file with the same name replaces the first.
     * Insertion order is kept.
     */
    private final Map<String, String> attachments = new LinkedHashMap<>();

    public LordeTiaEmail(String from, String to, String templateName, Locale locale) {
        this.from = from;
        this.to = to;
        this.templateName = templateName;
        this.locale = locale;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setParam(String name, Object value) {
        params.put(name, value);
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public Locale getLocale() {
        return locale;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void addAllParams(Map<String, Object> paramsToAdd) {
        params.putAll(paramsToAdd);
    }

    public Map<String, String> getAttachments() {
        return attachments;
    }

    public void addAttachment(String fileName, Resource attachment) {
        try {
            // Stores the resource's URI string, not its contents.
            attachments.put(fileName, attachment.getURI().toString());
        } catch (IOException e) {
            throw new LordeTiaException("Could not add attachment.", e);
        }
    }
}
