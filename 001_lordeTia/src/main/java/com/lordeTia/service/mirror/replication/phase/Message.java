package com.lordeTia.service.mirror.replication.phase;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lordeTia.service.mirror.errors.ErrorCode;

/**
 * A warning recorded on a step execution: its error code (may be null), the message key and the
 * key's arguments. Stored with the activity JSON and translated when the activity is shown.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Message {

    private final ErrorCode errorCode;
    private final String key;
    private final Object[] args;

    @JsonCreator
    public Message(@JsonProperty("errorCode") ErrorCode errorCode, @JsonProperty("key") String key, @JsonProperty("args") Object[] args) {
        this.errorCode = errorCode;
        this.key = key;
        this.args = args;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getKey() {
        return key;
    }

    public Object[] getArgs() {
        return args;
    }
}
