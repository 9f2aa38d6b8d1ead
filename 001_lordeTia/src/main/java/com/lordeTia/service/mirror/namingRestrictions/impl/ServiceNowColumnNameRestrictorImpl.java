/*
 * Shortens over-long column names by abbreviating their final segment, then makes the results
 * unique. restrict keeps an optional "dv_" prefix. When the remainder exceeds maxLength, it also
 * keeps everything up to the first underscore and an optional "u_" after it, and abbreviates only
 * what is left through StringRestrictor. The raw results are then passed as pairs to the view
 * conflict resolver, which appends "_" and a number to repeats.
 */
package com.lordeTia.service.mirror.namingRestrictions.impl;

import com.lordeTia.service.mirror.namingRestrictions.ConflictResolver;
import com.lordeTia.service.mirror.namingRestrictions.ServiceNowColumnNameRestrictor;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ServiceNowColumnNameRestrictorImpl implements ServiceNowColumnNameRestrictor {

    /**
     * Matches a name made entirely of letters followed by digits and captures the two runs as
     * separate groups.
     */
    private static final Pattern LETTERS_THEN_NUMBERS = Pattern.compile("([a-zA-Z]+)(\\d+)");

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Value("${serviceNow.view.columnNameMaxLength}")
    private int maxLength;

    @Autowired
    @Qualifier("serviceNowNamesInViewConflictResolver")
    private ConflictResolver conflictResolver;

    private final StringRestrictor stringRestrictor = new StringRestrictor();

    @Override
    public LinkedHashMap<String, String> restrict(List<String> names) {
        if(logger.isDebugEnabled())
            logger.debug("Restricting column names. Using {}.", getClass().getSimpleName());

        LinkedHashMap<String, String> restricted = new LinkedHashMap<>();
        if(names != null) {
            for (String name : names) {
                if(name == null)
                    continue;

                StringBuilder prefix = new StringBuilder();
                String nameWithoutPrefix = stringRestrictor.getWithoutPrefix(name, "dv_");
                prefix.append(stringRestrictor.getPrefix(name, "dv_"));

                // Only the part after "dv_" is measured against the limit; a short name is kept
                // whole, prefix included.
                if(nameWithoutPrefix.length() <= maxLength) {
                    restricted.put(name, name);
                    continue;
                }

                // For example, "dv_abc_u_description" leaves "abc_u_description" at this point.
                // The first underscore moves "abc_" into the prefix and "u_" follows, so
                // "description" becomes "d9n" and the result is "dv_abc_u_d9n".
                int idx = nameWithoutPrefix.indexOf('_');
                prefix.append(stringRestrictor.getPrefix(nameWithoutPrefix, idx));
                nameWithoutPrefix = stringRestrictor.getWithoutPrefix(nameWithoutPrefix, idx);

                prefix.append(stringRestrictor.getPrefix(nameWithoutPrefix, "u_"));
                nameWithoutPrefix = stringRestrictor.getWithoutPrefix(nameWithoutPrefix, "u_");

                String restrictedNameWithoutPrefix;
                if(nameWithoutPrefix.length() > 2) {
                    Matcher matcher = LETTERS_THEN_NUMBERS.matcher(nameWithoutPrefix);
                    if(matcher.matches()) {
                        String letters = matcher.group(1);
                        String numbers = matcher.group(2);
                        // Only the longer run is abbreviated, and a tie abbreviates the digits:
                        // "abcdef12" gives "a4f12" and "field12345" gives "field135".
                        if(letters.length() > numbers.length())
                            restrictedNameWithoutPrefix = stringRestrictor.restrict(letters) + numbers;
                        else
                            restrictedNameWithoutPrefix = letters + stringRestrictor.restrict(numbers);
                    } else {
                        restrictedNameWithoutPrefix = stringRestrictor.restrict(nameWithoutPrefix);
                    }
                } else {
                    restrictedNameWithoutPrefix = nameWithoutPrefix;
                }

                restricted.put(name, prefix + restrictedNameWithoutPrefix);
            }

            // Pairs are rebuilt from the original list, so a repeated source name appears once per
            // occurrence and the resolver sees every repeat.
            NamePairs namePairs = new NamePairs();
            for (String name : names) {
                namePairs.add(new NamePair(name, restricted.get(name)));
            }
            // existingNames is empty, so names are only made unique within this call.
            restricted = new LinkedHashMap<>(conflictResolver.resolveConflictsAsMap(namePairs, new HashSet<>()));
        }

        if(logger.isDebugEnabled()) {
            logger.debug("Resolved conflicts:");
            for (Map.Entry<String, String> e : restricted.entrySet()) {
                logger.debug("{} -> {}", e.getKey(), e.getValue());
            }
        }

        return restricted;
    }

    public static class StringRestrictor {

        /**
         * Keeps the first and last characters and puts the count of characters between them, so
         * "internationalization" becomes "i18n".
         */
        public String restrict(String name) {
            if(name == null)
                return null;
            if(name.length() <= 2)
                return name;
            return name.charAt(0) + Integer.toString(name.substring(1, name.length() - 1).length()) + name.substring(name.length() - 1);
        }

        public String getWithoutPrefix(String str, String prefix) {
            if(str.startsWith(prefix))
                return str.substring(prefix.length());
            else
                return str;
        }

        /**
         * Drops everything up to and including the underscore; a negative index leaves the string
         * unchanged.
         */
        public String getWithoutPrefix(String str, int idxOfUnderscore) {
            if(idxOfUnderscore < 0)
                return str;
            return str.substring(idxOfUnderscore + 1);
        }

        public String getPrefix(String str, String prefix) {
            if(str.startsWith(prefix))
                return prefix;
            else
                return "";
        }

        /**
         * Returns the part up to and including the underscore, or an empty string when the index
         * is negative.
         */
        public String getPrefix(String str, int idxOfUnderscore) {
            if(idxOfUnderscore < 0)
                return "";
            return str.substring(0, idxOfUnderscore+1);
        }
    }
}
