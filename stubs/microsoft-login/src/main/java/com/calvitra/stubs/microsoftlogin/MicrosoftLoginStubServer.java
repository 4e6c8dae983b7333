/*
 * Stand-in for the Microsoft identity platform (login.microsoftonline.com) as the SharePoint
 * sign-in calls it (client: collection.service.ConnectorService; setting sharepoint.login.microsoft.url,
 * or the loginUrl of the SharePoint settings). It knows one registered application (tenant id,
 * client id, client secret) and one user, who is signed in at once, without a page:
 *   GET  /{tenant}/oauth2/v2.0/authorize?client_id&redirect_uri&response_type=code[&state]
 *        redirects to redirect_uri with a one-time code (and the state), or with error=unauthorized_client
 *        for an unknown tenant or client;
 *   POST /{tenant}/oauth2/v2.0/token (form: client_id, client_secret, grant_type authorization_code with
 *        code and the same redirect_uri, or refresh_token with refresh_token) answers new access and
 *        refresh tokens; a wrong client or secret is 401 invalid_client, an unknown, used or mismatched
 *        code or refresh token 400 invalid_grant.
 * It also stands in for Microsoft Graph (setting sharepoint.graph.url = graphUrl(), that is {base}/v1.0)
 * for the two SharePoint item calls ConnectorService makes, with a bearer access token it issued
 * (any other is 401), serving the files of a folder given at start as FOLDER/{host}/{sitePath}/{path}:
 *   GET /v1.0/sites/{host}[:{sitePath}:]/drive/root:/{path}:?$select=id,name,file answers the item's id,
 *        name and file.hashes.sha256Hash (the SHA-256 of its bytes, upper-case hex);
 *   GET /v1.0/sites/{host}[:{sitePath}:]/drive/root:/{path}:/content answers its bytes;
 *   a file that is not there is 404 itemNotFound.
 * Start it in-process with start(0, tenant, clientId, secret[, folder]) or run
 * main(port, tenant, clientId, secret[, folder]).
 */
package com.calvitra.stubs.microsoftlogin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/** An in-process Microsoft login (OAuth 2 authorization code flow) for tests and local runs. */
public final class MicrosoftLoginStubServer implements AutoCloseable {

    private final HttpServer server;
    private final String tenantId;
    private final String clientId;
    private final String clientSecret;
    /** Codes not yet redeemed, with the redirect URI they were issued for. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, Boolean> refreshTokens = new ConcurrentHashMap<>();
    /** The access tokens issued, which Graph accepts. */
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    /** The SharePoint files Graph serves (none when null). */
    private final Path folder;

    private MicrosoftLoginStubServer(int port, String tenantId, String clientId, String clientSecret, Path folder)
            throws IOException {
        this.tenantId = tenantId;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.folder = folder == null ? null : folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts on the loopback interface (port 0: any free port) with the one registered application. */
    public static MicrosoftLoginStubServer start(int port, String tenantId, String clientId, String clientSecret)
            throws IOException {
        return new MicrosoftLoginStubServer(port, tenantId, clientId, clientSecret, null);
    }

    /** As above, with Graph serving the SharePoint files under {@code folder}. */
    public static MicrosoftLoginStubServer start(int port, String tenantId, String clientId, String clientSecret,
            Path folder) throws IOException {
        return new MicrosoftLoginStubServer(port, tenantId, clientId, clientSecret, folder);
    }

    public static void main(String[] args) throws IOException {
        MicrosoftLoginStubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8095,
                args.length > 1 ? args[1] : "local-tenant", args.length > 2 ? args[2] : "local-client",
                args.length > 3 ? args[3] : "local-secret", args.length > 4 ? Path.of(args[4]) : null);
        System.out.println("Microsoft login stand-in listening on " + stub.loginUrl() + ", Graph on " + stub.graphUrl());
    }

