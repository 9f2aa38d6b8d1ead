/*
 * Base for the SOAP request marshallers. marshal checks that the request is an AbstractRequest and
 * the result a DOMResult, has the subclass render the request to an XML string, then parses that
 * string and appends it under the result's node. Each subclass shown here builds a property map
 * keyed by the shared constants and passes it to mergeTemplate, a Velocity merge.
 * resolveRequestObjectName maps a request's SncObjectNamesEnum to a configured name. The Velocity
 * engine and the name map are injected fields, so both must be set before marshal runs.
 */
package com.lordeTia.ws.impl.soap.marshaller;

import com.lordeTia.ws.SncWebServiceException;
import com.lordeTia.ws.requests.AbstractRequest;
import com.lordeTia.ws.requests.SncObjectNamesEnum;

import jakarta.annotation.Resource;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.dom.DOMResult;

import org.apache.velocity.app.VelocityEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ui.velocity.VelocityEngineUtils;
import org.springframework.util.Assert;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class  AbstractDOMResultMarshallingStrategy implements MarshallingStrategy{
    /**
     * getClass() gives the concrete subclass, so log lines name the strategy that was actually
     * used.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Injected by Spring, or set through setVelocityEngine when the object is wired by hand.
     */
    @Autowired
    private VelocityEngine velocityEngine;

    @Resource
    protected Map<String, String> snowWSObjectsNames;

    /**
     * Context keys that the subclasses put into the Velocity property map.
     */
    public static final String OBJECT_NAME = "objectName";
    public static final String QUERY = "query";
    public static final String SYS_ID = "sysId";
    public static final String ELEMENTS = "elements";

    @Override
    public void marshal(Object reqObject, Result result) {
        // Spring's Assert throws IllegalArgumentException when the request or result has the wrong
        // type.
        Assert.isInstanceOf(AbstractRequest.class, reqObject, "reqObject has to be instance of AbstractRequest");
        Assert.isInstanceOf(DOMResult.class, result, "result has to be instance of DOMResult");
        logger.debug("Marshalling a request: started.");
        AbstractRequest abstractRequest = (AbstractRequest) reqObject;
        DOMResult domResult = (DOMResult) result;

        String soapXml = render(abstractRequest);
        appendXmlFragment(domResult.getNode(), soapXml);
        logger.debug("Marshalling a request: finished.");
    }

    protected void appendXmlFragment(final Node parent, final String fragment) {
        // A new factory and builder are created on every call, so no parser state is shared
        // between requests.
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // Namespace awareness keeps prefixed SOAP elements in the template bound to their
        // namespace URIs once they are imported.
        dbFactory.setNamespaceAware(true);
        Node fragmentNode;
        // parent must belong to a document, because getOwnerDocument returns null when parent is
        // itself a Document.
        Document doc = parent.getOwnerDocument();
        try {
            // rendered fragments never need a DOCTYPE, so refuse one to keep external entities out
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            // The template output must parse as one well-formed root element, and only that root
            // element is kept.
            fragmentNode = dBuilder.parse(new InputSource(new StringReader(fragment))).getDocumentElement();
        } catch (SAXException e) {
            // Parser failures are wrapped in SncWebServiceException; because marshal declares no
            // checked exceptions, it must be unchecked.
            throw new SncWebServiceException("Exception while using SAX Parser.", e);
        } catch ( IOException | ParserConfigurationException e ) {
            throw new SncWebServiceException("Exception while parsing xml from template.", e);
        }

        // import (not adopt) so the fragment is copied into the target document
        fragmentNode = doc.importNode( fragmentNode, true );

        // appendChild would reject a node owned by the parser's document with WRONG_DOCUMENT_ERR,
        // so the import above is required first.
        parent.appendChild( fragmentNode );
    }

    protected String mergeTemplate(final String templateName, Map<String, Object> requestProperties) {
        // The template file is read as UTF-8, and requestProperties serves as the whole Velocity
        // context.
        return VelocityEngineUtils.mergeTemplateIntoString(velocityEngine, templateName, StandardCharsets.UTF_8.toString(), requestProperties);
    }

    protected abstract String render(AbstractRequest abstractRequest);

    /**
     * Example: for a special-namespace enum the map value is used even if it is null; for other
     * enums the map value wins when the key exists, so DICTIONARY with a "dictionary" entry
     * resolves to that entry, and otherwise the request's own object name is used.
     */
    protected String resolveRequestObjectName(AbstractRequest abstractRequest) {
        String objectName;
        SncObjectNamesEnum sncObjectNames = abstractRequest.getSncObjectNames();
        if (sncObjectNames.isSpecialNamespace()) {
            objectName = snowWSObjectsNames.get(sncObjectNames.getAddressKey());
        } else if (snowWSObjectsNames.containsKey(sncObjectNames.getAddressKey())) {
            objectName = snowWSObjectsNames.get(sncObjectNames.getAddressKey());
        } else {
            objectName = abstractRequest.getRequestObjectName();
        }
        return objectName;
    }

    @Override
    public abstract boolean supports(Object requestObject, Result result);

    protected VelocityEngine getVelocityEngine() {
        return velocityEngine;
    }

    public void setVelocityEngine(VelocityEngine velocityEngine) {
        this.velocityEngine = velocityEngine;
    }
}
