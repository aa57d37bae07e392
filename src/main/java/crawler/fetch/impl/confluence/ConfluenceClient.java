/*
 * Sends authenticated GETs to Confluence's REST root and returns the raw response bodies. The
 * Builder gathers the settings, and the constructor normalises the context path and creates one
 * HTTP client. login proves the credentials with a cheap request and records loginTime, the only
 * mutable state. doGet with checkSession renews an expired login before its own request, and
 * execute adds the Basic header, reads the body and turns any non-2xx status into an IOException.
 * shutdown closes the HTTP client.
 */
package crawler.fetch.impl.confluence;

import com.ixsadex.connectors.anda.type.AuthenticationType;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of Confluence's REST API. A login is reused for sessionTTL milliseconds; after that the
 * next request logs in again first.
 */
public class ConfluenceClient {

    private static final Logger LOG = LoggerFactory.getLogger(ConfluenceClient.class);

    private final String host;
    private final int port;
    private final String username;
    private final String password;
    private final AuthenticationType authenticationType;
    private final String context;
    private final boolean useHttps;
    private final long sessionTTL;
    private final boolean diagnosticMode;
    private final CloseableHttpClient httpClient;

    /**
     * Epoch milliseconds of the last successful login. It stays 0 until then, so the first checked
     * doGet always logs in first.
     */
    private long loginTime;

    private ConfluenceClient(Builder b) {
        host = b.host;
        port = b.port;
        username = b.username;
        password = b.password;
        authenticationType = b.authenticationType;
        // A null context becomes "" and one trailing slash is dropped, e.g. "/wiki/" becomes
        // "/wiki", so appending "/rest/api" gives no double slash.
        context = StringUtils.removeEnd(StringUtils.defaultString(b.context), "/");
        useHttps = b.useHttps;
        sessionTTL = b.sessionTTL;
        diagnosticMode = b.diagnosticMode;
        httpClient = HttpUtils.makeClient(b.timeout);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Checks the credentials with a one-item space listing; throws when Confluence refuses them or
     * can't be reached.
     */
    public void login() throws IOException {
        // execute throws on failure, so loginTime is set only after Confluence accepted the
        // credentials.
        execute(new HttpGet(getRootURL() + "/space?limit=1"));
        loginTime = System.currentTimeMillis();
        LOG.info("Logged in to Confluence at '{}' as '{}'", getRootURL(), username);
    }

    /**
     * Returns the response body; any status outside 2xx throws.
     */
    public byte[] doGet(HttpGet get, boolean checkSession) throws IOException {
        // Example: with sessionTTL 600000 and loginTime 1000000, a call at 1600001 logs in first.
        // login calls execute rather than doGet, so it cannot recurse.
        if (checkSession && System.currentTimeMillis() - loginTime > sessionTTL) {
            login();
        }
        return execute(get);
    }

    private byte[] execute(HttpGet get) throws IOException {
        if (authenticationType == AuthenticationType.BASIC) {
            // setHeader replaces any earlier value, so an HttpGet that is executed again still
            // carries one Authorization header.
            get.setHeader("Authorization", HttpUtils.getBasicAuth(username, password));
        }
        if (diagnosticMode) {
            LOG.info("GET {}", get.getURI());
        }
        try (CloseableHttpResponse response = httpClient.execute(get)) {
            int status = response.getStatusLine().getStatusCode();
            // The entity is read before the status check, so it is consumed on both paths. A
            // response without an entity yields an empty array.
            byte[] body = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
            // The exception carries the URI and status but not the body.
            if (status < 200 || status > 299) {
                throw new IOException("GET " + get.getURI() + " failed with status " + status);
            }
            return body;
        }
    }

    public String getRootURL() {
        String scheme = useHttps ? "https" : "http";
        boolean defaultPort = port == (useHttps ? 443 : 80);
        return scheme + "://" + host + (defaultPort ? "" : ":" + port) + context + "/rest/api";
    }

    public String getUserName() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getContext() {
        return context;
    }

    public boolean isHTTPS() {
        return useHttps;
    }

    public void shutdown() {
        try {
            httpClient.close();
        } catch (IOException e) {
            // A failed close is logged and swallowed, so shutdown never throws.
            LOG.warn("Failed to close the HTTP client", e);
        }
    }

    /**
     * Unset fields keep Java's defaults: port 0, sessionTTL 0 (every checked request logs in
     * again) and timeout 0, which Apache HttpClient treats as no limit.
     */
    public static class Builder {

        private String host;
        private int port;
        private String username;
        private String password;
        private AuthenticationType authenticationType;
        private String context;
        private boolean useHttps;
        private long sessionTTL;
        private long timeout;
        private boolean diagnosticMode;

        public Builder host(String host) {
            this.host = host;
            return this;
        }

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public Builder authenticationType(AuthenticationType authenticationType) {
            this.authenticationType = authenticationType;
            return this;
        }

        public Builder context(String context) {
            this.context = context;
            return this;
        }

        public Builder useHttps(boolean useHttps) {
            this.useHttps = useHttps;
            return this;
        }

        public Builder sessionTTL(long sessionTTL) {
            this.sessionTTL = sessionTTL;
            return this;
        }

        public Builder timeout(long timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder diagnosticMode(boolean diagnosticMode) {
            this.diagnosticMode = diagnosticMode;
            return this;
        }

        public ConfluenceClient build() {
            // build checks nothing; a null host would appear as "null" in getRootURL.
            return new ConfluenceClient(this);
        }
    }
}
