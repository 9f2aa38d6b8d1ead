/*
 * Answers questions about active Spring profiles by reading only the spring.profiles.active system
 * property. The property is split on commas, each entry is trimmed, and entries are compared
 * against fixed profile groups. Other Spring property sources are not consulted.
 */
package com.lordeTia.context.util;

import com.lordeTia.service.LordeTiaException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Profile {

    public static final List<String> DEV = Arrays.asList("develop", "develop-2");
    public static final List<String> TEST = Collections.singletonList("test");
    public static final List<String> NIGHTLY = Collections.singletonList("nightly");

    public static boolean containsDev(List<String> profiles) {
        return collContainsAtLeastOne(DEV, profiles);
    }

    public static boolean isDevActive() {
        // An unset property splits into one empty string, which matches no profile, so the method
        // returns false.
        String activeProfilesCsv = System.getProperty("spring.profiles.active", "");
        Stream<String> profilesStream = Arrays.stream(activeProfilesCsv.split(","));
        return containsDev(profilesStream.map(String::trim).collect(Collectors.toList()));
    }

    /**
     * Returns the single active dev profile, or empty if none is active. It throws if a dev
     * profile appears twice; for example, "develop, develop-2" and "develop,develop" both throw on
     * the second match.
     */
    public static Optional<String> getActiveDevProfile() {
        String activeDevProfile = null;
        for (String activeProfile : getActiveProfiles()) {
            for (String devProfile : DEV) {
                if (Objects.equals(devProfile, activeProfile)) {
                    if (activeDevProfile != null) {
                        throw new LordeTiaException("Multiple dev profiles are active.");
                    }
                    activeDevProfile = devProfile;
                }
            }
        }
        return Optional.ofNullable(activeDevProfile);
    }

    public static List<String> getActiveProfiles() {
        String activeProfilesCsv = System.getProperty("spring.profiles.active", "");
        Stream<String> profilesStream = Arrays.stream(activeProfilesCsv.split(","));
        return profilesStream.map(String::trim).collect(Collectors.toList());
    }

    /**
     * Returns true at the first value found in coll. An empty values list gives false.
     */
    private static boolean collContainsAtLeastOne(List<String> coll, List<String> values) {
        for (String value : values) {
            if (coll.contains(value)) {
                return true;
            }
        }
        return false;
    }
}
