/*
 * Builds an AsciiDoc reference of the application's error codes and writes it to the path given as
 * the first argument. If that path ends in .html, the text is first turned into a standalone HTML
 * page. main loads the error and transaction-cancelled message bundles and asks ErrorsImpl for the
 * Error registered for each ErrorCode. For each one it resolves the description and any numbered
 * solution messages, using fixed message and exception arguments. processHtml converts the HTML
 * markup in those messages to AsciiDoc and swaps dynamic-value placeholders through
 * DynamicValueHumanResolver, ending the process if any remain.
 */
package com.lordeTia.web.synchronization.activity;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.mirrordb.dto.ColumnsFromDb;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.errors.ErrorCode;
import com.lordeTia.service.mirror.errors.Errors;
import com.lordeTia.service.mirror.errors.ErrorsImpl;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.ws.connection.exception.WebServiceConnectionException;
import com.lordeTia.ws.requests.SncEncodedQuery;
import com.lordeTia.ws.requests.SncObjectNamesEnum;
import com.lordeTia.ws.requests.soap.GetRecordsRequest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.asciidoctor.Asciidoctor;
import org.asciidoctor.Attributes;
import org.asciidoctor.Options;
import org.springframework.context.NoSuchMessageException;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;

/**
 * This class is used to create documentation for the application's errors.
 */
public class GenerateDocs {

    static void main(String[] args) throws IOException {

        // init message source accessor
        ReloadableResourceBundleMessageSource messageSource = new ReloadableResourceBundleMessageSource();
        // Each key is looked up in both bundles. A key found in neither makes getMessage throw
        // NoSuchMessageException, and the solution loop below relies on that to stop.
        messageSource.setBasenames("classpath:WEB-INF/resources/messages/error", "classpath:WEB-INF/resources/messages/errorTransactionCancelled");
        // A negative value caches the loaded files forever, so each bundle is read only once in
        // this run.
        messageSource.setCacheMillis(-1);
        messageSource.setDefaultEncoding("utf-8");
        // Every message is parsed with MessageFormat, even one without arguments, so quoting such
        // as '' behaves the same in all messages.
        messageSource.setAlwaysUseMessageFormat(true);
        MessageSourceAccessor messageSourceAccessor = new MessageSourceAccessor(messageSource, new Locale("en"));

        // init environment
        StandardEnvironment environment = new StandardEnvironment();
        Map<String, Object> properties = new HashMap<>();
        environment.getPropertySources().addFirst(new MapPropertySource("customPropertySource", properties));

        // Gives ErrorsImpl no database type, columns, delete strategy or phase name, and an empty
        // set of missing columns.
        Errors.ConfigurationProvider configurationProvider = new Errors.ConfigurationProvider() {
            @Override
            public DatabaseType getMirrorDbType() {
                return null;
            }

            @Override
            public ColumnsFromDb getColumnFromDb() {
                return null;
            }

            @Override
            public Set<String> getColumnsMissingInServiceNowResponse() {
                return new HashSet<>();
            }

            @Override
            public DeleteType getDeleteStrategy() {
                return null;
            }

            @Override
            public String getCurrentPhaseName() {
                return null;
            }
        };

        // generate docs
        ErrorsImpl errors = new ErrorsImpl(messageSourceAccessor, configurationProvider);
        // Codes with no entry in this map only print their Processing line and add nothing to the
        // output.
        Map<ErrorCode, com.lordeTia.service.mirror.errors.Error> errorsByCode = errors.getErrorsByCode();

        StringBuilder sb = new StringBuilder();
        for (ErrorCode errorCode : ErrorCode.values()) {

            System.out.println("Processing: " + errorCode.getCodeNumber() + " (" + errorCode.getShortDescription() + ")");

            com.lordeTia.service.mirror.errors.Error error = errorsByCode.get(errorCode);
            if (error != null) {

                System.out.println("Error found: " + error.getCode().getCodeNumber());

                // get error description
                try {
                    String messageKey = error.getMessageKey();
                    Exception ex = new LordeTiaException("Some error");
                    // Codes from 6001 to 7998 wrap the LordeTiaException in a
                    // WebServiceConnectionException that carries a GetRecordsRequest and status
                    // 500. Whichever exception results is what getMessageArgs receives.
                    if (error.getCode().getCodeNumber() > 6000 && error.getCode().getCodeNumber() < 7999) {
                        ex = new WebServiceConnectionException(
                            error.getCode(),
                            "Some error.",
                            ex,
                            new WebServiceConnectionException.AdditionalInfo(
                                    new GetRecordsRequest("someTableName", new SncEncodedQuery(), SncObjectNamesEnum.DATA),
                                    500,
                                    null,
                                    null,
                                    0L
                            )
                        );
                    }

                    // The same arguments fill the description and every solution message of this
                    // error.
                    Object[] messageArgs = error.getMessageArgs("Some error message", ex);
                    String message = messageSourceAccessor.getMessage(messageKey, messageArgs);

                    // get solutions (if exists)
                    List<String> solutions = new LinkedList<>();
                    // Tries keys numbered from 1 until one is missing. For example, if key x has
                    // x_solution_1 and x_solution_2, both are added and the lookup of x_solution_3
                    // ends the loop.
                    int i = 0;
                    while (true) {
                        try {
                            String solutionMessageKey = messageKey + "_solution_" + (++i);
                            solutions.add(messageSourceAccessor.getMessage(solutionMessageKey, messageArgs));
                        } catch (NoSuchMessageException e) {
                            break;
                        }
                    }

                    // build output
                    // header
                    sb.append("[[SM-").append(errorCode.getCodeNumber()).append("]]\r\n");
                    sb.append("== SM-").append(errorCode.getCodeNumber()).append(" (").append(errorCode.getShortDescription()).append(")");
                    sb.append("\r\n");

                    // error description
                    sb.append(processHtml(message, "*", ""));
                    sb.append("\r\n");

                    // print solutions
                    for (int j = 0; j < solutions.size(); j++) {
                        // Each solution gets a bold Solution j/n item followed by a '+' line that
                        // attaches the next block to it. processHtml gets '.' and '+', so list
                        // items become ordered entries and line breaks keep the continuation.
                        sb.append("** *Solution ").append(j + 1).append("/").append(solutions.size()).append(":*\r\n+\r\n");
                        sb.append(processHtml(solutions.get(j), ".", "+"));
                        sb.append("\r\n");
                    }

                    // new line at the end
                    sb.append("\r\n");
                } catch (Exception e) {
                    // A failure for one code is printed and the loop goes on with the next code,
                    // so that code's section can be left out or cut short.
                    e.printStackTrace(System.out);
                }
            }
        }

        System.out.println(sb);

        // After normalize, getParent is null for a bare file name. In that case no directory is
        // created and the relative path resolves against the working directory.
        Path targetPath = Paths.get(args[0]).normalize();
        Path targetDirPath = targetPath.getParent();
        System.out.println(targetDirPath);
        if (targetDirPath != null && !Files.exists(targetDirPath)) {
            Files.createDirectories(targetDirPath);
        }
        String content = sb.toString();
        // an .html file (the help page docs/ErrorCodes.html) gets the AsciiDoc turned into a page of its own
        if (targetPath.toString().endsWith(".html")) {
            try (Asciidoctor asciidoctor = Asciidoctor.Factory.create()) {
                // standalone wraps the result in a full HTML document titled by the prepended '=
                // Error codes' line. The trailing '!' unsets the stylesheet attribute, so the
                // default stylesheet is not included.
                content = asciidoctor.convert("= Error codes\r\n\r\n" + content, Options.builder().standalone(true)
                        .attributes(Attributes.builder().attribute("stylesheet!", "").build()).build());
            }
        }
        // Creates or overwrites the file with the content encoded as UTF-8.
        FileUtils.writeStringToFile(targetPath.toFile(), content, "UTF-8");
    }

