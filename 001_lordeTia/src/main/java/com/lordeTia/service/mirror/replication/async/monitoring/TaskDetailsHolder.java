/*
 * Holder of a String that is read as a task's details when workers are monitored.
 */
package com.lordeTia.service.mirror.replication.async.monitoring;

import com.lordeTia.util.thread.ThreadLocalHolder;

public class TaskDetailsHolder extends ThreadLocalHolder<String> {

}
