package com.lordeTia.web.filter.query;

import com.aspectworks.awf.messages.Message;
import com.aspectworks.awf.messages.MessageLevel;
import com.lordeTia.dao.filter.Condition;
import com.lordeTia.dao.filter.ConditionDeserializer;
import com.lordeTia.dao.filter.ConditionEntry;
import com.lordeTia.dao.filter.ConditionGroup;
import com.lordeTia.dao.filter.ConditionSerializer;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.util.LocalizationHelper;
import com.lordeTia.util.jackson.ObjectMapperFactory;
import com.lordeTia.web.filter.SncEncodedQueryBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.InjectableValues;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.ObjectReader;
import tools.jackson.databind.module.SimpleModule;

/**
 * Converter between raw encoded query and {@link Condition} to be persisted as json (synchronization condition json) in db.
 *
 */
@Component
public class EncodedQueryConverter {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final SncEncodedQueryBuilder sncEncodedQueryBuilder;
    private final HumanReadableCondition humanReadableCondition;

    /**
     * Built once with the Condition serializer and deserializer registered; conditions must be
     * read and written through this mapper.
     */
    private final ObjectMapper mapper;


    public EncodedQueryConverter(LocalizationHelper localizationHelper, SncEncodedQueryBuilder sncEncodedQueryBuilder,
                                 HumanReadableCondition humanReadableCondition) {
        this.sncEncodedQueryBuilder = sncEncodedQueryBuilder;
        this.humanReadableCondition = humanReadableCondition;
        this.mapper = createObjectMapper(localizationHelper, humanReadableCondition);
    }

    private static ObjectMapper createObjectMapper(LocalizationHelper localizationHelper,
                                                   HumanReadableCondition humanReadableCondition) {
        return ObjectMapperFactory.getObjectMapper(builder -> {
            SimpleModule module = new SimpleModule();
            ConditionSerializer cs = new ConditionSerializer(Condition.class);
            cs.setLocalizationHelper(localizationHelper);
            module.addSerializer(cs);

            ConditionDeserializer deserializer = new ConditionDeserializer();
            deserializer.setLocalizationHelper(localizationHelper);
            deserializer.setHumanReadableCondition(humanReadableCondition);
            module.addDeserializer(Condition.class, deserializer);

            builder.addModule(module);
        });
    }

    /**
     * Converts table name and encoded query to json.
     *
     * @param query                     raw query for specified table
     * @param tableName                 name of table
     * @param type                      type of table
     * @param afterQueryParsingException runs if exception occurres
     * @return String with json representation of condition group
     */
    public String rawQueryToJson(String query, String tableName, SnowEntityDefinitionType type,
                                 Runnable afterQueryParsingException) {
        // Parse and serialization failures produce {"error": message} json and run the callback
        // first. Any other exception, including one thrown by the callback or while writing the
        // error json, is wrapped in LordeTiaException.
        try {
            try {
                return conditionGroupToJson(sncEncodedQueryBuilder.parseQuery(query, tableName, type));
            } catch (QueryParsingException | JacksonException e) {
                afterQueryParsingException.run();
                return mapper.writeValueAsString(Map.of("error", e.getMessage()));
            }
        } catch (Exception e) {
            throw new LordeTiaException(e);
        }
    }

    /**
     * Converts raw json with query (ConditionGroup) to {@link ParsedFilterCondition}.
     *
     * @param filterConditions    raw query
     * @param columnNameMapper    mapper to convert column names
     * @param conditionEntryMap   map of supported conditions entries
     * @return {@link ParsedFilterCondition} with condition and list of messages
     */
    public ParsedFilterCondition rawToCondition(String filterConditions, ColumnNameMapper columnNameMapper,
                                                Map<String, ConditionEntry>conditionEntryMap) {
        // Null or empty input gives an empty condition with no messages.
        if (StringUtils.isAnyEmpty(filterConditions)) {
            return new ParsedFilterCondition(Optional.empty(),
                    List.of()); // no condition to update / create
        }

        Condition result = null;
        // This same list is injected into the deserializer and returned in the result, so messages
        // it appends reach the caller.
        List<Message> messages = new ArrayList<>(0);
        InjectableValues inject = new InjectableValues.Std()
                .addValue("conditionEntryMap", conditionEntryMap)
                .addValue("columnNameMapper", columnNameMapper)
                .addValue("messages", messages);
        // Values are injected per call, so one shared mapper serves different column mappers and
        // entry maps.
        ObjectReader reader = mapper.reader(inject);
        try {
            result = reader.forType(Condition.class).readValue(filterConditions);
        } catch (Exception e) {
            // On failure the result stays null and a parse error message is added; messages added
            // before the failure are kept, and nothing is thrown.
            logger.error("Failed to init a filter.", e);
            messages.add(new Message("error.synchronization.filter.parse", MessageLevel.ERROR));
        }
        return new ParsedFilterCondition(Optional.ofNullable(result), messages);
    }

    /**
     * Returns the raw query unchanged when parsing or rendering throws.
     */
    public String rawQueryToHumanReadable(String query, String tableName, SnowEntityDefinitionType type) {
        try {
            return humanReadableCondition.toHumanReadable(
                    sncEncodedQueryBuilder.parseQuery(query, tableName, type), tableName, type);
        } catch (Exception e) {
            // Return the query itself if it cannot be parsed
            return query;
        }
    }

    public String conditionGroupToJson(ConditionGroup cg) throws JacksonException {
        return mapper.writeValueAsString(cg);
    }

    public record ParsedFilterCondition(Optional<Condition> condition, List<Message> messages) {
    }

    /** Converter for column names */
    public static abstract class ColumnNameMapper {
        public abstract String mapColumnName(String columnName);

        /**
         * Identity mapper for callers whose column names need no translation.
         */
        public static final ColumnNameMapper NOOP = new ColumnNameMapper() {
            @Override
            public String mapColumnName(String columnName) {
                return columnName;
            }
        };
    }

}
