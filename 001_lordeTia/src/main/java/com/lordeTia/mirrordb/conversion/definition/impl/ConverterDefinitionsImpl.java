/*
 * Assembles the active conversion settings once Spring has injected its fields. afterPropertiesSet
 * collects the applicable ConverterDefinition beans in priority order. It then keeps every
 * non-null conversion map in that order, and the fallbacks of only the first definition that has
 * any. Which optional overrides join depends on MirrorDbConfiguration flags, the Unicode option
 * and the varchar max flag, and every definition except the user overrides passes through the
 * injected tweaker. Both getters return null until afterPropertiesSet has run.
 */
package com.lordeTia.mirrordb.conversion.definition.impl;

import com.lordeTia.mirrordb.MirrorDbConfiguration;
import com.lordeTia.mirrordb.conversion.definition.ConversionMap;
import com.lordeTia.mirrordb.conversion.definition.ConverterDefinition;
import com.lordeTia.mirrordb.conversion.definition.ConverterDefinitionTweaker;
import com.lordeTia.mirrordb.conversion.definition.ConverterDefinitions;
import com.lordeTia.mirrordb.conversion.definition.FallbackDefinition;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class ConverterDefinitionsImpl implements ConverterDefinitions, InitializingBean {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    @Qualifier("embeddedDataTypeConverterDefinition")
    private ConverterDefinition defaultConverterDefinition = new ConverterDefinition();

    @Autowired
    @Qualifier("userDataTypeOverrides")
    private ConverterDefinition userOverrides = new ConverterDefinition();

    @Autowired
    @Qualifier("timerAndDurationAsNumberOverrides")
    private ConverterDefinition timerAndDurationAsNumberOverrides = new ConverterDefinition();

    @Autowired
    @Qualifier("dateTimeWithLocalTimeZoneOverrides")
    private ConverterDefinition dateTimeWithLocalTimeZoneOverrides = new ConverterDefinition();

    /**
     * For beans marked required = false, the empty definition from the initializer stays when no
     * matching bean exists, so later calls to getConversionMap and getFallbacks find objects
     * rather than null.
     */
    @Autowired(required = false)
    @Qualifier("indexTypeMaxVarcharOverrides")
    private ConverterDefinition indexTypeMaxVarcharOverrides = new ConverterDefinition();

    @Autowired(required = false)
    @Qualifier("indexTypeMaxVarcharUseUnicodeOverrides")
    private ConverterDefinition indexTypeMaxVarcharUseUnicodeOverrides = new ConverterDefinition();

    @Autowired(required = false)
    @Qualifier("indexTypeNoMaxVarcharUseUnicodeOverrides")
    private ConverterDefinition indexTypeNoMaxVarcharUseUnicodeOverrides = new ConverterDefinition();

    @Autowired(required = false)
    @Qualifier("scheduleDateTimeOverrides")
    private ConverterDefinition scheduleDateTimeOverrides = new ConverterDefinition();

    @Autowired(required = false)
    @Qualifier("jsonOverrides")
    private ConverterDefinition jsonOverrides = new ConverterDefinition();

    @Autowired(required = false)
    @Qualifier("jsonbOverrides")
    private ConverterDefinition jsonbOverrides = new ConverterDefinition();

    @Autowired
    private MirrorDbConfiguration mirrorDbConfiguration;

    @Autowired
    private ConverterDefinitionTweaker converterDefinitionTweaker;

    private List<ConversionMap> conversionMaps;
    private List<FallbackDefinition> fallbacks;

    /**
     * Set only through a constructor, and true under the no-argument constructor. It chooses
     * between the index type override families in getApplicableConverterDefinitions.
     */
    private final boolean indexTypeVarcharMaxSupported;

    public ConverterDefinitionsImpl() {
        this(true);
    }

    public ConverterDefinitionsImpl(boolean indexTypeVarcharMaxSupported) {
        this.indexTypeVarcharMaxSupported = indexTypeVarcharMaxSupported;
    }

    @Override
    public List<ConversionMap> getConversionMaps() {
        return conversionMaps;
    }

    /**
     * Null definitions and null maps are skipped. Order is kept, so the first map belongs to the
     * highest-priority definition.
     */
    private List<ConversionMap> initConversionMaps(List<ConverterDefinition> converterDefinitions) {
        List<ConversionMap> conversionMaps = new LinkedList<>();
        for (ConverterDefinition converterDefinition : converterDefinitions) {
            if (converterDefinition == null || converterDefinition.getConversionMap() == null) {
                continue;
            }
            conversionMaps.add(converterDefinition.getConversionMap());
        }

        return conversionMaps;
    }

    @Override
    public List<FallbackDefinition> getFallbacks() {
        return fallbacks;
    }

    /**
     * Fallbacks are not merged: the loop stops at the first definition with a non-empty list.
     * Example: if no override before the default definition has fallbacks and the default has
     * three, exactly those three are used.
     */
    private List<FallbackDefinition> initFallbacks(List<ConverterDefinition> converterDefinitions) {
        List<FallbackDefinition> fallbacks = new LinkedList<>();
        for (ConverterDefinition converterDefinition : converterDefinitions) {
            if (converterDefinition == null || converterDefinition.getFallbacks() == null || converterDefinition.getFallbacks().isEmpty()) {
                continue;
            }
            fallbacks.addAll(converterDefinition.getFallbacks());
            break;
        }

        return fallbacks;
    }

    /**
     * Reads the Unicode option once; an absent Optional counts the same as false in every check
     * below.
     */
    private List<ConverterDefinition> getApplicableConverterDefinitions() {
        Optional<Boolean> useUnicode = mirrorDbConfiguration.getUseUnicode();

        logger.info("Preparing conversion definitions.");
        List<ConverterDefinition> converterDefinitions = new LinkedList<>();

        // The converter definitions' order represents the priority in which the definitions are applied
        logAddConversionDefinition(userOverrides, "userOverrides");
        // The user overrides go in first and unchanged, without the tweaker, ahead of every later
        // definition.
        converterDefinitions.add(userOverrides);

        if (mirrorDbConfiguration.isStoreScheduleDateTimeAsDateTime()) {
            logAddConversionDefinition(scheduleDateTimeOverrides, "scheduleDateTimeOverrides");
            converterDefinitions.add(converterDefinitionTweaker.tweak(scheduleDateTimeOverrides));
        }

        if (mirrorDbConfiguration.isStoreGlideDurationAsNumber()) {
            logAddConversionDefinition(timerAndDurationAsNumberOverrides, "timerAndDurationAsNumberOverrides");
            converterDefinitions.add(converterDefinitionTweaker.tweak(timerAndDurationAsNumberOverrides));
        }

        if (mirrorDbConfiguration.isStoreDateTimeWithLocalTimezone()) {
            logAddConversionDefinition(dateTimeWithLocalTimeZoneOverrides, "dateTimeWithLocalTimeZoneOverrides");
            converterDefinitions.add(converterDefinitionTweaker.tweak(dateTimeWithLocalTimeZoneOverrides));
        }

        // JSON takes precedence: the jsonb overrides are considered only when storeJsonAsJson is
        // false.
        if (mirrorDbConfiguration.storeJsonAsJson()) {
            logAddConversionDefinition(jsonOverrides, "jsonOverrides");
            converterDefinitions.add(converterDefinitionTweaker.tweak(jsonOverrides));
        } else if (mirrorDbConfiguration.storeJsonAsJsonb()) {
            logAddConversionDefinition(jsonbOverrides, "jsonbOverrides");
            converterDefinitions.add(converterDefinitionTweaker.tweak(jsonbOverrides));
        }

        // With varchar max support, an enabled Unicode option picks the Unicode variant and
        // anything else picks the plain one. Without it, only an enabled Unicode option adds the
        // no-max Unicode variant, and otherwise no index type override is added.
        if (indexTypeVarcharMaxSupported) {
            ConverterDefinition indexTypeDefinition = useUnicode.isPresent() && useUnicode.get()
                    ? indexTypeMaxVarcharUseUnicodeOverrides : indexTypeMaxVarcharOverrides;

            String indexTypeDefinitionName = useUnicode.isPresent() && useUnicode.get()
                    ? "indexTypeMaxVarcharUseUnicodeOverrides" : "indexTypeMaxVarcharOverrides";

            logAddConversionDefinition(indexTypeDefinition, indexTypeDefinitionName);
            converterDefinitions.add(converterDefinitionTweaker.tweak(indexTypeDefinition));

        } else if (!indexTypeVarcharMaxSupported && useUnicode.isPresent() && useUnicode.get()) {
            logAddConversionDefinition(indexTypeNoMaxVarcharUseUnicodeOverrides, "indexTypeNoMaxVarcharUseUnicodeOverrides");
            converterDefinitions.add(converterDefinitionTweaker.tweak(indexTypeNoMaxVarcharUseUnicodeOverrides));
        }

        // The embedded defaults are always added last, giving them the lowest position in the
        // priority order.
        logAddConversionDefinition(defaultConverterDefinition, "defaultConverterDefinition");
        converterDefinitions.add(converterDefinitionTweaker.tweak(defaultConverterDefinition));

        return converterDefinitions;
    }

    /**
     * Logs only definitions that contribute a map entry or a fallback, so empty beans are skipped
     * silently; the caller adds the definition to the list either way.
     */
    private void logAddConversionDefinition(ConverterDefinition converterDefinition, String name) {
        if (converterDefinition != null && (!converterDefinition.getConversionMap().isEmpty() || !converterDefinition.getFallbacks().isEmpty())) {
            logger.info("Adding conversion definition: {}", name);
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // The definitions are built once and shared by both lists, so each tweaker call happens a
        // single time per definition.
        List<ConverterDefinition> applicableConverterDefinitions = getApplicableConverterDefinitions();
        conversionMaps = initConversionMaps(applicableConverterDefinitions);
        fallbacks = initFallbacks(applicableConverterDefinitions);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // Before afterPropertiesSet both lists are null, which is reported here instead of
        // failing.
        if (conversionMaps == null)
            sb.append("No conversion map available.\n");
        else
            conversionMaps.forEach(conversionMap -> sb.append("Conversion map:\n").append(conversionMap.toString()).append("\n"));

        if (fallbacks == null) {
            sb.append("No fallbacks available.\n");
        } else {
            sb.append("Fallbacks:\n");
            fallbacks.forEach(it -> sb.append(it).append("\n"));
        }
        return sb.toString();
    }
}
