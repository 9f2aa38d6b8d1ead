/*
 * Collects runtime statistics and serves them three ways: as the stats dashboard, as a page of
 * per-minute request counts, and as a downloadable plain-text report. prepareModel reads snapshots
 * of the HTTP connection pool, the worker threads, session selection, each mirror database's
 * processing threads and connection pool, per-minute HTTP metrics, the cluster, the monitor and
 * heap info into a ModelMap. Values that belong to one mirror database go into lists, one entry
 * per wrapper in the order mirrorDatabases.forEach visits them. downloadStats fills a fresh model
 * the same way, then reads those lists back by index to build the report.
 */
package com.lordeTia.web;

import com.aspectworks.awf.messages.MessageContextHolder;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.metrics.utils.HumanReadableUtils;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.MirrorDbConfiguration;
import com.lordeTia.mirrordb.metrics.MirrorDaoMetrics;
import com.lordeTia.mirrordb.metrics.MirrorDaoMetricsProvider;
import com.lordeTia.mirrordb.monitoring.DbPoolMonitor;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.cluster.ClusterService;
import com.lordeTia.service.logs.SystemInfoProvider;
import com.lordeTia.service.mirror.replication.async.monitoring.ThreadsMonitor;
import com.lordeTia.service.sncPlugin.SncPluginMonitor;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.DateUtils;
import com.lordeTia.util.IOUtils;
import com.lordeTia.util.IntegerHolder;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.settings.SettingsController;
import com.lordeTia.ws.httpclient.ManagedNodeSelectingSessionsHttpContextFactoryBuilder;
import com.lordeTia.ws.httpclient.LordeTiaHttpClientConnectionManager;
import com.lordeTia.ws.httpclient.metrics.HttpClientMetrics;
import com.lordeTia.ws.httpclient.metrics.HttpMetricGroup;
import com.lordeTia.ws.httpclient.metrics.HttpMetrics;
import com.lordeTia.ws.httpclient.metrics.impl.PerMinuteMetrics;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.pool.PoolStats;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/settings/stats")
@Breadcrumb(url = "/settings/stats", key = "breadcrumb.stats", parent = SettingsController.class)
public class StatsController {

    public static final String DASHBOARD_VIEW_NAME = "stats";

    public static final String REQUEST_COUNTS_VIEW_NAME = "statsRequestCounts";

    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Autowired
    private LordeTiaHttpClientConnectionManager httpClientConnectionManager;

    /**
     * Supplies the worker thread pool figures and the threads text shown under "Worker Thread
     * Pool".
     */
    @Autowired
    private ThreadsMonitor mapThreadsMonitor;

    /**
     * The qualifier picks the bean named httpContextFactoryBuilder; its getCurrentState result is
     * reported as the session selection.
     */
    @Autowired
    @Qualifier("httpContextFactoryBuilder")
    private ManagedNodeSelectingSessionsHttpContextFactoryBuilder managedNodeSelectingSessionsHttpContextFactoryBuilder;

    @Autowired
    private PropertiesAccessor propertiesAccessor;

    @Autowired
    private HttpClientMetrics httpClientMetrics;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private SystemInfoProvider systemInfoProvider;

    @Autowired
    private SncPluginMonitor sncPluginMonitor;

    /**
     * Handles the bare /settings/stats path: fills the full stats model and renders the dashboard
     * view.
     */
    @RequestMapping
    public String showPageFailedSynchronizations(ModelMap model) {
        prepareModel(model);
        return DASHBOARD_VIEW_NAME;
    }

    /**
     * Chosen only when the request carries a minutesToShow parameter; Spring cannot bind a
     * non-numeric value to Integer.
     */
    @RequestMapping(params = "minutesToShow")
    public String showRequestCount(@RequestParam Integer minutesToShow, ModelMap model) {
        HttpMetrics allMetrics = httpClientMetrics.getAllMetrics();
        // Accepts 1 to 1440 minutes (24 hours); a request for 0, a negative number or 2000 gets a
        // warning and falls back to 1440.
        if (minutesToShow <= 0 || minutesToShow > 24 * 60) {
            MessageContextHolder.getMessageContext().addWarning("application.stats.requestCounts.invalidParam");
            minutesToShow = 24 * 60;
        }

        // Minutes are turned into milliseconds for formatting: 60 becomes 3,600,000 and the 1440
        // maximum becomes 86,400,000, which still fits in an int.
        MessageContextHolder.getMessageContext().addInfo("application.stats.requestCounts.showLastNRequests",
                DateUtils.formatDuration(minutesToShow * 1000 * 60));

        // The window ends at the current time and reaches back minutesToShow minutes.
        PerMinuteMetrics perMinutesMetrics = allMetrics.getSeveralLastMinutes(LocalDateTime.now(), minutesToShow);
        model.addAttribute("requestCounts", perMinutesMetrics.getRequestCounts().entrySet());
        return REQUEST_COUNTS_VIEW_NAME;
    }

