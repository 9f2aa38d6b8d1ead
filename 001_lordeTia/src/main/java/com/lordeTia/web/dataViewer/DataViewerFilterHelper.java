package com.lordeTia.web.dataViewer;

import com.aspectworks.awf.messages.Message;
import com.lordeTia.dao.filter.ConditionEntry;
import com.lordeTia.dao.filter.ConditionGroup;
import com.lordeTia.dao.filter.ConditionType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.ChoiceDto;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.service.synchronization.settings.SysChoiceService;
import com.lordeTia.service.sysuimetadata.SysDataProviderRequest;
import com.lordeTia.util.MirrorColumnUtils;
import com.lordeTia.web.filter.query.EncodedQueryConverter;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Helper for Data Viewer filter parsing and condition preparation.
 */
@Component
public class DataViewerFilterHelper {
  private static final Logger logger = LoggerFactory.getLogger(DataViewerFilterHelper.class);
  private static final String DISPLAY_VALUE_PREFIX = "dv_";

  @Autowired
  @Qualifier("onlineOrOfflineMirrorColumnUtils")
  private MirrorColumnUtils mirrorColumnUtils;

  @Autowired
  private SysChoiceService sysChoiceService;

  @Autowired
  private EncodedQueryConverter encodedQueryConverter;

  /**
   * Converts encoded filter query to condition group.
   *
   * @param encodedFilter the encoded filter query
   * @param sync the synchronization entity
   * @return condition group, or null if there are no conditions
   */
  public ConditionGroup getMappedConditions(String encodedFilter, SynchronizationEntity sync) {
    return parseConditions(encodedFilter, sync).conditions();
  }

  /**
   * Parses an encoded filter query and returns both the resulting conditions
   * and any error messages produced by the parser.
   */
  public ParsedConditions parseConditions(String encodedFilter, SynchronizationEntity sync) {
    // Null or empty input gives no conditions and no errors, without reading sync, so sync may be
    // null only on this path.
    if (encodedFilter == null || encodedFilter.isEmpty()) {
      return new ParsedConditions(null, List.of());
    }

    MirrorColumns mirrorColumns = mirrorColumnUtils.convertToMirrorColumns(sync, sync.getSnowObject().getColumns());
    Map<String, ConditionEntry> entryMap = prepareConditionEntryMap(mirrorColumns, sync);

    // Create the mapper that converts display value column names to actual column names
    EncodedQueryConverter.ColumnNameMapper mapper = getActualColumnNamesMapper(mirrorColumns, sync);

    EncodedQueryConverter.ParsedFilterCondition parsed = encodedQueryConverter.rawToCondition(encodedFilter, mapper, entryMap);
    // Null means "no filtering": a result that isn't a group, or a group with no entries, becomes
    // null.
    ConditionGroup conditions = parsed.condition()
      .filter(ConditionGroup.class::isInstance)
      .map(ConditionGroup.class::cast)
      .filter(cg -> cg.getGroup() != null && !cg.getGroup().isEmpty())
      .orElse(null);
    // Only error-level messages are kept; any other parser messages are dropped, so hasErrors
    // ignores them.
    List<Message> errors = parsed.messages().stream()
      .filter(Message::isError)
      .toList();
    return new ParsedConditions(conditions, errors);
  }

  /**
   * Result of parsing an encoded filter query.
   * Holds the parsed conditions together with any error messages produced during parsing.
   */
  public record ParsedConditions(ConditionGroup conditions, List<Message> errors) {
    /**
     * parseConditions always supplies a non-null list, possibly empty.
     */
    public boolean hasErrors() {
      return !errors.isEmpty();
    }
  }

  /**
   * Creates the map of condition entries that the parser needs.
   * The parser uses this to determine the data type (e.g., number vs. string) of columns
   * mentioned in the query.
   *
   * @param mirrorColumns the list of mirror columns
   * @param sync the synchronization entity
   * @return a map of column names to condition entries
   */
  public Map<String, ConditionEntry> prepareConditionEntryMap(MirrorColumns mirrorColumns, SynchronizationEntity sync) {
    SysDataProviderRequest request = SysDataProviderRequest.fromSync(sync, false);

    return mirrorColumns.getNonDisplayValueColumns().stream()
      .map(column -> {
        // A column whose choice lookup fails is logged and left out of the map instead of failing
        // the whole parse.
        try {
          String originalName = column.getOriginalName();
          ChoiceDto choice = sysChoiceService.getChoice(request, originalName);
          // The parser only needs the type to be set. The operator is dynamic and in the query string.
          return new AbstractMap.SimpleEntry<>(originalName, new ConditionEntry(originalName, null, choice.getType()));
        } catch (Exception e) {
          logger.warn("Could not retrieve choice metadata for column in sync {}: {}", sync.getId(), e.getMessage());
          return null;
        }
      })
      .filter(Objects::nonNull)
      .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a));
  }

  /**
   * Returns a ColumnNameMapper that converts display value column names to actual DB column names for query building.
   */
  private EncodedQueryConverter.ColumnNameMapper getActualColumnNamesMapper(MirrorColumns mirrorColumns, SynchronizationEntity sync) {
    // Only choice elements of the two query-builder types are collected; their display-value
    // columns are excluded from redirection below.
    List<String> queryBuilderChoices = sysChoiceService.getChoices(SysDataProviderRequest.fromSync(sync, false))
      .stream()
      .filter(choice -> ConditionType.SELECT_QUERY_BUILDER.equals(choice.getType()) || ConditionType.SELECT_QUERY_BUILDER_NUMBER.equals(choice.getType()))
      .map(ChoiceDto::getElement)
      .toList();
    Map<String, String> dvMapping = new HashMap<>();
    Map<String, String> originalToDbNameMapping = new HashMap<>();
    // only map display-value columns that are not query builder choices
    mirrorColumns.getDisplayValueColumns().stream()
      .filter(column -> {
        // Only a leading "dv_" is removed; "dv_caller_id" becomes
        // "caller_id".
        String nameWithoutPrefix = column.getOriginalName().replaceFirst("^" + DISPLAY_VALUE_PREFIX, "");
        return !queryBuilderChoices.contains(nameWithoutPrefix);
      })
      .forEach(column -> {
        String originalWithoutPrefix = column.getOriginalName().replaceFirst("^" + DISPLAY_VALUE_PREFIX, "");
        // For "dv_caller_id" this maps "caller_id" to "dv_caller_id", so a filter on the plain
        // column targets its display-value column.
        dvMapping.put(originalWithoutPrefix, column.getOriginalName());
      });
    // map every column's original name to its database name
    mirrorColumns.forEach(column -> originalToDbNameMapping.put(column.getOriginalName(), column.getName()));

    return new EncodedQueryConverter.ColumnNameMapper() {
      @Override
      public String mapColumnName(String columnName) {
        // Two lookups in order: the display-value redirect first, then original name to database
        // name. For example, "caller_id" becomes "dv_caller_id", then that column's getName().
        // Names found in neither map pass through unchanged.
        String newColumnName = dvMapping.getOrDefault(columnName, columnName);
        return originalToDbNameMapping.getOrDefault(newColumnName, newColumnName);
      }
    };
  }

}
