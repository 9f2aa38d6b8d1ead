package com.lordeTia.web.identity.form;

/**
 * A new password, entered twice; the validators check that both entries match.
 */
public class PasswordForm {
    private String password;
    private String checkPassword;

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCheckPassword() {
        return checkPassword;
    }

    public void setCheckPassword(String checkPassword) {
        this.checkPassword = checkPassword;
    }

    /**
     * Copies both password fields into the given form.
     */
    public void copyTo(PasswordForm form) {
        form.password = this.password;
        form.checkPassword = this.checkPassword;
    }
}
