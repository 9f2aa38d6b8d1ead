/*
 * Under the wizard profile, supplies no-op implementations for the mirror DAO, metrics, data
 * conversion, pool monitoring and converter definitions, plus a default data type converter. Its
 * profile is the complement of the non-wizard configuration's, so the two never load together.
 * Both define beans named embeddedMirrorDao, embeddedMirrorDaoMetrics and
 * embeddedMirrorDaoMetricsPerId.
 */
package com.lordeTia.mirrordb.config;

import com.lordeTia.mirrordb.conversion.definition.ConverterDefinitions;
import com.lordeTia.mirrordb.conversion.definition.impl.ConverterDefinitionsNoop;
import com.lordeTia.mirrordb.dao.MirrorDao;
import com.lordeTia.mirrordb.dao.impl.MirrorNoopDao;
import com.lordeTia.mirrordb.metrics.MirrorDaoMetrics;
import com.lordeTia.mirrordb.metrics.PerIdMirrorDaoMetrics;
import com.lordeTia.mirrordb.metrics.impl.MirrorDaoMetricsNoop;
import com.lordeTia.mirrordb.metrics.impl.NoopPerIdMirrorDaoMetrics;
import com.lordeTia.mirrordb.monitoring.DbPoolMonitor;
import com.lordeTia.mirrordb.monitoring.NoopDbPoolMonitor;
import com.lordeTia.service.mirror.dialect.data.converter.DataConverter;
import com.lordeTia.service.mirror.dialect.data.converter.NoOpDataConverter;
import com.lordeTia.service.mirror.dialect.dataType.DataTypeConverter;
import com.lordeTia.service.mirror.dialect.dataType.DefaultDataTypeConverter;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/**
 * No-op and default beans for the wizard profile.
 */
@Configuration
@Profile("wizard")
public class MirrorDbWizardConfiguration {

    @Bean
    public MirrorDao embeddedMirrorDao() {
        return new MirrorNoopDao();
    }

    @Bean(name = "embeddedMirrorDaoMetrics")
    public MirrorDaoMetrics embeddedMirrorDaoMetrics() {
        return new MirrorDaoMetricsNoop();
    }

    @Bean(name = "embeddedMirrorDaoMetricsPerId")
    public PerIdMirrorDaoMetrics embeddedPerIdMirrorDaoMetrics() {
        return new NoopPerIdMirrorDaoMetrics();
    }

    @Bean
    public DataConverter embeddedDataConverter() {
        return new NoOpDataConverter();
    }

    @Bean
    public DbPoolMonitor embeddedDbPoolMonitor() {
        return new NoopDbPoolMonitor();
    }

    /**
     * Unlike its neighbours, this is the default converter, not a no-op one.
     */
    @Bean
    public DataTypeConverter embeddedDataTypeConverter() {
        return new DefaultDataTypeConverter();
    }

    @Bean
    public ConverterDefinitions embeddedConverterDefinitions() {
        return new ConverterDefinitionsNoop();
    }

}
