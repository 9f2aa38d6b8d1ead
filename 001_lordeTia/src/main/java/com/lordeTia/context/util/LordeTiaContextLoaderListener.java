/*
 * Starts and stops the Spring web application in the servlet container. Startup runs in order:
 * logo, JVM-wide settings, the develop-profile data directory and H2 unpacking, a required
 * lordeTia.dataDir check, installation id and module initialization, DispatcherServlet
 * registration, and finally the root context load under the background user. Shutdown runs
 * isolated cleanup tasks and then closes the context. Meanwhile a watchdog thread ends the JVM if
 * closing exceeds a configured timeout.
 */
package com.lordeTia.context.util;

import com.mchange.v2.c3p0.C3P0Registry;
import com.mchange.v2.c3p0.PooledDataSource;
import com.lordeTia.context.util.module.SnowflakeInit;
import com.lordeTia.database.c3p0.C3P0PropertiesInitializer;
import com.lordeTia.mirrordb.system.init.MirrorDbBeforeContextLoadedInitializer;
import com.lordeTia.restart.EmbeddedContextsShutdowner;
import com.lordeTia.security.runas.RunAsBackgroundUserCallback;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.system.installation.InstallationId;
import com.lordeTia.util.FileSystemUtils;
import com.lordeTia.util.LogoLogger;
import com.lordeTia.util.xml.JaxpProperties;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletRegistration;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

public class LordeTiaContextLoaderListener extends ContextLoaderListener {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    public void contextInitialized(final ServletContextEvent event) {
        printLogo(event);
        initSystemProperty();
        try {
            // Redirects the data directory only when a develop profile is active and the property
            // is literally "classpath:".
            if (Profile.isDevActive() && System.getProperty("lordeTia.dataDir", "").equals("classpath:")) {
                Resource resource = new DefaultResourceLoader().getResource("classpath:");
                // Resolves the classpath root, which is the WEB-INF/classes directory; the
                // replacements below cut it back to the build output directory.
                String targetDirAbsolutePath = resource.getFile().getAbsolutePath();
                // Strip the WEB-INF/classes part to get the build output directory.
                targetDirAbsolutePath = targetDirAbsolutePath.replaceAll("artifacts[/\\\\][^/\\\\]*[/\\\\]WEB-INF[/\\\\]classes[/\\\\]*", "" );
                targetDirAbsolutePath = targetDirAbsolutePath.replaceAll("snowMirror[/\\\\]+WEB-INF[/\\\\]+classes[/\\\\]*", "" );
                File dataDirFile = new File(targetDirAbsolutePath, "snow-mirror-data-dir");
                logger.info("'Develop' profile is active. Using '{}' as data directory.", dataDirFile.getAbsolutePath());
                FileSystemUtils.createDirIfDoesNotExist(dataDirFile);
                // Overwrites the property with a file URL, so the check below and all later
                // readers see the real directory.
                System.setProperty("lordeTia.dataDir", "file:///" + dataDirFile.getAbsolutePath());
                // Unzip the H2 driver from the local Maven repository into the classes directories.
                String h2Version = DevH2Utils.extractH2Version(targetDirAbsolutePath);
                // Builds the jar path from the parsed version. An empty version yields a path that
                // does not exist, so the unzip fails and only the warning below is logged.
                File h2InM2 = new File(String.valueOf(FileUtils.getUserDirectory()) + "/.m2/repository/com/h2database/h2/"+ h2Version +"/h2-" + h2Version + ".jar");
                // Unpacks the driver into both the build classes directory and the classpath root,
                // so the H2 classes can be loaded from either location.
                DevH2Utils.unzip(h2InM2.getAbsolutePath(), targetDirAbsolutePath + "/classes");
                DevH2Utils.unzip(h2InM2.getAbsolutePath(), resource.getFile().getAbsolutePath());
            }
        } catch (Exception e) {
            // Only warns here; if the property is still unset, the check below stops startup.
            logger.warn("Failed to set 'lordeTia.dataDir' for 'develop' profile.",e);
        }
        String dataDirProperty = System.getProperty("lordeTia.dataDir", "");
        // Fails before any module or servlet initialization, so nothing starts without a data
        // directory.
        if (dataDirProperty == null || dataDirProperty.isEmpty()) {
            logger.error("!!!Failed to start LordeTia.!!!");
            logger.error("Property 'lordeTia.dataDir' is not defined.\n!!! Have you started LordeTia correctly?\n!!! On Windows, start LordeTia from Windows Services dialog.\n!!! On Linux, stop service using 'shutdown.sh' and start LordeTia using 'run.sh'. Do not use 'bin/startup.sh' and 'bin/shutdown.sh'.");
            throw new LordeTiaException("Failed to StartLordeTia. Property 'lordeTia.dataDir' is not defined.");
        }

        // Runs installation id and module initialization before the Spring context exists, because
        // they are plain calls, not beans.
        InstallationId.init();
        initModules();
        // Registers the servlet in code with load-on-startup 1 and the default mapping "/", so it
        // serves every request that no more specific mapping claims.
        ServletRegistration.Dynamic dispatcher = event.getServletContext().addServlet("lordeTia", DispatcherServlet.class);
        dispatcher.setLoadOnStartup(1);
        dispatcher.addMapping("/");
        // Loads the root context inside RunAsBackgroundUserCallback, so beans created during
        // startup run with the background user's security context.
        new RunAsBackgroundUserCallback().run(() -> super.contextInitialized(event));
    }

