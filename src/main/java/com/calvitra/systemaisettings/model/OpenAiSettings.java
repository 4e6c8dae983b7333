/*
 * Holds OpenAI settings that require an API key and model, with an optional endpoint, and tests
 * them through the shared chat-model connection test.
 */
package com.calvitra.systemaisettings.model;

import com.calvitra.systemaisettings.service.ChatModelFactory;
import com.calvitra.systemaisettings.usage.ConnectionTestMeter;
import com.calvitra.systemaisettings.utils.ChatModelConnectionTest;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class OpenAiSettings implements AiSettings {

	private String endpoint;
	private String model;
	private String apiKey;

	@Override
	public AiFramework getFrameworkType() {
		return AiFramework.OPENAI;
	}

	@Override
	public void validate() {
		// The endpoint is not checked, so it may be null or blank when the test runs.
		if (this.apiKey == null || this.apiKey.trim().isEmpty()) {
			throw new IllegalArgumentException("API key is required for OpenAI settings");
		}

		if (this.model == null || this.model.trim().isEmpty()) {
			throw new IllegalArgumentException("Model is required for OpenAI settings");
		}
	}

	@Override
	public void testSettings(ConnectionTestMeter usage) {
		validate();
		// The base URL given to the test comes from ChatModelFactory.openAiBaseUrl applied to the
		// possibly empty endpoint.
		ChatModelConnectionTest.run(this, ChatModelFactory.openAiBaseUrl(this.endpoint), this.apiKey, usage);
	}
}
