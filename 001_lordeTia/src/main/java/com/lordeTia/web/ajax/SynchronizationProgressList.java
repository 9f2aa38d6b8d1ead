/*
 * Named ArrayList type for the progress entries that the ajax endpoints return.
 */
package com.lordeTia.web.ajax;

import java.util.ArrayList;

public class SynchronizationProgressList extends ArrayList<SynchronizationProgress> {

    public SynchronizationProgressList(int initialCapacity) {
        super(initialCapacity);
    }
}
