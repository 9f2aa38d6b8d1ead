/*
 * Turns the record elements of a getRecords response into a typed record list. parse first has
 * loadRawData copy each record element's child elements into an ordered raw map. Those maps go to
 * the RawDataCallback and then through RawData's two tweak steps. CoalesceDisplayValues then
 * reshapes them, and each one becomes a RecordRow whose values are prepared before it is appended.
 * The subclass supplies the GenericRecordListUnmarshaller, which creates the list, prepares every
 * value and runs hooks after each row and after all rows. Those hooks share one
 * UnmarshallerContext sized from the request's batch size.
 */
package com.lordeTia.ws.unmarshaller;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.util.collections.StringList;
import com.lordeTia.ws.SncReferenceFieldType;
import com.lordeTia.ws.impl.common.UnmarshallerUtils;
import com.lordeTia.ws.unmarshaller.data.RecordListUnmarshallerData;
import com.lordeTia.ws.unmarshaller.data.UnmarshallerData;
import com.lordeTia.ws.unmarshaller.generic.GenericRecordListUnmarshaller;
import com.lordeTia.ws.unmarshaller.generic.RawData;
import com.lordeTia.ws.unmarshaller.generic.RawDataCallback;
import com.lordeTia.ws.unmarshaller.generic.UnmarshallerContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * @param <T> Type of {@link RecordList}
 */
public abstract class AbstractRecordListUnmarshaller<T extends RecordList> extends AbstractSncUnmarshaller<T> {

    /**
     * CoalesceDisplayValues has no fields, so this single instance serves every parse call on this
     * unmarshaller.
     */
    private final CoalesceDisplayValues coalesceDisplayValues = new CoalesceDisplayValues();

    @Autowired
    private RawData rawData;

    @Autowired
    private RawDataCallback rawDataCallback;

    @Override
    public List<String> getParentElements() {
        return AbstractSncUnmarshaller.PARENT_ELEMENTS_GET_RECORDS;
    }

    @Override
    public T parse(NodeList parentNodeList, UnmarshallerData unmarshallerData) {
        // Any other data type fails here with IllegalArgumentException before any node is read.
        Assert.isInstanceOf(RecordListUnmarshallerData.class, unmarshallerData, "Data for unmarshalling has to be RecordListUnmarshallerData class type");
        RecordListUnmarshallerData recordListUnmarshallerData = (RecordListUnmarshallerData) unmarshallerData;
        ReferenceFieldType referenceFieldType = recordListUnmarshallerData.getReferenceFieldType();
        SncReferenceFieldType sncReferenceFieldType = recordListUnmarshallerData.getSncReferenceFieldType();
        MirrorColumns columns = recordListUnmarshallerData.getTableColumns();
        String tableName = recordListUnmarshallerData.getTableName();
        // An absent data format is passed on to prepareValue as null.
        DataFormat dataFormat = recordListUnmarshallerData.getDataFormat().orElse(null);

        T list = getGenericRecordListUnmarshaller().newInstance(unmarshallerData);
        UnmarshallerContext ctx = new UnmarshallerContext(recordListUnmarshallerData.processBatchSize());
        List<LinkedHashMap<String, Object>> rawRows = loadRawData(recordListUnmarshallerData.getTableName(), parentNodeList, columns, referenceFieldType, recordListUnmarshallerData.getSpecialExcludedColumns());

        // The list's own columns may be null; then the original-name list stays null and the
        // lookup map is empty, so prepareValue and afterValuesPrepared must cope with both.
        MirrorColumns mirrorColumns = list.getColumns();
        StringList mirrorColumnsOriginalNames = mirrorColumns != null ? mirrorColumns.getOriginalNames() : null;
        Map<String, MirrorColumn> mirrorColumnsByOriginalName = mirrorColumns != null ? mirrorColumns.asOriginalNameMap() : Collections.emptyMap();

        // Coalescing runs before any RecordRow is built, so prepareValue already sees display
        // values under the original column names and no columns the mirror does not know.
        coalesceDisplayValues.coalesce(rawRows, columns, referenceFieldType, sncReferenceFieldType);

        for (LinkedHashMap<String, Object> rawColumns : rawRows) {
            RecordRow record = RecordRow.fromLinkedHashMapColumns(rawColumns);
            // Raw values are cast to String before preparation; each cell is prepared with the
            // same table, columns, mirror id and data format.
            record.tweakValues((columnName, value) -> {
                return getGenericRecordListUnmarshaller().prepareValue(tableName, columnName, (String) value, columns, mirrorColumnsByOriginalName, recordListUnmarshallerData.getMirrorDbId(), dataFormat);
            });
            getGenericRecordListUnmarshaller().afterValuesPrepared(record, mirrorColumns, mirrorColumnsOriginalNames, ctx);
            list.add(record);
        }

        // Runs once after every row has been added, with the same context the per-row hook used.
        getGenericRecordListUnmarshaller().afterAllRecordsParsed(list, ctx);

        return list;
    }


