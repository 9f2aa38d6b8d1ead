/*
 * Serves the settings page that lists server log files, optionally sorted by name or update time,
 * and streams either one log or a compressed bundle of all logs as a download. Because checkAccess
 * is a @ModelAttribute method, Spring runs it before every handler here, so the logs property
 * gates the page and both downloads alike. showPage loads the logs through ServerLogs, sorts that
 * list in place and puts it in the model.
 */
package com.lordeTia.web;

import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.logs.server.AllServerLogCompressed;
import com.lordeTia.service.logs.server.ServerLog;
import com.lordeTia.service.logs.server.ServerLogs;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.IOUtils;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.settings.SettingsController;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Comparator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/settings/logs")
@Breadcrumb(url = "/settings/logs", key = "breadcrumb.logs", parent = SettingsController.class)
public class LogsController {

    public static final String VIEW_NAME = "logs";

    @Autowired
    private PropertiesAccessor propertiesAccessor;

    @Autowired
    private ServerLogs serverLogs;


    @RequestMapping
    public String showPage(ModelMap model, @RequestParam(required = false, value = "orderBy") String orderBy,
                           @RequestParam(required = false, value = "ascending") Boolean ascending) {
        // The list is sorted in place below, so the list that loadAll returns must accept sort().
        List<ServerLog> serverLogs = this.serverLogs.loadAll();
        sort(orderBy, ascending, serverLogs);

        model.addAttribute("logs", serverLogs);

        return VIEW_NAME;
    }

    private void sort(@RequestParam(required = false, value = "orderBy") String orderBy,
                      @RequestParam(required = false, value = "ascending") Boolean ascending, List<ServerLog> serverLogs) {
        // Ascending natural order is the default, and the order is reversed only when ascending is
        // explicitly false; null or true keep it ascending. Example: orderBy=name with
        // ascending=false puts names in reverse natural order.
        Comparator comparator = Comparator.naturalOrder();
        if (ascending != null && !ascending) {
            comparator = comparator.reversed();
        }

        // Any other or absent orderBy value leaves the list in the order that loadAll returned it.
        if ("name".equals(orderBy)) {
            serverLogs.sort(Comparator.comparing(ServerLog::getName, comparator));
        } else if ("updatedOn".equals(orderBy)) {
            serverLogs.sort(Comparator.comparing(ServerLog::getUpdatedOn, comparator));
        }
    }

    @RequestMapping("/download")
    public void downloadAll(HttpServletResponse response) {
        final AllServerLogCompressed allServerLogsCompressed = serverLogs.getAllServerLogsCompressed();

        response.setHeader("Content-Disposition", "attachment; filename=\"" + allServerLogsCompressed.getName() + "\"");
        response.setHeader("Content-type", "text/plain");
        response.setHeader("Content-length", "" + allServerLogsCompressed.getContentLength());

        // The finally block deletes the archive whether copying succeeds or throws, so it does not
        // outlive this request.
        try (final InputStream is = allServerLogsCompressed.openNewInputStream()) {
            final OutputStream os = response.getOutputStream();
            IOUtils.copyLarge(is, os);
            IOUtils.close(os);
        } catch (IOException e) {
            throw new LordeTiaException("Failed to downloads stats.", e);
        } finally {
            allServerLogsCompressed.delete();
        }
    }

    /**
     * The .+ pattern keeps dots in logName, so a name like server.log is not cut off at its
     * extension.
     */
    @RequestMapping("/download/{logName:.+}")
    public void download(@PathVariable String logName, HttpServletResponse response) {
        final ServerLog serverLog = serverLogs.getServerLog(logName);

        response.setHeader("Content-Disposition", "attachment; filename=\"" + logName + "\"");
        response.setHeader("Content-type", "text/plain");
        // An unknown log name still gets headers, with length 0 and an empty body, and no error.
        response.setHeader("Content-length", serverLog == null ? "0" : "" + serverLog.getContentLength());

        try {
            final OutputStream os = response.getOutputStream();
            if (serverLog != null) {
                try (final InputStream is = serverLogs.getInputStreamByLogName(logName)) {
                    IOUtils.copyLarge(is, os);
                }
            }

            IOUtils.close(os);
        } catch (IOException e) {
            throw new LordeTiaException("Failed to downloads stats.", e);
        }
    }

    @ModelAttribute
    public void checkAccess(HttpServletResponse response) {
        if (!propertiesAccessor.getProperty("lordeTia.settings.logs.showLogsInSettings", Boolean.class)) {
            response.setStatus(403);
            throw new LordeTiaException("Access forbidden.");
        }
    }
}
