/*
 * Registers Confluence as a repository type. It names the fetcher class that crawls Confluence and
 * the configuration properties handed to that fetcher. It also names the subsets of those
 * properties used for security trimming and for limiting documents. Fixed crawler settings shared
 * by every instance come next, followed by a schema generated from ConfluenceConfig. Security
 * trimming is switched on for this type.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.connectors.anda.AndaType;

import crawler.fetch.Fetcher;
import crawler.fetch.impl.confluence.ConfluenceFetcher;

import java.util.HashMap;
import java.util.Map;

public class ConfluenceAndaType extends AndaType {

    protected ConfluenceAndaType() {
        super("Repository", "Atlassian Confluence Wiki CMS", "Confluence");
    }

    @Override
    public Class<? extends Fetcher> getFetcherClass() {
        return ConfluenceFetcher.class;
    }

    @Override
    public String[] getFetcherProperties() {
      // indexGroupPermissions and indexUserPermissions also appear, prefixed with f., as the flags
      // the Confluence security filter reads to decide which ACL clauses to build.
      return new String[] {
          "confluenceHost", "confluenceUsername", "confluencePassword", "confluenceAuthType", "confluencePort", "confluenceCtxPath",
          "useHttps", "timeout", "sessionTTL", "excludedSpaces", "includedSpaces",
          "crawlPersonalSpaces", "indexSpacesAsDocs", "crawlPages", "crawlBlogPosts", "crawlAttachments", "crawlComments", "commentFormat",
          "indexNonCurrentContent", "indexGroupPermissions", "indexUserPermissions", "verify_access", "attachmentMaxSizeBytes"};
    }

    /**
     * The enable switch plus the two permission flags that shape the search-time filter.
     */
    protected String[] getSecurityTrimmingProps() {
        return new String[] {"enable_security_trimming", "indexGroupPermissions", "indexUserPermissions"};
    }

    @Override
    protected String[] getLimitDocumentsProps() {
        return new String[] {"includeExtensions", "includeRegexes", "excludeExtensions", "excludeRegexes", "delete", "deleteErrorsAfter", "attachmentMaxSizeBytes"};
    }

    @Override
    public Map<String, Object> getGlobalStaticProperties() {
        // Double-brace initialisation creates an anonymous HashMap subclass whose initializer
        // fills the entries, so each call returns a new map.
        return new HashMap<String, Object>() {{
            //general
            put("startLinks", new String[] {ConfluenceFetcher.START_LINK});
            put("depth", -1);
            put("maxItems", -1);
            put("rewriteLinkScript", null);
            put("fetchDelayMSPerHost", false);
            put("restrictToTree", false);
            put("restrictToTreeAllowSubdomains", false);
            put("restrictToTreeUseHostAndPath", false);
            put("restrictToTreeIgnoredHostPrefixes", null);
            put("legalURISchemes", new String[] {"*"});
            put("trackEmbeddedIDs", false);
        }};
    }

    @Override
    public ObjectType getSchema() {
        return SchemaGenerator.processObject(ConfluenceConfig.class);
    }

    @Override
    protected boolean enableSecurityTrimming() {
        return true;
    }
}