    /**
     * Builds one raw map per parent node, in document order, with keys in element order; text
     * nodes and other non-element children are ignored.
     */
    private List<LinkedHashMap<String, Object>> loadRawData(String tableName, NodeList parentNodeList, MirrorColumns columns, ReferenceFieldType referenceFieldType, ImmutableList<String> specialExcludedColumns) {
        List<LinkedHashMap<String, Object>> rawRows = new ArrayList<>(parentNodeList.getLength());
        for (int i = 0; i < parentNodeList.getLength(); i++) {
            Node parentNode = parentNodeList.item(i);
            NodeList childNodeList = parentNode.getChildNodes();

            // Sized up front from the expected column count so the map does not have to grow while
            // cells are added.
            LinkedHashMap<String, Object> rawRow = Maps.newLinkedHashMapWithExpectedSize(UnmarshallerUtils.getInitialColumnCount(columns, referenceFieldType, specialExcludedColumns));

            for (int x = 0; x < childNodeList.getLength(); x++) {
                Node node = childNodeList.item(x);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    String columnName = node.getNodeName();
                    // UnmarshallerUtils decides per column name whether the value is kept; blank
                    // or whitespace-only text is stored as null through getContentOfTag.
                    if (UnmarshallerUtils.loadColumnIntoRawRows(columnName, columns, referenceFieldType)) {
                        rawRow.put(columnName, getContentOfTag(node.getTextContent()));
                    }
                }
            }
            rawRows.add(rawRow);
        }

        // The callback sees every parsed row before either tweak removes or changes anything.
        rawDataCallback.afterDataReceived(tableName, rawRows);
        rawData.tweakRawRowsToRemoveRowsWithoutSysId(tableName, rawRows, columns);
        // The returned list comes from the second tweak, so callers must use it rather than the
        // local rawRows.
        return rawData.tweakRawRowsToHandleSpecialExcludedColumns(rawRows, specialExcludedColumns);
    }

    /**
     * A response without a getRecordsResult element yields an empty list instead of the base
     * class's EmptyResultException.
     */
    @Override
    protected T processEmptyResponse(UnmarshallerData unmarshallerData) {
        return getGenericRecordListUnmarshaller().newInstance(unmarshallerData);
    }

    /**
     * Package-private hook; subclasses return the generic unmarshaller that creates the list and
     * prepares values.
     */
    abstract GenericRecordListUnmarshaller<T> getGenericRecordListUnmarshaller();

    /**
     * Lets the collaborator be set directly instead of through field injection.
     */
    public void setRawData(RawData rawData) {
        this.rawData = rawData;
    }

    public void setRawDataCallback(RawDataCallback rawDataCallback) {
        this.rawDataCallback = rawDataCallback;
    }

    /**
     * Callback that receives a finished RecordList.
     */
    public interface AfterParsingCallback {
         void afterParsing(RecordList recordList);
    }

}
