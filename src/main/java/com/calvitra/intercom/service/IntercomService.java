package com.calvitra.intercom.service;

import com.calvitra.intercom.config.IntercomProperties;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jakarta.annotation.PreDestroy;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClient;

/**
 * Sends user events to Intercom and supplies the messenger settings. When Intercom is not enabled
 * (the default) every call is a no-op. Events are posted on a single background thread, so a slow
 * or failing Intercom never delays or breaks the user action that raised them.
 */
@Slf4j
@Service
public class IntercomService {

    private final IntercomProperties properties;
    private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "intercom-events");
        t.setDaemon(true);
        return t;
    });

    public IntercomService(IntercomProperties properties) {
        this.properties = properties;
    }

    public boolean isIntercomEnabled() {
        return properties.isEnabled() && StringUtils.isNotBlank(properties.getAppId());
    }

    public String getAppId() {
        return isIntercomEnabled() ? properties.getAppId() : null;
    }

    /**
     * HMAC-SHA256 of the username with the identity-verification secret, in lower-case hex, as the
     * Intercom messenger expects for {@code user_hash}.
     */
    public String generateUserHash(String username) throws NoSuchAlgorithmException, InvalidKeyException {
        if (StringUtils.isBlank(properties.getSecretKey()) || username == null) {
            return null;
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(properties.getSecretKey().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return HexFormat.of().formatHex(mac.doFinal(username.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Records that {@code username} did {@code eventName} at {@code date}. Does nothing when
     * Intercom is off or not fully configured.
     */
    public void sendUserEvent(String username, String eventName, Date date) {
        if (!isIntercomEnabled() || StringUtils.isAnyBlank(username, eventName, properties.getApiUrl(),
                properties.getAccessToken())) {
            return;
        }
        long createdAt = (date != null ? date.getTime() : System.currentTimeMillis()) / 1000L;
        Map<String, Object> body = Map.of("event_name", eventName, "created_at", createdAt, "user_id", username);
        sender.execute(() -> post(body));
    }

    private void post(Map<String, Object> body) {
        try {
            RestClient.create(StringUtils.removeEnd(properties.getApiUrl(), "/"))
                    .post()
                    .uri("/events")
                    .header("Authorization", "Bearer " + properties.getAccessToken())
                    .contentType(MediaType.APPLICATION_JSON)
                    .accept(MediaType.APPLICATION_JSON)
                    .body(body)
                    .retrieve()
                    .toBodilessEntity();
        } catch (Exception e) {
            log.warn("Could not send Intercom event {}: {}", body.get("event_name"), e.getMessage());
        }
    }

    @PreDestroy
    void shutdown() {
        sender.shutdown();
    }
}
