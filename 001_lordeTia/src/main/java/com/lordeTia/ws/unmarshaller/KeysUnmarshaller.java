/*
 * Reads a getKeysResponse reply into Keys. parse requires exactly one parent node, takes the text
 * of its sys_id child element and hands that comma-separated string to
 * Keys.fromCommaSeparatedKeys. The empty-response hook throws instead of producing an empty Keys.
 */
package com.lordeTia.ws.unmarshaller;

import com.lordeTia.dto.snc.Keys;
import com.lordeTia.ws.unmarshaller.data.UnmarshallerData;

import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Component
public class KeysUnmarshaller extends AbstractSncUnmarshaller<Keys> {

    private static final List<String> PARENT_ELEMENTS_GET_KEYS = List.of("getKeysResponse");

    @Override
    public boolean supports(Class<?> classType) {
        return Keys.class.equals(classType);
    }

    @Override
    public List<String> getParentElements() {
        return PARENT_ELEMENTS_GET_KEYS;
    }

    @Override
    protected Keys processEmptyResponse(UnmarshallerData unmarshallerData) {
        throw new UnmarshallerException("No parent element in incoming XML");
    }

    @Override
    public Keys parse(NodeList parentNodeList, UnmarshallerData unmarshallerData) {
        // Zero or several parent nodes fail here with IllegalArgumentException.
        Assert.isTrue(parentNodeList.getLength() == 1, "There is wrong count of getKeysResponse elements count=" + parentNodeList.getLength());
        NodeList childNodes = parentNodeList.item(0).getChildNodes();
        String sysIdCsv = null;
        for (int i = 0; i < childNodes.getLength(); i++){
            Node node = childNodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE){
                // Unlike the insert reader, this match is case-sensitive. A later sys_id element
                // overwrites an earlier one, so the last one wins.
                if ("sys_id".equals(node.getNodeName())){
                    sysIdCsv = node.getTextContent();
                }
            }
        }
        // If no sys_id element exists, null is passed on to the factory.
        return Keys.fromCommaSeparatedKeys(sysIdCsv);
    }
}