    /**
     * Writes the report straight to the response as a text/plain attachment, so no view is
     * rendered.
     */
    @RequestMapping("/download")
    public void downloadStats(HttpServletResponse response) {
        // A private model filled by the same prepareModel lets the report reuse the keys the
        // dashboard reads.
        ModelMap model = new ModelMap();
        prepareModel(model);

        Date createdOn = new Date();

        StringBuilder sb = new StringBuilder();
        sb.append("LordeTia Stats\n");
        sb.append("----------------\n");
        sb.append("Created on: ").append(new SimpleDateFormat("MM/dd/yyyy HH:mm").format(createdOn)).append("\n");
        sb.append("LordeTia version: ").append(propertiesAccessor.getProperty("applicationVersion")).append("\n");
        sb.append("\n");
        sb.append("HTTP Connection Pool:\n");
        // Each value is formatted with %s, so a key with no entry prints as "null" instead of
        // failing.
        sb.append(String.format("Leased: %s, Pending: %s, Available: %s, Max: %s", model.get("httpConnectionPoolLeased"), model.get("httpConnectionPoolPending"), model.get("httpConnectionPoolAvailable"), model.get("httpConnectionPoolMax")))
                .append("\n");
        sb.append("\nWorker Thread Pool:\n");
        sb.append(String.format("Core size: %s, Max. size: %s, Current size: %s, In use: %s, Pending: %s", model.get("threadPoolCorePoolSize"), model.get("threadPoolMaxPoolSize"), model.get("threadPoolPoolSize"), model.get("threadPoolActiveCount"), model.get("threadPendingTasksCount")))
                .append("\n");
        sb.append("\n").append(model.get("threadsMonitor")).append("\n");
        sb.append("\nSession Selection:\n");
        sb.append(model.get("sessionSelection"));
        sb.append("\n");

        // These three lists are parallel: addSnResponseTimeToModel appends to all three at once,
        // so index i names a metric, gives its text and says whether it is a subsection.
        List<String> httpClientMetricsPerMinutePerTypeNames = (List<String>) model.get("httpClientMetricsPerMinutePerTypeNames");
        List<String> httpClientMetricsPerMinute = (List<String>) model.get("httpClientMetricsPerMinute");
        List<Boolean> httpClientMetricsSubsection = (List<Boolean>) model.get("httpClientMetricsSubsection");
        for (int i = 0; i < httpClientMetricsPerMinutePerTypeNames.size(); i++) {
            String margin = "";
            // Per-request-type entries are subsections and are indented by three spaces.
            if (httpClientMetricsSubsection.get(i)) {
                margin = "   ";
            }
            sb.append(margin).append(httpClientMetricsPerMinutePerTypeNames.get(i)).append("\n");
            // Newlines inside the value are replaced with newline plus margin, so every line of a
            // multi-line metric keeps the indent.
            sb.append(margin).append(httpClientMetricsPerMinute.get(i).replace("\n", "\n" + margin)).append("\n");
        }

        // A mutable holder serves as the loop counter because the lambda cannot reassign a local
        // int. Indexes only match if this forEach visits the wrappers in the same order as the
        // loops in prepareModel.
        IntegerHolder i = new IntegerHolder();
        mirrorDatabases.forEach(mirrorDatabaseWrapper -> {
            int idx = i.getValue();

            MirrorDbConfiguration mirrorDbConfiguration = mirrorDatabaseWrapper.getMirrorDbConfiguration();
            MirrorDaoMetricsProvider mirrorDaoMetricsProvider = mirrorDatabaseWrapper.metrics().mirrorDaoMetricsProvider();
            MirrorDaoMetrics mirrorDaoMetrics = mirrorDatabaseWrapper.metrics().mirrorDaoMetrics();
            // A null target name is replaced by a non-null string so the heading never shows
            // "null".
            String targetName = StringUtilsExtension.getNonNullString(getListValue(model, "targetName", idx));
            sb.append("\nData Processing Thread Pool (").append(targetName).append("):\n");
            sb.append(String.format("Core size: %s, Max. size: %s, Current size: %s, In use: %s, Pending: %s", getListValue(model, "dataProcessingThreadPoolCorePoolSize", idx), getListValue(model, "dataProcessingThreadPoolMaxPoolSize", idx), getListValue(model, "dataProcessingThreadPoolPoolSize", idx), getListValue(model, "dataProcessingThreadPoolActiveCount", idx), getListValue(model, "dataProcessingThreadPendingTasksCount", idx))).append("\n");
            sb.append("\n").append(getListValue(model, "dataProcessingThreadsMonitor", idx)).append("\n");

            // The connection pool section appears only for targets that use a database, though
            // prepareModel records pool figures for every target.
            if (mirrorDbConfiguration.usesDatabase()) {
                sb.append("Mirror DB Connection Pool (").append(targetName).append("):\n");
                sb.append(String.format("Pooled: %s, Idle: %s, Busy: %s, Pending: %s, Max. Size: %s", getListValue(model, "dbPoolMonitorPooledConnectionsCount", idx), getListValue(model, "dbPoolMonitorIdleConnectionsCount", idx), getListValue(model, "dbPoolMonitorBusyConnectionsCount", idx), getListValue(model, "dbPoolMonitorPendingConnectionsCount", idx), getListValue(model, "dbPoolMonitorMaxPoolSize", idx))).append("\n");
            }

            // DAO metrics are computed again here with the same window and name, not read from the
            // mirrorDbResponseTime lists in the model.
            MirrorDaoMetricsProvider.Data mirrorDaoMetricsData = mirrorDaoMetricsProvider.provide(mirrorDaoMetrics, HumanReadableUtils.MINUTES_TO_SHOW, targetName);
            sb.append("\n").append(mirrorDaoMetricsData.allMetricsAsText());

            // Incremented last, so the next wrapper reads the next index of each list.
            i.increment();
        });
        sb.append("LordeTia Cluster:\n");
        sb.append(model.get("haClusterNodes"));
        sb.append("\nLordeTia Monitor:\n");
        sb.append(model.get("lordeTiaMonitor"));
        sb.append("\n\nJVM:\n");
        sb.append(model.get("lordeTiaJvm"));

        // Line ends become CRLF before the byte count is taken, so the length header covers the
        // extra bytes: "a\nb" is 3 bytes but "a\r\nb" is 4.
        String content = sb.toString().replaceAll("\n", "\r\n");

        // The file name carries the creation time with dashes and an underscore in place of
        // slashes, spaces and colons, for example lordeTia-stats-2024-01-31_14-05.txt.
        response.setHeader("Content-Disposition", "attachment; filename=\"lordeTia-stats-" + new SimpleDateFormat("yyyy-MM-dd_HH-mm").format(createdOn) + ".txt\"");
        response.setHeader("Content-type", "text/plain");
        // length in bytes of the UTF-8 encoded content
        response.setHeader("Content-length", Integer.toString(content.getBytes(StandardCharsets.UTF_8).length));
        try {
            OutputStream os = response.getOutputStream();
            IOUtils.write(content, os, StandardCharsets.UTF_8);
            IOUtils.close(os);
        } catch (IOException e) {
            // Write failures reach the caller as LordeTiaException.
            throw new LordeTiaException("Failed to downloads stats.", e);
        }
    }

