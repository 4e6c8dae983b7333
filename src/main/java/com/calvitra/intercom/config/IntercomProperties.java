package com.calvitra.intercom.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Intercom settings, bound from {@code intercom.*}. Intercom is off unless {@code enabled} is true
 * and an app id is set; then events go to {@code api-url} with {@code access-token}, and the
 * messenger's identity-verification hash is keyed with {@code secret-key}.
 */
@Data
@Configuration
@ConfigurationProperties(prefix = "intercom")
public class IntercomProperties {

    private boolean enabled = false;

    /** Messenger app id, handed to the browser. */
    private String appId;

    /** Identity-verification secret used for the user hash. */
    private String secretKey;

    /** REST API access token for server-side events. */
    private String accessToken;

    /** REST API base URL (for example https://api.intercom.io). */
    private String apiUrl;
}
