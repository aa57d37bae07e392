/*
 * Turns crawl IDs into Content by calling the Confluence REST API, so the crawl descends from a
 * root ID to spaces, to pages and blog posts, and on to child pages. fetch on the root lists the
 * spaces that pass the filters as links. A space ID yields links to its pages and blog posts. A
 * page or blog post ID is read twice, first with light expansions to decide whether to skip it and
 * then with full ones, and gains child links, attachments and comments as embedded content.
 * Permission fields are added last. init must run first; it builds the logged-in client, the JSON
 * mapper, the optional parser and the permissions handler that every later call shares.
 */
package crawler.fetch.impl.confluence;

import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;
import com.ixsadex.apollo.pipeline.parse.impl.DefaultParserContext;
import com.ixsadex.connectors.anda.type.AuthenticationType;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.EmbeddedContent;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.fetch.Fetcher;
import crawler.fetch.impl.confluence.model.ConfluenceAttachment;
import crawler.fetch.impl.confluence.model.ConfluenceBlogPost;
import crawler.fetch.impl.confluence.model.ConfluenceComment;
import crawler.fetch.impl.confluence.model.ConfluenceContent;
import crawler.fetch.impl.confluence.model.ConfluencePage;
import crawler.fetch.impl.confluence.model.ConfluenceRequest;
import crawler.fetch.impl.confluence.model.ConfluenceResponse;
import crawler.fetch.impl.confluence.model.ConfluenceSpace;
import crawler.fetch.impl.confluence.model.acl.PermissionsSet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.client.methods.HttpGet;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Confluence Fetcher implementation. This generates IDs as follows:
 * <p>
 * <code>/{space.key}</code> - for Spaces<br/>
 * <code>/{space.key}/pages/{page.id}</code> - for Pages<br/>
 * <code>/{space.key}/blog-posts/{page.id}</code> - for Blog Posts<br/>
 *
 * <p> In addition, the fetcher uses the following to delineate comments ...
 * <p><code>/{space.key}/pages/{page.id}^/comments/{comment.id}</code>
 *
 * <p> ... and attachments ...
 * <p><code>/{space.key}/pages/{page.id}^/attachments/{attachment.id}</code>
 *
 * <p> <b>NOTE:</b> the Fetcher avoids following links directly. Instead, it builds the IDs
 * from REST output. Any recursion is imposed using the above IDs.
 *
 */
public class ConfluenceFetcher implements Fetcher {

    private static final Logger LOG = LoggerFactory.getLogger(ConfluenceFetcher.class);

    // Root ID; fetching it yields links to all spaces to be crawled
    public static final String START_LINK = "__root__";

    /**
     * Each FORMAT builds an ID and the matching PATTERN parses it back in makeRequest, e.g. key
     * "DOC" gives "/DOC", whose group 1 is "DOC"; "/DOC/pages/1" does not match here because the
     * key part may not hold a slash.
     */
    public static final String SPACE_FORMAT = "/%s";
    public static final String SPACE_PATTERN = "/([^/]+)$";

    public static final String PAGE_FORMAT = "/%s/pages/%s";
    /**
     * Page and blog post IDs must be all digits: "/DOC/pages/123" gives group 1 "DOC" and group 2
     * "123". IDs with a "^" suffix match none of the three patterns.
     */
    public static final String PAGE_PATTERN = "/([^/]+)/pages/([0-9]+)$";

    public static final String BLOG_POST_FORMAT = "/%s/blog-posts/%s";
    public static final String BLOG_POST_PATTERN = "/([^/]+)/blog-posts/([0-9]+)$";

    /**
     * A Matcher keeps state between calls, so each thread gets its own one, reused and reset to
     * the ID on every makeRequest call.
     */
    private static final ThreadLocal<Matcher>
        PAGE_MATCHER = setupMatcher(PAGE_PATTERN),
        SPACE_MATCHER = setupMatcher(SPACE_PATTERN),
        BLOG_POST_MATCHER = setupMatcher(BLOG_POST_PATTERN);

    /**
     * EXPAND_LINK only adds the space, which link building needs for its key. EXPAND_METADATA is
     * enough for the current and modified checks and for attachments. EXPAND_CONTENT also brings
     * the body, children and ancestors for the full fetch and for comments.
     */
    private static final String
            EXPAND_LINK = "space",
            EXPAND_METADATA = "space,metadata,history,history.lastUpdated",
            EXPAND_CONTENT = "space,metadata,history,history.lastUpdated,children,body.view,ancestors";

