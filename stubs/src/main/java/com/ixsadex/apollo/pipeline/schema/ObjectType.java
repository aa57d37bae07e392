package com.ixsadex.apollo.pipeline.schema;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host platform's config schema: each property with its default value.
 */
public class ObjectType {

    private final Map<String, Object> defaults = new LinkedHashMap<>();

    void add(String name, Object defaultValue) {
        defaults.put(name, defaultValue);
    }

    public Map<String, Object> getDefaults() {
        return defaults;
    }
}