    private void printLogo(ServletContextEvent event) {
        // Catches any logo failure and logs it at info level, so a failure never blocks startup.
        try {
            String applicationVersion = event.getServletContext().getInitParameter("applicationVersion");
            new LogoLogger().logLogo(applicationVersion);
        } catch (Exception e) {
            logger.info("Failed to print LordeTia logo.", e);
        }
    }

    private void initSystemProperty() {
        // Sets the property only when absent, so an explicit -D value wins.
        if (System.getProperty("spring.jndi.ignore") == null) {
            System.setProperty("spring.jndi.ignore", "true");
        }
        JaxpProperties.increaseDefaultLimits();
        // threads a synchronization's job starts run as that job's (background) user; set before anything reads the holder
        SecurityContextHolder.setStrategyName(SecurityContextHolder.MODE_INHERITABLETHREADLOCAL);
        new SnowflakeInit().initJdbc();
    }

    private void initModules() {
        new MirrorDbBeforeContextLoadedInitializer().init();
        C3P0PropertiesInitializer.init();
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        ConsoleLog.log( "Stopping LordeTia application context.");
        // May be null if startup failed. The timeout lookup and closeEmbeddedContexts both handle
        // null by skipping their work.
        WebApplicationContext ctx = getCurrentWebApplicationContext();
        int stopTimeoutInSeconds = stopTimeoutInSeconds(ctx);
        AtomicBoolean contextStopped = new AtomicBoolean(false);
        // Starts the watchdog before cleanup, so a hanging cleanup task also counts against the
        // timeout.
        CompletableFuture<?> exitMonitoringTask = startThreadToMonitorSpringContextShutdown(contextStopped, stopTimeoutInSeconds);

        // Wraps each task in runCleanupTask, so a failure is logged and the remaining tasks still
        // run.
        runCleanupTask(() -> closeEmbeddedContexts(ctx), "Close embedded contexts.");
        runCleanupTask(this::deregisterJdbcDrivers, "Deregister JDBC drivers.");
        runCleanupTask(this::deregisterC3P0, "Deregister C3P0.");

        super.contextDestroyed(event);

        // Setting the flag ends the watchdog loop. The wait below returns once the watchdog wakes
        // from its current sleep, which takes at most about 5 seconds.
        contextStopped.set(true);
        waitForTaskToFinish(exitMonitoringTask);
    }

    private void closeEmbeddedContexts(WebApplicationContext ctx) {
        if (ctx != null) {
            EmbeddedContextsShutdowner shutdowner = ctx.getBean(EmbeddedContextsShutdowner.class);
            shutdowner.closeEmbeddedContexts();
        }
    }

    private static void waitForTaskToFinish(CompletableFuture<?> exitMonitoringTask) {
        try {
            exitMonitoringTask.get(5000, TimeUnit.SECONDS);
        } catch (Exception ignored) {
            // Too late to do anything.
        }
    }

    /**
     * Polls in 5-second steps. With max 60, it sleeps at i = 0, 5, …, 55; if the flag is still
     * false when i reaches 60, it calls System.exit(0). With max 0 or less, it exits on the first
     * check. An interrupted sleep does not advance i.
     */
    private static CompletableFuture<Void> startThreadToMonitorSpringContextShutdown(AtomicBoolean contextStopped, int max) {
        return CompletableFuture.runAsync(() -> {
            try {
                int i = 0;
                int step = 5;
                while (!contextStopped.get()) {
                    if (i >= max) {
                        System.exit(0);
                    }
                    try {
                        if (i % step == 0) {
                            ConsoleLog.log(i + "/" + max + "s Waiting for Spring context to close...");
                        }
                        Thread.sleep(step*1000);
                        i+=step;
                    } catch (InterruptedException ignored) {
                        // Ignore.
                    }
                }
            } catch (Exception e) {
                return;
            } finally {
                // Does not run when System.exit ends the JVM above.
                ConsoleLog.log( "Stopped application context.");
            }
        });
    }

    private void deregisterJdbcDrivers() {
        // Deregisters each driver that DriverManager reports as visible to this class, logging
        // failures one by one.
        DriverManager.getDrivers().asIterator().forEachRemaining(driver -> {
            try {
                DriverManager.deregisterDriver(driver);
            } catch (SQLException e) {
                logger.warn("Failed to deregister JDBC driver during shutdown.", e);
            }
        });
    }

    private void deregisterC3P0() {
        C3P0Registry.getNumPooledDataSources();
        // Closes every pooled data source held in C3P0's static registry, logging each failure and
        // continuing with the rest.
        for (Object ds : C3P0Registry.getPooledDataSources()) {
            try {
                ((PooledDataSource) ds).close();
            } catch (Exception e) {
                ConsoleLog.log("Failed to close data source.", e);
            }
        }
    }

    /**
     * Catches Exception but not Error, so an Error from a task still propagates.
     */
    public void runCleanupTask(Runnable runnable, String desc) {
        try {
            ConsoleLog.log("Running cleanup task: " + desc);
            runnable.run();
        } catch (Exception e) {
            ConsoleLog.log("Cleanup (" + desc + "): " + e.getMessage(), e);
        }
    }

    private int stopTimeoutInSeconds(ApplicationContext context) {
        int defaultTimeoutInSeconds = 60;
        Integer result = null;
        try {
            if (context != null) {
                // Returns 60 when the property is missing, the context is null, or the lookup
                // throws.
                result = context.getEnvironment().getProperty("lordeTia.system.stopTimeoutInSeconds", Integer.class, defaultTimeoutInSeconds);
            }
        } catch (Exception e) {
            ConsoleLog.log("Failed to retrieve stop timeout. " + e.getMessage());
        }
        return result != null ? result : defaultTimeoutInSeconds;
    }
}
