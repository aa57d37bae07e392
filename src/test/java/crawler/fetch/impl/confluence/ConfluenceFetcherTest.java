package crawler.fetch.impl.confluence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.EmbeddedContent;
import crawler.common.config.CrawlConfigException;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import stubs.ExampleHost;
import stubs.StandInTest;

class ConfluenceFetcherTest extends StandInTest {

    /**
     * Runs one fresh crawl with the given property overrides and an empty previous-crawl map.
     */
    private static Map<String, Content> crawl(String... overrides) throws Exception {
        return new ExampleHost(properties(overrides)).crawl(Collections.emptyMap());
    }

    private static List<String> embeddedIds(Content content) {
        // Returns the ids of the embedded documents in their order.
        return content.getEmbeddedContent().stream().map(EmbeddedContent::getID).collect(Collectors.toList());
    }

    @Test
    void crawlsTheSampleDataAndRecrawlsOnlyWhatChanged() throws Exception {
        ExampleHost host = new ExampleHost(properties());
        Map<String, Content> crawled = host.crawl(Collections.emptyMap());

        // The "__root__" document links each space; the personal space ~alice is absent by
        // default.
        assertEquals(List.of("/DOC", "/ENG"), crawled.get("__root__").getLinks());
        // By default a space gets the reason "Space" instead of being indexed.
        assertEquals("Space", crawled.get("/DOC").getReason());
        // A space lists its pages before its blog posts.
        assertEquals(List.of("/ENG/pages/202", "/ENG/blog-posts/201"), crawled.get("/ENG").getLinks());
        // Page 104 is not current, and indexNonCurrentContent is off, so it gets the reason "Past
        // Version".
        assertEquals("Past Version", crawled.get("/DOC/pages/104").getReason());
        assertFalse(crawled.get("/ENG/blog-posts/201").isDiscarded());

        Content page = crawled.get("/DOC/pages/102");
        assertEquals("102", page.getFirstString("confluenceId_s"));
        assertEquals("page", page.getFirstString("type_s"));
        assertEquals("DOC", page.getFirstString("space_s"));
        assertEquals("Install guide", page.getFirstString("title"));
        // body_t holds the text of the page's rendered HTML.
        assertTrue(page.getFirstString("body_t").contains("Unpack and run the installer."));
        assertEquals(List.of("101"), page.getStrings("ancestorId_ss"));
        assertEquals(List.of(1), page.getField("ancestorsCount_i").getValues());
        // The page links its child page 103.
        assertEquals(List.of("/DOC/pages/103"), page.getLinks());
        // both attachments, downloaded and parsed, then the reply and the comment
        assertEquals(List.of("/DOC/pages/102^/attachments/501", "/DOC/pages/102^/attachments/502",
                "/DOC/pages/102^/comments/602", "/DOC/pages/102^/comments/601"), embeddedIds(page));
        // Entries 0 and 1 are attachments 501 and 502, per the order asserted above, so their
        // body_t comes from the downloaded file.
        assertEquals("Requirements: Java 17 and 2 GB of memory.", page.getEmbeddedContent().get(0).getFirstString("body_t"));
        assertEquals("Does it run offline? Yes.", page.getEmbeddedContent().get(1).getFirstString("body_t"));

        // Passing the first result as the previous crawl makes unchanged pages and posts
        // "Unmodified".
        Map<String, Content> recrawled = host.crawl(crawled);
        assertEquals("Unmodified", recrawled.get("/DOC/pages/102").getReason());
        assertEquals("Unmodified", recrawled.get("/ENG/blog-posts/201").getReason());
    }

