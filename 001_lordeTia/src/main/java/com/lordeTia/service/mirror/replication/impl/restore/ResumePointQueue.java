/*
 * First-in-first-out list of requested page ids for one range. finish marks matching pages done,
 * then drains done pages from the head and reports the sysIds of the newest drained page that
 * carried them. The public methods are synchronized, so marking and draining run as one step
 * against concurrent add calls.
 */
package com.lordeTia.service.mirror.replication.impl.restore;

import com.lordeTia.service.mirror.replication.RecordsPage;
import com.lordeTia.service.mirror.tasks.LastSysIds;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ResumePointQueue {
    private final Queue<QueueItem> queue = new ConcurrentLinkedQueue<>();

    public synchronized void add(final RecordsPage recordsPage) {
        queue.add(new QueueItem(recordsPage.getId()));
    }

    public synchronized ResumePointItem finish(final RecordsPage recordsPage, final LastSysIds lastSysIds) {
        for (final QueueItem queueItem : queue) {
            // Compares ids by value. Every queued item with this id is marked, and an unknown id
            // marks nothing but still drains the head.
            if (queueItem.id.intValue() == recordsPage.getId()) {
                queueItem.markFinished(lastSysIds);
            }
        }

        return cleanupQueueAndGetLastSysIds();
    }

    public synchronized int size() {
        return queue.size();
    }

    /**
     * Example: pages 1, 2 and 3 are queued and page 2 finishes. The head, page 1, is open, so
     * nothing drains and the result is empty. When page 1 then finishes, pages 1 and 2 are polled,
     * the loop stops at open page 3, and page 2's sysIds are returned.
     */
    private ResumePointItem cleanupQueueAndGetLastSysIds() {
        LastSysIds lastSysIds = null;
        boolean hasQueueItemsToCheck = true;

        while (!queue.isEmpty() && hasQueueItemsToCheck) {
            final QueueItem queueItem = queue.peek();

            if (queueItem.isFinished()) {
                queue.poll();
                // A finished item without sysIds is still removed but does not replace the value
                // taken from an earlier drained item.
                if (!(queueItem.lastSysIds == null)) {
                    lastSysIds = queueItem.lastSysIds;
                }
                hasQueueItemsToCheck = true;
            } else {
                hasQueueItemsToCheck = false;
            }
        }

        return new ResumePointItem(lastSysIds);
    }

    public static class QueueItem {
        private final Integer id;
        private boolean finished = false;
        private LastSysIds lastSysIds;

        public QueueItem(final Integer id) {
            this.id = id;
        }

        public synchronized void markFinished(final LastSysIds lastSysIds) {
            this.finished = true;
            this.lastSysIds = lastSysIds;
        }

        public synchronized boolean isFinished() {
            return finished;
        }
    }

    public static class ResumePointItem {
        private final LastSysIds lastSysIds;

        public ResumePointItem(final LastSysIds lastSysIds) {
            this.lastSysIds = lastSysIds;
        }

        public LastSysIds getLastSysIds() {
            return lastSysIds;
        }

        public boolean isEmpty() {
            return lastSysIds == null;
        }
    }
}
