/*
 * Serves a fixed JSON data set over HTTP on the loopback address, strips the context path, then
 * routes each request to the REST, JSON-RPC or download handler. Unlike Confluence, it reads no
 * query parameter but limit, so paging by start and the expand parameter have no effect.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.http.client.utils.URLEncodedUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for a Confluence server, which can't be had here. It answers the REST and JSON-RPC calls
 * the connector makes, in the shapes of Confluence's public APIs, computing each answer from a JSON
 * data file (stubs/confluence.json): users with passwords and groups, spaces with their view
 * permissions, content (pages, blog posts, attachments, comments) with its parent, and content view
 * restrictions. Every request needs HTTP Basic credentials of a user in the file, else 401.
 * Run: ConfluenceServer PORT [DATA_FILE] [CONTEXT_PATH]
 */
public class ConfluenceServer {

    private static final Logger LOG = LoggerFactory.getLogger(ConfluenceServer.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String REST = "/rest/api";
    private static final String RPC = "/rpc/json-rpc/confluenceservice-v2";
    private static final String DOWNLOAD = "/download/attachments/";

    private final Map<String, Map<String, Object>> users;
    private final List<Map<String, Object>> spaces;
    private final List<Map<String, Object>> content;
    private final Map<String, List<Map<String, Object>>> restrictions;
    private final String context;
    private final HttpServer server;

    @SuppressWarnings("unchecked")
    public ConfluenceServer(int port, File dataFile, String context) throws IOException {
        Map<String, Object> data = MAPPER.readValue(dataFile, Map.class);
        users = (Map<String, Map<String, Object>>) data.get("users");
        spaces = (List<Map<String, Object>>) data.get("spaces");
        content = (List<Map<String, Object>>) data.get("content");
        restrictions = (Map<String, List<Map<String, Object>>>) data.get("restrictions");
        this.context = context;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ConfluenceServer server = new ConfluenceServer(Integer.parseInt(args[0]),
                new File(args.length > 1 ? args[1] : "stubs/confluence.json"), args.length > 2 ? args[2] : "");
        System.out.println("Confluence stand-in listening on http://127.0.0.1:" + server.getPort() + server.context);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String user = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
            String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
            Map<String, String> query = URLEncodedUtils.parse(exchange.getRequestURI(), StandardCharsets.UTF_8).stream()
                    .collect(Collectors.toMap(p -> p.getName(), p -> p.getValue(), (a, b) -> b));
            if (user == null) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Confluence\"");
                send(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
            } else if (!path.startsWith(context)) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else {
                path = path.substring(context.length());
                if (path.equals(RPC) && "POST".equals(exchange.getRequestMethod())) {
                    sendJson(exchange, rpc(MAPPER.readValue(exchange.getRequestBody(), Map.class)));
                } else if (path.startsWith(DOWNLOAD)) {
                    download(exchange, path.substring(DOWNLOAD.length()));
                } else if (path.startsWith(REST + "/")) {
                    Object answer = rest(path.substring(REST.length() + 1).split("/"),
                            Integer.parseInt(query.getOrDefault("limit", "25")));
                    if (answer == null) {
                        send(exchange, 404, "text/plain", new byte[0]);
                    } else {
                        sendJson(exchange, answer);
                    }
                } else {
                    send(exchange, 404, "text/plain", new byte[0]);
                }
            }
        } catch (Exception e) {
            LOG.error("Failed to answer {}", exchange.getRequestURI(), e);
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private String authenticate(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        Map<String, Object> user = users.get(credentials[0]);
        return user != null && credentials.length == 2 && credentials[1].equals(user.get("password")) ? credentials[0] : null;
    }

    /**
     * space | space/KEY | space/KEY/content/TYPE | content/ID | content/ID/child/TYPE; null: not found.
     */
    private Object rest(String[] path, int limit) {
        if (path[0].equals("space") && path.length == 1) {
            // Every space is listed, and every content item is served, to any authenticated user,
            // where Confluence would leave out what that user may not view; here permissions only
            // come back through the RPC permission calls.
            return list(spaces.stream().map(this::spaceJson), limit);
        } else if (path[0].equals("space") && path.length == 2) {
            return spaceJson(space(path[1]));
        } else if (path[0].equals("space") && path.length == 4 && path[2].equals("content")) {
            return list(content.stream().filter(c -> path[1].equals(c.get("space")) && path[3].equals(c.get("type")))
                    .map(this::contentJson), limit);
        } else if (path[0].equals("content") && path.length == 2) {
            return contentJson(content(path[1]));
        } else if (path[0].equals("content") && path.length == 4 && path[2].equals("child")) {
            return list(children(path[1], path[3]).stream().map(this::contentJson), limit);
        }
        return null;
    }

    private static Map<String, Object> list(Stream<Map<String, Object>> results, int limit) {
        List<Map<String, Object>> page = results.limit(limit).collect(Collectors.toList());
        // The reply always says start 0 and holds at most limit results, so there is no second
        // page to ask for, as Confluence would give.
        return Map.of("results", page, "size", page.size(), "limit", limit, "start", 0);
    }

    private Map<String, Object> spaceJson(Map<String, Object> space) {
        if (space == null) {
            return null;
        }
        Map<String, Object> json = new LinkedHashMap<>();
        for (String field : List.of("id", "key", "name", "type")) {
            json.put(field, space.get(field));
        }
        json.put("status", "current");
        return json;
    }

    private Map<String, Object> contentJson(Map<String, Object> c) {
        if (c == null) {
            return null;
        }
        String id = (String) c.get("id");
        // Body, history, version, ancestors and children are always filled in, where Confluence
        // adds them only when named in the expand parameter.
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", id);
        json.put("type", c.get("type"));
        json.put("status", c.getOrDefault("status", "current"));
        json.put("title", c.get("title"));
        json.put("space", spaceJson(space((String) c.get("space"))));
        json.put("history", Map.of("lastUpdated", Map.of("when", c.get("updated"))));
        json.put("version", Map.of("number", c.get("version")));
        if (c.get("body") != null) {
            json.put("body", Map.of("view", Map.of("value", c.get("body"), "representation", "view")));
        }
        List<Map<String, Object>> ancestors = new ArrayList<>();
        for (Map<String, Object> a = content((String) c.get("parent")); a != null; a = content((String) a.get("parent"))) {
            ancestors.add(0, Map.of("id", a.get("id"), "type", a.get("type"), "title", a.get("title")));
        }
        json.put("ancestors", ancestors);
        Map<String, Object> children = new LinkedHashMap<>();
        for (String type : List.of("page", "attachment", "comment")) {
            children.put(type, Map.of("size", children(id, type).size()));
        }
        json.put("children", children);
        if ("attachment".equals(c.get("type"))) {
            json.put("extensions", Map.of("fileSize", bytes(c).length, "mediaType", c.get("mediaType")));
            json.put("_links", Map.of("download", DOWNLOAD + c.get("parent") + "/" + c.get("title")));
        }
        return json;
    }

    private void download(HttpExchange exchange, String parentAndTitle) throws IOException {
        for (Map<String, Object> c : content) {
            if ("attachment".equals(c.get("type")) && parentAndTitle.equals(c.get("parent") + "/" + c.get("title"))) {
                send(exchange, 200, (String) c.get("mediaType"), bytes(c));
                return;
            }
        }
        send(exchange, 404, "text/plain", new byte[0]);
    }

    private Object rpc(Map<String, Object> request) {
        String method = (String) request.get("method");
        List<?> params = (List<?>) request.get("params");
        String param = params == null || params.isEmpty() ? null : String.valueOf(params.get(0));
        Object result = null;
        if ("getSpaces".equals(method)) {
            result = spaces.stream().map(this::spaceJson).collect(Collectors.toList());
        } else if ("getSpacePermissionSets".equals(method) && space(param) != null) {
            result = List.of(Map.of("type", "VIEWSPACE", "spacePermissions", space(param).get("permissions")));
        } else if ("getContentPermissionSets".equals(method) && content(param) != null) {
            result = restrictions.containsKey(param)
                    ? List.of(Map.of("type", "View", "contentPermissions", restrictions.get(param))) : List.of();
        } else if ("getUserGroups".equals(method) && users.containsKey(param)) {
            result = users.get(param).get("groups");
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("jsonrpc", "2.0");
        response.put("id", request.get("id"));
        if (result != null) {
            response.put("result", result);
        } else {
            response.put("error", Map.of("code", -32602, "message", "No answer to " + method + " for " + param));
        }
        return response;
    }

    private Map<String, Object> space(String key) {
        return spaces.stream().filter(s -> s.get("key").equals(key)).findFirst().orElse(null);
    }

    private Map<String, Object> content(String id) {
        return content.stream().filter(c -> c.get("id").equals(id)).findFirst().orElse(null);
    }

    private List<Map<String, Object>> children(String parent, String type) {
        return content.stream().filter(c -> parent.equals(c.get("parent")) && type.equals(c.get("type")))
                .collect(Collectors.toList());
    }

    private static byte[] bytes(Map<String, Object> attachment) {
        return String.valueOf(attachment.get("data")).getBytes(StandardCharsets.UTF_8);
    }

    private static void sendJson(HttpExchange exchange, Object json) throws IOException {
        send(exchange, 200, "application/json", MAPPER.writeValueAsBytes(json));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
