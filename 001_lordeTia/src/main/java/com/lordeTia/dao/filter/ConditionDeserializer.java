/*
 * Jackson deserializer that turns a JSON filter tree into Condition objects. An object with an
 * "and" or "or" array becomes a ConditionGroup whose children are built recursively. A leaf object
 * with "entry", "operator" and "value" becomes a ConditionItem, and its value is converted
 * according to the entry's ConditionType. Most conversion failures do not throw; they are appended
 * as Message objects to a list taken from the context's injectable values under MESSAGES_KEY, so
 * callers inject that list to see them. The column name mapper and condition entry map come from
 * the same injectable values, with defaults when absent.
 */
package com.lordeTia.dao.filter;

import com.aspectworks.awf.messages.Message;
import com.aspectworks.awf.messages.MessageLevel;
import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.Workflow;
import com.lordeTia.domain.synchronization.AutoSchemaUpdate;
import com.lordeTia.domain.synchronization.LoadExecutionType;
import com.lordeTia.domain.synchronization.SchedulerDefinitionType;
import com.lordeTia.domain.synchronization.SchedulerPriority;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.util.LocalizationHelper;
import com.lordeTia.util.jackson.DeserializationCtxUtils;
import com.lordeTia.web.filter.query.EncodedQueryConverter;
import com.lordeTia.web.filter.query.HumanReadableCondition;
import com.lordeTia.web.settings.form.YesNoEnum;
import com.lordeTia.web.synchronization.filter.SynchronizationStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.unit.DataSize;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.deser.std.StdDeserializer;
import tools.jackson.databind.node.ArrayNode;

public class ConditionDeserializer extends StdDeserializer<Condition> {

	private final Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Keys under which the caller injects the extra entry map, the message list and the column
	 * name mapper into the DeserializationContext.
	 */
	public static final String CONDITION_ENTRY_MAP_KEY = "conditionEntryMap";
	public static final String MESSAGES_KEY = "messages";
	public static final String COLUMN_NAME_MAPPER_KEY = "columnNameMapper";

	/**
	 * JSON field names read from a leaf condition node.
	 */
	public static final String ENTRY = "entry";
	public static final String OPERATOR = "operator";
	public static final String VALUE = "value";

	/**
	 * JSON field names whose array value makes a node a condition group.
	 */
	public static final String OR = "or";
	public static final String AND = "and";

	/**
	 * Stays null unless the setter is called; passed to the date evaluators in processEntryDate
	 * and processDueDate.
	 */
	private LocalizationHelper localizationHelper;
	/**
	 * Stays null unless the setter is called; only processDueDate passes it on, to the due date
	 * evaluator.
	 */
	private HumanReadableCondition humanReadableCondition;


	public ConditionDeserializer() {
		this(Condition.class);
	}

	public ConditionDeserializer(Class<?> vc) {
		super(vc);
	}

	@Override
	public Condition deserialize(JsonParser jp, DeserializationContext ctxt) throws JacksonException {
		// The entry map is fetched once per call and threaded through the recursion instead of
		// being looked up at every node.
		final Map<String, ConditionEntry> conditionEntryMap = getConditionEntryMap(ctxt);
		// The whole subtree is read first so build can inspect keys in any order and recurse over
		// child nodes.
		return build((JsonNode)jp.objectReadContext().readTree(jp), conditionEntryMap, ctxt);
	}

	private Condition build(JsonNode node, Map<String, ConditionEntry> conditionEntryMap, DeserializationContext ctxt){
		// A node with none of the four keys, such as {}, yields an empty group with a null
		// operator rather than an error.
		if(!node.has(AND) && !node.has(OR) && !node.has(ENTRY) && !node.has(OPERATOR)){
			return new ConditionGroup(new ArrayList<>(), null);
		}
		else if(!node.has(AND) && !node.has(OR)){
			return createAndValidateConditionItem(node, conditionEntryMap, ctxt);
		}else{
			ArrayNode arrayNode;
			ConditionGroup.ConditionGroupOperator operator;
			// When a node has both keys, "and" wins and the "or" array is ignored.
			if (node.has(AND)) {
				arrayNode = (ArrayNode) node.get(AND);
				operator = ConditionGroup.ConditionGroupOperator.AND;
			} else {
				arrayNode = (ArrayNode) node.get(OR);
				operator = ConditionGroup.ConditionGroupOperator.OR;
			}
			List<Condition> conditions = new ArrayList<>();
			// Each child may itself be a group or an item, so nesting depth follows the JSON.
			for (JsonNode jsonNode : arrayNode) {
				conditions.add(build(jsonNode, conditionEntryMap, ctxt));
			}
			return new ConditionGroup(conditions, operator);
		}

	}

