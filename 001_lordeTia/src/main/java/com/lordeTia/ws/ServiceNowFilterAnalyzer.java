/*
 * Decides whether a ServiceNow encoded query could start or stop matching a record while that
 * record stays unchanged. canStopMatchingWithoutRecordUpdate decodes a few HTML entities and cuts
 * the query at each '^' that lies outside quotes and parentheses. It then asks
 * conditionCanChangeExternally about every piece, and the first yes ends the scan. Each piece
 * loses an OR or NQ prefix, and ORDERBY or GROUPBY pieces count as stable. A piece counts as
 * changeable when it holds a RELATIVE operator, a DYNAMIC option id, a dot-walked field, or a
 * JavaScript value other than a fixed date or time constructor. All members are static and keep no
 * state between calls.
 */
package com.lordeTia.ws;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ServiceNowFilterAnalyzer {

    private ServiceNowFilterAnalyzer() {
        // utility class, do not instantiate
    }

    /**
     * Looks for DYNAMIC followed by exactly 32 hex digits in any case, anywhere in the condition.
     */
    private static final Pattern DYNAMIC_FILTER_OPTION = Pattern.compile("DYNAMIC[0-9a-f]{32}", Pattern.CASE_INSENSITIVE);

    /**
     * Must match the whole fragment, with optional whitespace and a trailing ';'. The
     * back-references \1 and \3 force each argument to close with the quote it opened with. Group
     * 2 is the date and group 4 is the time.
     */
    private static final Pattern FIXED_DATE_GENERATE = Pattern.compile(
            "^javascript\\s*:\\s*gs\\.dateGenerate\\s*\\(\\s*(['\"])(\\d{4}-\\d{2}-\\d{2})\\1\\s*,\\s*(['\"])(\\d{2}:\\d{2}:\\d{2})\\3\\s*\\)\\s*;?\\s*$",
            Pattern.CASE_INSENSITIVE);

    /**
     * Accepts a date alone or a date and time joined by a space or 'T', so group 2 is either 10 or
     * 19 characters long.
     */
    private static final Pattern FIXED_GLIDE_DATE_TIME = Pattern.compile(
            "^javascript\\s*:\\s*new\\s+GlideDateTime\\s*\\(\\s*(['\"])(\\d{4}-\\d{2}-\\d{2}(?:[ T]\\d{2}:\\d{2}:\\d{2})?)\\1\\s*\\)\\s*;?\\s*$",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern FIXED_GLIDE_DATE = Pattern.compile(
            "^javascript\\s*:\\s*new\\s+GlideDate\\s*\\(\\s*(['\"])(\\d{4}-\\d{2}-\\d{2})\\1\\s*\\)\\s*;?\\s*$",
            Pattern.CASE_INSENSITIVE);

    /**
     * Unanchored, so find counts every "javascript:" occurrence in a value, including ones inside
     * quotes.
     */
    private static final Pattern JAVASCRIPT_PREFIX = Pattern.compile("javascript\\s*:", Pattern.CASE_INSENSITIVE);

    // Longer operators come before the operators they start with, e.g. "<=" before "<".
    private static final Pattern CONDITION_OPERATOR = Pattern.compile(
            "NOT IN|ISNOTEMPTY|ISEMPTY|NOTLIKE|STARTSWITH|ENDSWITH|NOTBETWEEN|BETWEEN|NOTON|RELATIVEGE|RELATIVEGT|RELATIVELE|RELATIVELT|RELATIVEEE|ANYTHING|INSTANCEOF|SAMEAS|NSAMEAS|MORETHAN|LESSTHAN|DYNAMIC|NOTEMPTYSTRING|EMPTYSTRING|LIKE|IN|ON|!=|>=|<=|=|>|<");

    /**
     * Returns true when at least one term in the encoded ServiceNow query can produce a
     * different result set over time with unchanged data in the current table.
     * <p>
     * Hard-coded JavaScript expressions are handled conservatively: only known constant
     * date/time constructors, whose value is fully fixed by the filter itself, are treated
     * as permanently stable. For example, {@code opened_at<javascript:gs.beginningOfLastYear()}
     * can change over time, while {@code opened_at<javascript:gs.dateGenerate('2026-01-01','00:00:00')}
     * is fully fixed. Any other JavaScript expression is treated as non-deterministic
     * over time because ServiceNow may evaluate it against the current user, current time,
     * or other dynamic context.
     */
    public static boolean canStopMatchingWithoutRecordUpdate(String encodedQuery) {
        // Null or blank input has no conditions, so nothing in it can change.
        if (encodedQuery == null || encodedQuery.isBlank()) {
            return false;
        }

        // Decoding comes first so an escaped "&#94;" splits conditions the same way a literal '^'
        // does.
        String decodedQuery = decodeHtmlEntities(encodedQuery).trim();
        for (String condition : splitEncodedQuery(decodedQuery)) {
            // Empty pieces come from "^^" or a trailing '^' and are skipped.
            if (condition.isBlank()) {
                continue;
            }
            if (conditionCanChangeExternally(condition)) {
                return true;
            }
        }
        return false;
    }

    private static boolean conditionCanChangeExternally(String condition) {
        // ORDERBY and GROUPBY pieces come back empty and are treated as stable by the next check.
        String normalized = removeConditionPrefix(condition.trim());
        if (normalized.isBlank()) {
            return false;
        }

        // Locale.ROOT keeps the upper-casing independent of the default locale.
        String upper = normalized.toUpperCase(Locale.ROOT);

        // A RELATIVE token anywhere in the condition counts, even inside the value.
        if (containsRelativeOperator(upper)) {
            return true;
        }

        // The pattern is case-insensitive, so the original-case text is enough here.
        if (DYNAMIC_FILTER_OPTION.matcher(normalized).find()) {
            return true;
        }

        ConditionParts parts = parseCondition(normalized);
        if (parts == null) {
            // Without an operator or with an empty field, only raw text is checked; for example,
            // "javascript:gs.now()" contains no operator text, so it reaches here and returns
            // true.
            return JAVASCRIPT_PREFIX.matcher(normalized).find() || upper.contains("DYNAMIC");
        }

        // A dot-walked field such as caller_id.name reads another record, so it can change while
        // this one stays the same.
        if (isDotWalkedField(parts.field)) {
            return true;
        }

        // Plain literal values skip this branch and end up stable.
        if (JAVASCRIPT_PREFIX.matcher(parts.value).find()) {
            return containsNonConstantJavaScript(parts.value);
        }

        return false;
    }

    /**
     * Returns true unless every JavaScript expression in the value is a fixed date or time
     * constructor.
     */
    private static boolean containsNonConstantJavaScript(String value) {
        Matcher matcher = JAVASCRIPT_PREFIX.matcher(value);
        int javaScriptCount = 0;
        while (matcher.find()) {
            javaScriptCount++;
        }

        if (javaScriptCount == 0) {
            return false;
        }

        List<String> fragments = splitJavaScriptFragments(value);
        // For example, "javascript:f('javascript:x')" counts two prefixes, but the quoted one does
        // not start a new fragment, so the counts differ.
        if (fragments.size() != javaScriptCount) {
            // Multiple JavaScript expressions inside one value make syntax ambiguous.
            // Keep conservative behavior instead of trying to understand ServiceNow's
            // full condition parser here.
            return true;
        }

        for (String fragment : fragments) {
            if (!isProvablyConstantJavaScript(fragment)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Each pattern must match the whole trimmed fragment before the range checks run.
     */
    private static boolean isProvablyConstantJavaScript(String expression) {
        String normalized = expression.trim();

        if (FIXED_DATE_GENERATE.matcher(normalized).matches()) {
            return isValidFixedDateGenerate(normalized);
        }

        if (FIXED_GLIDE_DATE_TIME.matcher(normalized).matches()) {
            return isValidFixedGlideDateTime(normalized);
        }

        if (FIXED_GLIDE_DATE.matcher(normalized).matches()) {
            return isValidFixedGlideDate(normalized);
        }

        return false;
    }

    private static boolean isValidFixedDateGenerate(String expression) {
        Matcher matcher = FIXED_DATE_GENERATE.matcher(expression);
        if (!matcher.matches()) {
            return false;
        }

        return isValidDateShape(matcher.group(2)) && isValidTimeShape(matcher.group(4));
    }

    private static boolean isValidFixedGlideDateTime(String expression) {
        Matcher matcher = FIXED_GLIDE_DATE_TIME.matcher(expression);
        if (!matcher.matches()) {
            return false;
        }

        String value = matcher.group(2);
        // Ten characters means date only; otherwise the date is in characters 0 to 9, the
        // separator is at 10, and the time starts at 11.
        if (value.length() == 10) {
            return isValidDateShape(value);
        }

        String date = value.substring(0, 10);
        String time = value.substring(11);
        return isValidDateShape(date) && isValidTimeShape(time);
    }

    private static boolean isValidFixedGlideDate(String expression) {
        Matcher matcher = FIXED_GLIDE_DATE.matcher(expression);
        return matcher.matches() && isValidDateShape(matcher.group(2));
    }

    /**
     * Only ranges are checked: month 1 to 12, day 1 to 31 whatever the month, year unchecked.
     * parseInt cannot fail because the patterns already guaranteed digits at these positions.
     */
    private static boolean isValidDateShape(String date) {
        if (date == null || date.length() != 10) {
            return false;
        }
        int month = Integer.parseInt(date.substring(5, 7));
        int day = Integer.parseInt(date.substring(8, 10));
        return month >= 1 && month <= 12 && day >= 1 && day <= 31;
    }

    /**
     * Hour 0 to 23, and minute and second 0 to 59, so a second of 60 fails.
     */
    private static boolean isValidTimeShape(String time) {
        if (time == null || time.length() != 8) {
            return false;
        }
        int hour = Integer.parseInt(time.substring(0, 2));
        int minute = Integer.parseInt(time.substring(3, 5));
        int second = Integer.parseInt(time.substring(6, 8));
        return hour >= 0 && hour <= 23 && minute >= 0 && minute <= 59 && second >= 0 && second <= 59;
    }

    private static List<String> splitJavaScriptFragments(String value) {
        List<String> result = new ArrayList<>();
        Matcher startMatcher = JAVASCRIPT_PREFIX.matcher(value);
        int searchFrom = 0;

        while (startMatcher.find(searchFrom)) {
            int start = startMatcher.start();
            int end = findJavaScriptFragmentEnd(value, start);
            result.add(value.substring(start, end).trim());
            searchFrom = end;
            // A fragment that reaches the end of the value ends the loop.
            if (searchFrom >= value.length()) {
                break;
            }
        }

        return result;
    }

    /**
     * Returns the index of the first '@' outside quotes at parenthesis depth zero, or the text
     * length if there is none.
     */
    private static int findJavaScriptFragmentEnd(String text, int start) {
        char quote = 0;
        boolean escaped = false;
        int parenthesisDepth = 0;

        for (int i = start; i < text.length(); i++) {
            char ch = text.charAt(i);

            if (escaped) {
                escaped = false;
                continue;
            }

            // Backslash escapes apply only inside quotes, so an escaped quote does not close the
            // string.
            if (quote != 0 && ch == '\\') {
                escaped = true;
                continue;
            }

            // The other quote character inside a quoted string is ordinary text, so 'a"b' stays
            // open until the next single quote.
            if (ch == '\'' || ch == '"') {
                if (quote == 0) {
                    quote = ch;
                } else if (quote == ch) {
                    quote = 0;
                }
                continue;
            }

            if (quote != 0) {
                continue;
            }

            if (ch == '(') {
                parenthesisDepth++;
                continue;
            }

            // An unmatched ')' is ignored, so the depth never goes below zero.
            if (ch == ')' && parenthesisDepth > 0) {
                parenthesisDepth--;
                continue;
            }

            if (ch == '@' && parenthesisDepth == 0) {
                return i;
            }
        }

        return text.length();
    }

    /**
     * Uses the same quote and parenthesis tracking as findJavaScriptFragmentEnd but keeps every
     * character except the splitting '^'. It always returns at least one element.
     */
    private static List<String> splitEncodedQuery(String query) {
        List<String> conditions = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        char quote = 0;
        boolean escaped = false;
        int parenthesisDepth = 0;

        for (int i = 0; i < query.length(); i++) {
            char ch = query.charAt(i);

            if (escaped) {
                current.append(ch);
                escaped = false;
                continue;
            }

            if (quote != 0 && ch == '\\') {
                current.append(ch);
                escaped = true;
                continue;
            }

            if (ch == '\'' || ch == '"') {
                current.append(ch);
                if (quote == 0) {
                    quote = ch;
                } else if (quote == ch) {
                    quote = 0;
                }
                continue;
            }

            if (quote == 0) {
                if (ch == '(') {
                    parenthesisDepth++;
                } else if (ch == ')' && parenthesisDepth > 0) {
                    parenthesisDepth--;
                }
            }

            if (ch == '^' && quote == 0 && parenthesisDepth == 0) {
                conditions.add(current.toString());
                current.setLength(0);

                // Keep OR/NQ prefixes attached to the next condition. They are needed
                // for readable analysis but do not change the date/time behavior here.
                if (startsWithIgnoreCase(query, i + 1, "OR")) {
                    // The prefix is stored in upper case whatever case the input used. For
                    // "^ORDERBYx" the "DERBYx" that follows is appended next, so the piece becomes
                    // "ORDERBYx" again and is still recognised.
                    current.append("OR");
                    i += 2;
                } else if (startsWithIgnoreCase(query, i + 1, "NQ")) {
                    current.append("NQ");
                    i += 2;
                }
                continue;
            }

            current.append(ch);
        }

        conditions.add(current.toString());
        return conditions;
    }

    private static ConditionParts parseCondition(String condition) {
        // The operator search is case-sensitive and takes the leftmost match. For example,
        // "priority<=2" splits into priority, "<=" and 2.
        Matcher matcher = CONDITION_OPERATOR.matcher(condition);
        if (!matcher.find()) {
            return null;
        }

        String field = condition.substring(0, matcher.start()).trim();
        String operator = matcher.group().trim();
        String value = condition.substring(matcher.end()).trim();

        // An operator at the very start leaves no field, and the condition is handled as unparsed.
        if (field.isEmpty()) {
            return null;
        }

        return new ConditionParts(field, operator, value);
    }

    private static boolean containsRelativeOperator(String upperCondition) {
        return upperCondition.contains("RELATIVEGE")
                || upperCondition.contains("RELATIVEGT")
                || upperCondition.contains("RELATIVELE")
                || upperCondition.contains("RELATIVELT")
                || upperCondition.contains("RELATIVEEE");
    }

    /**
     * Needs two or more segments, each one or more letters, digits or underscores. The split limit
     * of -1 keeps empty segments, so "a." and "a..b" fail.
     */
    private static boolean isDotWalkedField(String field) {
        if (field == null || field.isBlank()) {
            return false;
        }
        String[] segments = field.split("\\.", -1);
        if (segments.length < 2) {
            return false;
        }
        for (String segment : segments) {
            if (!segment.matches("[A-Za-z0-9_]+")) {
                return false;
            }
        }
        return true;
    }

    private static String removeConditionPrefix(String condition) {
        if (startsWithIgnoreCase(condition, 0, "ORDERBYDESC")) {
            return "";
        }
        if (startsWithIgnoreCase(condition, 0, "ORDERBY")) {
            return "";
        }
        if (startsWithIgnoreCase(condition, 0, "GROUPBY")) {
            return "";
        }
        // Has to follow the ORDERBY checks, because ORDERBY also starts with OR.
        if (startsWithIgnoreCase(condition, 0, "OR")) {
            return condition.substring(2);
        }
        if (startsWithIgnoreCase(condition, 0, "NQ")) {
            return condition.substring(2);
        }
        return condition;
    }

    private static boolean startsWithIgnoreCase(String text, int offset, String expected) {
        if (offset < 0 || offset + expected.length() > text.length()) {
            return false;
        }
        return text.regionMatches(true, offset, expected, 0, expected.length());
    }

    private static String decodeHtmlEntities(String input) {
        String result = input;
        // Only the listed entities are decoded, and the matching is case-sensitive, so other
        // spellings stay as text.
        result = result.replace("&gt;", ">");
        result = result.replace("&lt;", "<");
        result = result.replace("&quot;", "\"");
        result = result.replace("&#39;", "'");
        result = result.replace("&#x27;", "'");
        result = result.replace("&#94;", "^");
        result = result.replace("&#x5E;", "^");
        result = result.replace("<br>", "");
        result = result.replace("<br/>", "");
        result = result.replace("<br />", "");
        // &amp; is decoded last, so "&amp;gt;" becomes "&gt;" and not '>'. Each entity is decoded
        // only once.
        result = result.replace("&amp;", "&");
        return result;
    }

    private record ConditionParts(String field, String operator, String value) {
    }
}
