package com.lordeTia.service.mirror;

import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class MirrorJobDataHolder {

  /**
   * One job data per thread. Call remove() when a job ends, or a pooled thread carries the
   * previous job's data into its next task.
   */
  private static final ThreadLocal<MirrorJobData> mirrorJobDataThread = new ThreadLocal<>();

  public static final MirrorJobData nullMirrorJobData = new MirrorJobData() {
  };

  public void set(MirrorJobData mirrorJobData) {
    mirrorJobDataThread.set(mirrorJobData);
  }

  public MirrorJobData get() {
    if (mirrorJobDataThread.get() == null) {
      // returning null mirror job data, so that code does not fail with null pointer exceptions, when no job is being executed
      return nullMirrorJobData;
    }
    return mirrorJobDataThread.get();
  }

  /**
   * Unlike get(), this returns empty instead of the shared placeholder when no job is bound.
   */
  public Optional<MirrorJobData> getOptional() {
    return Optional.ofNullable(mirrorJobDataThread.get());
  }

  public void remove() {
    mirrorJobDataThread.remove();
  }
}
