/*
 * Converts between a tree of filter conditions and encoded query strings in both directions.
 * buildQuery reads a map into a Condition through Jackson and ConditionDeserializer, then writes
 * groups and items, joining AND with "^", OR with "^OR" and a top-level OR of groups with "^NQ".
 * parseQuery tokenizes a string, cuts it at NQ tokens, reads each part into an AND of OR groups,
 * and checks each item's operator and values against the column's choice data. Both directions
 * look up column metadata through getChoice: from sysChoiceService when a table name is given,
 * otherwise from ConditionEntry.
 */
package com.lordeTia.web.filter;

import static com.lordeTia.dao.filter.ConditionGroup.ConditionGroupOperator.AND;
import static com.lordeTia.dao.filter.ConditionGroup.ConditionGroupOperator.OR;

import com.google.common.collect.ImmutableList;
import com.lordeTia.dao.filter.Condition;
import com.lordeTia.dao.filter.ConditionDeserializer;
import com.lordeTia.dao.filter.ConditionEntry;
import com.lordeTia.dao.filter.ConditionGroup;
import com.lordeTia.dao.filter.ConditionItem;
import com.lordeTia.dao.filter.ConditionOperator;
import com.lordeTia.dao.filter.ConditionType;
import com.lordeTia.dao.filter.ConditionTypeDueDateValue;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.dto.ChoiceDto;
import com.lordeTia.dto.ChoiceValue;
import com.lordeTia.service.synchronization.settings.ColumnNotFound;
import com.lordeTia.service.synchronization.settings.SysChoiceService;
import com.lordeTia.service.sysuimetadata.SysDataProviderRequest;
import com.lordeTia.util.LocalizationHelper;
import com.lordeTia.util.jackson.ObjectMapperFactory;
import com.lordeTia.web.filter.query.DateTimeInQuery;
import com.lordeTia.web.filter.query.InvalidTokenException;
import com.lordeTia.web.filter.query.QueryErrors;
import com.lordeTia.web.filter.query.QueryParsingException;
import com.lordeTia.web.filter.query.QueryTokenizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.springframework.beans.factory.annotation.Autowired;

import tools.jackson.core.JsonParser;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

public class SncEncodedQueryBuilder {

  public static final String BETWEEN_DELIMITER = "@";
  public static final String ONE_OF_DELIMITER = ",";
  private final ConditionDeserializer deserializer;
  private final ObjectMapper objectMapper;
  private final SysChoiceService sysChoiceService;
  private final DateTimeInQuery dateTimeInQuery;
  private final LocalizationHelper localizationHelper;
  /**
   * Supplies the message for each QueryParsingException thrown while parsing.
   */
  private final QueryErrors queryErrors = new QueryErrors();


  @Autowired
  public SncEncodedQueryBuilder(SysChoiceService sysChoiceService, DateTimeInQuery dateTimeInQuery, LocalizationHelper localizationHelper) {
    this.deserializer = new ConditionDeserializer();
    this.objectMapper = ObjectMapperFactory.getObjectMapper();
    this.sysChoiceService = sysChoiceService;
    this.dateTimeInQuery = dateTimeInQuery;
    this.localizationHelper = localizationHelper;
  }

  public String buildQuery(Map<String, Object> conditionMap, String tableName, SnowEntityDefinitionType type) throws IOException {
    // The map goes through a JSON tree and then a token parser because the deserializer reads from
    // a JsonParser; null is passed as its second argument.
    JsonNode jsonNode = objectMapper.valueToTree(conditionMap);
    JsonParser jsonParser = objectMapper.treeAsTokens(jsonNode);
    Condition condition = this.deserializer.deserialize(jsonParser, null);

    return buildQueryFromConditionStart(condition, tableName, type);
  }

