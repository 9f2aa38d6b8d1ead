/*
 * Shared base for the task strategies. It answers an incoming pool task by inserting a new inbound
 * record that describes this server. execute(dto, name) builds that reply and links it to the task
 * through its sys_id. The reply's JSON message comes from getInformationAboutServer, which gathers
 * servlet, Spring, JVM and mirror database details. Subclasses choose the task name and decide
 * what they support.
 */
package com.lordeTia.service.sncTask.tasks;

import com.lordeTia.dto.IntegrationPoolDto;
import com.lordeTia.dto.IntegrationPoolState;
import com.lordeTia.dto.IntegrationPoolType;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.sncPlugin.LordeTiaMonitor;
import com.lordeTia.util.JsonConverter;
import com.lordeTia.util.SncDateHelper;
import com.lordeTia.util.context.BaseUrlProvider;
import com.lordeTia.ws.SncService;

import jakarta.servlet.ServletContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.util.Assert;

public abstract class AbstractTaskStrategy implements TaskStrategy {

    protected final Logger logger = LordeTiaMonitor.getLogger();

    @Autowired
    protected SncService sncService;

    @Value("${serviceNow.task.agent.prefix}")
    protected String agentPrefix;

    @Value("${config.db.type}")
    protected String configurationDbType;

    @Value("${serviceNow.task.agent.name}")
    protected String agentName;

    @Autowired
    protected SncDateHelper sncDateHelper;

    @Autowired
    protected BaseUrlProvider baseUrlProvider;

    @Autowired
    protected ApplicationContext applicationContext;

    @Autowired
    protected ServletContext servletContext;

    @Autowired
    protected JsonConverter jsonConverter;

    @Autowired
    protected MirrorDatabases mirrorDatabases;


    protected void execute(final IntegrationPoolDto integrationPoolDto, final String name) {
        // A null task fails here with IllegalArgumentException. The incoming record itself is not
        // modified by this method; only a new record is inserted.
        Assert.notNull(integrationPoolDto, "IntegrationPoolDto can not be null.");
        logger.info("Starting to process a task named '{}', sys_id='{}'.", name, integrationPoolDto.getSysId());

        final IntegrationPoolDto outputIntegrationPoolDto = new IntegrationPoolDto();
        // Marks the reply as coming from this agent, using the same prefix-plus-name value that
        // getTasks queries for.
        outputIntegrationPoolDto.setIntegratedSystem(agentPrefix + agentName);
        outputIntegrationPoolDto.setName(name);
        outputIntegrationPoolDto.setDirection(IntegrationPoolType.IN);
        outputIntegrationPoolDto.setState(IntegrationPoolState.NEW);
        // Sets the reply's predecessor to the incoming task's sys_id, which links the two records.
        outputIntegrationPoolDto.setPredecessor(integrationPoolDto.getSysId());
        // Serialises the server-information map to JSON and stores it as the reply's message.
        outputIntegrationPoolDto.setMessage(jsonConverter.convertToJson(getInformationAboutServer()));

        final Map<String, Object> dataToInsert = outputIntegrationPoolDto.asMap();
        // The sys_id returned by the insert is not used here.
        sncService.insertToIntegrationPool(dataToInsert);
        logger.info("Finished processing a task named '{}', sys_id='{}'.", name, integrationPoolDto.getSysId());
    }

    protected Map<String, String> getInformationAboutServer() {
        final Map<String, String> data = new HashMap<>();
        // ServletContext.getInitParameter returns null when applicationVersion is not configured,
        // so the value may be null.
        data.put("lordetia_version", servletContext.getInitParameter("applicationVersion"));
        data.put("url", baseUrlProvider.getValue());
        // Profiles joined with ", ", for example profiles "a" and "b" become "a, b"; no active
        // profiles gives an empty string.
        data.put("active_profiles", StringUtils.join(applicationContext.getEnvironment().getActiveProfiles(), ", "));
        data.put("config_db_type", configurationDbType);
        data.put("mirror_db_type", getMirrorDbTypes());
        data.put("jre_version", SystemUtils.JAVA_VERSION);
        data.put("os_name", SystemUtils.OS_NAME);
        // The context startup time in milliseconds is wrapped in java.sql.Date and then formatted
        // by sncDateHelper.
        data.put("startup_time", sncDateHelper.formatDate(new java.sql.Date(applicationContext.getStartupDate())));

        return data;
    }

    /**
     * Collects one type code per mirror database, in iteration order. For example, two databases
     * with codes X and Y give "X, Y", and no databases give "".
     */
    private String getMirrorDbTypes() {
        final List<String> mirrorDbTypes = new ArrayList<>();
        mirrorDatabases.forEach(databaseWrapper ->
                mirrorDbTypes.add(databaseWrapper.getMirrorDatabaseService().getDatabaseType().getCode()));

        return StringUtils.join(mirrorDbTypes, ", ");
    }
}
