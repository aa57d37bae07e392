package crawler.fetch.impl.confluence.model.acl;

import java.util.List;

/**
 * The users and groups one level of a document's ACL lets view it.
 */
public class PermissionsSet {

    private final List<String> permittedUsers;
    private final List<String> permittedGroups;

    /**
     * Keeps the caller's lists as they are, so later changes to them show through here.
     */
    public PermissionsSet(List<String> permittedUsers, List<String> permittedGroups) {
        this.permittedUsers = permittedUsers;
        this.permittedGroups = permittedGroups;
    }

    public List<String> getPermittedUsers() {
        return permittedUsers;
    }

    public List<String> getPermittedGroups() {
        return permittedGroups;
    }
}
