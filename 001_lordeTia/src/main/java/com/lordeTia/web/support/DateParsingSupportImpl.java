/*
 * Converts between user-entered date-time text and Date values, using format patterns read from
 * the message source and the user's timezone from TimezoneUtils. SncDateHelper does the actual
 * parsing and formatting. Every failure is logged at info level and turned into null, so callers
 * get null alike for missing, empty or unparseable input.
 */
package com.lordeTia.web.support;

import com.lordeTia.util.SncDateHelper;
import com.lordeTia.util.TimezoneUtils;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Component;

@Component
public class DateParsingSupportImpl implements DateParsingSupport{

    final private Logger logger = LoggerFactory.getLogger(getClass());

    private final SncDateHelper sncDateHelper;
    private final MessageSourceAccessor messageSourceAccessor;

    @Autowired
    public DateParsingSupportImpl(SncDateHelper sncDateHelper, MessageSourceAccessor messageSourceAccessor) {
        this.sncDateHelper = sncDateHelper;
        this.messageSourceAccessor = messageSourceAccessor;
    }

    @Override
    public Date parseUserInputDateTimeToUtcDate(String input) {
        // Only null and the empty string stop here; any other text, whitespace included, goes to
        // the parser.
        if (input == null || "".equals(input)) {
            return null;
        }

        String dateTimeFormat = messageSourceAccessor.getMessage("common.dateTimeFormat");

        try {
            return sncDateHelper.parseDate(input, dateTimeFormat, TimezoneUtils.getUserTimezoneString());
        } catch (Exception e) {
            logger.info("Could not convert syncFromDateTime to server side date.", e);
            return null;
        }
    }

    @Override
    public String formatToUserInput(Date input) {
        return formatToUserInput("common.dateTimeFormat",input);
    }

    @Override
    public String formatToUserInputWithSeconds(Date input) {
        return formatToUserInput("common.dateTimeFormatWithSeconds",input);
    }

    /**
     * Shared by both public formatters, which differ only in the message key of the pattern, one
     * with seconds and one without.
     */
    private String formatToUserInput(String code, Date input){
        if (input == null) {
            return null;
        }

        String dateTimeFormat = messageSourceAccessor.getMessage(code);
        try {
            return sncDateHelper.formatDate(input, dateTimeFormat, TimezoneUtils.getUserTimezoneString());
        } catch (Exception e) {
            logger.info("Could not convert syncFromDateTime to user input format.", e);
            return null;
        }
    }
}
