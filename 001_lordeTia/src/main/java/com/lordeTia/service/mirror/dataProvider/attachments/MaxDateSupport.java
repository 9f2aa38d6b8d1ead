/*
 * Keeps the later of two dates and treats null as absent: (null, D) gives D, (D1, later D2) gives
 * D2, and (null, null) gives null.
 */
package com.lordeTia.service.mirror.dataProvider.attachments;

import java.util.Date;

public class MaxDateSupport {

    public static Date getMax(Date currentMaxDate, Date maxDateInBatch) {
        if (currentMaxDate == null) {
            currentMaxDate = maxDateInBatch;
        } else if (maxDateInBatch != null && maxDateInBatch.after(currentMaxDate)) {
            currentMaxDate = maxDateInBatch;
        }
        return currentMaxDate;
    }
}
