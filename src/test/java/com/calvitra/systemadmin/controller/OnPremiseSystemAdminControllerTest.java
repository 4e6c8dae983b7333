/*
 * Runs the system administration endpoints of an on-premises install as a system admin signed in
 * before each test. The licence tests expect the installation licence to hold 1000 seats, and
 * check that an unverifiable upload leaves it unchanged and that a repeat first-run setup is
 * refused. Other tests cover workspace creation and seat reservations, user creation and
 * duplicates, listing across workspaces, CSV export and import, the anonymise switch and the log
 * download. One test calls the workspace repository directly to write its CSV to a temporary file,
 * and one checks that a plain signed-in user is refused.
 */
package com.calvitra.systemadmin.controller;

import static com.calvitra.documentstore.db.tables.OnpremLicenses.ONPREM_LICENSES;
import static com.calvitra.documentstore.db.tables.Workspaces.WORKSPACES;
import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasSize;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.calvitra.systemadmin.repository.WorkspaceRepository;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;

/** System administration of an on-premises install: licence, workspaces, users and the anonymise switch, and logs. */
class OnPremiseSystemAdminControllerTest extends IntegrationTest {

    @Autowired
    private WorkspaceRepository workspaceRepository;

    /**
     * Session of the system admin signed in before each test; each test gets a new user in a new
     * workspace.
     */
    private MockHttpSession admin;

    @BeforeEach
    void signInAsSystemAdmin() throws Exception {
        admin = login(createUser(createWorkspace(), List.of("user"), List.of("system_admin")), PASSWORD);
    }

    @Test
    void licenceInfoShowsTheInstallationLicence() throws Exception {
        // The 1000 seats expected here are the count the test database's licence row holds, which
        // is checked again after the refused upload below.
        mockMvc.perform(get("/systemAdmin/license").session(admin))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.licenseCount").value(1000));
        mockMvc.perform(get("/systemAdmin/licenseSummary").session(admin))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.limit").value(1000));
    }

    @Test
    void aLicenceFileThatCannotBeVerifiedIsRefusedAndChangesNothing() throws Exception {
        // This licence body asks for 5000 users but carries a signature that does not verify. The
        // upload must fail with a message saying the file could not be verified.
        String forged = "{\"licenseId\":\"x\",\"customerName\":\"Me\",\"licenseType\":\"internal\","
                + "\"numberOfUsers\":5000,\"signature\":\"AAAA\"}";
        mockMvc.perform(multipart("/systemAdmin/license/upload")
                        .file(new MockMultipartFile("importedFile", "licence.json", "application/json",
                                forged.getBytes(StandardCharsets.UTF_8)))
                        .session(admin).with(csrf()))
                .andExpect(status().is5xxServerError())
                .andExpect(content().string(containsString("could not be verified")));
        // The licence row still holds 1000 users, so a refused upload writes nothing. The column
        // is a short, hence the cast.
        assertThat(dsl.fetchOne(ONPREM_LICENSES).getNumberUsers()).isEqualTo((short) 1000);
    }

    @Test
    void firstRunSetUpIsRefusedOnceLicensed() throws Exception {
        // Sent with no session, only a CSRF token. The install already has a licence, so setup
        // must be refused with a message saying it is already licensed.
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
        // A random suffix keeps the name unique in a database shared with other tests.
        String name = "Sales " + UUID.randomUUID();
        mockMvc.perform(post("/systemAdmin/workspace").param("workspaceName", name).session(admin).with(csrf()))
                .andExpect(status().isOk())
                .andExpect(content().string(containsString(name)));
        int workspaceId = createWorkspace();
        // Reserving 1001 seats, one more than the 1000 on the licence, must fail.
        mockMvc.perform(patch("/systemAdmin/workspace/" + workspaceId + "/reservedLicenses")
                        .param("reservedLicenses", "1001").session(admin).with(csrf()))
                .andExpect(status().is5xxServerError());
    }

