/*
 * Rewrites the values held in the Spring environment's "dbproperties" property source after a
 * configuration change. Values for the changed keys come from the optional ConfigService, and all
 * file properties come from FilePropertiesLoader. The two sets are merged, fields listed as
 * encoded for mirror databases are decrypted, and each entry is written into the source's backing
 * map. The same is then done for each parent context in turn.
 */
package com.lordeTia.restart;

import com.lordeTia.dao.MirrorDbDao;
import com.lordeTia.mirrordb.utils.MirrorDbPropertiesHelper;
import com.lordeTia.security.PasswordEncryptor;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.context.FilePropertiesLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;

public class PropertySourceRefresherImpl implements PropertySourceRefresher {

    private static final Logger logger = LoggerFactory.getLogger(PropertySourceRefresherImpl.class);

    /**
     * Name of the property source that must already be registered in each environment along the
     * context chain.
     */
    private static final String SOURCE_NAME = "dbproperties";

    @Autowired(required = false)
    private ConfigService configService;

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private FilePropertiesLoader filePropertiesLoader;

    @Autowired
    private PasswordEncryptor passwordEncryptor;

    @Autowired
    private PropertiesAccessor propertiesAccessor;

    @Autowired
    private MirrorDbDao mirrorDbDao;

    @Override
    public void refreshPropertySource(List<String> properties) {
        logger.info("Refreshing property source {} in spring Environment.", SOURCE_NAME);
        refreshPropertySource(applicationContext, properties);
    }

    private void refreshPropertySource(ApplicationContext context, List<String> properties) {
        final Environment environment = context.getEnvironment();
        // Only the changed keys are read from the database, whereas the file loader returns every
        // file property.
        Map<String, Object> dbPropertiesMap = loadDbProperties(properties);
        Map<String, Object> allFileProperties = filePropertiesLoader.loadPropertiesFromFiles(propertiesAccessor);

        // file properties override db properties with the same key
        HashMap<String, Object> allProperties = new HashMap<>(dbPropertiesMap);
        allProperties.putAll(allFileProperties);

        // Entries are written straight into the live source map, so later lookups through the
        // Environment see them; keys absent from allProperties keep their previous value.
        Map<String, Object> source = loadPropertySource(environment);
        final List<String> encodedFields = MirrorDbPropertiesHelper.getEncodedFieldsForAllMirrorDb(mirrorDbDao);
        for (Map.Entry<String, Object> e : allProperties.entrySet()) {
            if (encodedFields.contains(e.getKey())) {
                // Encoded fields are stored decrypted; the key is passed to the decryptor along
                // with the value, and the value must be a String or the cast fails.
                source.put(e.getKey(), passwordEncryptor.decrypt((String) e.getValue(), e.getKey()));
            } else {
                source.put(e.getKey(), e.getValue());
            }
        }

        // Each ancestor loads database and file properties again on its own rather than reusing
        // this level's merged map.
        if (context.getParent() != null) {
            // we do the same for the parent context
           refreshPropertySource(context.getParent(), properties);
        }
    }

    private Map<String, Object>  loadPropertySource(Environment environment) {
        MutablePropertySources propertySources = ((ConfigurableEnvironment) environment).getPropertySources();
        PropertySource<?> propertySource = propertySources.get(SOURCE_NAME);
        // A missing source of that name makes this throw NullPointerException, and the unchecked
        // cast requires its source to be a Map that accepts put.
        return  (Map<String, Object>) propertySource.getSource();
    }

    private Map<String, Object> loadDbProperties(List<String> properties) {
        // ConfigService is optional here; without it no database values are loaded and only file
        // properties get written.
        if (configService == null) {
            return new HashMap<>();
        }
        Properties dbProperties = configService.loadPropertiesByKey(properties);

        final Map<String, Object> dbPropertiesMap = new HashMap<>();
        for (Map.Entry<Object, Object> e : dbProperties.entrySet()) {
            dbPropertiesMap.put((String) e.getKey(), e.getValue());
        }
        return dbPropertiesMap;
    }


}
