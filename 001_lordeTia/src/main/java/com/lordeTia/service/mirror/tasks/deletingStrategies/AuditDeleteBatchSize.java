/*
 * Resolves the key and record batch sizes used for reading sys_audit_delete, letting optional
 * audit-delete properties override the general ServiceNow ones.
 */
package com.lordeTia.service.mirror.tasks.deletingStrategies;

import com.lordeTia.ws.ServiceNowConfig;
import com.lordeTia.ws.impl.ApiType;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Provides the key and record batch sizes used when reading sys_audit_delete.
 */
@Component
public class AuditDeleteBatchSize {

    @Value("${serviceNow.number.of.records}")
    private int recordBatchSize;

    @Value("${serviceNow.number.of.records.auditDelete:}")
    private Optional<Integer> sysAuditDeleteRecordBatchSize;

    @Value("${serviceNow.number.of.records.performanceAuditDelete:}")
    private Optional<Integer> sysAuditDeletePerformanceRecordBatchSize;

    @Value("${serviceNow.number.of.keys}")
    private int keyBatchSize;

    @Value("${serviceNow.number.of.keys.auditDelete:}")
    private Optional<Integer> sysAuditDeleteKeyBatchSize;

    @Autowired
    private ServiceNowConfig serviceNowConfig;

    public int getKeyBatchSize() {
        return sysAuditDeleteKeyBatchSize.orElse(keyBatchSize);
    }

    public int getRecordBatchSize() {
        // Precedence is the audit-delete override, then the performance override (only on the
        // PERFORMANCE API), then the general size. For example, with no override, the PERFORMANCE
        // API and a performance value of 500, the result is 500; any other API gives the general
        // size.
        return sysAuditDeleteRecordBatchSize.orElseGet(() -> serviceNowConfig.getApi() == ApiType.PERFORMANCE
                ? sysAuditDeletePerformanceRecordBatchSize.orElse(recordBatchSize)
                : recordBatchSize);
    }
}
