/*
 * When the tag ends, it stores the message key, title key, back link and command name as request
 * attributes, then includes a fixed JSP that renders the warning page. The attributes stay on the
 * request after the include.
 */
package com.lordeTia.web.cvc;

import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.TagSupport;

public class WarningPageTag extends TagSupport {

    private String key;
    private String titleKey;
    private String backLink;
    private String commandName;

    @Override
    public int doEndTag() throws JspException {
        try {
            // Request scope lets the included JSP read the values. A later use of this tag in the
            // same request overwrites them.
            pageContext.getRequest().setAttribute("commandName", commandName);
            pageContext.getRequest().setAttribute("backLink", backLink);
            pageContext.getRequest().setAttribute("messageKey", key);
            pageContext.getRequest().setAttribute("titleKey", titleKey);
            // The page's buffered output goes first, so the included markup lands where the tag stands.
            pageContext.getOut().flush();
            pageContext.getRequest().getRequestDispatcher("/WEB-INF/jsp/tags/warningPage/warningPageTag.jsp").include(pageContext.getRequest(), pageContext.getResponse());
        } catch (Exception e) {
            // Any failure, including one from the flush or the include, is wrapped in a
            // JspException.
            throw new JspException("Failed to load a page.", e);
        }
        // TagSupport returns EVAL_PAGE here, so the rest of the page keeps rendering.
        return super.doEndTag();
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setTitleKey(String titleKey) {
        this.titleKey = titleKey;
    }

    public void setCommandName(String commandName) {
        this.commandName = commandName;
    }

    public void setBackLink(String backLink) {
        this.backLink = backLink;
    }
}
