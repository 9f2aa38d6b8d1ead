/*
 * Loads at most recordsToLoad rows for a topic through the named query "findByTopic". It splits
 * each row into two ids and returns them as parallel lists in SncPluginIds.
 */
package com.lordeTia.dao;

import com.lordeTia.domain.sncPlugin.SncPluginEntity;
import com.lordeTia.domain.sncPlugin.SncPluginTopic;

import jakarta.persistence.TypedQuery;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class SncPluginJpaDao extends LordeTiaJpaBaseDao<SncPluginEntity> implements SncPluginDao {

    public SncPluginJpaDao() {
        super(SncPluginEntity.class);
    }

    @Override
    public SncPluginDao.SncPluginIds findFirstByTopic(SncPluginTopic topic, int recordsToLoad) {
        TypedQuery<Object[]> query = getEntityManager().createNamedQuery("findByTopic", Object[].class);
        query.setParameter("topic", topic);
        // Always reads from the first row, so a repeated call returns the same rows unless earlier
        // ones were removed or changed in between.
        query.setFirstResult(0);
        query.setMaxResults(recordsToLoad);
        List<Object[]> resultList = query.getResultList();
        List<Long> ids = new ArrayList<>(resultList.size());
        List<Long> idsToProcess = new ArrayList<>(resultList.size());

        // Column 0 goes to ids and column 1 to idsToProcess, so the query must select its two Long
        // columns in that order.
        for (Object[] row  : resultList) {
            ids.add((Long) row[0]);
            idsToProcess.add((Long) row[1]);
        }
        return new SncPluginDao.SncPluginIds(ids, idsToProcess);
    }
}
