/*
 * Turns an exported XML string into ExportedSynchronizations. doImport unmarshals the string into
 * a LordeTiaExport, then handleDefaultValue walks each synchronization and fills in fields and
 * options the file left out. The defaults are applied in place on the unmarshalled objects, so the
 * list returned is the one the unmarshaller built, already mutated. The unmarshaller must be set,
 * by injection or by setUnmarshaller, before doImport is called.
 */
package com.lordeTia.service.export;

import com.google.common.collect.Sets;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.ViewSynchronizationType;
import com.lordeTia.domain.synchronization.LoadExecutionType;
import com.lordeTia.domain.synchronization.Option;
import com.lordeTia.domain.synchronization.SchedulerDefinitionType;
import com.lordeTia.domain.synchronization.SchedulerPriority;
import com.lordeTia.domain.synchronization.options.UseTmpTablesOption;
import com.lordeTia.service.export.dto.ExportedOption;
import com.lordeTia.service.export.dto.ExportedSynchronization;
import com.lordeTia.service.export.dto.ExportedSynchronizations;
import com.lordeTia.service.export.dto.LordeTiaExport;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.util.collections.ListUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Set;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.collections4.CollectionUtils;
import org.joda.time.LocalTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.oxm.Unmarshaller;
import org.springframework.stereotype.Component;

/**
 * Service for importing synchronizations exported into XML format.
 */
@Component
public class SynchronizationsXmlImporter implements Importer<ExportedSynchronizations> {

    /**
     * Resolved by the bean name importExportMarshaller; setUnmarshaller can replace it after
     * construction.
     */
    @Autowired
    @Qualifier(value = "importExportMarshaller")
    private Unmarshaller unmarshaller;

    public SynchronizationsXmlImporter() {
    }

    @Override
    public ExportedSynchronizations doImport(String input) {
        // getBytes runs outside the try, so a null input surfaces as a NullPointerException
        // instead of an ImportException.
        InputStream is = new ByteArrayInputStream(input.getBytes());
        Source source = new StreamSource(is);
        try {
            // The cast throws ClassCastException if the root maps to another type; like any
            // unmarshalling error, the catch below wraps it.
            LordeTiaExport lordeTiaExport = (LordeTiaExport) unmarshaller.unmarshal(source);
            // Must run before the return, because callers get the same objects this step mutates.
            handleDefaultValue(lordeTiaExport);
            return lordeTiaExport.getSynchronizations();
        } catch (Exception e) {
            // The catch also covers handleDefaultValue, so the InvalidImportFileException for
            // conflicting execution types reaches the caller as the cause of an ImportException.
            throw new ImportException("Error while importing synchronizations.", e);
        }
    }

