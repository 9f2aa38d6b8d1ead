/*
 * Describes the REST flavour of the ServiceNow API, built by Spring from two properties: an
 * optional API version and a switch for sending GET requests as POST. It reports built-in
 * aggregate and attachment support as always available. Its toString gives a one-line summary for
 * display.
 */
package com.lordeTia.ws;

import com.lordeTia.web.settings.form.EnabledDisabledEnum;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Value;

public class RestServiceNowApi implements ServiceNowApi {

    private static final String NAME = "REST";

    private final String version;

    private final boolean sendGetAsPost;

    public RestServiceNowApi(@Value("${serviceNow.rest.api.version:}") String version,
                             @Value("${serviceNow.rest.api.sendGetAsPost}") boolean sendGetAsPost) {
        // The placeholder already defaults to an empty string, and this keeps version non-null so
        // the trim in toString cannot fail.
        this.version = Objects.requireNonNullElse(version, "");
        this.sendGetAsPost = sendGetAsPost;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean hasBuiltInAggregate() {
        return true;
    }

    @Override
    public boolean hasBuiltInAttachmentApi() {
        return true;
    }

    public String getVersion() {
        return version;
    }

    public boolean isSendGetAsPostEnabled() {
        return sendGetAsPost;
    }

    @Override
    public String toString() {
        String versionToPrint = version;
        // A blank version, such as the empty default, prints a fixed word in place of an empty
        // field.
        if ("".equals(versionToPrint.trim())) {
            versionToPrint = "lastest";
        }
        // The boolean is rendered through EnabledDisabledEnum's text, not as true or false.
        String sendGetAsPostToPrint = EnabledDisabledEnum.fromBoolean(sendGetAsPost).asText();
        return  String.format("%s (version: %s, sendGetAsPost: %s)", getName(), versionToPrint, sendGetAsPostToPrint);
    }
}
