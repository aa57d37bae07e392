/*
 * Jackson binding of one content restriction: its type plus the grants in it.
 */
package crawler.fetch.impl.confluence.model.acl;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A content restriction as getContentPermissionSets returns it, e.g. of type "View".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ContentPermissionSet {

    @JsonProperty
    private String type;
    /**
     * Each grant names a user, a group or neither, the last meaning anonymous.
     */
    @JsonProperty
    private List<ContentPermission> contentPermissions;

    public String getType() {
        return type;
    }

    public List<ContentPermission> getContentPermissions() {
        return contentPermissions;
    }
}