    /**
     * listLi is the marker placed before each li item, and newLine is the text put on its own line
     * wherever a paragraph, break or list ends. For example, with '.' and '+', the input <p>Check
     * <b>table</b></p> becomes Check *table* followed by CRLF, '+', CRLF.
     */
    private static String processHtml(String input, String listLi, String newLine) {
        // The br patterns run before <b[^>]*>, which would otherwise also match <br> and turn it
        // into a bold marker. Whitespace before </b> is dropped so the closing * sits directly
        // after the word.
        String result =
                input
                        .replaceAll("<p[^>]*>", "")
                        .replaceAll("</p>", "\r\n" + newLine + "\r\n")
                        .replaceAll("<br>", "\r\n" + newLine + "\r\n")
                        .replaceAll("<br\\s*/>", "\r\n" + newLine + "\r\n")
                        .replaceAll("</\\s*br>", "\r\n" + newLine + "\r\n")
                        .replaceAll("<ol[^>]*>", "")
                        .replaceAll("</\\s*ol>", "\r\n" + newLine + "\r\n")
                        .replaceAll("<li[^>]*>", listLi + " ")
                        .replaceAll("</\\s*li>", "\n")
                        .replaceAll("<b[^>]*>", "*")
                        .replaceAll("\\s*</b>", "* ")
                        .replaceAll("<a[^>]*>", "")
                        .replaceAll("</a>", "");

        // Each humanReadable key is replaced literally by its value, in the map's iteration order.
        for (Map.Entry<String, String> e : DynamicValueHumanResolver.humanReadable.entrySet()) {
            result = result.replace(e.getKey(), e.getValue());
        }

        // Any 'dv:' or 'dynamicValue:' left after that replacement ends the whole run with exit
        // status 1, before any file is written.
        if (result.contains("dv:") || result.contains("dynamicValue:")) {
            System.out.println("ERROR: Failed to generate documentation. It must not contain dynamic values: 'dv:' and 'displayValue:'");
            System.exit(1);
        }

        return result;
    }

}
