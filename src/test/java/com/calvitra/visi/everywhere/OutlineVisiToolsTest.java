/*
 * Checks the outline-detail page's Visi Everywhere tools against one fixed outline. The first test
 * creates a proposal, saves OUTLINE through the manual outline endpoint and runs one chat turn
 * with the LLM stub. It then calls each tool directly and compares counts traced from the fixture.
 * The second test leaves its proposal without an outline. Both reach the tools through tool(),
 * which binds the registry to the proposal as page params; only the outline POST and
 * askOnOutlinePage go over HTTP and need a logged-in session.
 */
package com.calvitra.visi.everywhere;

import static com.calvitra.documentstore.db.tables.Proposal.PROPOSAL;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.calvitra.featureflag.FeatureFlagService;
import com.calvitra.stubs.llm.LlmStubServer;
import com.calvitra.visi.everywhere.service.VisiEverywhereToolRegistry;
import com.calvitra.visi.everywhere.tools.OutlineVisiPage;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;

/**
 * The Visi Everywhere tools of the outline-detail page answer from a proposal's outline - one chat turn
 * on the page (the LLM stand-in calls get_outline_overview), then every page tool as the registry binds it; and a
 * record with no outline yet is reported as having none, not as an outline that cannot be read.
 */
class OutlineVisiToolsTest extends IntegrationTest {

    /**
     * Fixture whose numbers the assertions trace: levels 1, 2, 3, 2 give one volume, two sections,
     * one subsection, four items and deepest level 3. Only Technical Approach covers a point
     * (rp1), so rp2 of the two required points stays uncovered. Statuses are DRAFTING, COMPLETE
     * and none on Management.
     */
    private static final String OUTLINE = "{\"sections\":["
            + "{\"title\":\"Volume I - Technical\",\"level\":1},"
            + "{\"title\":\"Technical Approach\",\"level\":2,\"coveredPointIds\":[\"rp1\"],"
            + "\"complianceNotes\":\"Answer L.4.1\",\"sectionStatus\":\"DRAFTING\"},"
            + "{\"title\":\"Staffing Plan\",\"level\":3,\"sectionStatus\":\"COMPLETE\"},"
            + "{\"title\":\"Management\",\"level\":2}],"
            + "\"requiredPoints\":[{\"id\":\"rp1\",\"text\":\"Describe the technical approach\",\"origin\":\"L.4.1\"},"
            + "{\"id\":\"rp2\",\"text\":\"Provide key personnel resumes\",\"origin\":\"L.4.2\"}]}";

    /**
     * Switches the visi-everywhere flag on for the chat turn; askOnOutlinePage sets the override
     * and clears it again.
     */
    @Autowired
    FeatureFlagService featureFlags;

    /**
     * Resolves the page's tools so tool() can call them without HTTP.
     */
    @Autowired
    VisiEverywhereToolRegistry registry;

    @Test
    void outlineToolsAnswerFromTheOutline() throws Exception {
        int workspaceId = createWorkspace();
        // The manual-outline POST and the LLM assignment run under this session and these roles;
        // the second test only calls tools through the registry and never logs in.
        String username = createUser(workspaceId, List.of("user", "proposal_outlines"), List.of("system_admin"));
        MockHttpSession session = login(username, PASSWORD);
        // Inserted directly with jOOQ; the title comes back as ownerName and as the Frigate text
        // the chat reply must contain.
        int proposalId = dsl.insertInto(PROPOSAL).set(PROPOSAL.WORKSPACE_ID, workspaceId).set(PROPOSAL.TITLE, "Frigate bid")
                .returning(PROPOSAL.ID).fetchOne(PROPOSAL.ID);
        // The same ownerType and ownerId pair is passed below as page params, so the tools and the
        // chat turn read this outline; 201 Created must come back before any tool is called.
        mockMvc.perform(post("/api/proposal-outlines/manual").session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"ownerType\":\"PROPOSAL\",\"ownerId\":" + proposalId + ",\"outlineData\":" + OUTLINE + "}"))
                .andExpect(status().isCreated());

        // The stub answers through get_outline_overview, so that tool's field names and the
        // proposal title appear in the completed stream.
        assertThat(askOnOutlinePage(session, proposalId)).contains("Frigate", "itemsInTotal", "deepestLevel");

