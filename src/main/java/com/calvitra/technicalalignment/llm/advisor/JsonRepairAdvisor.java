/*
 * Repairs the JSON answers of analysis chat clients. When a call's answer looks like JSON (it
 * starts with '{' or '[' once markdown fences are stripped) but does not parse, the answer text is
 * replaced by what JsonRepairService recovers, keeping the response metadata. Text answers, valid
 * JSON, and answers nothing can be recovered from are passed on unchanged, so the caller's own
 * parsing decides what to do with them.
 */
package com.calvitra.technicalalignment.llm.advisor;

import com.calvitra.llmusage.LlmCallAttribution;
import com.calvitra.technicalalignment.service.JsonRepairService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.chat.client.ChatClientRequest;
import org.springframework.ai.chat.client.ChatClientResponse;
import org.springframework.ai.chat.client.advisor.api.CallAdvisor;
import org.springframework.ai.chat.client.advisor.api.CallAdvisorChain;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.model.Generation;
import org.springframework.core.Ordered;

@Slf4j
public class JsonRepairAdvisor implements CallAdvisor {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final JsonRepairService jsonRepairService;
    private final LlmCallAttribution attribution;

    public JsonRepairAdvisor(JsonRepairService jsonRepairService, LlmCallAttribution attribution) {
        this.jsonRepairService = jsonRepairService;
        this.attribution = attribution;
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public int getOrder() {
        // Runs outside the usage advisor, so the repaired answer is what callers see.
        return Ordered.LOWEST_PRECEDENCE - 2000;
    }

    @Override
    public ChatClientResponse adviseCall(ChatClientRequest request, CallAdvisorChain chain) {
        ChatClientResponse response = chain.nextCall(request);
        ChatResponse chatResponse = response.chatResponse();
        if (chatResponse == null || chatResponse.getResult() == null || chatResponse.getResult().getOutput() == null) {
            return response;
        }
        String raw = chatResponse.getResult().getOutput().getText();
        if (raw == null) {
            return response;
        }
        String candidate = JsonRepairService.stripMarkdownCodeBlock(raw.trim()).trim();
        if (candidate.isEmpty() || (candidate.charAt(0) != '{' && candidate.charAt(0) != '[') || parses(candidate)) {
            return response;
        }
        JsonRepairService.JsonType type = candidate.charAt(0) == '['
                ? JsonRepairService.JsonType.ARRAY : JsonRepairService.JsonType.OBJECT;
        try {
            String repaired = jsonRepairService.validateAndRepairOrThrow(attribution, candidate, raw,
                    "chat-client-answer", type);
            Generation generation = new Generation(new AssistantMessage(repaired),
                    chatResponse.getResult().getMetadata());
            ChatResponse repairedResponse = new ChatResponse(List.of(generation), chatResponse.getMetadata());
            return response.mutate().chatResponse(repairedResponse).build();
        } catch (RuntimeException e) {
            log.warn("Could not repair a JSON answer; passing it on unchanged: {}", e.getMessage());
            return response;
        }
    }

    private static boolean parses(String json) {
        try {
            MAPPER.readTree(json);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