  public ConditionGroup parseQuery(String query, String tableName, SnowEntityDefinitionType type) {
    try {
      Queue<QueryTokenizer.Token> tokens = new QueryTokenizer().tokenize(query);
      List<Queue<QueryTokenizer.Token>> tokenGroups = new ArrayList<>();

      // The list of groups starts with one entry, so even a query without NQ, or an empty one,
      // yields at least one group, and getFirst below always has an element.
      tokenGroups.add(new LinkedList<>());
      // NQ tokens are dropped and only start a new list, so "a=1^NQb=2" gives two groups of one
      // value each.
      for (QueryTokenizer.Token token : tokens) {
        if (token.type() == QueryTokenizer.TokenType.NQ) {
          tokenGroups.add(new LinkedList<>());
        } else {
          tokenGroups.getLast().add(token);
        }
      }

      List<ConditionGroup> conditionGroups = tokenGroups.stream()
          .map(tokenGroup -> parseQueryWithoutNq(tokenGroup, tableName, type))
          .toList();
      // A single part is returned as it is. Several parts become an OR of their AND groups, which
      // is the shape buildQueryFromConditionStart writes back with "^NQ".
      if (conditionGroups.size() <= 1) {
        return conditionGroups.getFirst();
      }
      return new ConditionGroup(conditionGroups.stream().map(it -> (Condition) it).toList(),
          OR);
    } catch (InvalidTokenException e) {
      throw new QueryParsingException(queryErrors.unknownExpression(e.getToken()));
    }
  }

  /// Creates ConditionGroup from queue of Tokens
  /// Token should **not** be divided by the NEW QUERY (^NQ) token
  public ConditionGroup parseQueryWithoutNq(Queue<QueryTokenizer.Token> tokens, String tableName, SnowEntityDefinitionType type) {
    // The result is always an AND group whose children are OR groups. An empty token queue gives
    // an empty AND group.
    List<Condition> rootConditions = new ArrayList<>();
    ConditionGroup root = new ConditionGroup(rootConditions, AND);

    if (tokens.isEmpty()) {
      return root;
    }
    List<Condition> toAdd = new ArrayList<>();
    // The first token must be a value; the tokens after it must alternate between operator and
    // value.
    toAdd.add(readValue(tokens.poll(), tableName, type));

    // Each pass takes one operator and one value. AND closes the pending OR group, while OR only
    // adds to it, so "a ^ b ^OR c" becomes AND[OR[a], OR[b, c]].
    while (tokens.size() >= 2) {
      QueryTokenizer.TokenType operator = readOperator(tokens.poll());
      if (QueryTokenizer.TokenType.AND.equals(operator) && !toAdd.isEmpty()) {
        rootConditions.add(new ConditionGroup(new ArrayList<>(toAdd), OR));
        toAdd.clear();
      }
      toAdd.add(readValue(tokens.poll(), tableName, type));
    }
    // A single leftover token means the query ends in an operator with no value after it.
    if (!tokens.isEmpty()) {
      throw new QueryParsingException(queryErrors.queryNotEndedProperly());
    }

    // The last pending OR group is only added here, because the loop closes a group only when it
    // meets an AND.
    if (!toAdd.isEmpty()) {
      rootConditions.add(new ConditionGroup(toAdd, OR));
    }
    return root;
  }

  private String buildQueryFromConditionStart(Condition condition, String tableName, SnowEntityDefinitionType type) {
    if (condition instanceof ConditionGroup conditionGroup) {
      boolean isOrGroup = conditionGroup.getOperator() == OR;
      boolean hasSubConditionGroup = conditionGroup.getGroup().stream().anyMatch(ConditionGroup.class::isInstance);

      // Only a top-level OR that holds at least one group is split into "^NQ" parts. For example,
      // OR[AND[x], AND[y]] becomes the text for x, then "^NQ", then the text for y; any other
      // shape is written as one query.
      if (isOrGroup && hasSubConditionGroup) {
        return conditionGroup.getGroup().stream()
            .map(it -> buildQueryFromCondition(it, tableName, type))
            .collect(Collectors.joining("^NQ"));
      }
    }
    return buildQueryFromCondition(condition, tableName, type);
  }

