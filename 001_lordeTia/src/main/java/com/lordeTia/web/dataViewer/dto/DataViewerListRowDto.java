/*
 * Holds one row of a data-viewer list as a mutable bean of plain getters and setters with no
 * logic. It pairs a synchronization with its run and content figures and three yes/no flags.
 */
package com.lordeTia.web.dataViewer.dto;

import com.lordeTia.dto.SynchronizationViewDto;
import com.lordeTia.web.settings.form.YesNoEnum;

public class DataViewerListRowDto {
  /**
   * Every field starts as null until its setter is called, and no getter substitutes a default.
   */
  private SynchronizationViewDto sync;
  /**
   * The run time, newest entry and size are held as text, so any date or size formatting is done
   * before they are set.
   */
  private String lastSuccessfulRun;
  private String newestEntry;
  /**
   * The count is a boxed Long, so a row can carry no total at all, unlike a primitive that would
   * read as zero.
   */
  private Long total;
  private String size;
  private YesNoEnum displayValues;
  private YesNoEnum attachments;
  private YesNoEnum table;

  public SynchronizationViewDto getSync() {
    return sync;
  }

  public void setSync(SynchronizationViewDto sync) {
    this.sync = sync;
  }

  public String getLastSuccessfulRun() {
    return lastSuccessfulRun;
  }

  public void setLastSuccessfulRun(String lastSuccessfulRun) {
    this.lastSuccessfulRun = lastSuccessfulRun;
  }

  public String getNewestEntry() {
    return newestEntry;
  }

  public void setNewestEntry(String newestEntry) {
    this.newestEntry = newestEntry;
  }

  public Long getTotal() {
    return total;
  }

  public void setTotal(Long total) {
    this.total = total;
  }

  public String getSize() {
    return size;
  }

  public void setSize(String size) {
    this.size = size;
  }

  public YesNoEnum getDisplayValues() {
    return displayValues;
  }

  public void setDisplayValues(YesNoEnum displayValues) {
    this.displayValues = displayValues;
  }

  public YesNoEnum getAttachments() {
    return attachments;
  }

  public void setAttachments(YesNoEnum attachments) {
    this.attachments = attachments;
  }

  public YesNoEnum getTable() {
    return table;
  }

  public void setTable(YesNoEnum table) {
    this.table = table;
  }
}
