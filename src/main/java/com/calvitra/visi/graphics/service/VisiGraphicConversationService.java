/*
 * Runs one graphic turn over server-sent events. stream validates the request and resolves chat
 * history on the calling thread, then opens an SSE flow whose work is sent to the graphic
 * executor. runTurn gives VisiGraphicService a TurnObserver bound to the session and a wall-clock
 * deadline. A clarification goes straight back; any other reply is saved to history and then sent.
 * Each failure becomes exactly one error event.
 */
package com.calvitra.visi.graphics.service;

import com.calvitra.collection.domain.RequestContext;
import com.calvitra.llmusage.LlmCallInitiator;
import com.calvitra.sse.api.SseFlows;
import com.calvitra.sse.security.SsePrincipal;
import com.calvitra.sse.transientstream.RequestSession;
import com.calvitra.visi.dto.CitationSource;
import com.calvitra.visi.dto.VisiChatErrorPayload;
import com.calvitra.visi.exception.VisiChatErrorCode;
import com.calvitra.visi.graphics.dto.GraphicConversationFields;
import com.calvitra.visi.graphics.dto.GraphicTurnRequest;
import com.calvitra.visi.graphics.dto.GraphicTurnResponse;
import com.calvitra.visi.graphics.exception.GraphicModelCallFailedException;
import com.calvitra.visi.graphics.exception.GraphicOutputInvalidException;
import com.calvitra.visi.graphics.exception.GraphicTurnStoppedException;
import com.calvitra.visi.graphics.model.GraphicDiagram;
import com.calvitra.visi.graphics.model.GraphicFamily;
import com.calvitra.visi.graphics.model.GraphicStage;
import com.calvitra.visi.service.VisiChatHistory;
import com.calvitra.visi.service.VisiService;
import com.calvitra.visi.sse.VisiChatEvent;
import com.calvitra.visi.sse.VisiChatEventCodec;
import com.calvitra.visi.sse.VisiChatSlots;
import com.calvitra.visi.writer.dto.WriterStoredGraphic;
import com.calvitra.visi.writer.dto.WriterTurnSources;
import com.calvitra.visi.writer.service.CompletedWriterExchange;
import com.calvitra.visi.writer.service.ResolvedChatHistory;
import com.calvitra.visi.writer.service.VisiWriterSources;
import com.calvitra.visi.writer.service.WriterTurnProjection;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Service
@Slf4j
public class VisiGraphicConversationService {

    private final VisiGraphicService visiGraphicService;
    private final VisiChatHistory chatHistory;
    private final SseFlows sseFlows;
    private final VisiChatEventCodec visiChatEventCodec;
    private final GraphicStageProgress stageProgress;
    private final Executor visiGraphicExecutor;
    private final Clock clock;

    /**
     * The initializer keeps 300 seconds for instances built without property injection, such as
     * through the clock constructor.
     */
    @Value("${vt.visi.graphics.turn-deadline:300s}")
    private Duration turnDeadline = Duration.ofSeconds(300);

    @Autowired
    public VisiGraphicConversationService(
            VisiGraphicService visiGraphicService,
            VisiChatHistory chatHistory,
            SseFlows sseFlows,
            VisiChatEventCodec visiChatEventCodec,
            GraphicStageProgress stageProgress,
            @Qualifier("visiGraphicExecutor") Executor visiGraphicExecutor) {
        this(visiGraphicService, chatHistory, sseFlows, visiChatEventCodec, stageProgress, visiGraphicExecutor, Clock.systemUTC());
    }

    /**
     * Takes the clock as a parameter so deadlines can be computed against fixed time. The public
     * constructor passes system UTC.
     */
    VisiGraphicConversationService(
            VisiGraphicService visiGraphicService,
            VisiChatHistory chatHistory,
            SseFlows sseFlows,
            VisiChatEventCodec visiChatEventCodec,
            GraphicStageProgress stageProgress,
            Executor visiGraphicExecutor,
            Clock clock) {
        this.visiGraphicService = visiGraphicService;
        this.chatHistory = chatHistory;
        this.sseFlows = sseFlows;
        this.visiChatEventCodec = visiChatEventCodec;
        this.stageProgress = stageProgress;
        this.visiGraphicExecutor = visiGraphicExecutor;
        this.clock = clock;
    }

