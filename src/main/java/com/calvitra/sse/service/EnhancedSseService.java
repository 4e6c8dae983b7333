/*
 * Connection-based server-sent events backed by the database. Each stream is a connection (row in
 * sse_connections) owned by a user on this instance and optionally tied to a flow. Events sent to a
 * connection or broadcast to a flow are stored in sse_messages and pushed to the matching local
 * emitters; each delivery is acknowledged in sse_message_acknowledgments. A reconnecting client
 * replays its flow's stored events (after Last-Event-ID when given). A poller delivers stored events
 * that a local connection has not yet acknowledged (for example ones written by another instance),
 * and a heartbeat keeps streams and their rows alive. Flow cleanup runs a cleanup interval after the
 * flow's last event: the flow's messages are deleted and its streams closed.
 */
package com.calvitra.sse.service;

import com.calvitra.sse.config.SseConfigurationProperties;
import com.calvitra.sse.dto.SseConnectionResponse;
import com.calvitra.sse.entity.SseConnection;
import com.calvitra.sse.entity.SseMessage;
import com.calvitra.sse.entity.SseMessageAcknowledgment;
import com.calvitra.sse.jmx.SseEmitterJmx;
import com.calvitra.sse.repository.SseConnectionRepository;
import com.calvitra.sse.repository.SseMessageAcknowledgmentRepository;
import com.calvitra.sse.repository.SseMessageRepository;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Slf4j
@Service
public class EnhancedSseService {

    private static final String CONNECTED_EVENT = "connected";
    private static final String COMPLETE_EVENT = "complete";

    private final SseConnectionRepository connectionRepository;
    private final SseMessageRepository messageRepository;
    private final SseMessageAcknowledgmentRepository acknowledgmentRepository;
    private final SseConfigurationProperties properties;

    @Getter
    private final String instanceId = UUID.randomUUID().toString();

    /** Live emitters on this instance, by connection id. */
    @Getter
    private final Map<String, SseEmitter> localEmitters = new ConcurrentHashMap<>();

    /** Owner and flow of each local connection, by connection id. */
    private final Map<String, LocalConnection> localConnections = new ConcurrentHashMap<>();

