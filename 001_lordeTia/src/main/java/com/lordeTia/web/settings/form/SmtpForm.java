/*
 * Reuses SmtpServerSettings unchanged, adding no fields or methods, under a form type name.
 */
package com.lordeTia.web.settings.form;

import com.lordeTia.service.notification.impl.SmtpServerSettings;

public class SmtpForm extends SmtpServerSettings {
}
