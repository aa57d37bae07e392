package crawler.fetch.impl.confluence.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The model class given to ConfluenceRequest decides that Jackson builds this type. Parsing adds
 * no fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfluenceComment extends ConfluenceContent<ConfluenceComment> {

    /**
     * Lists the comments on the content given as id; a comment's own id lists its replies.
     */
    public static ConfluenceRequest<ConfluenceComment> commentRequest() {
        // Calling this again with a comment's id lists the replies to that comment.
        return ConfluenceRequest.of("/content/{id}/child/comment", ConfluenceComment.class);
    }
}
