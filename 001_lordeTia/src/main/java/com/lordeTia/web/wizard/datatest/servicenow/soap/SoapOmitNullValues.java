/*
 * Checks whether the connected instance's SOAP API drops null fields, by fetching the matching
 * system property record and turning its value into a wizard step result. test is the only entry
 * point: it calls requestProperty to query the instance, then processResponse to judge the
 * returned records. Any exception thrown along that path becomes a WARNING with a generic failure
 * message instead of propagating.
 */
package com.lordeTia.web.wizard.datatest.servicenow.soap;

import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.web.wizard.datatest.TestMessageAccessor;
import com.lordeTia.web.wizard.datatest.TestResultType;
import com.lordeTia.web.wizard.datatest.TestStepResult;
import com.lordeTia.ws.SncService;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wizard step that reads the sys_properties record glide.soap.omit_null_values and warns when its
 * value is true or when it cannot be read.
 */
public class SoapOmitNullValues {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Never throws for failures inside the try: a failed query or an unexpected response shape
     * both end in the genericFail WARNING.
     */
    public TestStepResult test(SncService sncService, TestMessageAccessor messages) {
        try {
            logger.info("Testing whether SOAP API omits null values or not.");
            return processResponse(messages, requestProperty(sncService));
        } catch (Exception e) {
            logger.warn("Could not read the SOAP omit null values property; the check is skipped.", e);
            return new TestStepResult(TestResultType.WARNING, messages.get("genericFail.testSoapOmitNullValues"));
        }
    }

    private RecordList requestProperty(SncService sncService) {
        // Only the id, name and value columns are described, each as a string of up to 255
        // characters, which is all processResponse reads.
        MirrorColumns mirrorColumns = MirrorColumns.of(
                MirrorColumn.getIdColumnDefinition(),
                new MirrorColumn("name", "name", "String", 255),
                new MirrorColumn("value", "value", "String", 255)
        );
        return sncService.getRecords(
                SncService.GetRecords.rawRecordsWithAllColumns(
                        "sys_properties",
                        new SncEncodedQuery("name=glide.soap.omit_null_values"),
                        1
                ), mirrorColumns
        );
    }

    private TestStepResult processResponse(TestMessageAccessor messages, RecordList records) {
        // Zero or several records skip the check and fall through to SUCCESS, so a missing
        // property is treated like one that is not set.
        if (records.size() == 1) {
            logger.info(
                    "A record from sys_properties: {}",
                    records.getFirst().streamColumns()
                            .map(e -> e.getKey() + "=" + e.getValue())
                            .collect(Collectors.joining(", "))
            );
            // The match ignores case, so "true" or "TRUE" warns, while "false", any other text, or
            // a record without a value column gives SUCCESS.
            if (
                    records.getFirst().containsColumn("value")
                            && Boolean.TRUE.toString().equalsIgnoreCase(records.getFirst().getValueAsNonNullString("value"))
            ) {
                return new TestStepResult(TestResultType.WARNING, messages.get("omitNullValues"));
            }
        }
        return new TestStepResult(TestResultType.SUCCESS);
    }

}
