/*
 * Embeddable that keeps one user query string in a column of up to 1000 characters. The
 * no-argument constructor starts it as "", while the other constructor stores its argument as
 * given, including null.
 */
package com.lordeTia.domain.snow;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

@Embeddable
public class UserQueryEntity {

    @Column(length = 1000)
    private String userQuery;

    public UserQueryEntity() {
        this.userQuery = "";
    }

    public UserQueryEntity(final String query) {
        this.userQuery = query;
    }

    public String getUserQuery() {
        return userQuery;
    }

    public void setUserQuery(final String userQuery) {
        this.userQuery = userQuery;
    }

}