  private String buildQueryFromCondition(Condition condition, String tableName, SnowEntityDefinitionType type) {
    if (condition instanceof ConditionGroup conditionGroup) {
      return buildQueryFromConditionGroup(conditionGroup, tableName, type);
    }
    if (condition instanceof ConditionItem conditionItem) {
      return buildQueryFromConditionItem(conditionItem, tableName, type);
    }
    // A Condition that is neither a group nor an item produces empty text.
    return "";
  }

  private String buildQueryFromConditionGroup(ConditionGroup group, String tableName, SnowEntityDefinitionType type) {
    StringBuilder query = new StringBuilder();

    // Nested groups are written inline without brackets, so AND[a, OR[b, c]] becomes "a^b^ORc".
    String operator = group.getOperator() == AND ? "^" : "^OR";

    for (Condition condition : group.getGroup()) {
      if (!query.isEmpty()) {
        query.append(operator);
      }

      query.append(buildQueryFromCondition(condition, tableName, type));
    }
    return query.toString();
  }

  private String buildQueryFromConditionItem(ConditionItem item, String tableName, SnowEntityDefinitionType type) {
    String entry = item.getEntry().getColumnName();
    String operator = item.getOperator().getServiceNowOperator();
    String value = getValue(item, tableName, type);

    // The column name, the operator text and the value are joined with no separator.
    return entry + operator + value;
  }


  private String getValue(ConditionItem item, String tableName, SnowEntityDefinitionType type) {
    Object value = item.getValueAsString();
    Object[] valueArray;

    // The value is either an array, for multi-part operators, or a single string that is wrapped
    // into a one-element array.
    if (value instanceof Object[] array) {
      valueArray = array;
    } else {
      valueArray = new String[]{(String) item.getValueAsString()};
    }
    // The column type is checked before the operator, so date, date-time and duration columns use
    // their own formats even under BETWEEN.
    ChoiceDto choice = getChoice(tableName, type, item.getEntry().getColumnName());

    if (ConditionType.QUERY_BUILDER_DUE_DATE.equals(choice.getType()) || ConditionType.QUERY_BUILDER_GLIDE_DATE_TIME.equals(choice.getType())) {
      return getDueDateValue(valueArray, item.getOperator());
    } else if (ConditionType.GLIDE_DURATION.equals(choice.getType())) {
      return getGlideDurationValue(valueArray);
    }

    if (ConditionOperator.BETWEEN.equals(item.getOperator())) {
      // BETWEEN writes only the first two parts: ["1","5"] becomes "1@5".
      return getValuePart(valueArray, 0) + BETWEEN_DELIMITER + getValuePart(valueArray, 1);
    }

    if (ConditionOperator.IS_ONE_OF.equals(item.getOperator()) || ConditionOperator.IS_NOT_ONE_OF.equals(item.getOperator())) {
      // One-of operators write every part: ["a","b","c"] becomes "a,b,c".
      return Arrays.stream(valueArray)
          .map(Object::toString)
          .collect(Collectors.joining(ONE_OF_DELIMITER));
    }

    return getValuePart(valueArray, 0);
  }

  private String getValuePart(Object[] valueArray, int partCount) {
    return valueArray[partCount].toString();
  }

