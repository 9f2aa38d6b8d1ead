/*
 * Template for paging through a known record count: execute calls getPage once per page and passes
 * each non-empty page to processPage, both supplied by subclasses. currentPage is reset, then
 * raised before each fetch, so it is 1-based inside getPage. The interruption checker runs before
 * and after every fetch.
 */
package com.lordeTia.service.mirror;

import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;

import java.util.Collection;

public abstract class MirrorPaginator<T extends Collection<?>> {

  private final Long mirrorDbId;
  private final int pageSize;
  protected int currentPage;
  private final int recordCount;
  private final SyncRunInterruptionChecker syncRunInterruptionChecker;

  public MirrorPaginator(Long mirrorDbId, int recordCount, int pageSize, SyncRunInterruptionChecker syncRunInterruptionChecker) {
    this.mirrorDbId = mirrorDbId;
    this.recordCount = recordCount;
    this.pageSize = pageSize;
    this.syncRunInterruptionChecker = syncRunInterruptionChecker;
  }

  public void execute() {
    currentPage = 0;
    // The page count is recordCount divided by pageSize, rounded up: 250 records at 100 per page
    // gives i = 0, 100, 200, three pages; a count of 0 runs none.
    for (int i = 0; i < recordCount; i += pageSize) {
      syncRunInterruptionChecker.check();
      currentPage++;
      T data = getPage();
      syncRunInterruptionChecker.check();
      if (!data.isEmpty()) {
        processPage(data);
      }
    }
  }

  public Long getMirrorDbId() {
    return mirrorDbId;
  }

  protected int getPageSize() {
    return pageSize;
  }

  public int getCurrentPage() {
    return currentPage;
  }

  protected abstract T getPage();

  protected abstract void processPage(T page);

  protected SyncRunInterruptionChecker getSyncRunInterruptionChecker() {
    return syncRunInterruptionChecker;
  }
}
