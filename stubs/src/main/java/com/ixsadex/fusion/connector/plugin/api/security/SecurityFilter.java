package com.ixsadex.fusion.connector.plugin.api.security;

/**
 * Stand-in for the host platform's security filter: the filter query added to a user's searches.
 */
public class SecurityFilter {

    private final String filter;

    public SecurityFilter(String filter) {
        this.filter = filter;
    }

    @Override
    public String toString() {
        return filter;
    }
}
