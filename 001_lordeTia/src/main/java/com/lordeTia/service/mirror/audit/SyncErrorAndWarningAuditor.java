/*
 * Turns the result of a finished synchronization into audit events. On each
 * SynchronizationFinishedEvent it walks every step of every phase in the job's phase manager. For
 * a step in a warning or error state it derives a code and message and hands a warning or error
 * event to AuditService. After the steps, a success event is sent when successful-sync auditing is
 * on and the job's activity log is SUCCESSFUL. The two AuditConfig switches are read
 * independently, so either kind of auditing can run alone.
 */
package com.lordeTia.service.mirror.audit;

import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.domain.audit.AuditEvent;
import com.lordeTia.domain.audit.events.sync.SyncErrorAuditEvent;
import com.lordeTia.domain.audit.events.sync.SyncSuccessAuditEvent;
import com.lordeTia.domain.audit.events.sync.SyncWarningAuditEvent;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.audit.AuditConfig;
import com.lordeTia.service.audit.AuditService;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.errors.ErrorCode;
import com.lordeTia.service.mirror.replication.phase.PhaseExecution;
import com.lordeTia.service.mirror.replication.phase.Status;
import com.lordeTia.service.mirror.replication.phase.StepExecution;
import com.lordeTia.system.events.SynchronizationFinishedEvent;
import com.lordeTia.util.StringUtilsExtension;

import java.util.Optional;

import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class SyncErrorAndWarningAuditor implements ApplicationListener<SynchronizationFinishedEvent> {
    private final AuditService auditService;
    private final AuditConfig auditConfig;

    public SyncErrorAndWarningAuditor(AuditService auditService,
                                      AuditConfig auditConfig) {
        this.auditService = auditService;
        this.auditConfig = auditConfig;
    }

    @Override
    public void onApplicationEvent(SynchronizationFinishedEvent event) {
        // The method stops here only when both switches are off; if just one is on it goes on, and
        // the per-step and final checks each test their own switch.
        if (!auditConfig.isAuditSyncErrorsAndWarningsEnabled() &&
                !auditConfig.isAuditSyncSuccessful()) {
            return;
        }

        MirrorJobData jobData = event.getJobData();

        // Without a phase manager there are no steps to read, and without the sync entity no event
        // can carry an id or name, so the event is ignored.
        if (jobData == null || jobData.getPhaseManager() == null || jobData.getSync() == null) {
            return;
        }

        for (PhaseExecution phaseExecution : jobData.getPhaseManager().getPhaseExecutions()) {
            for (StepExecution step : phaseExecution.getSteps()) {
                // Rechecked per step because the loop also runs when only success auditing is
                // enabled; in that case every step is skipped.
                if (!auditConfig.isAuditSyncErrorsAndWarningsEnabled() ||
                        !Status.isWarningOrError(step.getStatus())) {
                    continue;
                }

                // A FINISHED_WARNING step reports its warning code; any other warning-or-error
                // status reports the error code.
                ErrorCode errorCodeFromStep =
                        step.getStatus() == Status.FINISHED_WARNING ?
                                step.getWarningCode() : step.getErrorCode();

                final Optional<ErrorCode> errorCode;
                String message;
                // With no code, the step's free-text error message is used, even for a warning
                // step.
                if (errorCodeFromStep == null) {
                    errorCode = Optional.empty();
                    message = step.getErrorMessage();
                } else {
                    errorCode = Optional.of(errorCodeFromStep);
                    message = errorCode.get().getShortDescription();

                    if (errorCode.get() == ErrorCode.SERVICE_NOW_MISSING_COLUMNS) {
                        // Appends the job's missing column names, e.g. short description D with
                        // missing columns [a, b] gives "D: a, b".
                        message += ": " + StringUtilsExtension.join(jobData.getMissingColumns(),
                                ", ");
                    }
                }

                createEvent(step.getStatus(), jobData.getSync(), errorCode, message)
                        .ifPresent(auditService::auditEvent);
            }
        }

        if (auditConfig.isAuditSyncSuccessful() &&
                jobData.getActivityLog() != null &&
                jobData.getActivityLog().getStatus() == ActivityLogStatus.SUCCESSFUL) {
            createEvent(Status.FINISHED_SUCCESSFULLY, jobData.getSync(), Optional.empty(), "")
                    .ifPresent(auditService::auditEvent);
        }
    }

    /**
     * Maps a status to one event type: FINISHED_WARNING to a warning event, FAILED to an error
     * event, and any status Status.isSuccessful accepts to a success event without code or
     * message. Any other status yields an empty Optional, so the caller audits nothing.
     */
    private Optional<AuditEvent> createEvent(Status status,
                                             SynchronizationEntity sync,
                                             Optional<ErrorCode> errorCode,
                                             String message) {
        AuditEvent auditEvent = null;

        if (status == Status.FINISHED_WARNING) {
            auditEvent = new SyncWarningAuditEvent(sync.getEntityId(),
                    sync.getName(),
                    errorCode,
                    message);
        } else if (status == Status.FAILED) {
            auditEvent = new SyncErrorAuditEvent(sync.getEntityId(),
                    sync.getName(),
                    errorCode,
                    message);
        } else if (Status.isSuccessful(status)) {
            auditEvent = new SyncSuccessAuditEvent(sync.getEntityId(),
                    sync.getName());
        }

        return auditEvent == null ? Optional.empty() : Optional.of(auditEvent);
    }
}
