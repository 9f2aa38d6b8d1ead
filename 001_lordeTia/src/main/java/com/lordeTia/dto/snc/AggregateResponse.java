package com.lordeTia.dto.snc;

import com.lordeTia.ws.impl.rest.json.deserializers.RestAggregateResponseJsonDeserializer;

import java.util.Date;
import java.util.Optional;

import tools.jackson.databind.annotation.JsonDeserialize;

/**
 * Built by a custom deserializer. max stays untyped because its runtime type depends on the
 * aggregated field.
 */
@JsonDeserialize(using = RestAggregateResponseJsonDeserializer.class)
public class AggregateResponse {

    private final Long count;
    private final Object max;
    private final Optional<Boolean> aclCheck;

    /**
     * No max value and an empty ACL check. aclCheck is never null through these constructors.
     */
    public AggregateResponse(Long count) {
        this(count, null, Optional.empty());
    }

    public AggregateResponse(Long count, Object max) {
        this(count, max, Optional.empty());
    }

    public AggregateResponse(Long count, Object max, Optional<Boolean> aclCheck) {
        this.count = count;
        this.max = max;
        this.aclCheck = aclCheck;
    }

    public Long getCount() {
        return count;
    }

    public Object getMax() {
        return max;
    }

    /**
     * Util method to be used in case that you want to work with the max value as a date.
     * 
     * @return the {@link Date}, or {@code null}
     */
    public Date getMaxAsDate() {
        if (max == null) {
            return null;
        }

        return (Date) max;
    }

    public Optional<Boolean> getAclCheck() {
        return aclCheck;
    }
}
