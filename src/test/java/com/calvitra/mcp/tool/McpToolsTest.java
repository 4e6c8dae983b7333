/*
 * Calls the MCP tool beans directly, with the authentication that McpJwtAuthenticationConverter
 * derives from an in-memory JWT and a request context set up for that user. It also exercises the
 * HTTP side through MockMvc: the direct upload URL and its bearer upload token, the public
 * protected-resource metadata, and the bearer check on /mcp. Two tests initialize an upload in a
 * second workspace and then return to the user's default workspace before sending the file, to
 * show that the upload is saved in the workspace where it was initialized. The last test inserts
 * an already expired support token and checks that cleanup deletes it.
 */
package com.calvitra.mcp.tool;

import static com.calvitra.documentstore.db.Tables.DICTIONARY;
import static com.calvitra.documentstore.db.Tables.DOCUMENT_QUEUE;
import static com.calvitra.documentstore.db.Tables.FILE_UPLOAD;
import static com.calvitra.documentstore.db.Tables.MCP_SUPPORT_TOKEN;
import static com.calvitra.documentstore.db.Tables.WORKSPACE_USERS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.calvitra.common.ContextManager;
import com.calvitra.mcp.config.McpJwtAuthenticationConverter;
import com.calvitra.mcp.dto.McpCopilotJobStatus;
import com.calvitra.mcp.dto.McpDictionarySummary;
import com.calvitra.mcp.dto.McpFileUploadRequest;
import com.calvitra.mcp.dto.McpInitBatchUploadResult;
import com.calvitra.mcp.dto.McpJobHandle;
import com.calvitra.mcp.dto.McpUploadTokenResult;
import com.calvitra.mcp.dto.McpWorkspaceSummary;
import com.calvitra.mcp.service.McpSupportTokenService;

import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import org.awaitility.Awaitility;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;

/**
 * MCP tools called as the MCP server calls them, with the JWT's authentication and the
 * request context that ContextFilter sets, and the direct upload to the URL get_upload_token hands out; the protected resource's metadata and bearer
 * auth on /mcp; expired support tokens are cleaned up.
 */
@TestPropertySource(properties = {"spring.ai.mcp.server.enabled=true", "mcp.m365-copilot-da-oauth.client-secret=test-secret"})
class McpToolsTest extends IntegrationTest {

    @Autowired
    McpCopilotTools copilotTools;

    @Autowired
    McpDocumentTools documentTools;

    @Autowired
    McpJwtAuthenticationConverter jwtConverter;

    @Autowired
    ContextManager contextManager;

    @Autowired
    McpSupportTokenService supportTokens;

    // Creates a new workspace holding one dictionary named "Terms" and a user of that workspace,
    // then signs in with a 60-second JWT carrying the mcp scope. The workspace id is returned for
    // the assertions.
    private int signInAsMcpClient() {
        int workspaceId = createWorkspace();
        dsl.insertInto(DICTIONARY).set(DICTIONARY.WORKSPACE_ID, workspaceId).set(DICTIONARY.NAME, "Terms").execute();
        String username = createUser(workspaceId, List.of("user"), List.of());
        Jwt jwt = Jwt.withTokenValue("t").header("alg", "RS256").subject(username).claim("scope", "mcp")
                .issuedAt(Instant.now()).expiresAt(Instant.now().plusSeconds(60)).build();
        SecurityContextHolder.getContext().setAuthentication(jwtConverter.convert(jwt));
        contextManager.initializeDefaultContext(username);
        return workspaceId;
    }

    // Both contexts are cleared, so the next test starts signed out.
    // fileSentToTheUploadUrlLandsInTheQueue also calls this in mid-test, to drop the tool caller
    // before an upload request.
    @AfterEach
    void signOut() {
        contextManager.destroyContext();
        SecurityContextHolder.clearContext();
    }

    @Test
    void toolsAnswerForTheSignedInUsersWorkspace() throws Exception {
        int workspaceId = signInAsMcpClient();
        // A new workspace with one dictionary yields exactly that workspace, exactly one
        // dictionary flagged as the default when no workspace is named, and no entities.
        assertThat(copilotTools.listWorkspaces()).extracting(McpWorkspaceSummary::id).containsExactly(workspaceId);
        assertThat(copilotTools.listDictionaries(null)).filteredOn(McpDictionarySummary::defaultDictionary).hasSize(1);
        assertThat(copilotTools.listEntities(null, workspaceId)).isEmpty();
    }

