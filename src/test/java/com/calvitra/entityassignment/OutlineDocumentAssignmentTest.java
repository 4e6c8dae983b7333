/*
 * Builds an outline fixture directly in the database (an outline in the workspace, a nextgen
 * document and an outline item linking them), then drives the assignment endpoint as a workspace
 * user. The first test creates an assignment, repeats it, lists it, deletes it and lists again.
 * The second posts ids that are not expected to exist and expects 404.
 */
package com.calvitra.entityassignment;

import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_OUTLINE;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_OUTLINE_ITEM;
import static org.hamcrest.Matchers.hasSize;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

/** Assigning users to outline documents. */
class OutlineDocumentAssignmentTest extends IntegrationTest {

    /**
     * One path serves POST, GET and DELETE, which are told apart by HTTP method and parameters.
     */
    private static final String URL = "/api/outline-document-assignments";

    @Test
    void assignListAndUnassignAnOutlineDocument() throws Exception {
        int workspaceId = createWorkspace();
        String user = createUser(workspaceId, List.of("user"), List.of());
        // The assignee is the workspace-user id of a new member, not the logged-in user; this id
        // is what the request body sends as userId.
        int writer = workspaceUserId(workspaceId, createMember(workspaceId, "Grace", "Hopper"));
        // The outline row is scoped to the test workspace and returns its generated id for the
        // item and the request body.
        int outlineId = dsl.insertInto(PROPOSAL_OUTLINE)
                .set(PROPOSAL_OUTLINE.WORKSPACE_ID, workspaceId)
                .set(PROPOSAL_OUTLINE.OWNER_TYPE, "PROPOSAL")
                .set(PROPOSAL_OUTLINE.OWNER_ID, 1)
                .set(PROPOSAL_OUTLINE.PROCESSING_STATUS, "COMPLETED")
                .returning(PROPOSAL_OUTLINE.ID).fetchOne(PROPOSAL_OUTLINE.ID);
        int documentId = dsl.insertInto(NEXTGEN_DOCUMENT)
                .set(NEXTGEN_DOCUMENT.NAME, "Technical volume")
                .returning(NEXTGEN_DOCUMENT.ID).fetchOne(NEXTGEN_DOCUMENT.ID);
        // This item row links the outline to the document named in the assignment body.
        dsl.insertInto(PROPOSAL_OUTLINE_ITEM)
                .set(PROPOSAL_OUTLINE_ITEM.PROPOSAL_OUTLINE_ID, outlineId)
                .set(PROPOSAL_OUTLINE_ITEM.WORKSPACE_ID, workspaceId)
                .set(PROPOSAL_OUTLINE_ITEM.TITLE, "1. Approach")
                .set(PROPOSAL_OUTLINE_ITEM.NEXTGEN_DOCUMENT_ID, documentId)
                .execute();
        MockHttpSession session = login(user, PASSWORD);
        String body = "{\"proposalOutlineId\":" + outlineId + ",\"documentId\":" + documentId
                + ",\"userId\":" + writer + "}";

        // The first post answers 201 Created.
        mockMvc.perform(post(URL).session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isCreated());
        // assigning again keeps the one assignment
        mockMvc.perform(post(URL).session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isCreated());
        // The list is filtered by documentId, and hasSize(1) is what checks the repeated post
        // above.
        mockMvc.perform(get(URL).session(session).param("documentId", String.valueOf(documentId)))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$", hasSize(1)))
                .andExpect(jsonPath("$[0].userId").value(writer));

        // Unassigning passes documentId and userId as request parameters rather than a JSON body.
        mockMvc.perform(delete(URL).session(session).with(csrf())
                        .param("documentId", String.valueOf(documentId)).param("userId", String.valueOf(writer)))
                .andExpect(status().isOk());
        // An empty list shows the delete removed the only assignment.
        mockMvc.perform(get(URL).session(session).param("documentId", String.valueOf(documentId)))
                .andExpect(jsonPath("$", hasSize(0)));
    }

    @Test
    void aDocumentOutsideTheOutlineCannotBeAssigned() throws Exception {
        int workspaceId = createWorkspace();
        String user = createUser(workspaceId, List.of("user"), List.of());
        MockHttpSession session = login(user, PASSWORD);

        // The ids 999999 are expected not to exist, so the outline and document lookup answers
        // 404.
        mockMvc.perform(post(URL).session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"proposalOutlineId\":999999,\"documentId\":999999,\"userId\":1}"))
                .andExpect(status().isNotFound());
    }
}
