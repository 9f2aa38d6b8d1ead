/*
 * Builds breadcrumb trails for web views. A keyed breadcrumb becomes one localized entry whose URL
 * is the base URL plus a template with {name} placeholders filled from the ModelMap. A filter
 * becomes an "All" entry followed by one entry per condition group found by a depth-first walk of
 * the filter's condition tree. Each group entry has a label built from its items, a URL keeping
 * every condition up to and including that group, and a URL with that group removed. Both URLs
 * carry the sort query and the condition tree as URL-encoded JSON. The overload taking a
 * SynchronizationEntity first rewrites each condition item in place with form labels and choice
 * labels, then delegates.
 */
package com.lordeTia.web.breadcrumbs;

import com.lordeTia.dao.filter.Condition;
import com.lordeTia.dao.filter.ConditionEntry;
import com.lordeTia.dao.filter.ConditionGroup;
import com.lordeTia.dao.filter.ConditionItem;
import com.lordeTia.dao.filter.ConditionOperator;
import com.lordeTia.dao.filter.ConditionSerializer;
import com.lordeTia.dao.filter.ConditionType;
import com.lordeTia.dao.filter.ConditionTypeDateValue;
import com.lordeTia.dao.filter.ConditionTypeDueDateValue;
import com.lordeTia.dao.filter.LordeTiaFilter;
import com.lordeTia.dao.filter.SynchronizationState;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.Workflow;
import com.lordeTia.domain.synchronization.LoadExecutionType;
import com.lordeTia.domain.synchronization.SchedulerDefinitionType;
import com.lordeTia.domain.synchronization.SchedulerPriority;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.AbstractElementDto;
import com.lordeTia.dto.ChoiceDto;
import com.lordeTia.dto.ChoiceValue;
import com.lordeTia.dto.ColumnDto;
import com.lordeTia.dto.ColumnList;
import com.lordeTia.dto.FormColumnLabelDto;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.service.synchronization.settings.SysChoiceService;
import com.lordeTia.service.synchronization.settings.SysFormsService;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.service.sysuimetadata.SysDataProvider;
import com.lordeTia.service.sysuimetadata.SysDataProviderRequest;
import com.lordeTia.util.LocalizationHelper;
import com.lordeTia.util.context.BaseUrlProvider;
import com.lordeTia.util.jackson.ObjectMapperFactory;
import com.lordeTia.web.settings.form.YesNoEnum;
import com.lordeTia.web.synchronization.filter.SynchronizationStatus;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.ui.ModelMap;

import tools.jackson.databind.module.SimpleModule;

/**
 * Implementation of the @see BreadcrumbProvider
 * which builds breadcrumb entries with URLs.
 */
@Service("breadcrumbProvider")
public class UrlBreadcrumbProvider implements BreadcrumbProvider {

  private static final Logger logger = LoggerFactory.getLogger(UrlBreadcrumbProvider.class);
  /**
   * Non-greedy, so "/a/{id}/b/{name}" yields two matches, "id" and "name", rather than one span
   * running from the first brace to the last.
   */
  private static final Pattern PLACEHOLDER_REGEX_PATTERN = Pattern.compile("\\{(.*?)\\}");

  @Autowired
  private MessageSource messageSource;

  @Autowired
  private BaseUrlProvider baseUrlProvider;

  @Autowired
  private LocalizationHelper localizationHelper;

  @Autowired
  private SysChoiceService sysChoiceService;

  @Autowired
  private SysFormsService sysFormsService;

  /**
   * Supplies the table metadata (columns) that processConditionItem uses to find a condition's
   * column type.
   */
  @Autowired
  @Qualifier("switchingSysMetadataSource")
  private SysDataProvider sysDataProvider;

