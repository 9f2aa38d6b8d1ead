package com.lordeTia.util;

import com.lordeTia.service.LordeTiaException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * Parses and formats dates with the configured patterns; parsing defaults to UTC, while formatting
 * defaults to the configured time zone.
 */
@Component
public class SncDateHelper {
  
  private static final Logger logger = LoggerFactory.getLogger(SncDateHelper.class);
  public static final String UTC = "UTC";
  public static final TimeZone UTC_TIME_ZONE = TimeZone.getTimeZone(UTC);
  
  @Value("${serviceNow.datetime.format}")
  private String datetimeFormatPattern;
  @Value("${serviceNow.date.format}")
  private String dateFormatPattern;
  /**
   * Set through the annotated setter below, not by field injection.
   */
  private Pattern dateFormatRegexpPattern;
  private Integer dateFormatRegexpPatternExactLength;
  
  // default time zone used for formatting dates
  @Value("${serviceNow.date.timezone}")
  private String dateTimeZone;

  public Date parseDate(String dateInString) {
    // The text is read as UTC, not in dateTimeZone.
    return parseDate(dateInString, this.datetimeFormatPattern);
  }

  public Date parseDateWithoutTime(String dateInString) {
    return parseDate(dateInString, this.dateFormatPattern);
  }

  public Date parseDate(String dateInString, String pattern) {
    // Every parse overload without an explicit zone uses UTC.
    return parseDate(dateInString, pattern, UTC);
  }

  public Date parseDate(String dateInString, String pattern, String timeZone) {
    // TimeZone.getTimeZone returns GMT for an unrecognised ID instead of failing.
    return parseDate(dateInString, pattern, TimeZone.getTimeZone(timeZone));
  }

  public Date parseDate(String dateInString, String pattern, TimeZone timeZone) {
    Assert.notNull(dateInString, "Input date can not be null.");

    // A new formatter is created on every call because SimpleDateFormat is not thread-safe and
    // this bean is shared.
    SimpleDateFormat format = new SimpleDateFormat(pattern);
    format.setTimeZone(timeZone);

    try {
      // parse(String) reads from the start and does not require the whole text to be consumed, so
      // trailing characters can be ignored.
      return format.parse(dateInString);
    } catch (ParseException e) {
      String errorMessage = "Error during parsing date in String to Date with pattern = " + pattern;
      logger.error(errorMessage, e);
      // The checked ParseException is logged and then rethrown as an unchecked
      // LordeTiaException.
      throw new LordeTiaException(errorMessage, e);
    }
  }

  public Date parseObjectToDate(Object dateToParse, String timeZone) {
    if (dateToParse instanceof Calendar) {
      // Calendar and Date are returned as the same instant; timeZone is used only for strings.
      return ((Calendar) dateToParse).getTime();
    } else if (dateToParse instanceof Date) {
      return (Date) dateToParse;
    } else if (dateToParse instanceof String) {
      return parseDate((String) dateToParse, this.datetimeFormatPattern, timeZone);
    } else {
      // Null also ends up here, because instanceof is false for null.
      throw new LordeTiaException("Could not convert object to Date: " + dateToParse);
    }
  }

  public String formatDate(Date dateToFormat) {
    // Uses the configured zone, whereas parseDate assumes UTC.
    return formatDate(dateToFormat, this.dateTimeZone);
  }

  /**
   * Format date toString with default datetime format
   * @param dateToFormat date to format
   * @param timeZone timezone which is will date have after formatting. Field can not be null.
   * @return date in String format with default datetime format
   */
  public String formatDate(Date dateToFormat, String timeZone) {
    // A null zone is rejected here with IllegalArgumentException.
    Assert.notNull(timeZone, "Timezone must not be null.");
    return formatDate(dateToFormat, this.datetimeFormatPattern, TimeZone.getTimeZone(timeZone));
  }
  
