/*
 * A select tag that can attach a badge and a title text to each tile option. It does this by
 * matching option values against a set of OptionDescription records.
 */
package com.lordeTia.web.cvc;

import com.aspectworks.awf.web.vc.TagUtils;
import com.aspectworks.awf.web.vc.form.select.OptionItem;
import com.aspectworks.awf.web.vc.form.select.SelectTag;
import com.aspectworks.awf.web.vc.templates.TemplateContext;

import java.util.Objects;
import java.util.Set;

import org.springframework.util.StringUtils;

public class TileSelectTag extends SelectTag {

    /**
     * Never null, because the setter turns null into an empty set, so forEach below is always safe
     * to call.
     */
    private Set<OptionDescription> optionDescriptions = Set.of();

    public Set<OptionDescription> getOptionDescriptions() {
        return optionDescriptions;
    }

    public void setOptionDescriptions(Set<OptionDescription> optionDescriptions) {
        this.optionDescriptions = optionDescriptions != null ? optionDescriptions : Set.of();
    }

    @Override
    protected void initOptionTemplateContext(TemplateContext ctx, OptionItem item) {
        super.initOptionTemplateContext(ctx, item);
        this.optionDescriptions.forEach(optionDescription -> {
            // Objects.equals matches null to null. Every description with an equal value is
            // applied, not only the first one.
            if (!Objects.equals(optionDescription.optionValue(), item.getValue())) {
                return;
            }
            if (optionDescription.requiresHigherLicense()) {
                ctx.addAttribute("optionBadgeText", TagUtils.findLocalizedMessage(this.pageContext, "application.tilesSelect.disabledBadge", new Object[0]));
            }
            if (optionDescription.comingSoon()) {
                // This runs after the license badge, so when both flags are true the coming-soon
                // text replaces it. With several matching descriptions, the last one in the set's
                // iteration order wins.
                ctx.addAttribute("optionBadgeText", TagUtils.findLocalizedMessage(this.pageContext, "application.tilesSelect.comingSoon", new Object[0]));
            }
            // A null or empty key sets no title.
            if (StringUtils.hasLength(optionDescription.disabledReasonKey())) {
                ctx.addAttribute("optionTitleText", TagUtils.findLocalizedMessage(this.pageContext, optionDescription.disabledReasonKey(), new Object[0]));
            }
        });
    }

    /**
     * optionValue is compared with an option's value. disabledReasonKey is a message key that is
     * looked up in the page's locale.
     */
    public static record OptionDescription(String optionValue, boolean requiresHigherLicense, boolean comingSoon, String disabledReasonKey) {
    }
}
