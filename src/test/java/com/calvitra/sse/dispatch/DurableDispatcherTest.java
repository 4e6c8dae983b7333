/*
 * Reliable delivery of durable SSE runs, on an outline's stream: an event journaled while a
 * client is connected reaches it through the dispatcher's polling sweep, the heartbeat sweep
 * writes a heartbeat and renews the subscription's lease, and a reconnect with Last-Event-ID
 * replays only what came after that event.
 */
package com.calvitra.sse.dispatch;

import static com.calvitra.documentstore.db.Tables.PROPOSAL_OUTLINE;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;

import com.calvitra.IntegrationTest;
import com.calvitra.proposaloutline.dto.ProposalOutlineEventType;
import com.calvitra.proposaloutline.service.ProposalOutlineSseService;
import com.calvitra.sse.api.RunReference;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;

class DurableDispatcherTest extends IntegrationTest {

    @Autowired
    private DurableDispatcher dispatcher;

    @Autowired
    private ProposalOutlineSseService outlineSse;

    @Test
    void journaledEventsReachConnectedClientsAndResumeAfterTheCursor() throws Exception {
        int workspaceId = createWorkspace();
        MockHttpSession session = login(createUser(workspaceId, List.of("user"), List.of()), PASSWORD);
        // A bare outline row in the new workspace gives the stream something to attach to, and its
        // generated id names the flow when connecting.
        int outlineId = dsl.insertInto(PROPOSAL_OUTLINE).set(PROPOSAL_OUTLINE.WORKSPACE_ID, workspaceId)
                .set(PROPOSAL_OUTLINE.OWNER_TYPE, "OPPORTUNITY").set(PROPOSAL_OUTLINE.OWNER_ID, 1)
                .returning(PROPOSAL_OUTLINE.ID).fetchOne(PROPOSAL_OUTLINE.ID);
        RunReference run = outlineSse.startAttempt(outlineId, workspaceId);
        // This is broadcast before any client connects, so it can reach the stream only through
        // the replay done on connect.
        outlineSse.broadcastToRun(run, ProposalOutlineEventType.STARTED, "first step");

        MvcResult stream = connect(session, outlineId, run, null);
        outlineSse.broadcastToRun(run, ProposalOutlineEventType.GENERATING_OUTLINE, "second step");
        // The sweep is called directly instead of waiting for its schedule, so the test waits only
        // as long as awaitContains allows.
        dispatcher.pollLocalSubscriptions();
        MockHttpServletResponse response = stream.getResponse();
        awaitContains(response, "second step");
        // A connect without Last-Event-ID is expected to replay the run from its start, which is
        // why the event sent before connecting shows up.
        assertThat(response.getContentAsString()).contains("first step");

        dispatcher.sendHeartbeats();
        awaitContains(response, "heartbeat");

        // The test builds the first event's id as the run id followed by -1, and resuming from it
        // must replay only the second event.
        String firstEventId = run.runId() + "-1";
        MvcResult resumed = connect(session, outlineId, run, firstEventId);
        dispatcher.pollLocalSubscriptions();
        awaitContains(resumed.getResponse(), "second step");
        assertThat(resumed.getResponse().getContentAsString()).doesNotContain("first step");
    }

    private MvcResult connect(MockHttpSession session, int outlineId, RunReference run, String lastEventId)
            throws Exception {
        var call = get("/api/proposal-outlines/stream/connect").session(session)
                .param("flowId", "proposal-outline-" + outlineId).param("runId", run.runId().toString());
        if (lastEventId != null) {
            call = call.header("Last-Event-ID", lastEventId);
        }
        // The stream is served asynchronously, so perform returns once the async request starts,
        // and events keep arriving in the mock response afterwards.
        return mockMvc.perform(call).andExpect(request().asyncStarted()).andReturn();
    }

    /**
     * Polls the written body every 50 ms up to 100 times, about five seconds. It then ends with a
     * plain assertion, so a timeout fails with the body content in the message.
     */
    private static void awaitContains(MockHttpServletResponse response, String text) throws Exception {
        for (int i = 0; i < 100 && !response.getContentAsString().contains(text); i++) {
            Thread.sleep(50);
        }
        assertThat(response.getContentAsString()).contains(text);
    }
}
