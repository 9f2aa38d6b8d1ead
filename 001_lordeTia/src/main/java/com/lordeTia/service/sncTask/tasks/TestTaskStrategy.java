/*
 * Round-trip check against the integration pool. It writes an inbound FINISHED record that carries
 * the incoming task's message, then reads that record back by the sys_id returned from the insert.
 * If the read returns nothing, it throws an error. Because support always returns false, the
 * executor's name lookup never selects this strategy, so it only runs through a direct call.
 * setSncService lets such a caller supply the service.
 */
package com.lordeTia.service.sncTask.tasks;

import com.lordeTia.dto.IntegrationPoolDto;
import com.lordeTia.dto.IntegrationPoolState;
import com.lordeTia.dto.IntegrationPoolType;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.sncPlugin.IntegrationPool;
import com.lordeTia.ws.SncService;
import com.lordeTia.ws.requests.SncEncodedQuery;

import jakarta.annotation.Resource;

import java.util.Map;

public class TestTaskStrategy extends AbstractTaskStrategy {
    public static final String TASK_NAME = "Test";

    @Resource
    private Map<String, String> snowWSObjectsNames;

    public static final String INTEGRATION_POOL_TABLE_KEY = "integrationPool";


    @Override
    public void execute(IntegrationPoolDto integrationPoolDto) {
        logger.info("Starting processing task with name: {}.", TASK_NAME);
        final IntegrationPoolDto outputIntegrationPoolDto = new IntegrationPoolDto();
        outputIntegrationPoolDto.setIntegratedSystem(agentPrefix + agentName);
        outputIntegrationPoolDto.setName(TASK_NAME);
        outputIntegrationPoolDto.setDirection(IntegrationPoolType.IN);
        // Unlike the base-class reply, this record is written as FINISHED with no predecessor, so
        // it is not linked to the incoming task.
        outputIntegrationPoolDto.setState(IntegrationPoolState.FINISHED);
        // The incoming message is copied unchanged, with no server information added.
        outputIntegrationPoolDto.setMessage(integrationPoolDto.getMessage());

        final Map<String, Object> dataToInsert = outputIntegrationPoolDto.asMap();
        final String sysId = sncService.insertToIntegrationPool(dataToInsert);

        final String poolName = snowWSObjectsNames.get(INTEGRATION_POOL_TABLE_KEY);
        final SncEncodedQuery query = new SncEncodedQuery("sys_id=" + sysId);
        // A page size of 1 is enough because the query targets a single sys_id.
        final SncService.GetRecords getRecords = SncService.GetRecords.rawRecordsWithAllColumns(poolName, query, 1);
        // Column descriptors come from IntegrationPool.COLUMNS, each built with the name twice,
        // type "string" and 255.
        final MirrorColumns mirrorColumns = MirrorColumns.fromList(
                IntegrationPool
                        .COLUMNS
                        .stream()
                        .map(it -> new MirrorColumn(it, it, "string", 255))
                        .toList()
        );
        final RecordList records = sncService.getRecords(getRecords, mirrorColumns);
        // Only the presence of a row is checked; its column values are not compared with what was
        // inserted.
        if (records.isEmpty()) {
            throw new LordeTiaException("Failed to read a record with sys_id=" + sysId + " from integration pool.");
        }
        logger.info("Processing of task with name: {} finished.", TASK_NAME);
    }

    @Override
    public boolean support(String taskName) {
        // Always false, so SncTaskExecutorImpl never dispatches a task here.
        return false;
    }

    /**
     * Replaces the inherited protected sncService field with the given service.
     */
    public void setSncService(SncService sncService) {
        this.sncService = sncService;
    }
}
