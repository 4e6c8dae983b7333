package com.calvitra;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_OCDS_RECORD;
import static com.calvitra.documentstore.db.tables.OnpremLicenses.ONPREM_LICENSES;
import static com.calvitra.documentstore.db.tables.Roles.ROLES;
import static com.calvitra.documentstore.db.tables.SystemRoles.SYSTEM_ROLES;
import static com.calvitra.documentstore.db.tables.UserRoles.USER_ROLES;
import static com.calvitra.documentstore.db.tables.Users.USERS;
import static com.calvitra.documentstore.db.tables.UsersAupAcceptance.USERS_AUP_ACCEPTANCE;
import static com.calvitra.documentstore.db.tables.WorkspaceUsers.WORKSPACE_USERS;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.documentstore.db.Routines;
import com.calvitra.stubs.microsoftlogin.MicrosoftLoginStubServer;
import com.calvitra.stubs.vtapi.VtApiStubServer;
import com.calvitra.workers.AsyncJob;
import com.calvitra.workers.AsyncJobStore;
import com.calvitra.workers.InMemoryJobStore;
import com.calvitra.workers.WorkerThreadPool;
import com.jayway.jsonpath.JsonPath;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.jooq.DSLContext;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc;
import org.springframework.boot.webmvc.test.autoconfigure.MockMvcPrint;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;

/**
 * Base of the tests that start the whole application against the test database
 * (-Dtest.db.name, created empty; Flyway builds the schema at start-up). Subclasses share one
 * application context. The fixture creates a workspace (cloned from the template), users with
 * BCrypt passwords and roles, the acceptance of the AUP version in force and — only here, in the
 * tests — a licence, and signs users in through the real username/password form login.
 */
@SpringBootTest(classes = CalvitraApplication.class, properties = {
        IntegrationTest.ACTUATOR_PASSWORD_PROPERTY + "=" + IntegrationTest.ACTUATOR_PASSWORD,
        "management.endpoints.web.exposure.include=health,info",
        // the cached test contexts share one database: each sees another's admin switches within a second,
        // and their pools together stay under PostgreSQL's 100 connections
        "vt.cache.admin-switch-reconcile-ms=1000", "vt.cache.admin-switch-ttl=1s", "vtdocs.database.max-pool-size=10"
})
// requests are printed at debug level only: printing reads the headers that a stream's thread may be writing
@AutoConfigureMockMvc(print = MockMvcPrint.LOG_DEBUG)
public abstract class IntegrationTest {

    public static final String ACTUATOR_PASSWORD_PROPERTY = "basic_auth_users.actuator.password";
    public static final String ACTUATOR_PASSWORD = "actuator-test-secret";
    public static final String PASSWORD = "Secret-pass-1";
    public static final String LOGIN_URL = "/login/processUsernameLogin";

    /**
     * The NLP stand-in (stubs/vtapi), one for every test context: the document queue is shared, and whichever
     * context claims a document analyses it here.
     */
    private static VtApiStubServer vtApi;

    @DynamicPropertySource
    static void nlpStandIn(DynamicPropertyRegistry registry) throws IOException {
        if (vtApi == null) {
            vtApi = VtApiStubServer.start(0, "integration-test-key");
        }
        registry.add("vtapi.docs-endpoint", vtApi::docsEndpoint);
        registry.add("vtapi.api-key", () -> "integration-test-key");
        registry.add("vtapi.poll-interval-seconds", () -> "1");
    }

    /** The Microsoft login and Graph stand-in (stubs/microsoft-login), one for every test context, serving a temporary folder. */
    private static MicrosoftLoginStubServer microsoft;
    private static Path sharepointFolder;

    @DynamicPropertySource
    static void microsoftStandIn(DynamicPropertyRegistry registry) throws IOException {
        if (microsoft == null) {
            sharepointFolder = Files.createTempDirectory("sharepoint-");
            microsoft = MicrosoftLoginStubServer.start(0, "sp-tenant", "sp-client", "sp-secret", sharepointFolder);
        }
        registry.add("sharepoint.graph.url", microsoft::graphUrl);
    }

    @Autowired
    protected MockMvc mockMvc;

    @Autowired
    protected DSLContext dsl;

    @Value("${aup.version:}")
    private String aupVersion;

    @Autowired
    private WorkerThreadPool workerThreadPool;

