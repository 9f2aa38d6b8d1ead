/*
 * An immutable pair of a log id and a resume id; either may be null.
 */
package com.lordeTia.dto;

public record LogIdAndResumeId(Long logId, Long resumeId) {
}
