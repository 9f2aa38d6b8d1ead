/*
 * Immutable record holding a single attachment sys id as text.
 */
package com.lordeTia.ws.impl.rest.attachment;

public record AttachmentResponse(String sysId) {}
