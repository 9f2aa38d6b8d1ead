/*
 * Execution modes for a load, each carrying the resource key that getRbKey returns. Static helpers
 * group the modes into incremental and full-load lists and supply a default for each kind of load.
 * getFullLoadValues starts from the full-load list and drops modes according to license, view
 * synchronization type, workflow and a flag. A display value can be stored on each constant.
 */
package com.lordeTia.domain.synchronization;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.lordeTia.dao.filter.LocalizedEnum;
import com.lordeTia.domain.snow.ViewSynchronizationType;
import com.lordeTia.domain.snow.Workflow;
import com.lordeTia.licenseManager.api.LicenseType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

//@checkstyle:magicnumber off
public enum LoadExecutionType implements LocalizedEnum {

    /**
     * ARCHIVE is in neither group list, and in this enum it is reached only through
     * getArchiveDefault. Its key and the keys of DISPLAY_VALUES and CONSISTENCY_CHECK use the
     * incLoad prefix, although the last two are in the full-load list.
     */
    INCREMENTAL_SYNCHRONIZATION("application.schedulerForm.incLoad.executionType.incrementalSynchronization"),
    INCREMENTAL_BACKUP("application.schedulerForm.incLoad.executionType.incrementalBackup"),
    DIFFERENTIAL_BACKUP("application.schedulerForm.incLoad.executionType.differentialBackup"),
    CLEAN_AND_SYNCHRONIZE("application.schedulerForm.fullLoad.executionType.cleanAndSynchronize"),
    DIFFERENTIAL_SYNCHRONIZATION("application.schedulerForm.fullLoad.executionType.differentialSynchronization"),
    FULL_BACKUP("application.schedulerForm.fullLoad.executionType.fullBackup"),
    SYNC_FROM("application.schedulerForm.fullLoad.executionType.syncFrom"),
    ARCHIVE("application.schedulerForm.incLoad.executionType.archive"),
    DISPLAY_VALUES("application.schedulerForm.incLoad.executionType.displayValues"),
    CONSISTENCY_CHECK("application.schedulerForm.incLoad.executionType.consistencyCheck");
    private final String label;
    /**
     * This is mutable state on an enum constant, so one value is shared by every user of that
     * constant in the JVM.
     */
    private String displayValue;

    LoadExecutionType(String label) {
        this.label = label;
    }

    public static LoadExecutionType getIncrementalDefault() {
        return INCREMENTAL_SYNCHRONIZATION;
    }

    public static LoadExecutionType getFullLoadDefault() {
        return CLEAN_AND_SYNCHRONIZE;
    }

    public static LoadExecutionType getIncrementalBackupDefault() {
        return INCREMENTAL_BACKUP;
    }

    public static LoadExecutionType getArchiveDefault() {
        return ARCHIVE;
    }

    public String getName() {
        return this.name();
    }

    public String getLabel() {
        return label;
    }

    /**
     * A new fixed-size list is built on each call: set works, but add and remove throw
     * UnsupportedOperationException.
     */
    public static List<LoadExecutionType> getIncrementalExecutionTypes() {
        return Arrays.asList(INCREMENTAL_SYNCHRONIZATION, INCREMENTAL_BACKUP, DIFFERENTIAL_BACKUP);
    }

    public static List<LoadExecutionType> getFullLoadExecutionTypes() {
        return Arrays.asList(CLEAN_AND_SYNCHRONIZE, DIFFERENTIAL_SYNCHRONIZATION, FULL_BACKUP,
            SYNC_FROM, DISPLAY_VALUES, CONSISTENCY_CHECK);
    }

    @SuppressWarnings("unused")
    public static ImmutableList<LoadExecutionType> getExecutionTypesForFilter() {
        // Seven entries result: INCREMENTAL_SYNCHRONIZATION followed by the six full-load types in
        // declared order. The list cannot be changed afterwards.
        ImmutableList.Builder<LoadExecutionType> filterListBuilder = ImmutableList.builder();

        filterListBuilder.add(INCREMENTAL_SYNCHRONIZATION);
        filterListBuilder.addAll(getFullLoadExecutionTypes());

        return filterListBuilder.build();
    }