  /**
   * Method creates a localized breadcrumb entry for the given breadcrumb definition
   * and adds it to the breadcrumb view model.
   */
  @Override
  public void generateBreadcrumb(final BreadcrumbViewModel breadcrumbModel,
                                 final Breadcrumb breadcrumb,
                                 final ModelMap model) {
    // Get label of the main breadcrumb from the RB
    final String name = messageSource.getMessage(breadcrumb.key(),
        (Object[]) resolvePlaceholders(breadcrumb.keyArgs(), model),
        LocaleContextHolder.getLocale());

    // Create url for the relevant breadcrumb item
    try {
      // Prepare URL for the item breadcrumb
      final String url = baseUrlProvider.getValue() + resolvePlaceholders(breadcrumb.url(), model);

      // Add new breadcrumb to the list of all breadcrumbs
      breadcrumbModel.getItems().add(new BreadcrumbEntry(name, url));
    } catch (final Exception ex) {
      // The label lookup sits before the try, so a failure there reaches the caller. A failure
      // while building the URL is only logged, and no entry is added.
      logger.error("There is exception with creation of breadcrumb URL", ex);
    }
  }

  /**
   * Method is creating breadcrumb from provided LordeTiaFilter
   */
  @Override
  public void generateBreadcrumb(final BreadcrumbViewModel breadcrumbModel,
                                 final LordeTiaFilter filter,
                                 final String url,
                                 ModelMap model) {
    // One try covers the whole build, so on any failure setItems is never reached and the model
    // keeps its previous items. The orGroup flag computed below is true only when the top-level
    // group is OR and has more than one child. A null condition tree gives a trail holding only
    // the "All" entry, because prepareBreadcrumbs treats a non-group as a leaf and adds nothing.
    try {
      // Prepare list of all breadcrumbs for the conditions from the filter
      final List<BreadcrumbEntry> breadcrumbItems = new LinkedList<>();

      // Prepare "All breadcrumb" first
      final String allBreadcrumbName = messageSource.getMessage("breadcrumb.filter.all", null, LocaleContextHolder
          .getLocale());

      // Breadcrumb all is without filter
      final String allBreadcrumbUrl = baseUrlProvider.getValue() + resolvePlaceholders(url, model) + prepareOrderUrl(filter);

      // No parent group of the condition
      final String allBreadcrumbDividerUrl = "";

      // The "All" URL is base + resolved url + sort query, with no filter parameter. Unlike group
      // entries, it passes null, not "", as the third argument, and its divider URL is empty.
      final BreadcrumbFilterEntry allBreadcrumbEntry =
          new BreadcrumbFilterEntry(allBreadcrumbName, allBreadcrumbUrl, null, allBreadcrumbDividerUrl);

      // Add new "All entry" breadcrumb to the current list of items
      breadcrumbItems.add(allBreadcrumbEntry);

      // Check if ORs created or not
      final boolean orGroup = filter.getFilterConditions() != null &&
                              filter.getFilterConditions().getOperator() == ConditionGroup.ConditionGroupOperator.OR &&
                              filter.getFilterConditions().getGroup().size() > 1;

      // Prepare breadcrumbs from filter
      prepareBreadcrumbs(filter.getFilterConditions(), filter.getFilterConditions(), breadcrumbItems, url, filter,
          orGroup, false, false, model);

      // Add new breadcrumb items to the main ViewModel of the breadcrumbs
      breadcrumbModel.setItems(breadcrumbItems);
    } catch (final Exception ex) {
      logger.error("There is exception with creation of breadcrumb URL", ex);
    }
  }

  /**
   * The rewrite mutates the filter's own ConditionItems: entries are replaced, and select values
   * become label strings. The breadcrumb labels then show form labels, and the change stays on the
   * filter object after this call returns.
   */
  @Override
  public void generateBreadcrumb(final BreadcrumbViewModel breadcrumbModel,
                                 final LordeTiaFilter filter,
                                 final String url,
                                 final ModelMap model,
                                 final SynchronizationEntity sync) {
    if (filter.hasNonEmptyFilterConditions()) {
      processFilterConditions(filter.getFilterConditions(), sync);
    }
    generateBreadcrumb(breadcrumbModel, filter, url, model);
  }

  /**
   * Recursive walk over the tree: groups are descended into and items rewritten. Conditions of any
   * other kind are skipped.
   */
  private void processFilterConditions(final ConditionGroup group, final SynchronizationEntity sync) {
    group.getGroup().forEach(condition -> {
      if (condition instanceof ConditionGroup cg) {
        processFilterConditions(cg, sync);
      } else if (condition instanceof ConditionItem ci) {
        processConditionItem(ci, sync);
      }
    });
  }

