/*
 * Reads the eBuy mailbox through Microsoft Graph with an app registration (client-credentials
 * grant). The app signs in with its client secret (the settings' password) or, with certificate
 * auth, with a JWT client assertion signed by the key of the stored PFX certificate. Unread Inbox
 * messages are handed to EbuyEmailIngestService and then marked read in one $batch call. The
 * token base URL is the settings' sharepoint URL or the configured default; the users base URL is
 * the settings' Graph URL or inbound-email.graph.default-url.
 */
package com.calvitra.inboundemail.receiver;

import com.calvitra.ebuy.service.EbuyEmailIngestService;
import com.calvitra.inboundemail.domain.GraphAccessToken;
import com.calvitra.inboundemail.domain.InboundMailServerSettings;
import com.calvitra.inboundemail.exceptions.ClientCredentialException;
import com.calvitra.inboundemail.exceptions.GraphEmailReceiverException;
import com.calvitra.inboundemail.exceptions.GraphMailboxException;
import com.calvitra.inboundemail.exceptions.PfxCertException;
import com.calvitra.inboundemail.service.GraphAPIHelper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Keeps no state between calls apart from its injected collaborators and a shared ObjectMapper.
 * Each public mailbox call requests a fresh token.
 */
@Slf4j
@Component
public class GraphEmailReceiver {

    static final String GRAPH_SCOPE_PATH = "/.default";
    /**
     * Sent as client_assertion_type only on certificate sign-in, together with the signed JWT.
     */
    static final String CLIENT_ASSERTION_TYPE = "urn:ietf:params:oauth:client-assertion-type:jwt-bearer";

    private final GraphAPIHelper graphAPIHelper;
    private final EbuyEmailIngestService ingestService;
    private final String defaultGraphUrl;
    private final ObjectMapper objectMapper = new ObjectMapper();

    public GraphEmailReceiver(GraphAPIHelper graphAPIHelper, @Lazy EbuyEmailIngestService ingestService,
                              @Value("${inbound-email.graph.default-url:https://graph.microsoft.com/v1.0/users/}")
                              String defaultGraphUrl) {
        this.graphAPIHelper = graphAPIHelper;
        this.ingestService = ingestService;
        this.defaultGraphUrl = defaultGraphUrl;
    }

    /** The login base URL the token endpoint is built on. */
    public String resolveLoginEndpoint(String sharepointUrl) {
        return graphAPIHelper.getLoginBaseUrl(sharepointUrl);
    }

    /** The OAuth token endpoint of the tenant. */
    public String resolveTokenEndpoint(String tenant, String sharepointUrl) {
        // The result is both the URL the token form is posted to and the aud claim of the
        // certificate's client assertion.
        return graphAPIHelper.getAuthority(tenant, sharepointUrl);
    }

    /** The Graph users base URL, ending with a slash. */
    public String resolveGraphEndpoint(String graphUrl) {
        String url = StringUtils.isBlank(graphUrl) ? defaultGraphUrl : graphUrl.trim();
        return url.endsWith("/") ? url : url + "/";
    }

    /** Whether the password opens the PKCS#12 certificate and it holds a private key. */
    public boolean opensPfxCertificate(byte[] pfx, String password) {
        try {
            // loadKeyEntry wraps every failure in PfxCertException, so this returns false for
            // missing bytes, a wrong password or a store without a private key.
            return loadKeyEntry(pfx, password) != null;
        } catch (PfxCertException e) {
            return false;
        }
    }

    /** Obtains a token and reads one message of the mailbox. */
    public void testConnection(InboundMailServerSettings settings) throws Exception {
        // The token is requested first, so a sign-in failure is thrown before any mailbox request
        // is sent.
        String token = accessToken(settings);
        try (CloseableHttpClient client = graphAPIHelper.getHttpClient()) {
            HttpGet get = new HttpGet(graphAPIHelper.getMailboxUrl(settings.getMailboxUsername(),
                    resolveGraphEndpoint(settings.getGraphUrl())) + "?$top=1&$select=id");
            get.setHeader("Authorization", "Bearer " + token);
            try (CloseableHttpResponse response = client.execute(get)) {
                int status = graphAPIHelper.getStatusCode(response);
                // A 404 is reported as an unknown mailbox. Any other non-200 status is reported as
                // a read failure that points to the Mail.Read permission.
                if (status != 200) {
                    throw new GraphMailboxException(status == 404
                            ? "The mailbox " + settings.getMailboxUsername() + " was not found."
                            : "The mailbox could not be read (HTTP " + status + "). Check the app's Mail.Read permission.");
                }
            }
        }
    }

