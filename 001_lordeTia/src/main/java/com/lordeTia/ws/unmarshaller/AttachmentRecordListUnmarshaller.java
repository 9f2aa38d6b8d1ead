/*
 * Parses attachment record elements from a getRecords response into an AttachmentRecordList
 * without the base class's raw-map path. It does no callback, no RawData tweaks and no coalescing.
 * Each record element is read twice: first to find its position and sys_attachment values, then to
 * pass every element child together with those two values to
 * GenericAttachmentRecordListUnmarshaller.processCell. The same per-row and after-all hooks as the
 * base class run with one shared UnmarshallerContext.
 */
package com.lordeTia.ws.unmarshaller;

import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.AttachmentRecordList;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.util.collections.StringList;
import com.lordeTia.ws.unmarshaller.data.RecordListUnmarshallerData;
import com.lordeTia.ws.unmarshaller.data.UnmarshallerData;
import com.lordeTia.ws.unmarshaller.generic.GenericAttachmentRecordListUnmarshaller;
import com.lordeTia.ws.unmarshaller.generic.GenericRecordListUnmarshaller;
import com.lordeTia.ws.unmarshaller.generic.UnmarshallerContext;

import java.util.Collections;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Component
public class AttachmentRecordListUnmarshaller extends AbstractRecordListUnmarshaller<AttachmentRecordList> {

    private static final String POSITION_COLUMN_NAME = "position";

    private static final String ATTACHMENT_SYS_ID_COLUMN_NAME = "sys_attachment";

    @Autowired
    private GenericAttachmentRecordListUnmarshaller genericRecordListUnmarshaller;

    @Override
    public AttachmentRecordList parse(NodeList parentNodeList, UnmarshallerData unmarshallerData) {
        Assert.isInstanceOf(RecordListUnmarshallerData.class, unmarshallerData, "Data for unmarshalling has to be RecordListUnmarshallerData class type");
        RecordListUnmarshallerData recordListUnmarshallerData = (RecordListUnmarshallerData) unmarshallerData;
        MirrorColumns columns = recordListUnmarshallerData.getTableColumns();

        AttachmentRecordList records = genericRecordListUnmarshaller.newInstance(unmarshallerData);
        UnmarshallerContext ctx = new UnmarshallerContext(unmarshallerData.processBatchSize());

        StringList mirrorColumnsOriginalNames = columns != null ? columns.getOriginalNames() : null;
        Map<String, MirrorColumn> mirrorColumnsByOriginalName = columns != null ? columns.asOriginalNameMap() : Collections.emptyMap();

        for (int i = 0; i < parentNodeList.getLength(); i++) {
            Node parentNode = parentNodeList.item(i);
            NodeList childNodeList = parentNode.getChildNodes();

            // Capacity hint from the column count, or null when no columns were supplied.
            RecordRow record = new RecordRow(columns != null ? columns.size() : null);

            // Defaults used when a record has no sys_attachment or position element: an empty id
            // and -1.
            String currentSysId = "";
            int position = -1;
            // This first pass exists because position and sys_attachment may come after other
            // cells, while processCell needs both for every cell. When an element repeats, the
            // last one wins.
            for (int c = 0; c < childNodeList.getLength(); c++) {
                Node item = childNodeList.item(c);

                // Local names are null for text nodes and for nodes parsed without namespace
                // awareness, so those never match.
                if (item.getLocalName() != null && POSITION_COLUMN_NAME.equals(item.getLocalName())) {
                    // Non-numeric position text throws NumberFormatException and aborts the whole
                    // parse.
                    position = Integer.parseInt(item.getTextContent());
                }

                if (item.getLocalName() != null && ATTACHMENT_SYS_ID_COLUMN_NAME.equals(item.getLocalName())) {
                    currentSysId = item.getTextContent();
                }
            }

            // The second pass keys cells by qualified node name, whereas the first pass matched
            // local names.
            for (int x = 0; x < childNodeList.getLength(); x++) {
                Node node = childNodeList.item(x);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    String name = node.getNodeName();

                    // Blank text reaches processCell as null.
                    String value = getContentOfTag(node.getTextContent());

                    genericRecordListUnmarshaller.processCell(name, value, record, columns, mirrorColumnsByOriginalName, currentSysId, position, recordListUnmarshallerData.getMirrorDbId());
                }
            }

            // Runs the per-row hook before the row is added, as the base class does.
            genericRecordListUnmarshaller.afterValuesPrepared(record, columns, mirrorColumnsOriginalNames, ctx);

            records.add(record);
        }

        genericRecordListUnmarshaller.afterAllRecordsParsed(records, ctx);

        return records;
    }

    @Override
    public boolean supports(Class classType) {
        return AttachmentRecordList.class.equals(classType);
    }

    @Override
    public GenericRecordListUnmarshaller<AttachmentRecordList> getGenericRecordListUnmarshaller() {
        return genericRecordListUnmarshaller;
    }
}
