/*
 * Base for SOAP response unmarshallers. unmarshal takes the owner Document of the DOM payload and
 * looks through getParentElements in order. All elements matching the first name that has any are
 * handed to the subclass's parse. When no name matches, a SOAP fault element ends in
 * UnmarshallerException; otherwise processEmptyResponse decides, which by default throws
 * EmptyResultException. Subclasses may fill DTOs from child elements through
 * populateValueByMapping and normalise blank text through getContentOfTag.
 */
package com.lordeTia.ws.unmarshaller;

import com.lordeTia.util.ObjectMapHelper;
import com.lordeTia.ws.unmarshaller.data.MappingAttribute;
import com.lordeTia.ws.unmarshaller.data.UnmarshallerData;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.oxm.XmlMappingException;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.springframework.ws.WebServiceMessage;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AbstractSncUnmarshaller<T> implements SncUnmarshaller<T> {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * getElementsByTagName compares qualified names, so a fault is only found under exactly this
     * prefixed tag name.
     */
    protected static final String FAULT_RESPONSE = "SOAP-ENV:Fault";

    protected static final String GET_RECORDS = "getRecordsResult";
    protected static final String GET_RESPONSE = "getResponse";

    /**
     * List order matters: getRecordsResult is searched before getResponse.
     */
    protected static final List<String> PARENT_ELEMENTS_GET_RECORDS = List.of(GET_RECORDS);
    protected static final List<String> PARENT_ELEMENTS_GET_RECORDS_GET_RESPONSE = List.of(GET_RECORDS, GET_RESPONSE);

    @Autowired
    protected ObjectMapHelper objectMapHelper;

    /**
     * @param parentNodeList list of nodes to be processed
     * @param unmarshallerData Can be instance of {@link com.lordeTia.ws.unmarshaller.data.RecordListUnmarshallerData} as well as some other implementation
     * @return instance of unmarshalled response
     */
    public abstract T parse(NodeList parentNodeList, UnmarshallerData unmarshallerData);

    /**
     * @return list of expected parent elements of {@link AbstractSncUnmarshaller#parse(NodeList, UnmarshallerData)}
     */
    public abstract List<String> getParentElements();

    @Override
    public T unmarshal(WebServiceMessage response, UnmarshallerData unmarshallerData) throws IOException, XmlMappingException {
        logger.debug("Unmarshalling a response. Using {}.", getClass());
        final Source source = response.getPayloadSource();
        Assert.isInstanceOf(DOMSource.class, source, "Source has to be instanceof DOMSource");
        final DOMSource ds = (DOMSource) source;
        final org.w3c.dom.Node n = ds.getNode();
        final Document doc = n.getOwnerDocument();
        logger.debug("Received W3C document.");
        T unmarshalled = getResponseTypeAndUnmarshall(doc, unmarshallerData);
        logger.debug("Unmarshalling finished.");
        return unmarshalled;
    }

    /**
     * Hands the element's name and full text content to ObjectMapHelper and returns whatever it
     * reports.
     */
    protected boolean populateValueByMapping(Object objectToPopulate, Node nodeItem, Map<String, MappingAttribute> mapping) {
        return  objectMapHelper.populateValueByMapping(objectToPopulate, nodeItem.getNodeName(), nodeItem.getTextContent(), mapping);

    }

    /**
     * Empty or whitespace-only text becomes null, for example "" or "  "; any other text, such as
     * " a ", is returned untrimmed.
     */
    protected String getContentOfTag(String strValue) {
        if (!StringUtils.hasText(strValue)) {
            return null;
        }
        return strValue;
    }

    /**
     * Checks run in a fixed order: an empty document fails first, parent elements come next, then
     * a fault, and the empty-response handling comes last.
     */
    private T getResponseTypeAndUnmarshall(Document doc, UnmarshallerData unmarshallerData) {
        if (!doc.hasChildNodes()) {
            String errorMessage = "Unknown format of incoming XML";
            logger.error(errorMessage);
            throw new UnmarshallerException("Unknown format of incoming XML");
        }

        NodeList parentNodeList = getParentNodeList(doc);

        if (parentNodeList != null) {
            return parse(parentNodeList, unmarshallerData);
        }

        if (hasFaultResponse(doc)) {
            logger.error("Invalid request format. Server is unable to parse request.");
            throw new UnmarshallerException("Unknown format of incoming XML");
        }

        return processEmptyResponse(unmarshallerData);
    }

    /**
     * Default for responses with neither parent elements nor a fault; subclasses override it to
     * return an empty result or throw a different error.
     */
    protected T processEmptyResponse(UnmarshallerData unmarshallerData) {
        throw new EmptyResultException();
    }

    /**
     * Searches at any depth. The first name with at least one match wins and later names are not
     * tried; null means none matched.
     */
    private NodeList getParentNodeList(Document doc) {
        for(String name : getParentElements()) {
            NodeList nodes = doc.getElementsByTagName(name);
            if(nodes.getLength() > 0) {
                return nodes;
            }
        }
        return null;
    }

    private boolean hasFaultResponse(Document doc) {
        return doc.getElementsByTagName(FAULT_RESPONSE).getLength() > 0;
    }

    public void setObjectMapHelper(ObjectMapHelper objectMapHelper) {
        this.objectMapHelper = objectMapHelper;
    }
}
