/*
 * Finds existing synchronization and mirror table names through the DAOs and picks free ones. The
 * check methods group inputs by mirror DB and ask the synchronization DAO once per database.
 * resolveDuplicateNames instead probes candidate names one at a time with numbered suffixes. Every
 * public method runs in a read-only transaction.
 */
package com.lordeTia.service.export.duplication;

import com.lordeTia.dao.MirrorTableDao;
import com.lordeTia.dao.SynchronizationDao;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.mirrordb.config.MirrorDbInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class DuplicationResolverImpl implements DuplicationResolver {

    private static final Logger logger = LoggerFactory.getLogger(DuplicationResolverImpl.class);

    @Autowired
    private SynchronizationDao syncDao;

    @Autowired
    private MirrorTableDao mirrorTableDao;


    public void setSyncDao(SynchronizationDao syncDao) {
        this.syncDao = syncDao;
    }

    @Override
    @Transactional(readOnly = true)
    public DuplicationOutput resolveDuplicateNames(DuplicationInput input) {
        logger.info("Resolving duplicate names for '{}'", input.getSyncName());

        // The sync name and the table name are resolved separately, so their suffixes can differ:
        // a taken sync name orders and a free table name t give orders_1 and t.
        String newSyncName = resolveDuplicateName(input.getSyncName(), 0);

        // A synchronization without a mirror table keeps none.
        String newMirrorTableName = input.getMirrorTableName() == null ? null
                : resolveDuplicateMirrorTableName(input.getSyncName(), input.getMirrorTableName(), 0, input.getMirrorDbInfo());

        return new DuplicationOutput(newSyncName, newMirrorTableName);
    }

    @Override
    @Transactional(readOnly = true)
    public boolean hasDuplicateNames(DuplicationInputList inputs) {
        // An empty list has no groups and gives false.
        Map<Long, List<DuplicationInput>> byMirrorDbId = inputs.groupByMirrorDbId();

        for (Map.Entry<Long, List<DuplicationInput>> e : byMirrorDbId.entrySet()) {
            Long mirrorDbId = e.getKey();
            List<DuplicationInput> duplicatesOfDb = e.getValue();

            List<String> syncNames = new ArrayList<>(duplicatesOfDb.size());
            List<String> mirrorTableNames = new ArrayList<>(duplicatesOfDb.size());

            for (DuplicationInput input : duplicatesOfDb) {
                syncNames.add(input.getSyncName());
                mirrorTableNames.add(input.getMirrorTableName());
            }

            // Stops at the first mirror DB that reports a taken name, so the databases after it
            // are not queried.
            if (syncDao.someNamesExist(syncNames, mirrorTableNames, mirrorDbId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    @Transactional(readOnly = true)
    public boolean hasDuplicateNames(DuplicationInput input) {
        // When the input has no mirror table, the null table name is sent as it is.
        return this.syncDao.someNamesExist(Collections.singletonList(input.getSyncName()),
                Collections.singletonList(input.getMirrorTableName()),
                input.getMirrorDbInfo().id());
    }

    @Override
    @Transactional(readOnly = true)
    public DuplicateNamesCheckResult hasDuplicateNamesResult(DuplicationInputList inputs) {
        // The result is built from all inputs first, so putSyncNames can compare each found pair
        // against every input.
        DuplicateNamesCheckResult result = new DuplicateNamesCheckResult(inputs);

        inputs.groupByMirrorDbId().forEach((mirrorDbId, mirrorDbInputs) -> {

            List<String> syncNames = mirrorDbInputs.stream().map(DuplicationInput::getSyncName).toList();
            List<String> mirrorTableNames = mirrorDbInputs.stream().map(DuplicationInput::getMirrorTableName).toList();

            // One finder call per mirror DB, and its pairs are added to the same result.
            result.putSyncNames(syncDao.findSynchronizationNamesAndMirrorTableNames(syncNames, mirrorTableNames, mirrorDbId));
        });

        return result;
    }

    private String resolveDuplicateMirrorTableName(String syncName, String mirrorTableName, Integer tryCount,
                                                   MirrorDbInfo mirrorDbInfo) {
        // Example: with t and t_1 already present in the mirror DB, this tries t, then t_1, then
        // returns t_2. Each taken name adds one level of recursion.
        String newMirrorTableName = mirrorTableName + getSuffix(tryCount);

        if (mirrorTableDao.mirrorTableExists(newMirrorTableName, mirrorDbInfo)) {
            return resolveDuplicateMirrorTableName(syncName, mirrorTableName, tryCount + 1, mirrorDbInfo);

        } else {
            // Logs only when a suffix was added.
            if (tryCount > 0) {
                logger.info("Renaming mirrorTable name from '{}' to '{}' for synchronization '{}'.",
                        mirrorTableName, newMirrorTableName, syncName);
            }
            return newMirrorTableName;
        }
    }

    /**
     * Looks up candidates by the named query on the sync name alone, not per mirror DB. It tries
     * syncName, then syncName_1, syncName_2 and so on until none matches.
     */
    private String resolveDuplicateName(String syncName, Integer tryCount) {
        String newSyncName = syncName + getSuffix(tryCount);

        List<SynchronizationEntity> sync = syncDao
                .find("SynchronizationEntity.findBySyncTableName", Map.of("syncName", newSyncName));

        if (!sync.isEmpty()) {
            return resolveDuplicateName(syncName, tryCount + 1);

        } else {
            if (tryCount > 0) {
                logger.info("Renaming synchronization '{}' to '{}'.", syncName, newSyncName);
            }
            return newSyncName;
        }
    }

    /**
     * Try 0 keeps the name unchanged, and try n appends an underscore and n, so 2 gives _2.
     */
    private String getSuffix(Integer tryCount) {
        return tryCount == 0 ? "" : "_" + tryCount;
    }
}
