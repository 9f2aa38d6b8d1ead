/*
 * Holds the time zone handed to unmarshalling, set from the required mirrorTable.timeZone
 * property.
 */
package com.lordeTia.ws_impl;

import com.lordeTia.ws.UnmarshallerConfig;

import java.util.TimeZone;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class UnmarshallerConfigImpl implements UnmarshallerConfig {

    private TimeZone userTimeZone;

    @Override
    public TimeZone userTimeZone() {
        return userTimeZone;
    }

    @Value("${lordeTia.mirrorTable.timeZone}")
    public void setUserTimeZone(String userTimeZone) {
        // TimeZone.getTimeZone returns GMT for an unrecognized ID instead of throwing, so a
        // mistyped zone silently becomes GMT.
        this.userTimeZone = TimeZone.getTimeZone(userTimeZone);
    }
}
