// Replacement of the cloud directory APIs for tries and tests: the shared part of the directory API servers in this package (JDK HTTP server on 127.0.0.1, tokens, client check, rate limit, paging) and the launcher for tries.
package examplehost.directory;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A directory API on {@code http://127.0.0.1:<port>} serving one {@link DirectoryData}. Subclasses answer the
 * paths of their API in {@link #handle(Call)}; this class keeps the issued access tokens (each lives
 * {@code tokenLifetimeSeconds}), checks the OAuth2 client as clients send it (form fields or HTTP basic) and counts
 * requests against the rate limit.
 */
public abstract class DirectoryServer {

    protected static final ObjectMapper JSON = new ObjectMapper();

    private static final SecureRandom RANDOM = new SecureRandom();

    protected final DirectoryData data;
    private final Map<String, Instant> accessTokens = new ConcurrentHashMap<>();
    private final List<String> requestLog = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    private int rateLimit;
    private int rateLimitWindowSeconds = 60;
    private Instant rateLimitWindowEnd = Instant.EPOCH;
    private int rateLimitUsed;

    protected DirectoryServer(DirectoryData data) {
        this.data = data;
        if (data.rateLimit != null) {
            setRateLimit(data.rateLimit.limit, data.rateLimit.windowSeconds);
        }
    }

    /**
     * For tries: {@code DirectoryServer <azure|gsuite|keycloak|okta|onelogin> <port> <data.json>}; prints the base URL
     * and serves until stopped.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: DirectoryServer <azure|gsuite|keycloak|okta|onelogin> <port> <data.json>");
            System.exit(2);
        }
        DirectoryData data = DirectoryData.load(Paths.get(args[2]));
        DirectoryServer server;
        switch (args[0]) {
            case "azure":
                server = new AzureDirectoryServer(data);
                break;
            case "gsuite":
                server = new GSuiteDirectoryServer(data);
                break;
            case "keycloak":
                server = new KeycloakDirectoryServer(data);
                break;
            case "okta":
                server = new OktaDirectoryServer(data);
                break;
            case "onelogin":
                server = new OneLoginDirectoryServer(data);
                break;
            default:
                System.err.println("unknown provider " + args[0]);
                System.exit(2);
                return;
        }
        server.start(Integer.parseInt(args[1]));
        System.out.println(args[0] + " directory API at " + server.getBaseUrl() + " with " + data.users.size()
                + " users and " + data.groups.size() + " groups");
    }

    public void start() throws IOException {
        start(0);
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, getClass().getSimpleName());
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::answer);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
        }
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Every access token issued so far stops being valid, as when it expires. */
    public void expireTokens() {
        accessTokens.clear();
    }

    /** At most {@code limit} requests per window of {@code windowSeconds}; 0 for no limit. */
    public synchronized void setRateLimit(int limit, int windowSeconds) {
        this.rateLimit = limit;
        this.rateLimitWindowSeconds = windowSeconds;
        this.rateLimitWindowEnd = Instant.EPOCH;
        this.rateLimitUsed = 0;
    }

    /** The requests received so far, as "METHOD path?query". */
    public List<String> getRequestLog() {
        return new ArrayList<>(requestLog);
    }

    protected abstract void handle(Call call) throws IOException;

    private void answer(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        requestLog.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath() + (query == null ? "" : "?" + query));
        try {
            Call call;
            try {
                call = new Call(exchange);
            } catch (IOException | IllegalArgumentException e) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            try {
                handle(call);
            } catch (NumberFormatException e) {
                call.send(400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                call.send(500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    // ---- rate limit

    /** Counts this request; false when it is over the limit. */
    protected synchronized boolean countRequest() {
        rollWindow();
        if (rateLimit <= 0) {
            return true;
        }
        if (rateLimitUsed >= rateLimit) {
            return false;
        }
        rateLimitUsed++;
        return true;
    }

    private void rollWindow() {
        Instant now = Instant.now();
        if (!now.isBefore(rateLimitWindowEnd)) {
            rateLimitWindowEnd = now.plusSeconds(rateLimitWindowSeconds);
            rateLimitUsed = 0;
        }
    }

    protected synchronized int getRateLimit() {
        return rateLimit;
    }

    protected synchronized int getRateLimitRemaining() {
        rollWindow();
        return Math.max(0, rateLimit - rateLimitUsed);
    }

    protected synchronized Instant getRateLimitReset() {
        rollWindow();
        return rateLimitWindowEnd;
    }

    // ---- tokens and clients

    protected static String newToken() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** Issues an access token that lives {@code tokenLifetimeSeconds}. */
    protected String issueAccessToken() {
        String token = newToken();
        // The token carries no scope, audience or client, so any token issued here is accepted by
        // isValidAccessToken on any path that checks it, whatever grant produced it, until it
        // expires or expireTokens runs. Real providers limit a token to the scopes it was granted.
        accessTokens.put(token, Instant.now().plusSeconds(data.tokenLifetimeSeconds));
        return token;
    }

    protected boolean isValidAccessToken(String token) {
        if (token == null) {
            return false;
        }
        Instant expiry = accessTokens.get(token);
        if (expiry == null) {
            return false;
        }
        if (Instant.now().isAfter(expiry)) {
            accessTokens.remove(token);
            return false;
        }
        return true;
    }

    /** The token of an {@code Authorization: Bearer <token>} header, or null. */
    protected static String bearerToken(Call call) {
        String header = call.header("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        return header.substring(7).trim();
    }

    /** Whether the request names this directory's client, in form fields or with HTTP basic. */
    protected boolean isClientAuthenticated(Call call) {
        String clientId = call.param("client_id");
        String clientSecret = call.param("client_secret");
        String header = call.header("Authorization");
        if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
            String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = decoded.indexOf(':');
            if (colon >= 0) {
                clientId = decode(decoded.substring(0, colon));
                clientSecret = decode(decoded.substring(colon + 1));
            }
        }
        return data.clientId != null && data.clientId.equals(clientId)
                && data.clientSecret != null && data.clientSecret.equals(clientSecret);
    }

    /**
     * The token endpoint of the client-credentials grant: a bearer token for this directory's client, or the OAuth2
     * error.
     */
    protected void clientCredentialsToken(Call call) throws IOException {
        if (!"POST".equals(call.method)) {
            call.sendJson(405, Collections.singletonMap("error", "invalid_request"));
            return;
        }
        if (!"client_credentials".equals(call.param("grant_type"))) {
            call.sendJson(400, oauthError("unsupported_grant_type", "grant_type must be client_credentials"));
            return;
        }
        if (!isClientAuthenticated(call)) {
            call.sendJson(401, oauthError("invalid_client", "Invalid client or invalid client credentials"));
            return;
        }
        Map<String, Object> token = new LinkedHashMap<>();
        token.put("token_type", "Bearer");
        token.put("expires_in", data.tokenLifetimeSeconds);
        token.put("access_token", issueAccessToken());
        call.sendJson(200, token);
    }

    protected static Map<String, Object> oauthError(String error, String description) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", error);
        body.put("error_description", description);
        return body;
    }

    // ---- paging and values

    protected static <T> List<T> page(List<T> all, int offset, int size) {
        if (offset >= all.size() || size <= 0) {
            return Collections.emptyList();
        }
        return new ArrayList<>(all.subList(Math.max(0, offset), Math.min(all.size(), offset + size)));
    }

    protected static int intParam(Call call, String name, int defaultValue) {
        String value = call.param(name);
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        return Integer.parseInt(value);
    }

    /** The page size where the client sends none. */
    protected int defaultPageSize(int apiDefault) {
        return data.pageSize != null ? data.pageSize : apiDefault;
    }

    protected static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    protected static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    /** An id as the API writes it: a number when it is one. */
    protected static Object idValue(String id) {
        return id.matches("[0-9]{1,18}") ? (Object) Long.valueOf(id) : id;
    }

    /** One request: method, decoded path segments, query and form parameters, headers; and the answer. */
    protected final class Call {
        public final HttpExchange exchange;
        public final String method;
        public final List<String> segments = new ArrayList<>();
        private final Map<String, String> params = new LinkedHashMap<>();

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
                if (!segment.isEmpty()) {
                    segments.add(decode(segment.replace("+", "%2B")));
                }
            }
            parse(exchange.getRequestURI().getRawQuery());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if ("POST".equals(method) && contentType != null) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (contentType.startsWith("application/x-www-form-urlencoded")) {
                    parse(body);
                } else if (contentType.startsWith("application/json") && !body.isBlank()) {
                    Map<?, ?> json = JSON.readValue(body, Map.class);
                    json.forEach((name, value) -> params.put(String.valueOf(name), value == null ? null : String.valueOf(value)));
                }
            }
        }

        private void parse(String query) {
            if (query == null || query.isEmpty()) {
                return;
            }
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                String name = decode(equals < 0 ? pair : pair.substring(0, equals));
                params.putIfAbsent(name, equals < 0 ? "" : decode(pair.substring(equals + 1)));
            }
        }

        public String param(String name) {
            return params.get(name);
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public String segment(int index) {
            return index < segments.size() ? segments.get(index) : null;
        }

        /** The URL of this request with the given query parameter set to a new value. */
        public String urlWith(String name, String value) {
            StringBuilder url = new StringBuilder(getBaseUrl()).append(exchange.getRequestURI().getRawPath());
            String separator = "?";
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    String pairName = decode(pair.contains("=") ? pair.substring(0, pair.indexOf('=')) : pair);
                    if (!pairName.equals(name)) {
                        url.append(separator).append(pair);
                        separator = "&";
                    }
                }
            }
            return url.append(separator).append(encode(name)).append('=').append(encode(value)).toString();
        }

        public void addHeader(String name, String value) {
            exchange.getResponseHeaders().add(name, value);
        }

        public void sendJson(int status, Object body) throws IOException {
            byte[] bytes;
            try {
                bytes = JSON.writeValueAsBytes(body);
            } catch (JsonProcessingException e) {
                throw new IOException(e);
            }
            send(status, "application/json", bytes);
        }

        public void send(int status, String contentType, byte[] bytes) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        }

        public void redirect(String location) throws IOException {
            exchange.getResponseHeaders().set("Location", location);
            exchange.sendResponseHeaders(302, -1);
        }
    }
}
