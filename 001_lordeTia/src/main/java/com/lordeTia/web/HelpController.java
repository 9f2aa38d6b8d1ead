/*
 * Serves the help index and maps fixed /help paths onto resources under /docs, so manuals and
 * their CSS, scripts and fonts load under /help URLs. Almost every handler returns a forward,
 * which the server dispatches internally without changing the browser's URL; the performance API
 * XML uses a redirect to /update-set instead. Upgrade schema pages build their file name from two
 * path segments and answer 404 with the notfound view when that file is absent from the web
 * application. Font requests are limited to a fixed set of suffixes.
 */
package com.lordeTia.web;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.web.breadcrumbs.Breadcrumb;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/help")
@Breadcrumb(url = "/help", key = "breadcrumb.help")
public class HelpController {

    public static final String HELP_VIEW_NAME = "help";

    /**
     * The only suffixes fontAwesomeWebfont passes through unchanged.
     */
    private static final ImmutableSet<String> FONT_SUFFIXES = ImmutableSet.of("eot", "svg", "ttf", "woff", "woff2");

    @GetMapping("")
    public String showPage() {
        return HELP_VIEW_NAME;
    }

    /**
     * A forward rather than a redirect: the document is served from /docs while the address bar
     * keeps the /help path.
     */
    @GetMapping("/UserManual.html")
    public String showUserManual() {
        return "forward:/docs/UserManual.html";
    }

    @GetMapping("/AdministratorGuide.html")
    public String showAdminGuide() {
        return "forward:/docs/AdministratorGuide.html";
    }

    @GetMapping("/RestApiGuide.html")
    public String showRestApiGuide() {
        return "forward:/docs/RestApiGuide.html";
    }

    @GetMapping("/PerformanceApi.html")
    public String showPerformanceApi() {
        return "forward:/docs/PerformanceApi.html";
    }

    @GetMapping("/LordeTiaPerformanceApi.xml")
    public String downloadPerformanceApi() {
        // A redirect makes the browser request /update-set/LordeTiaPerformanceApi.xml itself, so
        // the URL it shows changes.
        return "redirect:/update-set/LordeTiaPerformanceApi.xml";
    }

    @GetMapping("/ReleaseNotes.html")
    public String showReleaseNotes() {
        return "forward:/docs/ReleaseNotes.html";
    }

    @GetMapping("/LordeTiaMonitorUserManual.html")
    public String showLordeTiaMonitorUserManual() {
        return "forward:/docs/LordeTiaMonitorUserManual.html";
    }

    @GetMapping("/DataViewer.html")
    public String showDataViewer() {
        return "forward:/docs/DataViewer.html";
    }

    @GetMapping("/ServiceNowUpgrade.html")
    public String showServiceNowUpgrade() {
        return "forward:/docs/ServiceNowUpgrade.html";
    }

    /**
     * The \w+ patterns admit only letters, digits and underscores in from and to; for example,
     * /help/ServiceNowUpgrade-Ab1-To-Cd2.html resolves to /docs/ServiceNowUpgrade-Ab1-To-Cd2.html.
     */
    @GetMapping(value = "/ServiceNowUpgrade-{from:\\w+}-To-{to:\\w+}.html")
    public Object showServiceNowUpgradeSchemaChanges(
            @PathVariable("from") String from,
            @PathVariable("to") String to,
            HttpServletRequest request,
            HttpServletResponse response
    ) {
        String fileName = "/docs/ServiceNowUpgrade-" + from + "-To-" + to + ".html";
        // Check if the requested file exists, if not return 404
        if (!Files.exists(Paths.get(request.getServletContext().getRealPath(fileName)))) {
            // The status is set on the response directly, since the handler returns a view rather
            // than throwing.
            response.setStatus(404); // Set the HTTP status to 404 Not Found
            return new ModelAndView("notfound");
        }
        // Only reached when the file exists, so the forward targets a present document.
        return "forward:" + fileName;
    }

    @GetMapping("/ErrorCodes.html")
    public String showErrorCodes() {
        return "forward:/docs/ErrorCodes.html";
    }

    @GetMapping("/AdministratorGuide-Settings-SSO-IdpMetadataExample.txt")
    public String idpMetadataExample() {
        return "forward:/docs/AdministratorGuide-Settings-SSO-IdpMetadataExample.txt";
    }

    @GetMapping("/AdministratorGuide-S3-policy.json")
    public String s3Policy() {
        return "forward:/docs/AdministratorGuide-S3-policy.json";
    }

    /**
     * The CSS and script handlers below forward each asset path under /help to the same path under
     * /docs.
     */
    @GetMapping("/css/font-awesome.css")
    public String fontAwesomeCss() {
        return "forward:/docs/css/font-awesome.css";
    }

    @GetMapping("/css/custom.css")
    public String customCss() {
        return "forward:/docs/css/custom.css";
    }

    @GetMapping("/generated/github.min.css")
    public String githubMinCss() {
        return "forward:/docs/generated/github.min.css";
    }

    @GetMapping("/AdministratorGuide-S3-policy-kms.json")
    public String s3PolicyKms() {
        return "forward:/docs/AdministratorGuide-S3-policy-kms.json";
    }

    @GetMapping("/generated/bash.min.js")
    public String bashMinJs() {
        return "forward:/docs/generated/bash.min.js";
    }

    @GetMapping("/generated/github.min.js")
    public String githubMinJs() {
        return "forward:/docs/generated/github.min.js";
    }

    @GetMapping("/generated/highlight.min.js")
    public String highlightMinJs() {
        return "forward:/docs/generated/highlight.min.js";
    }

    @GetMapping("/generated/jquery.slim.min.js")
    public String slimMinJs() {
        return "forward:/docs/generated/jquery.slim.min.js";
    }

    @GetMapping("/generated/json.min.js")
    public String jsonMinJs() {
        return "forward:/docs/generated/json.min.js";
    }

    @GetMapping("/generated/properties.min.js")
    public String propertiesMinJs() {
        return "forward:/docs/generated/properties.min.js";
    }

    @GetMapping("/generated/ruby.min.js")
    public String rubyMinJs() {
        return "forward:/docs/generated/ruby.min.js";
    }

    @GetMapping("/generated/sql.min.js")
    public String sqlMinJs() {
        return "forward:/docs/generated/sql.min.js";
    }

    @GetMapping("/generated/xml.min.js")
    public String xmlMinJs() {
        return "forward:/docs/generated/xml.min.js";
    }

    @GetMapping("/js/highlight-all.js")
    public String highlightAllJs() {
        return "forward:/docs/js/highlight-all.js";
    }

    @GetMapping("/js/toggle-expand-collapse.js")
    public String toggleExpandCollapseJs() {
        return "forward:/docs/js/toggle-expand-collapse.js";
    }

    // unknown or missing font suffixes fall back to woff
    @GetMapping("/fonts/fontawesome-webfont{dot:\\.}{suffix:.+}")
    public String fontAwesomeWebfont(@PathVariable String suffix) {
        if (suffix == null || !FONT_SUFFIXES.contains(suffix))
            suffix = "woff";
        return "forward:/docs/fonts/fontawesome-webfont." + suffix;
    }
}