    /**
     * Streams one graphic turn over SSE once the request is valid. Failures after that point
     * arrive as visi-chat-error-event.
     */
    public SseEmitter stream(
            GraphicTurnRequest request,
            String username,
            Integer workspaceId,
            LlmCallInitiator initiator,
            RequestContext requestContext) {
        visiGraphicService.validate(request);
        // A missing conversation block becomes an empty one, so history resolution always has
        // fields to read.
        GraphicConversationFields conversation = request.conversation() == null
                ? new GraphicConversationFields()
                : request.conversation();
        // Resolved once before dispatch. The same history object then drives the disconnect policy
        // and the saved exchange.
        ResolvedChatHistory history = chatHistory.resolve(conversation, username, workspaceId);
        // One flag per stream. dispatch sets it only when the executor turns the task away, and
        // the execute callback reads it.
        AtomicBoolean busy = new AtomicBoolean();
        return sseFlows.request(VisiChatEvent.class)
                .as(new SsePrincipal(username, workspaceId))
                .slot(VisiChatSlots.forGraphic(username))
                .codec(visiChatEventCodec)
                .onDisconnect(VisiService.disconnectPolicyFor(history))
                .dispatchWith(task -> dispatch(task, busy))
                .execute(session -> {
                    // True only when the executor was full, and then this runs on the calling
                    // thread. Failing fast here keeps that thread from doing the whole turn.
                    if (busy.get()) {
                        session.fail(error(VisiChatErrorCode.STREAM_CAPACITY));
                        return;
                    }
                    runTurn(session, request, history, initiator, requestContext);
                })
                .open();
    }

    private void dispatch(Runnable task, AtomicBoolean busy) {
        try {
            // The normal path: the turn runs on the graphic executor and busy stays false.
            visiGraphicExecutor.execute(task);
        } catch (RejectedExecutionException full) {
            // A refused turn runs here and only sends the capacity error.
            log.warn("Every Visi graphic thread is busy, so a graphic turn was refused");
            busy.set(true);
            task.run();
        }
    }

    private void runTurn(RequestSession<VisiChatEvent> session,
                         GraphicTurnRequest request,
                         ResolvedChatHistory history,
                         LlmCallInitiator initiator,
                         RequestContext requestContext) {
        // The deadline is fixed once from the injected clock, and every later stage check and
        // remaining() call measures against it. For example, a start at 12:00:00 with 300s gives a
        // deadline of 12:05:00.
        TurnObserver observer = new TurnObserver(session, clock.instant().plus(turnDeadline));
        try {
            // The service reports searched sources through searched::set. The map starts empty, so
            // saving never sees null when no search ran.
            AtomicReference<Map<String, CitationSource>> searched = new AtomicReference<>(Map.of());
            GraphicTurnResponse response = visiGraphicService.handle(request, initiator, requestContext,
                    searched::set, observer);
            // Clarifications skip the deadline check and are not saved to history.
            if ("CLARIFICATION".equals(response.kind())) {
                send(session, response);
                return;
            }
            // Checked again after the service returns, so a turn that finished past its deadline
            // is reported as a timeout instead of being saved.
            if (observer.outOfTime()) {
                throw GraphicTurnStoppedException.deadline();
            }
            send(session, saved(session, request, response, searched.get(), history, initiator));
        } catch (GraphicTurnStoppedException stopped) {
            // Only the deadline reason sends GRAPHIC_TIMEOUT.
            if (stopped.reason() == GraphicTurnStoppedException.Reason.DEADLINE) {
                log.warn("A Visi graphic turn took longer than {}s, so it was abandoned", turnDeadline.toSeconds());
                session.fail(error(VisiChatErrorCode.GRAPHIC_TIMEOUT));
            }
            // A cancelled stream already has nobody reading it, so there is nothing to send.
        } catch (GraphicOutputInvalidException invalid) {
            log.warn("Visi graphic output was still invalid after one retry: {}", invalid.getMessage());
            session.fail(error(VisiChatErrorCode.GRAPHIC_FAILED));
        } catch (GraphicModelCallFailedException failed) {
            // Logs only the cause's class name, not its message, and falls back to the user
            // message when there is no cause. The user message is also what the browser is shown.
            log.warn("Visi graphic model call failed: {}", failed.getCause() == null ? failed.getUserMessage() : failed.getCause().getClass().getName());
            session.fail(error(VisiChatErrorCode.GRAPHIC_FAILED, failed.getUserMessage()));
        } catch (RuntimeException unexpected) {
            // Whatever broke, the turn still has to close with an event the browser recognises.
            log.error("Visi graphic turn failed", unexpected);
            session.fail(error(VisiChatErrorCode.INTERNAL));
        }
    }

