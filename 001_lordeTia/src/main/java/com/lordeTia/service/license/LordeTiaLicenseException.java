/*
 * LordeTiaException subtype for license failures, carrying an ErrorCode with its message.
 */
package com.lordeTia.service.license;

import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.errors.ErrorCode;

public class LordeTiaLicenseException extends LordeTiaException {

  public LordeTiaLicenseException(ErrorCode errorCode, String message) {
    super(errorCode, message);
  }
}
