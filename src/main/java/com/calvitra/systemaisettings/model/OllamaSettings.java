/*
 * Holds Ollama endpoint and model settings and tests them by POSTing the model name to the
 * endpoint's /api/generate path, then handing the JSON reply text, or null, to the usage meter.
 */
package com.calvitra.systemaisettings.model;

import com.calvitra.systemaisettings.usage.ConnectionTestMeter;
import com.calvitra.systemaisettings.utils.AiHttpUtil;

import java.net.URI;

import lombok.Getter;
import lombok.Setter;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

@Getter
@Setter
public class OllamaSettings implements AiSettings {

	private String endpoint;
	private String model;

	@Override
	public AiFramework getFrameworkType() {
		return AiFramework.OLLAMA;
	}

	@Override
	public void validate() {
		if (this.endpoint == null || this.endpoint.trim().isEmpty()) {
			throw new IllegalArgumentException("Endpoint is required for Ollama settings");
		}

		if (this.model == null || this.model.trim().isEmpty()) {
			throw new IllegalArgumentException("Model is required for Ollama settings");
		}
	}

	@Override
	public void testSettings(ConnectionTestMeter usage) {
		HttpPost httpPost = prepareTestHttpPost();
		JSONObject reply = AiHttpUtil.sendTestRequest(getFrameworkType(), httpPost);
		// A null reply is passed on as null rather than as the string "null".
		usage.recordOllamaReply(this, reply == null ? null : reply.toString());
	}

	private HttpPost prepareTestHttpPost() {
		URI uri = URI.create(this.endpoint + "/api/generate");
		HttpPost httpPost = new HttpPost(uri);

		// The body names only the model and carries no prompt.
		String json = """
				{"model":"%s"}""".formatted(this.model);

		httpPost.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
		httpPost.setHeader("Accept", "application/json");
		httpPost.setHeader("Content-type", "application/json");
		return httpPost;
	}
}
