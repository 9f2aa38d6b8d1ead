/*
 * Builds a diagnostic report of the running installation as labelled text lines wrapped in a
 * SystemInfo. The private three-argument gather does the work, and the two public overloads only
 * decide whether mirror databases are listed and whether one of them gets full detail. The helpers
 * are called in a fixed order, so lines come out as version, URL, license, ServiceNow, config DB,
 * mirror DBs, OS, Java, heap, then host, scheduler, cluster and disk details. Several helpers
 * catch exceptions and return placeholder text, so one failing lookup usually still leaves a full
 * report. The wizardFinished flag gates the license and mirror database output.
 */
package com.lordeTia.service.logs;

import com.lordeTia.dao.ConfigDbJdbcDao;
import com.lordeTia.database.DatabaseDriver;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.licenseManager.api.LicenseType;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.MirrorDbConfiguration;
import com.lordeTia.mirrordb.config.MirrorDbInfo;
import com.lordeTia.service.cluster.ClusterNodeIdHolder;
import com.lordeTia.service.cluster.ClusterNodes;
import com.lordeTia.service.cluster.ClusterService;
import com.lordeTia.service.license.LicenseService;
import com.lordeTia.system.installation.Installation;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.util.context.BaseUrlProvider;
import com.lordeTia.util.context.ServiceNowUrlProvider;
import com.lordeTia.ws.httpclient.AuthType;
import com.lordeTia.ws.impl.ApiType;

import jakarta.servlet.ServletContext;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.quartz.Scheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.stereotype.Component;

@Component
public class LordeTiaSystemInfoProvider implements SystemInfoProvider {
    private final Logger logger = LoggerFactory.getLogger(getClass());


    /**
     * Name of the servlet context init parameter whose value is reported as the application
     * version.
     */
    public static final String APPLICATION_VERSION_KEY = "applicationVersion";

    /**
     * Shown in place of the license and the mirror database details while wizardFinished is false.
     */
    private static final String NOT_YET_AVAILABLE_MESSAGE = "Not available yet - LordeTia Wizard has not been configured.";

    @Autowired
    private ServletContext servletContext;

    @Autowired
    private ServiceNowUrlProvider serviceNowUrlProvider;

    @Autowired
    private BaseUrlProvider baseUrlProvider;

    @Value("${serviceNow.api.type}")
    private String apiType;

    /**
     * Empty by default, and getAuthType reports an empty or unrecognised value as the BASIC auth
     * type.
     */
    @Value("${serviceNow.authType:}")
    private String authType;

    /**
     * Empty by default, and then printed as an empty user name in the ServiceNow line.
     */
    @Value("${serviceNow.username:}")
    private String serviceNowUsername;

    @Value("${config.db.type}")
    private String configDbType;

    @Autowired
    @Qualifier("configDbDriver")
    private DatabaseDriver configDbDriver;

    /**
     * When false, formatLicenseType and getMirrorDbInfo both return NOT_YET_AVAILABLE_MESSAGE
     * instead of real data.
     */
    @Value("${wizard.finished}")
    private boolean wizardFinished;

    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Autowired
    private ConfigDbJdbcDao cfgJdbcDao;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private LicenseService licenseService;

    @Autowired
    @Qualifier("SynchronizationScheduler")
    private Scheduler scheduler;


    @Override
    public SystemInfo gather(boolean includeMirrorDb, boolean includeJvm) {
        // A null mirror database id means every listed mirror database gets full detail.
        return gather(includeMirrorDb, null, includeJvm);
    }

    @Override
    public SystemInfo gather(Long mirrorDbId, boolean includeJvm) {
        // Mirror databases are always listed here, but only the one matching mirrorDbId gets
        // server, driver and option details; the others show only type and basic info.
        return gather(true, mirrorDbId, includeJvm);
    }