    @Test
    void usersAreCreatedListedAndDuplicatesRefused() throws Exception {
        String username = "new-" + UUID.randomUUID() + "@example.com";
        // The user is created with systemAdmin set. The response carries a users list, in which
        // the new user is found by username to read its flag.
        String body = "{\"userName\":\"" + username + "\",\"firstName\":\"New\",\"lastName\":\"User\",\"password\":\"P4ss-word\","
                + "\"systemAdmin\":true}";
        mockMvc.perform(post("/systemAdmin/user").contentType(MediaType.APPLICATION_JSON).content(body)
                        .session(admin).with(csrf()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.users[?(@.username == '" + username + "')].systemAdmin").value(true));
        // a user in no workspace is in the user-list export too
        mockMvc.perform(get("/systemAdmin/exportUserList").session(admin))
                .andExpect(status().isOk())
                .andExpect(content().string(containsString("\"" + username + "\",\"New\",\"User\",\"\",\"true\"")));
        // Posting the same body again reuses the existing username and is answered with 409
        // Conflict.
        mockMvc.perform(post("/systemAdmin/user").contentType(MediaType.APPLICATION_JSON).content(body)
                        .session(admin).with(csrf()))
                .andExpect(status().isConflict());
    }

    @Test
    void aUserInTwoWorkspacesIsListedOnceWithTheRolesOfBoth() throws Exception {
        // The user_admin role is granted only in the first workspace.
        String username = createUser(createWorkspace(), List.of("user_admin"), List.of());
        int second = createWorkspace();
        // Adds the existing user to the second workspace and then licenses them there, so the role
        // comes from one workspace and the licence from the other.
        mockMvc.perform(put("/systemAdmin/workspace/" + second + "/users").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"users\":[\"" + username + "\"]}").session(admin).with(csrf()))
                .andExpect(status().isOk());
        mockMvc.perform(put("/systemAdmin/workspace/" + second + "/permissions").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"username\":\"" + username + "\",\"licensed\":true}").session(admin).with(csrf()))
                .andExpect(status().isOk());
        String listed = "$.users[?(@.username == '" + username + "')]";
        // The user must be listed once even though they belong to two workspaces, with userAdmin
        // true from the first and licensed true from the second. Each filter yields a one-element
        // list, which Spring's jsonPath value check compares by its single item.
        mockMvc.perform(get("/systemAdmin/users").session(admin))
                .andExpect(status().isOk())
                .andExpect(jsonPath(listed + ".username", hasSize(1)))
                .andExpect(jsonPath(listed + ".userAdmin").value(true))
                .andExpect(jsonPath(listed + ".licensed").value(true));
    }

    @Test
    void theWorkspaceListIsWrittenAsCsvToAGivenFile(@TempDir Path folder) throws Exception {
        // Reads back the generated name of a new workspace so that its row can be found in the
        // file.
        String name = dsl.select(WORKSPACES.WORKSPACE_NAME).from(WORKSPACES)
                .where(WORKSPACES.ID.eq(createWorkspace())).fetchOne(WORKSPACES.WORKSPACE_NAME);
        Path file = folder.resolve("workspaces.csv");
        // Calling the repository directly writes the CSV to the given path and is expected to
        // return an empty result.
        assertThat(workspaceRepository.getWorkspaceInfo(file.toString())).isEmpty();
        List<String> lines = Files.readAllLines(file);
        assertThat(lines.get(0)).startsWith("workspace_name,numusers,activeusers,");
        // The new workspace has no users yet, so its row starts with its name followed by 0 users
        // and 0 active users.
        assertThat(lines).anyMatch(line -> line.startsWith(name + ",0,0,"));
    }

    @Test
    void theAnonymiseSwitchIsSeenInTheWorkspaceList() throws Exception {
        int workspaceId = createWorkspace();
        String anonymised = "$.workspaces[?(@.workspaceId == " + workspaceId + ")].anonymizeUsers";
        // The request names no workspace, yet the new workspace's flag in the returned list
        // follows it: true here, then false after the second call.
        mockMvc.perform(patch("/systemAdmin/anonymize").param("anonymize", "true").session(admin).with(csrf()))
                .andExpect(status().isOk())
                .andExpect(jsonPath(anonymised).value(true));
        mockMvc.perform(patch("/systemAdmin/anonymize").param("anonymize", "false").session(admin).with(csrf()))
                .andExpect(jsonPath(anonymised).value(false));
    }

    @Test
    void theLogDownloadHoldsTheServerLog() throws Exception {
        // the name comes as a JSON string (WebConfig puts the Jackson converter first)
        String folder = new ObjectMapper().readValue(mockMvc.perform(post("/systemAdmin/downloadLogs").session(admin).with(csrf()))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString(), String.class);
        // The POST prepares the logs and answers with a folder name, and this GET downloads that
        // folder as a zip.
        byte[] zip = mockMvc.perform(get("/systemAdmin/downloadLogs").param("uniqueFolderName", folder).session(admin))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsByteArray();
        // Only the first entry is checked: it must be named spring.log and have content.
        try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry = entries.getNextEntry();
            assertThat(entry).isNotNull();
            assertThat(entry.getName()).isEqualTo("spring.log");
            assertThat(entries.readAllBytes()).isNotEmpty();
        }
    }

    @Test
    void aSignedInUserWithoutTheSystemAdminRoleIsKeptOut() throws Exception {
        MockHttpSession user = login(createLicensedUser(), PASSWORD);
        // A licensed user without system_admin must get a 4xx on an admin listing.
        mockMvc.perform(get("/systemAdmin/users").session(user))
                .andExpect(status().is4xxClientError());
    }

    @Test
    void anImportFileSavedWithAByteOrderMarkSkipsItsHeaderRow() throws Exception {
        // The byte order mark sits before the header row. With one data row, totalUsers and
        // importedUsers of 1 show that the header was not read as a user.
        String csv = "\uFEFFusername,firstName,lastName\nimp-" + UUID.randomUUID() + "@example.com,A,B\n";
        mockMvc.perform(multipart("/systemAdmin/importUsers")
                        .file(new MockMultipartFile("usersFile", "users.csv", "text/csv", csv.getBytes(StandardCharsets.UTF_8)))
                        .param("password", "P4ss-word").session(admin).with(csrf()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.totalUsers").value(1))
                .andExpect(jsonPath("$.importedUsers").value(1));
    }
}
