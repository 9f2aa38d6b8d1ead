/*
 * Builds TableRotationGroups from get-records response elements, one TableRotationGroup per parent
 * node. Child elements named in propertyMapping are copied by the inherited
 * populateValueByMapping. The type and duration elements go through the injected
 * RotationTypeValueUnmarshaller and RotationDurationValueUnmarshaller, so an unknown type or a
 * blank duration leaves that field null. An empty response yields an empty list.
 */
package com.lordeTia.ws.unmarshaller.rotation;

import com.lordeTia.dto.snc.rotation.TableRotationGroup;
import com.lordeTia.dto.snc.rotation.TableRotationGroups;
import com.lordeTia.util.SncDateHelper;
import com.lordeTia.ws.unmarshaller.AbstractSncUnmarshaller;
import com.lordeTia.ws.unmarshaller.data.MappingAttribute;
import com.lordeTia.ws.unmarshaller.data.UnmarshallerData;
import com.lordeTia.ws.unmarshaller.generic.rotation.RotationDurationValueUnmarshaller;
import com.lordeTia.ws.unmarshaller.generic.rotation.RotationTypeValueUnmarshaller;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Component
public class TableRotationGroupsUnmarshaller extends AbstractSncUnmarshaller<TableRotationGroups> {

    /**
     * Unlike RotationSchedulesUnmarshaller, name here fills tableName, and rotations is converted
     * to Integer.
     */
    private static final Map<String, MappingAttribute> propertyMapping = Map.of(
            "sys_id", new MappingAttribute("sysId"),
            "sys_created_on", new MappingAttribute("createdOn", Date.class),
            "sys_updated_on", new MappingAttribute("updatedOn", Date.class),
            "name", new MappingAttribute("tableName"),
            "rotations", new MappingAttribute("rotations", Integer.class));

    @Autowired
    private SncDateHelper sncDateHelper;

    @Autowired
    private RotationTypeValueUnmarshaller rotationTypeValueUnmarshaller;

    @Autowired
    private RotationDurationValueUnmarshaller rotationDurationValueUnmarshaller;

    @Override
    public boolean supports(final Class<?> classType) {
        return TableRotationGroups.class.equals(classType);
    }

    @Override
    public TableRotationGroups parse(final NodeList parentNodeList, final UnmarshallerData unmarshallerData) {
        TableRotationGroups tableRotationGroups = new TableRotationGroups(parentNodeList.getLength());
        for (int i = 0; i < parentNodeList.getLength(); i++) {
            tableRotationGroups.add(parseTableRotationGroup(parentNodeList, parentNodeList.item(i)));
        }

        return tableRotationGroups;
    }

    /**
     * Reads only the element children of parentNode, skipping text and comment nodes; a node with
     * no element children yields a group with every field unset.
     */
    private TableRotationGroup parseTableRotationGroup(final NodeList parentNodeList, final Node parentNode) {
        TableRotationGroup tableRotationGroup = new TableRotationGroup();

        final NodeList childNodes = parentNode.getChildNodes();
        for (int x = 0; x < childNodes.getLength(); x++) {
            Node item = childNodes.item(x);
            if (item.getNodeType() == Node.ELEMENT_NODE) {
                parseAttribute(tableRotationGroup, item);
            }
        }

        return tableRotationGroup;
    }

    /**
     * Mapped names take precedence and never reach the type or duration branches; any other
     * element name is ignored.
     */
    private void parseAttribute(final TableRotationGroup tableRotationGroup, final Node item) {
        if (propertyMapping.containsKey(item.getNodeName())) {
            populateValueByMapping(tableRotationGroup, item, propertyMapping);
        } else if ("type".equals(item.getNodeName())) {
            // Example: <type>extend</type> becomes EXTENSION, while <type>Rotate</type> is unknown
            // because matching is case-sensitive, so the type is set to null.
            tableRotationGroup.setRotationType(rotationTypeValueUnmarshaller.unmarshal(item.getTextContent()));
        } else if ("duration".equals(item.getNodeName())) {
            // Empty duration text sets null instead of calling the converter.
            tableRotationGroup.setDurationInSeconds(rotationDurationValueUnmarshaller.unmarshal(item.getTextContent()));
        }

    }

    @Override
    protected TableRotationGroups processEmptyResponse(UnmarshallerData unmarshallerData) {
        return new TableRotationGroups(0);
    }

    @Override
    public List<String> getParentElements() {
        return PARENT_ELEMENTS_GET_RECORDS;
    }

}
