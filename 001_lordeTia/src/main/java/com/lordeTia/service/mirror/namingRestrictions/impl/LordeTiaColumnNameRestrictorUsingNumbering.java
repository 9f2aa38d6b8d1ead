/*
 * Maps each column name to a form a mirror database accepts. Optional accent stripping, sanitizing
 * by that database's sanitizer and truncation to a length limit produce pairs of original and new
 * names, and these pairs may collide. restrict passes the pairs and the names already in use to
 * the injected ConflictResolver, which builds the final map. The deprecated-mapping flag changes
 * the order of the steps and where the length limit comes from.
 */
package com.lordeTia.service.mirror.namingRestrictions.impl;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.mirrordb.MirrorColumnNameSanitizer;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.mirror.namingRestrictions.ConflictResolver;
import com.lordeTia.service.mirror.namingRestrictions.LordeTiaColumnNameRestrictor;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class LordeTiaColumnNameRestrictorUsingNumbering implements LordeTiaColumnNameRestrictor {

    @Value("${serviceNow.column.name.maxLength:30}")
    private int maxColumnNameLength;

    @Value("${mirror.identifiers.stripAccents:true}")
    private boolean stripAccents;

    /**
     * When true, names are truncated before sanitizing, sanitized only if the sanitizer reports a
     * need, and limited by maxColumnNameLength instead of the database's identifier limit.
     */
    @Value("${lordeTia.backwardCompatibility.deprecatedNameMapping.enabled:false}")
    private boolean deprecatedNameMappingEnabled;

    @Autowired
    @Qualifier("conflictResolverStrategy")
    private ConflictResolver conflictResolver;

    @Autowired
    private MirrorDatabases mirrorDatabases;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public Map<String, String> restrict(List<String> namesToRestrict, Set<String> existingNames, Long mirrorDbId) {
        if (logger.isDebugEnabled()) {
            logger.debug("Restricting column names. Using {}.", this.getClass().getSimpleName());
        }

        Map<String, String> result = conflictResolver.resolveConflictsAsMap(restrictWithDuplicationsAsPairs(namesToRestrict, mirrorDbId), existingNames);

        if (logger.isDebugEnabled()) {
            logger.debug("Resolved conflicts:");
            for (Map.Entry<String, String> e : result.entrySet()) {
                logger.debug("{} -> {}", e.getKey(), e.getValue());
            }
        }

        return result;
    }

    /**
     * Builds one pair per non-null name, keyed by the original text. Different originals can end
     * with the same restricted name: under a 30-character limit, two 35-character names that share
     * their first 30 characters both become that 30-character prefix.
     */
    private NamePairs restrictWithDuplicationsAsPairs(List<String> names, Long mirrorDbId) {
        MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(mirrorDbId);

        MirrorColumnNameSanitizer mirrorColumnNameSanitizer = mirrorDatabaseWrapper.mirrorColumnNameSanitizer();

        NamePairs restrictedNames = new NamePairs();
        for (String name : names) {
            if (name == null) {continue;}

            String newName = name;

            // StringUtils.stripAccents removes diacritics, so an accented e becomes a plain e
            // before sanitizing.
            if (stripAccents) {
                newName = StringUtils.stripAccents(newName);
            }

            if (deprecatedNameMappingEnabled) {
                newName = restrictOnlyLength(newName, mirrorDbId);

                // In the legacy path, a name that already passes the sanitizer's check is left
                // exactly as truncated.
                if (mirrorColumnNameSanitizer.sanitizationRequired(newName)) {
                    newName = mirrorColumnNameSanitizer.sanitize(newName);
                } // else skip sanitization
            } else {
                newName = mirrorColumnNameSanitizer.sanitize(newName);
            }

            // This final cut keeps the stored name within the limit whatever the sanitizer
            // returned.
            restrictedNames.add(new NamePair(name, restrictOnlyLength(newName, mirrorDbId)));
        }
        return restrictedNames;
    }

    /**
     * Returns a prefix of at most the limit. With a limit of 10, customer_reference becomes
     * customer_r; a null limit leaves the name unchanged.
     */
    private String restrictOnlyLength(String name, Long mirrorDbId) {
        Integer maxLength = getMaxLength(mirrorDbId);

        if (maxLength == null) {
            return name;
        }

        return name.substring(0, Math.min(name.length(), maxLength));
    }

    /**
     * The legacy flag selects the configured int, which is never null. Otherwise the database
     * limit is returned, and a null there means no truncation.
     */
    private Integer getMaxLength(Long mirrorDbId) {
        if (deprecatedNameMappingEnabled) {
            return maxColumnNameLength;
        }
        return mirrorDatabases.findByMirrorDbId(mirrorDbId).mirrorDbLimits().getMaxIdentifierNameLengthInCharacters();
    }

    @Override
    public boolean supports(Object type) {
        // The instanceof test makes any other object, null included, return false; only TABLE and
        // the attachment types are accepted.
        return  type instanceof SnowEntityDefinitionType &&
                (type == SnowEntityDefinitionType.TABLE || SnowEntityDefinitionType.ANY_ATTACHMENT_TYPE.contains(type));
    }
}
