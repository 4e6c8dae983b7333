/*
 * Exercises the opportunity editor, its scoring and rescan endpoints, the compare-report flow and
 * the add-in's token-authenticated uploads through MockMvc. Opportunities are inserted straight
 * into the database by opportunity, and upload builds Word files from paragraph text. awaitScan
 * polls the version table until the newest version's scan completes, and the summary, issues and
 * comparison steps depend on that. Ids flow from each response into later requests, so steps run
 * in the order written. The last test checks that a lock refuses another user's lock and revision,
 * and that two other entity kinds in the score path answer 400 and 404.
 */
package com.calvitra.nextgen.documenteditor;

import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT_VERSION;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.STYLE_GUIDE;
import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.calvitra.documentstore.db.enums.EntitySource;
import com.calvitra.documentstore.db.enums.EntityType;

import com.jayway.jsonpath.JsonPath;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;

/**
 * An opportunity's documents in the editor, their scores and rescans and the comparison
 * of two of them, and the add-in's uploads to a record or to no record; the NLP scan is the
 * vtapi stand-in.
 */
class RecordDocumentEditorTest extends IntegrationTest {

    /**
     * Shared root for the per-kind, unlinked and widget paths.
     */
    private static final String EDITORS = "/nextgen/document-editors";
    /**
     * Adds the opportunity kind to the root; the upload, revision, lock and fetch calls use it.
     */
    private static final String EDITOR = EDITORS + "/opportunity";