  /**
   * Metadata, form labels and the condition type are fetched anew for every item, not once per
   * filter. The new entry keeps the old enum name and rb key, and takes the resolved label and the
   * column's condition type.
   */
  private void processConditionItem(final ConditionItem conditionItem, final SynchronizationEntity sync) {
    final SysDataProviderRequest sysDataProviderRequest = SysDataProviderRequest.fromSync(sync, true);
    final AbstractElementDto abstractElementDto = sysDataProvider.getSncObject(sysDataProviderRequest);
    final ColumnList tableColumnList = abstractElementDto.getColumns();
    final ConditionEntry existingEntry = conditionItem.getEntry();
    final ColumnDto tableColumn = tableColumnList.findByName(existingEntry.getColumnName());
    final Set<FormColumnLabelDto> columnLabels = sysFormsService.getFormColumnLabels(sync);

    final ConditionType conditionType = sysChoiceService.getConditionType(tableColumn);

    // replace choice values with their labels
    if (ConditionType.SELECT_QUERY_BUILDER.equals(conditionType) ||
        ConditionType.SELECT_QUERY_BUILDER_NUMBER.equals(conditionType)) {
      final String value = getChoiceValue(conditionItem, sync, existingEntry);
      // The value becomes a single String even when it was an array, so createBreadcrumbLabel
      // later takes its non-array path and prints the joined labels as they are.
      conditionItem.setValueAsString(value);
    }

    // The first form label whose column name matches wins. Example: column "state" with form label
    // "State" gives "State"; with no match the raw column name "state" is used.
    final String label = columnLabels.stream()
        .filter(column -> column.columnName().equals(existingEntry.getColumnName()))
        .map(FormColumnLabelDto::label)
        .findFirst()
        .orElse(existingEntry.getColumnName());

    final ConditionEntry entry = new ConditionEntry(
        existingEntry.getEnumName(),
        label,
        existingEntry.getRbKey(),
        conditionType);
    conditionItem.setEntry(entry);
  }

  private String getChoiceValue(final ConditionItem conditionItem,
                                final SynchronizationEntity sync,
                                final ConditionEntry existingEntry) {
    // Builds its own request from the same sync rather than reusing the caller's.
    final SysDataProviderRequest sysDataProviderRequest = SysDataProviderRequest.fromSync(sync, true);
    final ChoiceDto choice = sysChoiceService.getChoice(sysDataProviderRequest, existingEntry.getColumnName());
    return toChoiceLabels(choice, conditionItem);
  }

  /**
   * Extracts choice values labels
   *
   * @param choice choice to extract values
   * @param conditionItem condition item containing the condition value
   * @return choice values labels
   */
  static String toChoiceLabels(final ChoiceDto choice, final ConditionItem conditionItem) {
    // Pairs with a null value or label are dropped. On a duplicate value the first label is kept,
    // which stops Collectors.toMap from throwing.
    final Map<String, String> labelsByValue = choice.getChoiceValues()
        .stream()
        .filter(cv -> cv.value() != null && cv.label() != null) // avoid null
        .collect(Collectors.toMap(
            ChoiceValue::value,
            ChoiceValue::label,
            (first, second) -> first));
    // Array example: values ["1","2"] with labels {"1":"New"} give "New, 2", because unknown
    // values are kept as they are.
    if (conditionItem.getValueAsString() instanceof Object[] values) {
      return Arrays.stream(values)
          .map(String::valueOf)
          .map(value -> labelsByValue.getOrDefault(value, value))
          .collect(Collectors.joining(", "));
    } else {
      // Single value: a known value maps to its label, and an unknown one falls back to the item's
      // own human-readable value string.
      return Optional.ofNullable(labelsByValue.get(String.valueOf(conditionItem.getValueAsString())))
          .orElseGet(conditionItem::getValuesAsHumanReadableString);
    }
  }

