/*
 * Removes configured character sequences from response bodies. setReplacements parses the property
 * into a list when it is injected, and replace then deletes every occurrence of each sequence in
 * turn. isEnabled only reports the separate flag; replace does not check it.
 */
package com.lordeTia.ws.impl.soap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ResponseBodyCharReplacement {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Value("${lordeTia.http.responseBodyCharReplacement.enabled:false}")
    private boolean enabled;

    private List<CharSequence> invalidXmlChars;

    public boolean isEnabled() {
        return enabled;
    }

    public String replace(String input) {
        String output = input;
        for (CharSequence invalidXmlChar : invalidXmlChars) {
            output = output.replace(invalidXmlChar, "");
        }
        return output;
    }

    @Value("${lordeTia.http.responseBodyCharReplacement.invalidXmlChars:}")
    public void setReplacements(String invalidChars) {
        // The list is reset first, so a blank property or a parse failure leaves it empty, and
        // replace then returns its input unchanged.
        invalidXmlChars = new ArrayList<>(0);
        if (invalidChars == null || "".equals(invalidChars)) {
            return;
        }

        try {
            // Java escapes are resolved before splitting on commas, so the property can list
            // escaped control characters. Because of the split, a comma itself can never be one of
            // the replaced sequences.
            String[] chunks = StringEscapeUtils.unescapeJava(invalidChars).split(",");
            invalidXmlChars.addAll(Arrays.asList(chunks));
        } catch (Exception e) {
            // A failure is only logged, at info level. Because the list was reset above and addAll
            // comes after the parse, the list stays empty.
            logger.info("Failed to parse replacement characters.", e);
        }
    }
}
