/*
 * Turns each record element of a get-records response into a ViewField and collects them in a
 * ViewFieldList. parse walks the parent nodes, and createViewField walks each node's children,
 * handing only element children to the inherited populateValueByMapping along with the static
 * propertyMapping, so text and whitespace nodes are skipped. supports ties this unmarshaller to
 * ViewFieldList alone.
 */
package com.lordeTia.ws.unmarshaller;

import com.lordeTia.dto.snc.ViewField;
import com.lordeTia.dto.snc.ViewFieldList;
import com.lordeTia.ws.unmarshaller.data.MappingAttribute;
import com.lordeTia.ws.unmarshaller.data.UnmarshallerData;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Component
public class ViewFieldsUnmarshaller extends AbstractSncUnmarshaller<ViewFieldList> {
    /**
     * Holds four entries, all built with the one-argument MappingAttribute constructor, so each
     * target is paired with String.class; Map.of makes the map immutable.
     */
    private static final Map<String, MappingAttribute> propertyMapping;

    static {
        propertyMapping = Map.of(
                "sys_id", new MappingAttribute("fieldSysId"),
                "field", new MappingAttribute("name"),
                "table", new MappingAttribute("tableName"),
                "view_table", new MappingAttribute("sysIdOfViewTable")
        );
    }

    @Override
    public boolean supports(Class<?> classType) {
        return ViewFieldList.class.equals(classType);
    }

    private ViewField createViewField(NodeList childNodeList) {
        ViewField viewField = new ViewField();
        for (int x = 0; x < childNodeList.getLength(); x++) {
            Node item = childNodeList.item(x);
            if (item.getNodeType() == Node.ELEMENT_NODE) {
                populateValueByMapping(viewField, item, propertyMapping);
            }
        }
        return viewField;
    }

    @Override
    public ViewFieldList parse(NodeList parentNodeList, UnmarshallerData unmarshallerData) {
        ViewFieldList list = new ViewFieldList();
        for (int i = 0; i < parentNodeList.getLength(); i++) {
            Node parentNode = parentNodeList.item(i);
            NodeList childNodeList = parentNode.getChildNodes();
            // Every parent node yields one ViewField, even a node with no element children, so the
            // list size equals parentNodeList.getLength().
            list.add(createViewField(childNodeList));
        }
        return list;
    }

    @Override
    public List<String> getParentElements() {
        return PARENT_ELEMENTS_GET_RECORDS;
    }
}