  /**
   * Returns true for a leaf item and false for a group. In a group, children are visited in order
   * until the first item child is reached. That group then gets one entry, appended after the
   * entries of any earlier child groups, so entries follow depth-first tree order. firstOr and
   * writeOr are passed by value: a change made in one loop affects later siblings and their
   * subtrees only.
   */
  private boolean prepareBreadcrumbs(final Condition condition,
                                     final ConditionGroup origGroup,
                                     final List<BreadcrumbEntry> breadcrumbList,
                                     final String url,
                                     final LordeTiaFilter filter,
                                     final boolean orGroup,
                                     boolean firstOr,
                                     boolean writeOr,
                                     final ModelMap model) {
    if (condition instanceof ConditionGroup cg) {

      boolean isItem = false;

      int index = 0;

      for (final Condition c : cg.getGroup()) {

        // From the second child of an OR group onward (only when the top level is a multi-branch
        // OR), everything below is marked as a later OR branch.
        if (orGroup && cg.getOperator() == ConditionGroup.ConditionGroupOperator.OR && index > 0) {
          firstOr = true;
        }
        // Inside a later OR branch, an AND group gets the OR prefix only on its first child, so it
        // is shown once per branch. Trace: OR[AND(a,b), AND(c)] gives "a and b" and then "OR c".
        if (firstOr && cg.getOperator() == ConditionGroup.ConditionGroupOperator.AND) {
          writeOr = index == 0 ? true : false;
        }
        // A nested OR group inside a later branch is also prefixed with OR.
        if (firstOr && cg.getOperator() == ConditionGroup.ConditionGroupOperator.OR &&
            c instanceof ConditionGroup && ((ConditionGroup) c).getOperator() == ConditionGroup.ConditionGroupOperator.OR) {
          writeOr = true;
        }
        isItem = prepareBreadcrumbs(c, origGroup, breadcrumbList, url, filter, orGroup, firstOr, writeOr, model);
        index++;

        if (isItem) {
          // Stops at the first item, because the whole group is labelled as one entry and its
          // remaining children are not walked.
          break;
        }
      }

      if (isItem) {
        final String name = createBreadcrumbLabel(cg, writeOr);
        final String filterUrlWithoutMe = createFilterUrlWithoutMe(origGroup, cg, url, filter, model);
        final String filterUrlFromFirstConditionToMe = createFilterUrlFromFirstConditionToMe(origGroup, cg, url, filter,
            model);
        // The entry's main URL keeps conditions up to and including this group, and its divider
        // URL drops this group.
        breadcrumbList.add(
            new BreadcrumbFilterEntry(name, filterUrlFromFirstConditionToMe, "", filterUrlWithoutMe));
      }

      return false;
    } else {
      return true;
    }
  }

  /**
   * Every child is cast to ConditionItem, so this may only be called for a group made only of
   * items. Example: an AND group with (priority GT "3") and (state EQ "1") gives "priority > 3 and
   * state <localized EQ> 1", with "and" taken from the common.and message. With writeOr the label
   * starts with the upper-cased common.or message.
   */
  private String createBreadcrumbLabel(final ConditionGroup cg, final boolean writeOr) {
    final StringBuilder sb = new StringBuilder();
    if (writeOr) {
      sb.append(messageSource.getMessage("common.or", null,
          LocaleContextHolder.getLocale()).toUpperCase());
      sb.append(" ");
    }

    boolean isFirst = true;
    for (final Condition c : cg.getGroup()) {
      final ConditionItem ci = (ConditionItem) c;

      if (!isFirst) {
        sb.append(" ");
        if (cg.getOperator() == ConditionGroup.ConditionGroupOperator.AND) {
          sb.append(messageSource.getMessage("common.and", null, LocaleContextHolder.getLocale()));
        } else {
          sb.append(messageSource.getMessage("common.or", null, LocaleContextHolder.getLocale()));
        }
        sb.append(" ");
      }

      // A non-blank rb key is localized; a null or blank key falls back to the entry's column
      // name.
      if (StringUtils.isNoneBlank(ci.getEntry().getRbKey())) {
        sb.append(messageSource.getMessage(ci.getEntry().getRbKey(), null, LocaleContextHolder.getLocale()));
      } else {
        sb.append(ci.getEntry().getColumnName());
      }

      sb.append(" ");

      // The four comparison operators print as symbols, and every other operator prints its
      // localized rb-key message.
      switch (ci.getOperator()) {
        case GT:
          sb.append(">");
          break;
        case GE:
          sb.append(">=");
          break;
        case LT:
          sb.append("<");
          break;
        case LE:
          sb.append("<=");
          break;
        default:
          sb.append(
              messageSource.getMessage(ci.getOperator().getRbKey(), null, LocaleContextHolder.getLocale()));

          break;
      }

      sb.append(" ");

      // A non-array value must be a String, since it is cast directly.
      if (ci.getValueAsString() instanceof Object[]) {
        processArrayValueAsString(sb, ci);
      } else {
        processValue(sb, ci, (String)ci.getValueAsString(), 0);
      }

      isFirst = false;
    }

    return sb.toString();
  }

