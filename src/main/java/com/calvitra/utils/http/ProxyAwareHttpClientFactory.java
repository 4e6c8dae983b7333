/*
 * Makes Apache HTTP clients (HttpClient 4 and 5) route through the JVM's proxy settings
 * (http.proxyHost/https.proxyHost/http.nonProxyHosts, via ProxySelector.getDefault()), the same
 * proxy the LLM clients use. Without proxy settings requests go direct.
 */
package com.calvitra.utils.http;

import java.net.ProxySelector;

public final class ProxyAwareHttpClientFactory {

    private ProxyAwareHttpClientFactory() {
    }

    public static org.apache.http.impl.client.HttpClientBuilder configureProxyV4(
            org.apache.http.impl.client.HttpClientBuilder builder) {
        return builder.setRoutePlanner(
                new org.apache.http.impl.conn.SystemDefaultRoutePlanner(ProxySelector.getDefault()));
    }

    public static org.apache.hc.client5.http.impl.classic.HttpClientBuilder configureProxyV5(
            org.apache.hc.client5.http.impl.classic.HttpClientBuilder builder) {
        return builder.setRoutePlanner(
                new org.apache.hc.client5.http.impl.routing.SystemDefaultRoutePlanner(ProxySelector.getDefault()));
    }
}