    /**
     * Matched against both space key and space name in fetchRoot; an empty set turns that filter
     * off.
     */
    private Set<String> excludedSpaces, includedSpaces;
    private boolean crawlPersonalSpaces;
    private boolean indexSpacesAsDocs, crawlPages, crawlBlogPosts;
    private boolean crawlAttachments;
    private boolean crawlComments;
    private String commentFormat;
    private boolean indexNonCurrentContent;
    private boolean indexGroupPermissions;
    private boolean indexUserPermissions;
    /**
     * Held as text because it is only ever sent as the "limit" query parameter.
     */
    private String chunkSize;
    private boolean diagnosticMode;
    /**
     * Zero or a negative value turns the size limit off, since fetchAttachments checks it only
     * when above 0.
     */
    private int attachmentMaxSize;

    private ConfluenceClient client;

    // Convert values[] to JSON
    private ObjectMapper mapper;

    /**
     * Stays null unless user or group permissions are indexed; fetchPermissions checks for that.
     */
    private ConfluencePermissionsHandler permissionsHandler;

    /**
     * Null when the config has no splitter, in which case parseContent and parseEmbeddedContent
     * return without touching the raw content.
     */
    private ParsingComponent parser;

    /**
     * The client is built first because setupClient logs in and throws ComponentInitException on
     * failure, and the permissions handler made at the end needs that client.
     */
    @Override
    public void init(CrawlConfig.View config) throws ComponentInitException {

        // Client
        client = setupClient(config);

        // Config
        String[] excSpaces = config.getStringArray("excludedSpaces");
        // A missing array gives an empty set, which fetchRoot reads as no filter rather than as
        // excluding everything.
        excludedSpaces = null == excSpaces
                ? Collections.emptySet() : new HashSet<>(Arrays.asList(excSpaces));

        String[] incSpaces = config.getStringArray("includedSpaces");
        includedSpaces = null == incSpaces
                ? Collections.emptySet() : new HashSet<>(Arrays.asList(incSpaces));

        // Crawl config
        crawlPersonalSpaces = config.getBoolean("crawlPersonalSpaces");
        indexSpacesAsDocs = config.getBoolean("indexSpacesAsDocs");
        crawlPages = config.getBoolean("crawlPages");
        crawlBlogPosts = config.getBoolean("crawlBlogPosts");
        crawlAttachments = config.getBoolean("crawlAttachments");
        crawlComments = config.getBoolean("crawlComments");
        commentFormat = config.getString("commentFormat");

        // Field config
        indexNonCurrentContent = config.getBoolean("indexNonCurrentContent");
        indexGroupPermissions  = config.getBoolean("indexGroupPermissions");
        indexUserPermissions   = config.getBoolean("indexUserPermissions");
        chunkSize = Integer.toString(config.getGlobalInteger("chunkSize"));
        diagnosticMode = config.getGlobalBoolean("diagnosticMode");
        // Defaults to 0, meaning no size limit.
        attachmentMaxSize = config.getInteger("attachmentMaxSizeBytes", 0);

        mapper = new ObjectMapper();

        if (config.getSplitter() != null) {
            parser = config.getSplitter().getParser();
        }

        // Permissions
        if (indexGroupPermissions || indexUserPermissions) {
            permissionsHandler = new ConfluencePermissionsHandler(client, indexUserPermissions, indexGroupPermissions, config.getLong("timeout"));
        }
    }

