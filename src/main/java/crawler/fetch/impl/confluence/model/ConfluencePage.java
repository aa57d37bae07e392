package crawler.fetch.impl.confluence.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfluencePage extends ConfluenceContent<ConfluencePage> {

    /**
     * Lists the pages of the space given as spaceKey.
     */
    public static ConfluenceRequest<ConfluencePage> pageRequest() {
        return ConfluenceRequest.of("/space/{spaceKey}/content/page", ConfluencePage.class);
    }
}
