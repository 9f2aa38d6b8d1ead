/*
 * Renders a parsed ConditionGroup tree as readable text by recursing through nested groups and
 * rendering each ConditionItem as a quoted column label, a localized operator and, for operators
 * that take one, a value. Column labels, types and choice labels come from sysChoiceService;
 * date-time values are reformatted through DateTimeInQuery and SncDateHelper into the user's
 * format. Lookup or conversion failures fall back to raw column names and raw values rather than
 * failing the whole text.
 */
package com.lordeTia.web.filter.query;

import com.lordeTia.dao.filter.Condition;
import com.lordeTia.dao.filter.ConditionEntry;
import com.lordeTia.dao.filter.ConditionGroup;
import com.lordeTia.dao.filter.ConditionItem;
import com.lordeTia.dao.filter.ConditionOperator;
import com.lordeTia.dao.filter.ConditionType;
import com.lordeTia.dao.filter.ConditionTypeDueDateValue;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.dto.ChoiceDto;
import com.lordeTia.dto.ChoiceValue;
import com.lordeTia.service.synchronization.settings.SysChoiceService;
import com.lordeTia.service.sysuimetadata.SysDataProviderRequest;
import com.lordeTia.util.SncDateHelper;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Component;

@Component
public class HumanReadableCondition {

    private final MessageSourceAccessor messageSourceAccessor;
    private final SysChoiceService sysChoiceService;
    private final DateTimeInQuery dateTimeInQuery;
    private final SncDateHelper sncDateHelper;


    public HumanReadableCondition(MessageSourceAccessor messageSourceAccessor, SysChoiceService sysChoiceService,
                                  DateTimeInQuery dateTimeInQuery, SncDateHelper sncDateHelper) {
        this.messageSourceAccessor = messageSourceAccessor;
        this.sysChoiceService = sysChoiceService;
        this.dateTimeInQuery = dateTimeInQuery;
        this.sncDateHelper = sncDateHelper;
    }

    /**
     * <strong>WARNING</strong>: The datetime column filtering is strict. Extracted raw value is evaluated using
     * the ServiceNow datetime format pattern which is strict. If this call is surrounded by try-catch fallback
     * in case of raw string with query will be used.
     */
    public String toHumanReadable(ConditionGroup rootConditionGroup, String tableName,
                                  SnowEntityDefinitionType type) {
        // Starts at level 0, the only level at which the block-style "All of these conditions must
        // be met" layout can be chosen.
        return toHumanReadable(rootConditionGroup, tableName, type, 0);
    }

    public String toHumanReadable(ConditionGroup rootConditionGroup, String tableName,
                                  SnowEntityDefinitionType type, int level) {
        var sb = new StringBuilder();

        var groups = rootConditionGroup.getGroup();
        var operator = rootConditionGroup.getOperator();

        // The block layout is used only for a top-level OR that holds at least one AND subgroup,
        // e.g. (a AND b) OR c; each top-level child then becomes its own "OR all of these" block.
        boolean isNQ = level == 0 && operator == ConditionGroup.ConditionGroupOperator.OR &&
                groups.stream().anyMatch(it -> it instanceof ConditionGroup cg &&
                        cg.getOperator() == ConditionGroup.ConditionGroupOperator.AND);

        // One space per nesting level, so level 2 content is indented by two spaces.
        String padding = " ".repeat(level);

        if (groups != null) {
            boolean first = true;
            for (int i = 0; i < groups.size(); ++i) {
                Condition condition = groups.get(i);
                // Empty subgroups are skipped and are not counted when separators
                // are chosen.
                if (condition instanceof ConditionGroup cg && cg.isEmpty()) {
                    continue;
                }

                // The first rendered child gets the block header, later ones the OR block header;
                // outside block layout only later children get a separator.
                if (first && isNQ) {
                    sb.append("All of these conditions must be met\n");
                } else if (!first && isNQ) {
                    sb.append("\n\nOR all of these conditions must be met\n");
                } else if (!first) {
                    if (operator == ConditionGroup.ConditionGroupOperator.OR) {
                        sb.append(" or ");
                    } else if (operator == ConditionGroup.ConditionGroupOperator.AND) {
                        // AND puts "and" on its own padded line; OR joins items on one line with "
                        // or ".
                        sb.append("\n").append(padding).append("and\n");
                    }
                }
                first = false;

                if (condition instanceof ConditionGroup conditionGroup) {
                    sb.append(padding).append(
                            toHumanReadable(conditionGroup, tableName, type, level + 1));
                } else if (condition instanceof ConditionItem conditionItem) {
                    // Items under OR are not padded so that they read inline after the preceding "
                    // or ".
                    if (operator != ConditionGroup.ConditionGroupOperator.OR) {
                        sb.append(padding);
                    }
                    sb.append(toHumanReadable(conditionItem, tableName, type));
                }
            }
        }

        return sb.toString();
    }