    /**
     * Returns a short labelled Content with no body for past versions and unmodified items.
     * Otherwise it returns the full content, or for spaces the space content with its page links.
     * checkResults makes an empty API answer throw instead of returning.
     */
    @Override
    public Content fetch(String id, long lastModified, String signature) throws Exception {

        // Root
        if (id.equals(START_LINK)) {
            return fetchRoot();
        }

        // The cheap metadata request comes first so that skipped items never cost the larger
        // EXPAND_CONTENT request.
        ConfluenceRequest<?> req = makeRequest(id, EXPAND_METADATA);
        ConfluenceResponse<?> resp = req.execute(client);
        checkResults(resp);

        // Only the first result is used; checkResults has already ensured it exists.
        ConfluenceContent<?> cc = (ConfluenceContent<?>) resp.getResults().get(0);

        // Don't fetch older versions of content?
        if (!cc.isCurrent() && !indexNonCurrentContent) {
            return new Content(id, lastModified, null, "Past Version");
        }

        // Compares against the lastModified and signature handed in from the previous crawl, so
        // unchanged items return before any further request.
        if (!cc.isModified(lastModified, signature)) {
            return new Content(id, lastModified, null, "Unmodified");
        }

        // Initial content
        Content content = cc.toContent(id);

        // Spaces have no body and get no second request; their output is the list of page and blog
        // post links.
        if (cc instanceof ConfluenceSpace) {

            // If we're not indexing spaces as docs, shortcut
            if (!indexSpacesAsDocs) {
                // The replacement still receives the space's links below, so the crawl goes on
                // into the space even when the space itself is not indexed.
                content = new Content(id, lastModified, null, "Space");
            }

            // No body, so provide links
            fetchSpaceLinks(content, (ConfluenceSpace) cc);

        } else {

            // Need to retrieve children, attachments, comments, etc.
            req = makeRequest(id, EXPAND_CONTENT);
            // The full expansion replaces both cc and content, so the Content built from the
            // metadata request is thrown away.
            resp = req.execute(client);
            checkResults(resp);

            cc = (ConfluenceContent<?>) resp.getResults().get(0);

            content = cc.toContent(id);

            // Retrieve children pages
            if (crawlPages && cc.hasChildren()) {
                // Each of these three steps is best effort: an exception is logged and the content
                // is still returned. Attachments are saved before comments, so with "Separate doc"
                // comments follow attachments in the embedded list.
                try {
                    fetchPageLinks(content, cc);
                } catch (Exception e) {
                    // (best-effort - just log any errors)
                    LOG.warn("Failed to fetch child pages for '{}'", id, e);
                }
            }

            // Retrieve attachments
            if (crawlAttachments && cc.hasAttachments()) {
                try {
                    fetchAttachments(content, cc);
                } catch (Exception e) {
                    // (best-effort - just log any errors)
                    LOG.warn("Failed to fetch attachments for '{}'", id, e);
                }
            }

            // Retrieve comments
            if (crawlComments && cc.hasComments()) {
                try {
                    fetchComments(content, cc);
                } catch (Exception e) {
                    // (best-effort - just log any errors)
                    LOG.warn("Failed to fetch comments for '{}'", id, e);
                }
            }
        }

        // User permissions
        if (indexGroupPermissions || indexUserPermissions) {
            // Spaces, pages and blog posts all pass through here. Throwable is caught because
            // fetchPermissions declares it, and it is rethrown so the caller sees a failed fetch.
            try {
                fetchPermissions(content);
            } catch (Throwable e) {
                // (content must not be returned without its permissions)
                LOG.error("Failed to fetch permissions for '{}", id, e);
                throw new IllegalStateException("Failed to fetch permissions for '" + id + "'", e);
            }
        }

        return content;
    }

    /**
     * Does nothing for discarded content or when no handler exists. Each PermissionsSet at index i
     * gives one users field and one groups field named from the templates with i. With two sets,
     * the fields are formatted with 0 and with 1. The same values are copied onto every embedded
     * item, so attachments and comments carry their parent's access lists.
     */
    private void fetchPermissions(Content content) throws Throwable {

        if (!content.isDiscarded() && permissionsHandler != null) {

            LOG.info("Fetching permissions for '{}'", content.getID());

            List<PermissionsSet> permissions = permissionsHandler.getPermittedUsers(content);

            for (int i = 0; i < permissions.size(); i++) {
                content.set(String.format(ConfluencePermissionsHandler.ACL_USERS_FIELD_TEMPLATE, i), permissions.get(i).getPermittedUsers());
                content.set(String.format(ConfluencePermissionsHandler.ACL_GROUPS_FIELD_TEMPLATE, i), permissions.get(i).getPermittedGroups());
                // The embedded items are copied into a new list and set back once for each
                // permissions set; the items themselves are the same objects, now with the ACL
                // fields set.
                if (content.getEmbeddedContent() != null) {
                    List<EmbeddedContent> embeddedContent = new ArrayList<>();
                    for (EmbeddedContent ec : content.getEmbeddedContent()) {
                        ec.set(String.format(ConfluencePermissionsHandler.ACL_USERS_FIELD_TEMPLATE, i), permissions.get(i).getPermittedUsers());
                        ec.set(String.format(ConfluencePermissionsHandler.ACL_GROUPS_FIELD_TEMPLATE, i), permissions.get(i).getPermittedGroups());
                        embeddedContent.add(ec);
                    }
                    content.setEmbeddedContent(embeddedContent);
                }
            }
        }
    }

