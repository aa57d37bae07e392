package com.ixsadex.connectors.models;

import java.util.Map;

/**
 * Stand-in for the host platform's data source: an id, the collection it feeds and its properties
 * as strings (fetcher properties under "f.").
 */
public class DataSource {

    private final String id;
    private final String collection;
    private final Map<String, String> properties;

    public DataSource(String id, String collection, Map<String, String> properties) {
        this.id = id;
        this.collection = collection;
        this.properties = properties;
    }

    public String getId() {
        return id;
    }

    public String getCollection() {
        return collection;
    }

    public String getString(String key) {
        return properties.get(key);
    }

    public int getInt(String key) {
        return Integer.parseInt(properties.get(key).trim());
    }

    public long getLong(String key) {
        return Long.parseLong(properties.get(key).trim());
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(properties.get(key));
    }
}
