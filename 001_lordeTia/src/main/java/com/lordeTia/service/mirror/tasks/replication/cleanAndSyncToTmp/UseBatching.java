/*
 * Three batching choices: YES, NO, or SMART.
 */
package com.lordeTia.service.mirror.tasks.replication.cleanAndSyncToTmp;

public enum UseBatching {
  YES,
  NO,
  SMART
}
