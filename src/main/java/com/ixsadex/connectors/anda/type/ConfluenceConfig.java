/*
 * Declares the connector's settings as public fields, each starting at its default; the tests
 * change them through properties named "f." plus the field name, e.g. "f.crawlPages".
 */
package com.ixsadex.connectors.anda.type;

/**
 * The connector's configuration schema: one field per fetcher property, initialised to its
 * default.
 */
public class ConfluenceConfig {

    /**
     * How comments are kept; the fetcher reads the text of each choice.
     */
    public enum CommentFormat {
        SEPARATE_DOC("Separate doc"),
        EMBEDDED_JSON("Embedded JSON");

        private final String label;

        /**
         * The tests select EMBEDDED_JSON with the value "Embedded JSON", so a property names a
         * choice by this label.
         */
        CommentFormat(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public String confluenceHost;
    public String confluenceUsername;
    public String confluencePassword;
    public AuthenticationType confluenceAuthType = AuthenticationType.BASIC;
    /**
     * With useHttps false, 8090 is not the scheme's default port, so the root URL carries ":8090".
     */
    public int confluencePort = 8090;
    public String confluenceCtxPath = "";
    public boolean useHttps = false;
    // milliseconds
    public long timeout = 60000;
    /**
     * In milliseconds: ten minutes pass before a checked request logs in again.
     */
    public long sessionTTL = 600000;
    /**
     * The tests match entries against a space's key or name: "Documentation" drops DOC, and "ENG,
     * Alice Smith" keeps ENG and ~alice.
     */
    public String[] excludedSpaces = {};
    public String[] includedSpaces = {};
    public boolean crawlPersonalSpaces = false;
    public boolean indexSpacesAsDocs = false;
    public boolean crawlPages = true;
    public boolean crawlBlogPosts = true;
    public boolean crawlAttachments = true;
    public boolean crawlComments = true;
    public CommentFormat commentFormat = CommentFormat.SEPARATE_DOC;
    public boolean indexNonCurrentContent = false;
    public boolean indexGroupPermissions = false;
    public boolean indexUserPermissions = false;
    public boolean verify_access = true;
    // 0: no limit
    public int attachmentMaxSizeBytes = 0;
}
