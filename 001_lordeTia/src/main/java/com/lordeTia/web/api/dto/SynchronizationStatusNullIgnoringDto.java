package com.lordeTia.web.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The status of a synchronization that never ran: only the fields that are set are written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SynchronizationStatusNullIgnoringDto extends SynchronizationStatusDto {
}
