/*
 * Stand-in for the com.aspectworks.awf framework, which no registry serves; written from the calls in 001_lordeTia.
 */
package com.aspectworks.awf.validation.rules;

import com.aspectworks.awf.validation.ErrorMessage;
import com.aspectworks.awf.validation.MessageArgument;
import com.aspectworks.awf.validation.ValidationContext;
import java.util.ArrayList;
import java.util.List;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.util.StringUtils;

/**
 * A validation rule. Its name defaults to its bean name (else, at {@link #init()}, to its class's
 * simple name with a lower-case first letter); its message key defaults to
 * {@code "validation." + name + ".message"}.
 */
public abstract class AbstractRule implements BeanNameAware {

    private String name;

    private String message;

    private NestedPropertyResolver nestedPropertyResolver = new NestedPropertyResolver();

    private boolean initialized;

    /**
     * Checks the settings; {@link #onInit()} adds the subclass's checks.
     */
    public void init() {
        if (!StringUtils.hasText(name)) {
            name = StringUtils.uncapitalize(getClass().getSimpleName());
        }
        onInit();
        initialized = true;
    }

    protected void onInit() {
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Validates the value under validation in the context, reporting failures through
     * {@link ValidationContext#error}.
     */
    public abstract void validate(ValidationContext ctx);

    /**
     * The error message of this rule: its message key with {@link #getMessageArgs} as arguments.
     */
    protected ErrorMessage createErrorMessage(ValidationContext ctx) {
        return new ErrorMessage(getMessageKey(), getMessageArgs(ctx));
    }

    /**
     * The arguments of the error message; subclasses append theirs at the next index. The list
     * is new on each call.
     */
    protected List<MessageArgument> getMessageArgs(ValidationContext ctx) {
        return new ArrayList<>();
    }

    protected String getMessageKey() {
        return message != null ? message : "validation." + name + ".message";
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A named bean takes its bean name as its rule name unless a name is set; generated names of
     * inner beans (holding '#') are not taken.
     */
    @Override
    public void setBeanName(String beanName) {
        if (this.name == null && beanName.indexOf('#') < 0) {
            this.name = beanName;
        }
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public NestedPropertyResolver getNestedPropertyResolver() {
        return nestedPropertyResolver;
    }

    public void setNestedPropertyResolver(NestedPropertyResolver nestedPropertyResolver) {
        this.nestedPropertyResolver = nestedPropertyResolver;
    }
}