    /** Processes the unread Inbox messages and marks them read. */
    public void downloadAndProcessEmails(InboundMailServerSettings settings) throws Exception {
        // One token serves both the message listing and the mark-as-read batch.
        String token = accessToken(settings);
        String graphUrl = resolveGraphEndpoint(settings.getGraphUrl());
        String user = settings.getMailboxUsername();
        List<String> processed = new ArrayList<>();
        try (CloseableHttpClient client = graphAPIHelper.getHttpClient()) {
            HttpGet get = new HttpGet(graphAPIHelper.getBulkMessagesUrl(user, graphUrl));
            get.setHeader("Authorization", "Bearer " + token);
            JsonNode messages;
            try (CloseableHttpResponse response = client.execute(get)) {
                int status = graphAPIHelper.getStatusCode(response);
                // The body is read while the response is still open, before the status check.
                String body = graphAPIHelper.getResponseString(response.getEntity());
                if (status != 200) {
                    throw new GraphMailboxException("Reading the mailbox failed (HTTP " + status + ")");
                }
                // If the response has no "value" array, path returns a missing node, and iterating
                // it yields no messages. A body that is not JSON makes readTree throw.
                messages = objectMapper.readTree(body).path("value");
            }
            // Each message has its own try. A message whose ingest fails is logged and left out of
            // processed, so it is not marked read.
            for (JsonNode message : messages) {
                try {
                    List<String> recipients = new ArrayList<>();
                    // Only To recipients are collected; Cc is not read. An entry without an
                    // address adds "".
                    message.path("toRecipients").forEach(r -> recipients.add(r.path("emailAddress").path("address").asText()));
                    // asText(null) passes null to ingest when the subject or body content is
                    // absent.
                    ingestService.ingest(message.path("subject").asText(null),
                            message.path("body").path("content").asText(null), recipients);
                    // The id is recorded only after ingest returns without throwing.
                    processed.add(message.path("id").asText());
                } catch (Exception e) {
                    log.warn("Could not process Graph e-mail '{}': {}", message.path("subject").asText(), e.getMessage());
                }
            }
            // With nothing ingested, no $batch request is sent.
            if (!processed.isEmpty()) {
                HttpPost batch = new HttpPost(graphAPIHelper.getBatchUrl(graphBase(graphUrl)));
                batch.setHeader("Authorization", "Bearer " + token);
                batch.setEntity(new StringEntity(graphAPIHelper.buildMarkAsReadBatchBody(user, processed),
                        ContentType.APPLICATION_JSON));
                try (CloseableHttpResponse response = client.execute(batch)) {
                    // A failed batch is only logged. Those messages were already ingested and stay
                    // unread, so a later call hands them to ingest again. A 200 from Graph $batch
                    // covers the batch as a whole; each sub-request carries its own status inside
                    // the body.
                    if (graphAPIHelper.getStatusCode(response) != 200) {
                        log.warn("Marking {} e-mails read failed (HTTP {})", processed.size(),
                                graphAPIHelper.getStatusCode(response));
                    }
                }
            }
        }
        // Counts messages ingested, whether or not they were marked read.
        log.info("Processed {} e-mails from the Graph mailbox {}", processed.size(), user);
    }

    /** The scheme and host of the users URL (https://graph.microsoft.com), for $batch. */
    private static String graphBase(String graphUrl) {
        URI uri = URI.create(graphUrl);
        return uri.getScheme() + "://" + uri.getAuthority();
    }