    public static List<LoadExecutionType> getIncrementalExecutionTypesByWorkflow(Workflow workflow) {
        // Only the BACKUP workflow yields entries, INCREMENTAL_BACKUP and DIFFERENTIAL_BACKUP. Any
        // other workflow, null included, gives an empty mutable list, and
        // INCREMENTAL_SYNCHRONIZATION is never returned.
        ArrayList<LoadExecutionType> list = new ArrayList<>(0);
        if (workflow == Workflow.BACKUP) {
            list.ensureCapacity(2);
            list.add(INCREMENTAL_BACKUP);
            list.add(DIFFERENTIAL_BACKUP);
        }
        return list;
    }

    /**
     * Returns the full load execution types available for the given license, view synchronization type and workflow.
     *
     * @param licenseType differential synchronization is excluded for {@link LicenseType#LITE} and {@link LicenseType#LITE_V6}
     * @param workflow    selects the excluded types, e.g. for {@link Workflow#BACKUP} only {@link #FULL_BACKUP} is left
     * @return full load execution types without the excluded ones
     */
    public static List<LoadExecutionType> getFullLoadValues(final LicenseType licenseType,
                                                            ViewSynchronizationType viewSynchronizationType,
                                                            final Workflow workflow,
                                                            final boolean diffSyncAllowed) {
        // The expected size is only a sizing hint, and the set grows as exclusions are added.
        // Duplicate adds from the later branches have no effect.
        Set<LoadExecutionType> excludes = Sets.newHashSetWithExpectedSize(1);

        // Any one of these five conditions removes differential synchronization. A null
        // licenseType, viewSynchronizationType or workflow simply fails its comparison.
        if (!diffSyncAllowed ||
            licenseType == LicenseType.LITE ||
            licenseType == LicenseType.LITE_V6 ||
            workflow == Workflow.BACKUP ||
            viewSynchronizationType == ViewSynchronizationType.FULL) {
            excludes.add(DIFFERENTIAL_SYNCHRONIZATION);
        }

        // Calling equals on the constant keeps a null workflow from throwing. A backup workflow
        // leaves FULL_BACKUP as the only mode.
        if (Workflow.BACKUP.equals(workflow)) {
            excludes.add(DIFFERENTIAL_SYNCHRONIZATION);
            excludes.add(CLEAN_AND_SYNCHRONIZE);
            excludes.add(SYNC_FROM);
            excludes.add(DISPLAY_VALUES);
            excludes.add(CONSISTENCY_CHECK);
        } else if (Workflow.ARCHIVE.equals(workflow)) {
            // An archive workflow leaves CLEAN_AND_SYNCHRONIZE, SYNC_FROM and
            // DIFFERENTIAL_SYNCHRONIZATION, unless the first check already removed the last one.
            excludes.add(DISPLAY_VALUES);
            excludes.add(FULL_BACKUP);
            excludes.add(CONSISTENCY_CHECK);
        } else {
            // Any other workflow, null included, drops only FULL_BACKUP. For example, with
            // diffSyncAllowed true, a license that is not LITE or LITE_V6 and a view
            // synchronization type other than FULL, the result is CLEAN_AND_SYNCHRONIZE,
            // DIFFERENTIAL_SYNCHRONIZATION, SYNC_FROM, DISPLAY_VALUES and CONSISTENCY_CHECK.
            excludes.add(FULL_BACKUP);
        }

        // Iterating the full-load list keeps the declared order in the mutable result.
        List<LoadExecutionType> result = new LinkedList<>();
        for (LoadExecutionType fullLoadSchedulerExecutionType : getFullLoadExecutionTypes()) {
            if (excludes.contains(fullLoadSchedulerExecutionType)) {
                continue;
            }
            result.add(fullLoadSchedulerExecutionType);
        }

        return result;
    }

    @Override
    public String getRbKey() {
        return label;
    }

    @Override
    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }

    @Override
    public String getDisplayValue() {
        return displayValue;
    }

    @Override
    public String getEnumName() {
        return this.name();
    }
}
//@checkstyle:magicnumber on
