/*
 * Resolves the object-name column for an attachment table. The job's attachment record dir option
 * wins when present. Otherwise the table's display value column is used, found with the
 * dictionary-entry override display values fetched through the remote service.
 */
package com.lordeTia.service.mirror.attachment;

import com.lordeTia.dto.snc.Table;
import com.lordeTia.service.mirror.MirrorJobOptions;
import com.lordeTia.ws.SncService;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ObjectNameProviderImpl implements ObjectNameProvider {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private final SncService sncService;

    public ObjectNameProviderImpl(final SncService sncService) {
        this.sncService = sncService;
    }

    @Override
    public String get(final Table attachmentTable, final MirrorJobOptions mirrorJobOptions) {
        final Optional<String> attachmentRecordDirOption = mirrorJobOptions.getAttachmentRecordDir();
        // orElseGet computes the default lazily, so the remote lookup runs only when the option is
        // empty.
        final String attachmentRecordDir = attachmentRecordDirOption.orElseGet(() -> getDefault(attachmentTable));

        // Logged at debug level whichever source the value came from.
        logger.debug("Object name column: {}", attachmentRecordDir);
        return attachmentRecordDir;
    }

    @Override
    public String getDefault(final Table attachmentTable) {
        // Calls the remote service each time, with no caching in this class.
        return attachmentTable.getDisplayValueColumnName(sncService.getDisplayValuesFromDictionaryEntryOverrides());
    }

}