  /**
   * Format date toString with default datetime format
   * @param dateToFormat date to format
   * @param timeZone timezone which is will date have after formatting.
   * @return date in String format with default datetime format
   */
  public String formatDate(Date dateToFormat, TimeZone timeZone) {
    return formatDate(dateToFormat, this.datetimeFormatPattern, timeZone);
  }

  /**
   * Format date toString with given format
   * @param dateToFormat date to format
   * @param pattern SimpleDateFormat pattern
   * @param timeZone timezone which is will date have after formatting
   * @return date in String format with given format
   */
  public String formatDate(Date dateToFormat, String pattern, String timeZone) {
    return formatDate(dateToFormat, pattern, TimeZone.getTimeZone(timeZone));
  }

  /**
   * Format date toString with given format
   * @param dateToFormat date to format
   * @param pattern SimpleDateFormat pattern
   * @param timeZone timezone which is will date have after formatting
   * @return date in String format with given format
   */
  private String formatDate(Date dateToFormat, String pattern, TimeZone timeZone) {
    // All format overloads end here, so a null date is rejected by every one of them.
    Assert.notNull(dateToFormat, "DateToFormat can not be null.");
    
    SimpleDateFormat format = new SimpleDateFormat(pattern);
    format.setTimeZone(timeZone);
    return format.format(dateToFormat);
  }

  /**
   * Check if date is in format without time.
   * 
   * @param date date to check
   * @return true if date is in format without time, false otherwise
   */
  public boolean isDateWithoutTime(String date) {
    if (date == null) {
      return false;
    }
    
    // is there a required exact length?
    if (dateFormatRegexpPatternExactLength != null) {
      // yes and the length of input is different
      if (date.length() != dateFormatRegexpPatternExactLength) {
        return false;
      }
    }
    
    // let's finally do regex matching
    return dateFormatRegexpPattern.matcher(date).matches();
  }
  
  /**
   * Convert date to calendar object with timezone of parameter
   * @param date date to convert
   * @param timeZone time zone of the calendar
   * @return calendar set to the given date
   */
  public Calendar convertDateToTimeZoneCalendar(Date date, String timeZone) {
    // An unknown zone ID falls back to GMT.
    Calendar cal = new GregorianCalendar(TimeZone.getTimeZone(timeZone));
    cal.setTime(date);
    return cal;
  }

  /**
   * The regex is compiled once at injection, so an invalid expression throws
   * PatternSyntaxException when the bean is set up.
   */
  @Value("${serviceNow.date.format.regexp}")
  public void setDateFormatPatternRegexp(String dateFormatRegexpPattern) {
    this.dateFormatRegexpPattern = Pattern.compile(dateFormatRegexpPattern);
  }
  
  /**
   * Set date format pattern to null.
   */
  public void clearDateFormatPatternRegexp() {
    this.dateFormatRegexpPattern = null;
  }
  
  /**
   * This overload shares its name with the String setter but sets the exact length; the property
   * has no default.
   */
  @Value("${serviceNow.date.format.regexp.exactLength}")
  public void setDateFormatPatternRegexp(Integer dateFormatRegexpPatternExactLength) {
    this.dateFormatRegexpPatternExactLength = dateFormatRegexpPatternExactLength;
  }
  
  /**
   * Set dateFormatPattern value.
   * @param dateFormatPattern Pattern to set
   */
  public void setDateFormatPattern(String dateFormatPattern) {
    this.dateFormatPattern = dateFormatPattern;
  }
  
  /**
   * Set datetimeFormatPattern value
   * @param datetimeFormatPattern Pattern to set
   */
  public void setDatetimeFormatPattern(String datetimeFormatPattern) {
    this.datetimeFormatPattern = datetimeFormatPattern;
  }
  
  /**
   * Get datetimeFormatPattern value
   */
  public String getDatetimeFormatPattern() {
    return this.datetimeFormatPattern;
  }
}
