package com.lordeTia.service.export.dataViewer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLStreamWriter;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import com.ctc.wstx.stax.WstxOutputFactory;

class ValueSanitizingXmlWriterTest {

    @Test
    void rowValuesWithCharactersXmlCannotHoldStillGiveAParsableUnloadFile() throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        XMLStreamWriter writer = new ValueSanitizingXmlWriter(new WstxOutputFactory().createXMLStreamWriter(os, "UTF-8"));
        writer.writeStartDocument("UTF-8", "1.0");
        writer.writeStartElement("incident");
        writer.writeAttribute("display_value", "bell\u0007 and lone \uD800 half");
        writer.writeCharacters("tab\tand\u0001ctrl, emoji \uD83D\uDE00 kept");
        writer.writeEndElement();
        writer.writeEndDocument();
        writer.close();

        Element row = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(os.toByteArray())).getDocumentElement();

        assertEquals("bell  and lone   half", row.getAttribute("display_value"));
        assertEquals("tab\tand ctrl, emoji \uD83D\uDE00 kept", row.getTextContent());
        assertEquals(-1, new String(os.toByteArray(), StandardCharsets.UTF_8).indexOf('\u0001'));
    }
}
