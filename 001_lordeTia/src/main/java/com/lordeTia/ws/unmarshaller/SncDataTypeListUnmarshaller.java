/*
 * Builds an SncDataTypeList with one SncDataType per parent node. Each element child is routed by
 * name: use_original_value and visible become booleans through resolveBooleanValue, and every
 * other element goes to populateValueByMapping with propertyMapping. That mapping declares
 * scalar_length and sys_mod_count as Integer and the two timestamps as Date. The mapping is filled
 * once in a static block and only read afterwards, and an empty reply produces an empty list of
 * capacity zero.
 */
package com.lordeTia.ws.unmarshaller;

import com.google.common.collect.Maps;
import com.lordeTia.dto.snc.SncDataType;
import com.lordeTia.dto.snc.SncDataTypeList;
import com.lordeTia.ws.unmarshaller.data.MappingAttribute;
import com.lordeTia.ws.unmarshaller.data.UnmarshallerData;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Component
public class SncDataTypeListUnmarshaller extends AbstractSncUnmarshaller<SncDataTypeList> {

    /**
     * Mutable HashMap sized for its fourteen entries, so the static block adds them without a
     * resize. It is private and is not changed after class loading.
     */
    private static final Map<String, MappingAttribute> propertyMapping = Maps.newHashMapWithExpectedSize(14);

    static {
        propertyMapping.put("attributes", new MappingAttribute("attributes"));
        propertyMapping.put("class_name", new MappingAttribute("className"));
        propertyMapping.put("label", new MappingAttribute("label"));
        propertyMapping.put("name", new MappingAttribute("name"));
        propertyMapping.put("scalar_length", new MappingAttribute("scalarLength", Integer.class));
        propertyMapping.put("scalar_type", new MappingAttribute("scalarType"));
        propertyMapping.put("sys_created_by", new MappingAttribute("createdBy"));
        propertyMapping.put("sys_created_on", new MappingAttribute("createdOn", Date.class ));
        propertyMapping.put("sys_id", new MappingAttribute("sysId"));
        propertyMapping.put("sys_mod_count", new MappingAttribute("modCount", Integer.class));
        propertyMapping.put("sys_updated_by", new MappingAttribute("updatedBy"));
        propertyMapping.put("sys_updated_on", new MappingAttribute("updatedOn", Date.class));
        // These last two entries are never reached from parseDataType, which handles
        // use_original_value and visible itself before falling back to the mapping.
        propertyMapping.put("use_original_value", new MappingAttribute("useOriginalValue"));
        propertyMapping.put("visible", new MappingAttribute("visible"));
    }

    @Override
    public boolean supports(Class<?> classType) {
        return SncDataTypeList.class.equals(classType);
    }

    @Override
    public SncDataTypeList parse(NodeList parentNodeList, UnmarshallerData unmarshallerData) {
        SncDataTypeList dataTypeList = new SncDataTypeList(parentNodeList.getLength());
        for (int i = 0; i < parentNodeList.getLength(); i++){
            Node parentNode = parentNodeList.item(i);
            dataTypeList.add(parseDataType(parentNode.getChildNodes()));
        }
        return dataTypeList;
    }

    @Override
    protected SncDataTypeList processEmptyResponse(UnmarshallerData unmarshallerData) {
        return new SncDataTypeList(0);
    }

    private boolean resolveBooleanValue(String content){
        // Only the exact string "1" counts as true; "0", "true", blank text or anything else gives
        // false.
        return "1".equals(content);
    }

    private SncDataType parseDataType(NodeList nodeList){
        SncDataType dataType = new SncDataType();
        for (int x = 0; x < nodeList.getLength(); x++){
            Node item = nodeList.item(x);
            if (item.getNodeType() == Node.ELEMENT_NODE) {
                // Handled by hand so that the 1/0 flag text becomes a boolean before the generic
                // mapping could see it.
                if ("use_original_value".equals(item.getNodeName())){
                    dataType.setUseOriginalValue(resolveBooleanValue(item.getTextContent()));
                } else if ("visible".equals(item.getNodeName())){
                    dataType.setVisible(resolveBooleanValue(item.getTextContent()));
                } else {
                    populateValueByMapping(dataType, item, propertyMapping);
                }
            }
        }
        return dataType;
    }

    @Override
    public List<String> getParentElements() {
        return PARENT_ELEMENTS_GET_RECORDS;
    }
}