    @Override
    public void validateConfig(CrawlConfig.View testConfig) throws CrawlConfigException {
        // Only when verify_access is set: building the client logs in, and the client is shut down
        // at once, so a bad host or bad credentials fail validation.
        boolean verifyAccess = testConfig.getBoolean("verify_access");
        if (verifyAccess) {

            try {
                ConfluenceFetcher.setupClient(testConfig).shutdown();

            } catch (Exception e) {
                throw new CrawlConfigException("verify_access",
                    "Failed to connect or login to Confluence; disable 'verify_access' to skip connectivity check", e);
            }
        }
    }

    @Override
    public void shutdown() {
        // The client is null if init never ran or failed before setupClient returned.
        if (null != client) {
            client.shutdown();
        }
    }

    /**
     * An empty spaceKey path parameter asks for the space listing, up to chunkSize entries in this
     * one request.
     */
    private Content fetchRoot() throws Exception {

        ConfluenceResponse<ConfluenceSpace> resp = ConfluenceSpace.spaceRequest()
                .withPathParam("spaceKey", "")
                .withQueryParam("limit", chunkSize)
                .execute(client);

        // The root gets the current time as its modified time, since it has no Confluence
        // timestamp of its own.
        Content content = new Content(START_LINK, System.currentTimeMillis(), null, "Root");
        List<ConfluenceSpace> spaces = resp.getResults();
        // Three filters run in order: personal spaces, then excluded, then included. Exclusion
        // wins, e.g. "DOC" in both sets is skipped at the excluded check. A non-empty include set
        // keeps only spaces whose key or name is in it; the rest become "/KEY" links back into
        // fetch.
        for (ConfluenceSpace space : spaces) {

            // Personal space?
            if (!crawlPersonalSpaces && space.isPersonal()) {
                // Skip!
                if (diagnosticMode) {
                    LOG.info("Skipping personal space: '{}'", space.getKey());
                }
                continue;
            }

            // Excluded space?
            if (!excludedSpaces.isEmpty()
                    && (excludedSpaces.contains(space.getKey()) || excludedSpaces.contains(space.getName()))) {
                // Skip!
                if (diagnosticMode) {
                    LOG.info("Skipping excluded space: '{}'", space.getKey());
                }
                continue;
            }

            // Any included spaces specified?
            if (!includedSpaces.isEmpty()
                    && (!includedSpaces.contains(space.getKey()) && !includedSpaces.contains(space.getName()))) {
                // Don't want it!
                if (diagnosticMode) {
                    LOG.info("Skipping non-included space: '{}'", space.getKey());
                }
                continue;
            }

            // Fire it up!
            content.addLink(String.format(SPACE_FORMAT, space.getKey()));
        }

        return content;
    }

    /**
     * Only lists IDs, with no bodies. Each listed page or blog post becomes a link that a later
     * fetch call reads in full.
     */
    private void fetchSpaceLinks(Content content, ConfluenceSpace space) throws Exception {

        // Retrieve all pages for this space
        if (crawlPages) {
            // An empty "id" path parameter makes the page request list the pages of the space
            // instead of reading one page.
            ConfluenceResponse<ConfluencePage> resp = ConfluencePage.pageRequest()
                    .withPathParam("spaceKey", space.getKey())
                    .withPathParam("id", "")
                    .withQueryParam("limit", chunkSize)
                    // So we can get the "space"
                    .withQueryParam("expand", EXPAND_LINK)
                    .execute(client);

            // Add links
            for (ConfluencePage page : resp.getResults()) {
                // The key is read from the returned item's own space, which is why EXPAND_LINK is
                // requested.
                content.addLink(String.format(PAGE_FORMAT, page.getSpace().getKey(), page.getID()));
            }

            // TODO handle pagination
        }

        // Retrieve all blog posts for this space
        if (crawlBlogPosts) {
            ConfluenceResponse<ConfluenceBlogPost> resp = ConfluenceBlogPost.blogPostRequest()
                    .withPathParam("spaceKey", space.getKey())
                    .withPathParam("id", "")
                    .withQueryParam("limit", chunkSize)
                    // So we can get the "space"
                    .withQueryParam("expand", EXPAND_LINK)
                    .execute(client);

            // Add links
            for (ConfluenceBlogPost post : resp.getResults()) {
                content.addLink(String.format(BLOG_POST_FORMAT, post.getSpace().getKey(), post.getID()));
            }

            // TODO handle pagination
        }
    }

