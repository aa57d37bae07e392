package com.ixsadex.connectors.anda.type;

/**
 * How ConfluenceClient authenticates its requests.
 */
public enum AuthenticationType {

    // HTTP Basic authentication with the configured username and password on every request
    BASIC;

    /**
     * Matches regardless of case; a null or unknown name throws IllegalArgumentException rather
     * than returning null.
     */
    public static AuthenticationType valueOfIgnoreCase(String name) {
        for (AuthenticationType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown authentication type: '" + name + "'");
    }
}
