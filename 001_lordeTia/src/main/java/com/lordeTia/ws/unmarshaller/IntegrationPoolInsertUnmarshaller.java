/*
 * Turns an insert reply into an InsertResponse by taking the text of the first sys_id child
 * element under the single parent node handed to parse. getParentElements names insertResponse as
 * that parent, and supports matches only InsertResponse. The empty-response hook throws, so an
 * insert reply without a sys_id makes the call fail with an UnmarshallerException.
 */
package com.lordeTia.ws.unmarshaller;

import com.lordeTia.ws.InsertResponse;
import com.lordeTia.ws.unmarshaller.data.UnmarshallerData;

import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Component
public class IntegrationPoolInsertUnmarshaller extends AbstractSncUnmarshaller<InsertResponse> {

    private static final String SYS_ID = "sys_id";

    private static final List<String> PARENT_ELEMENTS_INSERT= List.of(
            "insertResponse"
    );

    @Override
    public boolean supports(Class<?> classType) {
        return InsertResponse.class.equals(classType);
    }

    @Override
    public InsertResponse parse(NodeList parentNodeList, UnmarshallerData unmarshallerData) {
        // Exactly one parent node is required. Zero or several nodes fail here with Spring's
        // IllegalArgumentException before any child is read.
        Assert.isTrue(parentNodeList.getLength() == 1, "There is wrong count of element, received count=" + parentNodeList.getLength());
        NodeList childNodes = parentNodeList.item(0).getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++){
            Node node = childNodes.item(i);
            // Non-element children such as whitespace text are skipped. The name match ignores
            // case, so SYS_ID also counts, and the first match wins.
            if (node.getNodeType() == Node.ELEMENT_NODE && SYS_ID.equalsIgnoreCase(node.getNodeName())){
                return new InsertResponse(node.getTextContent());
            }
        }
        throw new UnmarshallerException("No 'sys_id' element was found in incoming XML." );
    }

    @Override
    protected InsertResponse processEmptyResponse(UnmarshallerData unmarshallerData) {
        throw new UnmarshallerException("No parent element in incoming XML");
    }

    @Override
    public List<String> getParentElements() {
        return PARENT_ELEMENTS_INSERT;
    }
}
