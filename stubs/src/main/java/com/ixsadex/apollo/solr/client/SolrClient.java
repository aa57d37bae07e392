package com.ixsadex.apollo.solr.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host platform's client of one collection: its documents, kept in memory by id.
 */
public class SolrClient {

    final Map<String, Map<String, Object>> docs = new ConcurrentHashMap<>();

    public void add(String id, Map<String, Object> doc) {
        docs.put(id, doc);
    }

    public SearchAPI getSearchAPI() {
        return new SearchAPI(this);
    }
}
