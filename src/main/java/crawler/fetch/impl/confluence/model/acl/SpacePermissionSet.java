/*
 * Jackson binding of one space permission: its type plus the grants it holds.
 */
package crawler.fetch.impl.confluence.model.acl;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A space permission as getSpacePermissionSets returns it, e.g. of type "VIEWSPACE".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SpacePermissionSet {

    @JsonProperty
    private String type;
    /**
     * Uses the same grant shape as content restrictions.
     */
    @JsonProperty
    private List<ContentPermission> spacePermissions;

    public String getType() {
        return type;
    }

    public List<ContentPermission> getSpacePermissions() {
        return spacePermissions;
    }
}
