/*
 * Turns a filter date value into a from/to pair of java.util.Date. A preset name is resolved
 * through ConditionTypeDueDateValue in the system default zone. Any other text is formatted and
 * parsed as a single date by the two helpers, and null is returned if that fails.
 */
package com.lordeTia.dao.filter;

import com.lordeTia.util.LocalizationHelper;
import com.lordeTia.web.filter.query.HumanReadableCondition;

import java.time.ZoneId;
import java.util.Date;

public class ConditionTypeDueDateValueEvaluator {
    public static Date[] evaluateDate(String dateValue, LocalizationHelper localizationHelper, HumanReadableCondition humanReadableCondition) {
        Date dateFrom;
        Date dateTo;
        try {
            // valueOf throws IllegalArgumentException for text that names no constant, which
            // routes the value to the literal-date branch.
            ConditionTypeDueDateValue conditionTypeDueDateValueStart = ConditionTypeDueDateValue.valueOf(dateValue);
            dateFrom = Date.from(conditionTypeDueDateValueStart.getStartDate().atZone(ZoneId.systemDefault()).toInstant());
            dateTo = Date.from(conditionTypeDueDateValueStart.getEndDate().atZone(ZoneId.systemDefault()).toInstant());
        } catch (IllegalArgumentException ex) {
            String date;
            try {
                date = humanReadableCondition.formatDateTime(dateValue);
                dateFrom = localizationHelper.formatFilterFromDateTime(date);
                dateTo = localizationHelper.formatFilterToDateTime(date);
            }
            catch(Exception ex2) {
                return null;
            }
        }
        return new Date[] {dateFrom, dateTo};
    }
}
