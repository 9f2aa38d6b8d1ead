/*
 * Maps a snow object to 0 when it is an archive or archive attachment entity, and to 1 otherwise,
 * null included.
 */
package com.lordeTia.web.support;

import com.lordeTia.domain.snow.SnowArchiveAttachmentEntity;
import com.lordeTia.domain.snow.SnowArchiveEntity;
import com.lordeTia.domain.snow.SnowObjectEntity;

public final class SnowObjectTypeHelper {

    public static Integer asNumber(SnowObjectEntity snowObjectEntity){
        return !(snowObjectEntity instanceof SnowArchiveEntity) && !(snowObjectEntity instanceof SnowArchiveAttachmentEntity)
                ? 1
                : 0;
    }
}