    /** The login base address (the value of sharepoint.login.microsoft.url). */
    public String loginUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The Graph base address (the value of sharepoint.graph.url). */
    public String graphUrl() {
        return loginUrl() + "/v1.0";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getRawPath();
            String prefix = "/" + tenantId + "/oauth2/v2.0/";
            String method = exchange.getRequestMethod();
            if (method.equals("GET") && path.endsWith("/oauth2/v2.0/authorize")) {
                authorize(exchange, path.equals(prefix + "authorize"));
            } else if (method.equals("POST") && path.endsWith("/oauth2/v2.0/token")) {
                token(exchange, path.equals(prefix + "token"));
            } else if (method.equals("GET") && path.startsWith("/v1.0/sites/")) {
                graph(exchange, path.substring("/v1.0/sites/".length()));
            } else {
                send(exchange, 404, "{\"error\":\"not_found\"}");
            }
        }
    }

    private void authorize(HttpExchange exchange, boolean knownTenant) throws IOException {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String redirectUri = query.get("redirect_uri");
        if (redirectUri == null || !"code".equals(query.get("response_type"))) {
            send(exchange, 400, "{\"error\":\"invalid_request\"}");
            return;
        }
        StringBuilder location = new StringBuilder(redirectUri).append(redirectUri.contains("?") ? '&' : '?');
        if (knownTenant && clientId.equals(query.get("client_id"))) {
            String code = UUID.randomUUID().toString();
            codes.put(code, redirectUri);
            location.append("code=").append(code);
        } else {
            location.append("error=unauthorized_client&error_description=")
                    .append(URLEncoder.encode("The application is not registered in this tenant", StandardCharsets.UTF_8));
        }
        if (query.containsKey("state")) {
            location.append("&state=").append(URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().add("Location", location.toString());
        exchange.sendResponseHeaders(302, -1);
    }

    private void token(HttpExchange exchange, boolean knownTenant) throws IOException {
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!knownTenant || !clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
            send(exchange, 401, "{\"error\":\"invalid_client\"}");
            return;
        }
        boolean granted = switch (String.valueOf(form.get("grant_type"))) {
            case "authorization_code" -> form.get("code") != null && form.get("redirect_uri") != null
                    && codes.remove(form.get("code"), form.get("redirect_uri"));
            case "refresh_token" -> form.get("refresh_token") != null && refreshTokens.remove(form.get("refresh_token")) != null;
            default -> false;
        };
        if (!granted) {
            send(exchange, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        String refreshToken = UUID.randomUUID().toString();
        refreshTokens.put(refreshToken, true);
        String accessToken = UUID.randomUUID().toString();
        accessTokens.add(accessToken);
        send(exchange, 200, "{\"token_type\":\"Bearer\",\"expires_in\":3600,\"scope\":\"https://graph.microsoft.com/.default\","
                + "\"access_token\":\"" + accessToken + "\",\"refresh_token\":\"" + refreshToken + "\"}");
    }

    /** A drive item of a site's default library, by path: {host}[:{sitePath}:]/drive/root:/{path}:[/content]. */
    private void graph(HttpExchange exchange, String rawItem) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ") || !accessTokens.contains(authorization.substring(7))) {
            send(exchange, 401, "{\"error\":{\"code\":\"InvalidAuthenticationToken\",\"message\":\"Access token is empty or invalid.\"}}");
            return;
        }
        String item = URLDecoder.decode(rawItem, StandardCharsets.UTF_8);
        int drive = item.indexOf("/drive/root:/");
        boolean content = item.endsWith(":/content");
        String filePath = drive < 0 ? ""
                : item.substring(drive + "/drive/root:/".length(), item.length() - (content ? "/content".length() : 0));
        if (!filePath.endsWith(":")) {
            send(exchange, 400, "{\"error\":{\"code\":\"invalidRequest\",\"message\":\"Unsupported item address.\"}}");
            return;
        }
        String site = item.substring(0, drive);
        int sitePathStart = site.endsWith(":") ? site.indexOf(":/") : -1;
        String host = sitePathStart < 0 ? site : site.substring(0, sitePathStart);
        String sitePath = sitePathStart < 0 ? "" : site.substring(sitePathStart + 2, site.length() - 1);
        Path file = folder == null ? null
                : folder.resolve(host).resolve(sitePath).resolve(filePath.substring(0, filePath.length() - 1)).normalize();
        if (file == null || !file.startsWith(folder) || !Files.isRegularFile(file)) {
            send(exchange, 404, "{\"error\":{\"code\":\"itemNotFound\",\"message\":\"The resource could not be found.\"}}");
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        if (content) {
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
            return;
        }
        send(exchange, 200, "{\"id\":\"" + UUID.nameUUIDFromBytes(folder.relativize(file).toString().getBytes(StandardCharsets.UTF_8))
                + "\",\"name\":\"" + file.getFileName().toString().replace("\\", "\\\\").replace("\"", "\\\"")
                + "\",\"file\":{\"hashes\":{\"sha256Hash\":\"" + sha256(bytes) + "\"}}}");
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return values;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            values.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
