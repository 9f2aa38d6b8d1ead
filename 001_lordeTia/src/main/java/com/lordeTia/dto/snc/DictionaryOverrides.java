/*
 * List of dictionary overrides read from JSON wrapped under a "result" key; asMap turns it into a
 * name-to-value lookup.
 */
package com.lordeTia.dto.snc;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Map;

@JsonTypeName(value = "result")
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
public class DictionaryOverrides extends ArrayList<DictionaryOverride> {

    public Map<String, String> asMap() {
        Map<String, String> map = Maps.newHashMapWithExpectedSize(size());

        // When a name repeats, the last override's value wins.
        for (var dictionaryOverride : this) {
            map.put(dictionaryOverride.getName(), dictionaryOverride.getValue());
        }

        return map;
    }

}