  /**
   * Entries rebuilt by processConditionItem are new objects, so for them only the GLIDE_DURATION
   * type test can match, not the DURATION identity test. A duration needs at least 4 elements, or
   * 8 for BETWEEN: ["1","2","0","30"] prints "1d 2h 0m 30s".
   */
  private void processArrayValueAsString(StringBuilder sb, ConditionItem ci) {
    final Object[] value = (Object[]) ci.getValueAsString();

    if (ci.getEntry() == ConditionEntry.DURATION || ci.getEntry().getType() == ConditionType.GLIDE_DURATION) {
      sb.append(value[0]).append("d ");
      sb.append(value[1]).append("h ");
      sb.append(value[2]).append("m ");
      sb.append(value[3]).append("s");
      if (ci.getOperator() == ConditionOperator.BETWEEN) {
        sb.append(" ");
        sb.append(messageSource.getMessage("common.and", null, LocaleContextHolder.getLocale()));
        sb.append(" ");

        sb.append(value[4]).append("d ");
        sb.append(value[5]).append("h ");
        sb.append(value[6]).append("m ");
        sb.append(value[7]).append("s");
      }

    } else {
      // Other arrays print each element joined by the localized "and", for example a BETWEEN range
      // "10 and 20". Every element must be a String.
      for (int i = 0; i < value.length; i++) {
        String valueToProcess = (String) value[i];
        if (isDueDate(ci)) {
          // processValue resolves the due date again with the same index, and repeating it returns
          // the same string.
          valueToProcess = resolveDueDateValue(ci.getValue(), valueToProcess, i);
        }
        processValue(sb, ci, valueToProcess, i);
        if (i < value.length - 1) {
          sb.append(" ");
          sb.append(messageSource.getMessage("common.and", null, LocaleContextHolder.getLocale()));
          sb.append(" ");
        }
      }
    }
  }

  private boolean isDueDate(final ConditionItem item) {
    return item.getEntry().getType() == ConditionType.QUERY_BUILDER_DUE_DATE
        || item.getEntry().getType() == ConditionType.QUERY_BUILDER_GLIDE_DATE_TIME;
  }

  /**
   * Values whose name is in ConditionTypeDueDateValue are kept for localization. Otherwise the raw
   * value at the same index of an array is used, or a lone Date, via Date.toString's fixed format.
   * Failing both, the string is returned unchanged.
   */
  private String resolveDueDateValue(final Object value, final String valueAsString, final int index) {
    if (ConditionTypeDueDateValue.contains(valueAsString)) {
      return valueAsString;
    }

    if (value instanceof final Object[] dates && index < dates.length && dates[index] != null) {
      return dates[index].toString();
    }

    if (value instanceof final Date date) {
      return date.toString();
    }
    return valueAsString;
  }

  /**
   * index matters only for due dates, where it picks the matching raw value out of an array.
   */
  private void processValue(final StringBuilder sb,
                            final ConditionItem ci,
                            final String valueAsString,
                            final int index) {
    if (ci.getEntry().getType() == ConditionType.SELECT) {
      sb.append(getLocalizedValueOfEnumType(ci.getEntry(), valueAsString));
    } else if (ci.getEntry().getType() == ConditionType.DATE_TIME) {
      sb.append(getLocalizedValueOfDateTimeType(valueAsString));
    } else if (isDueDate(ci)) {
      sb.append(getLocalizedValueOfDueDate(resolveDueDateValue(ci.getValue(), valueAsString, index)));
    } else {
      sb.append(valueAsString);
    }
  }

