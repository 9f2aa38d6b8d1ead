package com.lordeTia.database.jdbc.driver.jtds;

import java.util.Objects;

public class SqlServerUserName {
    private final String username;

    public SqlServerUserName(String username) {
        this.username = Objects.requireNonNullElse(username, "");
    }

    public String getUsername() {
        return username;
    }

    /**
     * Only the backslash form counts here, so user@domain is not reported as a domain name even
     * though getDomain extracts its domain.
     */
    public boolean isDomainUserName() {
        return username.contains("\\");
    }

    /**
     * The backslash form is checked first and the first separator wins. For example, CORP\bob@x
     * gives bob@x, and bob@corp gives bob.
     */
    public String getUsernameWithoutDomain() {
        if (username.contains("\\")) {
            return username.substring(username.indexOf('\\') + 1);
        } else if (username.contains("@")) {
            return username.substring(0, username.indexOf('@'));
        } else {
            return username;
        }
    }

    public String getDomain() {
        if (username.contains("\\")) {
            return username.substring(0, username.indexOf('\\'));
        } else if (username.contains("@")) {
            return username.substring(username.indexOf('@') + 1);
        } else {
            return "";
        }
    }

    @Override
    public String toString() {
        return username;
    }
}
