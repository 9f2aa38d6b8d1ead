/*
 * Checks the data type conversion definitions by loading them into Spring XML contexts the way the
 * mirror database does. context builds one context per database code from that code's XML file,
 * plus the beans the definitions are wired with. convert then asks the context's DataTypeConverter
 * for a ServiceNow type and length. The tests check the H2 results exactly, check every database
 * definition against its fallback, and check the Parquet context of a file endpoint.
 */
package com.lordeTia.mirrordb.conversion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.mirrordb.MirrorDbConfigurationNoop;
import com.lordeTia.mirrordb.conversion.definition.ConverterDefinition;
import com.lordeTia.mirrordb.conversion.definition.impl.ConverterDefinitionsImpl;
import com.lordeTia.mirrordb.conversion.definition.impl.NoopConverterDefinitionTweaker;
import com.lordeTia.service.logging.TaskLoggerNoop;
import com.lordeTia.service.logging.TypeConversionLogger;
import com.lordeTia.service.mirror.dialect.dataType.DataTypeConverter;
import com.lordeTia.service.mirror.dialect.dataType.DefaultDataTypeConverter;
import com.lordeTia.service.mirror.dialect.dataType.SnowDataType;

import com.lordeTia.mirrordb_impl.dataformat.ParquetDataTypeConvertorEmbeddedContextHolder;
import com.lordeTia.service.mirror.dialect.data.converter.DataConverter;
import com.lordeTia.service.mirror.dialect.data.converter.ParquetFileDataConverter;
import com.lordeTia.service.mirror.migration.impl.parquet.ParquetConfig;
import com.lordeTia.util.SncDateHelper;

import org.junit.jupiter.api.Test;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * The conversion definitions as the mirror database context reads them (snow-type namespace, one file a database
 * type), turning the incident table's field types into column types.
 */
class ConversionDefinitionsTest {

    private static GenericXmlApplicationContext context(String dbCode) {
        GenericXmlApplicationContext ctx = new GenericXmlApplicationContext();
        // The annotation processors let the beans from the XML file be wired through their
        // annotations.
        AnnotationConfigUtils.registerAnnotationConfigProcessors(ctx);
        ctx.load("classpath:mirrordb/conversion/" + dbCode + ".xml");
        // Registered after load and before refresh, so these beans already exist when refresh
        // creates and wires the XML's beans; the noop classes do nothing when called.
        ctx.registerBean("mirrorDbConfiguration", MirrorDbConfigurationNoop.class);
        ctx.registerBean("converterDefinitionTweaker", NoopConverterDefinitionTweaker.class);
        ctx.registerBean("userDataTypeOverrides", ConverterDefinition.class);
        ctx.registerBean("taskLogger", TaskLoggerNoop.class);
        ctx.registerBean("typeConversionLogger", TypeConversionLogger.class);
        ctx.registerBean("embeddedConverterDefinitions", ConverterDefinitionsImpl.class);
        ctx.registerBean("embeddedDataTypeConverter", DefaultDataTypeConverter.class);
        // Must come last: refresh creates the singletons, and callers close the returned context
        // with try-with-resources.
        ctx.refresh();
        return ctx;
    }

    private static String convert(DataTypeConverter converter, String snowType, Integer length, boolean array) {
        // The column name is always col and the two other arguments are null; the result's
        // toString is the column type text the tests compare.
        return converter.convert(new SnowDataType(snowType, length, array), "col", null, null).toString();
    }

    @Test
    void incidentFieldTypesBecomeH2ColumnTypes() {
        try (GenericXmlApplicationContext ctx = context("h2")) {
            DataTypeConverter converter = ctx.getBean(DataTypeConverter.class);
            assertEquals("varchar(32)", convert(converter, "GUID", 32, false));
            assertEquals("varchar(32)", convert(converter, "reference", 32, false));
            // The length 40 passed with boolean, integer and the date types does not appear in
            // their results.
            assertEquals("boolean", convert(converter, "boolean", 40, false));
            assertEquals("integer", convert(converter, "integer", 40, false));
            // decimal gives numeric(20,7) although the length passed is 15, so the definition
            // fixes its precision and scale.
            assertEquals("numeric(20,7)", convert(converter, "decimal", 15, false));
            assertEquals("timestamp", convert(converter, "glide_date_time", 40, false));
            assertEquals("date", convert(converter, "glide_date", 40, false));
            // not listed: by length, and without a fitting length (or as a list) the last fallback
            assertEquals("varchar(160)", convert(converter, "string", 160, false));
            assertEquals("varchar(4000)", convert(converter, "journal", 4000, false));
            assertEquals("clob", convert(converter, "string", null, false));
            // A list gets clob even at length 4000, where the plain journal above got
            // varchar(4000).
            assertEquals("clob", convert(converter, "glide_list", 4000, true));
        }
    }

    @Test
    void everyDatabaseTypeWithADialectHasADefinitionThatConvertsEachNamedType() {
        // Types that are not databases are skipped; the XML file name is the type's code, so a
        // missing file fails the context load and with it the test.
        for (DatabaseType type : DatabaseType.getAllTypes()) {
            if (!DatabaseType.isDatabase(type)) {
                continue;
            }
            try (GenericXmlApplicationContext ctx = context(type.getCode())) {
                DataTypeConverter converter = ctx.getBean(DataTypeConverter.class);
                // a type the definition does not name gets the fallback of its length
                String fallback = convert(converter, "no_such_type", 40, false);
                for (String snowType : new String[]{"GUID", "boolean", "integer", "auto_increment", "decimal", "currency", "float",
                        "glide_date_time", "glide_date", "glide_time", "glide_duration", "timer", "reference"}) {
                    // A named type converting to the same text as the unknown type means that file
                    // gives it no mapping of its own; the message names the code and the type.
                    assertNotEquals(fallback, convert(converter, snowType, 40, false), type.getCode() + ": " + snowType);
                }
            }
        }
    }

    @Test
    void parquetContextOfAFileEndpointGivesParquetFieldTypes() {
        // The last argument is the XML resource the embedded context is built from.
        ParquetDataTypeConvertorEmbeddedContextHolder holder = new ParquetDataTypeConvertorEmbeddedContextHolder(new SncDateHelper(),
                new TypeConversionLogger(), new MirrorDbConfigurationNoop(), new ParquetConfig(), new StandardEnvironment(),
                "classpath:lordeTia-parquet.xml");
        // The embedded context exists only after this call; the finally block closes it even when
        // an assertion fails.
        holder.createEmbeddedContext();
        try {
            DataTypeConverter converter = holder.getEmbeddedContext().getBean(DataTypeConverter.class);
            assertEquals("boolean", convert(converter, "boolean", 40, false));
            // integer becomes long and glide_date_time becomes timestamp_millis: Parquet field
            // types, not SQL column types.
            assertEquals("long", convert(converter, "integer", 40, false));
            assertEquals("timestamp_millis", convert(converter, "glide_date_time", 40, false));
            assertEquals("string", convert(converter, "string", 160, false));
            // The same context also supplies the data converter, which must be the Parquet file
            // one.
            assertInstanceOf(ParquetFileDataConverter.class, holder.getEmbeddedContext().getBean(DataConverter.class));
        } finally {
            holder.closeEmbeddedContext();
        }
    }
}
