package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import javax.cache.Cache;

/**
 * Stand-in for the host platform's contract of a connector's query-time security filter.
 */
public interface AndaSecurityFilter {

    SecurityFilter buildSecurityFilter(DataSource dataSource, Subject subject,
                                       Cache<String, SecurityFilter> cache) throws Exception;

    String getTypeName();
}
