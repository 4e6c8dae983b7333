/*
 * Post-processes each RequestMappingHandlerAdapter after initialization. It copies the adapter's
 * return-value handler list, swaps the emitter handler for the readiness wrapper at the same
 * position and writes the list back. Every other bean passes through untouched.
 */
package com.calvitra.sse.mvc;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyEmitterReturnValueHandler;

/**
 * Substitutes Spring's response-body emitter handler with the SSE readiness gate.
 *
 * <p>The single {@link ResponseBodyEmitterReturnValueHandler} of each
 * {@link RequestMappingHandlerAdapter} is wrapped in a {@link SseReadinessReturnValueHandler};
 * finding none or more than one is a startup error.
 */
public class SseReadinessHandlerInstaller implements BeanPostProcessor {

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        if (bean instanceof RequestMappingHandlerAdapter adapter) {
            List<HandlerMethodReturnValueHandler> handlers = adapter.getReturnValueHandlers();
            // With no list there is no emitter handler to wrap, so startup fails instead of
            // serving emitters without the gate.
            if (handlers == null) {
                throw new IllegalStateException(
                        "Cannot install the SSE readiness gate: '" + beanName + "' has no return value handlers");
            }
            // A copy is edited instead of the adapter's own list, and set(i, ...) keeps the
            // wrapper at the original index, so handler precedence stays the same.
            List<HandlerMethodReturnValueHandler> replacement = new ArrayList<>(handlers);
            int replaced = 0;
            for (int i = 0; i < replacement.size(); i++) {
                if (replacement.get(i) instanceof ResponseBodyEmitterReturnValueHandler emitterHandler) {
                    replacement.set(i, new SseReadinessReturnValueHandler(emitterHandler));
                    replaced++;
                }
            }
            // Zero matches would leave emitters ungated, and two or more would wrap several
            // handlers, so both abort startup. Exactly one match gives replaced 1, and the new
            // list is installed.
            if (replaced != 1) {
                throw new IllegalStateException("Cannot install the SSE readiness gate: expected exactly one "
                        + ResponseBodyEmitterReturnValueHandler.class.getSimpleName() + " in '"
                        + beanName + "' but found " + replaced);
            }
            adapter.setReturnValueHandlers(replacement);
            return bean;
        }
        return bean;
    }

}
