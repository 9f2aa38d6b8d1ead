/*
 * Stand-in for the com.aspectworks.awf framework, which no registry serves; written from the calls in 001_lordeTia.
 */
package com.aspectworks.awf.web.vc;

import com.aspectworks.awf.web.vc.templates.TemplateContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.JspTagException;
import jakarta.servlet.jsp.tagext.TagSupport;
import java.io.IOException;

/**
 * A JSP tag whose markup comes from JSP fragments of its template: fragment {@code f} of template
 * {@code t} is {@code <templateBase>t/f.jsp} (template base {@value #DEFAULT_TEMPLATE_BASE} unless
 * set). The tag fills a {@link TemplateContext} in {@link #initTemplateContext}, then
 * {@link #renderStart()} runs at the start tag and {@link #renderEnd()} at the end tag; they write
 * fragments with {@link #writeFragment}. While a fragment renders, the context's attributes are the
 * request attribute {@value #CONTEXT_ATTRIBUTE} (a Map, e.g. {@code ${ctx.name}}).
 */
public abstract class AbstractTemplateTag extends TagSupport {

    private static final long serialVersionUID = 1L;

    public static final String DEFAULT_TEMPLATE_BASE = "/WEB-INF/jsp/tags/templates/";

    public static final String CONTEXT_ATTRIBUTE = "ctx";

    private String templateName;

    private String templateBase = DEFAULT_TEMPLATE_BASE;

    private TemplateContext templateContext;

    private boolean outputAllowed = true;

    @Override
    public int doStartTag() throws JspException {
        templateContext = new TemplateContext();
        initTemplateContext(templateContext);
        renderStart();
        return EVAL_BODY_INCLUDE;
    }

    @Override
    public int doEndTag() throws JspException {
        renderEnd();
        return EVAL_PAGE;
    }

    @Override
    public void release() {
        super.release();
        templateContext = null;
        outputAllowed = true;
    }

    /**
     * Adds the tag's attributes to the context; the base adds the tag's id, if any.
     */
    protected void initTemplateContext(TemplateContext ctx) throws JspTagException {
        if (getId() != null) {
            ctx.addAttribute("id", getId());
        }
    }

    protected void renderStart() throws JspTagException {
    }

    protected void renderEnd() throws JspTagException {
    }

    /**
     * Renders the template's fragment with the tag's context.
     */
    protected void writeFragment(String fragment) {
        writeFragment(fragment, templateContext != null ? templateContext : new TemplateContext());
    }

    /**
     * Renders the template's fragment with the given context; nothing when output is not allowed.
     *
     * @throws IllegalStateException when the fragment cannot be rendered
     */
    protected void writeFragment(String fragment, TemplateContext ctx) {
        if (!outputAllowed) {
            return;
        }
        String path = templateBase + templateName + "/" + fragment + ".jsp";
        ServletRequest request = pageContext.getRequest();
        Object previous = request.getAttribute(CONTEXT_ATTRIBUTE);
        request.setAttribute(CONTEXT_ATTRIBUTE, ctx.getAttributes());
        try {
            pageContext.include(path, false);
        } catch (ServletException | IOException e) {
            throw new IllegalStateException("Cannot render template fragment " + path, e);
        } finally {
            request.setAttribute(CONTEXT_ATTRIBUTE, previous);
        }
    }

    protected TemplateContext getTemplateContext() {
        return templateContext;
    }

    protected boolean isOutputAllowed() {
        return outputAllowed;
    }

    protected void setOutputAllowed(boolean outputAllowed) {
        this.outputAllowed = outputAllowed;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public void setTemplateBase(String templateBase) {
        this.templateBase = templateBase.endsWith("/") ? templateBase : templateBase + "/";
    }
}
