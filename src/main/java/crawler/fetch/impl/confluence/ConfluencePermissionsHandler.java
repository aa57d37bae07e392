/*
 * Builds view-permission lists for crawled Confluence documents by calling a JSON-RPC endpoint
 * through JsonRPCClient. A space document gets only its space's VIEWSPACE set. Any other document
 * gets its own View set, one set per ancestor and then its space set, in that order. Per-content
 * results sit in a size-bounded Guava cache and space results sit in a map, and both are shared by
 * all calls on one instance. The two flags given at construction decide whether user names, group
 * names or both are collected.
 */
package crawler.fetch.impl.confluence;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.ixsadex.connectors.models.DataSource;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.fetch.impl.confluence.model.acl.ContentPermission;
import crawler.fetch.impl.confluence.model.acl.ContentPermissionSet;
import crawler.fetch.impl.confluence.model.acl.PermissionsSet;
import crawler.fetch.impl.confluence.model.acl.SpacePermissionSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches permissions for confluence content.  Consolidates both user
 * permissions and group permissions.
 *
 */
public class ConfluencePermissionsHandler {

  private static final Logger LOG = LoggerFactory.getLogger(ConfluencePermissionsHandler.class);

  /**
   * Path appended after the context path to form the endpoint URL.
   */
  private static final String API = "rpc/json-rpc/confluenceservice-v2";

  /**
   * Prefix shared by the data source property keys below.
   */
  private static final String ANDA_PROP_PREFIX = "f.";

  private static final String CONFLUENCE_HOST = ANDA_PROP_PREFIX + "confluenceHost";
  private static final String CONFLUENCE_PORT = ANDA_PROP_PREFIX + "confluencePort";
  private static final String CONFLUENCE_CONTEXT = ANDA_PROP_PREFIX + "confluenceCtxPath";
  private static final String USE_HTTPS = ANDA_PROP_PREFIX + "useHttps";
  private static final String CONFLUENCE_TIMEOUT = ANDA_PROP_PREFIX + "timeout";

  private static final String CONFLUENCE_USERNAME = ANDA_PROP_PREFIX + "confluenceUsername";
  private static final String CONFLUENCE_PASSWORD = ANDA_PROP_PREFIX + "confluencePassword";

  /**
   * Document field names read from each Content, using the first value except for the multi-valued
   * ancestor field.
   */
  private static final String CONFLUENCE_ID_FIELD = "confluenceId_s";
  private static final String TYPE_FIELD = "type_s";
  private static final String SPACE_FIELD = "space_s";
  private static final String ANCESTOR_IDS_FIELD = "ancestorId_ss";

  private static final String SPACE = "space";
  private static final String PAGE_VIEW_PERMISSION = "View";
  private static final String SPACE_VIEW_PERMISSION = "VIEWSPACE";

  /**
   * Entry added to a space's user list when the space grants view access with neither a user nor a
   * group.
   */
  public static final String ANONYMOUS_USER = "_lw_confluence_anonymous_";

  public static final String ACL_USERS_FIELD_TEMPLATE = "acl_users_%d_ss";
  public static final String ACL_GROUPS_FIELD_TEMPLATE = "acl_groups_%d_ss";

  /**
   * Keyed by space key and filled only inside the synchronized getSpaceViewPermissions, which is
   * what guards this plain HashMap; it has no size bound.
   */
  private Map<String, PermissionsSet> spaceViewPermissions = new HashMap<>();

  private JsonRPCClient jsonRPCClient;
  /**
   * Holds at most 512 confluence ids, each loaded from the API on a miss.
   */
  private Cache<String, List<ContentPermissionSet>> permissionsCache = CacheBuilder.newBuilder().maximumSize(512).build();

  /**
   * The true defaults are overwritten by every constructor shown.
   */
  private boolean indexUserPermissions = true;
  private boolean indexGroupPermissions = true;


  public static String getJsonRpcUrl(DataSource ds) {
    String host = ds.getString(CONFLUENCE_HOST);
    int port = ds.getInt(CONFLUENCE_PORT);
    String context = ds.getString(CONFLUENCE_CONTEXT);
    boolean useHttps = ds.getBoolean(USE_HTTPS);
    return getJsonRpcUrl(host, port, context, useHttps);
  }

  public static String getJsonRpcUrl(ConfluenceClient client) {
    return getJsonRpcUrl(client.getHost(), client.getPort(), client.getContext(), client.isHTTPS());
  }

