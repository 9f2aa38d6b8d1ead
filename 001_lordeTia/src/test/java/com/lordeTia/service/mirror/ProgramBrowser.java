package com.lordeTia.service.mirror;

import jakarta.servlet.ServletContext;

import java.beans.PropertyDescriptor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.web.csrf.CsrfToken;

/**
 * Makes requests to the program as a browser does: it keeps the session, sends the CSRF token of the last page with a
 * POST, and reads which view a page forwarded to (the JSPs themselves are not rendered here).
 */
public final class ProgramBrowser {

    private final EngineTestProgram program;
    private final ServletContext servletContext;
    private MockHttpSession session;
    private String csrf;
    /** The request of the last call: the model of the page it rendered stands in its attributes. */
    public MockHttpServletRequest lastRequest;

    ProgramBrowser(EngineTestProgram program, ServletContext servletContext) {
        this.program = program;
        this.servletContext = servletContext;
    }

    /** Signs in on the log-in form; answers where the program sends the browser. */
    public String logIn(String username, String password) throws Exception {
        get("/login");
        return post("/login", "username", username, "password", password).getRedirectedUrl();
    }

    public MockHttpServletResponse get(String path, String... parameters) throws Exception {
        return send(request("GET", path, parameters));
    }

    /** A form's POST, with the page's CSRF token. */
    public MockHttpServletResponse post(String path, String... parameters) throws Exception {
        MockHttpServletRequest request = request("POST", path, parameters);
        request.addParameter("_csrf", csrf);
        return send(request);
    }

    /** An AJAX call of the pages: a JSON body (or none) and the CSRF token in its header. */
    public MockHttpServletResponse ajax(String method, String path, String json) throws Exception {
        MockHttpServletRequest request = request(method, path);
        request.addHeader("X-CSRF-TOKEN", csrf);
        request.addHeader("Accept", "application/json");
        if (json != null) {
            request.setContentType("application/json");
            request.setContent(json.getBytes(StandardCharsets.UTF_8));
        }
        return send(request);
    }

    /**
     * The form object the last page showed under the given model name, as a browser posts it back: its simple
     * properties and lists of them, with the given changes (name, value, ...) instead of what it held.
     */
    public String[] form(String modelName, String... changes) {
        Map<String, List<String>> fields = new LinkedHashMap<>();
        BeanWrapper form = new BeanWrapperImpl(lastRequest.getAttribute(modelName));
        for (PropertyDescriptor property : form.getPropertyDescriptors()) {
            Object value = form.isWritableProperty(property.getName()) && form.isReadableProperty(property.getName())
                    ? form.getPropertyValue(property.getName()) : null;
            if (value != null && BeanUtils.isSimpleValueType(value.getClass())) {
                fields.put(property.getName(), List.of(value instanceof Enum<?> constant ? constant.name() : value.toString()));
            } else if (value instanceof Collection<?> values && values.stream().allMatch(v -> BeanUtils.isSimpleValueType(v.getClass()))) {
                fields.put(property.getName(), values.stream().map(String::valueOf).toList());
            }
        }
        for (int i = 0; i < changes.length; i += 2) {
            fields.put(changes[i], List.of(changes[i + 1]));
        }
        List<String> parameters = new ArrayList<>();
        fields.forEach((name, values) -> values.forEach(value -> {
            parameters.add(name);
            parameters.add(value);
        }));
        return parameters.toArray(new String[0]);
    }

    /** A call of the REST API as its clients (curl, scripts) make it: HTTP Basic, a JSON body (or none), no Accept header; no session. */
    public MockHttpServletResponse api(String method, String path, String username, String password, String json) throws Exception {
        return api(method, path, username, password, "application/json", json);
    }

    /** A call of the REST API with a body of the given content type. */
    public MockHttpServletResponse api(String method, String path, String username, String password, String contentType, String body) throws Exception {
        MockHttpServletRequest request = request(method, path);
        request.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8)));
        if (body != null) {
            request.setContentType(contentType);
            request.setContent(body.getBytes(StandardCharsets.UTF_8));
        }
        return program.perform(request);
    }

    /** The view a page forwarded to: "dashboard" for /WEB-INF/jsp/dashboard.jsp. */
    public static String view(MockHttpServletResponse response) {
        String url = response.getForwardedUrl();
        return url == null ? null : url.replaceFirst("^/WEB-INF/jsp/", "").replaceFirst("\\.jsp$", "");
    }

    private MockHttpServletRequest request(String method, String path, String... parameters) {
        String[] pathAndQuery = path.split("\\?", 2);
        MockHttpServletRequest request = new MockHttpServletRequest(servletContext, method, pathAndQuery[0]);
        // the DispatcherServlet is mapped on "/": the container gives the whole path as the servlet path
        request.setServletPath(pathAndQuery[0]);
        if (pathAndQuery.length > 1) {
            request.setQueryString(pathAndQuery[1]);
            for (String pair : pathAndQuery[1].split("&")) {
                String[] nameAndValue = pair.split("=", 2);
                request.addParameter(nameAndValue[0], nameAndValue.length > 1 ? nameAndValue[1] : "");
            }
        }
        for (int i = 0; i < parameters.length; i += 2) {
            request.addParameter(parameters[i], parameters[i + 1]);
        }
        return request;
    }

    private MockHttpServletResponse send(MockHttpServletRequest request) throws Exception {
        if (session != null && !session.isInvalid()) {
            request.setSession(session);
        }
        MockHttpServletResponse response = program.perform(request);
        lastRequest = request;
        if (request.getSession(false) instanceof MockHttpSession current && !current.isInvalid()) {
            session = current;
        }
        if (request.getAttribute("_csrf") instanceof CsrfToken token) {
            csrf = token.getToken();
        }
        return response;
    }
}
