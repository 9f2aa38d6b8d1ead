/*
 * Builds an ObjectNameList with one ObjectName per parent node, filling name and sysId from the
 * name and sys_id child elements through propertyMapping and the inherited populateValueByMapping.
 * It has the same shape as the identifier reader but has no super_class mapping, and its list is
 * not pre-sized. An empty reply gives an empty list.
 */
package com.lordeTia.ws.unmarshaller;

import com.lordeTia.dto.snc.ObjectName;
import com.lordeTia.dto.snc.ObjectNameList;
import com.lordeTia.ws.unmarshaller.data.MappingAttribute;
import com.lordeTia.ws.unmarshaller.data.UnmarshallerData;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Component
public class ObjectNameListUnmarshaller extends AbstractSncUnmarshaller<ObjectNameList> {

    /**
     * Unmodifiable table from XML element name to ObjectName property. super_class is not mapped
     * here, so it never reaches the result through this table.
     */
    public static final Map<String, MappingAttribute> propertyMapping = Map.of(
            "name", new MappingAttribute("name"),
            "sys_id", new MappingAttribute("sysId")
    );

    @Override
    public boolean supports(Class<?> classType) {
        return ObjectNameList.class.equals(classType);
    }

    @Override
    public ObjectNameList parse(NodeList parentNodeList, UnmarshallerData unmarshallerData) {
        ObjectNameList objectNameList = new ObjectNameList();
        for (int i = 0; i < parentNodeList.getLength(); i++){
            Node parentNode = parentNodeList.item(i);
            objectNameList.add(parseIdentifier(parentNode.getChildNodes()));
        }
        return objectNameList;
    }

    @Override
    protected ObjectNameList processEmptyResponse(UnmarshallerData unmarshallerData) {
        return new ObjectNameList();
    }

    /**
     * Only element nodes are passed to the mapping helper, and whitespace text between them is
     * ignored. A node whose children match nothing still yields an ObjectName, with its fields
     * unset.
     */
    private ObjectName parseIdentifier(NodeList nodeList){
        ObjectName objectName = new ObjectName();
        for (int x = 0; x < nodeList.getLength(); x++){
            if (nodeList.item(x).getNodeType() == Node.ELEMENT_NODE){
                populateValueByMapping(objectName, nodeList.item(x), propertyMapping);
            }
        }
        return objectName;
    }

    @Override
    public List<String> getParentElements() {
        return PARENT_ELEMENTS_GET_RECORDS;
    }
}
