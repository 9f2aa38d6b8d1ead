/*
 * A Runnable that also reports the id of the sync it belongs to.
 */
package com.lordeTia.service.mirror.replication.async.task_decorator;

public interface TopMostRunnable extends Runnable {

    Long getSyncId();

}
