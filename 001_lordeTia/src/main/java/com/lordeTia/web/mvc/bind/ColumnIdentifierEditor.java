/*
 * Converts form text into a ColumnIdentifier: null or empty text gives null, text without an
 * underscore becomes an identifier with no prefix, and other text is split at its last underscore
 * into a prefix and an identifier.
 */
package com.lordeTia.web.mvc.bind;

import com.lordeTia.dto.snc.ColumnIdentifier;
import com.lordeTia.util.StringUtilsExtension;

import java.beans.PropertyEditorSupport;

public class ColumnIdentifierEditor extends PropertyEditorSupport {

    @Override
    public void setAsText(String text) {
        if (text != null && !"".equals(text)) {
            // The last underscore is the split point, so "a_b_7" yields prefix "a_b" and
            // identifier "7".
            int delimiterIdx = text.lastIndexOf('_');
            if (delimiterIdx == -1) {
                setValue(new ColumnIdentifier(text));
            } else {
                String prefix = text.substring(0, delimiterIdx);
                String sysId = text.substring(delimiterIdx + 1);
                setValue(new ColumnIdentifier(sysId, prefix));
            }
        } else {
            setValue(null);
        }
    }

    @Override
    public String getAsText() {
        return StringUtilsExtension.getNonNullString(getValue());
    }
}