    private SystemInfo gather(boolean includeMirrorDb, Long currentMirrorDbId, boolean includeJvm) {
        List<String> info = new LinkedList<>();
        info.add("LordeTia version: " + servletContext.getInitParameter(APPLICATION_VERSION_KEY));
        info.add("LordeTia URL: " + getBaseUrl());
        info.add("License: " + getLicense());
        // The auth part is added only when the API type parses as REST, giving for example "[user,
        // REST, auth: <name>]"; otherwise only the user and the upper-cased API type appear.
        info.add("ServiceNow url: " + serviceNowUrlProvider.getValue() + " [" + serviceNowUsername + ", " + apiType.toUpperCase() + ((isRestApi()) ? ", auth: " + getAuthType() : "") + "]");
        info.add("Config DB type: " + configDbType + ", server info: " + getConfigDbMetadata() + ", Driver: " + configDbDriver.getDriverInfo());

        if (includeMirrorDb) {
            mirrorDatabases.forEach(db -> {
                MirrorDbConfiguration config = db.getMirrorDbConfiguration();
                DatabaseType mirrorDbType = config.getMirrorDbType();

                // Each option is reported only when the database type supports it, and an empty
                // Optional makes getMirrorDbInfo leave that fragment out. quoteIdentifiers is
                // wrapped here, while useUnicode already comes from the configuration as an
                // Optional.
                Optional<Boolean> quoteIdentifiers = mirrorDbType.supportsQuoteIdentifiers() ? Optional.of(config.quoteIdentifiers()) : Optional.empty();
                Optional<Boolean> useUnicode = mirrorDbType.supportsUseUnicode() ? config.getUseUnicode() : Optional.empty();

                info.add("Mirror DB type: " + getMirrorDbInfo(db.info(), quoteIdentifiers, useUnicode, currentMirrorDbId));
            });
        }

        info.add("OS: " + getOperatingSystem());

        String javaVersion = System.getProperty("java.version");
        info.add("Java version: " + javaVersion + " " + System.getProperty("sun.arch.data.model") + "bit");

        if (includeJvm) {
            info.add(gatherHeapInfo());

        }
        info.add("Computer name: " + getComputerName());
        String schedulerInstanceId;
        // A scheduler failure is logged at info level and replaced by a placeholder, so the rest
        // of the report is still built.
        try {
            schedulerInstanceId = scheduler.getSchedulerInstanceId();
        }catch (Exception e) {
            logger.info("Failed to load scheduler instance id.", e);
            schedulerInstanceId = "failed to load";
        }
        info.add("Scheduler instance id: " + schedulerInstanceId);
        info.add("Cluster id: " + getClusterId());
        info.add("Installation name: " + getInstallationName());
        info.add("Disk free space: " + getDiskFreeSize());
        info.add("Cluster Nodes: "+getClusterNodes());
        return new SystemInfo(info);
    }