  /**
   * Chooses the enum type from the entry's column, turns the value into that enum's rb key and
   * localizes it. valueOf fails on an unknown or null name, and getMessage fails on a missing key;
   * either way the raw value is returned. For an unlisted column the value itself is tried as a
   * message key.
   */
  private String getLocalizedValueOfEnumType(final ConditionEntry entry, final String enumName) {

    try {
      final String rbKey;
      if (entry.matchesColumnName(ConditionEntry.STATUS.getColumnName())) {
        rbKey = SynchronizationStatus.valueOf(enumName).getRbKey();
      } else if (entry.matchesColumnName(ConditionEntry.ENABLED.getColumnName())) {
        rbKey = SynchronizationState.valueOf(enumName).getRbKey();
      } else if (entry.matchesColumnName(ConditionEntry.REFERENCE_FIELD_TYPE.getColumnName())) {
        rbKey = ReferenceFieldType.valueOf(enumName).getRbKey();
      } else if (entry.matchesColumnName(ConditionEntry.DELETE_TYPE.getColumnName())) {
        rbKey = DeleteType.valueOf(enumName).getRbKey();
      } else if (entry.matchesColumnName(ConditionEntry.INCLUDE_INHERITED_COLUMNS.getColumnName()) ||
          entry.matchesColumnName(ConditionEntry.AUTO_SCHEMA_UPDATE.getColumnName()) ||
          entry.matchesColumnName(ConditionEntry.DISPLAY_VALUES.getColumnName()) ||
          entry.matchesColumnName(ConditionEntry.TABLE.getColumnName()) ||
          entry.matchesColumnName(ConditionEntry.ATTACHMENTS.getColumnName())) {
        rbKey = YesNoEnum.valueOf(enumName).getRbKey();
      } else if (entry.matchesColumnName(ConditionEntry.SYNCHRONIZATION_TYPE.getColumnName())) {
        rbKey = SnowEntityDefinitionType.valueOf(enumName).getRbKey();
      } else if (entry.matchesColumnName(ConditionEntry.SYNCHRONIZATION_INTERVAL.getColumnName())) {
        rbKey = SchedulerDefinitionType.valueOf(enumName).getRbKey();
      } else if (entry.matchesColumnName(ConditionEntry.PRIORITY.getColumnName())) {
        rbKey = SchedulerPriority.valueOf(enumName).getRbKey();
      } else if (entry.matchesColumnName(ConditionEntry.WORKFLOW.getColumnName())) {
        rbKey = Workflow.valueOf(enumName).getRbKey();
      } else if (entry.matchesColumnName(ConditionEntry.EXECUTION_TYPE.getColumnName())) {
        rbKey = LoadExecutionType.valueOf(enumName).getRbKey();
      } else {
        rbKey = enumName;
      }

      return messageSource.getMessage(rbKey, null, LocaleContextHolder.getLocale());
    } catch (final Exception e) {
      return enumName;
    }
  }

  /**
   * Same fallback: a name not in ConditionTypeDateValue, or one without a message, is shown raw.
   */
  private String getLocalizedValueOfDateTimeType(final String enumName) {

    try {
      final String rbKey = ConditionTypeDateValue.valueOf(enumName).getRbKey();
      return messageSource.getMessage(rbKey, null, LocaleContextHolder.getLocale());
    } catch (final Exception e) {
      return enumName;
    }
  }

  /**
   * Same fallback for due-date keywords; resolved dates are not enum names, so they come back raw.
   */
  private String getLocalizedValueOfDueDate(final String enumName) {
    try {
      final String rbKey = ConditionTypeDueDateValue.valueOf(enumName).getRbKey();
      return messageSource.getMessage(rbKey, null, LocaleContextHolder.getLocale());
    } catch (final Exception e) {
      return enumName;
    }
  }

  /**
   * The sort query already starts with "?", so the filter is added with "&". If removing this
   * group leaves no conditions, the URL has no filter parameter. If serialization fails, the
   * literal text "error.filter.preparation" is appended with no "&filter=" in front, because the
   * exception comes before that append.
   */
  private String createFilterUrlWithoutMe(final ConditionGroup origGroup,
                                          final ConditionGroup me,
                                          final String url,
                                          final LordeTiaFilter filter,
                                          final ModelMap model) {
    final Condition clone = createConditionGroupCloneWithoutMe(origGroup, me);

    final StringBuilder sb = new StringBuilder();
    sb.append(baseUrlProvider.getValue())
        .append(resolvePlaceholders(url, model))
        .append(prepareOrderUrl(filter));

    if (clone != null) {
      try {
        final String json = toJson(clone);
        final String encodedJson = encodeFilterConditions(json);
        sb.append("&filter=").append(encodedJson);
      } catch (final Exception e) {
        sb.append("error.filter.preparation");
      }
    }
    return sb.toString();
  }

