/*
 * Builds a proposal outline with level-1 sections and drives the writing endpoints against it.
 * outlineWithSection must run first in each test: it makes the workspace, the editor session, a
 * tracked manual opportunity whose proposal is started through /nextgen/proposal, a manual
 * outline, and one section inserted directly as an outline item. It also fills the fields that
 * section() and the request URLs use. The tests start writing sections as new documents, attach an
 * uploaded .docx to a section and wait for its queue row to finish, and export the outline. The
 * export is unzipped to find the section title in word/document.xml.
 */
package com.calvitra.proposaloutline;

import static com.calvitra.documentstore.db.tables.DocumentQueue.DOCUMENT_QUEUE;
import static com.calvitra.documentstore.db.tables.Opportunity.OPPORTUNITY;
import static com.calvitra.documentstore.db.tables.ProposalOutline.PROPOSAL_OUTLINE;
import static com.calvitra.documentstore.db.tables.ProposalOutlineItem.PROPOSAL_OUTLINE_ITEM;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.calvitra.documentstore.db.enums.EntitySource;
import com.calvitra.documentstore.db.enums.EntityType;
import com.jayway.jsonpath.JsonPath;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;

/** Writing a section as a document, linked back to its items, and exporting the outline to Word. */
class OutlineWritingTest extends IntegrationTest {

    /**
     * The WordprocessingML content type used for the uploaded .docx.
     */
    private static final String DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

    /**
     * The fields are filled by outlineWithSection and read by section() and the tests, so each
     * test gets its own values.
     */
    private MockHttpSession editor;
    private String outline;
    private int itemId;
    private int outlineId;
    private int workspaceId;

