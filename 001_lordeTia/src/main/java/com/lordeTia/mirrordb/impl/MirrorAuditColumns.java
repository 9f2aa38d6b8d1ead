/*
 * Exposes the created-on, updated-on, deleted-on and shard-name audit column definitions.
 */
package com.lordeTia.mirrordb.impl;

import com.lordeTia.dto.MirrorColumn;

public interface MirrorAuditColumns {
    MirrorColumn getCreatedOnAuditColumn();
    MirrorColumn getUpdatedOnAuditColumn();
    MirrorColumn getDeletedOnAuditColumn();
    MirrorColumn getShardNameAuditColumn();
}
