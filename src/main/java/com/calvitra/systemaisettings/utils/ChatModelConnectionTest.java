/*
 * Checks AI settings by sending one real chat completion rather than a hand-built HTTP request.
 * run wraps the settings in a resolved DTO and takes ProviderChatOptions from the Spring context.
 * It then sends a short system-plus-user prompt through the chat client supplied by
 * ConnectionTestMeter. A thrown exception is the only sign of failure, and it becomes a 400
 * ResponseStatusException with a redacted description.
 */
package com.calvitra.systemaisettings.utils;

import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.model.AiSettings;
import com.calvitra.systemaisettings.service.ProviderChatOptions;
import com.calvitra.systemaisettings.usage.ConnectionTestMeter;
import com.calvitra.utils.ApplicationContextUtils;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

/**
 * Tests a provider by running a real completion through the chat client supplied by the
 * connection-test meter.
 */
@Slf4j
public final class ChatModelConnectionTest {

    private static final String PING_SYSTEM_PROMPT = "Respond with OK";
    private static final String PING_MESSAGE = "ping";
    /**
     * With temperature 0.0 below, this caps the reply at 16 tokens so the test call stays small.
     */
    private static final int PING_MAX_TOKENS = 16;

    private ChatModelConnectionTest() {
    }

    /**
     * Sends one short completion with the settings under test.
     *
     * @param settings   the settings being tested
     * @param target     the endpoint named in the failure message
     * @param credential the credential that is redacted from logs and the failure message
     * @param usage      supplies the chat client for these settings
     * @throws ResponseStatusException carrying a redacted description when the test fails
     */
    public static void run(AiSettings settings, String target, String credential, ConnectionTestMeter usage) {
        SystemAiSettingsResolvedDto resolved = new SystemAiSettingsResolvedDto();
        resolved.setFramework(settings.getFrameworkType());
        resolved.setSettings(settings);
        try {
            // The bean is looked up in the static application context on every call, so run needs
            // a started Spring context.
            ApplicationContext context = ApplicationContextUtils.getApplicationContext();
            ProviderChatOptions chatOptions = context.getBean(ProviderChatOptions.class);

            // The chatResponse is discarded; returning without an exception is the whole test.
            usage.chatClient(resolved).prompt()
                    .system(PING_SYSTEM_PROMPT)
                    .user(PING_MESSAGE)
                    .options(chatOptions.of(resolved, 0.0, PING_MAX_TOKENS))
                    .call()
                    .chatResponse();
        } catch (Exception ex) {
            // Every Exception is caught, including a failed bean lookup, so all failures are
            // reported the same way; a null message is passed through redact and comes back as
            // null.
            log.warn("Testing {} failed: {}",
                    settings.getFrameworkType(),
                    AiTestFailureMessage.redact(ex.getMessage(), credential));
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    AiTestFailureMessage.describe(settings.getFrameworkType(), target, ex, credential));
        }
    }
}
