/*
 * Gates the handoff of a ManagedSseEmitter from a controller to Spring's emitter handling.
 * handleReturnValue unwraps the emitter and claims the handoff. On a win it registers a completion
 * interceptor and then delegates. A delegate exception is reported as an initialization failure,
 * together with whether concurrent handling had started, and is then rethrown. A normal return is
 * reported as initialization. On a lost claim the delegate is skipped and an empty
 * text/event-stream response is written directly.
 */
package com.calvitra.sse.mvc;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.context.request.async.DeferredResult;
import org.springframework.web.context.request.async.DeferredResultProcessingInterceptor;
import org.springframework.web.context.request.async.WebAsyncUtils;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * Wraps Spring's emitter return-value handler. Return values that are not a
 * {@link ManagedSseEmitter} (directly or as a {@link ResponseEntity} body) are forwarded unchanged.
 *
 * <p>For a managed emitter the handoff is claimed first. If it was already abandoned, the request
 * is finished with an empty event-stream response. Otherwise the value is forwarded to the delegate
 * and the emitter is told whether initialization succeeded or failed, and later when the response
 * has ended.
 */
public class SseReadinessReturnValueHandler implements HandlerMethodReturnValueHandler {

    private final HandlerMethodReturnValueHandler delegate;

    public SseReadinessReturnValueHandler(HandlerMethodReturnValueHandler delegate) {
        this.delegate = delegate;
    }

    /** Returns the wrapped Spring handler. */
    HandlerMethodReturnValueHandler delegate() {
        return delegate;
    }

    @Override
    public boolean supportsReturnType(MethodParameter returnType) {
        // Support is left wholly to the delegate, so the wrapper sees exactly the return types
        // that Spring's emitter handler accepts.
        return delegate.supportsReturnType(returnType);
    }

    @Override
    public void handleReturnValue(Object returnValue, MethodParameter returnType, ModelAndViewContainer mavContainer,
            NativeWebRequest webRequest) throws Exception {
        ManagedSseEmitter emitter = managedEmitterOf(returnValue);
        if (emitter == null) {
            delegate.handleReturnValue(returnValue, returnType, mavContainer, webRequest);
            return;
        }
        // False means tryAbandonBeforeHandoff already won, so the delegate is never invoked for
        // this emitter.
        if (!emitter.markHandoffStarted()) {
            finishWithoutStreaming(returnValue, mavContainer, webRequest);
            return;
        }
        // Registered before delegating, so the interceptor is already on the request's async
        // manager when the delegate starts async processing.
        observeCompletion(emitter, webRequest);
        try {
            delegate.handleReturnValue(returnValue, returnType, mavContainer, webRequest);
        } catch (Throwable failure) {
            // isConcurrentHandlingStarted separates a failure before async mode began from one
            // after it; the failure callback receives it as asyncProcessingStarted.
            emitter.markInitializationFailed(failure,
                    WebAsyncUtils.getAsyncManager(webRequest).isConcurrentHandlingStarted());
            throw failure;
        }
        emitter.markInitialized();
    }

    private static void finishWithoutStreaming(Object returnValue, ModelAndViewContainer mavContainer,
            NativeWebRequest webRequest) throws IOException {
        // Marking the request handled stops Spring from going on to resolve a view for it.
        mavContainer.setRequestHandled(true);
        HttpServletResponse response = webRequest.getNativeResponse(HttpServletResponse.class);
        if (response == null) {
            return;
        }
        // The status starts at 200 and is overwritten by a ResponseEntity's status, whose headers
        // are copied too. For example, a 204 entity with one custom header produces 204 plus that
        // header.
        response.setStatus(HttpServletResponse.SC_OK);
        if (returnValue instanceof ResponseEntity<?> entity) {
            response.setStatus(entity.getStatusCode().value());
            entity.getHeaders().forEach((name, values) ->
                    values.forEach(value -> response.addHeader(name, value)));
        }
        // A content length of 0 followed by a flush commits the empty event stream at once.
        response.setContentType(MediaType.TEXT_EVENT_STREAM_VALUE);
        response.setContentLength(0);
        response.flushBuffer();
    }

    private static void observeCompletion(ManagedSseEmitter emitter, NativeWebRequest webRequest) {
        // The key joins the class name and the emitter's identity hash, so each emitter gets its
        // own interceptor entry; markResponseEnded fires its callback at most once however often
        // completion is reported.
        WebAsyncUtils.getAsyncManager(webRequest).registerDeferredResultInterceptor(
                ManagedSseEmitter.class.getName() + ":" + System.identityHashCode(emitter),
                new DeferredResultProcessingInterceptor() {
                    @Override
                    public <T> void afterCompletion(NativeWebRequest request, DeferredResult<T> result) {
                        emitter.markResponseEnded();
                    }
                });
    }

    private static ManagedSseEmitter managedEmitterOf(Object returnValue) {
        // A ResponseEntity is unwrapped to its body. A null body or any other type yields null,
        // and the value then goes to the delegate unchanged.
        Object candidate = returnValue instanceof ResponseEntity<?> entity
                ? entity.getBody() : returnValue;
        return candidate instanceof ManagedSseEmitter emitter ? emitter : null;
    }
}