    @Test
    void anOpportunityDocumentIsUploadedRevisedScoredRescannedAndCompared() throws Exception {
        int workspaceId = createWorkspace();
        MockHttpSession session = login(createUser(workspaceId, List.of("user"), List.of()), PASSWORD);
        // Inserted with jOOQ rather than over HTTP, so no opportunity endpoint is involved in
        // setup.
        int opportunityId = opportunity(workspaceId);

        // Takes opportunityId where the contract editor takes contractId, and otherwise mirrors
        // the contract upload.
        String created = mockMvc.perform(upload(EDITOR + "/upload", "Scope of works.", "Payment in 30 days.")
                        .session(session).with(csrf()).param("opportunityId", "" + opportunityId).param("title", "Terms"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.content").value(containsString("Payment in 30 days.")))
                .andReturn().getResponse().getContentAsString();
        int docId = JsonPath.read(created, "$.id");
        mockMvc.perform(get(EDITOR + "/" + docId).session(session).param("opportunityId", "" + opportunityId))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.title").value("Terms"));
        // basedOnVersionId comes from the upload response. The new content keeps the first
        // paragraph and changes the payment term from 30 to 60 days.
        String revised = mockMvc.perform(post(EDITOR + "/create-revision").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"opportunityId\":" + opportunityId + ",\"documentId\":" + docId + ",\"title\":\"Terms v2\","
                                + "\"content\":\"<p>Scope of works.</p><p>Payment in 60 days.</p>\","
                                + "\"basedOnVersionId\":" + JsonPath.read(created, "$.versionId") + "}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.title").value("Terms v2"))
                .andReturn().getResponse().getContentAsString();
        // The revision's version is the one queried for its summary and issues and then rescanned.
        int versionId = JsonPath.read(revised, "$.versionId");
        // The summary and issues below read scan results, so the test waits for the scan of the
        // newest version first.
        awaitScan(docId);

        // Score paths carry both the opportunity id and the document id, and the version id is
        // appended per call.
        String scores = EDITORS + "/opportunity/" + opportunityId + "/" + docId;
        // The summary must name this document and flag the version as a revision.
        mockMvc.perform(get(scores + "/summary/" + versionId).session(session))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.documentId").value(docId))
                .andExpect(jsonPath("$.isRevision").value(true));
        // Expects exactly two issues reported for the revised text.
        mockMvc.perform(get(scores + "/issues/" + versionId).session(session))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.totalElements").value(2));
        // The opportunity-wide readability list is matched as text, so this document's entry may
        // sit anywhere in the array.
        mockMvc.perform(get(EDITORS + "/opportunity/" + opportunityId + "/readability-scores").session(session))
                .andExpect(status().isOk())
                .andExpect(content().string(containsString("\"docId\":" + docId)));
        // A rescan answers 202 Accepted, and its body is a non-blank flow id.
        String flowId = mockMvc.perform(post(scores + "/rescan/" + versionId).session(session).with(csrf()))
                .andExpect(status().isAccepted()).andReturn().getResponse().getContentAsString();
        assertThat(flowId).isNotBlank();

        // the revised terms compared with a second document of the opportunity
        String other = mockMvc.perform(upload(EDITOR + "/upload", "Scope of works.", "Payment in 90 days.", "Penalties apply.")
                        .session(session).with(csrf()).param("opportunityId", "" + opportunityId).param("title", "Terms v3"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // The second document must also be fully scanned before the two are compared.
        int otherId = JsonPath.read(other, "$.id");
        awaitScan(otherId);
        // Compare reports live under the amendments path, scoped to the opportunity.
        String reports = "/nextgen/amendments/opportunity/" + opportunityId + "/compare-reports";
        // Answers 202 Accepted, so the report is only listed once it has been built, which the
        // loop below waits for.
        mockMvc.perform(post(reports).session(session).with(csrf()).param("originalDocumentId", "" + docId)
                        .param("revisedDocumentId", "" + otherId).param("reportName", "Payment terms"))
                .andExpect(status().isAccepted());
        // Polls the list at most 50 times, 200 ms apart (about 10 seconds), while the body is
        // still the empty array. If it never fills, reading $[0] below fails.
        String list = "[]";
        for (int i = 0; i < 50 && list.equals("[]"); i++) {
            Thread.sleep(200);
            list = mockMvc.perform(get(reports).session(session)).andReturn().getResponse().getContentAsString();
        }
        // The expected counts follow from the texts. "Scope of works." is the same in both
        // (identical 1), the payment line changes from 60 to 90 days (modified 1), and "Penalties
        // apply." is new (added 1).
        mockMvc.perform(get(reports + "/" + JsonPath.read(list, "$[0].reportId")).session(session))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.name").value("Payment terms"))
                .andExpect(jsonPath("$.changeSummary.Document.identical").value(1))
                .andExpect(jsonPath("$.changeSummary.Document.modified").value(1))
                .andExpect(jsonPath("$.changeSummary.Document.added").value(1));
    }

    @Test
    void theAddinUploadsWithItsBearerTokenToARecordOrToNoRecord() throws Exception {
        // Checks that the add-in, authenticated only by a bearer token, can upload to an
        // opportunity, upload to no record, revise that unlinked upload and read it back.
        int workspaceId = createWorkspace();
        String username = createUser(workspaceId, List.of("user"), List.of());
        int opportunityId = opportunity(workspaceId);
        // The token endpoint takes the username and password as JSON, with no session or CSRF. The
        // accessToken is prefixed with "Bearer " for the Authorization header.
        String token = "Bearer " + JsonPath.read(mockMvc.perform(post("/api/addin/auth/token").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"username\":\"" + username + "\",\"password\":\"" + PASSWORD + "\"}"))
                .andReturn().getResponse().getContentAsString(), "$.accessToken");

        // With no session, the workspace is passed as a parameter. The source sent as ADDIN must
        // be echoed back.
        mockMvc.perform(upload(EDITOR + "/addin-upload", "Bid plan.").header("Authorization", token)
                        .param("workspaceId", "" + workspaceId).param("opportunityId", "" + opportunityId)
                        .param("title", "Plan").param("source", "ADDIN"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.source").value("ADDIN"));

        // No record id is sent. The response carries the title as documentName, plus both the
        // unlinked entity id and the underlying document id.
        String unlinked = mockMvc.perform(upload(EDITORS + "/unlinked/addin-upload", "Draft letter.")
                        .header("Authorization", token).param("workspaceId", "" + workspaceId).param("title", "Letter"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.documentName").value("Letter"))
                .andReturn().getResponse().getContentAsString();
        // This is the unlinked entity's id, which is separate from nextgenDocumentId.
        int entityId = JsonPath.read(unlinked, "$.id");
        // A revision addressed by the unlinked entity id returns the underlying document, whose id
        // equals nextgenDocumentId, with the new text.
        mockMvc.perform(upload(EDITORS + "/unlinked/upload-revision", "Final letter.").header("Authorization", token)
                        .param("workspaceId", "" + workspaceId).param("unlinkedEntityId", "" + entityId))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.id").value((Integer) JsonPath.read(unlinked, "$.nextgenDocumentId")))
                .andExpect(jsonPath("$.content").value(containsString("Final letter.")));
        // Reading the unlinked entity by its id gives back the title set at upload.
        mockMvc.perform(get(EDITORS + "/unlinked/" + entityId).header("Authorization", token))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.title").value("Letter"));
    }

    @Test
    void aLockedDocumentIsRefusedToAnotherUserAndAnUnknownKindIsRefused() throws Exception {
        int workspaceId = createWorkspace();
        String writer = createUser(workspaceId, List.of("user"), List.of());
        MockHttpSession session = login(writer, PASSWORD);
        MockHttpSession colleague = login(createMember(workspaceId, "Cara", "Colleague"), PASSWORD);
        int opportunityId = opportunity(workspaceId);
        String created = mockMvc.perform(upload(EDITOR + "/upload", "Bid plan.").session(session).with(csrf())
                        .param("opportunityId", "" + opportunityId).param("title", "Plan"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        int docId = JsonPath.read(created, "$.id");

        mockMvc.perform(get(EDITOR + "/document/lock").session(session).param("docId", "" + docId)).andExpect(status().isOk());
        // Once the writer holds the lock, the colleague's own lock request answers 423 Locked.
        mockMvc.perform(get(EDITOR + "/document/lock").session(colleague).param("docId", "" + docId))
                .andExpect(status().isLocked());
        // A revision from the colleague is refused with 423 Locked, and the message names the
        // writer.
        mockMvc.perform(post(EDITOR + "/create-revision").session(colleague).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"opportunityId\":" + opportunityId + ",\"documentId\":" + docId + ",\"title\":\"Plan\","
                                + "\"content\":\"<p>Other plan.</p>\",\"basedOnVersionId\":" + JsonPath.read(created, "$.versionId") + "}"))
                .andExpect(status().isLocked())
                .andExpect(content().string(containsString("locked by " + writer)));

        // The widget kind in the score path answers 400.
        mockMvc.perform(get(EDITORS + "/widget/" + opportunityId + "/" + docId + "/summary/1").session(session))
                .andExpect(status().isBadRequest());
        // The proposal kind for this opportunity's document answers 404.
        mockMvc.perform(get(EDITORS + "/proposal/" + opportunityId + "/" + docId + "/summary/1").session(session))
                .andExpect(status().isNotFound());
    }

    /** A tracked opportunity with the workspace's default style guide, as tracking a search hit makes it. */
    private int opportunity(int workspaceId) {
        // The style guide id comes from a scalar subquery on the workspace's default guide.
        // Standard SQL lets such a subquery return at most one row, so the workspace needs a
        // single default guide.
        return dsl.insertInto(OPPORTUNITY).set(OPPORTUNITY.WORKSPACE_ID, workspaceId).set(OPPORTUNITY.TITLE, "Canal lock renewal")
                .set(OPPORTUNITY.OPPORTUNITY_SOURCE, EntitySource.MANUAL).set(OPPORTUNITY.OPPORTUNITY_TYPE, EntityType.SIMPLE)
                .set(OPPORTUNITY.TRACKED, true).set(OPPORTUNITY.STYLE_GUIDE_ID, dsl.select(STYLE_GUIDE.ID).from(STYLE_GUIDE)
                        .where(STYLE_GUIDE.WORKSPACE_ID.eq(workspaceId)).and(STYLE_GUIDE.IS_DEFAULT))
                .returning(OPPORTUNITY.ID).fetchOne(OPPORTUNITY.ID);
    }

    /**
     * Wraps docx(paragraphs) as the multipart part named "file", with a fixed filename and content
     * type. Callers add the session, CSRF or Authorization header themselves.
     */
    private static MockMultipartHttpServletRequestBuilder upload(String path, String... paragraphs) {
        return multipart(path).file(new MockMultipartFile("file", "doc.docx", "application/octet-stream", docx(paragraphs)));
    }

    /** Waits until the NLP scan of the document's latest version is done. */
    private void awaitScan(int docId) throws InterruptedException {
        String scan = null;
        // Stops after 100 polls, 300 ms apart (about 30 seconds), or at the first COMPLETE or
        // FAILED.
        for (int i = 0; i < 100 && !"COMPLETE".equals(scan) && !"FAILED".equals(scan); i++) {
            Thread.sleep(300);
            // Takes the status of the highest version number only, so earlier versions are
            // ignored.
            scan = dsl.select(NEXTGEN_DOCUMENT_VERSION.VT_SCAN_STATUS).from(NEXTGEN_DOCUMENT_VERSION)
                    .where(NEXTGEN_DOCUMENT_VERSION.DOC_ID.eq(docId)).orderBy(NEXTGEN_DOCUMENT_VERSION.VERSION_NUMBER.desc())
                    .limit(1).fetchOne(NEXTGEN_DOCUMENT_VERSION.VT_SCAN_STATUS);
        }
        assertThat(scan).isEqualTo("COMPLETE");
    }
}
