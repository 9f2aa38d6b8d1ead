package com.lordeTia.web.profile.form;

import com.lordeTia.web.identity.form.PasswordForm;

/**
 * The signed-in user's new username and password; the user id is set by the controller, never
 * taken from the request.
 */
public class CredentialChangeForm extends PasswordForm {
    private Long userId;
    private String username;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
