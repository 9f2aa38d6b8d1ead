/*
 * Compares two versions of a single column and collects a ChangeDescriptions list of every
 * difference found. Every check compares old and new with null-safe equality, covering type,
 * length, reference flag, array flag and four type/name mapping strings. Each difference adds one
 * description that carries the old and the new value. Changes specific to the mirror database
 * chosen by mirrorDbId are appended last. An empty result means the two columns are treated as
 * equal.
 */
package com.lordeTia.service.synchronization.schemaUpdate.detector;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.domain.snow.SnowColumnEntity;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.synchronization.schemaUpdate.ChangeDescriptions;
import com.lordeTia.service.synchronization.schemaUpdate.UpdateDetector;
import com.lordeTia.service.synchronization.schemaUpdate.changeDescription.ArrayTypeChangeDescription;
import com.lordeTia.service.synchronization.schemaUpdate.changeDescription.HasDisplayValueChangeDescription;
import com.lordeTia.service.synchronization.schemaUpdate.changeDescription.LengthChangeDescription;
import com.lordeTia.service.synchronization.schemaUpdate.changeDescription.NameMappingChangeDescription;
import com.lordeTia.service.synchronization.schemaUpdate.changeDescription.NameMappingDisplayValueChangeDescription;
import com.lordeTia.service.synchronization.schemaUpdate.changeDescription.TypeChangeDescription;
import com.lordeTia.service.synchronization.schemaUpdate.changeDescription.TypeMappingChangeDescription;
import com.lordeTia.service.synchronization.schemaUpdate.changeDescription.TypeMappingDisplayValueChangeDescription;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.ObjectUtils;

@Component
public class DefaultUpdateDetector implements UpdateDetector {

