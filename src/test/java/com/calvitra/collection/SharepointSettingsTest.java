/*
 * Checks the SharePoint settings routes and the test sign-in they offer, using a Microsoft login
 * stub server that closes when the try block ends. An administrator saves the tenant, client,
 * secret and the stub's login URL. A separate licensed user then sees SharePoint as enabled but is
 * refused the settings themselves. The administrator starts a test sign-in, follows the
 * authorization URL with a plain HTTP client, and replays the redirect into the callback on the
 * administrator's session. The authorization state is checked before and after the test sign-in is
 * deleted.
 */
package com.calvitra.collection;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.calvitra.stubs.microsoftlogin.MicrosoftLoginStubServer;
import com.jayway.jsonpath.JsonPath;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

/**
 * The system administrator saves the SharePoint settings, which users then see as enabled, and tests them by
 * signing in to Microsoft (the login stand-in) through the program's callback; the test's sign-in is then dropped.
 */
class SharepointSettingsTest extends IntegrationTest {

    @Test
    void settingsAreSavedAndTestedBySigningIn() throws Exception {
        // The administrator and the ordinary user sit in separate workspaces, so only the
        // system_admin role decides which of them may read the settings.
        MockHttpSession admin = login(createUser(createWorkspace(), List.of("user"), List.of("system_admin")), PASSWORD);
        MockHttpSession user = login(createLicensedUser(), PASSWORD);
        // The stub is started with the same tenant, client and secret that the settings below
        // save.
        try (MicrosoftLoginStubServer microsoft = MicrosoftLoginStubServer.start(0, "tenant-1", "client-1", "secret-1")) {
            String settings = "{\"tenantId\":\"tenant-1\",\"clientId\":\"client-1\",\"clientSecret\":\"secret-1\",\"loginUrl\":\""
                    + microsoft.loginUrl() + "\"}";
            mockMvc.perform(put("/sharepoint/settings").session(admin).with(csrf()).contentType(MediaType.APPLICATION_JSON).content(settings))
                    .andExpect(status().isOk());
            // The client id reads back as saved, while the secret is read back empty.
            mockMvc.perform(get("/sharepoint/settings").session(admin))
                    .andExpect(jsonPath("$.clientId").value("client-1"))
                    .andExpect(jsonPath("$.clientSecret").isEmpty());
            mockMvc.perform(get("/sharepoint/enabled").session(user)).andExpect(jsonPath("$.enabled").value(true));
            // An ordinary user may see that SharePoint is enabled, but is refused the settings
            // themselves with 403.
            mockMvc.perform(get("/sharepoint/settings").session(user)).andExpect(status().isForbidden());

            // the test runs with the saved secret when the form sends none
            String started = mockMvc.perform(post("/sharepoint/settings/test").session(admin).with(csrf())
                            .contentType(MediaType.APPLICATION_JSON).content(settings.replace("secret-1", "")))
                    .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
            // The authorization URL points at the stub server, so a real HTTP client is used here
            // instead of MockMvc. The default HttpClient does not follow redirects, which leaves
            // the stub's Location header available to read.
            HttpResponse<Void> signIn = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create(JsonPath.read(started, "$.authorizationUrl"))).build(),
                    HttpResponse.BodyHandlers.discarding());
            // orElseThrow fails the test right here if the stub's answer has no Location header.
            URI callback = URI.create(signIn.headers().firstValue("Location").orElseThrow());
            assertThat(callback.getPath()).isEqualTo("/sharepoint/callback");
            // Only the path and the raw query are kept, so any encoding in the query is left
            // intact. The callback runs on the same administrator session that started the
            // sign-in, and it answers with a 302 redirect.
            mockMvc.perform(get(callback.getPath() + "?" + callback.getRawQuery()).session(admin)).andExpect(status().isFound());
            mockMvc.perform(get("/sharepoint/addin/authorization").session(admin))
                    .andExpect(jsonPath("$.authorized").value(true))
                    .andExpect(jsonPath("$.testCompleted").value(true));
            // a replayed callback finds no sign-in started
            mockMvc.perform(get(callback.getPath() + "?" + callback.getRawQuery()).session(admin)).andExpect(status().isBadRequest());

            // Deleting the test sign-in sets both the authorized and testCompleted flags back to
            // false.
            mockMvc.perform(delete("/sharepoint/settings/test").session(admin).with(csrf())).andExpect(status().isNoContent());
            mockMvc.perform(get("/sharepoint/addin/authorization").session(admin))
                    .andExpect(jsonPath("$.authorized").value(false))
                    .andExpect(jsonPath("$.testCompleted").value(false));
        }
    }
}
