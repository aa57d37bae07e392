package crawler.fetch.impl.confluence.model.acl;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One grant of a JSON-RPC permission set: to a user, a group, or neither (anonymous).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ContentPermission {

    /**
     * Both names null is the anonymous grant; neither getter substitutes a value.
     */
    @JsonProperty
    private String userName;
    @JsonProperty
    private String groupName;

    public String getUserName() {
        return userName;
    }

    public String getGroupName() {
        return groupName;
    }
}
