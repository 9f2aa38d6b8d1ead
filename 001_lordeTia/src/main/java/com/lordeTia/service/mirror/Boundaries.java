/*
 * Turns a 1-based page number and a page size into a from/to offset pair: page 3 with size 50
 * gives from 100 and to 150. If either input is null, both results are null.
 */
package com.lordeTia.service.mirror;

public class Boundaries {
  private final Integer page;
  private final Integer pageSize;

  public Boundaries(Integer page, Integer pageSize) {
    this.page = page;
    this.pageSize = pageSize;
  }

  public Integer getFrom() {
    Integer from = null;
    if (this.page != null && this.pageSize != null) {
      from = (this.page - 1) * this.pageSize;
    }
    return from;
  }

  public Integer getTo() {
    Integer to = null;
    if (this.page != null && this.pageSize != null) {
      to = this.getFrom() + this.pageSize;
    }
    return to;
  }
}