	private ConditionItem createAndValidateConditionItem(JsonNode node, Map<String, ConditionEntry> conditionEntryMap, DeserializationContext ctxt) {
		final ConditionItem ci = new ConditionItem();
		final String conditionEntryName = node.get(ENTRY).asText();
		// The raw name goes through the column name mapper before lookup, so the JSON may use
		// names other than the entry's own.
		ci.setEntry(getConditionEntry(conditionEntryName, getColumnNameMapper(ctxt), conditionEntryMap));
		try {
			// An unknown or missing operator throws inside valueOf or get, and the catch turns it
			// into a message, leaving the operator unset for the value handling below.
			ci.setOperator(ConditionOperator.valueOf(node.get(OPERATOR).asText()));
		} catch (Exception e) {
			logger.error("Failed to parse the attribute of operator type {}", node.get(OPERATOR), e);
			getMessages(ctxt).add(new Message("error.synchronization.filter.parse.operator", MessageLevel.ERROR, new Object[]{getAsString(node.get(OPERATOR))} ));
	    }
        final JsonNode n = node.get(VALUE);
        // Operators listed in LOCALIZED_ENUMS_WITHOUT_VALUE keep the raw text for both value and
        // string form and skip type conversion.
        if (n != null && ci.getOperator() != null && ConditionOperator.LOCALIZED_ENUMS_WITHOUT_VALUE.contains(ci.getOperator())) {
            ci.setValue(n.asText());
            ci.setValueAsString(n.asText());
        } else if (n != null) {
            // Position 0 is the top-level index; array elements get their own index inside
            // createAndValidateObjectValue.
            final Object o = createAndValidateObjectValue(n, ci.getEntry(), ci.getOperator(), 0, ctxt);
            ci.setValue(o);
            // The string form mirrors the JSON shape, so an array value gives an Object[] of texts
            // alongside the converted value.
            final Object stringObject = createObjectValueAsString(n, ci.getEntry());
            ci.setValueAsString(stringObject);
        } else {
           // A missing "value" is reported with the entry text as the message argument and leaves
           // the item's value unset.
           getMessages(ctxt).add(new Message("error.synchronization.filter.parse.value", MessageLevel.ERROR, new Object[]{getAsString(node.get(ENTRY))} ));
        }
		return ci;
	}

	private ConditionEntry getConditionEntry(String conditionEntryName, EncodedQueryConverter.ColumnNameMapper columnNameMapper, Map<String, ConditionEntry> conditionEntryMap) {
		// Lookup order is the static valueOf, then a match on enum name across ConditionEntry.ALL,
		// then the injected map, and finally a new entry built from the name, so the method never
		// returns null.
		String mappedConditionEntryName = columnNameMapper.mapColumnName(conditionEntryName);
		ConditionEntry conditionEntry = ConditionEntry.valueOf(mappedConditionEntryName);
		if (conditionEntry == null) {
			conditionEntry = ConditionEntry.ALL.stream().filter(it -> Objects.equals(mappedConditionEntryName, it.getEnumName())).findFirst().orElse(null);
		}
		if(conditionEntry == null && conditionEntryMap != null) {
			conditionEntry = conditionEntryMap.get(mappedConditionEntryName);
		}
		if (conditionEntry == null) {
			// Fallback entry with an empty second argument and a null third, which is the fallback
			// entry's type, so processNode treats its values as plain text.
			conditionEntry = new ConditionEntry(mappedConditionEntryName, "", null);
		}
		return conditionEntry;
	}

