/*
 * Builds a TableColumnList from column metadata records, one parent node per column.
 * createTableColumn maps element children onto a TableColumn through propertyMapping and sets the
 * mandatory, array and display flags itself when the mapping reports no match. It returns null for
 * a collection-type column, and parse drops that column. parse also drops columns that have no
 * name, logs each one to SLF4J, and after the loop reports their total once to the injected
 * MirrorLoggerService as a warning.
 */
package com.lordeTia.ws.unmarshaller;

import com.google.common.collect.Maps;
import com.lordeTia.dto.snc.TableColumn;
import com.lordeTia.dto.snc.TableColumnList;
import com.lordeTia.service.mirror.logger.MirrorLogger;
import com.lordeTia.service.mirror.logger.MirrorLoggerService;
import com.lordeTia.ws.unmarshaller.data.MappingAttribute;
import com.lordeTia.ws.unmarshaller.data.UnmarshallerData;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Component
public class TableColumnListUnmarshaller extends AbstractSncUnmarshaller<TableColumnList> {

    private static final Logger logger = LoggerFactory.getLogger(TableColumnListUnmarshaller.class);

    @Autowired
    private MirrorLoggerService mirrorLoggerService;

    /**
     * Mutable HashMap sized for the eleven entries added in the static block. mandatory, array and
     * display have no entry here, so createTableColumn sets them itself when the mapping helper
     * reports no match.
     */
    private static final Map<String, MappingAttribute> propertyMapping = Maps.newHashMapWithExpectedSize(11);

    static {
        propertyMapping.put("sys_id", new MappingAttribute("sysId"));
        propertyMapping.put("column_label", new MappingAttribute("columnLabel"));
        propertyMapping.put("element", new MappingAttribute("columnName"));
        propertyMapping.put("max_length", new MappingAttribute("maxLength", Integer.class));
        propertyMapping.put("name", new MappingAttribute("tableName"));
        propertyMapping.put("internal_type", new MappingAttribute("internalType"));
        propertyMapping.put("reference", new MappingAttribute("reference"));
        propertyMapping.put("sys_created_on", new MappingAttribute("createdOn", Date.class ));
        propertyMapping.put("choice", new MappingAttribute("choice", Integer.class));
        propertyMapping.put("default_value", new MappingAttribute("defaultValue", String.class ));
        propertyMapping.put("dynamic_default_value", new MappingAttribute("dynamicDefaultValue", String.class ));
    }

    @Override
    public boolean supports(Class<?> classType) {
        return TableColumnList.class.equals(classType);
    }

    /*
     * Return null if we want to skip creating or populating the TableColumn.
     */
    private TableColumn createTableColumn(NodeList childNodeList) {
        TableColumn column = new TableColumn();
        for (int x = 0; x < childNodeList.getLength(); x++){
            final Node item = childNodeList.item(x);
            if (item.getNodeType() == Node.ELEMENT_NODE) {
                // The text is read once per element and used only by the collection check and the
                // flag branches; the mapping helper reads the node itself.
                final String elementValue = getContentOfTag(item.getTextContent());
                final String elementName = item.getNodeName();

                // A collection-type column ends the loop at once, so elements after it are never
                // mapped and the whole column is discarded. The type comparison ignores case.
                if ("internal_type".equals(elementName) && "collection".equalsIgnoreCase(elementValue)) {
                    return null; // Do not process
                }

                final boolean populateResult = populateValueByMapping(column, item, propertyMapping);

                // A flag is true for any value other than exactly "0", including null. For
                // example, mandatory "0" gives false, while "1" or "true" gives true.
                if (!populateResult && "mandatory".equals(elementName)) {
                    column.setMandatory(!"0".equals(elementValue));
                } else if (!populateResult && "array".equals(elementName) ){
                    column.setArray(!"0".equals(elementValue));
                } else if (!populateResult && "display".equals(elementName)) {
                    column.setDisplayValue(!"0".equals(elementValue));
                }
            }
        }
        return column;
    }

    @Override
    public TableColumnList parse(NodeList parentNodeList, UnmarshallerData unmarshallerData) {
        TableColumnList tableColumnList = new TableColumnList(parentNodeList.getLength());
        // Counts columns dropped for lacking a name. Skipped collection columns return null and
        // are not counted.
        int columnsWithoutNameCounter = 0;

        for (int i = 0; i < parentNodeList.getLength(); i++) {
            Node parentNode = parentNodeList.item(i);
            NodeList childNodeList = parentNode.getChildNodes();

            TableColumn tableColumn = createTableColumn(childNodeList);

            // A column whose columnName was never filled from an element child is logged and left
            // out of the result.
            if (tableColumn != null && tableColumn.getColumnName() == null) {
                logger.warn("ServiceNow returned a column without a name. Table={}, Column label={}, SysId={}",
                        tableColumn.getTableName(), tableColumn.getColumnLabel(), tableColumn.getSysId());
                columnsWithoutNameCounter++;
            } else if (tableColumn != null) {
                tableColumnList.add(tableColumn);
            }
        }

        // Reports once per parse, not once per column. One nameless column gives the singular
        // message, while three give "contain 3 columns without a name".
        if (columnsWithoutNameCounter == 1) {
            mirrorLoggerService.logMessage(
                    "ServiceNow metadata contain a column without a name. It may not be synchronized.",
                    MirrorLogger.MessageType.WARNING);
        } else if (columnsWithoutNameCounter > 1) {
            mirrorLoggerService.logMessage(
                    "ServiceNow metadata contain " + columnsWithoutNameCounter + " columns without a name. They may not be synchronized.",
                    MirrorLogger.MessageType.WARNING);
        }

        return tableColumnList;
    }

    @Override
    public List<String> getParentElements() {
        return PARENT_ELEMENTS_GET_RECORDS;
    }
}
