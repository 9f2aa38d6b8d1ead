/*
 * Single entry point for one way of running a mirror job on its job data.
 */
package com.lordeTia.service.mirror;

public interface MirrorStrategy {

  void execute(MirrorJobData mirrorJobData);
}
