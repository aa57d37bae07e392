/*
 * Unlike Solr, start is ignored and a request without rows gets every document, not Solr's default
 * ten.
 */
package com.ixsadex.apollo.solr.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host platform's search API over an in-memory collection. It answers match-all
 * queries with the sort, fl and rows parameters; any other query is refused.
 */
public class SearchAPI {

    private final SolrClient client;

    SearchAPI(SolrClient client) {
        this.client = client;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public SearchResponse doSearch(SearchRequest request) {
        if (!"*:*".equals(request.query)) {
            throw new UnsupportedOperationException("Only *:* is served, not " + request.query);
        }
        List<Map<String, Object>> docs = new ArrayList<>(client.docs.values());
        String sort = request.additionalParams.get("sort");
        if (sort != null) {
            // Only one sort clause is read, its field and direction split at a space, where Solr
            // takes a comma-separated list.
            String[] fieldAndOrder = sort.split(" ");
            Comparator<Map<String, Object>> order = Comparator.comparing(
                    doc -> (Comparable) doc.get(fieldAndOrder[0]), Comparator.nullsFirst(Comparator.naturalOrder()));
            docs.sort("desc".equals(fieldAndOrder[1]) ? order.reversed() : order);
        }
        SearchResponse response = new SearchResponse();
        response.response.numFound = docs.size();
        String rows = request.additionalParams.get("rows");
        String fl = request.additionalParams.get("fl");
        for (Map<String, Object> doc : docs.subList(0, rows == null ? docs.size() : Math.min(docs.size(), Integer.parseInt(rows)))) {
            Map<String, Object> fields = new LinkedHashMap<>(doc);
            if (fl != null) {
                fields.keySet().retainAll(List.of(fl.split(",")));
            }
            response.response.docs.add(fields);
        }
        return response;
    }

    public static class SearchRequest {

        public final String collection;
        public final String query;
        public final String handler;
        public final Params additionalParams = new Params();

        public SearchRequest(String collection, String query, String handler) {
            this.collection = collection;
            this.query = query;
            this.handler = handler;
        }
    }

    public static class Params extends LinkedHashMap<String, String> {

        public void add(String name, String value) {
            put(name, value);
        }
    }

    public static class SearchResponse {

        public final Result response = new Result();
    }

    public static class Result {

        public long numFound;
        public List<Object> docs = new ArrayList<>();
    }
}
