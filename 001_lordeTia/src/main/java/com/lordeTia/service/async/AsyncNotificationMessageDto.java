/*
 * Holds one message of a background process: its id, type, creation time and text. All four are
 * set once in the constructor and only read afterwards.
 */
package com.lordeTia.service.async;

import java.io.Serializable;
import java.util.Date;

/**
 * One message of a background process.
 */
@SuppressWarnings("serial")
public class AsyncNotificationMessageDto implements Serializable {

    private final Long id;
    private final AsyncNotificationMessageTypeDto type;
    /**
     * The Date is kept by reference, so a caller who mutates it later also changes this message's
     * time.
     */
    private final Date createTime;
    private final String message;

    public AsyncNotificationMessageDto(Long id, AsyncNotificationMessageTypeDto type, Date createTime, String message) {
        this.id = id;
        this.type = type;
        this.createTime = createTime;
        this.message = message;
    }

    public Long getId() {
        return id;
    }

    public AsyncNotificationMessageTypeDto getType() {
        return type;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public String getMessage() {
        return message;
    }
}
