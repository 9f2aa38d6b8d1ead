/*
 * Spring component that gives the default Snowflake private key path: the file snowflake.p8 inside
 * the lordeTia.dataDir setting, after FileSystemUtils makes that directory absolute.
 */
package com.lordeTia.database.jdbc.driver.snowflake;

import com.lordeTia.util.FileSystemUtils;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SnowflakePrivateKey {

    private static final String DEFAULT_PRIVATE_KEY_FILE_NAME = "snowflake.p8";

    @Value("${lordeTia.dataDir}")
    private String dataDir;

    public Path defaultPath() {
        return Path.of(FileSystemUtils.toAbsolutePath(dataDir)).resolve(DEFAULT_PRIVATE_KEY_FILE_NAME);
    }
}
