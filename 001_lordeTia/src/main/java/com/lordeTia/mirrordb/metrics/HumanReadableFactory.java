/*
 * Spring factory that builds the HumanReadable formatter with an important-method set chosen by
 * the configured database code. Non-database targets get the cloud-storage list, and databases get
 * the common list plus any per-database extras.
 */
package com.lordeTia.mirrordb.metrics;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.lordeTia.database.DatabaseType;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;

public class HumanReadableFactory implements FactoryBean<HumanReadable> {

    @Autowired
    private Environment environment;

    public static final ImmutableList<String> IMPORTANT_METHODS = ImmutableList.of(
            "insertRecords",
            "updateRecords",
            "deleteRecords",
            "copyFromTableToTable",
            "upload"
    );

    public static final ImmutableList<String> IMPORTANT_METHODS_CLOUD_STORAGE = ImmutableList.of(
            "upload",
            "deleteIf",
            "deleteByPrefix",
            "moveFiles",
            "writeRows"
    );

    /**
     * These extras are appended after the common list, and database types not listed here get only
     * the common list.
     */
    public static final ImmutableMap<DatabaseType, ImmutableList<String>> IMPORTANT_METHODS_PER_DB = ImmutableMap.of(
            DatabaseType.SNOWFLAKE,
            ImmutableList.of("mergeTables"),
            DatabaseType.REDSHIFT,
            ImmutableList.of("mergeTables", "copyInto", "upload"),
            DatabaseType.SYNAPSE,
            ImmutableList.of("mergeTables", "copyInto", "upload")
    );

    @Override
    public HumanReadable getObject() throws Exception {
        // getRequiredProperty throws IllegalStateException when mirrorDbContext.dbCode is unset,
        // so the bean cannot be created without it.
        var databaseType = DatabaseType.getByCode(environment.getRequiredProperty("mirrorDbContext.dbCode"));
        List<String> importantMethods;
        if (!DatabaseType.isDatabase(databaseType)) {
            importantMethods = IMPORTANT_METHODS_CLOUD_STORAGE;
        } else {
            // Copied into an ArrayList because the Guava ImmutableList cannot be added to.
            importantMethods = new ArrayList<>(IMPORTANT_METHODS);
            var additionalMethods = IMPORTANT_METHODS_PER_DB.get(databaseType);

            if (additionalMethods != null) {
                importantMethods.addAll(additionalMethods);
            }
        }


        // ImmutableSet.copyOf keeps first-occurrence order and drops repeats. For REDSHIFT, the
        // five common methods plus mergeTables and copyInto give seven entries, because the second
        // upload is dropped.
        return new HumanReadable(ImmutableSet.copyOf(importantMethods));
    }


    @Override
    public Class<?> getObjectType() {
        return HumanReadable.class;
    }
}
