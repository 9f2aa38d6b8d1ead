/*
 * Holds the user query and the delete query of a mirror job, plus a flag for whether the user
 * query overrides the default. In JSON these are written as "q", "d" and "o", and the long names
 * are accepted as aliases when reading. Both getters return getCopy() of the stored query instead
 * of the stored object. A null query is returned as null.
 */
package com.lordeTia.service.scheduler;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lordeTia.util.jackson.BooleanDeserializer;
import com.lordeTia.util.jackson.BooleanSerializer;
import com.lordeTia.ws.requests.SncEncodedQuery;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;

public class MirrorJobQuery {
    private SncEncodedQuery query;
    @JsonProperty("d")
    @JsonAlias("deleteQuery")
    private SncEncodedQuery deleteQuery;
    private boolean overridesDefault = false;
    @JsonProperty("q")
    @JsonAlias("userQuery")
    public SncEncodedQuery getUserQuery() {
        // The @JsonProperty on this getter also renames the property that setUserQuery fills, so
        // JSON input under "q" or "userQuery" lands in the query field.
        return this.query == null ? null : this.query.getCopy();
    }

    public void setUserQuery(SncEncodedQuery userQuery) {
        this.query = userQuery;
    }

    public void setDeleteQuery(SncEncodedQuery deleteQuery) {
        this.deleteQuery = deleteQuery;
    }

    public SncEncodedQuery getDeleteQuery() {
        return this.deleteQuery == null ? null : this.deleteQuery.getCopy();
    }

    public void setOverridesDefault(boolean overridesDefault) {
        this.overridesDefault = overridesDefault;
    }

    @JsonSerialize(using = BooleanSerializer.class)
    @JsonDeserialize(using = BooleanDeserializer.class)
    @JsonProperty("o")
    @JsonAlias("overridesDefault")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public boolean isOverridesDefault() {
        return this.overridesDefault;
    }

    public static boolean isUserQueryEmpty(MirrorJobQuery query) {
        // Null-safe: true for a null holder, a null user query or one whose isEmpty is true. Each
        // getUserQuery call here makes a separate copy.
        return query == null || query.getUserQuery() == null || query.getUserQuery().isEmpty();
    }
}