  public static String getJsonRpcUrl(String host, int port, String context, boolean useHttps) {
    String url = useHttps ? "https" : "http";
    url += "://" + host;
    if ((useHttps && port != 443) || (!useHttps && port != 80)) {
      url += ":" + port;
    }
    url += context;
    // Ensures exactly one slash joins the context and the API path when the context has no
    // trailing slash.
    if (!url.endsWith("/")) {
      url += "/";
    }
    url += API;

    return url;
  }

  /**
   * The timeout property is read as a long and handed to the HTTP client the JSON-RPC client
   * builds.
   */
  public ConfluencePermissionsHandler(DataSource ds, boolean indexUserPermissions, boolean indexGroupPermissions) throws ComponentInitException {
    this(getJsonRpcUrl(ds), ds.getString(CONFLUENCE_USERNAME), ds.getString(CONFLUENCE_PASSWORD), indexUserPermissions, indexGroupPermissions, ds.getLong(CONFLUENCE_TIMEOUT));
  }

  public ConfluencePermissionsHandler(ConfluenceClient client, boolean indexUserPermissions, boolean indexGroupPermissions, long timeout) throws ComponentInitException {
    this(getJsonRpcUrl(client), client.getUserName(), client.getPassword(), indexUserPermissions, indexGroupPermissions, timeout);
  }

  /**
   * JsonRPCClient makes a test call while it is built, so constructing this handler hits the
   * network and fails early with ComponentInitException on a bad URL or login.
   */
  public ConfluencePermissionsHandler(String url, String username, String password, boolean indexUserPermissions, boolean indexGroupPermissions, long timeout) throws ComponentInitException {
    this.indexUserPermissions = indexUserPermissions;
    this.indexGroupPermissions = indexGroupPermissions;
    try {
      this.jsonRPCClient = new JsonRPCClient(timeout, url, username, password);
    } catch (IOException e) {
      throw new ComponentInitException("Failed to connect or login to Confluence JSON-RPC API at '" + url + "'; username=" + username, e);
    }
  }

  /**
   * Fetches permission information for the given content, based on the document TYPE_FIELD field.
   * If the document is a space, only the space permissions are fetched.  If it is a confluence page, or blog post,
   * all view permissions are fetched, plus all view permissions of the documents ancestors.
   */
  public List<PermissionsSet> getPermittedUsers(Content content) throws Throwable {
    String type = content.getFirstString(TYPE_FIELD);
    String space = content.getFirstString(SPACE_FIELD);
    // Any type other than "space", including a missing one, takes the content path.
    if (SPACE.equals(type)) {
      return Collections.singletonList(getSpaceViewPermissions(space));
    } else {
      return getContentViewPermissions(content);
    }
  }

  private List<PermissionsSet> getContentViewPermissions(Content content) throws Throwable {
    String space = content.getFirstString(SPACE_FIELD);

    String confluenceId = content.getFirstString(CONFLUENCE_ID_FIELD);
    LOG.info("Fetching permissions for content with confluence id '{}'", confluenceId);
    // Served from permissionsCache, so repeated ids, such as shared ancestors, are fetched once
    // while cached.
    List<ContentPermissionSet> permissionSets = getContentPermissions(confluenceId);

    List<PermissionsSet> permissions = new ArrayList<>();

    // The document's own set is added only when Confluence returned at least one permission set,
    // while each ancestor's set below is added even when empty.
    if (permissionSets != null && !permissionSets.isEmpty()) {
      permissions.add(getContentPermissionSet(permissionSets, confluenceId));
    }

    List<String> ancestorIds = content.getStrings(ANCESTOR_IDS_FIELD);
    if (ancestorIds != null) {
      // reversed on a copy, so the doc's field keeps its order
      ancestorIds = new ArrayList<>(ancestorIds);
      // Ancestors are then visited in the reverse of the stored field order.
      Collections.reverse(ancestorIds);

      for (String id : ancestorIds) {
        permissions.add(getContentPermissionSet(getContentPermissions(id), id));
      }
    }

    // The space set always comes last, after the document's and ancestors' sets.
    permissions.add(getSpaceViewPermissions(space));

    return permissions;
  }

