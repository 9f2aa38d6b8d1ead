package com.lordeTia.web.api.dto;

/**
 * One validation error of an API request: the field (or object) name and the localized message.
 */
public class ErrorValidationDto {
  private String field;
  private String message;

  public ErrorValidationDto() {}

  public ErrorValidationDto(String field, String message) {
    this.field = field;
    this.message = message;
  }

  public String getField() {
    return field;
  }

  public void setField(String field) {
    this.field = field;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  @Override
  public String toString() {
    return "ErrorValidationDto [field=" + field + ", message=" + message + "]";
  }
}
