/*
 * Fills in the user and delete encoded queries of a mirror job that were not set. It builds one
 * SncEncodedQuery from the synchronization's stored user query, or an empty one when there is
 * none. That one object is assigned to whichever query slots are still null, so queries given
 * explicitly to the job are kept.
 */
package com.lordeTia.service.mirror.tasks.initializing;

import com.lordeTia.domain.snow.UserQueryEntity;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.scheduler.MirrorJobQuery;
import com.lordeTia.ws.requests.SncEncodedQuery;

import org.springframework.stereotype.Component;

@Component
public class EncodedQueryInitializerImpl implements EncodedQueryInitializer {

    @Override
    public void init(MirrorJobData jobData) {
        MirrorJobQuery mirrorJobQuery = jobData.getEncodedQuery();
        UserQueryEntity userQueryEntity = jobData.getSync().getSnowObject().getUserQueryEntity();

        // query taken from the synchronization's user query, empty if there is none
        SncEncodedQuery encodedQueryFromSync;
        if (userQueryEntity != null) {
            encodedQueryFromSync = new SncEncodedQuery(userQueryEntity.getUserQuery());
        } else {
            encodedQueryFromSync = new SncEncodedQuery();
        }

        if (mirrorJobQuery.getUserQuery() == null) {
            // The same query instance may be assigned to both the user and the delete query.
            mirrorJobQuery.setUserQuery(encodedQueryFromSync);
        }
        if (mirrorJobQuery.getDeleteQuery() == null) {
            mirrorJobQuery.setDeleteQuery(encodedQueryFromSync);
        }
    }

}