    @Test
    void spaceFiltersAndSpaceLinks() throws Exception {
        // With crawlPersonalSpaces on, ~alice is linked after the global spaces.
        assertEquals(List.of("/DOC", "/ENG", "/~alice"),
                crawl("f.crawlPersonalSpaces", "true").get("__root__").getLinks());
        assertEquals(List.of("/ENG"), crawl("f.excludedSpaces", "Documentation").get("__root__").getLinks());
        // The list is split on commas with spaces trimmed; "ENG" matches a key and "Alice Smith"
        // matches a name.
        assertEquals(List.of("/ENG", "/~alice"), crawl("f.crawlPersonalSpaces", "true",
                "f.includedSpaces", "ENG, Alice Smith").get("__root__").getLinks());

        // crawlPages off leaves only the blog post, and crawlBlogPosts off only the page.
        assertEquals(List.of("/ENG/blog-posts/201"), crawl("f.crawlPages", "false").get("/ENG").getLinks());
        assertEquals(List.of("/ENG/pages/202"), crawl("f.crawlBlogPosts", "false").get("/ENG").getLinks());

        Content space = crawl("f.indexSpacesAsDocs", "true").get("/ENG");
        // With indexSpacesAsDocs on, the space is kept as a document and still links its page and
        // blog post.
        assertFalse(space.isDiscarded());
        assertEquals("space", space.getFirstString("type_s"));
        assertEquals("ENG", space.getFirstString("space_s"));
        assertEquals(2, space.getLinks().size());
    }

    @Test
    void attachmentSizeLimitAndEmbeddedJsonComments() throws Exception {
        // A 50-byte limit keeps attachment 501 but drops 502. Embedded JSON turns comments into
        // strings in comments_ss instead of embedded documents.
        Content page = crawl("f.attachmentMaxSizeBytes", "50", "f.commentFormat", "Embedded JSON").get("/DOC/pages/102");

        assertEquals(List.of("/DOC/pages/102^/attachments/501"), embeddedIds(page));
        List<String> comments = page.getStrings("comments_ss");
        assertEquals(2, comments.size());
        // The reply 602 comes first, in the same order as the embedded comment documents.
        assertTrue(comments.get(0).contains("\"confluenceId_s\":[\"602\"]"), comments.get(0));
        assertTrue(comments.get(1).contains("\"_raw_content_\""), comments.get(1));
    }

    @Test
    void pastVersionsAndChangedDocs() throws Exception {
        // With indexNonCurrentContent on, past version 104 is kept.
        ExampleHost host = new ExampleHost(properties("f.indexNonCurrentContent", "true"));
        Map<String, Content> crawled = host.crawl(Collections.emptyMap());
        assertFalse(crawled.get("/DOC/pages/104").isDiscarded());

        Content page = crawled.get("/DOC/pages/102");
        // A stored time 1 ms older with the same signature counts as modified, so the page is
        // fetched again with no reason set.
        Content olderDate = new Content(page.getID(), page.getLastModified() - 1, null, null);
        olderDate.setSignature(page.getSignature());
        Content olderVersion = new Content(page.getID(), page.getLastModified(), null, null);
        // Same time but stored signature "1" also counts as modified.
        olderVersion.setSignature("1");
        assertNull(host.crawl(Map.of(page.getID(), olderDate)).get(page.getID()).getReason());
        assertNull(host.crawl(Map.of(page.getID(), olderVersion)).get(page.getID()).getReason());
    }

    @Test
    void wrongCredentialsOrNoServerFailValidationAndInit() throws Exception {
        // With verify_access on by default, a wrong password fails while the settings are
        // validated.
        assertThrows(CrawlConfigException.class, () -> new ExampleHost(properties("f.confluencePassword", "wrong")));
        int closedPort;
        // Binding port 0 picks a free port, and closing the socket leaves it with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertThrows(CrawlConfigException.class,
                () -> new ExampleHost(properties("f.confluencePort", String.valueOf(closedPort))));

        // With verify_access off, validation is skipped and the bad password fails at init
        // instead.
        ComponentInitException e = assertThrows(ComponentInitException.class, () -> new ExampleHost(
                properties("f.verify_access", "false", "f.confluencePassword", "wrong")));
        // The message names the root URL, with no context and a non-default port, plus the
        // username.
        assertTrue(e.getMessage().contains("'http://localhost:" + server.getPort() + "/rest/api'"), e.getMessage());
        assertTrue(e.getMessage().contains("username=admin"), e.getMessage());
    }
}
