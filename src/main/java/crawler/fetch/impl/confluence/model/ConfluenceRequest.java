/*
 * Builds and sends one REST GET. It fills each {name} placeholder from the path parameters,
 * appends the query parameters, sends the request through the client with the session check on,
 * and binds the answer to the model class. The static request methods of the model classes create
 * requests with of(), which returns an anonymous subclass holding a fixed path and model.
 */
package crawler.fetch.impl.confluence.model;

import crawler.fetch.impl.confluence.ConfluenceClient;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;

/**
 * A GET under the REST root: getAPI() is the path, with a {name} placeholder for each path
 * parameter; the answer is read as getModel().
 */
public abstract class ConfluenceRequest<T> {

    /**
     * Order does not matter here, because each entry replaces only its own placeholder.
     */
    private final Map<String, String> pathParams = new HashMap<>();
    /**
     * Query parameters keep their insertion order; setting a name again keeps only the latest
     * value.
     */
    private final Map<String, String> queryParams = new LinkedHashMap<>();

    public abstract String getAPI();

    public abstract Class<T> getModel();

    public ConfluenceRequest<T> withPathParam(String name, String value) {
        pathParams.put(name, value);
        return this;
    }

    public ConfluenceRequest<T> withQueryParam(String name, String value) {
        queryParams.put(name, value);
        return this;
    }

    public ConfluenceResponse<T> execute(ConfluenceClient client) throws IOException, URISyntaxException {
        String path = getAPI();
        for (Map.Entry<String, String> param : pathParams.entrySet()) {
            path = path.replace("{" + param.getKey() + "}",
                    URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8).replace("+", "%20"));
        }
        // The root URL already holds the context and "/rest/api", so getAPI paths start below it.
        URIBuilder uri = new URIBuilder(client.getRootURL() + path);
        queryParams.forEach(uri::addParameter);
        return ConfluenceResponse.parse(client.doGet(new HttpGet(uri.build()), true), getModel());
    }

    static <M> ConfluenceRequest<M> of(final String api, final Class<M> model) {
        return new ConfluenceRequest<M>() {

            @Override
            public String getAPI() {
                return api;
            }

            @Override
            public Class<M> getModel() {
                return model;
            }
        };
    }
}
