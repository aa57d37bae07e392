package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.pipeline.schema.ObjectType;

import crawler.fetch.Fetcher;

import java.util.Map;

/**
 * Stand-in for the host platform's connector type: what a connector tells the host about itself.
 */
public abstract class AndaType {

    private final String name;

    // The host shows the category and description in its UI; here only the name is kept.
    protected AndaType(String category, String description, String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract Class<? extends Fetcher> getFetcherClass();

    public abstract String[] getFetcherProperties();

    protected abstract String[] getLimitDocumentsProps();

    public abstract Map<String, Object> getGlobalStaticProperties();

    public abstract ObjectType getSchema();

    protected abstract boolean enableSecurityTrimming();
}
