/*
 * Builds the option lists for the create-synchronization page's tile selectors by wrapping each
 * candidate enum constant (data format, workflow or ServiceNow resource type) in an ItemHolder.
 * The ItemHolder records whether the option is enabled, whether it needs a higher license, whether
 * it is coming soon, and which localization key explains why it is disabled. Each getAvailable*
 * method supplies a license predicate and an extra enabled check to newItemHolder, which applies
 * them in a fixed priority order. toOptionDescriptions then converts those holders into the tag's
 * option descriptions, keyed by enum constant name. The only state is the injected Features, which
 * is queried afresh on every call.
 */
package com.lordeTia.web.synchronization.controllerSupport;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.domain.snow.DataFormats;
import com.lordeTia.domain.snow.Workflow;
import com.lordeTia.service.features.Feature;
import com.lordeTia.service.features.Features;
import com.lordeTia.util.collections.ImmutableListUtils;
import com.lordeTia.web.cvc.TileSelectTag;
import com.lordeTia.web.synchronization.ServiceNowResourceType;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import org.springframework.stereotype.Component;

/**
 * Used by create sync page to render different kinds of tile select cards.
 */
@Component
public class CreateSynchronizationControllerSupportImpl implements CreateSynchronizationControllerSupport {

    /**
     * Localization keys stored as the disable reason; the license key wins over the coming-soon
     * key because newItemHolder tests the license first.
     */
    private static final String LOCALIZATION_KEY_REQUIRES_HIGHER_LICENSE = "application.tilesSelect.disabledReason.license";
    private static final String LOCALIZATION_KEY_COMING_SOON = "application.tilesSelect.disabledReason.comingSoon";

    private final Features features;

    public CreateSynchronizationControllerSupportImpl(Features features) {
        this.features = features;
    }

    @Override
    public ImmutableList<ItemHolder<DataFormat>> getAvailableDataFormats(Workflow workflow, ServiceNowResourceType resourceType) {
        // Data formats always pass the license check and never get an extra reason, so every
        // holder returned here is enabled; which formats appear depends only on
        // DataFormats.getAvailable for this workflow and resource type.
        return ImmutableListUtils.fromEnum(DataFormats.getAvailable(workflow, resourceType),
                dataFormat -> newItemHolder(dataFormat, it -> true, it -> Optional.empty(), false));
    }

    @Override
    public ImmutableList<ItemHolder<Workflow>> getAvailableWorkflows(boolean viewSelected) {
        return ImmutableListUtils.fromEnum(Workflow.class, workflow -> {
            // REPLICATION needs the REPLICA feature, BACKUP needs BACKUPS and ARCHIVE needs
            // ARCHIVE; any other workflow constant fails the check and is shown as requiring a
            // higher license.
            Predicate<Workflow> licenseChecker = it -> {
                if (it == Workflow.REPLICATION) {
                    return features.isSupported(Feature.REPLICA);
                } else if (it == Workflow.BACKUP) {
                    return features.isSupported(Feature.BACKUPS);
                } else if (it == Workflow.ARCHIVE) {
                    return features.isSupported(Feature.ARCHIVE);
                } else {
                    return false;
                }
            };

            // The view-archive reason is reached only when the license check passes. For example,
            // with viewSelected true and ARCHIVE not supported, the reason key is the license key
            // rather than this one.
            Function<Workflow, Optional<String>> enabledChecker = it -> {
                if (viewSelected && it == Workflow.ARCHIVE) {
                    return Optional.of("application.tilesSelect.disabledReason.viewArchiveNotSupported");
                } else {
                    return Optional.empty();
                }
            };

            return newItemHolder(workflow, licenseChecker, enabledChecker, false);
        });
    }

    @Override
    public ImmutableList<ItemHolder<ServiceNowResourceType>> getAvailableServiceNowResourceTypes(Workflow workflow) {
        // A null workflow falls back to REPLICATION only for choosing the list; asFeature below
        // still receives the workflow exactly as passed, including null.
        List<ServiceNowResourceType> serviceNowResourceTypes =
                ServiceNowResourceType.forWorkflow(workflow != null ? workflow : Workflow.REPLICATION);

        return ImmutableListUtils.fromEnum(serviceNowResourceTypes, it -> {
            // A resource type for which asFeature yields an empty Optional is treated as licensed.
            Predicate<ServiceNowResourceType> licenseChecker = item ->
                    ServiceNowResourceType.asFeature(workflow, item)
                            .map(features::isSupported).orElse(true);

            Function<ServiceNowResourceType, Optional<String>> enabledChecker = item -> Optional.empty();

            return newItemHolder(it, licenseChecker, enabledChecker, false);
        });
    }

    @Override
    public <T extends Enum<T>> ImmutableSet<TileSelectTag.OptionDescription> toOptionDescriptions(ImmutableList<ItemHolder<T>> items) {
        // Each option is identified by the enum constant name. The ImmutableSet keeps the list's
        // encounter order and keeps descriptions that are equal under OptionDescription.equals
        // only once.
        return items.stream()
                .map(it -> new TileSelectTag.OptionDescription(it.item().name(), it.requiresHigherLicense(), it.comingSoon(), it.disabledReasonKey()))
                .collect(ImmutableSet.toImmutableSet());
    }

    /**
     * Checks run in priority order: a failed license marks the item disabled and needing a higher
     * license; otherwise comingSoon disables it; only if both pass is enabledChecker consulted. An
     * enabled item carries an empty reason key.
     */
    private <T extends Enum<T>> ItemHolder<T> newItemHolder(T item, Predicate<T> licenseChecker, Function<T, Optional<String>> enabledChecker, boolean comingSoon) {
        boolean enabled = true;
        boolean needHigherLicense = false;
        String disableReasonKey = "";
        if (!licenseChecker.test(item)) {
            enabled = false;
            needHigherLicense = true;
            disableReasonKey = LOCALIZATION_KEY_REQUIRES_HIGHER_LICENSE;
        } else if (comingSoon) {
            enabled = false;
            disableReasonKey = LOCALIZATION_KEY_COMING_SOON;
        } else {
            Optional<String> disabledReason = enabledChecker.apply(item);
            if (disabledReason.isPresent()) {
                enabled = false;
                disableReasonKey = disabledReason.get();
            }
        }

        return new ItemHolder<>(item, enabled, needHigherLicense, comingSoon, disableReasonKey);
    }
}
