/*
 * Builds and caches a per-user, per-data-source Solr filter query that limits Confluence search
 * results to documents the user may see. On a cache miss it reads two permission flags from the
 * data source, asks the collection for the deepest ancestor level, fetches the user's groups if
 * group permissions are on, and then ANDs one access clause for each ancestor level from 0 to that
 * depth. A document therefore passes only if every level lets the user in. The two escaping
 * helpers keep user and group values from altering the query syntax.
 */
package com.ixsadex.connectors.anda;

import com.google.inject.Inject;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.apollo.solr.client.SearchAPI;
import com.ixsadex.apollo.solr.client.SolrClient;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import crawler.common.ComponentInitException;
import crawler.fetch.impl.confluence.ConfluencePermissionsHandler;

import java.util.Map;
import java.util.Set;

import javax.cache.Cache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfluenceSecurityFilter implements AndaSecurityFilter {

  private static final Logger LOG = LoggerFactory.getLogger(ConfluenceSecurityFilter.class);

  private static final String QUERY_ALL = "*:*";
  /**
   * Matches documents with no value in the given field; in Lucene a purely negative clause matches
   * nothing by itself, so *:* supplies the set to subtract from.
   */
  private static final String OR_EMPTY_TEMPLATE = "(-%s:* AND *:*)";

  private static final String ANCESTORS_COUNT_FIELD = "ancestorsCount_i";

  private static final String ANDA_PROP_PREFIX = "f.";
  private static final String INDEX_USER_PERMISSIONS_PROP = ANDA_PROP_PREFIX + "indexUserPermissions";
  private static final String INDEX_GROUP_PERMISSIONS_PROP = ANDA_PROP_PREFIX + "indexGroupPermissions";

  // characters with a special meaning in the Lucene query syntax
  private static final String QUERY_SPECIAL_CHARS = "\\+-!():^[]\"{}~*?|&;/";

  @Inject
  private SearchClusterComponent searchClusterComponent;

  @Override
  public SecurityFilter buildSecurityFilter(DataSource dataSource,
                                            Subject subject,
                                            Cache<String, SecurityFilter> cache) throws Exception {
    String user = subject.getPrincipal();

    // One filter per user and data source; a hit skips the Solr lookup and the group fetch and
    // returns the stored filter as is.
    String cacheKey = user + "_" + dataSource.getId();
    SecurityFilter cachedFilter = cache.get(cacheKey);
    if (cachedFilter == null) {
      // the filter query is built manually
      boolean indexUserPermissions = dataSource.getBoolean(INDEX_USER_PERMISSIONS_PROP);
      boolean indexGroupPermissions = dataSource.getBoolean(INDEX_GROUP_PERMISSIONS_PROP);

      StringBuilder filter = new StringBuilder();
      // With both permission flags off, no trimming applies and every document matches.
      if (!indexUserPermissions && !indexGroupPermissions) {
        filter.append(QUERY_ALL);
      } else {
        SolrClient solrClient = searchClusterComponent.getSolrClientForCollection(dataSource.getCollection());

        // find the deepest ancestor level present in the collection
        SearchAPI.SearchRequest request = new SearchAPI.SearchRequest(dataSource.getCollection(), QUERY_ALL, "select");
        // Sorting by ancestor count descending and keeping one row returns the largest count in
        // the collection.
        request.additionalParams.add("sort", ANCESTORS_COUNT_FIELD + " desc");
        request.additionalParams.add("fl", ANCESTORS_COUNT_FIELD);
        request.additionalParams.add("rows", "1");
        SearchAPI.SearchResponse response = solrClient.getSearchAPI().doSearch(request);
        int maxLevel = 1;
        if (response.response.numFound > 0) {
          Integer ancestorsCount = (Integer) ((Map) response.response.docs.get(0)).get(ANCESTORS_COUNT_FIELD);
          //at least one level to avoid empty for every search
          maxLevel = Math.max(1, ancestorsCount + 1);
        }

        Set<String> groups = null;
        if (indexGroupPermissions) {
          groups = getGroupsForUser(dataSource, user);
        }

        //If a document doesn't have roles/groups defined in acl_users_0_ss/acl_groups_0, it's a public page
        for (int i=0; i <= maxLevel; i++) {
          String userAclsName = String.format(ConfluencePermissionsHandler.ACL_USERS_FIELD_TEMPLATE, i);
          String groupAclsName = String.format(ConfluencePermissionsHandler.ACL_GROUPS_FIELD_TEMPLATE, i);
          if (i > 0) {
            filter.append(" AND ");
          }

          filter.append("(");

          //"_lw_confluence_anonymous_" is special user to distinguish a real login.
          filter.append(userAclsName).append(":").append(ConfluencePermissionsHandler.ANONYMOUS_USER).append(" OR ");
          if (indexUserPermissions) {
            // A bare term, so special characters and whitespace in the user name are
            // backslash-escaped.
            filter.append(userAclsName).append(":").append(escapeQueryChars(user));
          } else {
            // With user permissions off, a clause that matches nothing stands where the user term
            // would go in the OR chain.
            filter.append("(*:* -*:*)");
          }
          if (indexGroupPermissions) {
            for (String group : groups) {
              // Group names are quoted as phrases, so only backslashes and quotes need escaping;
              // an empty group set adds no terms.
              filter.append(" OR ").append(groupAclsName).append(":\"").append(escapePhrase(group)).append("\"");
            }
          }

          filter.append(" OR (");
          if (indexUserPermissions) {
            filter.append(String.format(OR_EMPTY_TEMPLATE, userAclsName));
          } else {
            // With user permissions off, a clause that matches everything stands where the
            // empty-user check would go, so the empty-group check after it decides the result.
            filter.append(QUERY_ALL);
          }
          if (indexGroupPermissions) {
            // A level with neither user nor group ACLs counts as open; for user jo in group dev,
            // with level fields U and G, the clause is (U:anonymous OR U:jo OR G:"dev" OR ((-U:*
            // AND *:*) AND (-G:* AND *:*))).
            filter.append(" AND ").append(String.format(OR_EMPTY_TEMPLATE, groupAclsName));
          }
          filter.append(")");
          filter.append(")");
        }
      }
      LOG.info("Security filter for user: " + user +" = " + filter.toString());
      SecurityFilter securityFilter = new SecurityFilter(filter.toString());
      // Stored before returning so the next call for this user and data source reuses it.
      cache.put(cacheKey, securityFilter);
      return securityFilter;
    } else {
      return cachedFilter;
    }
  }

  @Override
  public String getTypeName() {
      return "confluence";
  }

  protected Set<String> getGroupsForUser(DataSource dataSource, String user) throws ComponentInitException {
    // A new handler is built on each lookup, which happens only on a cache miss with group
    // permissions on.
    ConfluencePermissionsHandler permissionsHandler = new ConfluencePermissionsHandler(dataSource, false, false);

    return permissionsHandler.getGroupsForUser(user);
  }

  // escapes a value used as a bare query term
  private static String escapeQueryChars(String value) {
    if (value == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      // Example: the user name a b+c becomes a\ b\+c.
      if (QUERY_SPECIAL_CHARS.indexOf(c) >= 0 || Character.isWhitespace(c)) {
        sb.append('\\');
      }
      sb.append(c);
    }
    return sb.toString();
  }

  // escapes a value used inside a quoted phrase
  private static String escapePhrase(String value) {
    if (value == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      // Example: a"b becomes a\"b, so the closing quote of the phrase stays where the filter
      // builder put it.
      if (c == '\\' || c == '"') {
        sb.append('\\');
      }
      sb.append(c);
    }
    return sb.toString();
  }
}
