/*
 * Supplies the URLs, JSON bodies and HTTP helpers used to read Microsoft Graph mailboxes and
 * obtain tokens. Mailbox URLs are built by appending the user directly to a caller-supplied Graph
 * base URL. Sub-request URLs inside a batch are relative paths that start at /users/. The token
 * endpoint base comes from a per-settings URL when one is present, otherwise from a configurable
 * property. Responses are read with Jackson and Apache HttpClient utilities.
 */
package com.calvitra.inboundemail.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.inboundemail.domain.GraphAccessToken;
import com.calvitra.utils.http.ProxyAwareHttpClientFactory;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class GraphAPIHelper {

  // Query for the unread backlog scan: up to 1000 messages with only the listed fields.
  private static final String BULK_SELECT = "?$top=1000&$select=id,subject,from,toRecipients,body,receivedDateTime&$filter=isRead%20eq%20false";

  /**
   * Used by getLoginBaseUrl only when the per-call URL is null or blank.
   */
  @Value("${spring.configuration.custom-graph-security-endpoint:https://login.microsoftonline.com}")
  private String customGraphSecurityEndpoint;

  /** Parse a JSON token response string into a {@link GraphAccessToken}. */
  public GraphAccessToken getGraphAccessToken(String retSrc) throws IOException {
    // A new ObjectMapper is made on each call; IOException is thrown when the text cannot be
    // mapped to GraphAccessToken.
    return new ObjectMapper().readValue(retSrc, GraphAccessToken.class);
  }
  
  /** Delete endpoint for a single mailbox message. */
  public String getGraphMessageDeleteEndpointUrl(String user, String graphEmailId, String graphUrl) {
    // No separator is inserted between graphUrl and user, so graphUrl must already end with one.
    // Only the message id is URL-encoded; user is inserted as given.
    return graphUrl + user + "/mailFolders/Inbox/messages/" + URLEncoder.encode(graphEmailId,
        StandardCharsets.UTF_8);
  }

  /** Base mailbox URL for new-message polling. */
  public String getMailboxUrl(String user, String graphUrl) {
    return graphUrl + user + "/mailFolders/Inbox/messages";
  }

  /** Select-filtered URL for scanning unread backlog messages. */
  public String getBulkMessagesUrl(String user, String graphUrl) {
    // BULK_SELECT already begins the query string with "?", so any extra parameters must be joined
    // with "&".
    return graphUrl + user + "/mailFolders/Inbox/messages" + BULK_SELECT;
  }

  /** Microsoft Graph JSON batch endpoint URL. */
  public String getBatchUrl(String graphBaseUrl) {
    // Here the version path is added by this method, so a trailing slash on graphBaseUrl would
    // produce a double slash before "v1.0".
    return graphBaseUrl + "/v1.0/$batch";
  }

  /** Build the JSON body for a Microsoft Graph $batch request that marks each email as read. */
  public String buildMarkAsReadBatchBody(String user, List<String> emailIds) throws IOException {
    List<Map<String, Object>> requests = new ArrayList<>();
    // Sub-request ids are 1-based positions: three email ids give ids "1", "2" and "3", so each
    // response can be matched back to emailIds by index. An empty list yields a body with an empty
    // requests array.
    for (int i = 0; i < emailIds.size(); i++) {
      Map<String, Object> req = new LinkedHashMap<>();
      req.put("id", String.valueOf(i + 1));
      req.put("method", "PATCH");
      req.put("url", "/users/" + user + "/mailFolders/Inbox/messages/"
          + URLEncoder.encode(emailIds.get(i), StandardCharsets.UTF_8));
      req.put("headers", Map.of("Content-Type", "application/json"));
      // Each sub-request is a PATCH whose JSON body sets isRead to true.
      req.put("body", Map.of("isRead", true));
      requests.add(req);
    }
    return new ObjectMapper().writeValueAsString(Map.of("requests", requests));
  }

  /** HTTP status code from an Apache HTTP response. */
  public int getStatusCode(CloseableHttpResponse response) {
    return response.getStatusLine().getStatusCode();
  }

  /** OAuth token endpoint for the Microsoft identity platform. */
  public String getAuthority(String tenant, String sharepointUrl) {
    // The tenant is inserted unencoded between the login base and "/oauth2/v2.0/token".
    return getLoginBaseUrl(sharepointUrl) + "/" + tenant + "/oauth2/v2.0/token";
  }

  /**
   * Base login URL for the token endpoint: the given URL when set, otherwise the configured
   * endpoint, without trailing slashes.
   */
  public String getLoginBaseUrl(String sharepointUrl) {
    // A null or blank sharepointUrl falls back to the configured endpoint; a given URL is trimmed
    // first, so surrounding spaces never reach the token URL.
    String baseUrl = sharepointUrl != null && !sharepointUrl.isBlank() ? sharepointUrl.trim() : customGraphSecurityEndpoint;
    // Removes every trailing slash, so "x//" becomes "x" and the "/" that getAuthority adds is
    // never doubled.
    while (baseUrl.endsWith("/")) {
      baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
    }
    return baseUrl;
  }
  /** Decode the Apache HTTP response entity to a string. */
  public String getResponseString(HttpEntity entity) throws IOException {
    return EntityUtils.toString(entity);
  }

  /** Apache HTTP client configured with the proxy settings. */
  public CloseableHttpClient getHttpClient() {
    // A new client is built on each call, so the caller owns it and must close it.
    return ProxyAwareHttpClientFactory.configureProxyV4(HttpClientBuilder.create()).build();
  }
}