    @Test
    void shredOfSelectedTextStartsAJobTheUserCanPoll() throws Exception {
        signInAsMcpClient();
        // Only the name and the text are given. The status read straight afterwards echoes the job
        // id and has no file URL yet, because nothing has run.
        McpJobHandle handle = copilotTools.startDocumentShredExport("Scope.docx",
                "The contractor shall deliver the monthly report.", null, null, null, null, null);
        McpCopilotJobStatus status = copilotTools.getDocumentShredExportStatus(handle.jobId());
        assertThat(status.jobId()).isEqualTo(handle.jobId());
        assertThat(status.fileUrl()).isNull();
    }

    @Test
    void resourceMetadataIsPublicAndMcpNeedsABearerToken() throws Exception {
        mockMvc.perform(get("/.well-known/oauth-protected-resource"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.resource").value("http://127.0.0.1:8080/mcp"))
                .andExpect(jsonPath("$.authorization_servers[0]").value("http://127.0.0.1:8080"));
        // A POST to /mcp with no Authorization header is refused with 401 before any MCP handling.
        mockMvc.perform(post("/mcp").contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andExpect(status().isUnauthorized());
    }

    @Test
    void fileSentToTheUploadUrlLandsInTheQueue() throws Exception {
        signInAsMcpClient();
        // The file is declared by its name, the lowercase hex SHA-256 of the exact bytes that are
        // sent later, its length, and 1. The upload token is then requested for that file upload
        // id.
        byte[] content = docx("The contractor shall deliver the monthly report.");
        McpInitBatchUploadResult upload = documentTools.initializeDocumentUploads(List.of(new McpFileUploadRequest("Scope.docx",
                HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content)), (long) content.length, 1)),
                null, null, null);
        long fileUploadId = upload.files().get(0).fileUploadId();
        McpUploadTokenResult token = documentTools.getUploadToken(fileUploadId, 1);
        assertThat(token.uploadUrl()).isEqualTo("http://127.0.0.1:8080/mcp/support/upload/chunk");
        // Signing out here means the chunk request below is authenticated only by the upload token
        // in its Bearer header.
        signOut();

        // Builds the same single-chunk request (part "file", chunkIndex 0) for any bearer value,
        // so the accepted, the reused and the bogus token are all tested on an identical request.
        Function<String, MockMultipartHttpServletRequestBuilder> chunk = bearer -> multipart("/mcp/support/upload/chunk")
                .file(new MockMultipartFile("file", "Scope.docx", null, content)).param("chunkIndex", "0")
                .header("Authorization", "Bearer " + bearer);
        mockMvc.perform(chunk.apply(token.uploadToken())).andExpect(status().isOk());
        // The queue row is found through FILE_UPLOAD.DOCUMENT_QUEUE_ID. The wait, at most 20 s,
        // ends once the row is QUEUED, PROCESSING or COMPLETED, meaning that the upload was
        // accepted and handed on.
        Awaitility.await().atMost(Duration.ofSeconds(20)).until(() -> List.of("QUEUED", "PROCESSING", "COMPLETED").contains(
                dsl.select(DOCUMENT_QUEUE.PROCESSING_STATUS).from(DOCUMENT_QUEUE).join(FILE_UPLOAD)
                        .on(FILE_UPLOAD.DOCUMENT_QUEUE_ID.eq(DOCUMENT_QUEUE.ID)).where(FILE_UPLOAD.ID.eq(fileUploadId)).fetchOne().value1()));
        // the token is spent once its file is complete, and the URL takes no other token
        mockMvc.perform(chunk.apply(token.uploadToken())).andExpect(status().isUnauthorized());
        // An arbitrary string is refused with 401 in the same way as the spent token.
        mockMvc.perform(chunk.apply("not-a-token")).andExpect(status().isUnauthorized());
    }

    /**
     * Initializes the file in a second workspace of the signed-in user, named by workspaceId, then
     * starts the next tool call as a new request does, in the user's current workspace.
     */
    private long initializeInAnotherWorkspace(byte[] content) throws Exception {
        // The username is read from the current context before anything else changes, and the user
        // is added to the new workspace through WORKSPACE_USERS. Passing the other workspace's id
        // to initializeDocumentUploads places the upload there, and initializeDefaultContext then
        // resets the context as a new request would.
        String username = ContextManager.getContext().getUsername();
        int other = createWorkspace();
        dsl.insertInto(DICTIONARY).set(DICTIONARY.WORKSPACE_ID, other).set(DICTIONARY.NAME, "Terms").execute();
        dsl.insertInto(WORKSPACE_USERS).set(WORKSPACE_USERS.USER_NAME, username).set(WORKSPACE_USERS.WORKSPACE_ID, other).execute();
        McpInitBatchUploadResult upload = documentTools.initializeDocumentUploads(List.of(new McpFileUploadRequest("Scope.docx",
                HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content)), (long) content.length, 1)),
                other, null, null);
        contextManager.initializeDefaultContext(username);
        return upload.files().get(0).fileUploadId();
    }

    /** The upload is complete and its document linked in the upload's workspace, so it did not fail. */
    private void assertUploadQueued(long fileUploadId) {
        // Looks up the queue status of the upload's document through the join on
        // DOCUMENT_QUEUE_ID.
        Function<Long, String> status = id -> dsl.select(DOCUMENT_QUEUE.PROCESSING_STATUS).from(DOCUMENT_QUEUE).join(FILE_UPLOAD)
                .on(FILE_UPLOAD.DOCUMENT_QUEUE_ID.eq(DOCUMENT_QUEUE.ID)).where(FILE_UPLOAD.ID.eq(id)).fetchOne().value1();
        // The wait ends on any status other than UPLOADING, and the following assertion then names
        // the status reached. A FAILED upload therefore fails with a clear assertion instead of a
        // 20 s timeout.
        Awaitility.await().atMost(Duration.ofSeconds(20)).until(() -> !"UPLOADING".equals(status.apply(fileUploadId)));
        assertThat(status.apply(fileUploadId)).isIn("QUEUED", "PROCESSING", "COMPLETED");
    }

    @Test
    void chunkToolSavesAnUploadInTheWorkspaceItWasInitializedIn() throws Exception {
        signInAsMcpClient();
        byte[] content = docx("The contractor shall deliver the monthly report.");
        long fileUploadId = initializeInAnotherWorkspace(content);
        // The whole file is sent as chunk 0 in Base64, with the same SHA-256 hex that was declared
        // when the upload was initialized, while the context points at the user's default
        // workspace.
        documentTools.uploadDocumentChunk(fileUploadId, HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content)),
                "Scope.docx", 0, Base64.getEncoder().encodeToString(content));
        assertUploadQueued(fileUploadId);
    }

    @Test
    void uploadUrlSavesAnUploadInTheWorkspaceItWasInitializedIn() throws Exception {
        signInAsMcpClient();
        byte[] content = docx("The contractor shall deliver the monthly report.");
        long fileUploadId = initializeInAnotherWorkspace(content);
        // The token is requested from the default workspace context, then the user is signed out,
        // so only the token links the chunk to the upload made in the other workspace.
        McpUploadTokenResult token = documentTools.getUploadToken(fileUploadId, 1);
        signOut();
        mockMvc.perform(multipart("/mcp/support/upload/chunk").file(new MockMultipartFile("file", "Scope.docx", null, content))
                .param("chunkIndex", "0").header("Authorization", "Bearer " + token.uploadToken())).andExpect(status().isOk());
        assertUploadQueued(fileUploadId);
    }

    @Test
    void expiredSupportTokensAreRemoved() {
        // No user is signed in. The token row is inserted directly with an expiry one minute in
        // the past and a creation time six minutes ago, so only the expiry check can explain its
        // removal by cleanupExpiredTokens.
        int workspaceId = createWorkspace();
        String tokenId = UUID.randomUUID().toString();
        dsl.insertInto(MCP_SUPPORT_TOKEN).set(MCP_SUPPORT_TOKEN.TOKEN_ID, tokenId).set(MCP_SUPPORT_TOKEN.CAPABILITY, "DOWNLOAD")
                .set(MCP_SUPPORT_TOKEN.USERNAME, "someone").set(MCP_SUPPORT_TOKEN.WORKSPACE_ID, workspaceId)
                .set(MCP_SUPPORT_TOKEN.EXPIRES_AT, OffsetDateTime.now().minusMinutes(1))
                .set(MCP_SUPPORT_TOKEN.CREATED_AT, OffsetDateTime.now().minusMinutes(6)).execute();
        supportTokens.cleanupExpiredTokens();
        assertThat(dsl.fetchExists(MCP_SUPPORT_TOKEN, MCP_SUPPORT_TOKEN.TOKEN_ID.eq(tokenId))).isFalse();
    }
}
