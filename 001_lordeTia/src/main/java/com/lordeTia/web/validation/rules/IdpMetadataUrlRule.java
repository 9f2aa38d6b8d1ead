/*
 * Validation rule that checks an identity provider metadata URL by downloading it through the
 * configured proxy. Values that are not Strings, or that IdentityProvider does not treat as a URL,
 * are skipped. A failed or empty download puts a root cause text in a context attribute and
 * reports an error, and getMessageArgs adds that text as the last message argument. The JavaScript
 * side gets an empty CSS class and no config map.
 */
package com.lordeTia.web.validation.rules;

import com.aspectworks.awf.validation.JavaScriptRule;
import com.aspectworks.awf.validation.MessageArgument;
import com.aspectworks.awf.validation.ValidationContext;
import com.aspectworks.awf.validation.rules.AbstractSimpleRule;
import com.lordeTia.auth.provider.saml.impl.StringMetadataUrlReader;
import com.lordeTia.auth.provider.saml.spi.IdentityProvider;
import com.lordeTia.auth.provider.saml.spi.Proxy;
import com.lordeTia.security.sso.ProxyCreator;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.lang.ExceptionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks whether URL, that points to identity provider metadata, is accessible.
 */
public class IdpMetadataUrlRule extends AbstractSimpleRule implements JavaScriptRule {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private static final String ROOT_CAUSE_ATTRIBUTE_NAME = IdpMetadataUrlRule.class.getSimpleName() + ".rootCause";

    private PropertiesAccessor propertiesAccessor;

    @Override
    protected void validateInternal(ValidationContext ctx) {
        Object toValidate = ctx.get();
        if (toValidate instanceof String) {
            String idpXmlMetadataUrl = (String) toValidate;
            IdentityProvider identityProvider = new IdentityProvider(idpXmlMetadataUrl, 3600);
            if (!identityProvider.isUrl()) {
                return;
            }
            StringMetadataUrlReader metadataUrlReader = new StringMetadataUrlReader();
            // The proxy is built from the injected PropertiesAccessor on every validation, so the
            // setter must have been called first.
            Proxy proxy = new ProxyCreator(propertiesAccessor).getProxy();
            String rootCause = null;
            try {
                String xmlMetadata = metadataUrlReader.read(identityProvider, proxy);
                if (xmlMetadata == null || xmlMetadata.isEmpty()) {
                    rootCause = "empty response";
                }
            } catch (Exception e) {
                logger.info("Failed to load metadata from {}", idpXmlMetadataUrl);
                logger.info("Failed to load metadata.", e);
                rootCause = ExceptionUtils.getConcatenatedMessages(e);
            }
            if (rootCause != null) {
                // The attribute is set before the error message is created, and getMessageArgs
                // reads this attribute when it adds the root cause argument.
                ctx.setAttribute(ROOT_CAUSE_ATTRIBUTE_NAME, rootCause);
                ctx.error(this, createErrorMessage(ctx));
            }
        }
    }

    @Override
    protected List<MessageArgument> getMessageArgs(ValidationContext ctx) {
        // The inherited arguments are copied into a new list, and the root cause gets the next
        // free index.
        List<MessageArgument> args = new ArrayList<>(super.getMessageArgs(ctx));
        args.add(new MessageArgument(args.size(), ctx.getAttribute(ROOT_CAUSE_ATTRIBUTE_NAME)));
        return args;
    }

    @SuppressWarnings("rawtypes")
    @Override
    protected boolean doValidate(Object toValidate) {
        return true;
    }

    public void setPropertiesAccessor(PropertiesAccessor propertiesAccessor) {
        this.propertiesAccessor = propertiesAccessor;
    }

    @Override
    public String getCssClass(Object command) {
        return "";
    }

    @Override
    public Map<String, String> getConfigMap() {
        return null;
    }
}
