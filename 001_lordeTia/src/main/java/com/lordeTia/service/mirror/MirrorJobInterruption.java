/*
 * Holds two volatile stop flags for a mirror job, one for the job itself and one for its async
 * tasks, so a flag set on one thread is seen by threads that read it. The nested
 * FutureInterruption adapter lets code that works only with that interface raise these flags.
 */
package com.lordeTia.service.mirror;

import com.lordeTia.util.thread.concurrency.FutureInterruption;

public class MirrorJobInterruption {

  private volatile boolean interrupted = false;

  private volatile boolean asyncInterrupted = false;

  private final FutureInterruption asyncFutureInterruption = new AsyncFutureInterruption(this);

  public boolean isInterrupted() {
    return interrupted;
  }

  public boolean isAsyncInterrupted() {
    return asyncInterrupted;
  }

  public void setInterrupted(boolean interrupted) {
    this.interrupted = interrupted;
  }

  public void setAsyncInterrupted(boolean asyncInterrupted) {
    this.asyncInterrupted = asyncInterrupted;
  }

  public FutureInterruption getAsyncFutureInterruption() {
    return asyncFutureInterruption;
  }

  /**
   * It calls no thread or future API; each method only sets one flag to true.
   */
  static class AsyncFutureInterruption implements FutureInterruption {

    private final MirrorJobInterruption mirrorJobInterruption;

    public AsyncFutureInterruption(MirrorJobInterruption mirrorJobInterruption) {
      this.mirrorJobInterruption = mirrorJobInterruption;
    }

    @Override
    public void interruptJob() {
      mirrorJobInterruption.setInterrupted(true);
    }

    @Override
    public void interruptAsyncTasks() {
      mirrorJobInterruption.setAsyncInterrupted(true);
    }
  }
}
