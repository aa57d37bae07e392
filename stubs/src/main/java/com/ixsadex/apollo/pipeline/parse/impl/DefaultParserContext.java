package com.ixsadex.apollo.pipeline.parse.impl;

/**
 * Stand-in for the host platform's parser context: the name a parser may use to detect the type.
 */
public class DefaultParserContext {

    private String initialResourceName;

    public String getInitialResourceName() {
        return initialResourceName;
    }

    public void setInitialResourceName(String initialResourceName) {
        this.initialResourceName = initialResourceName;
    }
}