  /**
   * Same URL layout as createFilterUrlWithoutMe. Here the tree is cut after the branch holding
   * this group, so following it reproduces the filter up to this breadcrumb.
   */
  private String createFilterUrlFromFirstConditionToMe(final ConditionGroup origGroup,
                                                       final ConditionGroup me,
                                                       final String url,
                                                       final LordeTiaFilter filter,
                                                       final ModelMap model) {
    // The empty list acts as a shared "found" flag across the recursion.
    final Condition clone = createConditionGroupCloneFromFirstConditionToMe(origGroup, me, new ArrayList<>());

    final StringBuilder sb = new StringBuilder();
    sb.append(baseUrlProvider.getValue())
        .append(resolvePlaceholders(url, model))
        .append(prepareOrderUrl(filter));

    if (clone != null) {
      try {
        final String json = toJson(clone);
        final String encodedJson = encodeFilterConditions(json);
        sb.append("&filter=").append(encodedJson);
      } catch (final Exception e) {
        sb.append("error.filter.preparation");
      }
    }
    return sb.toString();
  }

  private String toJson(final Condition condition) {
    // The custom ConditionSerializer carries the localizationHelper, so conditions are written
    // with localized content rather than default bean output.
    return ObjectMapperFactory.getObjectMapper(builder -> {
      final SimpleModule module = new SimpleModule();
      final ConditionSerializer cs = new ConditionSerializer(Condition.class);
      cs.setLocalizationHelper(localizationHelper);
      module.addSerializer(cs);
      builder.addModule(module);
    }).writeValueAsString(condition);
  }

  /**
   * Produces a copy of the tree without any group equal to me, together with its subtree; items
   * are copied into new ConditionItems. A group left empty becomes null. A group left with one
   * child group is replaced by that child, and its own operator is dropped. Example: OR[AND(a),
   * AND(b)] without AND(b) becomes OR[AND(a)], which collapses to AND(a).
   */
  private Condition createConditionGroupCloneWithoutMe(final Condition origCondition, final ConditionGroup me) {
    if (origCondition instanceof ConditionGroup cg) {
      if (!cg.equals(me)) {
        final List<Condition> ccg = new ArrayList<>();
        for (final Condition c : cg.getGroup()) {
          final Condition result = createConditionGroupCloneWithoutMe(c, me);
          if (result != null) {
            ccg.add(result);
          }
        }

        if (ccg.isEmpty()) {
          return null;
        }

        if (ccg.size() == 1 && ccg.getFirst() instanceof ConditionGroup) {
          return ccg.getFirst();
        }

        final ConditionGroup clonGroup = new ConditionGroup();
        clonGroup.setOperator(cg.getOperator());
        clonGroup.setGroup(ccg);
        return clonGroup;
      } else {
        return null;
      }
    } else {
      final ConditionItem ci = (ConditionItem) origCondition;
      return new ConditionItem(ci.getEntry(), ci.getOperator(), ci.getValue(), ci.getValueAsString());
    }
  }

  /**
   * Copies children in order until the child equal to me, or the one containing it, has been
   * copied. The flag then makes each enclosing loop stop after its current child. Example:
   * OR[AND(a), AND(b), AND(c)] with me = AND(b) gives OR[AND(a), AND(b)]. If me is never found,
   * the whole tree is copied. Unlike createConditionGroupCloneWithoutMe this never returns null.
   */
  private Condition createConditionGroupCloneFromFirstConditionToMe(final Condition origCondition,
                                                                    final ConditionGroup me,
                                                                    final List<Boolean> meFound) {
    if (origCondition instanceof ConditionGroup cg) {
      final List<Condition> ccg = new ArrayList<>();
      for (final Condition c : cg.getGroup()) {
        final Condition result = createConditionGroupCloneFromFirstConditionToMe(c, me, meFound);
        ccg.add(result);

        if (c.equals(me) || !meFound.isEmpty()) {
          meFound.add(true);
          break;
        }
      }

      // A group whose only copied child is a group collapses to that child, as in
      // createConditionGroupCloneWithoutMe.
      if (ccg.size() == 1 && ccg.getFirst() instanceof ConditionGroup) {
        return ccg.getFirst();
      }

      final ConditionGroup clonGroup = new ConditionGroup();
      clonGroup.setOperator(cg.getOperator());
      clonGroup.setGroup(ccg);

      return clonGroup;
    } else {
      final ConditionItem ci = (ConditionItem) origCondition;
      return new ConditionItem(ci.getEntry(), ci.getOperator(), ci.getValue(), ci.getValueAsString());
    }
  }

