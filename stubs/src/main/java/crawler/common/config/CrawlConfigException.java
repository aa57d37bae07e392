package crawler.common.config;

/**
 * Stand-in for the host platform's exception: a data source property is wrong.
 */
public class CrawlConfigException extends Exception {

    public CrawlConfigException(String property, String message, Throwable cause) {
        super(property + ": " + message, cause);
    }
}
