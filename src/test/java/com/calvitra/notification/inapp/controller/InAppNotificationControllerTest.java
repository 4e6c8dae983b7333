/*
 * In-app notifications through /api/notifications: two @mentions on an outline section of a
 * misc analysis are listed for the mentioned member, counted unread, filtered by category, marked
 * read one and then all; another member can neither see nor mark them.
 */
package com.calvitra.notification.inapp.controller;

import static org.hamcrest.Matchers.hasSize;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;

import com.jayway.jsonpath.JsonPath;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Drives the notification feed through MockMvc as three users: an author with the
 * proposal_outlines role who writes the comments, the mentioned member and an unrelated member.
 */
class InAppNotificationControllerTest extends IntegrationTest {

    @Test
    void mentionsAreListedCountedAndMarkedRead() throws Exception {
        int workspaceId = createWorkspace();
        MockHttpSession author = login(createUser(workspaceId, List.of("user", "proposal_outlines"), List.of()), PASSWORD);
        // createMember returns the member's login name, which serves both as the mention target in
        // the comments and for the later login.
        String member = createMember(workspaceId, "Mia", "Member");
        MockHttpSession other = login(createMember(workspaceId, "Otto", "Other"), PASSWORD);
        int analysisId = JsonPath.read(perform(author, post("/api/nextgen/misc-analysis"), "{\"name\":\"Tender review\"}"), "$.id");
        String owner = "/api/proposal-outlines/owner/MISC_ANALYSIS/" + analysisId;
        // A manual outline owned by the analysis with one section; its first outline item then
        // serves as the comment container.
        perform(author, post("/api/proposal-outlines/manual"), "{\"ownerType\":\"MISC_ANALYSIS\",\"ownerId\":" + analysisId
                + ",\"outlineData\":{\"sections\":[{\"title\":\"Technical approach\"}]}}");
        // The item id read here is used as both containerId and outlineItemId of each comment.
        int itemId = JsonPath.read(mockMvc.perform(get(owner + "/outline-items").session(author))
                .andReturn().getResponse().getContentAsString(), "$.items[0].id");
        // Two separate comments give two mention notifications for the same member.
        for (String text : List.of("Please check @Mia", "And the figures @Mia")) {
            perform(author, post("/api/comments"), "{\"surface\":\"OUTLINE_SECTION\",\"containerId\":" + itemId + ",\"body\":\""
                    + text + "\",\"itemRef\":{\"outlineItemId\":" + itemId + "},\"mentions\":[\"" + member + "\"]}");
        }
        MockHttpSession mia = login(member, PASSWORD);

        // The entity title expected is the analysis name, not the section title, and hasMore must
        // be false with both notifications returned.
        String feed = mockMvc.perform(get("/api/notifications").session(mia))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.notifications", hasSize(2)))
                .andExpect(jsonPath("$.notifications[0].type").value("COMMENT_MENTION"))
                .andExpect(jsonPath("$.notifications[0].entityTitle").value("Tender review"))
                .andExpect(jsonPath("$.hasMore").value(false))
                .andReturn().getResponse().getContentAsString();
        // Both mentions start unread, so the count body is the plain number 2.
        mockMvc.perform(get("/api/notifications/unread-count").session(mia)).andExpect(content().string("2"));
        // Filtering by the DEADLINES category returns none, as the mentions fall outside it.
        mockMvc.perform(get("/api/notifications").param("category", "DEADLINES").session(mia))
                .andExpect(jsonPath("$.notifications", hasSize(0)));
        // The other member's feed is empty although the mentions exist.
        mockMvc.perform(get("/api/notifications").session(other)).andExpect(jsonPath("$.notifications", hasSize(0)));

        int first = JsonPath.read(feed, "$.notifications[0].id");
        // Another user trying to mark Mia's notification read is answered 404 Not Found.
        mockMvc.perform(post("/api/notifications/" + first + "/read").session(other).with(csrf()))
                .andExpect(status().isNotFound());
        // Mia's own request succeeds with 204 and leaves one of her two notifications unread.
        mockMvc.perform(post("/api/notifications/" + first + "/read").session(mia).with(csrf()))
                .andExpect(status().isNoContent());
        mockMvc.perform(get("/api/notifications/unread-count").session(mia)).andExpect(content().string("1"));
        // read-all answers with a number, here 1 for the single notification still unread;
        // afterwards filtering by read=false returns nothing.
        mockMvc.perform(post("/api/notifications/read-all").session(mia).with(csrf())).andExpect(content().string("1"));
        mockMvc.perform(get("/api/notifications").param("read", "false").session(mia))
                .andExpect(jsonPath("$.notifications", hasSize(0)));
    }

    /**
     * Sends JSON with the session and a CSRF token, fails the test on any non-2xx status and
     * returns the response body for JsonPath reads.
     */
    private String perform(MockHttpSession session, MockHttpServletRequestBuilder request, String json) throws Exception {
        return mockMvc.perform(request.session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON).content(json))
                .andExpect(status().is2xxSuccessful())
                .andReturn().getResponse().getContentAsString();
    }
}