    public String toHumanReadable(ConditionItem conditionItem, String tableName,
                                   SnowEntityDefinitionType type) {
        ConditionEntry entry = conditionItem.getEntry();
        ConditionOperator conditionOperator = conditionItem.getOperator();

        String columnName = null;
        ConditionType conditionType = null;
        List<ChoiceValue> choiceValues = null;

        try {
            // Resolves the column's label, condition type and choice values for the given table
            // and type; these drive how the value is rendered below.
            ChoiceDto choice = sysChoiceService.getChoice(
                    SysDataProviderRequest.fromNameAndType(tableName, type, true),
                    entry.getColumnName());
            columnName = choice.getColumnLabel();
            conditionType = choice.getType();
            choiceValues = choice.getChoiceValues();
        } catch (Exception e) {
            // ignore - the raw column name is used when no label is available
        } finally {
            // Runs whether or not the lookup threw, so a failed lookup or an empty label both fall
            // back to the raw column name.
            if (columnName == null || columnName.isEmpty()) {
                columnName = entry.getColumnName();
            }
        }

        String result;
        result = "\"" + columnName + "\" " + messageSourceAccessor.getMessage(conditionOperator.getRbKey());
        // Operators listed in LOCALIZED_ENUMS_WITHOUT_VALUE render without any value text.
        if (!ConditionOperator.LOCALIZED_ENUMS_WITHOUT_VALUE.contains(conditionOperator)) {
            result += " " + getValueAsString(conditionItem, conditionType, choiceValues);
        }

        return result;
    }

    /**
     * Accepts three forms: the gs.dateGenerate form, the plain 'yyyy-MM-dd HH:mm:ss' form, and the
     * name of a ConditionTypeDueDateValue constant; empty or null gives an empty string.
     */
    public String formatDateTime(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }

        // The date is the text up to the first quote or whitespace after the prefix, and the time
        // is the text after the last quote, comma or whitespace. E.g.
        // javascript:gs.dateGenerate('D', 'T') becomes 'D T' before conversion.
        if (dateTimeInQuery.isValidServiceNowFormat(value) && value.startsWith("javascript:gs.dateGenerate")) {
            // Strip in case of value 'javascript:gs.dateGenerate('DATE', 'TIME')'
            String date = value.replace("javascript:gs.dateGenerate('", "").replaceAll("['\\s].*", "");
            // The greedy pattern removes everything up to the last quote, comma or whitespace,
            // which leaves only the time part in both the comma-separated and the space-separated
            // variants.
            String time = value.replace("')", "").replaceAll(".*[',\\s]", "");
            return convertServiceNowDataTimeToUserDateTime(date + " " + time);
        }

