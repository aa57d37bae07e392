package crawler.fetch.impl.confluence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import crawler.common.Content;
import crawler.common.EmbeddedContent;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import stubs.ExampleHost;
import stubs.StandInTest;

class ConfluencePermissionsHandlerTest extends StandInTest {

    /**
     * The marker user that stands for an anonymous grant.
     */
    private static final String ANONYMOUS = ConfluencePermissionsHandler.ANONYMOUS_USER;

    private static Map<String, Content> crawl(String... overrides) throws Exception {
        return new ExampleHost(properties(overrides)).crawl(Collections.emptyMap());
    }

    private static List<String> users(EmbeddedContent doc, int level) {
        // Reads one level's user field; null means the level is absent.
        return doc.getStrings("acl_users_" + level + "_ss");
    }

    private static List<String> groups(EmbeddedContent doc, int level) {
        return doc.getStrings("acl_groups_" + level + "_ss");
    }

    @Test
    void ownRestrictionsThenAncestorsNearestFirstThenSpace() throws Exception {
        Map<String, Content> crawled = crawl();

        Content restricted = crawled.get("/DOC/pages/103");
        // Page 103's own restriction grants alice and dev team.
        assertEquals(List.of("alice"), users(restricted, 0));
        assertEquals(List.of("dev team"), groups(restricted, 0));
        // Unrestricted ancestors still get their levels, as empty lists rather than absent fields.
        assertEquals(List.of(), users(restricted, 1));
        assertEquals(List.of(), users(restricted, 2));
        // Level 3 is the DOC space, whose anonymous grant appears as the marker user after admin.
        assertEquals(List.of("admin", ANONYMOUS), users(restricted, 3));
        assertEquals(List.of("confluence-users"), groups(restricted, 3));
        // No level exists past the space.
        assertNull(users(restricted, 4));

        Content space = crawl("f.indexSpacesAsDocs", "true").get("/ENG");
        // A space document's level 0 holds the space's own permissions.
        assertEquals(List.of("bob"), users(space, 0));
        assertEquals(List.of("dev team"), groups(space, 0));

        // embedded docs carry their parent's levels: ancestor 101, then the space
        for (EmbeddedContent ec : crawled.get("/DOC/pages/102").getEmbeddedContent()) {
            assertEquals(List.of(), users(ec, 0));
            assertEquals(List.of("admin", ANONYMOUS), users(ec, 1));
            // Every attachment and comment of page 102 carries the same levels.
            assertEquals(List.of("confluence-users"), groups(ec, 1));
        }
    }

    @Test
    void eachFlagAloneFillsItsOwnFields() throws Exception {
        Content usersOnly = crawl("f.indexGroupPermissions", "false").get("/DOC/pages/103");
        assertEquals(List.of("alice"), users(usersOnly, 0));
        // With group permissions off, every level's group list is empty, e.g. levels 0 and 3.
        assertEquals(List.of(), groups(usersOnly, 0));
        assertEquals(List.of(), groups(usersOnly, 3));

        Map<String, Content> groupsOnly = crawl("f.indexUserPermissions", "false");
        Content restricted = groupsOnly.get("/DOC/pages/103");
        // With user permissions off, named users are left out, but groups still fill level 0.
        assertEquals(List.of(), users(restricted, 0));
        assertEquals(List.of("dev team"), groups(restricted, 0));
        // the anonymous grant still marks the space level
        assertEquals(List.of(ANONYMOUS), users(groupsOnly.get("/DOC/pages/101"), 0));
        // Page 101's level 0 keeps the confluence-users group next to the anonymous marker.
        assertEquals(List.of("confluence-users"), groups(groupsOnly.get("/DOC/pages/101"), 0));
    }
}