    private Object createObjectValueAsString(JsonNode node, ConditionEntry ce) {
        final Object valueAsString;
        // Nested arrays recurse, giving nested Object[] at any depth.
        if (node instanceof ArrayNode anode) {
            final Object[] objectArray = new Object[anode.size()];
            int index = 0;
            for (JsonNode n : anode) {
				objectArray[index] = createObjectValueAsString(n, ce);
                index++;
            }
            valueAsString = objectArray;
        } else {
            valueAsString = node.asText();
        }
        return valueAsString;
    }

	/**
	 * Arrays are converted element by element, each element receiving its index as the position
	 * that BETWEEN uses to pick a start or end.
	 */
	private Object createAndValidateObjectValue(JsonNode node, ConditionEntry ce, ConditionOperator co, int position, DeserializationContext ctxt) {
		// If no branch assigns a value, the result is a bare Object rather than null.
		Object value = new Object();
		final ConditionType ct = ce.getType();
		if (node instanceof ArrayNode anode) {
			final Object[] objectArray = new Object[anode.size()];
			int index = 0;
            for (JsonNode n : anode) {
				objectArray[index] = createAndValidateObjectValue(n, ce, co, index, ctxt);
                index++;
            }
			// Duration arrays hold numeric parts that are folded into milliseconds; an element
			// that failed to parse is not a Long, so the cast in sumArrayValuesAsLong throws and
			// is reported here.
			if (ct == ConditionType.DURATION) {
				try {
					value = createDurationValue(objectArray);
				} catch (Exception e) {
                    getMessages(ctxt).add(new Message("error.synchronization.filter.parse.value.wrongformat", MessageLevel.ERROR, new Object[]{ConditionType.DURATION, ConditionType.LONG.name()}));
				}
			} else {
				// Non-duration arrays are returned as the Object[] of converted elements.
				value = objectArray;
			}
		} else {
			value = processNode(node, ce, co, position, ctxt);
		}
		return value;
	}

    private Object processNode(JsonNode node, ConditionEntry ce, ConditionOperator co, int position, DeserializationContext ctxt) {
        final ConditionType ct = ce.getType();
        final String nodeValue = node.asText();
        Object value = new Object();
		// INTEGER values are parsed as Long too. NumberUtils.createLong uses Long.decode, so
		// "0x10" gives 16; text such as "abc" or "" throws and leaves value as a bare Object, with
		// a message naming INTEGER or LONG.
		if (ct == ConditionType.LONG || ct == ConditionType.DURATION || ct == ConditionType.INTEGER) {
			try {
				value = NumberUtils.createLong(nodeValue);
			} catch (Exception e) {
                getMessages(ctxt)
                        .add(new Message("error.synchronization.filter.parse.value.wrongformat", MessageLevel.ERROR, new Object[]{nodeValue, ct == ConditionType.INTEGER? ConditionType.INTEGER.name(): ConditionType.LONG.name()}));
			}
		} else if (ct == ConditionType.DOUBLE) {
			try {
				// Parsed with Double.valueOf; a failure leaves value as a bare Object and adds a
				// message.
				value = NumberUtils.createDouble(nodeValue);
			} catch (Exception e) {
                getMessages(ctxt).add(new Message("error.synchronization.filter.parse.value.wrongformat", MessageLevel.ERROR, new Object[]{nodeValue, ConditionType.DOUBLE.name()}));
			}
		} else if (ct == ConditionType.DATE_TIME) {
			value = processEntryDate(node, ce, co, position, ctxt);
		} else if (ct == ConditionType.QUERY_BUILDER_DUE_DATE || ct == ConditionType.QUERY_BUILDER_GLIDE_DATE_TIME) {
			value = processDueDate(node, ce, co, position, ctxt);
		} else if (ct == ConditionType.SELECT) {
			value = processEntrySelect(node, ce, ctxt);
		} else if (ct == ConditionType.FILE_SIZE) {
            // DataSize.parse throws if the string can not be parsed
			try {
				// Upper-casing lets lower-case units parse, so "10kb" becomes "10KB", which
				// DataSize reads as 10240 bytes; text without a unit is read as bytes.
				value = DataSize.parse(node.asText().toUpperCase());
			} catch (Exception e) {
                getMessages(ctxt).add(new Message("error.synchronization.filter.parse.value.wrongformat", MessageLevel.ERROR, new Object[]{nodeValue, ConditionType.FILE_SIZE.name()}));
			}
		} else {
			// Every other type, STRING or not, keeps the node's text unchanged.
			if (ct == ConditionType.STRING && node.isTextual()) {
				value = nodeValue;
			} else {
				value = nodeValue;
			}
		}
        return value;
    }

