package com.lordeTia.web.wizard.form;

/**
 * getChoices lists the values in this declaration order.
 */
public enum NotificationChoice {
    LATER, //Initially unconfigured, to be configured later via settings
    NOW //Initially configured during wizard
}