    @Test
    void startsWritingASectionAndListsTheItemsLinkedToItsDocument() throws Exception {
        outlineWithSection("Technical approach");
        // Starts writing with an empty JSON body. It expects 201, created true, and the new
        // document linked to this item.
        String started = mockMvc.perform(post(outline + "/items/" + itemId + "/start-writing").session(editor).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.created").value(true))
                .andExpect(jsonPath("$.linkedItemIds[0]").value(itemId))
                .andReturn().getResponse().getContentAsString();
        int documentId = JsonPath.read(started, "$.documentId");
        // Reading the document's linked items back returns the section it was started from.
        mockMvc.perform(get(outline + "/documents/" + documentId + "/linked-items").session(editor))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[0].title").value("Technical approach"));
    }

    @Test
    void eachSectionDocumentTakesItsSectionTitle() throws Exception {
        outlineWithSection("Technical approach");
        int first = itemId;
        // Order 1 puts the second section after the first, which has order 0. section() does not
        // change itemId, so first still holds the original item.
        int second = section("Past performance", 1);
        for (int item : List.of(first, second)) {
            mockMvc.perform(post(outline + "/items/" + item + "/start-writing").session(editor).with(csrf())
                            .contentType(MediaType.APPLICATION_JSON).content("{}"))
                    .andExpect(status().isCreated())
                    .andExpect(jsonPath("$.documentName").value(item == first ? "Technical approach" : "Past performance"));
        }
    }

    @Test
    void anAttachedDocumentIsAnalysedAndKeepsItsSections() throws Exception {
        outlineWithSection("Staffing");
        // The multipart field is "file". The document name drops the .docx extension, so "Staffing
        // plan.docx" becomes "Staffing plan".
        String attached = mockMvc.perform(multipart(outline + "/items/" + itemId + "/attach-document")
                        .file(new MockMultipartFile("file", "Staffing plan.docx", DOCX, docx("Our team", "Key staff")))
                        .session(editor).with(csrf()))
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.documentName").value("Staffing plan"))
                .andReturn().getResponse().getContentAsString();
        int documentId = JsonPath.read(attached, "$.documentId");
        String state = null;
        // Polls up to 100 times, 200 ms apart (about 20 seconds). fetchOne gives null while no
        // queue row exists yet, and the loop keeps going.
        for (int i = 0; i < 100 && !"COMPLETED".equals(state) && !"FAILED".equals(state); i++) {
            Thread.sleep(200);
            state = dsl.select(DOCUMENT_QUEUE.PROCESSING_STATUS).from(DOCUMENT_QUEUE)
                    .where(DOCUMENT_QUEUE.NEXTGEN_DOCUMENT_ID.eq(documentId)).fetchOne(DOCUMENT_QUEUE.PROCESSING_STATUS);
        }
        assertThat(state).isEqualTo("COMPLETED");
        // After analysis the document is still linked to the Staffing section.
        mockMvc.perform(get(outline + "/documents/" + documentId + "/linked-items").session(editor))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[0].title").value("Staffing"));
    }

    @Test
    void exportsTheOutlineHeadingsToWord() throws Exception {
        outlineWithSection("Management plan");
        byte[] docx = mockMvc.perform(post(outline + "/export").session(editor).with(csrf()))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsByteArray();
        String body = "";
        // A .docx is a zip archive, and only word/document.xml is read. If that entry is missing,
        // body stays empty and the contains check fails.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(docx))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (entry.getName().equals("word/document.xml")) {
                    body = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        assertThat(body).contains("Management plan");
    }

    private void outlineWithSection(String title) throws Exception {
        // Kept in a local and copied into the field further down, where section() reads it.
        int workspaceId = createWorkspace();
        editor = login(createUser(workspaceId, List.of("user", "proposal_outlines"), List.of()), PASSWORD);
        // The opportunity is manual, simple and tracked; the request below starts its proposal.
        int opportunityId = dsl.insertInto(OPPORTUNITY).set(OPPORTUNITY.WORKSPACE_ID, workspaceId).set(OPPORTUNITY.TITLE, "Port bid")
                .set(OPPORTUNITY.OPPORTUNITY_SOURCE, EntitySource.MANUAL).set(OPPORTUNITY.OPPORTUNITY_TYPE, EntityType.SIMPLE)
                .set(OPPORTUNITY.TRACKED, true).returning(OPPORTUNITY.ID).fetchOne(OPPORTUNITY.ID);
        // started through the program, so the proposal has its style guide (the analysis reads it)
        int proposalId = Integer.parseInt(mockMvc.perform(post("/nextgen/proposal/" + opportunityId).session(editor).with(csrf()))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString().trim());
        mockMvc.perform(post("/api/proposal-outlines/manual").session(editor).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"ownerType\":\"PROPOSAL\",\"ownerId\":" + proposalId + "}"))
                .andExpect(status().isCreated());
        // The create response is not read, so the outline id is looked up by its owner, the
        // proposal.
        int outlineId = dsl.select(PROPOSAL_OUTLINE.ID).from(PROPOSAL_OUTLINE).where(PROPOSAL_OUTLINE.OWNER_ID.eq(proposalId))
                .fetchOne(PROPOSAL_OUTLINE.ID);
        // Set before section() is called, because section() reads outlineId and workspaceId from
        // these fields.
        this.outlineId = outlineId;
        this.workspaceId = workspaceId;
        itemId = section(title, 0);
        // The URL is keyed by the proposal id; every test request is built from it.
        outline = "/api/proposal-outlines/owner/PROPOSAL/" + proposalId;
    }

    /**
     * Inserts a level-1 item into the current outline at the given order and returns its generated
     * id. It must be called after outlineWithSection has set outlineId and workspaceId.
     */
    private int section(String title, int order) {
        return dsl.insertInto(PROPOSAL_OUTLINE_ITEM).set(PROPOSAL_OUTLINE_ITEM.PROPOSAL_OUTLINE_ID, outlineId)
                .set(PROPOSAL_OUTLINE_ITEM.WORKSPACE_ID, workspaceId).set(PROPOSAL_OUTLINE_ITEM.TITLE, title)
                .set(PROPOSAL_OUTLINE_ITEM.LEVEL, 1).set(PROPOSAL_OUTLINE_ITEM.ORDER_INDEX, order)
                .returning(PROPOSAL_OUTLINE_ITEM.ID).fetchOne(PROPOSAL_OUTLINE_ITEM.ID);
    }
}
