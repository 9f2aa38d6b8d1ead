/*
 * Wraps a list of validation errors for an API response.
 */
package com.lordeTia.web.api.dto;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class ErrorsValidationsDto {
  private List<ErrorValidationDto> errors;

  public ErrorsValidationsDto() {}

  public ErrorsValidationsDto(List<ErrorValidationDto> errors) {
    this.errors = errors;
  }

  public List<ErrorValidationDto> getErrors() {
    // A null or empty list is replaced by a new ArrayList, so this getter never returns null. An
    // empty list the caller passed in is dropped, so later additions land in the new list, not the
    // caller's.
    if (CollectionUtils.isEmpty(errors)) errors = new ArrayList<>();
    return errors;
  }

  public void setErrors(List<ErrorValidationDto> errors) {
    this.errors = errors;
  }

  @Override
  public String toString() {
    return "ErrorsValidationsDto [errors=" + errors + "]";
  }
}
