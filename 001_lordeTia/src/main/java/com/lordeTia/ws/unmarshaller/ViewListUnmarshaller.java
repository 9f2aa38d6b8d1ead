/*
 * Builds a ViewList from a get-records response, with one View per parent node, filled from the
 * node's element children through populateValueByMapping and the static propertyMapping. Here the
 * mapping names a target class for each entry: Date for the two timestamp entries and String for
 * the rest. A parent node with no children at all triggers processEmptyResponse with the caller's
 * unmarshallerData.
 */
package com.lordeTia.ws.unmarshaller;

import com.lordeTia.dto.snc.View;
import com.lordeTia.dto.snc.ViewList;
import com.lordeTia.ws.unmarshaller.data.MappingAttribute;
import com.lordeTia.ws.unmarshaller.data.UnmarshallerData;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Component
public class ViewListUnmarshaller extends AbstractSncUnmarshaller<ViewList> {

    private static final Map<String, MappingAttribute> propertyMapping;

    static {
        propertyMapping = Map.of(
                "sys_created_by", new MappingAttribute("createdBy", String.class),
                "sys_created_on", new MappingAttribute("createdOn", Date.class),
                "description", new MappingAttribute("description", String.class),
                "label", new MappingAttribute("label", String.class),
                "name", new MappingAttribute("name", String.class),
                "sys_id", new MappingAttribute("sysId", String.class),
                "sys_updated_by", new MappingAttribute("updatedBy", String.class),
                "sys_updated_on", new MappingAttribute("updatedOn", Date.class)
        );
    }

    @Override
    public boolean supports(Class<?> classType) {
        return ViewList.class.equals(classType);
    }

    @Override
    public List<String> getParentElements() {
        return PARENT_ELEMENTS_GET_RECORDS;
    }

    @Override
    public ViewList parse(NodeList parentNodeList, UnmarshallerData unmarshallerData) {
        ViewList viewList = new ViewList();
        for (int i = 0; i < parentNodeList.getLength(); i++) {
            Node parentNode = parentNodeList.item(i);
            NodeList childNodeList = parentNode.getChildNodes();
            // A length of zero means not even whitespace text nodes are present. If
            // processEmptyResponse returns, the inner loop runs zero times and an empty View is
            // still added for this node.
            if (childNodeList.getLength() == 0) {
                processEmptyResponse(unmarshallerData);
            }
            View view = new View();
            for (int x = 0; x < childNodeList.getLength(); x++) {
                // Only ELEMENT_NODE children are mapped; text nodes between elements are skipped.
                if (childNodeList.item(x).getNodeType() == Node.ELEMENT_NODE) {
                    populateValueByMapping(view, childNodeList.item(x), propertyMapping);
                }
            }
            viewList.add(view);
        }
        return viewList;
    }
}
