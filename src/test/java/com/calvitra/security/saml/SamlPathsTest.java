/*
 * Checks where two SAML addresses are routed. The SP metadata address forwards to the Spring
 * Security metadata download path, and a direct request there fails inside Saml2MetadataFilter,
 * which shows that the filter handled it. For SSO testing, a system admin posts an identity
 * provider's entity id, SSO address and certificate, and follows the returned redirect address to
 * a 3xx. That redirect's target is then forwarded to the authenticate path of the registration
 * named test. The steps must run in this order, because each request uses the address returned by
 * the one before it.
 */
package com.calvitra.security.saml;

import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.jayway.jsonpath.JsonPath;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/** The SP metadata address reaches the metadata filter; the SSO test address reaches the test set-up filter. */
class SamlPathsTest extends IntegrationTest {

    /** A self-signed identity-provider certificate, valid until 2126. */
    private static final String IDP_CERTIFICATE = "MIIBfTCCASOgAwIBAgIURbmEuyuS19dsr6hGiDp3m3c4yYwwCgYIKoZIzj0EAwIw"
            + "EzERMA8GA1UEAwwIaWRwLnRlc3QwIBcNMjYxMjE2MTYyMjA3WhgPMjEyNjExMjIx"
            + "NjIyMDdaMBMxETAPBgNVBAMMCGlkcC50ZXN0MFkwEwYHKoZIzj0CAQYIKoZIzj0D"
            + "AQcDQgAEx3uEUylSRtQ2mmVkGtO2y3iJfvVJUeH+cU1ko4EuTsm8LVK2pKhX7UEx"
            + "89hsLZh5sqoO3ecNMIngpuLG1wj05KNTMFEwHQYDVR0OBBYEFKPMAAa+12J79SlE"
            + "iJUw1TNHSpJ5MB8GA1UdIwQYMBaAFKPMAAa+12J79SlEiJUw1TNHSpJ5MA8GA1Ud"
            + "EwEB/wQFMAMBAf8wCgYIKoZIzj0EAwIDSAAwRQIgDquXjQh9UVHch0eAn1cMYTOm"
            + "XAQ9XsvMb+scUYXMnEkCIQDGfRSqrBlXT+hGUQdf76gQ4qM8pLzEtj6AM4UWTJoq"
            + "Ew==";

    /**
     * The forwardedUrl check only shows the forward; the next request shows which filter handles
     * the target.
     */
    @Test
    void theMetadataAddressIsAnsweredByTheMetadataFilter() throws Exception {
        // No session is needed, because the metadata address is reached without logging in.
        mockMvc.perform(get("/saml/metadata"))
                .andExpect(forwardedUrl("/saml2/metadata/download"));
        // the OpenSAML stand-in holds no metadata writer: the metadata filter takes the request and fails in it
        assertThatThrownBy(() -> mockMvc.perform(get("/saml2/metadata/download")))
                .hasStackTraceContaining("Saml2MetadataFilter.doFilterInternal");
    }

    /**
     * Each step takes the address handed back by the step before it, so no address after the first
     * is fixed in the test.
     */
    @Test
    void theSsoTestAddressReachesTheTestSignOn() throws Exception {
        // system_admin goes in the second role list, beside the user role.
        MockHttpSession admin = login(createUser(createWorkspace(), List.of("user"), List.of("system_admin")), PASSWORD);
        // The identity provider is given by entity id, SSO address and the certificate above, and
        // success must be true.
        String started = mockMvc.perform(post("/api/saml/test-sso/initiate").session(admin).with(csrf())
                        .param("entityId", "https://idp.test/metadata").param("ssoUrl", "https://idp.test/sso")
                        .param("certificate", IDP_CERTIFICATE))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.success").value(true))
                .andReturn().getResponse().getContentAsString();
        // The redirect field holds the address at which the test sign-on starts.
        String testAddress = JsonPath.read(started, "$.redirect");
        // That address answers with a redirect, and its target is the sign-on address.
        String signOn = mockMvc.perform(get(testAddress).session(admin))
                .andExpect(status().is3xxRedirection())
                .andReturn().getResponse().getRedirectedUrl();
        // The sign-on address forwards to the authenticate path of the registration named test.
        mockMvc.perform(get(signOn).session(admin))
                .andExpect(forwardedUrl("/saml2/authenticate/test"));
    }
}
