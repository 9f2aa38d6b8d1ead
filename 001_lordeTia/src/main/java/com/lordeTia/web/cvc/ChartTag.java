/*
 * A JSP tag that renders the "chart" template with the tag's name and JSON attributes, and writes
 * the template's "body" fragment when the tag ends.
 */
package com.lordeTia.web.cvc;

import com.aspectworks.awf.web.vc.AbstractTemplateTag;
import com.aspectworks.awf.web.vc.templates.TemplateContext;

import jakarta.servlet.jsp.JspTagException;

public class ChartTag extends AbstractTemplateTag {

    private String name;
    private String json;

    private static final String DEFAULT_TEMPLATE_NAME = "chart";

    public ChartTag() {
        setTemplateName(DEFAULT_TEMPLATE_NAME);
    }

    @Override
    protected void initTemplateContext(TemplateContext ctx) throws JspTagException {
        super.initTemplateContext(ctx);
        ctx.addAttribute("name", this.name);
        // A missing json becomes an empty string, so the template always receives a string.
        ctx.addAttribute("json", this.json != null ? this.json : "");
    }

    protected void renderEnd() throws JspTagException {
        // Nothing is written before the end tag, so the chart markup appears only at the tag's
        // closing point.
        writeFragment("body");
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setJson(String json) {
        this.json = json;
    }
}
