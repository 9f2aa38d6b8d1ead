/*
 * Contract for the create-synchronization page's tile choices. The data formats offered depend on
 * the workflow and the resource type, the workflows on whether a view is selected, and the
 * resource types on the workflow. toOptionDescriptions turns any such list of ItemHolders into
 * TileSelectTag option descriptions.
 */
package com.lordeTia.web.synchronization.controllerSupport;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.domain.snow.Workflow;
import com.lordeTia.web.cvc.TileSelectTag;
import com.lordeTia.web.synchronization.ServiceNowResourceType;

public interface CreateSynchronizationControllerSupport {

    ImmutableList<ItemHolder<DataFormat>> getAvailableDataFormats(
        Workflow workflow,
        ServiceNowResourceType serviceNowResourceType
    );

    ImmutableList<ItemHolder<Workflow>> getAvailableWorkflows(
        boolean viewSelected
    );

    ImmutableList<ItemHolder<ServiceNowResourceType>> getAvailableServiceNowResourceTypes(
        Workflow workflow
    );

    <T extends Enum<T>> ImmutableSet<TileSelectTag.OptionDescription> toOptionDescriptions(
        final ImmutableList<ItemHolder<T>> items
    );

    /**
     * One selectable enum option with display flags: enabled, whether it needs a higher licence,
     * and whether it is coming soon. It also carries a message key explaining why it is disabled.
     */
    record ItemHolder<T extends Enum<T>>(
        T item,
        boolean enabled,
        boolean requiresHigherLicense,
        boolean comingSoon,
        String disabledReasonKey
    ) {

        /**
         * These get/is methods expose the record components under JavaBean-style names, which the
         * record's own accessors do not provide.
         */
        public T getItem() {
            return item();
        }

        public boolean isEnabled() {
            return enabled();
        }

        /**
         * The property name here differs from the component: it is needsHigherLicense, backed by
         * requiresHigherLicense.
         */
        public boolean isNeedsHigherLicense() {
            return requiresHigherLicense();
        }
    }
}