	private Object processEntryDate(JsonNode node, ConditionEntry ce, ConditionOperator co, int position, DeserializationContext ctxt) {
		Object value = new Object();
		final String nodeValue = node.asText();
		// Null checks need no date, so any supplied value is discarded and null is returned.
		if (co == ConditionOperator.IS_NULL || co == ConditionOperator.IS_NOT_NULL) {
			return null;
		}
		// A null result means the text could not be read as a date; the raw text is then returned
		// with a message.
		Date[] processedDate = ConditionTypeDateValueEvaluator.evaluateDate(nodeValue, localizationHelper);
		if (processedDate == null) {
            getMessages(ctxt).add(new Message("error.synchronization.filter.parse.value.wrongformat", MessageLevel.ERROR, new Object[]{nodeValue, ConditionType.DATE_TIME.name()}));
			return nodeValue;
		}
		// NEXT_RUN values are converted to a Long array before the operator picks the start or
		// end.
		if (ConditionEntry.NEXT_RUN.matchesColumnName(ce.getColumnName())) {
			Long[] dateAsLong = ConditionTypeDateValueEvaluator.transformDateArrayToLongArray(processedDate);
			// Conversion failure is handled like an unreadable date: message plus raw text.
			if (dateAsLong == null) {
                getMessages(ctxt).add(new Message("error.synchronization.filter.parse.value.wrongformat", MessageLevel.ERROR, new Object[]{nodeValue, ConditionType.DATE_TIME.name()}));
				return nodeValue;
			}
			value = prepareValueOfDateCondition(co, position, value, dateAsLong);
		} else if (ConditionEntry.LAST_RUN.matchesColumnName(ce.getColumnName())
				|| ConditionEntry.CREATED_DATE.matchesColumnName(ce.getColumnName())
				|| ConditionEntry.UPDATED_DATE.matchesColumnName(ce.getColumnName())
				|| ConditionEntry.LAST_SUCCESSFUL_RUN.matchesColumnName(ce.getColumnName())
				|| ConditionEntry.NEWEST_ENTRY.matchesColumnName(ce.getColumnName()) 
				|| ConditionEntry.UPDATED_ON.matchesColumnName(ce.getColumnName()) 
				|| ConditionEntry.CREATED_ON.matchesColumnName(ce.getColumnName())) {
			// The listed columns keep Date values.
			value = prepareValueOfDateCondition(co, position, value, processedDate);
		} else {
            // A DATE_TIME entry not listed above is reported, and the bare Object initial value is
            // returned.
            getMessages(ctxt).add(new Message("error.synchronization.filter.parse.value.wrongformat", MessageLevel.ERROR, new Object[]{nodeValue, ConditionType.DATE_TIME.name()}));
		}
		return value;
	}

	/**
	 * valueToSet holds a start at index 0 and an end at index 1. ON and NOT_ON keep both, AFTER
	 * and AT_OR_BEFORE take the end, BEFORE and AT_OR_AFTER take the start, and BETWEEN takes the
	 * index given by position. Any other operator gets the value passed in.
	 */
	private Object prepareValueOfDateCondition(ConditionOperator co, int position, Object value, Object[] valueToSet) {
		if (co == ConditionOperator.ON || co == ConditionOperator.NOT_ON) {
			value = valueToSet;
		} else if (co == ConditionOperator.AFTER || co == ConditionOperator.AT_OR_BEFORE) {
			value = valueToSet[1];
		} else if (co == ConditionOperator.BEFORE || co == ConditionOperator.AT_OR_AFTER) {
			value = valueToSet[0];
		} else if (co == ConditionOperator.BETWEEN) {
			// Example: BETWEEN with ["a", "b"] takes the start of the range from "a" at position 0
			// and the end of the range from "b" at position 1.
			value = valueToSet[position];
		}
		return value;
	}

