/*
 * Contract for strategies that turn a mirror job's data and view information into its Migrations.
 * Each implementation also answers supports through GenericStrategy.
 */
package com.lordeTia.service.mirror.migration.factory;

import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.job.ViewInfo;
import com.lordeTia.service.mirror.migration.Migrations;
import com.lordeTia.service.strategy.GenericStrategy;

/**
 * <b>Strategy creating the migrations of a mirror job.</b>
 */
public interface MigrationFactory extends GenericStrategy {

    Migrations getInstance(
        MirrorJobData mirrorJobData,
        ViewInfo viewInfo
    );


}
