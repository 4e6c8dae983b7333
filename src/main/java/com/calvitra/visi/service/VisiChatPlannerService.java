/*
 * Asks the configured LLM for a JSON plan for the latest user message, given the prior
 * conversation as text, and parses it into a VisiChatPlan. The fixed system prompt defines the
 * JSON shape. The user message is filled from the template, and a low temperature and token cap
 * are passed through the provider resolver. Every failure path returns null, so callers treat null
 * as having no plan.
 */
package com.calvitra.visi.service;

import com.calvitra.llmusage.LlmCallInitiator;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.service.ConfiguredLlmProviderResolver;
import com.calvitra.visi.dto.VisiChatPlan;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class VisiChatPlannerService {

	/**
	 * The JSON keys listed here must stay in line with the fields of VisiChatPlan, which parseJson
	 * reads the response into.
	 */
	static final String PLANNER_SYSTEM_PROMPT = """
			You are Visi's internal planning module. You DO NOT answer the user. You produce a short JSON plan for how Visi (a business writing assistant) should respond to the user's latest message, taking the prior conversation into account.

			Decide whether Visi can answer directly with the information available, or whether one clarifying question would materially improve the response. Prefer answering directly when the request is clear. Only ask a clarifying question when the request is genuinely ambiguous, under-specified, or could lead to wasted effort.
			When the request contains a <selected_text> block, the text to work on is already provided: never ask the user to provide, paste, select or identify it.

			Return ONLY a JSON object with this exact shape and no other text, no markdown, no code fences:
			{
			  "intent": "<one short phrase describing what the user wants>",
			  "needsClarification": <true|false>,
			  "clarifyingQuestion": "<the question to ask the user, or null>",
			  "strategy": "<one sentence describing how Visi will answer>",
			  "steps": ["<ordered step 1>", "<ordered step 2>", "..."]
			}
			""";

	/**
	 * The first %s takes the conversation history and the second takes the latest message, so the
	 * argument order in formatted matters.
	 */
	private static final String PLANNER_USER_TEMPLATE = """
			Conversation so far (most recent last; may be empty):
			%s

			Latest user message:
			%s
			""";

	private static final double PLANNER_TEMPERATURE = 0.2;

	private static final int PLANNER_MAX_TOKENS = 600;

	private final VisiLlmResponseHelper llmResponseHelper;
	private final ConfiguredLlmProviderResolver configuredLlmProviderResolver;

	/**
	 * Returns null before any LLM call when the prompt is blank or the settings are null. It also
	 * returns null when the response cannot be parsed, and when any exception is thrown while
	 * building, calling or parsing.
	 */
	public VisiChatPlan plan(
			LlmCallInitiator initiator,
			String userPrompt,
			String conversationHistory,
			SystemAiSettingsResolvedDto aiSettings) {
		if (StringUtils.isBlank(userPrompt) || aiSettings == null) {
			return null;
		}
		try {
			ChatClient chatClient =
					llmResponseHelper.buildAttributedChatClient(aiSettings, VisiLlmUsage.planner(initiator));

			// Blank history is replaced with "(no prior turns)", so the template never shows an
			// empty section.
			String userMessage = PLANNER_USER_TEMPLATE.formatted(
					StringUtils.defaultIfBlank(conversationHistory, "(no prior turns)"),
					userPrompt);

			String rawResponse = chatClient.prompt()
					.system(PLANNER_SYSTEM_PROMPT)
					.user(userMessage)
					.options(configuredLlmProviderResolver.chatOptionsFor(
							aiSettings,
							PLANNER_TEMPERATURE,
							PLANNER_MAX_TOKENS))
					.call()
					.content();

			VisiChatPlan plan = llmResponseHelper.parseJson(rawResponse, VisiChatPlan.class);
			if (plan == null) {
				// Logs at most 300 characters of the raw response; abbreviate shortens longer text
				// with an ellipsis inside that limit.
				log.warn("Visi planner returned unparseable plan for user='{}': {}", initiator.username(), StringUtils.abbreviate(rawResponse, 300));
				return null;
			}

			log.info("Visi plan for user='{}': intent='{}', needsClarification={}, strategy='{}', steps={}",
					initiator.username(), plan.intent(), plan.needsClarification(), plan.strategy(), plan.steps());
			return plan;
		} catch (Exception e) {
			log.warn("Visi planner failed for user='{}': {}", initiator.username(), e.getMessage());
			return null;
		}
	}

}