    /**
     * Uses the child-page API of the parent's numeric ID. Every child is linked with PAGE_FORMAT,
     * even when the parent is a blog post.
     */
    private void fetchPageLinks(Content content, ConfluenceContent<?> cc) throws Exception {

        // NOTE: not using ConfluencePage.pageRequest(); child pages are requested by
        // the parent's content ID and read as generic content
        ConfluenceResponse<ConfluenceContent> resp = new ConfluenceRequest<ConfluenceContent>() {

            @Override
            public String getAPI() {
                return "/content/{id}/child/page";
            }

            @Override
            public Class<ConfluenceContent> getModel() {
                return ConfluenceContent.class;
            }
        }.withPathParam("id", cc.getID())
                .withQueryParam("limit", chunkSize)
                // So we can get the "space"
                .withQueryParam("expand", EXPAND_LINK)
                .execute(client);

        // Save links
        for (ConfluenceContent child : resp.getResults()) {
            // The child's space comes from EXPAND_LINK; a child returned without a space would
            // fail here and be caught by fetch's best-effort handler.
            content.addLink(String.format(PAGE_FORMAT, child.getSpace().getKey(), child.getID()));
        }

        // TODO handle pagination
    }

    /**
     * Skips attachments over the limit only when their size is known. With a limit of 1000 and a
     * size of 2048 the attachment is skipped; with a limit of 0 nothing is skipped. Each remaining
     * attachment is downloaded, parsed, and appended to the content's embedded list.
     */
    private void fetchAttachments(Content content, ConfluenceContent<?> cc) throws Exception {

        ConfluenceResponse<ConfluenceAttachment> resp = ConfluenceAttachment.attachmentRequest()
                .withPathParam("spaceKey", cc.getSpace().getKey())
                .withPathParam("id", cc.getID())
                .withQueryParam("limit", chunkSize)
                .withQueryParam("expand", EXPAND_METADATA)
                .execute(client);

        // Save as embedded content
        List<ConfluenceAttachment> results = resp.getResults();
        if (!results.isEmpty()) {
            List<EmbeddedContent> ecs = new ArrayList<>(results.size());
            for (ConfluenceAttachment att : results) {

                String attID = att.getID();
                if (null != att.getFileSize() && this.attachmentMaxSize > 0 && att.getFileSize() > this.attachmentMaxSize) {
                    LOG.info("Skipped attachment '{}' ({}). It is too large: {} bytes. Max allowed attachment size is {} bytes",
                            attID, att.getDownloadURL(), att.getFileSize(),
                            attachmentMaxSize);
                    continue;
                }

                if (null != att.getDownloadURL()) {
                    // Download URLs are relative to the site, while the client root URL ends in
                    // the REST path, so the first "/rest/api" is cut before joining. The call's
                    // second argument is passed as true.
                    att.setBody(client.doGet(new HttpGet(client.getRootURL().replaceFirst(Pattern.quote("/rest/api"), "") + att.getDownloadURL()), true));
                }

                // Gives the "<parent ID>^/attachments/<attachment ID>" form described in the class
                // comment.
                EmbeddedContent ec = att.toEmbeddedContent(content.getID() + "^" + "/attachments/" + attID);
                parseEmbeddedContent(ec);
                ecs.add(ec);
            }
            saveECS(content, ecs);
        }

        // Remember that this content has an attachment
        // TODO make this field configurable
        content.set("hasAttachments_b", !results.isEmpty());
        
        // A successful parse clears the raw content, so the later parseContent call in
        // fetchComments returns early unless this parse failed.
        parseContent(content);
    }

