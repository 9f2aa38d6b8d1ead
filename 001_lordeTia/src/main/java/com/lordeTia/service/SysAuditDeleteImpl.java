package com.lordeTia.service;

import com.google.common.collect.ImmutableList;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.system.properties.PropertiesAccessor;

import org.springframework.stereotype.Component;

@Component
public class SysAuditDeleteImpl implements SysAuditDelete {

    private final PropertiesAccessor propertiesAccessor;

    public SysAuditDeleteImpl(final PropertiesAccessor propertiesAccessor) {
        this.propertiesAccessor = propertiesAccessor;
    }

    @Override
    public SysColumns getAuditDeleteSysColumns() {
        // The replication column comes from the "lordeTia.auditDelete.column" property, with
        // sys_updated_on as the default when the property is unset.
        String replicationColName = propertiesAccessor.getProperty("lordeTia.auditDelete.column", "sys_updated_on");
        return new SysColumns("sys_created_on", "sys_updated_on", "sys_id", ImmutableList.of(replicationColName));
    }

}
