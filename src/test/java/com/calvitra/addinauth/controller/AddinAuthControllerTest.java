/*
 * Three tests drive the add-in's token endpoints through MockMvc, using users from the
 * IntegrationTest fixture. The token helper posts the credentials as JSON and returns the parsed
 * reply. Its accessToken then goes in an Authorization Bearer header, and its refreshToken in the
 * body of a refresh request. The first test follows one user through sign-in, the profile lookup,
 * a refresh, reuse of a spent refresh token and a second sign-in. The other two check refused
 * passwords and tokens, and a token used on an administration page. No request here carries a
 * session or a CSRF token, only the bearer header.
 */
package com.calvitra.addinauth.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/** The Word add-in signs in with username and password and works with bearer tokens. */
class AddinAuthControllerTest extends IntegrationTest {

    /**
     * One shared Jackson mapper, used only to read the JSON replies into trees.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private JsonNode token(String username, String password) throws Exception {
        // The helper expects 200, so any refusal fails the calling test; the wrong-password case
        // therefore posts its request directly instead of calling this helper.
        String body = mockMvc.perform(post("/api/addin/auth/token").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"username\":\"" + username + "\",\"password\":\"" + password + "\"}"))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        return JSON.readTree(body);
    }

    @Test
    void tokensOpenTheProfileAndRefreshTokensAreSingleUseAndEndWithTheNextSignIn() throws Exception {
        String username = createLicensedUser();
        // Asked with no credentials at all, the mode endpoint must report sso as false.
        mockMvc.perform(get("/api/addin/auth/mode")).andExpect(jsonPath("$.sso").value(false));
        JsonNode tokens = token(username, PASSWORD);
        // The access token alone identifies the caller: the profile gives back that username and
        // marks the client origin as WORD_ADDIN.
        mockMvc.perform(get("/api/addin/auth/me").header("Authorization", "Bearer " + tokens.get("accessToken").asText()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.username").value(username))
                .andExpect(jsonPath("$.clientOrigin").value("WORD_ADDIN"));

        // This same body is sent twice below: the first use must succeed and the second must be
        // refused.
        String refresh = "{\"refreshToken\":\"" + tokens.get("refreshToken").asText() + "\"}";
        String renewed = mockMvc.perform(post("/api/addin/auth/refresh").contentType(MediaType.APPLICATION_JSON).content(refresh))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // The refresh issues an access token that differs from the one the sign-in gave.
        assertThat(JSON.readTree(renewed).get("accessToken").asText()).isNotEqualTo(tokens.get("accessToken").asText());
        // Reusing the refresh token that was already spent gives 401, which makes each refresh
        // token good for one use only.
        mockMvc.perform(post("/api/addin/auth/refresh").contentType(MediaType.APPLICATION_JSON).content(refresh))
                .andExpect(status().isUnauthorized());

        // a new sign-in replaces the session: the refresh token of the one before is revoked
        String renewedRefresh = "{\"refreshToken\":\"" + JSON.readTree(renewed).get("refreshToken").asText() + "\"}";
        JsonNode again = token(username, PASSWORD);
        mockMvc.perform(post("/api/addin/auth/refresh").contentType(MediaType.APPLICATION_JSON).content(renewedRefresh))
                .andExpect(status().isUnauthorized());
        // The access token from the newest sign-in still opens the profile after the earlier
        // session's refresh token has been refused.
        mockMvc.perform(get("/api/addin/auth/me").header("Authorization", "Bearer " + again.get("accessToken").asText()))
                .andExpect(status().isOk());
    }

    @Test
    void wrongPasswordsAndUnknownTokensAreRefused() throws Exception {
        String username = createLicensedUser();
        // A wrong password for an existing user is refused with 401.
        mockMvc.perform(post("/api/addin/auth/token").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"username\":\"" + username + "\",\"password\":\"wrong\"}"))
                .andExpect(status().isUnauthorized());
        // A bearer string that was never issued is refused with 401.
        mockMvc.perform(get("/api/addin/auth/me").header("Authorization", "Bearer not-a-token"))
                .andExpect(status().isUnauthorized());
    }

    @Test
    void aBearerTokenOpensOnlyTheAddinRoutes() throws Exception {
        JsonNode tokens = token(createLicensedUser(), PASSWORD);
        // A valid add-in token on a system administration route gets 403, so the token grants
        // nothing outside the add-in's routes.
        mockMvc.perform(get("/systemAdmin/users").header("Authorization", "Bearer " + tokens.get("accessToken").asText()))
                .andExpect(status().isForbidden());
    }
}
