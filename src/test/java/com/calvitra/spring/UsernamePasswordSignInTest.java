/*
 * Posts form logins to the shared login URL and checks each outcome. A good password stores a
 * security context in the session that names the user and carries ROLE_USER. A wrong password, an
 * expired installation licence and a drained per-address attempt bucket each redirect to the login
 * page with a distinct error code.
 */
package com.calvitra.spring;

import static com.calvitra.documentstore.db.tables.OnpremLicenses.ONPREM_LICENSES;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import com.calvitra.IntegrationTest;
import com.calvitra.ratelimiting.LoginIpAddressBucketService;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;

/** Sign-in with username and password through POST /login/process*Login. */
class UsernamePasswordSignInTest extends IntegrationTest {

    @Autowired
    private LoginIpAddressBucketService loginIpAddressBucketService;

    @Test
    void validCredentialsSignInWithTheWorkspaceRoles() throws Exception {
        String username = createLicensedUser();

        MockHttpSession session = login(username, PASSWORD);

        // The login helper returns the session that the sign-in left behind, and Spring Security
        // keeps the authenticated context under this attribute key.
        SecurityContext context = (SecurityContext) session.getAttribute(
                HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY);
        assertThat(context.getAuthentication().getName()).isEqualTo(username);
        assertThat(context.getAuthentication().getAuthorities()).extracting(GrantedAuthority::getAuthority)
                .contains("ROLE_USER");
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        String username = createLicensedUser();

        mockMvc.perform(post(LOGIN_URL).param("username", username).param("password", "wrong").with(csrf()))
                .andExpect(redirectedUrl("/#/login?error=BAD_CREDENTIALS"));
    }

    @Test
    void expiredLicenceRefusesTheSignIn() throws Exception {
        String username = createLicensedUser();
        // There is no where clause, so every licence row gets yesterday's expiry date.
        dsl.update(ONPREM_LICENSES).set(ONPREM_LICENSES.EXPIRY_DATE, LocalDate.now().minusDays(1)).execute();
        try {
            mockMvc.perform(post(LOGIN_URL).param("username", username).param("password", PASSWORD).with(csrf()))
                    .andExpect(redirectedUrl("/#/login?error=LICENSE_EXPIRED"));
        } finally {
            // This is restored in finally so that later tests sharing the database are not
            // refused. It sets a date a year ahead rather than whatever the row held before.
            dsl.update(ONPREM_LICENSES).set(ONPREM_LICENSES.EXPIRY_DATE, LocalDate.now().plusYears(1)).execute();
        }
    }

    @Test
    void anAddressWithNoAttemptsLeftIsRefusedAlsoBehindAForwardingProxy() throws Exception {
        String username = createLicensedUser();
        String address = "192.0.2.10";
        // Empties the bucket for this address up front, so the very next attempt from it has no
        // tokens left.
        loginIpAddressBucketService.resolveBucket(address).tryConsumeAsMuchAsPossible();

        // The remote address is set to the drained one while X-Forwarded-For names a different
        // address. The refusal shows that the header does not move the attempt to a fresh bucket.
        mockMvc.perform(post(LOGIN_URL).param("username", username).param("password", PASSWORD).with(csrf())
                        .header("X-Forwarded-For", "198.51.100.7")
                        .with(request -> {
                            request.setRemoteAddr(address);
                            return request;
                        }))
                .andExpect(redirectedUrl("/#/login?error=TOO_MANY_REQUESTS"));
    }
}
