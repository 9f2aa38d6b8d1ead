package com.lordeTia.web.validation.rules;

import com.aspectworks.awf.validation.rules.AbstractSimpleRule;

import java.time.ZoneId;
import java.util.TimeZone;

import org.springframework.util.Assert;

/**
 * Checks if the value of the property (which must be of String type) is a valid timezone identifier. If the String is null or empty, the rule passes and returns true.
 */
public class TimezoneRule extends AbstractSimpleRule {

    @Override
    protected boolean doValidate(Object toValidate) {
        if (toValidate == null) {
            return true;
        }
        Assert.isInstanceOf(String.class, toValidate, "Time zone must be instance of String");

        String zoneString = (String)toValidate;
        if (zoneString.isEmpty()) {
            return true;
        }
        // Unknown ids fall back to "GMT", so any other id means the zone was recognised.
        TimeZone testZone = TimeZone.getTimeZone(zoneString);
        if (!"GMT".equals(testZone.getID())) {
            return true;
        }
        // Tells a real "GMT" from the fallback. For example, "Foo/Bar" maps to GMT and is not in
        // this set, so it fails.
        return ZoneId.getAvailableZoneIds().contains(zoneString);
    }
}
