/*
 * Downloads one synchronization's data as XML, optionally narrowed by a filter string. The handler
 * looks up the synchronization and answers 404 if it is missing, then parses the filter against it
 * and answers 400 on errors. The export is written to a temporary file first. Headers are set and
 * the file is copied to the response only after that export succeeds, so a failed export can still
 * answer 500 rather than send a partial download. The temporary file is deleted on the error path
 * and after copying.
 */
package com.lordeTia.web.dataViewer;

import com.lordeTia.dao.filter.ConditionGroup;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.export.dataViewer.ServiceNowDataXmlExporter;
import com.lordeTia.service.synchronization.SynchronizationService;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class ExportXmlController {

    private final static Logger logger = LoggerFactory.getLogger(ExportXmlController.class);

    @Autowired
    private SynchronizationService synchronizationService;

    @Autowired
    private ServiceNowDataXmlExporter serviceNowDataXmlExporter;

    @Autowired
    private DataViewerFilterHelper dataViewerFilterHelper;

    @PostMapping("/dataViewer/exportXml/{syncId}")
    public void export(
            @PathVariable Long syncId,
            @RequestParam(required = false) String id,
            @RequestParam(required = false) String filterConditions,
            HttpServletResponse response
    ) throws IOException {

        SynchronizationEntity sync = synchronizationService.findSynchronizationWithDetails(syncId);
        if (sync == null) {
            logger.warn("Synchronization with id {} not found.", syncId);
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // Parsing needs the loaded synchronization, so it can only run after the 404 check.
        var parsedConditions = dataViewerFilterHelper.parseConditions(filterConditions, sync);
        if (parsedConditions.hasErrors()) {
            logger.warn("XML export rejected because of an invalid filter: {}", parsedConditions.errors());
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        ConditionGroup mappedConditions = parsedConditions.conditions();

        File tempFile = File.createTempFile("export", ".xml");
        try (OutputStream fos = new FileOutputStream(tempFile)) {
            serviceNowDataXmlExporter.export(sync, mappedConditions, fos);
        } catch (Exception e) {
            logger.error("XML export failed.", e);
            Files.deleteIfExists(tempFile.toPath());
            // reset clears any headers or buffered body before the error status is set.
            response.reset();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        response.setContentType(MediaType.APPLICATION_XML_VALUE);
        // For example, object name "obj" and id "42" give obj_42.xml; with no id the file is
        // obj.xml.
        response.setHeader(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + getFileName(sync, id) + ".xml\"");
        try (InputStream fis = new FileInputStream(tempFile);
             OutputStream out = response.getOutputStream()) {
            fis.transferTo(out);
            out.flush();
        } finally {
            // The finally block removes the file even if copying to the client fails. Files.delete
            // throws if the file is already gone.
            Files.delete(tempFile.toPath());
        }
    }

    private String getFileName(SynchronizationEntity sync, String id) {
        String fileName = sync.getSnowObject().getName();
        if (id != null) {
            fileName = fileName + "_" + id;
        }
        return fileName;
    }
}
