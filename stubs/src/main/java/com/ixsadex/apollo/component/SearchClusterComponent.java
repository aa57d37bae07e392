package com.ixsadex.apollo.component;

import com.ixsadex.apollo.solr.client.SolrClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host platform's search cluster: one in-memory client per collection.
 */
public class SearchClusterComponent {

    private final Map<String, SolrClient> clients = new ConcurrentHashMap<>();

    public SolrClient getSolrClientForCollection(String collection) {
        return clients.computeIfAbsent(collection, c -> new SolrClient());
    }
}