  private PermissionsSet getContentPermissionSet(List<ContentPermissionSet> contentPermissions, String confluenceId) {
    LOG.info("Permissions set size {} for id {} ", contentPermissions.size(), confluenceId);
    // Keeps only sets whose type matches "View" ignoring case, then flattens their individual
    // permissions into one list.
    List<ContentPermission> permissions = contentPermissions.stream()
            .filter(set -> PAGE_VIEW_PERMISSION.equalsIgnoreCase(set.getType()))
            .flatMap(set -> set.getContentPermissions().stream())
            .collect(Collectors.toList());

    // Names that are null, empty or only whitespace are dropped; a disabled flag yields an empty
    // list.
    List<String> permittedUsers = indexUserPermissions
            ? permissions.stream()
            .map(ContentPermission::getUserName)
            .filter(userName -> StringUtils.trimToNull(userName) != null)
            .collect(Collectors.toList())
            :
            Collections.emptyList();
    List<String> permittedGroups = indexGroupPermissions
            ? permissions.stream()
            .map(ContentPermission::getGroupName)
            .filter(groupName -> StringUtils.trimToNull(groupName) != null)
            .collect(Collectors.toList())
            :
            Collections.emptyList();

    LOG.info("Fetched permissions for confluence id '{}': {} permitted users, {} permitted through groups", confluenceId, permittedUsers.size(), permittedGroups.size());
    return new PermissionsSet(permittedUsers, permittedGroups);
  }

  /**
   * Same filtering as for content, but on sets typed "VIEWSPACE", with an added anonymous check.
   */
  private PermissionsSet fetchSpaceViewPermissions(String space) throws Throwable {
    LOG.info("Fetching permissions for space key '{}'", space);
    List<SpacePermissionSet> spacePermissionSets = jsonRPCClient.getSpacePermissionsSet(space);

    List<ContentPermission> spacePermissions = spacePermissionSets.stream()
            .filter(set -> SPACE_VIEW_PERMISSION.equalsIgnoreCase(set.getType()))
            .flatMap(set -> set.getSpacePermissions().stream())
            .collect(Collectors.toList());

    // When user indexing is off this is a new ArrayList rather than an immutable empty list.
    List<String> permittedUsers = indexUserPermissions
            ?
            spacePermissions.stream()
                    .map(ContentPermission::getUserName)
                    .filter(userName -> StringUtils.trimToNull(userName) != null)
                    .collect(Collectors.toList())
            :
            new ArrayList<>();

    List<String> permittedGroups = indexGroupPermissions
            ?
            spacePermissions.stream()
                    .map(ContentPermission::getGroupName)
                    .filter(groupName -> StringUtils.trimToNull(groupName) != null)
                    .collect(Collectors.toList())
            :
            Collections.emptyList();

    // A permission with neither a user nor a group grants anonymous access to the space.
    if (spacePermissions.stream().anyMatch(p -> p.getUserName() == null && p.getGroupName() == null)) {
      // The list must be mutable here, whichever flags are on.
      permittedUsers.add(ANONYMOUS_USER);
    }

    LOG.info("Fetched permissions for space '{}': {} permitted users, {} permitted groups", space, permittedUsers.size(), permittedGroups.size());

    return new PermissionsSet(permittedUsers, permittedGroups);
  }

  /**
   * The map keeps the first set stored for a key, so every later call for that space returns the
   * same object.
   */
  private synchronized PermissionsSet getSpaceViewPermissions(String spaceKey) throws Throwable {
    spaceViewPermissions.putIfAbsent(spaceKey, fetchSpaceViewPermissions(spaceKey));
    return spaceViewPermissions.get(spaceKey);
  }

  /**
   * The client never returns null, so groups is set here; any failure is rethrown unchecked, so
   * callers need not declare Throwable.
   */
  public Set<String> getGroupsForUser(String username) {
    List<String> groups = null;
    try {
      groups = jsonRPCClient.getUserGroups(username);
    } catch (Throwable e) {
      throw new RuntimeException("Unable to invoke JSON-RPC call ", e);
    }
    LOG.info("User {} is a member of {} groups", username, groups.size());
    return new HashSet<>(groups);
  }

  /**
   * Guava wraps any failure of the loader in ExecutionException; the loader never yields null
   * because the client substitutes an empty list.
   */
  private List<ContentPermissionSet> getContentPermissions(String confluenceId) throws ExecutionException {
    return permissionsCache.get(confluenceId, () -> {
      return jsonRPCClient.getContentPermissions(confluenceId);
    });
  }

}
