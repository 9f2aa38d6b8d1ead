/*
 * Sends a LordeTiaEmail through MailService. It renders the subject from a per-language Velocity
 * template, and passes the email's parameters, the base URL and the attachments in MailParams. The
 * body template name and locale go to MailService. Dependencies arrive either by field autowiring
 * or through the setters.
 */
package com.lordeTia.service.mail;

import com.aspectworks.awf.mail.MailParams;
import com.aspectworks.awf.mail.MailService;
import com.lordeTia.util.context.BaseUrlProvider;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.velocity.app.VelocityEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.ui.velocity.VelocityEngineUtils;

public class LordeTiaMailServiceImpl implements LordeTiaMailService {
    private static final Logger logger = LoggerFactory.getLogger(LordeTiaMailServiceImpl.class);

    @Autowired
    private MailService mailService;

    @Autowired
    private VelocityEngine velocityEngine;

    @Autowired
    private BaseUrlProvider baseUrlProvider;

    @Value("${lordeTia.notification.subject.prefix:}")
    private String subjectPrefix;

    @Override
    public void send(LordeTiaEmail email) {
        // The subject is rendered before baseUrl is added, so the subject template sees only the
        // email's own parameters.
        String subject = getSubject(email);
        MailParams params = new MailParams(email.getFrom(), email.getTo(), subject);
        params.setMergeObjects(email.getParams());
        params.addObjectToMerge("baseUrl", baseUrlProvider.getValue());
        logger.debug("Sending email - subject={}, to={} template={}", subject, email.getTo(), email.getTemplateName());

        // Attachments are passed on in the order the email recorded them.
        for (Map.Entry<String, String> entry : email.getAttachments().entrySet()) {
            String fileName = entry.getKey();
            String resourcePath = entry.getValue();
            params.addAttachment(fileName, resourcePath);
        }

        mailService.send(params, email.getTemplateName(), email.getLocale());
    }

    private String getSubject(LordeTiaEmail email) {
        // For template name welcome and a German locale this resolves to welcome_subject_de.vm. A
        // null locale throws NullPointerException here.
        String subjectTemplate = email.getTemplateName() + "_subject_" + email.getLocale().getLanguage() + ".vm";
        String subjectFromTemplate = VelocityEngineUtils.mergeTemplateIntoString(velocityEngine, subjectTemplate, StandardCharsets.UTF_8.toString(), email.getParams());
        // The prefix defaults to empty. Prefix [TEST] with subject Hello gives "[TEST] Hello", and
        // an empty or null prefix adds no space.
        return (subjectPrefix != null && !"".equals(subjectPrefix)? subjectPrefix + " " : "") + subjectFromTemplate;
    }

    /**
     * INJECTED
     *
     * Setters required.
     */

    public void setMailService(MailService mailService) {
        this.mailService = mailService;
    }

    public void setVelocityEngine(VelocityEngine velocityEngine) {
        this.velocityEngine = velocityEngine;
    }

    public void setBaseUrlProvider(BaseUrlProvider baseUrlProvider) {
        this.baseUrlProvider = baseUrlProvider;
    }
}
