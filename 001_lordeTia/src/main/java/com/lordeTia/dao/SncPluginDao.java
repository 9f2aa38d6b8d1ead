package com.lordeTia.dao;

import com.lordeTia.domain.sncPlugin.SncPluginEntity;
import com.lordeTia.domain.sncPlugin.SncPluginTopic;

import java.util.List;

/**
 * Contract for loading the first rows for one plugin topic, returned as two parallel id lists.
 */
public interface SncPluginDao extends LordeTiaBaseDao<SncPluginEntity> {
    SncPluginIds findFirstByTopic(SncPluginTopic topic, int recordsToLoad);

    /**
     * Holds two id lists of equal length read row by row, so index i of each list comes from the
     * same row.
     */
    class SncPluginIds {
        private final List<Long> ids;
        private final List<Long> idsToProcess;

        public SncPluginIds(List<Long> ids, List<Long> idsToProcess) {
            this.ids = ids;
            this.idsToProcess = idsToProcess;
        }
        public List<Long> getIds() {
            return ids;
        }
        public List<Long> getIdsToProcess() {
            return idsToProcess;
        }
        /**
         * Looks only at ids; because the two lists are filled together, idsToProcess is empty
         * exactly when ids is.
         */
        public boolean hasItems() {
            return !ids.isEmpty();
        }
    }
}
