/*
 * Stand-in for the com.aspectworks.awf framework, which no registry serves; written from the calls in 001_lordeTia.
 */
package com.aspectworks.awf.mail;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.VelocityException;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.mail.MailException;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;

/**
 * Sends mails rendered from Velocity templates through a {@link JavaMailSender}.
 * <p>
 * The text of template {@code name} for locale {@code l} is the first of
 * {@code name_<l.language> + textSuffix} and {@code name + textSuffix} that exists, looked up
 * first as a resource at {@code templateBase + file} (through the resource loader), then as a
 * template of the Velocity engine. With {@code includeHtml}, an HTML part is rendered the same way
 * from {@code htmlSuffix} and sent beside the text when such a template exists. The template sees
 * the params' merge objects. Attachments are loaded through the resource loader.
 */
public class MailServiceImpl implements MailService {

    private static final String ENCODING = StandardCharsets.UTF_8.name();

    private JavaMailSender javaMailSender;

    private VelocityEngine velocityEngine;

    private ResourceLoader resourceLoader = new DefaultResourceLoader();

    private String templateBase = "";

    private String textSuffix = ".vm";

    private String htmlSuffix = ".html.vm";

    private boolean includeHtml = true;

    @Override
    public void send(MailParams params, String templateName, Locale locale) {
        Map<String, Object> model = new HashMap<>(params.getMergeObjects());
        String text = render(templateName, textSuffix, locale, model);
        if (text == null) {
            throw new MailPreparationException("No mail template '" + templateName + "' (suffix " + textSuffix
                    + ", locale " + locale + ") under '" + templateBase + "'");
        }
        String html = includeHtml ? render(templateName, htmlSuffix, locale, model) : null;
        try {
            MimeMessage message = javaMailSender.createMimeMessage();
            boolean multipart = html != null || !params.getAttachments().isEmpty();
            MimeMessageHelper helper = new MimeMessageHelper(message, multipart, ENCODING);
            if (params.getFrom() != null) {
                helper.setFrom(params.getFrom());
            }
            helper.setTo(InternetAddress.parse(params.getTo()));
            helper.setSubject(params.getSubject());
            if (html != null) {
                helper.setText(text, html);
            } else {
                helper.setText(text);
            }
            for (Map.Entry<String, String> attachment : params.getAttachments().entrySet()) {
                Resource resource = resourceLoader.getResource(attachment.getValue());
                if (!resource.exists()) {
                    throw new MailPreparationException("Attachment '" + attachment.getKey() + "' not found at " + attachment.getValue());
                }
                helper.addAttachment(attachment.getKey(), resource);
            }
            javaMailSender.send(message);
        } catch (MessagingException | MailException e) {
            throw new MailPreparationException("Cannot send mail '" + params.getSubject() + "' to " + params.getTo()
                    + ": " + e.getMessage(), e);
        }
    }

    /**
     * The rendered template, or null when no template of that name exists.
     */
    private String render(String templateName, String suffix, Locale locale, Map<String, Object> model) {
        String[] candidates = locale != null && !locale.getLanguage().isEmpty()
                ? new String[] {templateName + "_" + locale.getLanguage() + suffix, templateName + suffix}
                : new String[] {templateName + suffix};
        try {
            for (String candidate : candidates) {
                Resource resource = resourceLoader.getResource(templateBase + candidate);
                if (resource.exists()) {
                    StringWriter writer = new StringWriter();
                    try (Reader reader = new InputStreamReader(resource.getInputStream(), StandardCharsets.UTF_8)) {
                        velocityEngine.evaluate(new VelocityContext(new HashMap<>(model)), writer, candidate, reader);
                    }
                    return writer.toString();
                }
                if (velocityEngine.resourceExists(candidate)) {
                    Template template = velocityEngine.getTemplate(candidate, ENCODING);
                    StringWriter writer = new StringWriter();
                    template.merge(new VelocityContext(new HashMap<>(model)), writer);
                    return writer.toString();
                }
            }
        } catch (IOException | VelocityException e) {
            throw new MailPreparationException("Cannot render mail template '" + templateName + "': " + e.getMessage(), e);
        }
        return null;
    }

    public void setJavaMailSender(JavaMailSender javaMailSender) {
        this.javaMailSender = javaMailSender;
    }

    public void setVelocityEngine(VelocityEngine velocityEngine) {
        this.velocityEngine = velocityEngine;
    }

    public void setResourceLoader(ResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    /**
     * Location prefix of the templates, e.g. {@code classpath:/mail/}.
     */
    public void setTemplateBase(String templateBase) {
        this.templateBase = templateBase == null ? "" : templateBase.isEmpty() || templateBase.endsWith("/") ? templateBase : templateBase + "/";
    }

    public void setTextSuffix(String textSuffix) {
        this.textSuffix = textSuffix;
    }

    public void setHtmlSuffix(String htmlSuffix) {
        this.htmlSuffix = htmlSuffix;
    }

    public void setIncludeHtml(boolean includeHtml) {
        this.includeHtml = includeHtml;
    }
}
