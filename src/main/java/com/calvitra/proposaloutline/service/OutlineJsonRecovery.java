/*
 * Turns raw LLM text into a typed object. A strict parse through the response helper is tried
 * first, and only when it yields null does recovery cut the text down to a JSON candidate, pass it
 * to the repair service and deserialize the repaired JSON with the ObjectMapper. Every failure
 * path returns a Parsed with a null value and lossy false, so lossy is only ever true alongside a
 * usable value.
 */
package com.calvitra.proposaloutline.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.llmusage.LlmCallAttribution;
import com.calvitra.technicalalignment.service.JsonRepairService;
import com.calvitra.visi.service.VisiLlmResponseHelper;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Recovers unparseable LLM responses via the shared {@link JsonRepairService}.
 *
 * <p>Repair runs AFTER a strict parse fails, so valid responses are never altered. When repair
 * itself cannot produce valid JSON, the caller gets a non-usable result.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class OutlineJsonRecovery {

	private final VisiLlmResponseHelper llmResponseHelper;
	private final JsonRepairService jsonRepairService;
	private final ObjectMapper objectMapper;

	/**
	 * Strict parse, then repair. Returns {@code null} when the response cannot be salvaged
	 * into {@code type}.
	 */
	public <T> T parse(String raw, Class<T> type, String operationName, LlmCallAttribution attribution) {
		return parseDetailed(raw, type, operationName, attribution).value();
	}

	/**
	 * Strict parse, then repair. Returns {@code value == null} when the response cannot be
	 * salvaged into {@code type}. {@code lossy=true} means repair discarded some of the model's
	 * content — callers can log or surface it, but the value is still the best available.
	 */
	public <T> Parsed<T> parseDetailed(String raw, Class<T> type, String operationName,
			LlmCallAttribution attribution) {
		T direct = llmResponseHelper.parseJson(raw, type);
		if (direct != null) {
			return new Parsed<>(direct, false);
		}
		return recover(raw, type, operationName, attribution);
	}

	private <T> Parsed<T> recover(String raw, Class<T> type, String operationName,
			LlmCallAttribution attribution) {
		// With no opening brace there is nothing to repair, so the repair service is never called.
		String candidate = candidateJson(raw);
		if (candidate == null) {
			return new Parsed<>(null, false);
		}
		try {
			// Both the trimmed candidate and the untouched raw text are passed, together with
			// operationName and attribution for the call.
			var result = jsonRepairService.repairOrThrow(attribution, candidate, raw,
					operationName, JsonRepairService.JsonType.OBJECT);
			if (result == null || result.getJson() == null) {
				return new Parsed<>(null, false);
			}
			// Parse the repaired json, not the raw response.
			T recovered = objectMapper.readValue(result.getJson(), type);
			// Only the RECOVERED_PARTIAL outcome marks the result lossy; any other outcome that
			// produced JSON counts as a full recovery.
			boolean lossy = result.getOutcome() == JsonRepairService.JsonRepairOutcome.RECOVERED_PARTIAL;
			if (lossy) {
				log.warn("Recovered {} response only partially ({} chars) — some content the model returned was dropped: {}",
						operationName, raw.length(), result.getDetails());
			} else {
				log.info("Recovered unparseable {} response via JSON repair ({} chars)",
						operationName, raw.length());
			}
			return new Parsed<>(recovered, lossy);
		} catch (Exception e) {
			log.warn("JSON recovery failed for {} into {}: {}",
					operationName, type.getSimpleName(), e.getMessage());
			return new Parsed<>(null, false);
		}
	}

	/**
	 * Strip markdown fences and start at the first '{'. Returns {@code null} for blank input or
	 * when no '{' is present.
	 */
	private String candidateJson(String raw) {
		if (StringUtils.isBlank(raw)) {
			return null;
		}
		String cleaned = JsonRepairService.stripMarkdownCodeBlock(raw.trim());
		int start = cleaned.indexOf('{');
		// Leading prose is skipped, e.g. "Sure: {\"a\":1}" becomes "{\"a\":1}", while any text
		// after the object is kept.
		return start < 0 ? null : cleaned.substring(start);
	}

	public record Parsed<T>(T value, boolean lossy) {
		public boolean isUsable() {
			return value != null;
		}
	}
}
