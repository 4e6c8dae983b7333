/*
 * Builds transient SSE requests: a caller picks an event type, sets the principal, slot, codec,
 * dispatcher and work on a fresh builder, then calls open() to get the emitter to return to the
 * client. open() checks the settings, claims capacity in the registry, wraps the emitter in a
 * session and wires the emitter's lifecycle callbacks to it. It then installs the session in its
 * slot. The work starts only when the emitter reports activation, and it runs on the dispatcher
 * supplied by the caller.
 */
package com.calvitra.sse.transientstream;

import com.calvitra.sse.codec.EventCodec;
import com.calvitra.sse.config.SseConfigurationProperties;
import com.calvitra.sse.mvc.ManagedSseEmitter;
import com.calvitra.sse.security.SsePrincipal;

import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Slf4j
@Service
@RequiredArgsConstructor
public class TransientSessionFactory {

    private final SseConfigurationProperties properties;
    private final TransientSessionRegistry registry;

    /**
     * Only a null type is rejected here. Each call returns a new builder, so builder state is
     * never shared between requests.
     */
    public <E> SseRequestBuilder<E> request(Class<E> eventType) {
        if (eventType == null) {
            throw new IllegalArgumentException("A transient SSE request needs an event type");
        }
        return new DefaultSseRequestBuilder<>();
    }

    /**
     * A mutable, single-use builder with no locking: each setter overwrites the earlier value and
     * returns the same instance, and nothing is checked until open().
     */
    private final class DefaultSseRequestBuilder<E> implements SseRequestBuilder<E> {
        private SsePrincipal principal;
        private SessionSlot slot;
        private EventCodec<E> codec;
        /**
         * The only setting with a default, which is why requireConfigured does not check it.
         */
        private DisconnectPolicy disconnectPolicy = DisconnectPolicy.CANCEL_PRODUCER;
        private Consumer<Runnable> asyncDispatcher;
        private Consumer<RequestSession<E>> work;

        @Override
        public SseRequestBuilder<E> as(SsePrincipal principal) {
            this.principal = principal;
            return this;
        }

        @Override
        public SseRequestBuilder<E> slot(SessionSlot slot) {
            this.slot = slot;
            return this;
        }

        @Override
        public SseRequestBuilder<E> codec(EventCodec<E> codec) {
            this.codec = codec;
            return this;
        }

        @Override
        public SseRequestBuilder<E> onDisconnect(DisconnectPolicy policy) {
            this.disconnectPolicy = policy;
            return this;
        }

        @Override
        public SseRequestBuilder<E> dispatchWith(Consumer<Runnable> asyncDispatcher) {
            this.asyncDispatcher = asyncDispatcher;
            return this;
        }

        @Override
        public SseRequestBuilder<E> execute(Consumer<RequestSession<E>> work) {
            this.work = work;
            return this;
        }

        @Override
        public SseEmitter open() {
            // Validation runs before reserve(), so a request that is not fully configured fails
            // without taking a capacity slot.
            requireConfigured();

            // Throws SubscriptionCapacityExceededException when the instance is full, before any
            // emitter or session exists.
            registry.reserve();

            ManagedSseEmitter emitter =
                    new ManagedSseEmitter(properties.getEmitterTimeout());
            DefaultRequestSession<E> session =
                    new DefaultRequestSession<>(principal, slot, emitter, codec, disconnectPolicy, registry);

            // Production starts only once the stream is activated; every terminal outcome
            // (completion, timeout, error, initialization failure) abandons the session.
            emitter.onCompletion(session::abandon);
            emitter.onTimeout(session::abandon);
            emitter.onError(error -> session.abandon());
            // The session is marked initialized before production is requested, so the work always
            // sees a session that has passed initialization.
            emitter.onActivated(() -> {
                session.markInitialized();
                startProducing(session);
            });
            emitter.onInitializationFailure(failure -> session.abandon());

            // The callbacks are wired before the session becomes visible in its slot, and
            // installing it deactivates any older session holding the same slot key.
            registry.install(session);
            return emitter;
        }

        private void startProducing(DefaultRequestSession<E> session) {
            // The session may already have been abandoned or displaced by the time activation
            // fires; in that case no work is dispatched.
            if (!session.isActive()) {
                return;
            }
            try {
                // The work runs on whatever thread the dispatcher chooses, not on the thread that
                // delivered activation.
                asyncDispatcher.accept(() -> {
                    try {
                        work.accept(session);
                    } catch (RuntimeException e) {
                        log.warn("The producer for a transient SSE session failed: {}", e.getMessage(), e);
                        session.abandon();
                    }
                });
            } catch (RuntimeException e) {
                log.warn("Could not start the producer for a transient SSE session: {}", e.getMessage());
                session.abandon();
            }
        }

        /**
         * Checks run in a fixed order and report only the first missing setting.
         */
        private void requireConfigured() {
            if (principal == null) {
                throw new IllegalStateException("A transient SSE request needs an authenticated principal");
            }
            if (slot == null) {
                throw new IllegalStateException("A transient SSE request needs a session slot");
            }
            if (codec == null) {
                throw new IllegalStateException("A transient SSE request needs an event codec");
            }
            if (asyncDispatcher == null) {
                throw new IllegalStateException("A transient SSE request needs an async dispatcher");
            }
            if (work == null) {
                throw new IllegalStateException("A transient SSE request needs work to execute");
            }
        }
    }
}
