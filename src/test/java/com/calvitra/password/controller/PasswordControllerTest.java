/*
 * Checks the forgotten-password endpoints through MockMvc. One test puts a reset request row
 * straight into the database, holding only the SHA-256 hex digest of a random token. It redeems
 * the raw token once through /password/reset and logs in with the new password. A second use of
 * the same token must end in a server error. The other test sends six /password/generate requests
 * for one address and expects the sixth to be refused with 429.
 */
package com.calvitra.password.controller;

import static com.calvitra.documentstore.db.tables.PasswordResetRequests.PASSWORD_RESET_REQUESTS;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.OffsetDateTime;
import java.util.HexFormat;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Forgotten-password reset; requests are rate limited and reset tokens are single use. */
class PasswordControllerTest extends IntegrationTest {

    @Test
    void aResetTokenSetsTheNewPasswordOnce() throws Exception {
        String username = createLicensedUser();
        // Only the token's hash is stored, and the raw token goes to the endpoint, so the endpoint
        // has to hash the submitted value the same way to find the row: SHA-256 over its UTF-8
        // bytes, written as lower-case hex by HexFormat.of().
        String token = UUID.randomUUID().toString();
        dsl.insertInto(PASSWORD_RESET_REQUESTS)
                .set(PASSWORD_RESET_REQUESTS.USER_NAME, username)
                .set(PASSWORD_RESET_REQUESTS.TOKEN_HASH, HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                        .digest(token.getBytes(StandardCharsets.UTF_8))))
                .set(PASSWORD_RESET_REQUESTS.CREATED_AT, OffsetDateTime.now())
                .set(PASSWORD_RESET_REQUESTS.EXPIRES_AT, OffsetDateTime.now().plusHours(1))
                .execute();
        mockMvc.perform(post("/password/reset").param("token", token).param("userNewPassword", "N3w-password")
                        .with(csrf()))
                .andExpect(status().isOk());
        // Logging in with the new password is what shows the reset took effect.
        login(username, "N3w-password");
        // The same token a second time, with a different password, is expected to fail with a 5xx
        // status rather than succeed.
        mockMvc.perform(post("/password/reset").param("token", token).param("userNewPassword", "Other-1")
                        .with(csrf()))
                .andExpect(status().is5xxServerError());
    }

    @Test
    void resetRequestsForOneAddressAreRateLimited() throws Exception {
        // A new random address means no earlier requests are counted against it. The address need
        // not belong to any user, yet the first five requests are still answered 200.
        String address = "nobody-" + UUID.randomUUID() + "@example.com";
        for (int i = 0; i < 5; i++) {
            mockMvc.perform(post("/password/generate").param("usermail", address).with(csrf()))
                    .andExpect(status().isOk());
        }
        // After the loop's five requests (i = 0 to 4), this sixth one is the first to get 429.
        mockMvc.perform(post("/password/generate").param("usermail", address).with(csrf()))
                .andExpect(status().isTooManyRequests());
    }
}
