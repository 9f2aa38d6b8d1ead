/*
 * Builds an Indexes list from getRecords result elements, one Index per element. index_name is
 * copied to the name through the property mapping, and the column_names text is split by
 * IndexColumnsParser into the index's columns. A response with no result element yields an empty
 * Indexes rather than the base class's EmptyResultException. Entries keep document order.
 */
package com.lordeTia.ws.unmarshaller;

import com.lordeTia.dto.snc.Index;
import com.lordeTia.dto.snc.Indexes;
import com.lordeTia.ws.impl.common.IndexColumnsParser;
import com.lordeTia.ws.unmarshaller.data.MappingAttribute;
import com.lordeTia.ws.unmarshaller.data.UnmarshallerData;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Component
public class IndexesUnmarshaller extends AbstractSncUnmarshaller<Indexes> {

    /**
     * Only index_name goes through ObjectMapHelper; column_names needs parsing and is handled
     * separately in parseIndex.
     */
    private static final Map<String, MappingAttribute> propertyMapping = Map.of(
            "index_name", new MappingAttribute("name")
    );

    /**
     * Created directly instead of injected; one parser serves every parse call.
     */
    private final IndexColumnsParser indexColumnsParser = new IndexColumnsParser();

    @Override
    public boolean supports(Class<?> classType) {
        return Indexes.class.equals(classType);
    }

    @Override
    public Indexes parse(NodeList parentNodeList, UnmarshallerData unmarshallerData) {
        Indexes list = new Indexes();

        for(int i = 0; i < parentNodeList.getLength(); i++) {
            Node parentNode = parentNodeList.item(i);

            list.add(parseIndex(parentNode.getChildNodes()));
        }

        return list;
    }

    @Override
    protected Indexes processEmptyResponse(UnmarshallerData unmarshallerData) {
        // No result element means the table has no indexes, so an empty list is returned.
        return new Indexes();
    }

    /**
     * Reads one result element's children, ignoring text and other non-element nodes.
     */
    private Index parseIndex(NodeList nodeList) {
        Index index = new Index();

        for (int x = 0; x < nodeList.getLength(); x++) {
            if (nodeList.item(x).getNodeType() == Node.ELEMENT_NODE) {
                // Each element child is offered to the mapping first, so names outside the mapping
                // are simply not copied.
                populateValueByMapping(index, nodeList.item(x), propertyMapping);

                // Matched by exact, case-sensitive node name; the raw text, including an empty
                // string, goes to the parser.
                if ("column_names".equals(nodeList.item(x).getNodeName())) {
                    String nodeValue = nodeList.item(x).getTextContent();
                    index.setColumns(indexColumnsParser.parse(nodeValue));
                }
            }
        }

        return index;
    }

    @Override
    public List<String> getParentElements() {
        return PARENT_ELEMENTS_GET_RECORDS;
    }

}