    private GraphicTurnResponse saved(RequestSession<VisiChatEvent> session,
                                      GraphicTurnRequest request,
                                      GraphicTurnResponse response,
                                      Map<String, CitationSource> searched,
                                      ResolvedChatHistory history,
                                      LlmCallInitiator initiator) {
        // The same answer text goes into the stored exchange and into the response, so history and
        // the client see matching text.
        String answer = GraphicHistoryText.answer(response);
        WriterTurnSources sources = VisiWriterSources.searchScope(searched);
        CompletedWriterExchange exchange = CompletedWriterExchange.graphicTurn(
                GraphicHistoryText.question(request), answer, request.clarificationAnswers(),
                storedGraphic(response), sources);
        // When the history store returns a payload, the response gains that payload, the answer
        // and the available sources. An empty result sends the response unchanged.
        return chatHistory.finishStreamedGraphicTurn(session, history, exchange,
                        visiGraphicService.chatSettingsOrNull(), initiator)
                .map(payload -> response.withHistory(payload, answer, WriterTurnProjection.availableSources(sources)))
                .orElse(response);
    }

    private static void send(RequestSession<VisiChatEvent> session, GraphicTurnResponse response) {
        // The data event always comes before the completion event, which ends the stream.
        session.emit(VisiChatEvent.data("visi-graphic-response-event", response));
        session.complete(VisiChatEvent.complete());
    }

    private static VisiChatEvent error(VisiChatErrorCode code) {
        // Uses the error code's own default user message.
        return error(code, code.getUserMessage());
    }

    private static VisiChatEvent error(VisiChatErrorCode code, String userMessage) {
        return VisiChatEvent.data("visi-chat-error-event",
                VisiChatErrorPayload.builder()
                        .errorCode(code.getCode())
                        .userMessage(userMessage)
                        .build());
    }

    /** Diagrams are saved whole; an illustration is saved without its picture. */
    private static WriterStoredGraphic storedGraphic(GraphicTurnResponse response) {
        // Clarifications and text answers store no graphic, which is shown as null.
        if (!"GRAPHIC".equals(response.kind())) {
            return null;
        }
        return isDrawable(response.diagram())
                ? WriterStoredGraphic.drawable(response.diagram(), response.origin())
                : WriterStoredGraphic.pictureNotKept(response.origin());
    }

    /**
     * Only ILLUSTRATION is excluded, so every other family is stored with its full diagram.
     */
    private static boolean isDrawable(GraphicDiagram diagram) {
        return diagram.family() != GraphicFamily.ILLUSTRATION;
    }

    /**
     * Ties the observer contract to this turn's live session and deadline. A new one is built for
     * each turn, and it reads the service's clock.
     */
    private final class TurnObserver implements GraphicTurnObserver {

        private final RequestSession<VisiChatEvent> session;
        private final Instant deadline;

        private TurnObserver(RequestSession<VisiChatEvent> session, Instant deadline) {
            this.session = session;
            this.deadline = deadline;
        }

        @Override
        public Stage stage(GraphicStage stage) {
            // Stage entry is where cancellation and the deadline are enforced. An exception here
            // stops the service before the next stage's progress starts, and runTurn's catch
            // blocks sort it by reason.
            if (session.cancellation().isCancelled()) {
                throw GraphicTurnStoppedException.cancelled();
            }
            if (outOfTime()) {
                throw GraphicTurnStoppedException.deadline();
            }
            return stageProgress.enter(session, stage);
        }

        @Override
        public Duration remaining() {
            // Negative once the deadline has passed, which outOfTime treats as finished.
            return Duration.between(clock.instant(), deadline);
        }

        @Override
        public RequestSession<VisiChatEvent> session() {
            return session;
        }
    }
}
