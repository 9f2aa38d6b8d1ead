/*
 * Stand-in for the com.aspectworks.awf framework, which no registry serves; written from the calls in 001_lordeTia.
 */
package com.aspectworks.awf.mail;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sender, recipient(s) (comma separated), subject, the objects merged into the template and the
 * attachments (file name to resource location) of one mail.
 */
public class MailParams {

    private final String from;

    private final String to;

    private final String subject;

    private final Map<String, Object> mergeObjects = new LinkedHashMap<>();

    private final Map<String, String> attachments = new LinkedHashMap<>();

    public MailParams(String from, String to, String subject) {
        this.from = from;
        this.to = to;
        this.subject = subject;
    }

    /**
     * Replaces the merge objects with a copy of the given ones.
     */
    public void setMergeObjects(Map<String, Object> mergeObjects) {
        this.mergeObjects.clear();
        if (mergeObjects != null) {
            this.mergeObjects.putAll(mergeObjects);
        }
    }

    public void addObjectToMerge(String name, Object value) {
        mergeObjects.put(name, value);
    }

    /**
     * Attaches the resource at the location (a Spring resource location such as a file: URL)
     * under the file name.
     */
    public void addAttachment(String fileName, String resourceLocation) {
        attachments.put(fileName, resourceLocation);
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getSubject() {
        return subject;
    }

    public Map<String, Object> getMergeObjects() {
        return Collections.unmodifiableMap(mergeObjects);
    }

    public Map<String, String> getAttachments() {
        return Collections.unmodifiableMap(attachments);
    }
}
