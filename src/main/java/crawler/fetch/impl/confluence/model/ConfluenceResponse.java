/*
 * Turns a REST answer's bytes into a list of model objects, whether the answer is a paged listing
 * or a single item.
 */
package crawler.fetch.impl.confluence.model;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class ConfluenceResponse<T> {

    /**
     * One mapper is shared by all parses.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final List<T> results;

    private ConfluenceResponse(List<T> results) {
        this.results = results;
    }

    /**
     * A list answer gives its "results" array; a single answer is the one result.
     */
    static <T> ConfluenceResponse<T> parse(byte[] json, Class<T> model) throws IOException {
        JsonNode root = MAPPER.readTree(new String(json, "UTF-8"));
        List<T> results = new ArrayList<>();
        // Example: {"results":[a,b]} gives two items, {"results":[]} gives an empty list, and
        // {"id":"101"} gives one item.
        for (JsonNode node : root.has("results") ? root.get("results") : List.of(root)) {
            results.add(MAPPER.readValue(node, model));
        }
        return new ConfluenceResponse<>(results);
    }

    public List<T> getResults() {
        return results;
    }
}
