/*
 * Turns a filter's date value into an inclusive two-element {start, finish} Date range.
 * evaluateDate first tries the text as a ConditionTypeDateValue name and sends each name to a
 * private builder; other text goes to the LocalizationHelper for parsing. Calendar-aligned
 * builders clone their start Calendar and step back one millisecond from the next boundary, so the
 * finish is the last instant inside the period. Rolling builders end at the moment they are
 * called. transformDateArrayToLongArray turns a result into epoch milliseconds.
 */
package com.lordeTia.dao.filter;

import com.lordeTia.util.DateUtils;
import com.lordeTia.util.LocalizationHelper;

import java.util.Calendar;
import java.util.Date;

public class ConditionTypeDateValueEvaluator {

	/**
	 * A null array gives null. Every element must be non-null, because getTime is called on each
	 * one.
	 */
	public static Long[] transformDateArrayToLongArray(Date[] dates) {
		if (dates != null) {
			Long[] result = new Long[dates.length];
			for (int i = 0; i < dates.length; i++) {
				result[i] = dates[i].getTime();
			}
			return result;
		} else {
			return null;
		}
	}

	/**
	 * Returns null when the text is neither a constant name nor parseable by the helper, so
	 * callers must check for null.
	 */
	public static Date[] evaluateDate(String dateValue, LocalizationHelper localizationHelper) {
		Date[] result = null;
		try {
			// Enum valueOf throws IllegalArgumentException for unknown names, which routes free
			// text into the catch below.
			ConditionTypeDateValue constant = ConditionTypeDateValue.valueOf(dateValue);
			result = switch (constant) {
				case TODAY -> getRangeForToday();
				case YESTERDAY -> getRangeForYesterday();
				case TOMORROW -> getRangeForTomorrow();
				case THIS_WEEK -> getRangeForThisWeek();
				case LAST_WEEK -> getRangeForLastWeek();
				case THIS_MONTH -> getRangeForThisMonth();
				case LAST_MONTH -> getRangeForLastMonth();
				case LAST_THREE_MONTHS -> getRangeForLastThreeMonths();

				case LAST_HOUR -> getRangeForLastHour();
				case LAST_TWO_HOURS -> getRangeForLastTwoHours();
				case LAST_FIFTEEN_MINUTES -> getRangeForLastFifteenMinutes();
				case LAST_THIRTY_MINUTES -> getRangeForLastThirtyMinutes();
				case LAST_MINUTE -> getRangeForLastMinute();
			};
		} catch (IllegalArgumentException ex) {
			// Any failure from either formatting call, not only a parse error, makes the whole
			// evaluation return null.
			try {
				// Not a named range - parsing based on localization settings
				result = new Date[]{
						localizationHelper.formatFilterFromDateTime(dateValue),
						localizationHelper.formatFilterToDateTime(dateValue)
				};
			} catch (Exception exQ) {
				return null;
			}
		}
		return result;
	}


	private static Date[] getRangeForLastMinute() {
		// This range ends now: finish is a copy taken before start is moved back, so the two
		// Calendars do not share state.
		Calendar startDate = DateUtils.getActualDate();
		Calendar finishDate = (Calendar) startDate.clone();
		startDate.add(Calendar.MINUTE, -1);
		return new Date[]{startDate.getTime(), finishDate.getTime()};
	}

	private static Date[] getRangeForLastThirtyMinutes() {
		Calendar startDate = DateUtils.getActualDate();
		Calendar finishDate = (Calendar) startDate.clone();
		startDate.add(Calendar.MINUTE, -30);
		return new Date[]{startDate.getTime(), finishDate.getTime()};
	}

	private static Date[] getRangeForLastFifteenMinutes() {
		Calendar startDate = DateUtils.getActualDate();
		Calendar finishDate = (Calendar) startDate.clone();
		startDate.add(Calendar.MINUTE, -15);
		return new Date[]{startDate.getTime(), finishDate.getTime()};
	}

	private static Date[] getRangeForLastTwoHours() {
		Calendar startDate = DateUtils.getActualDate();
		Calendar finishDate = (Calendar) startDate.clone();
		startDate.add(Calendar.HOUR_OF_DAY, -2);
		return new Date[]{startDate.getTime(), finishDate.getTime()};
	}

	private static Date[] getRangeForLastHour() {
		Calendar startDate = DateUtils.getActualDate();
		Calendar finishDate = (Calendar) startDate.clone();
		startDate.add(Calendar.HOUR_OF_DAY, -1);
		return new Date[]{startDate.getTime(), finishDate.getTime()};
	}

