package com.lordeTia.service.mirror;

import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.errors.ErrorCode;

/**
 * Carries only an ErrorCode and a message on top of LordeTiaException.
 */
public class SkipRemainingStepsException extends LordeTiaException {

  public SkipRemainingStepsException(ErrorCode errorCode, String message) {
    super(errorCode, message);
  }
}
