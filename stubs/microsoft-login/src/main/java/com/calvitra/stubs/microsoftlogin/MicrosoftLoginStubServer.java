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
 * Microsoft Graph is not stood in for. Start it in-process with start(0, tenant, clientId, secret) or
 * run main(port, tenant, clientId, secret).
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
import java.util.LinkedHashMap;
import java.util.Map;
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

    private MicrosoftLoginStubServer(int port, String tenantId, String clientId, String clientSecret) throws IOException {
        this.tenantId = tenantId;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts on the loopback interface (port 0: any free port) with the one registered application. */
    public static MicrosoftLoginStubServer start(int port, String tenantId, String clientId, String clientSecret)
            throws IOException {
        return new MicrosoftLoginStubServer(port, tenantId, clientId, clientSecret);
    }

    public static void main(String[] args) throws IOException {
        MicrosoftLoginStubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8095,
                args.length > 1 ? args[1] : "local-tenant", args.length > 2 ? args[2] : "local-client",
                args.length > 3 ? args[3] : "local-secret");
        System.out.println("Microsoft login stand-in listening on " + stub.loginUrl());
    }

    /** The login base address (the value of sharepoint.login.microsoft.url). */
    public String loginUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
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
        send(exchange, 200, "{\"token_type\":\"Bearer\",\"expires_in\":3600,\"scope\":\"https://graph.microsoft.com/.default\","
                + "\"access_token\":\"" + UUID.randomUUID() + "\",\"refresh_token\":\"" + refreshToken + "\"}");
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