    /**
     * Mutates the unmarshalled objects in place so later steps can rely on these fields being
     * non-null. Values present in the file are kept; a scheduler's incLoadExecutionType is moved
     * into its executionType.
     */
    private void handleDefaultValue(LordeTiaExport lordeTiaExport) {
        // Only schedulers of these types get a midnight default; other types keep whatever
        // syncTime the file had, including null.
        Set<SchedulerDefinitionType> typesWhoseSyncTimeMustNotBeNull = Sets.newHashSet(
                SchedulerDefinitionType.DAILY, SchedulerDefinitionType.WEEKLY, SchedulerDefinitionType.PERIODICALLY);

        // Synchronizations are processed in order, and one failing the execution-type check aborts
        // the import with the earlier ones already mutated.
        for (ExportedSynchronization sync: lordeTiaExport.getSynchronizations()) {
            // handle default for objectType because some property might be missing
            if (sync.getSncObjectType() == null) {
                sync.setSncObjectType(SnowEntityDefinitionType.TABLE);
            }

            if (sync.getSynchronizationType() == null) {
                sync.setSynchronizationType(ViewSynchronizationType.FULL);
            }

            if (sync.getReferenceFieldType() == null) {
                sync.setReferenceFieldType(ReferenceFieldType.SYS_IDS);
            }

            // Additional schedulers get only the full-load default for executionType, unlike the
            // main scheduler, whose default below depends on the object type.
            ListUtils.stream(sync.getAdditionalSchedulers())
                    .filter(additionalScheduler -> additionalScheduler.getExecutionType() == null)
                    .forEach(additionalScheduler -> additionalScheduler.setExecutionType(LoadExecutionType.getFullLoadDefault()));


            if (sync.getSchedulerPriority() == null) {
                sync.setSchedulerPriority(SchedulerPriority.getDefault());
            }

            // Rejects the file when both fields are set. This check must run before the executionType
            // default so it compares the values as read from the file.
            if (sync.getScheduler() != null && sync.getScheduler().getIncLoadExecutionType() != null
                && sync.getScheduler().getExecutionType() != null
            ) {
                throw new InvalidImportFileException("Invalid import file. Fields 'incLoadExecutionType' and 'executionType' must not be used together.");
            }

            // Example: a scheduler read with incLoadExecutionType set and executionType absent
            // ends with executionType holding that value and incLoadExecutionType null, so later
            // code reads a single field.
            if (sync.getScheduler() != null && sync.getScheduler().getIncLoadExecutionType() != null) {
                sync.getScheduler().setExecutionType(sync.getScheduler().getIncLoadExecutionType());
                sync.getScheduler().setIncLoadExecutionType(null);
            }

            // Reached only when the file set neither field. Types in
            // BACKUP_AND_BACKUP_ATTACHMENT_SET get INCREMENTAL_BACKUP and all others get
            // INCREMENTAL_SYNCHRONIZATION; because the sncObjectType default ran earlier, a
            // missing object type counts as TABLE here.
            if (sync.getScheduler() != null && sync.getScheduler().getExecutionType() == null) {
                if (SnowEntityDefinitionType.BACKUP_AND_BACKUP_ATTACHMENT_SET.contains(sync.getSncObjectType())) {
                    sync.getScheduler().setExecutionType(LoadExecutionType.INCREMENTAL_BACKUP);
                } else {
                    sync.getScheduler().setExecutionType(LoadExecutionType.INCREMENTAL_SYNCHRONIZATION);
                }
            }

            // sync time must have a default value for daily, weekly and periodic schedulers
            if (sync.getScheduler() != null
                    && typesWhoseSyncTimeMustNotBeNull.contains(sync.getScheduler().getSchedulerType())
                    && sync.getScheduler().getSyncTime() == null) {
                // Midnight, with hour, minute, second and millisecond all zero.
                sync.getScheduler().setSyncTime(new LocalTime(0, 0, 0, 0));
            }

            // The same midnight default for additional schedulers; the isNotEmpty guard skips a
            // null or empty list.
            if (CollectionUtils.isNotEmpty(sync.getAdditionalSchedulers())) {
                sync.getAdditionalSchedulers().forEach(additionalScheduler -> {
                    if (typesWhoseSyncTimeMustNotBeNull.contains(additionalScheduler.getSchedulerType())
                            && additionalScheduler.getSyncTime() == null) {
                        additionalScheduler.setSyncTime(new LocalTime(0, 0, 0, 0));
                    }
                });
            }

            // Boolean wrapper: only a missing value becomes true, and an explicit false from the
            // file is kept.
            if (sync.isCheckRecordsMatchingQuery() == null) {
                sync.setCheckRecordsMatchingQuery(true);
            }

            if (sync.getConsistencyCheckAllowed() == null) {
                sync.setConsistencyCheckAllowed(Option.SYSTEM);
            }

            // Each option is added only when no option with its key exists, so values from the
            // file are never overwritten and no key is added twice.
            if (!sync.getOptions().containsByKey("dbCheckUpdates")) {
                sync.getOptions().add(new ExportedOption("dbCheckUpdates", Option.SYSTEM.toString()));
            }

            if (!sync.getOptions().containsByKey("diffCheckUpdates")) {
                sync.getOptions().add(new ExportedOption("diffCheckUpdates", Option.SYSTEM.toString()));
            }

            if (!sync.getOptions().containsByKey("cleanAndSyncToTmpTable")) {
                sync.getOptions().add(new ExportedOption("cleanAndSyncToTmpTable", UseTmpTablesOption.SYSTEM.toString()));
            }

            if (!sync.getOptions().containsByKey("rotation")) {
                sync.getOptions().add(new ExportedOption("rotation", Option.DISABLED.toString()));
            }

            if (!sync.getOptions().containsByKey("archivePlugin")) {
                // This and the next four options are built with a null value and Boolean.TRUE as
                // the third constructor argument instead of a string value.
                sync.getOptions().add(new ExportedOption("archivePlugin", null, Boolean.TRUE));
            }

            if (!sync.getOptions().containsByKey("indexReplication")) {
                sync.getOptions().add(new ExportedOption("indexReplication", null, Boolean.TRUE));
            }

            if (!sync.getOptions().containsByKey("startOffset")) {
                sync.getOptions().add(new ExportedOption("startOffset", null, Boolean.TRUE));
            }

            if (!sync.getOptions().containsByKey("keyBatchSize")) {
                sync.getOptions().add(new ExportedOption("keyBatchSize", null, Boolean.TRUE));
            }

            if (!sync.getOptions().containsByKey("recordBatchSize")) {
                sync.getOptions().add(new ExportedOption("recordBatchSize", null, Boolean.TRUE));
            }

            if (!sync.getOptions().containsByKey("warnOnMissingColumns")) {
                sync.getOptions().add(new ExportedOption("warnOnMissingColumns", Option.SYSTEM.toString()));
            }

            if (!sync.getOptions().containsByKey("countRecords")) {
                sync.getOptions().add(new ExportedOption("countRecords", Option.SYSTEM.toString()));
            }
        }
    }

    /**
     * Setter of {@link #unmarshaller}.
     *
     * @param unmarshaller {@link #unmarshaller}
     */
    public void setUnmarshaller(Unmarshaller unmarshaller) {
        this.unmarshaller = unmarshaller;
    }
}
