/*
 * Builds an ObjectIdentifierList with one ObjectIdentifier per parent node passed to parse. For
 * each node, every element child is offered to the inherited populateValueByMapping with
 * propertyMapping, so name, sys_id and super_class fill name, sysId and parentSysId. Other element
 * names are handed over too, and the helper decides what to do with them. An empty reply yields an
 * empty list rather than an error.
 */
package com.lordeTia.ws.unmarshaller;

import com.lordeTia.dto.snc.ObjectIdentifier;
import com.lordeTia.dto.snc.ObjectIdentifierList;
import com.lordeTia.ws.unmarshaller.data.MappingAttribute;
import com.lordeTia.ws.unmarshaller.data.UnmarshallerData;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Component
public class ObjectIdentifierListUnmarshaller extends AbstractSncUnmarshaller<ObjectIdentifierList> {

    /**
     * Public so other code can reuse the same XML-name-to-property table. Map.of makes it
     * unmodifiable.
     */
    public static final Map<String, MappingAttribute> propertyMapping = Map.of(
            "name", new MappingAttribute("name"),
            "sys_id", new MappingAttribute("sysId"),
            "super_class", new MappingAttribute("parentSysId")
    );

    @Override
    public boolean supports(Class<?> classType) {
        return ObjectIdentifierList.class.equals(classType);
    }

    @Override
    public ObjectIdentifierList parse(NodeList parentNodeList, UnmarshallerData unmarshallerData) {
        // The list is sized to the node count, since each parent node adds exactly one entry.
        ObjectIdentifierList objectIdentifierList = new ObjectIdentifierList(parentNodeList.getLength());
        for (int i = 0; i < parentNodeList.getLength(); i++){
            Node parentNode = parentNodeList.item(i);
            objectIdentifierList.add(parseIdentifier(parentNode.getChildNodes()));
        }
        return objectIdentifierList;
    }

    @Override
    protected ObjectIdentifierList processEmptyResponse(UnmarshallerData unmarshallerData) {
        return new ObjectIdentifierList();
    }

    private ObjectIdentifier parseIdentifier(NodeList nodeList){
        ObjectIdentifier objectIdentifier = new ObjectIdentifier();
        // Text and comment nodes between elements are skipped, so only real child elements reach
        // the mapping.
        for (int x = 0; x < nodeList.getLength(); x++){
            if (nodeList.item(x).getNodeType() == Node.ELEMENT_NODE){
                populateValueByMapping(objectIdentifier, nodeList.item(x), propertyMapping);
            }
        }
        return objectIdentifier;
    }

    @Override
    public List<String> getParentElements() { return PARENT_ELEMENTS_GET_RECORDS; }
}
