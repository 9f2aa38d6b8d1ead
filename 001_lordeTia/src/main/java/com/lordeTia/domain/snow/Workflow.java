/*
 * Groups SnowEntityDefinitionType values into three workflows, each holding a resource-bundle key,
 * a code derived once from its constant name, and the list of types it covers. from maps one type
 * to its workflow through an exhaustive switch, while getByTypes walks the constants in
 * declaration order and returns the first whose list holds every given type. The displayValue
 * field is mutable state on each shared constant, written and read through the LocalizedEnum
 * methods. Three fixed immutable sets expose common selections of workflows.
 */
package com.lordeTia.domain.snow;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.dao.filter.LocalizedEnum;
import com.lordeTia.util.StringUtilsExtension;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public enum Workflow implements LocalizedEnum {
    REPLICATION("application.createSynchronizationForm.workflow.replication", SnowEntityDefinitionType.TABLE,
            SnowEntityDefinitionType.VIEW, SnowEntityDefinitionType.ATTACHMENT),
    ARCHIVE("application.createSynchronizationForm.workflow.archive", SnowEntityDefinitionType.ARCHIVE,
            SnowEntityDefinitionType.ARCHIVE_ATTACHMENT),
    BACKUP("application.createSynchronizationForm.workflow.backup", SnowEntityDefinitionType.BACKUP,
            SnowEntityDefinitionType.BACKUP_ATTACHMENT);

    private final String key;
    private final String code;
    /**
     * Not final, so one value per constant is shared by every caller and the last setDisplayValue
     * call wins.
     */
    private String displayValue;
    private final List<SnowEntityDefinitionType> types;

    Workflow(String key, SnowEntityDefinitionType... types) {
        this.key = key;
        // Computed once per constant at class initialization, so getCode never recomputes it.
        this.code = StringUtilsExtension.constantNameToCamelCase(name());
        // Fixed-size list over the varargs array; only containsAll reads it.
        this.types = Arrays.asList(types);
    }

    public String getKey() {
        return key;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name();
    }

    @Override
    public String getRbKey() {
        return key;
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
        return name();
    }

    public static Workflow from(SnowEntityDefinitionType type) {
        if (type == null) {
            return null;
        }

        // A switch expression over an enum with no default must cover every constant, so adding a
        // SnowEntityDefinitionType constant fails compilation until it is mapped here.
        return switch (type) {
            case TABLE, VIEW, ATTACHMENT -> REPLICATION;
            case BACKUP, BACKUP_ATTACHMENT -> BACKUP;
            case ARCHIVE, ARCHIVE_ATTACHMENT -> ARCHIVE;
        };
    }

    /**
     * An empty collection matches REPLICATION, since containsAll succeeds vacuously and it is
     * declared first; a mix across workflows, e.g. TABLE with BACKUP, returns null.
     */
    public static Workflow getByTypes(Collection<SnowEntityDefinitionType> types) {
        for (Workflow group : Workflow.values()) {
            if (group.containsAll(types)) {
                return group;
            }
        }

        return null;
    }

    private boolean containsAll(Collection<SnowEntityDefinitionType> types) {
        for (SnowEntityDefinitionType type : types) {
            if (!this.types.contains(type)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Static fields of an enum are initialized after its constants, so every constant referenced
     * here is already built; ALL keeps declaration order.
     */
    private static final ImmutableSet<Workflow> ALL = ImmutableSet.copyOf(values());
    private static final ImmutableSet<Workflow> ALL_WITHOUT_ARCHIVE = ImmutableSet.of(REPLICATION, BACKUP);
    private static final ImmutableSet<Workflow> ONLY_ARCHIVE = ImmutableSet.of(ARCHIVE);

    public static ImmutableSet<Workflow> allWithoutArchive() {
        return ALL_WITHOUT_ARCHIVE;
    }

    public static ImmutableSet<Workflow> onlyArchive() {
        return ONLY_ARCHIVE;
    }

    public static ImmutableSet<Workflow> all() {
        return ALL;
    }

}
