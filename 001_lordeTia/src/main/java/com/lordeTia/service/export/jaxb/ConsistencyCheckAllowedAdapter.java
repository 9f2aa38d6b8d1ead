package com.lordeTia.service.export.jaxb;

import com.lordeTia.domain.synchronization.Option;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * An exported xml file may contain property `consistencyCheckAllowed` with boolean values true/false,
 * which cannot be parsed into Option enumeration directly.
 *
 * The value is therefore mapped as follows:
 *  - if the value is boolean true ("1", empty or missing), then Option.SYSTEM is used.
 *  - if the value is boolean false ("0"), then Option.DISABLED is used.
 *  - if the value is one on all possible Option enum values, just parse the value into Option.parse(value).
 *  - in any other case set the ConsistencyCheck option as Option.SYSTEM .
 */
public class ConsistencyCheckAllowedAdapter extends XmlAdapter<String, Option> {

    /**
     * Built once from Option.getName and lowercased, so the membership check below ignores case.
     */
    private static final Set<String> ALL_LOWERCASE_OPTION_NAMES = Arrays.stream(Option.values()).map(Option::getName).map(String::toLowerCase).collect(Collectors.toSet());

    @Override
    public Option unmarshal(String input) throws Exception {
        // Null and empty are handled here, so the toLowerCase call below never receives null.
        if (Boolean.TRUE.toString().equalsIgnoreCase(input) || "1".equals(input) || input == null || "".equals(input)) {
            return Option.SYSTEM;

        } else if (Boolean.FALSE.toString().equalsIgnoreCase(input) || "0".equals(input)) {
            return Option.DISABLED;

        } else if(ALL_LOWERCASE_OPTION_NAMES.contains(input.toLowerCase())) {
            // Reached only when the lowercased input equals a lowercased option name. The input is
            // still passed in its original case.
            return Option.parse(input);

        } else {// assume Option.SYSTEM in any other case.
            // Unknown text is not an error. It yields SYSTEM, the same result as a missing value.
            return Option.SYSTEM;
        }
    }


    @Override
    public String marshal(Option option) throws Exception {
        // Null is written as SYSTEM, matching how a missing value is read.
        if (option == null) {
            return Option.SYSTEM.name();
        }
        return option.name();
    }

}
