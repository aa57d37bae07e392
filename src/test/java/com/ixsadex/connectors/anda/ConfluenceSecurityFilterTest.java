package com.ixsadex.connectors.anda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import stubs.ExampleHost;
import stubs.StandInTest;

class ConfluenceSecurityFilterTest extends StandInTest {

    @Test
    void coversEveryAclLevelWithTheUsersGroupsAndIsCached() throws Exception {
        ExampleHost host = new ExampleHost(properties());
        // The crawl fixes the number of levels, which the filter reads afterwards.
        host.crawl(Collections.emptyMap());

        SecurityFilter filter = host.securityFilter("alice");
        // The filter is checked through its query string.
        String query = filter.toString();
        // the deepest doc is reply 602 with 3 ancestors: levels 0 to 4
        assertTrue(query.contains("(acl_users_4_ss:_lw_confluence_anonymous_ OR acl_users_4_ss:alice"
                + " OR acl_groups_4_ss:\"confluence-users\" OR acl_groups_4_ss:\"dev team\""
                + " OR ((-acl_users_4_ss:* AND *:*) AND (-acl_groups_4_ss:* AND *:*)))"), query);
        // Level 4 is the deepest, so no level 5 clause appears.
        assertFalse(query.contains("acl_users_5_ss"), query);
        // A second request for the same user returns the cached instance.
        assertSame(filter, host.securityFilter("alice"));
    }

    @Test
    void emptyCollectionHasTwoLevelsAndTheUsersNameIsSentAndEscaped() throws Exception {
        // nothing crawled; the name goes to JSON-RPC as UTF-8 and into the query escaped
        ExampleHost host = new ExampleHost(properties());
        // %1$d is the level. The user name's "+", space and parentheses are escaped, while "dev
        // team" is quoted.
        String level = "(acl_users_%1$d_ss:_lw_confluence_anonymous_ OR acl_users_%1$d_ss:łukasz\\+x\\ \\(ext\\)"
                + " OR acl_groups_%1$d_ss:\"dev team\""
                + " OR ((-acl_users_%1$d_ss:* AND *:*) AND (-acl_groups_%1$d_ss:* AND *:*)))";
        // With nothing crawled there are two levels, 0 and 1, joined by " AND ".
        assertEquals(String.format(level, 0) + " AND " + String.format(level, 1),
                host.securityFilter("łukasz+x (ext)").toString());
        // a JSON-RPC error, here an unknown user, fails the lookup instead of giving no groups
        assertThrows(RuntimeException.class, () -> host.securityFilter("nobody"));
    }

    @Test
    void flagsOffLeaveOutTheirTerms() throws Exception {
        ExampleHost host = new ExampleHost(properties("f.indexUserPermissions", "false", "f.indexGroupPermissions", "false"));
        // With both flags off the filter matches every document.
        assertEquals("*:*", host.securityFilter("alice").toString());

        // groups alone: no bare term, which would search the default text field
        String level = "(acl_users_%1$d_ss:_lw_confluence_anonymous_ OR (*:* -*:*) OR acl_groups_%1$d_ss:\"dev team\""
                + " OR (*:* AND (-acl_groups_%1$d_ss:* AND *:*)))";
        // With only groups, the user term becomes "(*:* -*:*)", which matches nothing, and the
        // no-ACL alternative keeps only the group half.
        assertEquals(String.format(level, 0) + " AND " + String.format(level, 1),
                new ExampleHost(properties("f.indexUserPermissions", "false")).securityFilter("łukasz+x (ext)").toString());
    }
}
