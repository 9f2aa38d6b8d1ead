/*
 * Contract for strategies that build a single Migration for a mirror job, optionally limited to
 * one source shard, with each implementation deciding through GenericStrategy whether it applies.
 */
package com.lordeTia.service.mirror.migration.factory;

import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.job.ViewInfo;
import com.lordeTia.service.mirror.migration.Migration;
import com.lordeTia.service.strategy.GenericStrategy;

import java.util.Optional;

/**
 * <b>Strategy creating a single migration of a mirror job.</b>
 */
public interface SingleMigrationFactory extends GenericStrategy {

    Migration getInstance(
        MirrorJobData mirrorJobData,
        Optional<String> sourceShardName,
        ViewInfo viewInfo
    );


}
