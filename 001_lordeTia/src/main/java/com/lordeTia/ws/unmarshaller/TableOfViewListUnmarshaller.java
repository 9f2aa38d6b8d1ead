/*
 * Builds a TableOfViewList with one TableOfView per parent node, from the element children of each
 * node. Every element is offered to the inherited populateValueByMapping with propertyMapping,
 * which names a target type for each field: five strings, left_join as Boolean and order as
 * Integer. No empty-response hook is overridden here, so that case is left to
 * AbstractSncUnmarshaller.
 */
package com.lordeTia.ws.unmarshaller;

import com.lordeTia.dto.snc.TableOfView;
import com.lordeTia.dto.snc.TableOfViewList;
import com.lordeTia.ws.unmarshaller.data.MappingAttribute;
import com.lordeTia.ws.unmarshaller.data.UnmarshallerData;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Component
public class TableOfViewListUnmarshaller extends AbstractSncUnmarshaller<TableOfViewList> {

    /**
     * Note the renames: table goes to name and sys_id goes to sysIdOfSysDbView, so the record's
     * own id is not stored under a sysId property.
     */
    private static final Map<String, MappingAttribute> propertyMapping = Map.of(
            "table", new MappingAttribute("name", String.class),
            "view", new MappingAttribute("viewSysId", String.class),
            "variable_prefix", new MappingAttribute("prefix", String.class),
            "where_clause", new MappingAttribute("whereClause", String.class),
            "sys_id", new MappingAttribute("sysIdOfSysDbView", String.class),
            "left_join", new MappingAttribute("leftOuterJoin", Boolean.class),
            "order", new MappingAttribute("order", Integer.class)
    );

    @Override
    public boolean supports(Class<?> classType) {
        return TableOfViewList.class.equals(classType);
    }

    @Override
    public List<String> getParentElements() {
        return PARENT_ELEMENTS_GET_RECORDS;
    }

    @Override
    public TableOfViewList parse(NodeList parentNodeList, UnmarshallerData unmarshallerData) {
        // Sized to the node count because each parent node adds exactly one entry.
        TableOfViewList tableOfViewList = new TableOfViewList(parentNodeList.getLength());
        for (int i = 0; i < parentNodeList.getLength(); i++){
            Node parentNode = parentNodeList.item(i);
            NodeList childNodeList = parentNode.getChildNodes();
            TableOfView tableOfView = new TableOfView();
            // Only element nodes are mapped; text nodes from indentation are skipped.
            for (int j = 0; j < childNodeList.getLength(); j++){
                if (childNodeList.item(j).getNodeType() == Node.ELEMENT_NODE){
                    populateValueByMapping(tableOfView, childNodeList.item(j), propertyMapping);
                }
            }
            tableOfViewList.add(tableOfView);
        }
        return tableOfViewList;
    }
}
