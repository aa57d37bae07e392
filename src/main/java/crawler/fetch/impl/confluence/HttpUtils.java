/*
 * Builds the HTTP client ConfluenceClient sends requests through and the value of its Basic
 * Authorization header.
 */
package crawler.fetch.impl.confluence;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class HttpUtils {

    /**
     * The timeout, in milliseconds, bounds connecting, waiting for a pooled connection and each
     * read.
     */
    public static CloseableHttpClient makeClient(long timeout) {
        // The long is cast to int for each of the three RequestConfig timeouts, and all three get
        // the same value.
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout((int) timeout)
                .setConnectionRequestTimeout((int) timeout)
                .setSocketTimeout((int) timeout)
                .build();
        return HttpClients.custom().setDefaultRequestConfig(config).build();
    }

    public static String getBasicAuth(String username, String password) {
        // The "username:password" pair is encoded as UTF-8 before Base64, so non-ASCII names such
        // as the tests' "łukasz" stay intact.
        return "Basic " + Base64.encodeBase64String((username + ":" + password).getBytes(StandardCharsets.UTF_8));
    }
}
