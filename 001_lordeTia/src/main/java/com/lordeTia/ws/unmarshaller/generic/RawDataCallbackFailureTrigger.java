/*
 * Debug hook that throws DebugFailureException when received rows meet a configured condition. The
 * setting has the form table:column operator value. The code acts only when the column is sys_id
 * and the operator is >=. It then compares sys_id positions from SingleSysIdRange, so matching
 * rows stop processing on purpose.
 */
package com.lordeTia.ws.unmarshaller.generic;

import com.lordeTia.service.mirror.replication.impl.split.SingleSysIdRange;
import com.lordeTia.ws.connection.exception.DebugFailureException;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Trigger based on value in data
 */
@Component
public class RawDataCallbackFailureTrigger implements RawDataCallback {

    @Value("${lordeTia.debug.failCondition:}")
    private String failCondition;

    @Override
    public void afterDataReceived(String tableName, List<LinkedHashMap<String, Object>> rawRows) {
        // An unset or empty setting turns the check off before any pattern work.
        if (failCondition == null || "".equals(failCondition)) {
            return;
        }

        final Pattern pattern = Pattern.compile("([a-zA-Z0-9_-]+):([a-zA-Z0-9_-]+)([<>=!]+)([a-zA-Z0-9_-]+)");
        final Matcher matcher = pattern.matcher(failCondition);
        // A setting that does not match the format is ignored without an error.
        if (!matcher.matches()) {
            // Invalid format
            return;
        }

        final String patternTableName = matcher.group(1);
        // The table part is also tried with four digits after it, so for the table part task both
        // task and task0001 match.
        final Pattern rotatedTablePatter = Pattern.compile(patternTableName + "\\d\\d\\d\\d");
        final Pattern tableNamePattern;
        if (rotatedTablePatter.matcher(tableName).matches()) {
            tableNamePattern = rotatedTablePatter;
        } else {
            tableNamePattern = Pattern.compile(patternTableName);
        }
        String columnName = matcher.group(2);
        String operator = matcher.group(3);
        String value = matcher.group(4);

        if (!tableNamePattern.matcher(tableName).matches()) {
            return;
        }

        for (LinkedHashMap<String, Object> rawRow: rawRows) {
            if (rawRow.containsKey(columnName)) {
                // Any other column or operator passes the format check but never triggers a
                // failure.
                if (columnName.equals("sys_id") && (">=".equals(operator) && value != null)) {
                    final BigInteger patternValuePosition = SingleSysIdRange.getInstance().getPosition(value);
                    Object columnValue = rawRow.get(columnName);
                    // A row whose sys_id value is null also triggers. The first row that meets the
                    // condition throws, and later rows are not checked.
                    if (columnValue == null || SingleSysIdRange.getInstance().getPosition(columnValue.toString()).compareTo(patternValuePosition) >= 0) {
                        throw new DebugFailureException("Debug exception, condition met for record SysId=" + rawRow.get("sys_id"));
                    }
                }
            }
        }
    }

}
