/*
 * Wraps one Date in a final field and returns the same reference it was given.
 */
package com.lordeTia.service.mirror;

import java.util.Date;

public class SynchronizeFromDate {

  private final Date date;

  public SynchronizeFromDate(Date date) {
    this.date = date;
  }

  public Date getDate() {
    return date;
  }
}