  private String getDueDateValue(Object[] valueArray, ConditionOperator operator) {
    // An empty array, or any null part, gives an empty value.
    if (valueArray == null || valueArray.length == 0 || Arrays.stream(valueArray).anyMatch(Objects::isNull)) {
      return "";
    }

    Set<String> validValues = Arrays.stream(ConditionTypeDueDateValue.values())
        .map(Enum::name)
        .collect(Collectors.toSet());

    // Maps a value to the ConditionTypeDueDateValue constant of the same name. Empty or unmatched
    // text gives an empty Optional.
    Function<Object, Optional<ConditionTypeDueDateValue>> isValidConditionType = value ->
        Optional.of(value)
            .map(Object::toString)
            .filter(s -> !s.isEmpty() && validValues.contains(s))
            .map(ConditionTypeDueDateValue::valueOf);

    // A value that is not a constant name is kept, converted, only if it is in a valid ServiceNow
    // date format; otherwise it becomes "".
    UnaryOperator<String> handleUnknown = value -> dateTimeInQuery.isValidServiceNowFormat(value) ? dateTimeInQuery.toServiceNowFormat(value) : "";

    Object value1 = valueArray[0];
    Optional<ConditionTypeDueDateValue> found1 = isValidConditionType.apply(value1);
    if (valueArray.length == 1) {
      if (found1.isEmpty()) {
        return handleUnknown.apply(value1.toString());
      }
      return found1.map(it -> {
            localizationHelper.localizedEnum(ImmutableList.of(it));
            return ConditionTypeDueDateValue.getEncodedQuery(it, operator);
          })
          .orElse("");
    } else {
      // With two or more values only the first two are used, and each of the four mixes of
      // constant and literal date goes to its own getEncodedQuery overload.
      Object value2 = valueArray[1];
      Optional<ConditionTypeDueDateValue> found2 = isValidConditionType.apply(value2);

      if (found1.isEmpty() && found2.isEmpty()) {
        return ConditionTypeDueDateValue.getEncodedQuery(handleUnknown.apply(value1.toString()), handleUnknown.apply(value2.toString()));
      }
      if (found2.isEmpty()) { //1 is not empty
        return ConditionTypeDueDateValue.getEncodedQuery(found1.get(), handleUnknown.apply(value2.toString()));
      }

      if (found1.isEmpty()) { //2 is not empty
        return ConditionTypeDueDateValue.getEncodedQuery(handleUnknown.apply(value1.toString()), found2.get());
      }
      return ConditionTypeDueDateValue.getEncodedQuery(found1.get(), found2.get());
    }
  }

  /// EXAMPLE: 'javascript:gs.getDurationDate('18 12:14:56')'. Creates 'javascript:gs.getDurationDate('days hours:minutes:seconds')'
  /// EXAMPLE: average duration is 1 day, 2 hours, 14 minutes, and 56 seconds. Array should look like that [1,2,14,56]
  private String getGlideDurationValue(Object[] valueArray) {
    // Empty parts are dropped before parsing, so they do not count toward a group of four; any
    // non-numeric part throws NumberFormatException.
    List<Integer> values = Arrays.stream(valueArray).map(Object::toString).filter(it -> !it.isEmpty()).map(Integer::parseInt).toList();
    int itemLength = 4;
    // Values must come in whole groups of four, so six numbers give "".
    if (values.size() % itemLength != 0) {
      return "";
    }
    int numberOfItems = values.size() / itemLength;
    // Each group of four becomes one duration call. For example, [1,2,14,56,0,1,0,0] gives
    // "javascript:gs.getDurationDate('1 2:14:56')@javascript:gs.getDurationDate('0 1:0:0')", with
    // no zero padding.
    return IntStream.range(0, numberOfItems)
        .mapToObj(item -> String.format(
            "javascript:gs.getDurationDate('%d %d:%d:%d')",
                values.get(item * itemLength), values.get(1 + (item * itemLength)), values.get(2 + (item * itemLength)), values.get(3 + (item * itemLength))))
            .collect(Collectors.joining(BETWEEN_DELIMITER));
  }

