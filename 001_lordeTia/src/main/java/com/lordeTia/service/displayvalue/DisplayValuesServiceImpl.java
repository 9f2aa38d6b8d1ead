/*
 * Resolves display-value column types for a table. loadDisplayValueColumnTypes asks the
 * SncObjectService that strategy returns for the object type to supply the table's object, takes
 * the columns for the requested names, and passes them to a DisplayValueTypeResolver. The
 * resulting map is wrapped in DisplayValueColumnsTypes. The resolver is either one set through
 * setDisplayValueTypeResolver or one built from the injected beans and settings.
 */
package com.lordeTia.service.displayvalue;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.dto.snc.TableColumnList;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.dialect.dataType.SnowDataType;
import com.lordeTia.service.strategy.Strategy;
import com.lordeTia.service.synchronization.task.SncObjectService;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.DisplayValueTypeResolver;
import com.lordeTia.ws.SncService;

import jakarta.annotation.Resource;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DisplayValuesServiceImpl implements DisplayValuesService
{
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    protected SncService sncService;

    @Autowired
    protected Strategy strategy;

    @Resource
    private Map<String, String> snowWSObjectsNames;

    @Value("${lordeTia.mirrorTable.displayValueDataType.maxLengthForNonStrings}")
    private int maxLengthForNonStrings;

    @Autowired
    @Qualifier("displayValueSnowDataType")
    private SnowDataType displayValueSnowDataType;

    /**
     * Stays null unless it is set through the setter; while it is null,
     * getDisplayValueTypeResolver builds a new resolver on each call.
     */
    private DisplayValueTypeResolver displayValueTypeResolver;

    @Autowired
    private PropertiesAccessor propertiesAccessor;

    @Autowired
    private TaskLogger taskLogger;

    @Override
    public DisplayValueColumnsTypes loadDisplayValueColumnTypes(String tableName, SnowEntityDefinitionType objectType, List<String> columnNames)
    {
        AbstractSncObject sncObject = strategy.find(objectType, SncObjectService.class).getSncObject(tableName);

        // This local variable shadows the field and holds whichever resolver the getter chose.
        DisplayValueTypeResolver displayValueTypeResolver = getDisplayValueTypeResolver();

        // Type resolution receives the column list produced from columnNames, not the table's
        // whole column set.
        TableColumnList tableColumnsBeingSynchronized = sncObject.getAllColumns().getColumns(columnNames);

        return new DisplayValueColumnsTypes(
                displayValueTypeResolver.getDisplayValueDataTypes(tableName, tableColumnsBeingSynchronized));
    }

    protected DisplayValueTypeResolver getDisplayValueTypeResolver()
    {
        if (displayValueTypeResolver != null)
        {
            return displayValueTypeResolver;
        }

        // The debug flag defaults to false when the property is absent, and it is read again each
        // time a resolver is built.
        boolean debugLogging = propertiesAccessor.getBooleanProperty("lordeTia.debug.displayValueColumns", false);
        return new DisplayValueTypeResolver(snowWSObjectsNames,
                displayValueSnowDataType,
                sncService,
                maxLengthForNonStrings,
                taskLogger,
                debugLogging);
    }

    /**
     * Once a resolver is set, getDisplayValueTypeResolver returns it and no longer builds its own;
     * setting null brings back building.
     */
    public void setDisplayValueTypeResolver(DisplayValueTypeResolver displayValueTypeResolver)
    {
        this.displayValueTypeResolver = displayValueTypeResolver;
    }
}
