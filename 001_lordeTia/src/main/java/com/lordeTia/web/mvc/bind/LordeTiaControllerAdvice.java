package com.lordeTia.web.mvc.bind;

import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.servlet.support.ExtendedServletRequestDataBinder;

@ControllerAdvice
public class LordeTiaControllerAdvice {

  @InitBinder
  public void initBinder(ExtendedServletRequestDataBinder binder) {
    // This predicate rejects every header, so request headers are never bound onto model
    // attributes.
    binder.addHeaderPredicate(header -> false);
  }

}