    @Autowired
    private ServletContext servletContext;

    /**
     * Starts the worker pool and this context's job store once, as the servlet container does at start-up
     * (MockMvc has none), and returns the job store. The pool is static: the cached test contexts share it, and
     * their document-queue polls claim any test's document, so every context gets its store before its tests run.
     */
    protected AsyncJobStore startWorkerPool() {
        if (servletContext.getAttribute(WorkerThreadPool.ASYNC_JOB_STORE) == null) {
            if (WorkerThreadPool.threadPool == null) {
                workerThreadPool.contextInitialized(new ServletContextEvent(servletContext));
            } else {
                servletContext.setAttribute(WorkerThreadPool.ASYNC_JOB_STORE, new InMemoryJobStore());
            }
        }
        return (AsyncJobStore) servletContext.getAttribute(WorkerThreadPool.ASYNC_JOB_STORE);
    }

    /** Waits until the background job has ended, and returns the /report?... link it completed with. */
    protected String awaitJobFile(long jobId) throws InterruptedException {
        AsyncJobStore jobs = startWorkerPool();
        for (int i = 0; i < 100 && jobs.getJob(jobId).getStatus() != AsyncJob.JobStatus.COMPLETE
                && jobs.getJob(jobId).getStatus() != AsyncJob.JobStatus.ERROR; i++) {
            Thread.sleep(200);
        }
        Assertions.assertEquals(AsyncJob.JobStatus.COMPLETE, jobs.getJob(jobId).getStatus());
        return jobs.getJob(jobId).getJobMetaInfo().get("file").asText();
    }

    /** Downloads the file that a /report?filename=...&downloadFilename=... link names, as the session's user. */
    protected byte[] downloadReport(MockHttpSession session, String link) throws Exception {
        Assertions.assertTrue(link.startsWith("/report?filename="), link);
        return mockMvc.perform(get(URI.create(link)).session(session))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
    }

    @BeforeEach
    protected void workerPoolStarted() {
        startWorkerPool();
    }

