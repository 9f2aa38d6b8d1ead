/*
 * Writes step-by-step trace lines for one data type conversion through the injected TaskLogger,
 * but only when that logger reports type-conversion logging as enabled. Every method passes a
 * lambda to ifTypeConversionLoggingEnabled, so arguments such as snowType.toStringDebug() are
 * computed only when the logger runs the consumer. Each lambda logs through the logger it
 * receives, picks the log overload by parameter count, and passes this class as the source.
 */
package com.lordeTia.service.logging;

import com.lordeTia.mirrordb.conversion.definition.ConversionKey;
import com.lordeTia.mirrordb.conversion.definition.FallbackDefinition;
import com.lordeTia.service.mirror.dialect.dataType.MirrorDataType;
import com.lordeTia.service.mirror.dialect.dataType.SnowDataType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TypeConversionLogger {

    /**
     * Starts as a no-op logger and is replaced by Spring's injected bean. An instance created with
     * new therefore logs nothing instead of failing on null.
     */
    @Autowired
    private TaskLogger taskLogger = new TaskLoggerNoop();

    /**
     * Four values plus the class select the four-parameter log overload.
     */
    public void start(SnowDataType snowType, String columnName, String mapping, String converterName) {
        taskLogger.ifTypeConversionLoggingEnabled(it -> it.log("Converting '{}', column='{}', custom mapping='{}', converter='{}'.", snowType.toStringDebug(), columnName, mapping, converterName, this.getClass()));
    }

    public void usingCustomMapping(MirrorDataType mirrorDataType) {
        taskLogger.ifTypeConversionLoggingEnabled(it -> it.log("Converted using custom mapping: {}", objToString(mirrorDataType), this.getClass()));
    }

    /**
     * Reports whatever length snowType holds when the consumer runs.
     */
    public void fixedUntrustedLength(SnowDataType snowType) {
        taskLogger.ifTypeConversionLoggingEnabled(it -> it.log("Changed length to {} because it is usually bigger. New snow type: {}", snowType.getLength(), snowType.toStringDebug(), this.getClass()));
    }

    public void convertingWithColumnName() {
        taskLogger.ifTypeConversionLoggingEnabled(it -> it.log("Converting with column name.", this.getClass()));
    }

    public void converting(ConversionKey conversionKey) {
        taskLogger.ifTypeConversionLoggingEnabled(it -> it.log("Converting. Key={}", conversionKey, this.getClass()));
    }

    public void converting(String conversionKey) {
        taskLogger.ifTypeConversionLoggingEnabled(it -> it.log("Converting. Key={}", conversionKey, this.getClass()));
    }

    public void converted(MirrorDataType mirrorDataType) {
        taskLogger.ifTypeConversionLoggingEnabled(it -> it.log("Converted: {}.", objToString(mirrorDataType), this.getClass()));
    }

    public void finished(MirrorDataType mirrorType) {
        taskLogger.ifTypeConversionLoggingEnabled(it -> it.log("Conversion finished: {}", objToString(mirrorType), this.getClass()));
    }

    public void convertingWithoutColumnName() {
        taskLogger.ifTypeConversionLoggingEnabled(it -> it.log("Converting without column name.", this.getClass()));
    }

    public void convertingUsingFallback(FallbackDefinition fallback) {
        taskLogger.ifTypeConversionLoggingEnabled(it -> it.log("Converting using fallback: {}.", fallback, this.getClass()));
    }

    public void noFallbacksFound() {
        taskLogger.ifTypeConversionLoggingEnabled(it -> it.log("Not converting using fallbacks. No fallback found.", this.getClass()));
    }

    /**
     * Renders null as the text "null"; any other value uses its own toString.
     */
    private String objToString(Object obj) {
        return obj == null ? "null" : obj.toString();
    }
}
