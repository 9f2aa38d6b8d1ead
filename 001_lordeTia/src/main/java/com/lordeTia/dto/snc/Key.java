package com.lordeTia.dto.snc;

import java.util.Date;

/**
 * Key of a ServiceNow record as a keys request returns it: its sys_id, its sys_updated_on (when
 * requested) and the value of the id column (when one is configured, e.g. for data archiving).
 */
public record Key(String sysId, Date updatedOn, String id) {
}
