/*
 * Signs in as a system admin and checks that the sign-in method reads as username and password. It
 * then checks that setting the password expiry to 0 is echoed back as the string 0.
 */
package com.calvitra.systemadmin.controller;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/** The sign-in method and the password expiry. */
class AuthenticationControllerTest extends IntegrationTest {

    @Test
    void usernamePasswordIsTheDefaultAndTheExpiryIsStored() throws Exception {
        MockHttpSession admin = login(createUser(createWorkspace(), List.of("user"), List.of("system_admin")), PASSWORD);
        mockMvc.perform(get("/authentication").session(admin))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.authentication").value("USERNAME_PASSWORD"));
        // The expiry is sent as a request parameter, not a JSON body. The response must carry it
        // as a string, since the matcher compares with the text 0.
        mockMvc.perform(post("/authentication/passwordExpiry").param("passwordExpiry", "0").session(admin).with(csrf()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.passwordExpiry").value("0"));
    }
}