    /**
     * Recursive: each comment is passed back in as cc, so replies and their replies are fetched
     * into the same parent content. Recursion stops at comments with no child comments. Replies
     * are saved inside the loop before this level's list, and hasComments_b is set at every level.
     * The outermost call sets it last, so its final value reflects the top-level comments only.
     */
    private void fetchComments(Content content, ConfluenceContent<?> cc) throws Exception {

        // EXPAND_CONTENT is needed because the recursive call reads each comment's space key and
        // children.
        ConfluenceResponse<ConfluenceComment> resp = ConfluenceComment.commentRequest()
                .withPathParam("spaceKey", cc.getSpace().getKey())
                .withPathParam("id", cc.getID())
                .withQueryParam("limit", chunkSize)
                .withQueryParam("expand", EXPAND_CONTENT)
                .execute(client);

        // Save as embedded content
        List<ConfluenceComment> results = resp.getResults();
        if (!results.isEmpty()) {
            List<EmbeddedContent> ecs = new ArrayList<>(results.size());
            for (ConfluenceComment cmt : results) {
                // Comment IDs follow the "<parent ID>^/comments/<comment ID>" form, with the
                // top-level content's ID as prefix even for nested replies.
                ecs.add(cmt.toEmbeddedContent(content.getID() + "^" + "/comments/" + cmt.getID()));

                // Now go grab the comments for this comment as well
                fetchComments(content, cmt);
            }

            // Save comments in the requested format
            switch (commentFormat) {
                // Any other commentFormat value saves no comments, though hasComments_b is still
                // set below.
                case "Separate doc":
                    saveECS(content, ecs);
                    break;

                case "Embedded JSON":
                    saveJSON(content, ecs, mapper, "comments_ss");
                    break;
            }
        }


        // Remember that this content has a comment
        // TODO make this field configurable
        content.set("hasComments_b", !results.isEmpty());

        parseContent(content);
    }

    /**
     * Appends the new items after the content's existing embedded items in a new list. When there
     * are none yet, the given iterable is set as it is.
     */
    private static void saveECS(Content c, Iterable<EmbeddedContent> ecs) {

        // Save as embedded content
        if (c.hasEmbeddedContent()) {
            List<EmbeddedContent> all = new ArrayList<>();
            for (EmbeddedContent ec : c.getEmbeddedContent()) {
                all.add(ec);
            }

            for (EmbeddedContent ec : ecs) {
                all.add(ec);
            }
            ecs = all;
        }

        c.setEmbeddedContent(ecs);
    }

    /**
     * Each embedded item becomes one JSON object of field name to values, plus its raw bytes in
     * Base64 under "_raw_content_" when present. An item with field "title" and no raw content
     * becomes a one-key object.
     */
    private static void saveJSON(Content c,
                                 List<EmbeddedContent> ecs,
                                 ObjectMapper mapper,
                                 String field) throws IOException {

        List<String> json = new ArrayList<>(ecs.size());
        for (EmbeddedContent ec : ecs) {

            Map<String, Object> ecMap = new HashMap<>();
            if (ec.hasRawContent()) {
                ecMap.put("_raw_content_", Base64.encodeBase64String(ec.getRawContent()));
            }
            for (String f : ec.getFieldNames()) {
                ecMap.put(f, ec.getField(f).getValues());
            }

            json.add(mapper.writeValueAsString(ecMap));
        }
        // No field is written for an empty list, so an existing value is left as it was. Replies
        // are saved first, by the nested call, and are kept before this level's comments.
        if (!json.isEmpty()) {
            if (c.getStrings(field) != null) {
                json.addAll(0, c.getStrings(field));
            }
            c.setStrings(field, json);
        }
    }

    /**
     * Returns at once without a parser or raw content. On success, parsed fields are copied under
     * their own names and parser metadata is copied under the "_lw_parser_" prefix. The raw
     * content is then dropped; the error callback only logs, so after a failed parse the raw
     * content stays on the content.
     */
    private void parseContent(Content content) throws IOException{
        if ((this.parser == null) || !(content.hasRawContent())){
          return;
        }
        DefaultParserContext parserContext = new DefaultParserContext();
        // Use ID to detect file type
        parserContext.setInitialResourceName(content.getID());
        try (InputStream is = new ByteArrayInputStream(content.getRawContent())){
            // The ID is the only resource name given, so type detection works from the ID text.
            this.parser.parse(is, parserContext, (doc, ctx)->{
                LOG.debug("Applying Parser 'content' fields to document");
                for (String name : doc.getFieldNames()) {
                    content.set(name, doc.getFieldValues(name));
                }

                LOG.debug("Applying Parser 'metadata' fields to document");
                for (String name : ctx.keySet()) {
                    LOG.debug("Setting parsed metadata {} to document", name);
                    content.set("_lw_parser_"+name, ctx.get(name));
                }
                content.nullifyRawContent();
              }, (e,ctx)->{
                LOG.error("Error while parsing", e);
              }, false);
        }
    }

