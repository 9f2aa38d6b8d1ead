/*
 * Minimal settings every unmarshaller receives: system columns and batch size.
 */
package com.lordeTia.ws.unmarshaller.data;

import com.lordeTia.service.mirror.SysColumnsList;

public interface UnmarshallerData {

    SysColumnsList sysColumnsList();

    int processBatchSize();
}
