/*
 * Reads the single aggregateResult element of a response into an AggregateResponse holding a count
 * and the latest max date. Child elements are matched case-insensitively, and a response without
 * aggregateResult is an error rather than an empty result.
 */
package com.lordeTia.ws.unmarshaller;

import com.lordeTia.dto.snc.AggregateResponse;
import com.lordeTia.util.SncDateHelper;
import com.lordeTia.ws.unmarshaller.data.UnmarshallerData;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Component
public class AggregateResponseUnmarshaller extends AbstractSncUnmarshaller<AggregateResponse> {

    private static final String COUNT = "count";
    private static final String MAX = "max";
    /**
     * Only this element is searched for; the getRecords names are not used here.
     */
    private static final List<String> PARENT_ELEMENTS_AGGREGATE = List.of("aggregateResult");

    @Autowired
    private SncDateHelper sncDateHelper;

    @Override
    public boolean supports(Class<?> classType) {
        return AggregateResponse.class.equals(classType);
    }

    @Override
    public AggregateResponse parse(NodeList parentNodeList, UnmarshallerData unmarshallerData) {
        // Zero or several aggregateResult elements fail with IllegalArgumentException.
        Assert.isTrue(parentNodeList.getLength() == 1, "There is wrong count of element, received count=" + parentNodeList.getLength() );

        NodeList childNodes = parentNodeList.item(0).getChildNodes();

        // Both stay null when the matching element is absent.
        Long count = null;
        Date max = null;

        for (int i = 0; i < childNodes.getLength(); i++) {
            Node node = childNodes.item(i);

            if (node.getNodeType() == Node.ELEMENT_NODE && COUNT.equalsIgnoreCase(node.getNodeName())) {
                // Non-numeric or empty text throws NumberFormatException; when count appears more
                // than once, the last one wins.
                count = Long.valueOf(node.getTextContent());
            } else if (node.getNodeType() == Node.ELEMENT_NODE && MAX.equalsIgnoreCase(node.getNodeName())
                    && node.getTextContent() != null && !"".equals(node.getTextContent())) {
                Date date = sncDateHelper.parseDate(node.getTextContent());
                // With several max elements the latest date is kept; for example, given one day
                // and the next day, the next day is returned in any order.
                if ((max == null) || date.after(max)) {
                    max = date;
                }
            }
        }

        return new AggregateResponse(count, max);
    }

    @Override
    protected AggregateResponse processEmptyResponse(UnmarshallerData unmarshallerData) {
        throw new UnmarshallerException("No parent element in incoming XML");
    }

    @Override
    public List<String> getParentElements() {
        return PARENT_ELEMENTS_AGGREGATE;
    }

}