        String formattedValue;
        // A plain 'yyyy-MM-dd HH:mm:ss' value is converted directly.
        if (dateTimeInQuery.isValidServiceNowFormat(value)) {
            // Query format
            formattedValue = convertServiceNowDataTimeToUserDateTime(value);
        } else {
            // Relative date format
            try {
                // valueOf throws for any string that is not an exact constant name, which sends
                // the value to the date-time conversion in the catch block instead.
                var typeDateValue = ConditionTypeDueDateValue.valueOf(value);
                formattedValue = messageSourceAccessor.getMessage(typeDateValue.getRbKey());
            } catch (Exception e) {
                // Not a ConditionTypeDueDateValue, ignore, it's a proper date-time value or old date-time value
                // that couldn't be formatted with dateTimeInQuery.isValidServiceNowFormat
                formattedValue = convertServiceNowDataTimeToUserDateTime(value);
            }
        }

        return formattedValue;
    }

    /**
     * Null values become an empty quoted string. Select-type columns show each value's choice
     * label, unmatched values stay as they are, and all are quoted. Glide date-time values are
     * formatted but not quoted. Other arrays are quoted per element and wrapped in brackets, e.g.
     * ["a", "b"].
     */
    private String getValueAsString(ConditionItem conditionItem, ConditionType conditionType, List<ChoiceValue> choiceValues) {
        var value = conditionItem.getValue();
        var defaultValue = quote(value != null ? value.toString() : "");

        String valueAsString = defaultValue;
        if ((conditionType == ConditionType.SELECT_QUERY_BUILDER_NUMBER
                || conditionType == ConditionType.SELECT_QUERY_BUILDER) && choiceValues != null && value != null) {

            // Picks the first choice whose value equals the item and shows its label.
            UnaryOperator<String> getSingleItemValue = (item) -> quote(choiceValues.stream()
                    .filter(it -> Objects.equals(item, it.value()))
                    .findFirst()
                    .map(ChoiceValue::label)
                    .orElse(item));

            if (value.getClass().isArray()) {
                valueAsString = wrapArray(Stream.of(toArray(value))
                        .map(it -> getSingleItemValue.apply(it.toString()))
                        .collect(Collectors.joining(", ")));
            } else {
                valueAsString = getSingleItemValue.apply(value.toString());
            }
        } else if (conditionType == ConditionType.QUERY_BUILDER_GLIDE_DATE_TIME) {
            if (value != null) {
                if (value.getClass().isArray()) {
                    valueAsString = wrapArray(Stream.of(toArray(value))
                            .map(it -> formatDateTime(it.toString()))
                            .collect(Collectors.joining(", ")));
                } else {
                    valueAsString = formatDateTime(value.toString());
                }
            } else {
                valueAsString = "";
            }
        } else if (value != null && value.getClass().isArray()) {
            valueAsString = wrapArray(Stream.of(toArray(value))
                    .map(it -> quote(it.toString()))
                    .collect(Collectors.joining(", ")));
        }
        return valueAsString;
    }

    /**
     * Unchecked cast used so that Stream.of receives the array's elements rather than the array as
     * one element.
     */
    @SuppressWarnings("unchecked")
    private <T> T[] toArray(Object value) {
        return (T[]) value;
    }

    private String quote(String value) {
        return "\"" + (value != null ? value : "") + "\"";
    }

    private String wrapArray(String value) {
        return "[" + (value != null ? value : "") + "]";
    }

    /**
     * Parses with the ServiceNow pattern from sncDateHelper and reformats with the localized
     * common.dateTimeFormatWithSeconds pattern. Any failure, whether an unparsable value or a bad
     * pattern, returns the input unchanged.
     */
    private String convertServiceNowDataTimeToUserDateTime(String value) {
        try {
            String serviceNowDateTimeFormat = sncDateHelper.getDatetimeFormatPattern();
            String userDateTimeFormat = messageSourceAccessor.getMessage("common.dateTimeFormatWithSeconds");
            LocalDateTime dateTime = LocalDateTime.parse(value,
                    DateTimeFormatter.ofPattern(serviceNowDateTimeFormat));
            //format the date-time as per your desired format
            return dateTime.format(DateTimeFormatter.ofPattern(userDateTimeFormat));
        } catch (Exception e) {
            // ignore - conversion failed - likely invalid format
        }
        return value;
    }

}
