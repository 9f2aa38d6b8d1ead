/*
 * Reads a whole response in one go: the full JSON tree is loaded, checked for an error payload,
 * and each element of its "result" array becomes an ordered map from column name to string value.
 * Loading marks the context finished, so hasNext is true only before the first load and callers
 * get exactly one batch. Fields that arrive as objects are split into their value and a "dv_"
 * display-value column.
 */
package com.lordeTia.ws.impl.rest.json.deserializers.record_list;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.util.ObjectHolder;
import com.lordeTia.ws.impl.common.UnmarshallerUtils;
import com.lordeTia.ws.impl.rest.json.deserializers.ErrorChecker;
import com.lordeTia.ws.impl.rest.json.deserializers.JsonDeserializerHelper;
import com.lordeTia.ws.unmarshaller.generic.UnmarshallerContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.http.HttpInputMessage;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.core.TreeNode;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.JsonNode;

public class RecordsResponseDefaultParser implements RecordsResponseParser {

    @Override
    public <T> List<LinkedHashMap<String, Object>> loadNextBatchOfRawRows(String tableName, UnmarshallerContext<T> ctx, JsonParser parser, DeserializationContext ctxt, HttpInputMessage httpInputMessage, MirrorColumns columns, ReferenceFieldType referenceFieldType, ImmutableList<String> specialExcludedColumns) throws JacksonException {
        try {
            return this.loadRawRows(parser, ctxt, columns, referenceFieldType, specialExcludedColumns);
        } finally {
            // Set in finally, so a failed read also ends the caller's loop instead of retrying on
            // a broken stream.
            ctx.setParsingFinished(true);
        }
    }

    private List<LinkedHashMap<String, Object>> loadRawRows(JsonParser parser, DeserializationContext ctxt, MirrorColumns columns, ReferenceFieldType referenceFieldType, ImmutableList<String> specialExcludedColumns) throws JacksonException {
        JsonNode rootJsonNode = ctxt.readTree(parser);
        JsonNode resultNode = rootJsonNode.get("result");

        // The error payload is checked before any rows are built.
        ErrorChecker.check(rootJsonNode, parser);

        // Rows keep the order of the result array.
        List<LinkedHashMap<String, Object>> rawRows = new ArrayList<>(resultNode.size());

        for (int i = 0; i < resultNode.size(); i++) {
            rawRows.add(this.deserializeRawRecordRow(resultNode.get(i), parser, columns, referenceFieldType, specialExcludedColumns));
        }

        return rawRows;
    }

    private LinkedHashMap<String, java.lang.Object> deserializeRawRecordRow(JsonNode node, JsonParser parser, MirrorColumns columns, ReferenceFieldType referenceFieldType, ImmutableList<String> specialExcludedColumns) throws JacksonException {
        // Pre-sized from the expected column count; insertion order keeps the JSON field order.
        LinkedHashMap<String, Object> row = Maps.newLinkedHashMapWithExpectedSize(UnmarshallerUtils.getInitialColumnCount(columns, referenceFieldType, specialExcludedColumns));

        for (String fieldName : node.propertyNames()) {
            TreeNode fieldTreeNode = node.get(fieldName);
            boolean hasDisplayValue = false;
            String displayValue = null;
            String value;

            if (fieldTreeNode.isValueNode()) {
                value = JsonDeserializerHelper.getValue(fieldTreeNode, parser);
            } else {
                // An object field supplies its "value" member and, when present, its
                // "display_value" member.
                value = JsonDeserializerHelper.getValueFromObject("value", fieldTreeNode, parser);

                ObjectHolder<String> dvHolder = JsonDeserializerHelper.getOptionalValueFromObject("display_value", fieldTreeNode, parser);
                // A non-null holder marks the display value as present, and whatever it holds,
                // null included, is stored.
                if (dvHolder != null) {
                    hasDisplayValue = true;
                    displayValue = dvHolder.getValue();
                }
            }

            String columnName = fieldName;
            // Columns rejected by loadColumnIntoRawRows are dropped. The value column and the
            // display column are checked separately, so either one may be kept alone.
            if (UnmarshallerUtils.loadColumnIntoRawRows(columnName, columns, referenceFieldType)) {
                row.put(columnName, value);
            }

            if (hasDisplayValue) {
                // For example {"caller_id": {"value": "a1", "display_value": "x"}} yields
                // caller_id=a1 and dv_caller_id=x.
                String dvColumnName = "dv_" + columnName;
                if (UnmarshallerUtils.loadColumnIntoRawRows(dvColumnName, columns, referenceFieldType)) {
                    row.put(dvColumnName, displayValue);
                }
            }
        }

        return row;
    }

    @Override
    public boolean hasNext(UnmarshallerContext<?> context) {
        return !context.isParsingFinished();
    }

    @Override
    public void close(UnmarshallerContext<?> ctx) {
    }
}