	private Object processDueDate(JsonNode node, ConditionEntry ce, ConditionOperator co, int position, DeserializationContext ctxt) {
		Object value = new Object();
		final String nodeValue = node.asText();
		// As with processEntryDate, null checks return null without reading the value.
		if (co == ConditionOperator.IS_NULL || co == ConditionOperator.IS_NOT_NULL) {
			return null;
		}
		// Unlike processEntryDate there is no column check here; every due date or glide date
		// entry uses the evaluated Date range directly.
		Date[] processedDate = ConditionTypeDueDateValueEvaluator.evaluateDate(nodeValue, localizationHelper, humanReadableCondition);
		if (processedDate == null) {
            // The message names QUERY_BUILDER_DUE_DATE for both due date and glide date time
            // entries.
            getMessages(ctxt).add(new Message("error.synchronization.filter.parse.value.wrongformat", MessageLevel.ERROR, new Object[]{nodeValue, ConditionType.QUERY_BUILDER_DUE_DATE.name()}));
			return nodeValue;
		}
		value = prepareValueOfDateCondition(co, position, value, processedDate);
		return value;
	}

	private Object processEntrySelect(JsonNode node, ConditionEntry ce, DeserializationContext ctxt) {
		Object value = new Object();
		final String nodeValue = node.asText();
	    try {
            // Each branch maps the text to the enum for that column; an unknown name throws from
            // valueOf and the catch reports it with the entry's enum name instead of the type.
            if (ConditionEntry.STATUS.matchesColumnName(ce.getColumnName())) {
                final ActivityLogStatus[] als = SynchronizationStatus.valueOf(nodeValue).getActivityLogStatuses();
                // STATUS expands one status into its list of activity log statuses, or null when
                // it has none.
                value = als != null ? Arrays.asList(als) : null;
            } else if (ConditionEntry.ENABLED.matchesColumnName(ce.getColumnName())) {
                value = Collections.singletonList(SynchronizationState.valueOf(nodeValue).getValue());
            } else if (ConditionEntry.REFERENCE_FIELD_TYPE.matchesColumnName(ce.getColumnName())) {
                value = Collections.singletonList(ReferenceFieldType.valueOf(nodeValue));
            } else if (ConditionEntry.DELETE_TYPE.matchesColumnName(ce.getColumnName())) {
                value = Collections.singletonList(DeleteType.valueOf(nodeValue));
            } else if (ConditionEntry.INCLUDE_INHERITED_COLUMNS.matchesColumnName(ce.getColumnName())) {
                // This branch alone yields a singleton Set; the other branches yield a
                // single-element List.
                value = Collections.singleton(YesNoEnum.valueOf(nodeValue).getValue());
            } else if (ConditionEntry.AUTO_SCHEMA_UPDATE.matchesColumnName(ce.getColumnName())) {
                value = Collections.singletonList(AutoSchemaUpdate.fromString(nodeValue));
            } else if (ConditionEntry.SYNCHRONIZATION_TYPE.matchesColumnName(ce.getColumnName())) {
                value = Collections.singletonList(SnowEntityDefinitionType.valueOf(nodeValue).getCode());
            } else if (ConditionEntry.SYNCHRONIZATION_INTERVAL.matchesColumnName(ce.getColumnName())) {
                value = Collections.singletonList(SchedulerDefinitionType.valueOf(nodeValue));
            } else if (ConditionEntry.EXECUTION_TYPE.matchesColumnName(ce.getColumnName())) {
                value = Collections.singletonList(LoadExecutionType.valueOf(nodeValue));
            } else if (ConditionEntry.PRIORITY.matchesColumnName(ce.getColumnName())) {
                value = Collections.singletonList(SchedulerPriority.valueOf(nodeValue));
            } else if (ConditionEntry.MIRROR_DATABASE.matchesColumnName(ce.getColumnName())
                            || ConditionEntry.TAG.matchesColumnName(ce.getColumnName())) {
                // Mirror database and tag values are free text and are wrapped without lookup.
                value = Collections.singletonList(nodeValue);
            } else if (ConditionEntry.WORKFLOW.matchesColumnName(ce.getColumnName())) {
                value = Collections.singletonList(Workflow.valueOf(nodeValue));
            } else if (ConditionEntry.DISPLAY_VALUES.matchesColumnName(ce.getColumnName())
                            || ConditionEntry.ATTACHMENTS.matchesColumnName(ce.getColumnName())
                            || ConditionEntry.TABLE.matchesColumnName(ce.getColumnName())) {
                value = Collections.singletonList(YesNoEnum.valueOf(nodeValue).getDisplayValue());
            } else {
                // A SELECT entry with no branch here gets a message and returns the bare Object
                // initial value.
                getMessages(ctxt).add(new Message("error.synchronization.filter.parse.value.wrongformat", MessageLevel.ERROR, new Object[]{nodeValue, ConditionType.SELECT.name()}));
            }
	    } catch (Exception e) {
            getMessages(ctxt)
                    .add(new Message("error.synchronization.filter.parse.value.wrongformat", MessageLevel.ERROR, new Object[] { nodeValue, ce.getEnumName() }));
	    }
		return value;
	}

