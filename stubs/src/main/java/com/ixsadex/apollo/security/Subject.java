package com.ixsadex.apollo.security;

/**
 * Stand-in for the host platform's query-time user.
 */
public class Subject {

    private final String principal;

    public Subject(String principal) {
        this.principal = principal;
    }

    public String getPrincipal() {
        return principal;
    }
}