    /**
     * Fills the model shared by the dashboard and the download. Mirror database entries come from
     * two loops over mirrorDatabases, and each loop appends one entry per wrapper to each of its
     * keys.
     */
    private void prepareModel(ModelMap model) {
        // Aggregate lease, pending, available and max counts from the HTTP connection manager.
        PoolStats totalStats = httpClientConnectionManager.getTotalStats();
        model.addAttribute("httpConnectionPoolLeased", totalStats.getLeased());
        model.addAttribute("httpConnectionPoolAvailable", totalStats.getAvailable());
        model.addAttribute("httpConnectionPoolMax", totalStats.getMax());
        model.addAttribute("httpConnectionPoolPending", totalStats.getPending());

        model.addAttribute("threadPoolActiveCount", mapThreadsMonitor.getActiveCount());
        model.addAttribute("threadPoolPoolSize", mapThreadsMonitor.getPoolSize());
        model.addAttribute("threadPoolCorePoolSize", mapThreadsMonitor.getCorePoolSize());
        model.addAttribute("threadPoolMaxPoolSize", mapThreadsMonitor.getMaxPoolSize());
        model.addAttribute("threadPendingTasksCount", mapThreadsMonitor.getPendingTasksCount());
        model.addAttribute("threadsMonitor", mapThreadsMonitor.toString());

        model.addAttribute("sessionSelection", managedNodeSelectingSessionsHttpContextFactoryBuilder.getCurrentState());

        // Every key set in this loop gets exactly one entry per wrapper, so entry i of each list
        // describes the same target.
        mirrorDatabases.forEach(mirrorDatabaseWrapper -> {
            MirrorDatabaseWrapper.TaskExecution taskExecution = mirrorDatabaseWrapper.taskExecution();
            DbPoolMonitor mirrorDbPoolMonitor = taskExecution.poolMonitor();
            ThreadsMonitor dataProcessingThreadsMonitor = taskExecution.threadsMonitor();
            MirrorDbConfiguration mirrorDbConfiguration = mirrorDatabaseWrapper.getMirrorDbConfiguration();

            // The alias serves as the target name; the database id goes under its own key,
            // mirrorDbIds.
            String targetName = mirrorDatabaseWrapper.info().alias();

            addListValue(model, "dataProcessingThreadPoolActiveCount", dataProcessingThreadsMonitor.getActiveCount());
            addListValue(model, "dataProcessingThreadPoolPoolSize", dataProcessingThreadsMonitor.getPoolSize());
            addListValue(model, "dataProcessingThreadPoolCorePoolSize", dataProcessingThreadsMonitor.getCorePoolSize());
            addListValue(model, "dataProcessingThreadPoolMaxPoolSize", dataProcessingThreadsMonitor.getMaxPoolSize());
            addListValue(model, "dataProcessingThreadPendingTasksCount", dataProcessingThreadsMonitor.getPendingTasksCount());
            addListValue(model, "dataProcessingThreadsMonitor", dataProcessingThreadsMonitor.toString());
            addListValue(model, "mirrorDbIds", mirrorDatabaseWrapper.info().id());
            // targetIsDatabase and targetType come from the same DatabaseType check: a database
            // type gives true and "Mirror DB", anything else gives false and "Cloud Storage".
            addListValue(model, "targetIsDatabase", DatabaseType.isDatabase(mirrorDbConfiguration.getMirrorDbType()));
            addListValue(model, "targetType", DatabaseType.isDatabase(mirrorDbConfiguration.getMirrorDbType()) ? "Mirror DB" : "Cloud Storage");
            addListValue(model, "targetName", targetName);

            addListValue(model, "dbPoolMonitorPooledConnectionsCount", mirrorDbPoolMonitor.getPooledConnectionsCount());
            addListValue(model, "dbPoolMonitorIdleConnectionsCount", mirrorDbPoolMonitor.getIdleConnectionsCount());
            addListValue(model, "dbPoolMonitorBusyConnectionsCount", mirrorDbPoolMonitor.getBusyConnectionsCount());
            addListValue(model, "dbPoolMonitorPendingConnectionsCount", mirrorDbPoolMonitor.getPendingConnectionsCount());
            addListValue(model, "dbPoolMonitorMaxPoolSize", mirrorDbPoolMonitor.getMaxPoolSize());
        });

        HttpMetrics allMetrics = httpClientMetrics.getAllMetrics();
        // The metric blocks cover the HumanReadableUtils.MINUTES_TO_SHOW window ending now.
        PerMinuteMetrics perMinutesMetrics = allMetrics.getSeveralLastMinutes(LocalDateTime.now(), HumanReadableUtils.MINUTES_TO_SHOW);
        List<String> httpClientMetricsPerMinutePerTypeNames = new LinkedList<>();
        List<String> httpClientMetricsPerMinute = new LinkedList<>();
        List<Boolean> httpClientMetricsSubsection = new LinkedList<>();
        // The empty lists are stored in the model first because addRequestOperationMetrics gets
        // them back by key, and later appends change the same list objects the model holds.
        model.addAttribute("httpClientMetricsPerMinutePerTypeNames", httpClientMetricsPerMinutePerTypeNames);
        model.addAttribute("httpClientMetricsPerMinute", httpClientMetricsPerMinute);
        model.addAttribute("httpClientMetricsSubsection", httpClientMetricsSubsection);

        Set<String> allGroups = perMinutesMetrics.getAllGroups();
        // Entries come in a set order: one overall entry, then a subsection for each request type,
        // then for each node ID a node entry followed by that node's request-type subsections.
        addSnResponseTimeToModel(httpClientMetricsPerMinutePerTypeNames, httpClientMetricsPerMinute, httpClientMetricsSubsection, false, "ServiceNow Response Time", perMinutesMetrics.humanReadable(allGroups, true));
        addRequestOperationMetrics(perMinutesMetrics, model, allGroups);
        Map<String, Set<String>> groupedByNodeIdGroups = HttpMetricGroup.groupByNodeId(allGroups);
        for (String nodeId: groupedByNodeIdGroups.keySet()) {
            addSnResponseTimeToModel(httpClientMetricsPerMinutePerTypeNames, httpClientMetricsPerMinute, httpClientMetricsSubsection, false, "ServiceNow Response Time: NodeId_" + nodeId, perMinutesMetrics.humanReadable(groupedByNodeIdGroups.get(nodeId), true));
            addRequestOperationMetrics(perMinutesMetrics, model, groupedByNodeIdGroups.get(nodeId));
        }

        model.addAttribute("haClusterNodes", clusterService.getNodes());
        model.addAttribute("lordeTiaMonitor", sncPluginMonitor.getInfo());
        model.addAttribute("lordeTiaJvm", systemInfoProvider.gatherHeapInfo());

        // A separate pass adds each target's overall and per-group DAO response times, one entry
        // per wrapper.
        mirrorDatabases.forEach(mirrorDatabaseWrapper -> {
            MirrorDaoMetricsProvider mirrorDaoMetricsProvider = mirrorDatabaseWrapper.metrics().mirrorDaoMetricsProvider();
            MirrorDaoMetrics mirrorDaoMetrics = mirrorDatabaseWrapper.metrics().mirrorDaoMetrics();
            String targetName = mirrorDatabaseWrapper.info().alias();

            MirrorDaoMetricsProvider.Data mirrorDaoMetricsData = mirrorDaoMetricsProvider.provide(mirrorDaoMetrics, HumanReadableUtils.MINUTES_TO_SHOW, targetName);
            addListValue(model, "mirrorDbResponseTime", mirrorDaoMetricsData.getAllGroupsMetrics());
            addListValue(model, "mirrorDbResponseTimePerGroup", mirrorDaoMetricsData.getImportantPerGroup());
        });
    }

