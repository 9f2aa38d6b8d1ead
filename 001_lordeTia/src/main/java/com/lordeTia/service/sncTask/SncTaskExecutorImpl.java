/*
 * Loads outbound records in state NEW from the ServiceNow integration pool table that are
 * addressed to this agent, and hands each one to the first strategy bean that accepts its name.
 * getTasks builds an encoded query and fetches rows in pages of pageSize through SncService. It
 * then maps each row's columns onto an IntegrationPoolDto through the static propertyMapping
 * table. executeTasks walks the resulting list in order on the caller's thread. A task with no
 * matching strategy is only logged.
 */
package com.lordeTia.service.sncTask;

import com.google.common.collect.ImmutableList;
import com.lordeTia.dto.IntegrationPoolDto;
import com.lordeTia.dto.IntegrationPoolState;
import com.lordeTia.dto.IntegrationPoolType;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.service.sncPlugin.LordeTiaMonitor;
import com.lordeTia.service.sncTask.tasks.TaskStrategy;
import com.lordeTia.util.ObjectMapHelper;
import com.lordeTia.ws.SncService;
import com.lordeTia.ws.requests.SncEncodedQuery;
import com.lordeTia.ws.unmarshaller.data.MappingAttribute;

import jakarta.annotation.Resource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service("sncTaskExecutor")
public class SncTaskExecutorImpl implements SncTaskExecutor {

    private static final Logger logger = LordeTiaMonitor.getLogger();
    /**
     * Maps ServiceNow column names to IntegrationPoolDto property names. It is filled once in the
     * static block below and only read afterwards. The direction and state entries also carry
     * their enum class, so those columns become IntegrationPoolType and IntegrationPoolState
     * values.
     */
    private static final Map<String, MappingAttribute> propertyMapping = new HashMap<>();

    @Autowired
    private List<TaskStrategy> strategies;

    @Autowired
    private SncService sncService;

    @Autowired
    private ObjectMapHelper mapper;

    @Value("${serviceNow.task.agent.prefix}")
    private String agentPrefix;

    @Value("${serviceNow.task.agent.name}")
    private String agentName;

    /**
     * Rows fetched per batch; 250 when the property is absent.
     */
    @Value("${serviceNow.number.of.records:250}")
    private int pageSize;

    @Resource
    private Map<String, String> snowWSObjectsNames;

    public static final String INTEGRATION_POOL_TABLE_KEY = "integrationPool";

    /**
     * Column descriptors for the batched read, one per IntegrationPoolDto column name, each built
     * with the name for both name arguments, type "string" and 100.
     */
    private final MirrorColumns intergratedPoolMirrorColumns =
            MirrorColumns.fromList(
                    IntegrationPoolDto.columnNames()
                            .stream()
                            .map(it -> new MirrorColumn(it, it, "string", 100))
                            .toList()
            );

    static {
        propertyMapping.put("integrated_system", new MappingAttribute("integratedSystem"));
        propertyMapping.put("error_message", new MappingAttribute("errorMessage"));
        propertyMapping.put("description", new MappingAttribute("description"));
        propertyMapping.put("message", new MappingAttribute("message"));
        propertyMapping.put("predecessor", new MappingAttribute("predecessor"));
        propertyMapping.put("direction", new MappingAttribute("direction", IntegrationPoolType.class));
        propertyMapping.put("state", new MappingAttribute("state", IntegrationPoolState.class));
        propertyMapping.put("sys_id", new MappingAttribute("sysId"));
        propertyMapping.put("name", new MappingAttribute("name"));
    }


    @Override
    public void executeTasks() {
        // Tasks run one after another; an exception from a strategy is not caught here, so it ends
        // the loop and the remaining tasks wait for a later run.
        for (IntegrationPoolDto task : getTasks()) {
            executeStrategy(task);
        }
    }

    public ImmutableList<IntegrationPoolDto> getTasks() {
        logger.info("Getting tasks from integration pool.");
        final SncEncodedQuery query = new SncEncodedQuery();
        // With prefix "A_" and name "srv1", this condition is integrated_system=A_srv1.
        query.append("integrated_system=")
                .append(agentPrefix)
                .append(agentName);
        // Also accepts records whose integrated_system is the prefix followed by "*", for tasks
        // not tied to a single agent name.
        query.orAppend("integrated_system=")
                .append(agentPrefix)
                .append("*");
        query.andAppend("direction=")
                .append(IntegrationPoolType.OUT.getCode());
        query.andAppend("state=")
                .append(IntegrationPoolState.NEW.getCode());
        // Skips tasks whose message contains "exclude_server=" followed by this agent's full name;
        // the OR that follows keeps records with an empty message.
        query.andAppend("messageNOT LIKE")
                .append("exclude_server=")
                .append(agentPrefix)
                .append(agentName);
        query.orAppend("messageISEMPTY");

        final SncService.GetRecords request = SncService.GetRecords.rawRecordsWithAllColumns(snowWSObjectsNames.get(INTEGRATION_POOL_TABLE_KEY), query, pageSize);
        // Batched read: rows are retrieved in pages of pageSize until the result is complete.
        final RecordList rawRecords = sncService.getRecordsUsingBatching(request, intergratedPoolMirrorColumns);
        final ImmutableList<IntegrationPoolDto> records = rawRecords
                .stream()
                .map(this::covertToDto)
                .collect(ImmutableList.toImmutableList());
        logger.info("Number of tasks loaded from integration pool: {}.", records.size());

        return records;
    }

    private IntegrationPoolDto covertToDto(final RecordRow record) {
        final IntegrationPoolDto dto = new IntegrationPoolDto();
        // Every column value is cast to String, so a non-String value throws ClassCastException
        // and aborts the whole getTasks call.
        record.withEachColumn((columnName, value) -> mapper.populateValueByMapping(dto, columnName, (String) value, propertyMapping));

        return dto;
    }


    private void executeStrategy(final IntegrationPoolDto integrationPoolDto) {
        final String taskName = integrationPoolDto.getName();
        logger.debug("Trying to find strategy for task with name '{}'.", taskName);
        // The first strategy whose support returns true wins, and the return stops the search.
        // DiscoverServerTaskStrategy and HeartBeatTaskStrategy throw IllegalArgumentException for
        // a null or blank name, and that exception ends executeTasks.
        for (TaskStrategy strategy : strategies) {
            if (strategy.support(taskName)) {
                logger.debug("Strategy for task name '{}' found.", taskName);
                strategy.execute(integrationPoolDto);
                return;
            }
        }

        // The unmatched task is left as it is; nothing is written back to the pool.
        logger.warn("Strategy for '{}' tasks not found.", taskName);
    }
}
