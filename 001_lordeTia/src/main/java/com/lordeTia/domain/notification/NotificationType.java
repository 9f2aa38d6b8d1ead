/*
 * Delivery channels for notifications; EMAIL is the only one.
 */
package com.lordeTia.domain.notification;

public enum NotificationType {
    EMAIL
}
