package com.calvitra.systemaisettings.service;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Rewrites the OpenAI client's requests for Azure OpenAI's per-deployment route: a request to
 * {@code {endpoint}/openai/v1/<operation>} goes to
 * {@code {endpoint}/openai/deployments/<deployment>/<operation>?api-version=<version>}, and it
 * authenticates with the {@code api-key} header instead of a bearer token.
 */
public class AzureDeploymentRouteInterceptor implements Interceptor {

  static final String API_KEY_HEADER = "api-key";
  static final String AUTHORIZATION_HEADER = "Authorization";
  static final String API_VERSION_PARAMETER = "api-version";
  private static final String V1_SEGMENT = "/openai/v1";

  private final String baseUrl;
  private final String deployment;
  private final String apiKey;
  private final String apiVersion;

  public AzureDeploymentRouteInterceptor(String baseUrl, String deployment, String apiKey, String apiVersion) {
    this.baseUrl = baseUrl;
    this.deployment = deployment;
    this.apiKey = apiKey;
    this.apiVersion = apiVersion;
  }

  @Override
  public Response intercept(Chain chain) throws IOException {
    Request request = chain.request();
    Request.Builder rewritten = request.newBuilder()
        .header(API_KEY_HEADER, apiKey)
        .removeHeader(AUTHORIZATION_HEADER);
    HttpUrl target = deploymentUrl(request.url());
    if (target != null) {
      rewritten.url(target);
    }
    return chain.proceed(rewritten.build());
  }

  /** The per-deployment URL of a request under the v1 base, or null for any other URL. */
  HttpUrl deploymentUrl(HttpUrl url) {
    String full = url.toString();
    String query = url.encodedQuery();
    String withoutQuery = query == null ? full : full.substring(0, full.indexOf('?'));
    String base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    if (!withoutQuery.startsWith(base)) {
      return null;
    }
    String operation = withoutQuery.substring(base.length());
    String root = base.endsWith(V1_SEGMENT) ? base.substring(0, base.length() - V1_SEGMENT.length()) : base;
    HttpUrl target = HttpUrl.parse(root + "/openai/deployments/" + deployment + operation);
    if (target == null) {
      return null;
    }
    HttpUrl.Builder builder = target.newBuilder();
    if (query != null) {
      builder.encodedQuery(query);
    }
    return builder.setQueryParameter(API_VERSION_PARAMETER, apiVersion).build();
  }
}
