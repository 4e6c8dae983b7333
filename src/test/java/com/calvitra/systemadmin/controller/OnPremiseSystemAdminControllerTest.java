package com.calvitra.systemadmin.controller;

import static com.calvitra.documentstore.db.tables.OnpremLicenses.ONPREM_LICENSES;
import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;

/** System administration of an on-premises install: licence (J112), workspaces (J110), users (J111), logs (J113). */
class OnPremiseSystemAdminControllerTest extends IntegrationTest {

    private MockHttpSession admin;

    @BeforeEach
    void signInAsSystemAdmin() throws Exception {
        admin = login(createUser(createWorkspace(), List.of("user"), List.of("system_admin")), PASSWORD);
    }

    @Test
    void licenceInfoShowsTheInstallationLicence() throws Exception {
        mockMvc.perform(get("/systemAdmin/license").session(admin))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.licenseCount").value(1000));
        mockMvc.perform(get("/systemAdmin/licenseSummary").session(admin))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.limit").value(1000));
    }

    @Test
    void aLicenceFileThatCannotBeVerifiedIsRefusedAndChangesNothing() throws Exception {
        String forged = "{\"licenseId\":\"x\",\"customerName\":\"Me\",\"licenseType\":\"internal\","
                + "\"numberOfUsers\":5000,\"signature\":\"AAAA\"}";
        mockMvc.perform(multipart("/systemAdmin/license/upload")
                        .file(new MockMultipartFile("importedFile", "licence.json", "application/json",
                                forged.getBytes(StandardCharsets.UTF_8)))
                        .session(admin).with(csrf()))
                .andExpect(status().is5xxServerError())
                .andExpect(content().string(containsString("could not be verified")));
        assertThat(dsl.fetchOne(ONPREM_LICENSES).getNumberUsers()).isEqualTo((short) 1000);
    }

    @Test
    void firstRunSetUpIsRefusedOnceLicensed() throws Exception {
        mockMvc.perform(multipart("/systemAdmin/setupLicense")
                        .file(new MockMultipartFile("licenseFileField", "l.json", "application/json", "{}".getBytes()))
                        .file(new MockMultipartFile("user", "", MediaType.APPLICATION_JSON_VALUE,
                                "{\"userName\":\"a@b.c\",\"firstName\":\"A\",\"lastName\":\"B\",\"password\":\"x\"}".getBytes()))
                        .with(csrf()))
                .andExpect(status().is5xxServerError())
                .andExpect(content().string(containsString("already licensed")));
    }

    @Test
    void workspacesAreCreatedAndSeatReservationsKeptWithinTheLicence() throws Exception {
        String name = "Sales " + UUID.randomUUID();
        mockMvc.perform(post("/systemAdmin/workspace").param("workspaceName", name).session(admin).with(csrf()))
                .andExpect(status().isOk())
                .andExpect(content().string(containsString(name)));
        int workspaceId = createWorkspace();
        mockMvc.perform(patch("/systemAdmin/workspace/" + workspaceId + "/reservedLicenses")
                        .param("reservedLicenses", "1001").session(admin).with(csrf()))
                .andExpect(status().is5xxServerError());
    }

    @Test
    void usersAreCreatedListedAndDuplicatesRefused() throws Exception {
        String username = "new-" + UUID.randomUUID() + "@example.com";
        String body = "{\"userName\":\"" + username + "\",\"firstName\":\"New\",\"lastName\":\"User\",\"password\":\"P4ss-word\"}";
        mockMvc.perform(post("/systemAdmin/user").contentType(MediaType.APPLICATION_JSON).content(body)
                        .session(admin).with(csrf()))
                .andExpect(status().isOk())
                .andExpect(content().string(containsString(username)));
        mockMvc.perform(post("/systemAdmin/user").contentType(MediaType.APPLICATION_JSON).content(body)
                        .session(admin).with(csrf()))
                .andExpect(status().isConflict());
    }

    @Test
    void logsAreCollectedIntoATemporaryFolder() throws Exception {
        // the name comes as a JSON string (WebConfig puts the Jackson converter first)
        String folder = new ObjectMapper().readValue(mockMvc.perform(post("/systemAdmin/downloadLogs").session(admin).with(csrf()))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString(), String.class);
        assertThat(Files.isDirectory(Path.of(System.getProperty("java.io.tmpdir"), folder))).isTrue();
    }

    @Test
    void aSignedInUserWithoutTheSystemAdminRoleIsKeptOut() throws Exception {
        MockHttpSession user = login(createLicensedUser(), PASSWORD);
        mockMvc.perform(get("/systemAdmin/users").session(user))
                .andExpect(status().is4xxClientError());
    }
}