	private Object createDurationValue(Object[] objectArray) {
		// Four parts are days, hours, minutes and seconds for one duration; eight parts are two
		// such groups for a range, giving a two-element array; any other length is returned
		// unchanged.
		if (objectArray.length == 4) {
			return sumArrayValuesAsLong(objectArray, 0);
		} else if (objectArray.length == 8) {
			final Object[] result = new Object[2];
			result[0] = sumArrayValuesAsLong(objectArray, 0);
			result[1] = sumArrayValuesAsLong(objectArray, 4);
			return result;
		}
		return objectArray;
	}

	private Long sumArrayValuesAsLong(Object[] objectArray, int fromIndex) {
		long result = 0;
		// Example: parts [1, 2, 3, 4] give 86400 + 7200 + 180 + 4 = 93784 seconds, then 93784000
		// milliseconds. Each part must be a Long or the cast throws.
		result += (Long) objectArray[fromIndex] * 24 * 60 * 60;
		result += (Long) objectArray[fromIndex + 1] * 60 * 60;
		result += (Long) objectArray[fromIndex + 2] * 60;
		result += (Long) objectArray[fromIndex + 3];
		result *= 1000;// to get value in milliseconds
		return result;
	}

	private String getAsString(Object value) {
		// Null-safe string form used as a message argument.
		return value != null ? value.toString() : null;
	}

	private List<Message> getMessages(DeserializationContext ctx) {
		// The supplier gives a fresh empty list as the fallback when no list is injected under
		// MESSAGES_KEY.
		return DeserializationCtxUtils.findInjectableListValue(ctx, MESSAGES_KEY, Message.class, () -> new ArrayList<>(0));
	}

	private EncodedQueryConverter.ColumnNameMapper getColumnNameMapper(DeserializationContext ctx) {
		// Without an injected mapper, NOOP is used.
		return DeserializationCtxUtils.findInjectableValue(ctx, COLUMN_NAME_MAPPER_KEY, EncodedQueryConverter.ColumnNameMapper.class, () -> EncodedQueryConverter.ColumnNameMapper.NOOP);
	}

	private Map<String, ConditionEntry> getConditionEntryMap(DeserializationContext ctx) {
		// Without an injected map, an empty map is used, so lookup falls through to the created
		// fallback entry.
		return DeserializationCtxUtils.findInjectableMapValue(ctx, CONDITION_ENTRY_MAP_KEY, String.class, ConditionEntry.class, Collections::emptyMap);
	}

    public void setLocalizationHelper(LocalizationHelper localizationHelper) {
        this.localizationHelper = localizationHelper;
    }

    public void setHumanReadableCondition(HumanReadableCondition humanReadableCondition) {
        this.humanReadableCondition = humanReadableCondition;
    }

}
