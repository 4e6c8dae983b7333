/*
 * Comment threads with @mentions on an outline section (/api/comments): create, reply, read,
 * count, notify and log; edit/delete by the author only; refused requests.
 */
package com.calvitra.comment.controller;

import static com.calvitra.documentstore.db.Tables.ACTIVITY_LOG;
import static com.calvitra.documentstore.db.Tables.NOTIFICATION;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_OUTLINE;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_OUTLINE_ITEM;
import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.hasSize;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

/**
 * Every test starts from the state that outlineSectionInWorkspace builds: a new workspace, an
 * author, a member and one outline item. Comments are posted only through createComment, which
 * uses body, so every comment here targets that same outline item.
 */
class CommentControllerTest extends IntegrationTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * These fields are reassigned before each test, so no comments, users or notifications carry
     * over from one test to the next.
     */
    private int workspaceId;
    private String author;
    private String member;
    /**
     * Most requests run in this session, so the "mine" flag and the author-only checks are judged
     * against the author.
     */
    private MockHttpSession authorSession;
    private int outlineId;
    /**
     * Used twice in every request, as containerId and as itemRef.outlineItemId (see body), and as
     * the expected item in the outline counts.
     */
    private int itemId;

    /**
     * Builds the chain opportunity, then an outline owned by it through OWNER_TYPE "OPPORTUNITY"
     * and OWNER_ID, then an outline item. The rows are written straight to the database, because
     * the comment API needs an existing item and the counts endpoint looks the item up by its
     * outline id.
     */
    @BeforeEach
    void outlineSectionInWorkspace() throws Exception {
        workspaceId = createWorkspace();
        author = createUser(workspaceId, List.of("user"), List.of());
        // The first and last names given here are what a mention must show as its displayName,
        // joined by one space.
        member = createMember(workspaceId, "Mia", "Member");
        authorSession = login(author, PASSWORD);
        int opportunityId = dsl.insertInto(OPPORTUNITY)
                .set(OPPORTUNITY.WORKSPACE_ID, workspaceId).set(OPPORTUNITY.TITLE, "Bridge works")
                .returning(OPPORTUNITY.ID).fetchOne(OPPORTUNITY.ID);
        outlineId = dsl.insertInto(PROPOSAL_OUTLINE)
                .set(PROPOSAL_OUTLINE.WORKSPACE_ID, workspaceId)
                .set(PROPOSAL_OUTLINE.OWNER_TYPE, "OPPORTUNITY").set(PROPOSAL_OUTLINE.OWNER_ID, opportunityId)
                .returning(PROPOSAL_OUTLINE.ID).fetchOne(PROPOSAL_OUTLINE.ID);
        itemId = dsl.insertInto(PROPOSAL_OUTLINE_ITEM)
                .set(PROPOSAL_OUTLINE_ITEM.PROPOSAL_OUTLINE_ID, outlineId)
                .set(PROPOSAL_OUTLINE_ITEM.WORKSPACE_ID, workspaceId)
                .set(PROPOSAL_OUTLINE_ITEM.TITLE, "Technical approach")
                .returning(PROPOSAL_OUTLINE_ITEM.ID).fetchOne(PROPOSAL_OUTLINE_ITEM.ID);
    }

    @Test
    void commentWithMentionIsDiscussedCountedAndNotified() throws Exception {
        // The member is named twice: in the body text, and by user name in the mentions list that
        // the notification and the mention display use.
        JsonNode created = createComment(authorSession, null, "Please check @" + member, List.of(member));
        // The response wraps the comment under "comment"; itemLabel is the title of the outline
        // item, set in the setup.
        long commentId = created.path("comment").path("id").asLong();
        assertThat(created.path("itemLabel").asText()).isEqualTo("Technical approach");
        assertThat(created.path("comment").path("mine").asBoolean()).isTrue();

        // Passing the first comment's id as parentId makes this a reply. It mentions nobody, so it
        // adds no second notification.
        createComment(authorSession, commentId, "Adding the figures", List.of());

        // The reply is nested in its parent's thread, so there is one thread holding one reply,
        // while commentCount counts both: 1 top-level comment plus 1 reply gives 2.
        mockMvc.perform(get("/api/comments").session(authorSession)
                        .param("surface", "OUTLINE_SECTION").param("containerId", String.valueOf(itemId))
                        .param("outlineItemId", String.valueOf(itemId)))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.commentCount").value(2))
                .andExpect(jsonPath("$.threads", hasSize(1)))
                .andExpect(jsonPath("$.threads[0].replies", hasSize(1)))
                .andExpect(jsonPath("$.threads[0].comment.mentions[0].displayName").value("Mia Member"));
        // The outline-wide count covers every item of the outline. Here that is the single item,
        // which holds 2 comments.
        mockMvc.perform(get("/api/comments/counts/outline").session(authorSession)
                        .param("outlineId", String.valueOf(outlineId)))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.totalComments").value(2))
                .andExpect(jsonPath("$.items[0].itemRef.outlineItemId").value(itemId));

        // Only the first comment has a mention, so exactly one COMMENT_MENTION notification
        // reaches the member.
        int memberId = workspaceUserId(workspaceId, member);
        assertThat(dsl.fetchCount(NOTIFICATION, NOTIFICATION.RECIPIENT_USER_ID.eq(memberId)
                .and(NOTIFICATION.TYPE.eq("COMMENT_MENTION")))).isEqualTo(1);
        // Each posted comment writes one COMMENT entry in the activity log under the author's
        // name, so two posts give 2.
        assertThat(dsl.fetchCount(ACTIVITY_LOG, ACTIVITY_LOG.WORKSPACE_ID.eq(workspaceId)
                .and(ACTIVITY_LOG.ACTION.eq("COMMENT")).and(ACTIVITY_LOG.ACTOR_USER_NAME.eq(author)))).isEqualTo(2);
    }

    @Test
    void onlyTheAuthorEditsAndDeletes() throws Exception {
        long commentId = createComment(authorSession, null, "First draft", List.of()).path("comment").path("id").asLong();
        // A second user of the same workspace, who can see the comment but did not write it.
        MockHttpSession memberSession = login(member, PASSWORD);

        // Changing requests carry a CSRF token, so a 403 here comes from the author-only rule and
        // not from a missing token.
        mockMvc.perform(put("/api/comments/" + commentId).session(memberSession).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"body\":\"Hijacked\"}"))
                .andExpect(status().isForbidden());
        // A successful edit returns the updated comment, with editedAt now set.
        mockMvc.perform(put("/api/comments/" + commentId).session(authorSession).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"body\":\"Second draft\"}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.body").value("Second draft"))
                .andExpect(jsonPath("$.editedAt").isNotEmpty());
        mockMvc.perform(delete("/api/comments/" + commentId).session(memberSession).with(csrf()))
                .andExpect(status().isForbidden());
        mockMvc.perform(delete("/api/comments/" + commentId).session(authorSession).with(csrf()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.deleted").value(true));
        // Once deleted, the comment is no longer found, so a second delete gets 404 rather than
        // 200 again.
        mockMvc.perform(delete("/api/comments/" + commentId).session(authorSession).with(csrf()))
                .andExpect(status().isNotFound());
    }

    @Test
    void invalidRequestsAreRefused() throws Exception {
        // An unknown surface name is a bad parameter (400), while a known surface with a container
        // that does not exist is not found (404).
        mockMvc.perform(get("/api/comments/counts").session(authorSession)
                        .param("surface", "NOWHERE").param("containerId", "1"))
                .andExpect(status().isBadRequest());
        // Adding 100000 to the new item's id gives an id assumed to have no outline item.
        mockMvc.perform(get("/api/comments/counts").session(authorSession)
                        .param("surface", "OUTLINE_SECTION").param("containerId", String.valueOf(itemId + 100000)))
                .andExpect(status().isNotFound());
        // A licensed user created outside this workspace, so mentioning them is refused with 400.
        String outsider = createLicensedUser();
        mockMvc.perform(post("/api/comments").session(authorSession).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content(body(null, "Hi", List.of(outsider))))
                .andExpect(status().isBadRequest());
        // A body of blanks only counts as empty and is refused.
        mockMvc.perform(post("/api/comments").session(authorSession).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content(body(null, "  ", List.of())))
                .andExpect(status().isBadRequest());
        // The query "mi" matches the member, and the member comes first among the candidates.
        mockMvc.perform(get("/api/comments/mention-candidates").session(authorSession).param("q", "mi"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.candidates[0].userName").value(member));
    }

    /**
     * Posts the comment in the given session, expects 201 Created and returns the parsed response,
     * so callers read the id at comment.id.
     */
    private JsonNode createComment(MockHttpSession session, Long parentId, String text, List<String> mentions)
            throws Exception {
        String response = mockMvc.perform(post("/api/comments").session(session).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content(body(parentId, text, mentions)))
                .andExpect(status().isCreated())
                .andReturn().getResponse().getContentAsString();
        return JSON.readTree(response);
    }

    /**
     * Builds the JSON for a new comment on the test's outline item. When parentId is null it is
     * left out, which makes a top-level comment.
     */
    private String body(Long parentId, String text, List<String> mentions) throws Exception {
        var request = JSON.createObjectNode()
                .put("surface", "OUTLINE_SECTION")
                .put("containerId", itemId)
                .put("body", text);
        request.putObject("itemRef").put("outlineItemId", itemId);
        if (parentId != null) {
            request.put("parentId", parentId);
        }
        // putArray runs every time, so "mentions" is always present; an empty list sends [].
        mentions.forEach(request.putArray("mentions")::add);
        return JSON.writeValueAsString(request);
    }
}