    /**
     * Any failure to parse the configured type counts as not REST, so the auth part is simply left
     * out.
     */
    private boolean isRestApi() {
        try {
            return apiType != null && ApiType.fromString(apiType) == ApiType.REST;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Enum.valueOf throws for an empty or unknown name, and the property defaults to empty, so
     * such values fall back to BASIC rather than failing the report.
     */
    private String getAuthType() {
        AuthType authTypeEnum;
        try {
            authTypeEnum = AuthType.valueOf(authType);
        } catch (Exception e) {
            authTypeEnum = AuthType.BASIC;
        }

        return authTypeEnum.getHumanReadableName();
    }

    @Override
    public String getOperatingSystem() {
        return System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch");
    }

    @Override
    public String gatherHeapInfo() {
        // All three are Runtime byte counts formatted with SI units: current is the heap the JVM
        // holds now, max is the limit it may grow to, and free is the unused part of current.
        return String.format("Heap: current=%s, max=%s, free=%s", formatSize(Runtime.getRuntime().totalMemory(), true), formatSize(Runtime.getRuntime().maxMemory(), true), formatSize(Runtime.getRuntime().freeMemory(), true));
    }

    @Override
    public String getLicense() {
        // getLicenseType runs before formatLicenseType checks the wizard flag, so a license reload
        // can happen even when the result is the not-available message.
        return formatLicenseType(getLicenseType());
    }

    @Override
    public String getClusterId() {
        return ClusterNodeIdHolder.CLUSTER_NODE_ID;
    }

    @Override
    public String getInstallationName() {
        return Installation.getName();
    }

    /**
     * A failure is logged and reported as "not found" instead of aborting gather.
     */
    private String getBaseUrl() {
        try {
            return baseUrlProvider.getValue();
        } catch (Exception e) {
            logger.info("Failed to gather base URL.", e);
            return "not found";
        }
    }

    /**
     * This lookup is not wrapped in a try block, so a failure here propagates out of gather.
     */
    private String getMirrorDbType(Long mirrorDbId) {
        return this.mirrorDatabases.findByMirrorDbId(mirrorDbId).getMirrorDatabaseService().getDatabaseType().getCode();
    }

    /**
     * The text always starts with the type and the MirrorDbInfo text. Server info, driver and the
     * optional flags are added only when no id was requested or this entry's id matches it.
     * Example: with id 2 requested, database 1 yields just "type, info", while database 2 gets the
     * full line.
     */
    private String getMirrorDbInfo(MirrorDbInfo mirrorDbInfo, Optional<Boolean> quoteIdentifiers, Optional<Boolean> useUnicode, Long currentMirrorDbId) {
        if (!wizardFinished) {
            return NOT_YET_AVAILABLE_MESSAGE;
        }

        String info = getMirrorDbType(mirrorDbInfo.id()) + ", " + mirrorDbInfo;
        if (currentMirrorDbId == null || mirrorDbInfo.id().equals(currentMirrorDbId)) {
            info += ", server info: " + getMirrorDbServerInfo(mirrorDbInfo.id()) + ", driver: " + getMirrorDbDriverInfo(mirrorDbInfo.id());
            info += quoteIdentifiers.map(quote -> ", quote identifiers: " + (quote ? "enabled" : "disabled")).orElse("");
            info += useUnicode.map(unicode -> ", use unicode: " + (unicode ? "enabled" : "disabled")).orElse("");
        }

        return info;
    }

    private String getMirrorDbServerInfo(Long mirrorDbId) {
        try {
            return this.mirrorDatabases.findByMirrorDbId(mirrorDbId).getMirrorDatabaseService().getServerInfo();
        } catch (Exception e) {
            logger.warn("Failed to gather server info.", e);
            return "Failed to gather server info.";
        }
    }

    private String getMirrorDbDriverInfo(Long mirrorDbId) {
        try {
            return this.mirrorDatabases.findByMirrorDbId(mirrorDbId).getMirrorDbConfiguration().getDatabaseDriver().getDriverInfo();
        } catch (Exception e) {
            logger.warn("Failed to gather mirror DB driver info.", e);
            return "unknown";
        }
    }

    private String getConfigDbMetadata() {
        try {
            return cfgJdbcDao.getMetadata();
        } catch (Exception e) {
            logger.warn("Failed to gather metadata.", e);
            return "Failed to gather metadata.";
        }
    }

    /**
     * If no license is active, the license is reloaded once and read again; a result that is still
     * null is shown as "none".
     */
    private LicenseType getLicenseType() {
        LicenseType licenseType = this.licenseService.getActiveLicenseType();
        if (licenseType == null) {
            this.licenseService.reloadLicense();
            licenseType = this.licenseService.getActiveLicenseType();
        }

        return licenseType;
    }

    private String formatLicenseType(LicenseType licenseType) {
        if (!wizardFinished) {
            return NOT_YET_AVAILABLE_MESSAGE;
        }

        if (licenseType == null) {
            return "none";
        }

        return StringUtilsExtension.capitalize(licenseType.name().toLowerCase());
    }

    /**
     * COMPUTERNAME is checked before HOSTNAME, so the former wins when both are set; with neither
     * set the result is "Unknown Computer".
     */
    private String getComputerName() {
        Map<String, String> env = System.getenv();
        if (env.containsKey("COMPUTERNAME")) {
            return env.get("COMPUTERNAME");
        } else if (env.containsKey("HOSTNAME")) {
            return env.get("HOSTNAME");
        } else {
            return "Unknown Computer";
        }
    }

    /**
     * The logarithm ratio picks the largest unit power not above v, and the value is printed with
     * one decimal place. With si true, v = 1,500,000 gives unit 1000, exp = floor(2.06) = 2,
     * prefix "M" and "1.5 MB". With si false, v = 2048 gives exp 1, prefix "Ki" and "2.0 KiB".
     * Values below the unit, zero included, print as plain bytes, which also avoids log(0). The
     * decimal separator follows the default locale.
     */
    public static String formatSize(long v, boolean si) {
        int unit = si ? 1000 : 1024;
        if (v < unit) return v + " B";
        int exp = (int) (Math.log(v) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", v / Math.pow(unit, exp), pre);
    }

    public String getDiskFreeSize() {
        try {
            // The data directory comes from a system property and is resolved through Spring's
            // DefaultResourceLoader, so it may be a resource location. getFile throws when that
            // location does not map to a file, and any exception here is reported as "unknown
            // (message)".
            String dataDir = System.getProperty("lordeTia.dataDir");
            File dataDirFile = new DefaultResourceLoader().getResource(dataDir).getFile();
            if (!dataDirFile.exists()) {
                return "unknown";
            } else {
                // Usable space of the partition that holds the data directory, shown in SI units.
                return formatSize(dataDirFile.getUsableSpace(), true);
            }
        } catch (Exception e) {
            logger.debug("Failed to figure out free space: {}", e.getMessage(), e);
            return String.format("unknown (%s)", e.getMessage());
        }
    }

    public String getClusterNodes() {
        try {
            ClusterNodes nodes = clusterService.getNodes();

            // Nodes are numbered from 1 and joined with commas, as in "1. Id=a, <node>, 2. Id=b,
            // <node>"; with no nodes the result is an empty string.
            return IntStream.range(0, nodes.size())
                    .mapToObj(i -> String.format("%d. Id=%s, %s", i + 1, nodes.get(i).entityId(), nodes.get(i)))
                    .collect(Collectors.joining(", "));
        } catch (Exception e) {
            logger.info("Failed to gather cluster nodes.", e);
            return "Failed to gather cluster nodes.";
        }
    }
}