    /**
     * Creates the list on the first value for a key, then appends, so repeated calls build up one
     * entry per call in call order.
     */
    private void addListValue(ModelMap model, String key, Object value) {
        model.computeIfAbsent(key, it -> new ArrayList<>());
        ((List) model.getAttribute(key)).add(value);
    }

    /**
     * A missing key gets an empty list, so asking for any index there throws
     * IndexOutOfBoundsException instead of a null-pointer error.
     */
    private Object getListValue(ModelMap model, String key, int i) {
        model.computeIfAbsent(key, it -> new ArrayList<>());
        return ((List) model.get(key)).get(i);
    }

    /**
     * Groups the given metric groups by request type and adds one subsection per type that has
     * data. Looping over HttpMetricGroup.ALL, not over the map, keeps the types in that constant's
     * order.
     */
    private void addRequestOperationMetrics(PerMinuteMetrics perMinutesMetrics, ModelMap model, Set<String> allGroups) {
        List<String> httpClientMetricsPerMinutePerTypeNames = (List<String>) model.get("httpClientMetricsPerMinutePerTypeNames");
        List<String> httpClientMetricsPerMinute = (List<String>) model.get("httpClientMetricsPerMinute");
        List<Boolean> httpClientMetricsSubsection = (List<Boolean>) model.get("httpClientMetricsSubsection");

        Map<String, Set<String>> groupedByRequestTypeGroups = HttpMetricGroup.groupByRequestType(allGroups);
        for (String group: HttpMetricGroup.ALL) {
            if (groupedByRequestTypeGroups.containsKey(group)) {
                addSnResponseTimeToModel(httpClientMetricsPerMinutePerTypeNames, httpClientMetricsPerMinute, httpClientMetricsSubsection, true, "ServiceNow Response Time: " + group, perMinutesMetrics.humanReadable(groupedByRequestTypeGroups.get(group)));
            }
        }
    }

    /**
     * Appends one entry to each of the three parallel lists, keeping their indexes aligned.
     */
    private void addSnResponseTimeToModel(List<String> httpClientMetricsPerMinutePerTypeNames, List<String> httpClientMetricsPerMinute, List<Boolean> httpClientMetricsSubsection, Boolean subsection, String metricName, String metricValue) {
        httpClientMetricsPerMinutePerTypeNames.add(metricName);
        httpClientMetricsPerMinute.add(metricValue);
        httpClientMetricsSubsection.add(subsection);
    }
}
