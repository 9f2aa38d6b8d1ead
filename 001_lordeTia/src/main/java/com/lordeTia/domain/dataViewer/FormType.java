/*
 * Its two names are the same strings as the discriminator values of the form element subclasses.
 */
package com.lordeTia.domain.dataViewer;

public enum FormType {
    LIST_ELEMENT,
    FORM_ELEMENT,
}