    /**
     * Same steps as parseContent, applied to one attachment; its fields land on the embedded item,
     * not on the parent.
     */
    private void parseEmbeddedContent(EmbeddedContent ec) throws IOException{
        if ((this.parser == null) || !(ec.hasRawContent())){
          return;
        }
        DefaultParserContext parserContext = new DefaultParserContext();
        // Use ID to detect file type
        parserContext.setInitialResourceName(ec.getID());
        try (InputStream is = new ByteArrayInputStream(ec.getRawContent())){
            this.parser.parse(is, parserContext, (doc, ctx)->{
                LOG.debug("Applying Parser 'content' fields to document");
                for (String name : doc.getFieldNames()) {
                    ec.set(name, doc.getFieldValues(name));
                }

                LOG.debug("Applying Parser 'metadata' fields to document");
                for (String name : ctx.keySet()) {
                    LOG.debug("Setting parsed metadata {} to document", name);
                    ec.set("_lw_parser_"+name, ctx.get(name));
                }
                ec.nullifyRawContent();
              }, (e,ctx)->{
                LOG.error("Error while parsing", e);
              }, false);
        }
    }

    /**
     * The page pattern is tried first, then blog post, then space. Pages and blog posts both map
     * to the generic content request by numeric ID alone, e.g. "/DOC/blog-posts/42" reads content
     * 42 and ignores "DOC". Spaces get no expand parameter, so the expansion has no effect for
     * them. An ID matching none of the patterns throws IllegalArgumentException.
     */
    private static ConfluenceRequest<?> makeRequest(String id, String expansion) {

        // It's either a page, a blog post or a space
        Matcher pm = PAGE_MATCHER.get();
        pm.reset(id);
        if (pm.matches()) {
            String pageID = pm.group(2);
            return ConfluenceContent.contentRequest()
                    .withPathParam("id", pageID)
                    .withQueryParam("expand", expansion);

        } else {

            Matcher bpm = BLOG_POST_MATCHER.get();
            bpm.reset(id);
            if (bpm.matches()) {
                String blogPostID = bpm.group(2);
                return ConfluenceContent.contentRequest()
                        .withPathParam("id", blogPostID)
                        .withQueryParam("expand", expansion);
            }

            Matcher sm = SPACE_MATCHER.get();
            sm.reset(id);
            if (sm.matches()) {
                String spaceKey = sm.group(1);
                return ConfluenceSpace.spaceRequest()
                        .withPathParam("spaceKey", spaceKey);
            }
        }

        // This should never happen
        throw new IllegalArgumentException("Invalid ID: '" + id + "'; (possible bug)");
    }

    /**
     * Builds the client from the connection settings and logs in before returning it. On a failed
     * login the client is shut down before the ComponentInitException is thrown. The message names
     * the root URL and username but not the password.
     */
    private static ConfluenceClient setupClient(CrawlConfig.View config) throws ComponentInitException {

        ConfluenceClient client = ConfluenceClient.builder()
                .host(config.getString("confluenceHost"))
                .port(config.getInteger("confluencePort"))
                .username(config.getString("confluenceUsername"))
                .password(config.getString("confluencePassword"))
                .authenticationType(AuthenticationType.valueOfIgnoreCase(config.getString("confluenceAuthType")))
                .context(config.getString("confluenceCtxPath"))
                .useHttps(config.getBoolean("useHttps"))
                .sessionTTL(config.getLong("sessionTTL"))
                .timeout(config.getLong("timeout"))
                .diagnosticMode(config.getGlobalBoolean("diagnosticMode"))
                .build();

        try {
            client.login();
            return client;

        } catch (Exception e) {
            client.shutdown();
            throw new ComponentInitException("Failed to connect or login to Confluence at '"
                    + client.getRootURL() + "'; username=" + client.getUserName(), e);
        }
    }

    /**
     * Treats a null or empty results list alike, so callers may read element 0 right after this
     * check.
     */
    private static void checkResults(ConfluenceResponse<?> resp) {
        if (null == resp.getResults() || resp.getResults().isEmpty()) {
            throw new IllegalStateException("Empty results[] returned from Confluence");
        }
    }

    /**
     * The regex is compiled once per thread on the first get; callers must reset the matcher to
     * their input before matching, as makeRequest does.
     */
    private static ThreadLocal<Matcher> setupMatcher(final String regex) {
        return new ThreadLocal<Matcher>() {

            @Override
            public Matcher initialValue() {
                return Pattern.compile(regex).matcher("");
            }
        };
    }
}
