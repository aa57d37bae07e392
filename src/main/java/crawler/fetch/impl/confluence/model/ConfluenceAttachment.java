package crawler.fetch.impl.confluence.model;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * An attachment's metadata; its bytes are downloaded separately and handed in with setBody.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfluenceAttachment extends ConfluenceContent<ConfluenceAttachment> {

    /**
     * Holds fileSize as the attachment listing returns it.
     */
    @JsonProperty
    private JsonNode extensions;
    @JsonProperty("_links")
    private JsonNode links;

    /**
     * Null until setBody is called, and then returned in place of the body.view HTML.
     */
    private byte[] bytes;

    /**
     * Lists the attachments of the content given as id.
     */
    public static ConfluenceRequest<ConfluenceAttachment> attachmentRequest() {
        return ConfluenceRequest.of("/content/{id}/child/attachment", ConfluenceAttachment.class);
    }

    public Long getFileSize() {
        // Null, not 0, when the listing gave no fileSize.
        return extensions == null || !extensions.has("fileSize") ? null : extensions.get("fileSize").asLong();
    }

    /**
     * Relative to the server's base URL, context path included.
     */
    public String getDownloadURL() {
        // Null when _links is absent or has no text value for download.
        return links == null ? null : links.path("download").getTextValue();
    }

    /**
     * Keeps Jackson from using this setter for the JSON "body" property.
     */
    @JsonIgnore
    public void setBody(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    protected byte[] getRawContent() {
        return bytes;
    }
}