  private ConditionItem readValue(QueryTokenizer.Token token, String tableName, SnowEntityDefinitionType type) {
    try {
      // Only VALUE tokens are read here; any other kind falls through to the value-expected error
      // below.
      if (QueryTokenizer.TokenType.VALUE.equals(token.type())) {
        ChoiceDto choice = getChoice(tableName, type, token.name());

        // The token's operator text must match the ServiceNow operator of one of the column type's
        // allowed operators; otherwise the error lists the allowed ones.
        ConditionOperator conditionOperator = Arrays.stream(choice.getType().getAllowedOperators())
            .filter(op -> op.getServiceNowOperator().equals(token.operator()))
            .findFirst()
            .orElseThrow(() -> new QueryParsingException(queryErrors.invalidOperator(token.name(), token.operator(), List.of( choice.getType().getAllowedOperators()))));

        // The converted value is computed twice, once for each of the item's two value arguments.
        ConditionItem conditionItem = new ConditionItem(new ConditionEntry(token.name(), "", choice.getType()), conditionOperator, getValue(token.value(), conditionOperator, choice.getType()), getValue(token.value(), conditionOperator, choice.getType()));

        validateConditionItem(conditionItem, tableName, type);

        return conditionItem;
      }
    } catch (ColumnNotFound e) {
      throw new QueryParsingException(queryErrors.columnNotFound(e.getColumnName(), e.getTableName()));
    }
    throw new QueryParsingException(queryErrors.valueExpected(token));
  }

  /**
   * With no table name, the name must be a ConditionEntry constant name; any other name throws
   * ColumnNotFound. With a table name, the column is looked up through sysChoiceService.
   */
  private ChoiceDto getChoice(String tableName, SnowEntityDefinitionType type, String name) {
    if (tableName != null) { //Synchronization
      return sysChoiceService.getChoice(SysDataProviderRequest.fromNameAndType(tableName, type, true), name);
    } else {  // ConditionEntry (report)
      ConditionEntry conditionEntry = ConditionEntry.valueOf(name);
      if (conditionEntry == null) {
        throw new ColumnNotFound(name, null);
      }
      ChoiceDto choice = new ChoiceDto(conditionEntry.getColumnName(), conditionEntry.getDisplayValue(), conditionEntry.getType());
      sysChoiceService.fillChoiceValues(choice, conditionEntry.getType());
      return choice;
    }
  }

  /**
   * Reverses the item-to-text formatting by column type and operator. For example, "1@5" under
   * BETWEEN becomes ["1","5"] and "a,b" under a one-of operator becomes ["a","b"].
   */
  private Object getValue(String value, ConditionOperator operator, ConditionType conditionType) {
    if (ConditionType.QUERY_BUILDER_DUE_DATE.equals(conditionType) || ConditionType.QUERY_BUILDER_GLIDE_DATE_TIME.equals(conditionType)) {
      return getDueDateValue(value, operator);
    }
    if (ConditionType.GLIDE_DURATION.equals(conditionType)) {
      return getGlideDurationValue(value);
    }
    if (ConditionOperator.BETWEEN.equals(operator)) {
      return value.split(BETWEEN_DELIMITER);
    }
    if (ConditionOperator.IS_ONE_OF.equals(operator) || ConditionOperator.IS_NOT_ONE_OF.equals(operator)) {
      return value.split(ONE_OF_DELIMITER);
    }
    return value;
  }

  private Object getDueDateValue(String value, ConditionOperator operator) {
    // The last part is the end value and the one before it is the start; with one part, both are
    // the same. Parts before the last two are ignored.
    String[] parts = value.split(BETWEEN_DELIMITER);
    String dueDateEndValue = findDueDateValueInValue(parts[parts.length - 1]);
    String dueDateStartValue = parts.length >= 2 ? findDueDateValueInValue(parts[parts.length - 2]) : dueDateEndValue;

    // If either part is neither a known encoded date value nor a valid ServiceNow date, the whole
    // value becomes "".
    if (dueDateStartValue == null || dueDateEndValue == null) {
      return "";
    }

    if (ConditionOperator.BETWEEN.equals(operator)) {
      return new String[]{dueDateStartValue, dueDateEndValue};
    }

    return dueDateStartValue;
  }

