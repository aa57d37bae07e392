package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.pipeline.schema.ObjectType;

import crawler.fetch.Fetcher;

import java.util.Map;

/**
 * Stand-in for the host platform's connector type: what a connector tells the host about itself.
 */
public abstract class AndaType {

    private final String category;
    private final String description;
    private final String name;

    protected AndaType(String category, String description, String name) {
        this.category = category;
        this.description = description;
        this.name = name;
    }

    @Override
    public String toString() {
        return name + " (" + category + ": " + description + ")";
    }

    public abstract Class<? extends Fetcher> getFetcherClass();

    public abstract String[] getFetcherProperties();

    protected abstract String[] getLimitDocumentsProps();

    public abstract Map<String, Object> getGlobalStaticProperties();

    public abstract ObjectType getSchema();

    protected abstract boolean enableSecurityTrimming();
}