  /**
   * Always starts with "?". orderBy ["name","date"] gives
   * "?orderBy=name&orderBy=date&ascending=<a0>&ascending=<a1>", with the flags read through
   * getAscendingAt(i). An empty array gives just "?". A null one becomes a single null element,
   * giving "?orderBy=null&ascending=" plus the first flag.
   */
  private String prepareOrderUrl(final LordeTiaFilter filter) {
    final StringBuilder sb = new StringBuilder();
    sb.append("?");

    String[] orderByArray = nullSafeArray(filter.getOrderBy());

    for (int i = 0; i < orderByArray.length; i++) {
      sb.append("orderBy=").append(orderByArray[i]);
      if (i + 1 < orderByArray.length) {
        sb.append("&");
      }
    }

    for (int i = 0; i < orderByArray.length; i++) {
      sb.append("&");
      sb.append("ascending=").append(filter.getAscendingAt(i));
    }
    return sb.toString();
  }

  /**
   * Strings are resolved, arrays are resolved element by element with non-String elements passed
   * through, and anything else, including null, is returned as is. The array branch yields an
   * Object[], which matches the cast used for message arguments.
   */
  private Object resolvePlaceholders(final Object input, final ModelMap model) {
    if (input instanceof String stringInput) {
      return resolveStringPlaceholders(stringInput, model);
    } else if (input instanceof Object[] array) {
      return Arrays.stream(array)
          .map(item -> item instanceof String stringItem ? resolveStringPlaceholders(stringItem, model) : item)
          .toArray();
    }
    return input;
  }

  /**
   * Resolves template with placeholders
   *
   * Placeholder format:
   *
   * {paramName}
   *
   * @param input input template to resolve
   * @param model data model to get the data from in order to fill the template
   * @return resolved template
   * @see ModelMap to get the values from
   */
  private String resolveStringPlaceholders(final String input, final ModelMap model) {
    // Example: "/sync/{id}/edit" with model id=42 gives "/sync/42/edit"; a placeholder missing
    // from the model stays as "{id}". quoteReplacement makes "$" and "\" in values literal.
    final Matcher matcher = PLACEHOLDER_REGEX_PATTERN.matcher(input);
    final StringBuilder result = new StringBuilder(input.length());
    while (matcher.find()) {
      final String placeholder = matcher.group(1);
      final Object replacement = model.get(placeholder);
      matcher.appendReplacement(
          result,
          replacement != null ? Matcher.quoteReplacement(replacement.toString()) : matcher.group());
    }
    matcher.appendTail(result);
    return result.toString();
  }

  private String[] nullSafeArray(final String[] array) {
    if (array == null) {
      // A one-element array of null, so the sort query still gets one orderBy/ascending pair.
      return new String[1];
    }
    return array;
  }

  /**
   * A null input gives an empty string. Encoding is UTF-8 form encoding, so spaces become "+".
   */
  private String encodeFilterConditions(final String filterConditions) {
    String encodedFilterCondition = "";
    if (filterConditions != null) {
      encodedFilterCondition = URLEncoder.encode(filterConditions, StandardCharsets.UTF_8);
    }
    return encodedFilterCondition;
  }

  /**
   * Only this collaborator and the base URL provider have setters; the others are set only by
   * field injection.
   */
  public void setMessageSource(final MessageSource messageSource) {
    this.messageSource = messageSource;
  }

  public void setBaseUrlProvider(final BaseUrlProvider baseUrlProvider) {
    this.baseUrlProvider = baseUrlProvider;
  }
}