    /** A Word document of the given paragraphs. */
    protected static byte[] docx(String... paragraphs) {
        try (XWPFDocument document = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String text : paragraphs) {
                document.createParagraph().createRun().setText(text);
            }
            document.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A workspace, cloned from the template like an administrator's new workspace. */
    protected int createWorkspace() {
        return Routines.cloneWorkspaceFromCurrentTemplate(dsl.configuration(), "ws-" + UUID.randomUUID());
    }

    /**
     * A user of the workspace (its default) with password PASSWORD, the given workspace roles
     * (role names such as "user", "user_admin") and system roles, who accepted the AUP in force.
     * Also makes sure the installation has a valid licence.
     */
    protected String createUser(int workspaceId, List<String> roles, List<String> systemRoles) {
        ensureLicense();
        // short enough that an upload flow id ("doc-upload-" + username + "-" + uuid) fits its 100 characters
        String username = "u" + UUID.randomUUID().toString().replace("-", "") + "@example.com";
        dsl.insertInto(USERS)
                .set(USERS.USER_NAME, username)
                .set(USERS.USER_PASS, new BCryptPasswordEncoder().encode(PASSWORD))
                .set(USERS.FIRST_NAME, "Test")
                .set(USERS.LAST_NAME, "User")
                .set(USERS.ONE_TIME_PASSWORD, false)
                .set(USERS.LAST_PASSWORD_CHANGE, LocalDate.now())
                .set(USERS.DATE_MODIFIED, LocalDate.now())
                .set(USERS.DEFAULT_WORKSPACE, workspaceId)
                .execute();
        int workspaceUserId = dsl.insertInto(WORKSPACE_USERS)
                .set(WORKSPACE_USERS.USER_NAME, username)
                .set(WORKSPACE_USERS.WORKSPACE_ID, workspaceId)
                .returning(WORKSPACE_USERS.ID)
                .fetchOne(WORKSPACE_USERS.ID);
        for (String role : roles) {
            dsl.insertInto(USER_ROLES, USER_ROLES.WORKSPACE_USER_ID, USER_ROLES.ROLE_ID)
                    .select(dsl.select(org.jooq.impl.DSL.val(workspaceUserId), ROLES.ROLE_ID)
                            .from(ROLES).where(ROLES.ROLE_NAME.eq(role)))
                    .execute();
        }
        for (String role : systemRoles) {
            dsl.insertInto(SYSTEM_ROLES, SYSTEM_ROLES.USER_NAME, SYSTEM_ROLES.ROLE_ID)
                    .select(dsl.select(org.jooq.impl.DSL.val(username), ROLES.ROLE_ID)
                            .from(ROLES).where(ROLES.ROLE_NAME.eq(role)))
                    .execute();
        }
        if (!aupVersion.isBlank()) {
            dsl.insertInto(USERS_AUP_ACCEPTANCE)
                    .set(USERS_AUP_ACCEPTANCE.USER_NAME, username)
                    .set(USERS_AUP_ACCEPTANCE.AUP_VERSION, aupVersion.trim())
                    .set(USERS_AUP_ACCEPTANCE.ACCEPTED_AT, LocalDateTime.now())
                    .execute();
        }
        return username;
    }

    /** A further licensed member (role "user") of the workspace, with the given names. */
    protected String createMember(int workspaceId, String firstName, String lastName) {
        String username = createUser(workspaceId, List.of("user"), List.of());
        dsl.update(USERS).set(USERS.FIRST_NAME, firstName).set(USERS.LAST_NAME, lastName)
                .where(USERS.USER_NAME.eq(username)).execute();
        return username;
    }

    /** The workspace_users id of the user in the workspace. */
    protected int workspaceUserId(int workspaceId, String username) {
        return dsl.select(WORKSPACE_USERS.ID).from(WORKSPACE_USERS)
                .where(WORKSPACE_USERS.WORKSPACE_ID.eq(workspaceId)).and(WORKSPACE_USERS.USER_NAME.eq(username))
                .fetchOne(WORKSPACE_USERS.ID);
    }

    /** A licensed user (role "user") of a new workspace. */
    protected String createLicensedUser() {
        return createUser(createWorkspace(), List.of("user"), List.of());
    }

    /** Signs in through the form login and returns the signed-in session. */
    protected MockHttpSession login(String username, String password) throws Exception {
        MvcResult result = mockMvc.perform(post(LOGIN_URL)
                        .param("username", username)
                        .param("password", password)
                        .with(csrf()))
                .andReturn();
        MockHttpSession session = (MockHttpSession) result.getRequest().getSession(false);
        Assertions.assertNotNull(session, "the sign-in created no session");
        return session;
    }

    /**
     * Gives the LLM features a provider as a system admin does on the Generative AI providers page: a new named
     * connection (modality TEXT or IMAGE) to the OpenAI-compatible endpoint (the LLM stand-in), assigned to each
     * feature (public names such as "visi-chat"). Returns the connection's id.
     */
    protected long assignLlm(MockHttpSession admin, String endpoint, String modality, String... features) throws Exception {
        String created = mockMvc.perform(post("/api/admin/llm-connections").session(admin).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"name\":\"llm-" + UUID.randomUUID() + "\",\"framework\":\"OPENAI\",\"endpoint\":\"" + endpoint
                                + "\",\"model\":\"stub-model\",\"apiKey\":\"sk-test\",\"modality\":\"" + modality + "\"}"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        long id = ((Number) JsonPath.read(created, "$.id")).longValue();
        for (String feature : features) {
            assignLlmFeature(admin, feature, id);
        }
        return id;
    }

    /** Assigns the feature's provider through the admin route; a null connection leaves the feature without one. */
    protected void assignLlmFeature(MockHttpSession admin, String feature, Long connectionId) throws Exception {
        mockMvc.perform(put("/api/admin/llm-feature-assignments/" + feature).session(admin).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"connectionId\":" + connectionId + ",\"enabled\":" + (connectionId != null) + "}"))
                .andExpect(status().isOk());
    }

    /**
     * Overrides a feature flag (public name) to on or off, or with null clears its override, as a holder of the
     * feature_flag role does.
     */
    protected void overrideFeatureFlag(String flag, Boolean enabled) throws Exception {
        MockHttpSession flagger = login(createUser(createWorkspace(), List.of("user"), List.of("feature_flag")), PASSWORD);
        String path = "/api/admin/feature-flags/" + flag;
        mockMvc.perform(enabled == null
                        ? delete(path).session(flagger).with(csrf())
                        : put(path).session(flagger).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                                .content("{\"enabled\":" + enabled + "}"))
                .andExpect(status().isOk());
    }

    /**
     * A UK tender as the Find a Tender load leaves it in the search copy, tracked by the signed-in
     * user as from the search page; returns the opportunity's id.
     */
    protected int trackTender(MockHttpSession session, String title) throws Exception {
        String ocid = "ocds-" + UUID.randomUUID();
        dsl.insertInto(OPPORTUNITY_SEARCH_OCDS_RECORD).set(OPPORTUNITY_SEARCH_OCDS_RECORD.SOURCE_CODE, "FIND_A_TENDER")
                .set(OPPORTUNITY_SEARCH_OCDS_RECORD.OCID, ocid).set(OPPORTUNITY_SEARCH_OCDS_RECORD.TITLE, title)
                .set(OPPORTUNITY_SEARCH_OCDS_RECORD.BUYER_NAME, "Harbour Board").set(OPPORTUNITY_SEARCH_OCDS_RECORD.STATUS, "active")
                .set(OPPORTUNITY_SEARCH_OCDS_RECORD.PUBLISHED_DATE, OffsetDateTime.now().minusDays(1))
                .set(OPPORTUNITY_SEARCH_OCDS_RECORD.SUBMISSION_DEADLINE, OffsetDateTime.now().plusDays(20)).execute();
        return Integer.parseInt(mockMvc.perform(get("/nextgen/opportunitySearch/ocds/track/" + ocid).session(session))
                .andReturn().getResponse().getContentAsString().trim());
    }

    /**
     * Saves the installation's SharePoint settings for the Microsoft stand-in and signs the system administrator
     * in to it through the settings test and the program's callback, which keeps the tokens in the session.
     */
    protected void signInToSharepoint(MockHttpSession admin) throws Exception {
        String settings = "{\"tenantId\":\"sp-tenant\",\"clientId\":\"sp-client\",\"clientSecret\":\"sp-secret\",\"loginUrl\":\""
                + microsoft.loginUrl() + "\"}";
        mockMvc.perform(put("/sharepoint/settings").session(admin).with(csrf()).contentType(MediaType.APPLICATION_JSON).content(settings))
                .andExpect(status().isOk());
        String started = mockMvc.perform(post("/sharepoint/settings/test").session(admin).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content(settings))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        HttpResponse<Void> signIn = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(JsonPath.read(started, "$.authorizationUrl"))).build(),
                HttpResponse.BodyHandlers.discarding());
        URI callback = URI.create(signIn.headers().firstValue("Location").orElseThrow());
        mockMvc.perform(get(callback.getPath() + "?" + callback.getRawQuery()).session(admin)).andExpect(status().isFound());
    }

    /**
     * Puts the file in the library of the SharePoint site the Graph stand-in serves, and answers it as a request's
     * SharePoint file (JSON), with the hash Graph reports for it.
     */
    protected static String sharepointFile(String name, byte[] content) throws IOException {
        Path file = sharepointFolder.resolve("contoso.sharepoint.com/sites/bids/Shared Documents/" + name);
        Files.createDirectories(file.getParent());
        Files.write(file, content);
        return "{\"fileName\":\"" + name + "\",\"fileSize\":" + content.length + ",\"hash\":\"" + DigestUtils.sha256Hex(content).toUpperCase()
                + "\",\"fileSourceEnum\":\"SHAREPOINT\",\"sharepointHost\":\"contoso.sharepoint.com\",\"sharepointSitePath\":\"/sites/bids\","
                + "\"sharepointFilePathFromSite\":\"Shared Documents/" + name + "\"}";
    }

    /** Test fixture only: a subscription licence for the installation, valid for a year. */
    private void ensureLicense() {
        boolean valid = dsl.fetchExists(ONPREM_LICENSES, ONPREM_LICENSES.EXPIRY_DATE.ge(LocalDate.now()));
        if (!valid) {
            dsl.deleteFrom(ONPREM_LICENSES).execute();
            dsl.insertInto(ONPREM_LICENSES)
                    .set(ONPREM_LICENSES.NUMBER_USERS, (short) 1000)
                    .set(ONPREM_LICENSES.EXPIRY_DATE, LocalDate.now().plusYears(1))
                    .set(ONPREM_LICENSES.LICENSE_TYPE, "subscription")
                    .set(ONPREM_LICENSES.CUSTOMER_NAME, "Integration tests")
                    .execute();
        }
    }
}
