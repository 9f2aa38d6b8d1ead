/*
 * Configures an embedded Spring context for Parquet data type conversion. The context is set not
 * to inherit from a parent and takes its properties from the given root environment. It is handed
 * four beans the caller already owns, and it loads its definitions from configLocation.
 */
package com.lordeTia.mirrordb_impl.dataformat;

import com.lordeTia.mirrordb.MirrorDbConfiguration;
import com.lordeTia.restart.EmbeddedContextHolder;
import com.lordeTia.service.logging.TypeConversionLogger;
import com.lordeTia.service.mirror.migration.impl.parquet.ParquetConfig;
import com.lordeTia.util.SncDateHelper;
import com.lordeTia.util.spring.EnvironmentBackedPropertySource;

import jakarta.annotation.PreDestroy;

import java.util.Map;

import org.springframework.core.env.Environment;

public class ParquetDataTypeConvertorEmbeddedContextHolder extends EmbeddedContextHolder {


    public ParquetDataTypeConvertorEmbeddedContextHolder(SncDateHelper sncDateHelper, TypeConversionLogger typeConversionLogger, MirrorDbConfiguration mirrorDbConfiguration, ParquetConfig parquetConfig, Environment env, String configLocation) {
        setInheritFromParent(false);
        setPropertySource(new EnvironmentBackedPropertySource("rootEnv", env));
        // Map.of builds an immutable map with fixed keys, so the names under which these four
        // objects are handed over are exactly the strings listed here.
        setBeansToAddToContext(Map.of("sncDateHelper", sncDateHelper, "typeConversionLogger", typeConversionLogger, "mirrorDbConfiguration", mirrorDbConfiguration, "parquetConfig", parquetConfig));
        setContextLocation(configLocation);
    }


    @PreDestroy
    @Override
    public void closeEmbeddedContext() {
        super.closeEmbeddedContext();
    }

}
