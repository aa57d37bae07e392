/*
 * Talks to a Confluence JSON-RPC 2.0 endpoint over HTTP POST, one method name and at most one
 * string parameter per call. Each public query goes through executeAndParse. That method calls
 * execute, which sends the request, retries once on 401 and checks the status in handleError. It
 * then maps the body onto a typed response class and throws IOException when the body carries a
 * non-null error member. Building an instance first issues a getSpaces call, so a bad URL or login
 * fails in the constructor. Query methods return an empty list instead of null when the result is
 * absent.
 */
package crawler.fetch.impl.confluence;

import crawler.fetch.impl.confluence.model.acl.ContentPermissionSet;
import crawler.fetch.impl.confluence.model.acl.SpacePermissionSet;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonRPCClient {

  private static Logger logger = LoggerFactory.getLogger(JsonRPCClient.class);
  private static final String GET_SPACE_PERMISSIONS = "getSpacePermissionSets";
  private static final String GET_CONTENT_PERMISSIONS = "getContentPermissionSets";
  private static final String GET_USER_GROUPS = "getUserGroups";
  private static final String GET_SPACES = "getSpaces";

  /**
   * Credentials are kept for every request, since each one sends them again.
   */
  private HttpClient httpClient;
  private String username;
  private String password;
  private String url;
  private ObjectMapper objectMapper;

  public JsonRPCClient(long timeout, String url, String username, String password) throws IOException {
    // HttpUtils.makeClient builds the underlying client with the given timeout.
    this(HttpUtils.makeClient(timeout), url, username, password);
  }

  public JsonRPCClient(HttpClient httpClient, String url, String username, String password) throws IOException {
    this.httpClient = httpClient;
    this.username = username;
    this.password = password;
    this.url = url;
    this.objectMapper = new ObjectMapper();
    // test connection

    try {
      // Parsed as a plain Map so any JSON object is accepted; only reachability, status and the
      // error member are tested.
      executeAndParse(GET_SPACES, null, Map.class);
      logger.info("Successfully connected to Confluence JSON-RPC API");
    } catch (Exception e) {
      // Any failure of the test call, checked or unchecked, is reported as IOException.
      throw new IOException("Unable to connect to Confluence JSON-RPC api", e);
    }
  }

  public List<ContentPermissionSet> getContentPermissions(String confluenceId) throws IOException, URISyntaxException {
    List<ContentPermissionSet> list = executeAndParse(GET_CONTENT_PERMISSIONS, confluenceId, ContentPermissionSetResponse.class).result;
    // The parsed result is null when the response has no result member, so the null check is
    // needed.
    return list != null ? list : new ArrayList<ContentPermissionSet>();
  }

  public List<String> getUserGroups(String username) throws IOException, URISyntaxException {
    List<String> list = executeAndParse(GET_USER_GROUPS, username, UserGroupsResponse.class).result;
    return list != null ? list : new ArrayList<String>();
  }

  public List<SpacePermissionSet> getSpacePermissionsSet(String space) throws IOException, URISyntaxException {
    List<SpacePermissionSet> list = executeAndParse(GET_SPACE_PERMISSIONS, space, SpacePermissionSetResponse.class).result;
    return list != null ? list : new ArrayList<SpacePermissionSet>();
  }

  private <T> T executeAndParse(String method, String parameters, Class<T> clazz) throws IOException, URISyntaxException {
    HttpResponse response = execute(method, parameters);
    // The whole body is read as a string, which also consumes the entity.
    String body = EntityUtils.toString(response.getEntity());

    JsonNode tree = objectMapper.readTree(body);
    // Mapping runs before the error check, so an error response still parses, with its result left
    // null.
    T obj = objectMapper.readValue(tree, clazz);
    // A JSON-RPC error comes back with a 2xx status and no result.
    JsonNode error = tree.get("error");
    if (error != null && !error.isNull()) {
      throw new IOException(String.format("Request to confluence failed for method %s with params %s, error=%s", method, parameters, error));
    }
    return obj;
  }

  private HttpResponse execute(String method, String parameters) throws IOException, URISyntaxException {
    HttpResponse response = httpClient.execute(rpcRequest(method, parameters));

    // A 401 is retried once with a freshly built request; the first body is consumed so its
    // connection can be reused.
    if (HttpStatus.SC_UNAUTHORIZED == response.getStatusLine().getStatusCode()) {
      EntityUtils.consume(response.getEntity());
      response = httpClient.execute(rpcRequest(method, parameters));
    }

    // Throws for a non-2xx status; a 2xx response is returned with its body still unread.
    handleError(response, parameters, method);
    return response;
  }

  private void handleError(HttpResponse response, String param, String method) throws IOException {
    int statusCode = response.getStatusLine().getStatusCode();
    // Any 2xx status counts as success.
    if (statusCode >= 200 && statusCode <= 299) {
      return;
    }

    // The full body is logged, and the parameter is printed under the label user.
    logger.error("Received non-OK status {} from confluence for method '{}' for user={}. Full response:\n{}", statusCode,
            method, param, EntityUtils.toString(response.getEntity()));
    throw new IOException(String.format("Request to confluence failed for method %s with params %s, statusCode=%d", method, param, statusCode));
  }

  /**
   * Credentials go both in a Basic Authorization header and in the JSON body.
   */
  private HttpUriRequest rpcRequest(String method, String parameters) throws IOException, URISyntaxException {
    HttpPost post = new HttpPost();
    post.setHeader("Content-type", "application/json");
    post.setHeader("Authorization", HttpUtils.getBasicAuth(this.username, this.password));

    // A null parameter becomes an empty params array, as for the getSpaces test call.
    if (parameters != null) {
      post.setEntity(new StringEntity(toRequestJson(method, new String[]{parameters}), StandardCharsets.UTF_8));
    } else {
      post.setEntity(new StringEntity(toRequestJson(method, new String[0]), StandardCharsets.UTF_8));
    }
    post.setURI(new URI(url));

    return post;
  }

  private String toRequestJson(String method, Object params) throws IOException {
    HashMap<String, Object> map = new HashMap<>();
    map.put("method", method);
    map.put("username", this.username);
    map.put("password", this.password);
    map.put("jsonrpc", "2.0");
    // The id is fixed at 1, since each request is sent as its own POST.
    map.put("id", 1);
    map.put("params", params);

    return objectMapper.writeValueAsString(map);
  }

  /**
   * The field default is always replaced by the constructor, which receives null when the JSON
   * lacks result; that is why callers check for null.
   */
  private static class PermissionResponse<T> {
    public Object id;
    public List<T> result = new ArrayList<>();
    public String jsonrpc;

    public PermissionResponse(@JsonProperty("id") Object id,
                              @JsonProperty("result") List<T> result,
                              @JsonProperty("jsonrpc") String jsonrpc) {
      this.id = id;
      this.result = result;
      this.jsonrpc = jsonrpc;
    }
  }

  /**
   * Unknown fields are ignored rather than failing the parse; executeAndParse reads error.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class ContentPermissionSetResponse extends PermissionResponse<ContentPermissionSet>{

    @JsonCreator
    public ContentPermissionSetResponse(
            @JsonProperty("id") Object id,
            @JsonProperty("result") List<ContentPermissionSet> result,
            @JsonProperty("jsonrpc") String jsonrpc) {

      super(id, result, jsonrpc);
    }
  }

  /**
   * Response for getUserGroups, whose result is a list of group name strings.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class UserGroupsResponse extends PermissionResponse<String> {
    @JsonCreator
    public UserGroupsResponse(@JsonProperty("id") Object id,
                              @JsonProperty("result") List<String> result,
                              @JsonProperty("jsonrpc") String jsonrpc) {
      super(id, result, jsonrpc);
    }
  }

  /**
   * Response for getSpacePermissionSets, mapped the same way as the content response.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class SpacePermissionSetResponse extends PermissionResponse<SpacePermissionSet>{
    @JsonCreator
    public SpacePermissionSetResponse(@JsonProperty("id") Object id,
                                      @JsonProperty("result") List<SpacePermissionSet> result,
                                      @JsonProperty("jsonrpc") String jsonrpc) {
      super(id, result, jsonrpc);
    }
  }
}
