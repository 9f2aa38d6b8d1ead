/*
 * Wraps an XMLStreamWriter and runs each text value and attribute value through sanitize before
 * delegating; element names and all other calls pass through unchanged. sanitize works one char at
 * a time and keeps valid surrogate pairs whole. It swaps each disallowed char for exactly one
 * space, so the output has as many chars as the input.
 */
package com.lordeTia.service.export.dataViewer;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.codehaus.stax2.util.StreamWriterDelegate;

/**
 * Passes every text and attribute value on with the characters that XML 1.0 cannot hold (control
 * characters and unpaired surrogate halves) replaced by a space, so a row value never breaks the
 * export.
 */
public class ValueSanitizingXmlWriter extends StreamWriterDelegate {

    private static final char REPLACEMENT = ' ';

    public ValueSanitizingXmlWriter(XMLStreamWriter writer) {
        super(writer);
    }

    @Override
    public void writeCharacters(String text) throws XMLStreamException {
        super.writeCharacters(sanitize(text));
    }

    @Override
    public void writeCharacters(char[] text, int start, int len) throws XMLStreamException {
        // The char-array slice is turned into a String first, so it follows the same sanitize path
        // as the String overload.
        super.writeCharacters(sanitize(new String(text, start, len)));
    }

    @Override
    public void writeAttribute(String localName, String value) throws XMLStreamException {
        super.writeAttribute(localName, sanitize(value));
    }

    @Override
    public void writeAttribute(String namespaceURI, String localName, String value) throws XMLStreamException {
        super.writeAttribute(namespaceURI, localName, sanitize(value));
    }

    @Override
    public void writeAttribute(String prefix, String namespaceURI, String localName, String value) throws XMLStreamException {
        super.writeAttribute(prefix, namespaceURI, localName, sanitize(value));
    }

    static String sanitize(String value) {
        if (value == null) {
            return null;
        }
        // sb stays null while every char is valid, so a clean value comes back as the same object
        // without copying.
        StringBuilder sb = null;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            boolean valid;
            if (Character.isHighSurrogate(c)) {
                // A high surrogate counts as valid only when a low surrogate follows it; a high
                // surrogate at the very end fails.
                valid = i + 1 < value.length() && Character.isLowSurrogate(value.charAt(i + 1));
                if (valid) {
                    if (sb != null) {
                        sb.append(c).append(value.charAt(i + 1));
                    }
                    // Skips the low half so it is not judged again as a lone low surrogate.
                    i++;
                    continue;
                }
            } else if (Character.isLowSurrogate(c)) {
                valid = false;
            } else {
                // These are the XML 1.0 character ranges below U+10000. U+FFFE, U+FFFF and the C0
                // controls other than tab, LF and CR fail the test.
                valid = c == '\t' || c == '\n' || c == '\r' || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD);
            }
            if (!valid && sb == null) {
                // On the first invalid char, the valid prefix [0, i) is copied once. For example,
                // for a, U+0001, b the copy is "a", then ' ' and 'b' are appended, giving "a b".
                sb = new StringBuilder(value.length()).append(value, 0, i);
            }
            if (sb != null) {
                // An unpaired high surrogate becomes one space, and the char after it is judged on
                // its own in the next pass.
                sb.append(valid ? c : REPLACEMENT);
            }
        }
        return sb == null ? value : sb.toString();
    }
}
