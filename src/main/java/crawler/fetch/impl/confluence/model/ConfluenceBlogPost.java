package crawler.fetch.impl.confluence.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * All fields and behaviour come from ConfluenceContent; unknown JSON fields are skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfluenceBlogPost extends ConfluenceContent<ConfluenceBlogPost> {

    /**
     * Lists the blog posts of the space given as spaceKey.
     */
    public static ConfluenceRequest<ConfluenceBlogPost> blogPostRequest() {
        return ConfluenceRequest.of("/space/{spaceKey}/content/blogpost", ConfluenceBlogPost.class);
    }
}
