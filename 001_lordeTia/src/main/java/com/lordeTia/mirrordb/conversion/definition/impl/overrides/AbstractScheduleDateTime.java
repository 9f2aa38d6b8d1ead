/*
 * Base factory for a definition that maps the schedule_date_time conversion key to a column type
 * for one database. Spring calls getObject, which wraps a single ConversionMap entry in a
 * ConverterDefinition, and each subclass supplies the type through getMirrorDataType, optionally
 * reading the local-timezone setting.
 */
package com.lordeTia.mirrordb.conversion.definition.impl.overrides;

import com.lordeTia.mirrordb.MirrorDbConfiguration;
import com.lordeTia.mirrordb.conversion.definition.ConversionKey;
import com.lordeTia.mirrordb.conversion.definition.ConversionMap;
import com.lordeTia.mirrordb.conversion.definition.ConverterDefinition;
import com.lordeTia.service.mirror.dialect.dataType.MirrorDataType;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractScheduleDateTime implements FactoryBean<ConverterDefinition> {

    @Autowired
    private MirrorDbConfiguration mirrorDbConfiguration;

    @Override
    public ConverterDefinition getObject() throws Exception {
        ConversionKey conversionKey = new ConversionKey("schedule_date_time", null);
        ConversionMap map = ConversionMap.of(conversionKey, getMirrorDataType());
        return new ConverterDefinition(map);
    }

    @Override
    public Class<?> getObjectType() {
        return ConverterDefinition.class;
    }

    /**
     * Reads the injected configuration, so subclasses may call it only after Spring has populated
     * mirrorDbConfiguration, as it has by the time getObject runs.
     */
    protected boolean isStoreDateTimeWithLocalTimezone() {
        return mirrorDbConfiguration.isStoreDateTimeWithLocalTimezone();
    }

    protected abstract MirrorDataType getMirrorDataType();

}