	/**
	 * Excludes the current month. Called on 15 May, start is 1 Feb and finish is 30 Apr
	 * 23:59:59.999, if the helper returns midnight.
	 */
	private static Date[] getRangeForLastThreeMonths() {
		Calendar startDate = DateUtils.getDateAtStartOfDay(new Date());
		// Setting day 1 before cloning makes both ends share the month boundary. Finish then steps
		// 1 ms back from it.
		startDate.set(Calendar.DAY_OF_MONTH, 1);
		Calendar finishDate = (Calendar) startDate.clone();

		startDate.add(Calendar.MONTH, -3);
		finishDate.add(Calendar.MILLISECOND, -1);

		return new Date[]{startDate.getTime(), finishDate.getTime()};
	}

	private static Date[] getRangeForLastMonth() {
		Calendar startDate = DateUtils.getDateAtStartOfDay(new Date());
		startDate.set(Calendar.DAY_OF_MONTH, 1);
		Calendar finishDate = (Calendar) startDate.clone();

		startDate.add(Calendar.MONTH, -1);
		finishDate.add(Calendar.MILLISECOND, -1);

		return new Date[]{startDate.getTime(), finishDate.getTime()};
	}

	private static Date[] getRangeForThisMonth() {
		Calendar startDate = DateUtils.getDateAtStartOfDay(new Date());
		startDate.set(Calendar.DAY_OF_MONTH, 1);
		Calendar finishDate = (Calendar) startDate.clone();
		// A month is added before subtracting 1 ms. For February the finish is the last
		// millisecond of Feb 28 or 29, because Calendar handles month length.
		finishDate.add(Calendar.MONTH, 1);
		finishDate.add(Calendar.MILLISECOND, -1);
		return new Date[]{startDate.getTime(), finishDate.getTime()};
	}

	private static Date[] getRangeForLastWeek() {
		Calendar startDate = DateUtils.getDateAtStartOfDay(new Date());
		// Calendar settles DAY_OF_WEEK within the current week according to its first-day-of-week
		// setting, so which Monday is picked depends on locale.
		startDate.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		Calendar finishDate = (Calendar) startDate.clone();
		// Only start moves back a week, while finish ends 1 ms before this week's Monday.
		startDate.add(Calendar.WEEK_OF_YEAR, -1);
		finishDate.add(Calendar.MILLISECOND, -1);
		return new Date[]{startDate.getTime(), finishDate.getTime()};
	}

	private static Date[] getRangeForThisWeek() {
		Calendar startDate = DateUtils.getDateAtStartOfDay(new Date());
		startDate.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		Calendar finishDate = (Calendar) startDate.clone();
		finishDate.add(Calendar.WEEK_OF_YEAR, 1);
		finishDate.add(Calendar.MILLISECOND, -1);
		return new Date[]{startDate.getTime(), finishDate.getTime()};
	}

	private static Date[] getRangeForTomorrow() {
		Calendar startDate = DateUtils.getDateAtStartOfDay(new Date());
		// Start moves to tomorrow before cloning, so finish is tomorrow plus one day minus 1 ms.
		startDate.add(Calendar.DAY_OF_YEAR, 1);
		Calendar finishDate = (Calendar) startDate.clone();
		finishDate.add(Calendar.DAY_OF_YEAR, 1);
		finishDate.add(Calendar.MILLISECOND, -1);
		return new Date[]{startDate.getTime(), finishDate.getTime()};
	}

	private static Date[] getRangeForYesterday() {
		Calendar startDate = DateUtils.getDateAtStartOfDay(new Date());
		Calendar finishDate = (Calendar) startDate.clone();
		// Finish stays at today's start minus 1 ms, so yesterday ends just before today begins.
		startDate.add(Calendar.DAY_OF_YEAR, -1);
		finishDate.add(Calendar.MILLISECOND, -1);
		return new Date[]{startDate.getTime(), finishDate.getTime()};
	}

	private static Date[] getRangeForToday() {
		Calendar startDate = DateUtils.getDateAtStartOfDay(new Date());
		Calendar finishDate = (Calendar) startDate.clone();
		finishDate.add(Calendar.DAY_OF_YEAR, 1);
		finishDate.add(Calendar.MILLISECOND, -1);
		return new Date[]{startDate.getTime(), finishDate.getTime()};
	}
}
