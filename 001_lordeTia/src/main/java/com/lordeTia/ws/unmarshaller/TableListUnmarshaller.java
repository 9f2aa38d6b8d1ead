/*
 * Turns table metadata into a TableList from two sources. parse maps each parent node's element
 * children onto a Table through propertyMapping. fromRecordList appends one Table per RecordRow by
 * passing each column name and value as text to the inherited objectMapHelper with the same
 * mapping. Both paths therefore fill the same nine properties, with the dates and ws_access typed
 * as the mapping declares. Unlike the other readers here, it uses
 * PARENT_ELEMENTS_GET_RECORDS_GET_RESPONSE as its parent element names.
 */
package com.lordeTia.ws.unmarshaller;

import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.dto.snc.Table;
import com.lordeTia.dto.snc.TableList;
import com.lordeTia.ws.unmarshaller.data.MappingAttribute;
import com.lordeTia.ws.unmarshaller.data.UnmarshallerData;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Component
public class TableListUnmarshaller  extends AbstractSncUnmarshaller<TableList>
        implements FromRecordListUnmarshaller<TableList> {

    private static final Map<String, MappingAttribute> propertyMapping = Map.of(
            "sys_created_by", new MappingAttribute("createdBy"),
            "label", new MappingAttribute("label"),
            "name", new MappingAttribute("name"),
            "sys_id", new MappingAttribute("sysId"),
            "sys_updated_by", new MappingAttribute("updatedBy"),
            "super_class", new MappingAttribute("parentSysId"),
            "sys_created_on", new MappingAttribute("createdOn", Date.class),
            "sys_updated_on", new MappingAttribute("updatedOn", Date.class),
            "ws_access", new MappingAttribute("wsAccess", Boolean.class)
    );

    @Override
    public boolean supports(Class<?> classType) {
        return TableList.class.equals(classType);
    }

    @Override
    public List<String> getParentElements() {
        return PARENT_ELEMENTS_GET_RECORDS_GET_RESPONSE;
    }

    @Override
    public TableList parse(NodeList parentNodeList, UnmarshallerData unmarshallerData) {
        // Unlike the pre-sized lists elsewhere, this one starts at default capacity.
        TableList tables = new TableList();
        for (int idx = 0; idx < parentNodeList.getLength(); idx++){
            Node parentNode = parentNodeList.item(idx);
            NodeList childNodeList = parentNode.getChildNodes();
            Table table = new Table();
            for (int x = 0; x < childNodeList.getLength(); x++){
                if (childNodeList.item(x).getNodeType() == Node.ELEMENT_NODE){
                    populateValueByMapping(table, childNodeList.item(x), propertyMapping);
                }
            }
            tables.add(table);
        }
        return tables;
    }

    @Override
    public TableList fromRecordList(TableList result, RecordList records) {
        // Grows the given list once for all incoming rows; for example, 10 existing entries plus 5
        // records reserves room for 15. It returns the same list object, now longer, rather than a
        // new one.
        result.ensureCapacity(result.size() + records.size());
        records.forEach(row -> result.add(tableFromRecordRow(row)));
        return result;
    }

    private Table tableFromRecordRow(RecordRow row) {
        final Table table = new Table();
        // Null column values stay null, and anything else is passed as its toString text, so the
        // mapping receives strings on both paths.
        row.withEachColumn((columnName, columnValue) ->objectMapHelper.populateValueByMapping(
                table, columnName, columnValue != null ? columnValue.toString() : null, propertyMapping));
        return table;
    }
}
