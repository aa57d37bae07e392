package crawler.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform's crawled document: fields and raw bytes as in
 * {@link EmbeddedContent}, plus the crawl's bookkeeping (last modified time, signature), the links
 * found in it and its embedded documents. A non-null reason marks a document that is not indexed;
 * its links are still followed.
 */
public class Content extends EmbeddedContent {

    private final long lastModified;
    private final String reason;
    private String signature;
    private final List<String> links = new ArrayList<>();
    private List<EmbeddedContent> embeddedContent;

    public Content(String id, long lastModified, byte[] rawContent, String reason) {
        super(id, rawContent);
        this.lastModified = lastModified;
        this.reason = reason;
    }

    public boolean isDiscarded() {
        return reason != null;
    }

    public String getReason() {
        return reason;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void addLink(String link) {
        links.add(link);
    }

    public List<String> getLinks() {
        return links;
    }

    public boolean hasEmbeddedContent() {
        return embeddedContent != null && !embeddedContent.isEmpty();
    }

    public List<EmbeddedContent> getEmbeddedContent() {
        return embeddedContent;
    }

    public void setEmbeddedContent(Iterable<EmbeddedContent> ecs) {
        embeddedContent = new ArrayList<>();
        ecs.forEach(embeddedContent::add);
    }
}
