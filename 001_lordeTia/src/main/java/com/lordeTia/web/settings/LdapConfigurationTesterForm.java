package com.lordeTia.web.settings;

/**
 * The LDAP realm settings posted to the connection tester, with the credentials of a user to sign
 * in with as the test.
 */
public class LdapConfigurationTesterForm extends SecurityRealmForm {

    private String testUsername;

    private String testPassword;

    public String getTestUsername() {
        return testUsername;
    }

    public void setTestUsername(String testUsername) {
        this.testUsername = testUsername;
    }

    public String getTestPassword() {
        return testPassword;
    }

    public void setTestPassword(String testPassword) {
        this.testPassword = testPassword;
    }
}
