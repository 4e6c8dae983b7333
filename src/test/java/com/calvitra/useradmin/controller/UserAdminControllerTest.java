/*
 * Calls the user admin endpoints with sessions holding the user_admin role: adding a licensed
 * user, reading licence counts, and importing users from a CSV file. One test reserves every free
 * seat for another workspace so that granting a licence must fail, and it resets the reservation
 * in a finally block. A user without the admin role must be refused.
 */
package com.calvitra.useradmin.controller;

import static com.calvitra.documentstore.db.tables.OnpremLicenses.ONPREM_LICENSES;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.calvitra.license.repository.LicenseUsageRepository;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;

/** A user admin manages the users of the workspace; licences are granted only while seats are free. */
class UserAdminControllerTest extends IntegrationTest {

    /**
     * Reads the licensed-user count and sets per-workspace reservations directly, so the test can
     * use up the free seats.
     */
    @Autowired
    private LicenseUsageRepository licenseUsageRepository;

    /**
     * A random UUID keeps usernames unique across runs; the licensed flag decides whether a seat
     * is requested.
     */
    private String newUser(boolean licensed) {
        return "{\"userName\":\"u-" + UUID.randomUUID() + "@example.com\",\"firstName\":\"A\",\"lastName\":\"B\","
                + "\"password\":\"P4ss-word\",\"licensed\":" + licensed + "}";
    }

    @Test
    void theAdminSeesTheWorkspaceAndAddsAUser() throws Exception {
        int workspaceId = createWorkspace();
        MockHttpSession admin = login(createUser(workspaceId, List.of("user", "user_admin"), List.of()), PASSWORD);
        // Characters 13 to 40 of the body are "u-" followed by the first 25 characters of the
        // UUID, just after the opening {"userName":", and the response must echo them.
        String body = newUser(true);
        mockMvc.perform(post("/userAdmin/workspace/user").contentType(MediaType.APPLICATION_JSON).content(body)
                        .session(admin).with(csrf()))
                .andExpect(status().isOk())
                .andExpect(content().string(containsString(body.substring(13, 40))));
        // The fresh workspace must report 2 licensed users after one licensed user was added.
        mockMvc.perform(get("/userAdmin/license").session(admin))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.workspaceLicensedUsers").value(2));
    }

    @Test
    void noLicenceIsGrantedWhenOtherWorkspacesReserveTheFreeSeats() throws Exception {
        int workspaceId = createWorkspace();
        MockHttpSession admin = login(createUser(workspaceId, List.of("user", "user_admin"), List.of()), PASSWORD);
        int other = createWorkspace();
        // The reservation is the licence's seat total minus the seats in use; for example, with 10
        // seats and 4 in use, the other workspace reserves 6 and no seat is left free.
        int inUse = licenseUsageRepository.countLicensedUsers();
        licenseUsageRepository.setReservedLicenses(other, dsl.fetchOne(ONPREM_LICENSES).getNumberUsers() - inUse);
        try {
            // With no seat free, adding a licensed user must fail with a server error that carries
            // the message below.
            mockMvc.perform(post("/userAdmin/workspace/user").contentType(MediaType.APPLICATION_JSON)
                            .content(newUser(true)).session(admin).with(csrf()))
                    .andExpect(status().is5xxServerError())
                    .andExpect(content().string(containsString("No licenses available")));
        } finally {
            // Resets the other workspace's reservation so that later tests can grant licences
            // again.
            licenseUsageRepository.setReservedLicenses(other, 0);
        }
    }

    @Test
    void aUserWithoutTheAdminRoleCannotManageUsers() throws Exception {
        // A licensed user without user_admin must get a client error from the workspace read.
        MockHttpSession user = login(createLicensedUser(), PASSWORD);
        mockMvc.perform(get("/userAdmin/getWorkspace").session(user))
                .andExpect(status().is4xxClientError());
    }

    @Test
    void anImportFileSavedWithAByteOrderMarkSkipsItsHeaderRow() throws Exception {
        int workspaceId = createWorkspace();
        MockHttpSession admin = login(createUser(workspaceId, List.of("user", "user_admin"), List.of()), PASSWORD);
        // The header row starts with a byte order mark, and it must still be recognised as the
        // header and not imported as a user.
        String csv = "\uFEFFusername,firstName,lastName\nu-" + UUID.randomUUID() + "@example.com,A,B\n";
        // The file goes under the usersFile part, and the password parameter is given once for the
        // imported users; totalUsers of 1 shows the header row was not counted.
        mockMvc.perform(multipart("/userAdmin/importUsers")
                        .file(new MockMultipartFile("usersFile", "users.csv", "text/csv", csv.getBytes(StandardCharsets.UTF_8)))
                        .param("password", "P4ss-word").session(admin).with(csrf()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.totalUsers").value(1))
                .andExpect(jsonPath("$.importedUsers").value(1));
    }
}
