/*
 * SQL Server variant of CommonConfiguration that overrides two beans. One is the timestamp parser,
 * chosen by the storeDateTimeWithLocalTimezone setting; the other is the list of column types
 * treated as unsortable.
 */
package com.lordeTia.mirrordb.config;

import com.lordeTia.mirrordb.impl.CommonConfiguration;
import com.lordeTia.mirrordb.utils.DateTime2TimestampParserForSqlServer;
import com.lordeTia.mirrordb.utils.DateTimeOffsetTimestampParserForSqlServer;
import com.lordeTia.mirrordb.utils.TimestampParser;
import com.lordeTia.service.mirror.dialect.dataType.UnsortableDataTypeDefinition;
import com.lordeTia.service.mirror.dialect.dataType.UnsortableDataTypeDefinitionImpl;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SqlServerConfiguration extends CommonConfiguration {

    @Value("${lordeTia.mirrorTable.storeDateTimeWithLocalTimezone}")
    private boolean storeDateTimeWithLocalTimezone;

    @Bean
    @Override
    public TimestampParser timestampParser() {
        // True selects the DateTimeOffset parser and false the DateTime2 parser; the flag is read
        // once, when the bean is created.
        if (storeDateTimeWithLocalTimezone) {
            return new DateTimeOffsetTimestampParserForSqlServer();
        }
        return new DateTime2TimestampParserForSqlServer();
    }

    @Override
    @Bean
    public UnsortableDataTypeDefinition unsortableDataTypeDefinition() {
        // These are SQL Server's large-object types that cannot be compared or used in ORDER BY.
        return new UnsortableDataTypeDefinitionImpl(List.of("TEXT", "NTEXT", "IMAGE"));
    }
}
