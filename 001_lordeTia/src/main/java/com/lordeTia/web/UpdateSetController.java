/*
 * Sends an XML file bundled on the classpath as a download. The single GET handler sets attachment
 * and XML content headers, loads the whole resource into memory, copies it to the response and
 * then closes the stream.
 */
package com.lordeTia.web;

import com.lordeTia.service.LordeTiaException;

import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Controller for exporting update set for SN Performance API.
 *
 */
@Controller
@RequestMapping("/update-set")
public class UpdateSetController {

    @GetMapping("/LordeTiaPerformanceApi.xml")
    public void downloadPerformanceApiUpdateSet(HttpServletResponse response) {
        response.setHeader("Content-Disposition", "attachment; filename=\"LordeTiaPerformanceApi.xml\"");
        response.setContentType("application/xml");
        OutputStream outputStream = null;

        try {
            DefaultResourceLoader resourceLoader = new DefaultResourceLoader();
            Resource resource = resourceLoader.getResource("classpath:update-set/LordeTiaPerformanceApi.xml");
            // The resource is read fully into a byte array before copying, so a missing resource
            // fails before the output stream is opened.
            ByteArrayInputStream is = new ByteArrayInputStream(resource.getContentAsByteArray());
            outputStream = response.getOutputStream();
            IOUtils.copy(is, outputStream);
        } catch (IOException exception) {
            // Read and write failures reach the caller as LordeTiaException.
            throw new LordeTiaException("Could not send export file in a request.", exception);
        } finally {
            // closeQuietly accepts a null stream, which happens when the failure came before
            // getOutputStream, and it ignores errors on close.
            IOUtils.closeQuietly(outputStream);
        }
    }
}
