/*
 * Stand-in for the com.aspectworks.awf framework, which no registry serves; written from the calls in 001_lordeTia.
 */
package com.aspectworks.awf.web.vc.form.select;

import com.aspectworks.awf.web.vc.templates.TemplateContext;
import jakarta.servlet.jsp.JspTagException;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.util.ObjectUtils;

/**
 * A select field (template "select") over {@code items}: a collection or array (option value from
 * the {@code itemValue} property, label from {@code itemLabel}, else the item itself; an enum gives
 * its name) or a map (key as value, entry value as label). Options whose value equals
 * {@code value} (or one of its elements, for a collection or array) are selected. Fragments:
 * {@code hidden} for a hidden field; else {@code start}, {@code option} once per option (with
 * {@link #initOptionTemplateContext}) and {@code end}.
 */
public class SelectTag extends AbstractSelectTag {

    private static final long serialVersionUID = 1L;

    private static final String DEFAULT_TEMPLATE_NAME = "select";

    private Object items;

    private String itemValue;

    private String itemLabel;

    private Object value;

    public SelectTag() {
        setTemplateName(DEFAULT_TEMPLATE_NAME);
    }

    @Override
    protected void initOptions() throws JspTagException {
        if (items instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                String optionValue = asString(entry.getKey());
                addOption(new OptionItem(optionValue, asString(entry.getValue()), isSelected(optionValue)));
            }
        } else if (items != null) {
            Object[] elements = items instanceof Collection<?> collection ? collection.toArray() : ObjectUtils.toObjectArray(items);
            for (Object item : elements) {
                String optionValue = asString(property(item, itemValue));
                addOption(new OptionItem(optionValue, asString(property(item, itemLabel)), isSelected(optionValue)));
            }
        }
    }

    @Override
    protected void renderStart() throws JspTagException {
        if (isHidden()) {
            writeFragment("hidden");
            return;
        }
        writeFragment("start");
        for (OptionItem option : getOptions()) {
            TemplateContext optionContext = new TemplateContext(getTemplateContext());
            initOptionTemplateContext(optionContext, option);
            writeFragment("option", optionContext);
        }
    }

    @Override
    protected void renderEnd() throws JspTagException {
        if (!isHidden()) {
            writeFragment("end");
        }
    }

    /**
     * Adds the option's attributes: {@code optionValue}, {@code optionLabel}, {@code optionSelected}.
     */
    protected void initOptionTemplateContext(TemplateContext ctx, OptionItem item) {
        ctx.addAttribute("optionValue", item.getValue());
        ctx.addAttribute("optionLabel", item.getLabel());
        ctx.addAttribute("optionSelected", item.isSelected());
    }

    private boolean isSelected(String optionValue) {
        if (value instanceof Collection<?> || ObjectUtils.isArray(value)) {
            Object[] values = value instanceof Collection<?> collection ? collection.toArray() : ObjectUtils.toObjectArray(value);
            for (Object v : values) {
                if (Objects.equals(asString(v), optionValue)) {
                    return true;
                }
            }
            return false;
        }
        return value != null && Objects.equals(asString(value), optionValue);
    }

    private static Object property(Object item, String property) {
        if (item == null || property == null || property.isEmpty()) {
            return item;
        }
        BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(item);
        return wrapper.getPropertyValue(property);
    }

    private static String asString(Object value) {
        if (value == null) {
            return null;
        }
        return value instanceof Enum<?> e ? e.name() : value.toString();
    }

    public void setItems(Object items) {
        this.items = items;
    }

    public void setItemValue(String itemValue) {
        this.itemValue = itemValue;
    }

    public void setItemLabel(String itemLabel) {
        this.itemLabel = itemLabel;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
