package com.lordeTia.service.mirror.tasks.metrics;

/**
 * Interface is intended to be implemented by certain {@link
 * com.lordeTia.service.mirror.tasks.MirrorTask} classes that shall have their durations tracked.
 * From a practical purpose, this interface is essentially a "tick box" - not containing any
 * methods. Instead, it is used as a "hook" to let e.g. {@link
 * DurationTrackingMirrorTaskWrapper} know that certain task should have its {@link
 * com.lordeTia.util.time.DurationTracker.Duration} aggregated under the {@link
 * com.lordeTia.service.mirror.replication.phase.StepExecution}.
 */
public interface DurationTrackingSupport {

}