    private String accessToken(InboundMailServerSettings settings) throws GraphEmailReceiverException {
        // A null tenant is passed on as "" and surrounding spaces are removed.
        String tokenEndpoint = resolveTokenEndpoint(StringUtils.trimToEmpty(settings.getGraphTenant()),
                settings.getSharepointUrl());
        List<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("client_id", settings.getGraphClientId()));
        // The scope follows the configured Graph host, so the token is issued for the same host
        // the mailbox calls go to.
        form.add(new BasicNameValuePair("scope", graphBase(resolveGraphEndpoint(settings.getGraphUrl())) + GRAPH_SCOPE_PATH));
        form.add(new BasicNameValuePair("grant_type", "client_credentials"));
        try {
            // Boolean.TRUE.equals treats a null flag as client-secret sign-in.
            if (Boolean.TRUE.equals(settings.getGraphCertificateAuth())) {
                form.add(new BasicNameValuePair("client_assertion_type", CLIENT_ASSERTION_TYPE));
                form.add(new BasicNameValuePair("client_assertion", clientAssertion(settings, tokenEndpoint)));
            } else {
                if (StringUtils.isBlank(settings.getPassword())) {
                    throw new ClientCredentialException("The client secret is missing.");
                }
                form.add(new BasicNameValuePair("client_secret", settings.getPassword()));
            }
        } catch (PfxCertException | ClientCredentialException e) {
            // Both build failures are wrapped, and the cause keeps its message meant for the user.
            throw new GraphEmailReceiverException("Could not build the token request", e);
        }
        try (CloseableHttpClient client = graphAPIHelper.getHttpClient()) {
            HttpPost post = new HttpPost(tokenEndpoint);
            post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
            try (CloseableHttpResponse response = client.execute(post)) {
                int status = graphAPIHelper.getStatusCode(response);
                String body = graphAPIHelper.getResponseString(response.getEntity());
                if (status != 200) {
                    // A blank error body is read as "{}", so the cause's message is null. A
                    // non-JSON body throws JsonProcessingException, an IOException, which the
                    // catch below rewraps as "Token request failed: …".
                    JsonNode error = objectMapper.readTree(StringUtils.defaultIfBlank(body, "{}"));
                    throw new GraphEmailReceiverException("Token request failed (HTTP " + status + ")",
                            new ClientCredentialException(error.path("error_description").asText(null)));
                }
                GraphAccessToken token = graphAPIHelper.getGraphAccessToken(body);
                if (token.getAccessToken() == null) {
                    throw new GraphEmailReceiverException("The token response holds no access token");
                }
                return token.getAccessToken();
            }
        } catch (IOException e) {
            throw new GraphEmailReceiverException("Token request failed: " + e.getMessage(), e);
        }
    }

    /** A JWT (RS256) naming the app, signed with the certificate's key, as Microsoft identity expects. */
    private String clientAssertion(InboundMailServerSettings settings, String tokenEndpoint) throws PfxCertException {
        // A PfxCertException from loading propagates as is. The catch below covers only building
        // and signing the JWT.
        KeyStore.PrivateKeyEntry entry = loadKeyEntry(settings.getGraphPfxCert(), settings.getGraphPfxPassword());
        try {
            X509Certificate certificate = (X509Certificate) entry.getCertificate();
            Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
            // x5t is the base64url form of the SHA-1 digest of the DER-encoded certificate, which
            // Microsoft identity uses to find the uploaded certificate.
            String thumbprint = url.encodeToString(MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded()));
            // nbf is now and exp is now plus 600, so the assertion is valid for ten minutes.
            long now = Instant.now().getEpochSecond();
            // Map.of gives no key order, so the JSON key order can vary. That is fine, because the
            // signature covers exactly the bytes encoded here.
            String header = objectMapper.writeValueAsString(java.util.Map.of("alg", "RS256", "typ", "JWT", "x5t", thumbprint));
            // aud must be the token endpoint. iss and sub are both the client id, and jti is
            // random for each assertion.
            String payload = objectMapper.writeValueAsString(java.util.Map.of(
                    "aud", tokenEndpoint, "iss", settings.getGraphClientId(), "sub", settings.getGraphClientId(),
                    "jti", UUID.randomUUID().toString(), "nbf", now, "exp", now + 600));
            // The JWT signing input is base64url(header) + "." + base64url(payload), without
            // padding.
            String signingInput = url.encodeToString(header.getBytes(StandardCharsets.UTF_8)) + "."
                    + url.encodeToString(payload.getBytes(StandardCharsets.UTF_8));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(entry.getPrivateKey());
            // ASCII is enough, because base64url output and the dot are ASCII only.
            signature.update(signingInput.getBytes(StandardCharsets.US_ASCII));
            return signingInput + "." + url.encodeToString(signature.sign());
        } catch (Exception e) {
            // Catches any failure here, such as a certificate that is not X.509, a key that is not
            // RSA, or a missing algorithm, and wraps it.
            throw new PfxCertException("The PFX certificate's key could not sign the sign-in request.", e);
        }
    }

    /**
     * The first alias that holds both a key and a non-empty certificate chain is used. The same
     * password opens the store and the key.
     */
    private static KeyStore.PrivateKeyEntry loadKeyEntry(byte[] pfx, String password) throws PfxCertException {
        if (pfx == null || pfx.length == 0) {
            throw new PfxCertException("The PFX certificate is missing.");
        }
        // A null password is tried as an empty one.
        char[] secret = password == null ? new char[0] : password.toCharArray();
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(new ByteArrayInputStream(pfx), secret);
            for (String alias : Collections.list(store.aliases())) {
                if (store.isKeyEntry(alias)) {
                    PrivateKey key = (PrivateKey) store.getKey(alias, secret);
                    var chain = store.getCertificateChain(alias);
                    if (key != null && chain != null && chain.length > 0) {
                        return new KeyStore.PrivateKeyEntry(key, chain);
                    }
                }
            }
            throw new PfxCertException("The PFX certificate holds no private key.");
        } catch (PfxCertException e) {
            // Rethrown unchanged so that "no private key" is not replaced by the wrong-password
            // message below.
            throw e;
        } catch (Exception e) {
            throw new PfxCertException("The PFX password does not open the certificate.", e);
        }
    }
}
