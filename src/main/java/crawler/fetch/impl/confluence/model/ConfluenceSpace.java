/*
 * Binds a space from the REST API. Its overrides make setFields write type_s "space", the space's
 * name as title, and its own key as space_s, as the fetcher tests check.
 */
package crawler.fetch.impl.confluence.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A space; its type is "global" or "personal", while its documents get type_s "space".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfluenceSpace extends ConfluenceContent<ConfluenceSpace> {

    @JsonProperty
    private String key;
    @JsonProperty
    private String name;

    /**
     * An empty spaceKey lists the spaces.
     */
    public static ConfluenceRequest<ConfluenceSpace> spaceRequest() {
        return ConfluenceRequest.of("/space/{spaceKey}", ConfluenceSpace.class);
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public boolean isPersonal() {
        // super.getType() reaches the bound type field, because getType() is overridden to return
        // "space".
        return "personal".equals(super.getType());
    }

    @Override
    public String getType() {
        return "space";
    }

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public ConfluenceSpace getSpace() {
        return this;
    }
}
