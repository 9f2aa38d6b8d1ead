/*
 * Stand-in for the com.aspectworks.awf framework, which no registry serves; written from the calls in 001_lordeTia.
 */
package com.aspectworks.awf.web.vc.form.select;

import com.aspectworks.awf.web.vc.AbstractTemplateTag;
import com.aspectworks.awf.web.vc.templates.TemplateContext;
import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.JspTagException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A select field rendered from template fragments. Subclasses supply the options in
 * {@link #initOptions()}; the context holds the attributes {@code name}, {@code disabled},
 * {@code readOnly}, {@code hidden} and {@code options} (the {@link OptionItem}s).
 */
public abstract class AbstractSelectTag extends AbstractTemplateTag {

    private static final long serialVersionUID = 1L;

    private String name;

    private boolean disabled;

    private boolean readOnly;

    private boolean hidden;

    private final List<OptionItem> options = new ArrayList<>();

    @Override
    public int doStartTag() throws JspException {
        options.clear();
        initOptions();
        return super.doStartTag();
    }

    @Override
    public void release() {
        super.release();
        options.clear();
    }

    protected abstract void initOptions() throws JspTagException;

    @Override
    protected void initTemplateContext(TemplateContext ctx) throws JspTagException {
        super.initTemplateContext(ctx);
        ctx.addAttribute("name", name);
        ctx.addAttribute("disabled", disabled);
        ctx.addAttribute("readOnly", readOnly);
        ctx.addAttribute("hidden", hidden);
        ctx.addAttribute("options", getOptions());
    }

    protected void addOption(OptionItem option) {
        options.add(option);
    }

    protected List<OptionItem> getOptions() {
        return Collections.unmodifiableList(options);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