        Function<String, DocumentContext> call = tool(username, workspaceId, proposalId);
        DocumentContext overview = call.apply("get_outline_overview");
        // describable is true here and false in the test whose record has no outline.
        assertThat(List.of(overview.read("$.ownerType"), overview.read("$.ownerName"), overview.read("$.describable")))
                .containsExactly("proposal", "Frigate bid", true);
        assertThat(List.<Integer>of(overview.read("$.volumes"), overview.read("$.sections"), overview.read("$.subsections"),
                overview.read("$.itemsInTotal"), overview.read("$.deepestLevel"))).containsExactly(1, 2, 1, 4, 3);

        DocumentContext sections = call.apply("list_outline_sections");
        assertThat(sections.<List<String>>read("$.rows[*].title"))
                .containsExactly("Volume I - Technical", "Technical Approach", "Staffing Plan", "Management");
        assertThat(sections.<List<String>>read("$.rows[*].levelName")).containsExactly("VOLUME", "SECTION", "SUBSECTION", "SECTION");
        // Only row 1, Technical Approach, lists rp1 in coveredPointIds, hence 0, 1, 0, 0 in
        // fixture order.
        assertThat(sections.<List<Integer>>read("$.rows[*].requirementsAddressed")).containsExactly(0, 1, 0, 0);
        // Row 1 is Technical Approach; its generated id feeds get_section_detail below.
        int approachId = sections.read("$.rows[1].sectionId");

        DocumentContext outline = call.apply("read_outline");
        assertThat(outline.<String>read("$.rows[1].complianceNotes")).isEqualTo("Answer L.4.1");
        // addresses gives the section's covered point ids as text, here the single rp1.
        assertThat(outline.<String>read("$.rows[1].addresses")).isEqualTo("rp1");

        DocumentContext requirements = call.apply("read_requirements");
        // Placement follows requiredPoints order: rp1 is covered by a section and rp2 by none.
        assertThat(requirements.<List<String>>read("$.rows[*].placement")).containsExactly("ADDRESSED", "NOT_ADDRESSED");
        assertThat(requirements.<String>read("$.rows[1].text")).isEqualTo("Provide key personnel resumes");

        DocumentContext coverage = call.apply("get_coverage_summary");
        // One of the two points covered leaves one uncovered, hence 1, 2, 1.
        assertThat(List.<Object>of(coverage.read("$.coverageState"), coverage.read("$.requirementsCovered"),
                coverage.read("$.requirementsInTotal"), coverage.read("$.requirementsNotCovered")))
                .containsExactly("FIGURES", 1, 2, 1);

        DocumentContext uncovered = call.apply("list_uncovered_requirements");
        assertThat(uncovered.<List<String>>read("$.rows[*].reference")).containsExactly("rp2");
        assertThat(uncovered.<String>read("$.rows[0].origin")).isEqualTo("L.4.2");

        // The reference " RP1 " still finds rp1, so the lookup must ignore surrounding spaces and
        // case; the two-way split in tool() keeps those spaces inside the arguments.
        DocumentContext placement = call.apply("find_requirement_coverage {\"reference\":\" RP1 \"}");
        assertThat(placement.<String>read("$.lookupResult")).isEqualTo("FOUND");
        assertThat(placement.<List<String>>read("$.addressedBy.rows[*].title")).containsExactly("Technical Approach");
        // An id absent from requiredPoints gives NOT_FOUND rather than an error.
        assertThat(call.apply("find_requirement_coverage {\"reference\":\"rp9\"}").<String>read("$.lookupResult"))
                .isEqualTo("NOT_FOUND");

        DocumentContext detail = call.apply("get_section_detail {\"sectionId\":" + approachId + "}");
        assertThat(detail.<String>read("$.status")).isEqualTo("DRAFTING");
        assertThat(detail.<List<String>>read("$.addresses.rows[*].reference")).containsExactly("rp1");

