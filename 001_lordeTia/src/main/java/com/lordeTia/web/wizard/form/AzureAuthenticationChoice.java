/*
 * Lists the ways the wizard can authenticate to Azure storage, each with the message key of its
 * label. Storage accounts offer three of them and Fabric offers only OAuth.
 */
package com.lordeTia.web.wizard.form;

import java.util.List;
import java.util.Optional;

public enum AzureAuthenticationChoice {

    ACCESS_KEY("application.settings.endpointForm.azureStorageAccountAuthentication.accessKey"),
    SAS_TOKEN("application.settings.endpointForm.azureStorageAccountAuthentication.sasToken"),
    MANAGED_IDENTITY("application.settings.endpointForm.azureStorageAccountAuthentication.managedIdentity"),
    OAUTH("application.settings.endpointForm.azureStorageAccountAuthentication.oauth");

    private final String label;

    AzureAuthenticationChoice(String label) {
        this.label = label;
    }

    /**
     * The code is the constant's name, so fromString(getCode()) returns the same constant.
     */
    public String getCode() {
        return name();
    }

    public String getLabel() {
        return this.label;
    }

    /**
     * OAUTH is left out; it is offered only through fabricAuthenticationChoices.
     */
    public static List<AzureAuthenticationChoice> azureAuthenticationChoices() {
        return List.of(ACCESS_KEY, SAS_TOKEN, MANAGED_IDENTITY);
    }

    public static List<AzureAuthenticationChoice> fabricAuthenticationChoices() {
        return List.of(OAUTH);
    }

    /**
     * Null gives an empty Optional, but an unknown or differently cased string makes valueOf throw
     * IllegalArgumentException instead.
     */
    public static Optional<AzureAuthenticationChoice> fromString(String str) {
        if (str == null) {
            return Optional.empty();
        }
        return Optional.of(AzureAuthenticationChoice.valueOf(str));
    }

}
