/*
 * Holds Azure OpenAI connection settings, checks that endpoint, key and model are present, and
 * tests them by sending a short prompt through a chat client obtained from the usage meter. Any
 * failure during the test becomes a 400 ResponseStatusException whose message is built with the
 * API key supplied for redaction.
 */
package com.calvitra.systemaisettings.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.service.ProviderChatOptions;
import com.calvitra.systemaisettings.usage.ConnectionTestMeter;
import com.calvitra.systemaisettings.utils.AiTestFailureMessage;
import com.calvitra.utils.ApplicationContextUtils;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.chat.client.ChatClient;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

@Slf4j
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class AzureSettings implements AiSettings {

    private String endpoint;
    private String model;
    private String apiKey;

    @Override
    public AiFramework getFrameworkType() {
        return AiFramework.AZURE_OPENAI;
    }

    /**
     * Fields are checked in the order endpoint, API key, model, so the first missing one decides
     * the message; whitespace-only values count as missing.
     */
    @Override
    public void validate() {
        if (this.endpoint == null || this.endpoint.trim().isEmpty()) {
            throw new IllegalArgumentException("Endpoint is required for Azure settings");
        }

        if (this.apiKey == null || this.apiKey.trim().isEmpty()) {
            throw new IllegalArgumentException("API Key is required for Azure settings");
        }

        if (this.model == null || this.model.trim().isEmpty()) {
            throw new IllegalArgumentException("Model is required for Azure settings");
        }
    }

    @Override
    public void testSettings(ConnectionTestMeter usage) {
        // Validation runs outside the try, so its IllegalArgumentException reaches the caller as
        // is rather than being turned into a 400.
        validate();
        try {
            var context = ApplicationContextUtils.getApplicationContext();
            // The DTO pairs these settings with the Azure framework so the meter and the chat
            // options bean build a client and options for exactly this configuration.
            SystemAiSettingsResolvedDto resolvedDto = new SystemAiSettingsResolvedDto();
            resolvedDto.setFramework(AiFramework.AZURE_OPENAI);
            resolvedDto.setSettings(this);

            ChatClient chatClient = usage.chatClient(resolvedDto);

            // Temperature 0.0 goes to the options factory; the reply is only checked for being
            // non-blank, not for equalling OK.
            String response = chatClient.prompt()
                    .system("Respond with OK")
                    .user("ping")
                    .options(context.getBean(ProviderChatOptions.class).of(resolvedDto, 0.0d, null))
                    .call()
                    .content();

            if (response == null || response.trim().isEmpty()) {
                throw new ResponseStatusException(
                        HttpStatus.BAD_REQUEST,
                        "Failed - Azure OpenAI accepted the request but returned an empty response. "
                                + "Check that the model is deployed and available.");
            }
        }
        catch (ResponseStatusException ex) {
            // The empty-response error above passes through unchanged instead of being rewrapped
            // by the generic handler below.
            throw ex;
        }
        catch (Exception ex) {
            // Both the log line and the client-facing message receive the API key so it can be
            // redacted from the exception text.
            log.warn("Testing Azure OpenAI failed: {}", AiTestFailureMessage.redact(ex.getMessage(), getApiKey()));
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    AiTestFailureMessage.describe(AiFramework.AZURE_OPENAI, this.endpoint, ex, getApiKey()));
        }
    }

}