  private Object getGlideDurationValue(String value) {
    List<String> result = new ArrayList<>();
    // Reads the numbers inside each quoted section, so "javascript:gs.getDurationDate('18
    // 12:14:56')" gives ["18","12","14","56"]. If nothing is found, the result is "" instead of an
    // array.
    Pattern pattern = Pattern.compile("'([^']+)'");
    Matcher matcher = pattern.matcher(value);
    while (matcher.find()) {
      String extracted = matcher.group(1);
      Pattern numberPattern = Pattern.compile("\\d+");
      Matcher numberMatcher = numberPattern.matcher(extracted);
      while (numberMatcher.find()) {
        result.add(numberMatcher.group());
      }
    }
    return !result.isEmpty() ? result.toArray() : "";
  }

  private String findDueDateValueInValue(String value) {
    // A part matches a constant when it equals either that constant's start or its end encoded
    // value, and the constant's name is returned. Otherwise the raw text is kept only if it is a
    // valid ServiceNow date, and null is returned if not.
    return Arrays.stream(ConditionTypeDueDateValue.values())
        .filter(dateValue -> dateValue.getEncodedQueryStartValue().equals(value) || dateValue.getEncodedQueryEndValue().equals(value))
        .findFirst()
        .map(Enum::name)
        .orElseGet(() -> dateTimeInQuery.isValidServiceNowFormat(value) ? value : null);
  }

  private void validateConditionItem(ConditionItem conditionItem, String tableName, SnowEntityDefinitionType type) {
    ConditionOperator operator = conditionItem.getOperator();
    Object value = conditionItem.getValue();

    // Operators that take no value skip every check.
    if (ConditionOperator.LOCALIZED_ENUMS_WITHOUT_VALUE.contains(operator)) {
      return;
    }

    if (value == null || value.toString().isEmpty()) {
      throw new QueryParsingException(queryErrors.emptyValueErrorMessage(conditionItem, operator));
    } else {
      ChoiceDto choice = getChoice(tableName, type, conditionItem.getEntry().getColumnName());

      // Free-input column types and operators are not checked against choice values.
      if (ConditionType.USER_INPUT_FIELDS.contains(choice.getType()) || ConditionOperator.USER_INPUT_OPERATORS.contains(operator)) {
        return;
      }

      // For IS_SAME the values are checked against choices of the same type instead of this
      // column's own choices.
      if (conditionItem.getOperator() == ConditionOperator.IS_SAME) {
        choice = sysChoiceService.getSameTypeChoices(SysDataProviderRequest.fromNameAndType(tableName, type, true), choice);
      }

      String[] values = {conditionItem.getValueAsString().toString()};

      // These multi-part operators hold a String[], so each part is checked on its own.
      if (ConditionOperator.BETWEEN.equals(operator) || ConditionOperator.IS_ONE_OF.equals(operator) || ConditionOperator.IS_NOT_ONE_OF.equals(operator)) {
        values = (String[]) conditionItem.getValueAsString();
      }
      if (containsInvalidValue(choice, values)) {
        throw new QueryParsingException(queryErrors.emptyValueErrorMessage(conditionItem, values, choice));
      }
    }
  }

  /**
   * Returns true at the first value that is missing from the choice's values. An empty values
   * array returns false.
   */
  private boolean containsInvalidValue(ChoiceDto choice, String[] values) {
    List<String> availableValues = choice.getChoiceValues().stream()
        .map(ChoiceValue::value)
        .toList();
    for (String value : values) {
      if (!availableValues.contains(value)) {
        return true;
      }
    }
    return false;
  }

  private QueryTokenizer.TokenType readOperator(QueryTokenizer.Token token) {
    // NQ is accepted here, but parseQuery has already removed NQ tokens before this point. Any
    // other token throws IllegalArgumentException, not QueryParsingException.
    if (QueryTokenizer.TokenType.AND.equals(token.type()) || QueryTokenizer.TokenType.OR.equals(token.type())
        || QueryTokenizer.TokenType.NQ.equals(token.type())) {
      return token.type();
    }
    throw new IllegalArgumentException("Unable to parse operator: " + token);
  }
}