    /**
     * Used only at the end, to find the database-specific detector for mirrorDbId.
     */
    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Override
    public ChangeDescriptions getUpdates(
            Long mirrorDbId,
            ReferenceFieldType referenceFieldType,
            SnowColumnEntity oldColumn,
            SnowColumnEntity newColumn,
            ImmutableSet<String> tableNamesHierarchy
    ) {
        ChangeDescriptions changeDescriptions = new ChangeDescriptions();

        // nullSafeEquals treats two nulls as equal, so a column whose type is null on both sides
        // counts as unchanged.
        boolean typeChanged = !ObjectUtils.nullSafeEquals(newColumn.getType(), oldColumn.getType());

        // The flag is true only for a fixed set of type changes. Four of them are tied to a table
        // in the hierarchy, a column name and a target type, for example "ip_address" becoming
        // "ip_addr" under "cmdb_ci". The other three apply to any table: "string" becoming "url",
        // "translated_text" or "script_plain". For example, old "string" and new "url" set the
        // flag, while "string" to "integer" does not.
        boolean typeChangeIsDoableWithoutDropping = typeChanged && (
                (tableNamesHierarchy.contains("cmdb_ci")
                        && ObjectUtils.nullSafeEquals(newColumn.getName(), "ip_address")
                        && ObjectUtils.nullSafeEquals(newColumn.getType(), "ip_addr")) ||
                (tableNamesHierarchy.contains("cmdb_datasource_last_update")
                        && ObjectUtils.nullSafeEquals(newColumn.getName(), "class")
                        && ObjectUtils.nullSafeEquals(newColumn.getType(), "table_name")) ||
                (tableNamesHierarchy.contains("sn_related_record_definition")
                        && ObjectUtils.nullSafeEquals(newColumn.getName(), "display_label")
                        && ObjectUtils.nullSafeEquals(newColumn.getType(), "translated_text")) ||
                (tableNamesHierarchy.contains("sys_cs_auto_resolution_prediction_output")
                        && ObjectUtils.nullSafeEquals(newColumn.getName(), "feedback_value")
                        && ObjectUtils.nullSafeEquals(newColumn.getType(), "string")) ||
                (Objects.equals(oldColumn.getType(), "string") && Objects.equals(newColumn.getType(), "url")) ||
                (Objects.equals(oldColumn.getType(), "string") && Objects.equals(newColumn.getType(), "translated_text")) ||
                (Objects.equals(oldColumn.getType(), "string") && Objects.equals(newColumn.getType(), "script_plain"))
        );
        if (typeChanged) {
            TypeChangeDescription typeChangeDescription;
            // The three-argument constructor is used only when the flag is true; otherwise the
            // two-argument form is used.
            if (typeChangeIsDoableWithoutDropping) {
                typeChangeDescription = new TypeChangeDescription(oldColumn.getType(), newColumn.getType(), typeChangeIsDoableWithoutDropping);
            } else {
                typeChangeDescription = new TypeChangeDescription(oldColumn.getType(), newColumn.getType());
            }
            changeDescriptions.add(typeChangeDescription);
        }

        // A length difference is dropped when the type change can be done without dropping. For
        // example, "string" length 40 becoming "url" length 1024 yields only a type change
        // description.
        if (!ObjectUtils.nullSafeEquals(newColumn.getLength(), oldColumn.getLength())
                && !typeChangeIsDoableWithoutDropping) {
            changeDescriptions.add(new LengthChangeDescription(oldColumn.getLength(), newColumn.getLength()));
        }

        if (!ObjectUtils.nullSafeEquals(newColumn.isReferenceColumn(), oldColumn.isReferenceColumn())) {
            // The reference field type of the sync is attached to this description along with the
            // old and new flags.
            changeDescriptions.add(new HasDisplayValueChangeDescription(
                    oldColumn.isReferenceColumn(),
                    newColumn.isReferenceColumn(),
                    referenceFieldType
            ));
        }

        if (!ObjectUtils.nullSafeEquals(newColumn.isArrayType(), oldColumn.isArrayType())) {
            changeDescriptions.add(new ArrayTypeChangeDescription(
                    oldColumn.isArrayType(), newColumn.isArrayType()
            ));
        }

        // The mapping strings are compared as strings, so any textual difference, including null
        // against a value, counts as a change.
        if (!ObjectUtils.nullSafeEquals(newColumn.getTypeMappingAsString(), oldColumn.getTypeMappingAsString())) {
            changeDescriptions.add(new TypeMappingChangeDescription(
                    oldColumn.getTypeMappingAsString(),
                    newColumn.getTypeMappingAsString()
            ));
        }

        if (!ObjectUtils.nullSafeEquals(newColumn.getNameMappingAsString(), oldColumn.getNameMappingAsString())) {
            changeDescriptions.add(new NameMappingChangeDescription(
                    oldColumn.getNameMappingAsString(),
                    newColumn.getNameMappingAsString()
            ));
        }

        if (!ObjectUtils.nullSafeEquals(newColumn.getTypeMappingDisplayValueAsString(),
                oldColumn.getTypeMappingDisplayValueAsString())) {
            changeDescriptions.add(new TypeMappingDisplayValueChangeDescription(
                    oldColumn.getTypeMappingDisplayValueAsString(),
                    newColumn.getTypeMappingDisplayValueAsString()
            ));
        }

        if (!ObjectUtils.nullSafeEquals(newColumn.getNameMappingDisplayValueAsString(),
                oldColumn.getNameMappingDisplayValueAsString())) {
            changeDescriptions.add(new NameMappingDisplayValueChangeDescription(
                    oldColumn.getNameMappingDisplayValueAsString(),
                    newColumn.getNameMappingDisplayValueAsString()
            ));
        }

        // The mirror database is looked up by mirrorDbId, and its specific detector's results are
        // appended after all the generic checks.
        changeDescriptions.addAll(
                mirrorDatabases.findByMirrorDbId(mirrorDbId)
                        .getMirrorDatabaseSpecificChangeDetector()
                        .getChanges(oldColumn, newColumn)
        );

        return changeDescriptions;
    }
}
