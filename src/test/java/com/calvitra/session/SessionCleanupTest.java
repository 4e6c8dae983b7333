/*
 * Checks the cleanup run when a session ends. Two users of one workspace each open a progress
 * stream, and the first user creates a shredding template and locks it. The first session is then
 * destroyed through the HttpSessionEventPublisher. The colleague keeps asking for the same lock
 * until it is granted and the first user's emitter is gone. The first user's stream must be gone,
 * and the colleague's must remain.
 */
package com.calvitra.session;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.IntegrationTest;
import com.calvitra.notification.ServerSentEventsService;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpSessionEvent;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.web.session.HttpSessionEventPublisher;
import org.springframework.test.web.servlet.MvcResult;

/**
 * When a session ends, its user's SSE stream is closed and their template locks released;
 * another user's stream stays open.
 */
class SessionCleanupTest extends IntegrationTest {

    /**
     * Calling sessionDestroyed on this bean directly ends a session without waiting for it to time
     * out.
     */
    @Autowired
    private HttpSessionEventPublisher sessionEventPublisher;

    /**
     * getEmitters is keyed by username, which lets the test see whose streams are open.
     */
    @Autowired
    private ServerSentEventsService serverSentEventsService;

    @Test
    void anEndedSessionDropsItsStreamAndReleasesItsTemplateLocks() throws Exception {
        int workspaceId = createWorkspace();
        // The owner and the colleague share one workspace, so both can see and lock the same
        // template.
        String owner = createUser(workspaceId, List.of("user"), List.of());
        MockHttpSession session = login(owner, PASSWORD);
        String colleague = createUser(workspaceId, List.of("user"), List.of());
        MockHttpSession other = login(colleague, PASSWORD);

        // Both users get an open stream; the started event in each response shows that the stream
        // was registered.
        for (MockHttpSession each : List.of(session, other)) {
            MvcResult stream = mockMvc.perform(get("/document/queue/progress").session(each))
                    .andExpect(request().asyncStarted()).andReturn();
            assertThat(stream.getResponse().getContentAsString()).contains("sse-started-event-complete");
        }
        // The create call answers 201, and the new template id is read from its body.
        int id = new ObjectMapper().readTree(mockMvc.perform(post("/api/shredding-templates").session(session)
                        .with(csrf()).contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"Session grid\"}"))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString()).get("id").asInt();
        // Only the owner locks the template; while it holds the lock, the colleague cannot take
        // it.
        mockMvc.perform(post("/api/shredding-templates/" + id + "/lock").session(session).with(csrf()))
                .andExpect(status().isOk());
        // Before the session ends, the owner has an emitter.
        assertThat(serverSentEventsService.getEmitters()).containsKey(owner);

        sessionEventPublisher.sessionDestroyed(new HttpSessionEvent(session));

        // The loop tries up to 100 × 50 ms, that is 5 s, for a lock granted with 200 and the
        // owner's emitter gone, so cleanup that finishes late still passes.
        int lockStatus = 0;
        for (int i = 0; i < 100; i++) {
            lockStatus = mockMvc.perform(post("/api/shredding-templates/" + id + "/lock").session(other).with(csrf()))
                    .andReturn().getResponse().getStatus();
            if (lockStatus == 200 && !serverSentEventsService.getEmitters().containsKey(owner)) {
                break;
            }
            Thread.sleep(50);
        }
        // A 200 for the colleague shows that the owner's lock was released.
        assertThat(lockStatus).isEqualTo(200);
        // The colleague's emitter must remain, which shows the cleanup only touched the ended
        // session's user.
        assertThat(serverSentEventsService.getEmitters()).doesNotContainKey(owner).containsKey(colleague);
    }
}
