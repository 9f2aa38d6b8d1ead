/*
 * Resolves localized messages and date formats from a MessageSource. The locale comes from a
 * LocaleProvider unless a method takes one directly. The patterns for dates, date-times and ISO
 * date-times are themselves messages under fixed keys, so each locale defines its own. Parse and
 * filter methods turn user text into Dates and shift them through TimezoneUtils. The enum methods
 * fill in display values from resource keys.
 */
package com.lordeTia.util;

import com.google.common.collect.ImmutableList;
import com.lordeTia.dao.filter.LocalizedEnum;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

@Component
public class LocalizationHelper {
    private static final Logger logger = LoggerFactory.getLogger(LocalizationHelper.class);

    /**
     * These message keys hold the date, date-time and ISO date-time patterns for each locale.
     */
    public static final String DATE_FORMAT_KEY = "common.dateFormat";
    public static final String DATE_TIME_FORMAT_KEY = "common.dateTimeFormat";
    public static final String DATE_TIME_FORMAT_ISO_KEY = "common.dateTimeFormatIso";

    private final MessageSource messageSource;
    private final LocaleProvider localeProvider;

    @Autowired
    public LocalizationHelper(MessageSource messageSource) {
        // Spring uses this constructor. With no provider given, the locale is the one
        // LocaleContextHolder holds for the current thread.
        this(messageSource, null);
    }

    private LocalizationHelper(MessageSource messageSource, LocaleProvider localeProvider) {
        this.messageSource = messageSource;
        // A null provider is replaced by an anonymous one that keeps the interface default.
        this.localeProvider = Objects.requireNonNullElseGet(localeProvider, () -> new LocaleProvider() {});
    }

    /**
     * Creates instance with custom LocaleProvider implementation.
     *
     * @param messageSource For accessing localized messages
     * @param localeProvider For providing instances of Locale representing the active localization.
     * @return instance of LocalizationHelper
     */
    public static LocalizationHelper create(MessageSource messageSource, LocaleProvider localeProvider) {
        return new LocalizationHelper(messageSource, localeProvider);
    }

    public String localize(String key, Object[] arguments) {
        return messageSource.getMessage(key, arguments, localeProvider.getLocale());
    }

    public String localize(String key, Object[] arguments, Locale locale) {
        return messageSource.getMessage(key, arguments, locale);
    }

    public String formatDate(Date date) {
        return formatDate(date, localeProvider.getLocale());
    }

    public String formatDateTime(Date dateTime) {
        return formatDateTime(dateTime, localeProvider.getLocale());
    }

    public String offsetUserTimezoneAndFormatDatetime(Date dateTime) {
        Date userDateTime = TimezoneUtils.getAsUserTimezone(dateTime);

        return formatDateTime(userDateTime, localeProvider.getLocale());
    }

    public String formatDate(Date date, Locale locale) {
        var dateFormat = messageSource.getMessage(DATE_FORMAT_KEY, null, locale);
        // A new SimpleDateFormat is built on every call, so no formatter instance is shared
        // between calls.
        var simpleDateFormat = new SimpleDateFormat(dateFormat);

        return simpleDateFormat.format(date);
    }

    public String formatDateTime(Date dateTime, Locale locale) {
        var dateTimeFormat = messageSource.getMessage(DATE_TIME_FORMAT_KEY, null, locale);
        var simpleDateTimeFormat = new SimpleDateFormat(dateTimeFormat);

        return simpleDateTimeFormat.format(dateTime);
    }

    public String formatLocalDateTimeIso(LocalDateTime localDateTime) {
        var locale = localeProvider.getLocale();
        var dateTimeIsoFormat = messageSource.getMessage(DATE_TIME_FORMAT_ISO_KEY, null, locale);
        // The formatter also takes the locale, so localized month or day names follow it.
        var formatter = DateTimeFormatter.ofPattern(dateTimeIsoFormat, locale);

        return localDateTime.format(formatter);
    }

    public Date formatFilterFromDateTime(String value) {
        // parseDateTime returns null for text it cannot parse.
        Date date = parseDateTime(value);
        var calendar = Calendar.getInstance();
        Date localDate = TimezoneUtils.getAsServerTimezone(date);
        calendar.setTime(localDate);
        // Adding zero seconds keeps the parsed time as the lower bound of the filter.
        calendar.add(Calendar.SECOND, 0);
        return calendar.getTime();
    }

    public Date formatFilterToDateTime(String value) {
        Date date = parseDateTime(value);
        var calendar = Calendar.getInstance();
        Date localDate = TimezoneUtils.getAsServerTimezone(date);
        calendar.setTime(localDate);
        // Example: if the pattern stops at minutes, "10:15" parses to 10:15:00 and becomes
        // 10:15:59. That is the last second of the minute, which makes the upper bound inclusive.
        calendar.add(Calendar.SECOND, 59);
        return calendar.getTime();
    }

    /**
     * Uses the same locale date-time pattern as formatDateTime, so with the same locale its output
     * parses back.
     */
    public Date parseDateTime(String source) {
        try {
            var dateTimeFormat = messageSource.getMessage(DATE_TIME_FORMAT_KEY, null, localeProvider.getLocale());
            var simpleDateTimeFormat = new SimpleDateFormat(dateTimeFormat);

            return simpleDateTimeFormat.parse(source);
        } catch (ParseException e) {
            logger.error("There is exception with parsing of string Date", e);
            // A parse failure is logged and gives null instead of an exception, so callers must
            // check the result.
            return null;
        }
    }

    public void localizedEnum(LocalizedEnum e, Locale locale) {
        // Looks up the enum's resource key in the given locale and stores the text on the enum
        // object itself, so the passed objects are changed.
        e.setDisplayValue(
                messageSource.getMessage(e.getRbKey(), null, locale));
    }

    public void localizedEnum(ImmutableList<? extends LocalizedEnum> listEnums) {
        // The provider is asked for the locale again for each element.
        listEnums.forEach(e -> localizedEnum(e, localeProvider.getLocale()));
    }

    public void localizedEnum(ImmutableList<? extends LocalizedEnum> listEnums, Locale locale) {
        for (LocalizedEnum e : listEnums) {
            localizedEnum(e, locale);
        }
    }

    public String getDatePattern() {
        return messageSource.getMessage(
                DATE_FORMAT_KEY,
                null,
                localeProvider.getLocale()
        );
    }

    public interface LocaleProvider {
        /**
         * Defaults to the locale that LocaleContextHolder holds for the current thread.
         */
        default Locale getLocale() {
            return LocaleContextHolder.getLocale();
        }
    }

    /**
     * Returns the same locale on every call, whatever the thread's locale context holds.
     */
    public static class StaticLocaleProvider implements LocaleProvider {
        private final Locale locale;

        public StaticLocaleProvider(Locale locale) {
            this.locale = locale;
        }

        @Override
        public Locale getLocale() {
            return locale;
        }
    }
}
