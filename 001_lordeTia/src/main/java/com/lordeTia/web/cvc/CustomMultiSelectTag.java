/*
 * A select tag rendered with the "multiSelect" template. It picks its start and end fragments by
 * state: disabled, read-only or normal at the start, and hidden, disabled, read-only or normal at
 * the end.
 */
package com.lordeTia.web.cvc;

import com.aspectworks.awf.web.vc.form.select.AbstractSelectTag;

import jakarta.servlet.jsp.JspTagException;

public class CustomMultiSelectTag extends AbstractSelectTag {

    private static final String DEFAULT_TEMPLATE_NAME = "multiSelect";

    public CustomMultiSelectTag() {
        setTemplateName(DEFAULT_TEMPLATE_NAME);
    }

    /**
     * The override is empty, so this class builds no option list of its own.
     */
    protected void initOptions() throws JspTagException {
    }

    protected void renderStart() {
        // Output is switched on before the start fragment is written.
        setOutputAllowed(true);
        if (isDisabled()) {
            writeFragment("startDisabled");
        } else if (isReadOnly()) {
            writeFragment("startReadOnly");
        } else {
            writeFragment("start");
        }
    }

    protected void renderEnd() throws JspTagException {
        // Hidden is checked only at the end and takes precedence there. At both ends, disabled
        // wins over read-only.
        if (isHidden()) {
            writeFragment("hidden");
        } else if (isDisabled()) {
            writeFragment("endDisabled");
        } else if (isReadOnly()) {
            writeFragment("endReadOnly");
        } else {
            writeFragment("end");
        }
    }
}
