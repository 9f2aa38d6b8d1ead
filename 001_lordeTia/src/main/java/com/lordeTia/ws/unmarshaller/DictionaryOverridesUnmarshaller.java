/*
 * Turns each getRecords result element into a DictionaryOverride by copying mapped child elements
 * into its properties, and collects them in document order. A response with no result element
 * falls back to the base behaviour and throws EmptyResultException.
 */
package com.lordeTia.ws.unmarshaller;

import com.lordeTia.dto.snc.DictionaryOverride;
import com.lordeTia.dto.snc.DictionaryOverrides;
import com.lordeTia.ws.unmarshaller.data.MappingAttribute;
import com.lordeTia.ws.unmarshaller.data.UnmarshallerData;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Component
public class DictionaryOverridesUnmarshaller extends AbstractSncUnmarshaller<DictionaryOverrides> {

    /**
     * Keys are child element names and each MappingAttribute names the target property; for
     * example, an element child named element fills value.
     */
    private static final Map<String, MappingAttribute> propertyMapping = Map.of(
            "name", new MappingAttribute("name"),
            "element", new MappingAttribute("value"),
            "sys_id", new MappingAttribute("sysId")
    );

    @Override
    public DictionaryOverrides parse(NodeList parentNodeList, UnmarshallerData unmarshallerData) {
        DictionaryOverrides dictionaryOverrides = new DictionaryOverrides();

        for (int idx = 0; idx < parentNodeList.getLength(); idx++) {
            Node parentNode = parentNodeList.item(idx);
            NodeList childNodeList = parentNode.getChildNodes();

            DictionaryOverride dictionaryOverride = new DictionaryOverride();

            for (int x = 0; x < childNodeList.getLength(); x++) {
                if (childNodeList.item(x).getNodeType() == Node.ELEMENT_NODE) {
                    // Only element children are offered to the mapping; the helper's result is
                    // ignored, so unmapped names do not stop parsing.
                    populateValueByMapping(dictionaryOverride, childNodeList.item(x), propertyMapping);
                }
            }

            // Every result element adds an override, even one with no mapped children.
            dictionaryOverrides.add(dictionaryOverride);
        }
        return dictionaryOverrides;
    }

    @Override
    public List<String> getParentElements() {
        return PARENT_ELEMENTS_GET_RECORDS;
    }

    @Override
    public boolean supports(Class<?> classType) {
        return DictionaryOverrides.class.equals(classType);
    }

}
