/*
 * Binds a REST content item with Jackson, ignoring unknown fields, and turns it into crawler
 * documents. toContent builds a top-level Content that also carries the modification time and
 * version signature the next crawl compares in isModified. toEmbeddedContent builds a child
 * document without them. setFields writes the fields both share. Both read their bytes from
 * getRawContent, which subclasses may override. The has*Children checks read only the sizes in an
 * expanded children object.
 */
package crawler.fetch.impl.confluence.model;

import crawler.common.Content;
import crawler.common.EmbeddedContent;

import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A page, blog post, comment or attachment as the REST API returns it, with what was expanded.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfluenceContent<T extends ConfluenceContent<T>> {

    @JsonProperty
    private String id;
    @JsonProperty
    private String type;
    @JsonProperty
    private String status;
    @JsonProperty
    private String title;
    @JsonProperty
    private ConfluenceSpace space;
    /**
     * Only history.lastUpdated.when is read, in getLastModified.
     */
    @JsonProperty
    private JsonNode history;
    /**
     * Only version.number is read; it becomes the signature.
     */
    @JsonProperty
    private JsonNode version;
    @JsonProperty
    private JsonNode body;
    @JsonProperty
    private JsonNode ancestors;
    /**
     * Holds per-type counts such as children.page.size, and is present only when the request
     * expanded it.
     */
    @JsonProperty
    private JsonNode children;

    /**
     * Fetches a single item by id; its answer has no "results" array, so it parses to one result.
     */
    public static ConfluenceRequest<ConfluenceContent> contentRequest() {
        return ConfluenceRequest.of("/content/{id}", ConfluenceContent.class);
    }

    public String getID() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public ConfluenceSpace getSpace() {
        return space;
    }

    public boolean isCurrent() {
        // A null or any other status, such as an old version's, counts as not current.
        return "current".equals(status);
    }

    /**
     * Modified unless the previous crawl saw this version: nothing known from it (lastModified 0),
     * an update since, or another version number all count as modified.
     */
    public boolean isModified(long lastModified, String signature) {
        // Example: stored lastModified 1000 and signature "3" against a current time of 1000 and
        // version "3" is unmodified. Stored "1", or a stored time of 999, makes it modified. Two
        // null signatures compare equal.
        return lastModified <= 0 || getLastModified() > lastModified || !Objects.equals(getSignature(), signature);
    }

    public boolean hasChildren() {
        return hasChildren("page");
    }

    public boolean hasAttachments() {
        return hasChildren("attachment");
    }

    public boolean hasComments() {
        return hasChildren("comment");
    }

    private boolean hasChildren(String childType) {
        // path() never returns null, so a missing type or size reads as 0 and gives false;
        // children.page.size 2 gives true.
        return children != null && children.path(childType).path("size").asInt() > 0;
    }

    public Content toContent(String id) {
        // The id parameter is the crawler's document id (e.g. "/DOC/pages/102"), while the id
        // field is Confluence's own ("102").
        Content content = new Content(id, getLastModified(), getRawContent(), null);
        content.setSignature(getSignature());
        setFields(content);
        return content;
    }

    public EmbeddedContent toEmbeddedContent(String id) {
        EmbeddedContent ec = new EmbeddedContent(id, getRawContent());
        setFields(ec);
        return ec;
    }

    private void setFields(EmbeddedContent ec) {
        ec.set("confluenceId_s", id);
        ec.set("type_s", getType());
        // Content without a bound space gets a null space_s.
        ec.set("space_s", getSpace() == null ? null : getSpace().getKey());
        ec.set("title", getTitle());
        // Root first, as Confluence lists them
        List<String> ancestorIds = new ArrayList<>();
        if (ancestors != null) {
            for (JsonNode ancestor : ancestors) {
                ancestorIds.add(ancestor.path("id").asText());
            }
        }
        ec.set("ancestorId_ss", ancestorIds);
        // Example from the tests: page 102 under page 101 gets ["101"] and a count of 1.
        ec.set("ancestorsCount_i", ancestorIds.size());
    }

    /**
     * The body.view HTML, when it was expanded.
     */
    protected byte[] getRawContent() {
        String html = body == null ? null : body.path("view").path("value").getTextValue();
        // getTextValue gives null for a missing or non-text node, so content without body.view
        // yields null bytes rather than an empty array.
        return html == null ? null : html.getBytes(StandardCharsets.UTF_8);
    }

    private long getLastModified() {
        String when = history == null ? null : history.path("lastUpdated").path("when").getTextValue();
        // Parses an ISO-8601 time with an offset to epoch milliseconds. A missing time gives 0,
        // which never exceeds a stored lastModified in isModified.
        return when == null ? 0 : OffsetDateTime.parse(when).toInstant().toEpochMilli();
    }

    private String getSignature() {
        return version == null || !version.has("number") ? null : version.get("number").asText();
    }
}