    /** Callers waiting for a connection on a flow. */
    private final Map<String, List<CompletableFuture<Boolean>>> flowWaiters = new ConcurrentHashMap<>();

    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "enhanced-sse");
        thread.setDaemon(true);
        return thread;
    });

    private record LocalConnection(String userId, String flowId) {
    }

    public EnhancedSseService(SseConnectionRepository connectionRepository,
                              SseMessageRepository messageRepository,
                              SseMessageAcknowledgmentRepository acknowledgmentRepository,
                              SseConfigurationProperties properties) {
        this.connectionRepository = connectionRepository;
        this.messageRepository = messageRepository;
        this.acknowledgmentRepository = acknowledgmentRepository;
        this.properties = properties;
        SseEmitterJmx.registerEnhancedService(this);
    }

    @PreDestroy
    void shutdown() {
        scheduler.shutdownNow();
    }

    public long getEmitterTimeout() {
        return properties.getEmitterTimeout();
    }

    public long getHeartbeatInterval() {
        return properties.getHeartbeatInterval();
    }

    public Set<String> getLocalConnectionIds() {
        return localConnections.keySet();
    }

    /**
     * Opens a stream for the user, optionally tied to a flow. The first event ("connected") carries
     * the connection id the client passes back on later requests.
     */
    public SseEmitter createConnection(String userId, String flowId) throws IOException {
        String connectionId = UUID.randomUUID().toString();
        SseEmitter emitter = new SseEmitter(properties.getEmitterTimeout());

        connectionRepository.save(SseConnection.builder()
                .connectionId(connectionId)
                .userId(userId)
                .instanceId(instanceId)
                .flowId(flowId)
                .isActive(true)
                .build());

        localEmitters.put(connectionId, emitter);
        localConnections.put(connectionId, new LocalConnection(userId, flowId));
        emitter.onCompletion(() -> dropLocal(connectionId, emitter));
        emitter.onTimeout(() -> dropLocal(connectionId, emitter));
        emitter.onError(error -> dropLocal(connectionId, emitter));

        emitter.send(SseEmitter.event().name(CONNECTED_EVENT).data(SseConnectionResponse.builder()
                .connectionId(connectionId)
                .userId(userId)
                .flowId(flowId)
                .instanceId(instanceId)
                .build()));
        log.debug("SSE connection {} opened for user {} flow {}", connectionId, userId, flowId);

        if (flowId != null) {
            releaseWaiters(flowId);
        }
        return emitter;
    }

    /**
     * Opens a stream for the user's flow and replays the flow's stored events that are the user's
     * or were broadcast to the flow without a user: those after {@code lastEventId} when the client
     * sends it, else all of them.
     */
    public SseEmitter createConnectionWithReplay(String userId, String flowId, String lastEventId) throws IOException {
        SseEmitter emitter = createConnection(userId, flowId);
        String connectionId = connectionIdOf(emitter);
        List<SseMessage> stored = messageRepository.findByFlowId(flowId).stream()
                .filter(message -> message.getUserId() == null || message.getUserId().equals(userId))
                .toList();
        Integer after = stored.stream().filter(message -> message.getMessageId().equals(lastEventId))
                .map(SseMessage::getId).findFirst().orElse(null);
        List<SseMessage> replay = after == null ? stored
                : stored.stream().filter(message -> message.getId() > after).toList();
        for (SseMessage message : replay) {
            if (!deliver(connectionId, message)) {
                break;
            }
        }
        return emitter;
    }

    /** Ties an open connection to a flow, so flow broadcasts reach it. A blank id does nothing. */
    public void associateSseConnectionWithFlowId(String connectionId, Object flowId) {
        if (connectionId == null || connectionId.isBlank() || flowId == null) {
            return;
        }
        String flow = String.valueOf(flowId);
        connectionRepository.findByConnectionId(connectionId).ifPresent(connection -> {
            connection.setFlowId(flow);
            connectionRepository.updateFlowIdFromConnection(connection);
        });
        localConnections.computeIfPresent(connectionId, (id, local) -> new LocalConnection(local.userId(), flow));
        releaseWaiters(flow);
    }

    /** Whether the connection is open, on this instance or (by its row) on another one. */
    public boolean isConnectionReady(String connectionId) {
        if (connectionId == null) {
            return false;
        }
        if (localEmitters.containsKey(connectionId)) {
            return true;
        }
        return connectionRepository.findByConnectionId(connectionId)
                .map(connection -> Boolean.TRUE.equals(connection.getIsActive()))
                .orElse(false);
    }

    /**
     * Completes when a connection for the flow is open, or fails with a timeout after
     * {@code timeoutMs}.
     */
    public CompletableFuture<Boolean> waitForFlowConnection(String flowId, long timeoutMs) {
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        if (flowId == null || hasFlowConnection(flowId)) {
            future.complete(flowId != null);
            return future;
        }
        flowWaiters.computeIfAbsent(flowId, key -> new CopyOnWriteArrayList<>()).add(future);
        // A connection opened between the check and the registration would otherwise be missed.
        if (hasFlowConnection(flowId)) {
            releaseWaiters(flowId);
        }
        future.whenComplete((result, error) -> {
            List<CompletableFuture<Boolean>> waiters = flowWaiters.get(flowId);
            if (waiters != null) {
                waiters.remove(future);
            }
        });
        return future.orTimeout(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** Sends an event to one connection, storing it first; the idempotency key may be null. */
    public void sendMessage(String connectionId, String eventType, Object data, String idempotencyKey) {
        LocalConnection local = localConnections.get(connectionId);
        SseConnection remote = local != null ? null
                : connectionRepository.findByConnectionId(connectionId).orElse(null);
        String userId = local != null ? local.userId() : remote != null ? remote.getUserId() : null;
        SseMessage message = store(SseMessage.builder()
                .messageId(UUID.randomUUID().toString())
                .connectionId(connectionId)
                .userId(userId)
                .flowId(local != null ? local.flowId() : remote != null ? remote.getFlowId() : null)
                .eventType(eventType)
                .payload(messageRepository.createJsonbPayload(data))
                .instanceId(instanceId)
                .idempotencyKey(idempotencyKey)
                .build());
        if (localEmitters.containsKey(connectionId)) {
            deliver(connectionId, message);
        }
    }

    public void broadcastToFlow(String flowId, String eventType, Object data) {
        broadcastToFlow(flowId, eventType, data, null);
    }

    /**
     * Stores an event for the flow (under the initiating user, for replay) and pushes it to every
     * local connection on the flow.
     */
    public void broadcastToFlow(String flowId, String eventType, Object data, String initiatorUserId) {
        if (flowId == null) {
            return;
        }
        SseMessage message = store(SseMessage.builder()
                .messageId(UUID.randomUUID().toString())
                .userId(initiatorUserId)
                .flowId(flowId)
                .eventType(eventType)
                .payload(messageRepository.createJsonbPayload(data))
                .instanceId(instanceId)
                .build());
        localConnections.forEach((connectionId, local) -> {
            if (flowId.equals(local.flowId())) {
                deliver(connectionId, message);
            }
        });
    }

    /** Sends a final "complete" event to the connection and closes it. */
    public void complete(String connectionId, Object data) {
        SseEmitter emitter = localEmitters.get(connectionId);
        if (emitter != null) {
            try {
                emitter.send(SseEmitter.event().name(COMPLETE_EVENT).data(data));
                emitter.complete();
            } catch (IOException | IllegalStateException e) {
                emitter.completeWithError(e);
            } finally {
                dropLocal(connectionId, emitter);
            }
        }
        connectionRepository.closeConnection(connectionId);
    }

    /** Ends the flow a cleanup interval from now: its stored events go and its streams close. */
    public void scheduleFlowCleanup(String flowId) {
        if (flowId == null) {
            return;
        }
        scheduler.schedule(() -> cleanupFlow(flowId), properties.getCleanupInterval(), TimeUnit.MILLISECONDS);
    }

    void cleanupFlow(String flowId) {
        try {
            localConnections.forEach((connectionId, local) -> {
                if (flowId.equals(local.flowId())) {
                    closeLocal(connectionId);
                }
            });
            messageRepository.deleteAllMessagesByFlowId(flowId);
        } catch (Exception e) {
            log.warn("SSE flow cleanup failed for flow {}: {}", flowId, e.getMessage());
        }
    }

    /** Closes every local stream of the user (session ended). */
    public void closeConnectionsForUser(String username) {
        localConnections.forEach((connectionId, local) -> {
            if (username != null && username.equals(local.userId())) {
                closeLocal(connectionId);
            }
        });
    }

    /** Pings every local stream and refreshes its row; rows whose heartbeat stopped are closed. */
    @Scheduled(fixedDelayString = "${sse.heartbeat-interval:30000}")
    public void sendHeartbeats() {
        localEmitters.forEach((connectionId, emitter) -> {
            try {
                emitter.send(SseEmitter.event().comment("heartbeat"));
            } catch (Exception e) { // NOSONAR - IOException + IllegalStateException
                log.debug("SSE heartbeat failed for connection {}: {}", connectionId, e.getMessage());
                closeLocal(connectionId);
                return;
            }
            try {
                connectionRepository.updateHeartbeat(connectionId);
            } catch (Exception e) {
                log.debug("Refreshing SSE heartbeat row {} failed: {}", connectionId, e.getMessage());
            }
        });
        try {
            connectionRepository.closeStaleConnections(
                    LocalDateTime.now().minusNanos(TimeUnit.MILLISECONDS.toNanos(3 * properties.getHeartbeatInterval())));
        } catch (Exception e) {
            log.debug("Closing stale SSE connections failed: {}", e.getMessage());
        }
    }

    /** Delivers stored events that a local connection has not acknowledged yet. */
    @Scheduled(fixedDelayString = "${sse.poller-interval:5000}")
    public void deliverPendingMessages() {
        if (localConnections.isEmpty()) {
            return;
        }
        try {
            for (String connectionId : messageRepository.findConnectionsWithUndeliveredMessages()) {
                LocalConnection local = localConnections.get(connectionId);
                if (local == null) {
                    continue;
                }
                for (SseMessage message : messageRepository.findUndeliveredMessagesForUser(
                        local.userId(), connectionId, local.flowId())) {
                    // An event addressed to another connection is not this stream's.
                    if (message.getConnectionId() != null && !message.getConnectionId().equals(connectionId)) {
                        continue;
                    }
                    if (!deliver(connectionId, message)) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            log.debug("SSE pending delivery failed: {}", e.getMessage());
        }
    }

    private SseMessage store(SseMessage message) {
        try {
            return messageRepository.save(message);
        } catch (Exception e) {
            // The live push still goes out; only replay is lost.
            log.warn("Could not store SSE message {} for flow {}: {}", message.getEventType(), message.getFlowId(),
                    e.getMessage());
            return message;
        }
    }

    /** Pushes a stored event to a local connection and acknowledges it; false when the stream is gone. */
    private boolean deliver(String connectionId, SseMessage message) {
        SseEmitter emitter = localEmitters.get(connectionId);
        if (emitter == null) {
            return false;
        }
        try {
            Object data = messageRepository.parseJsonbPayload(message.getPayload(), Object.class);
            SseEmitter.SseEventBuilder event = SseEmitter.event().id(message.getMessageId()).name(message.getEventType());
            emitter.send(data == null ? event : event.data(data));
        } catch (IOException | IllegalStateException e) {
            log.debug("SSE send failed on connection {}: {}", connectionId, e.getMessage());
            closeLocal(connectionId);
            return false;
        }
        if (message.getId() != null) {
            try {
                acknowledgmentRepository.save(SseMessageAcknowledgment.builder()
                        .messageId(message.getMessageId())
                        .connectionId(connectionId)
                        .deliveryInstanceId(instanceId)
                        .retryCount(0)
                        .build());
            } catch (Exception e) {
                log.debug("SSE acknowledgment failed for message {}: {}", message.getMessageId(), e.getMessage());
            }
        }
        return true;
    }

    private boolean hasFlowConnection(String flowId) {
        boolean local = localConnections.values().stream().anyMatch(connection -> flowId.equals(connection.flowId()));
        return local || !connectionRepository.findActiveConnectionsByFlowId(flowId).isEmpty();
    }

    private void releaseWaiters(String flowId) {
        List<CompletableFuture<Boolean>> waiters = flowWaiters.remove(flowId);
        if (waiters != null) {
            waiters.forEach(waiter -> waiter.complete(true));
        }
    }

    private String connectionIdOf(SseEmitter emitter) {
        return localEmitters.entrySet().stream()
                .filter(entry -> entry.getValue() == emitter)
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);
    }

    private void closeLocal(String connectionId) {
        SseEmitter emitter = localEmitters.get(connectionId);
        if (emitter != null) {
            dropLocal(connectionId, emitter);
            try {
                emitter.complete();
            } catch (Exception e) { // NOSONAR - the stream may already be broken
                log.debug("Completing SSE connection {} failed: {}", connectionId, e.getMessage());
            }
        }
    }

    private void dropLocal(String connectionId, SseEmitter emitter) {
        if (localEmitters.remove(connectionId, emitter)) {
            localConnections.remove(connectionId);
            try {
                connectionRepository.closeConnection(connectionId);
            } catch (Exception e) {
                log.debug("Closing SSE connection row {} failed: {}", connectionId, e.getMessage());
            }
        }
    }
}