        DocumentContext work = call.apply("get_work_status");
        // Three sections are counted out of four items, matching the level-2 and level-3 rows
        // without the volume. One each is not started (Management), drafting and complete.
        // Outstanding 2 equals not started plus drafting, and none has an assignee, so all 3 are
        // unassigned.
        assertThat(List.<Integer>of(work.read("$.sectionsCounted"), work.read("$.notStarted"), work.read("$.drafting"),
                work.read("$.complete"), work.read("$.unassigned"), work.read("$.outstanding")))
                .containsExactly(3, 1, 1, 1, 3, 2);
    }

    @Test
    void aRecordWithoutAnOutlineIsReportedAsHavingNone() throws Exception {
        int workspaceId = createWorkspace();
        // Only the user role and no login, since this test never goes through HTTP.
        String username = createUser(workspaceId, List.of("user"), List.of());
        int proposalId = dsl.insertInto(PROPOSAL).set(PROPOSAL.WORKSPACE_ID, workspaceId).set(PROPOSAL.TITLE, "Harbour bid")
                .returning(PROPOSAL.ID).fetchOne(PROPOSAL.ID);
        Function<String, DocumentContext> call = tool(username, workspaceId, proposalId);

        DocumentContext overview = call.apply("get_outline_overview");
        // With no outline, outlineExists and describable are both false instead of an error about
        // an unreadable outline.
        assertThat(List.<Boolean>of(overview.read("$.outlineExists"), overview.read("$.describable"))).containsExactly(false, false);
        // The coverage tool answers with a message string rather than a JSON object, so the whole
        // parsed value is read with $.
        assertThat(call.apply("get_coverage_summary").<String>read("$")).startsWith("No outline has been generated");
    }

    /**
     * The outline page's tools as the registry resolves them, each call bound to the scope a chat turn on the
     * page gives (the caller, the workspace, the page params); "name {json args}" in, the fenced output's JSON out.
     */
    private Function<String, DocumentContext> tool(String username, int workspaceId, int proposalId) {
        // Page params are strings, so the proposal id is passed as text, as a chat turn's params
        // would carry it.
        VisiPageTools tools = new VisiPageTools(registry, OutlineVisiPage.DEFINITION, username, workspaceId,
                Map.of("ownerType", "PROPOSAL", "ownerId", String.valueOf(proposalId)));
        return nameAndArgs -> {
            // Splits at the first space only: "get_section_detail {\"sectionId\":7}" gives the
            // name get_section_detail and the whole JSON as arguments, while a bare name gets {}.
            String[] parts = nameAndArgs.split(" ", 2);
            return JsonPath.parse(tools.call(parts[0], parts.length > 1 ? parts[1] : "{}"));
        };
    }

    /** One Visi Everywhere chat turn on the outline page, with the LLM stand-in; the stream once complete. */
    private String askOnOutlinePage(MockHttpSession session, int proposalId) throws Exception {
        // The override lasts only for this turn and is cleared in finally, so other tests see the
        // flag's normal value.
        featureFlags.setOverride("visi-everywhere", true, "test");
        // Port 0 lets the stub take any free port; try-with-resources stops it once the turn is
        // read.
        try (LlmStubServer llm = LlmStubServer.start(0)) {
            // Points the visi-chat and visi-everywhere TEXT usage at the stub's endpoint for this
            // session.
            assignLlm(session, llm.endpoint(), "TEXT", "visi-chat", "visi-everywhere");
            MvcResult result = mockMvc.perform(post("/visi/everywhere/chat").session(session).with(csrf())
                            .contentType(MediaType.APPLICATION_JSON)
                            .content("{\"userPrompt\":\"Give the outline overview\",\"startNewConversation\":true,"
                                    + "\"pageContext\":{\"pageId\":\"outline-detail\",\"params\":{\"ownerType\":\"PROPOSAL\","
                                    + "\"ownerId\":\"" + proposalId + "\"},\"state\":{}}}"))
                    .andExpect(request().asyncStarted())
                    .andReturn();
            String stream = "";
            // The reply streams asynchronously, so the body is polled every 100 ms for up to 300
            // tries (about 30 seconds) until it holds the complete event.
            for (int i = 0; i < 300 && !stream.contains("event:complete"); i++) {
                Thread.sleep(100);
                // Normalising "event: " to "event:" lets the check match whether or not a space
                // follows the field name.
                stream = result.getResponse().getContentAsString().replace("event: ", "event:");
            }
            assertThat(stream).contains("event:complete");
            return stream;
        } finally {
            featureFlags.clearOverride("visi-everywhere");
        }
    }
}
