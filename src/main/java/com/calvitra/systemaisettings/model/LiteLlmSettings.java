/*
 * Holds LiteLLM gateway settings, requires an HTTPS endpoint, bearer token and model, and tests
 * them by POSTing a one-message chat completion to the gateway's /chat/completions URL. The
 * request goes through an HTTP client metered by a RawHttpUsage exchange from the meter; usage is
 * read from the reply body, and the exchange is finished on every path. Non-200 statuses and I/O
 * errors all become 400 ResponseStatusExceptions with a user-facing message.
 */
package com.calvitra.systemaisettings.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.calvitra.llmusage.RawUsageReadings;
import com.calvitra.systemaisettings.usage.ConnectionTestMeter;
import com.calvitra.systemaisettings.usage.RawHttpUsage;
import com.calvitra.systemaisettings.utils.AiHttpUtil;
import com.calvitra.systemaisettings.utils.AiTestFailureMessage;
import com.calvitra.systemaisettings.utils.ConnectionTestHttp;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
@Slf4j
public class LiteLlmSettings implements AiSettings {

	private String endpoint;
	private String model;
	private String bearerToken;

	/**
	 * Trimming on set means a stored endpoint never carries surrounding whitespace, including
	 * values that Jackson binds through this setter.
	 */
	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint == null ? null : endpoint.trim();
	}

	@Override
	public AiFramework getFrameworkType() {
		return AiFramework.LITELLM;
	}

	@Override
	public void validate() {
		if (this.endpoint == null || this.endpoint.trim().isEmpty()) {
			throw new IllegalArgumentException("Endpoint is required for LiteLLM settings");
		}

		if (!this.endpoint.trim().toLowerCase().startsWith("https://")) {
			throw new IllegalArgumentException("Endpoint must be HTTPS for LiteLLM settings");
		}

		if (this.bearerToken == null || this.bearerToken.trim().isEmpty()) {
			throw new IllegalArgumentException("Bearer token is required for LiteLLM settings");
		}

		if (this.model == null || this.model.trim().isEmpty()) {
			throw new IllegalArgumentException("Model is required for LiteLLM settings");
		}
	}

	@Override
	public void testSettings(ConnectionTestMeter usage) {
		// Validating first guarantees a non-null HTTPS endpoint before the URI is built, so bad
		// input fails as IllegalArgumentException.
		validate();

		URI completions = URI.create(AiHttpUtil.liteLlmBaseUrl(this.endpoint) + "/chat/completions");
		sendTestRequest(completions, usage);
	}

	void sendTestRequest(URI completions, ConnectionTestMeter usage) {
		HttpPost httpPost = new HttpPost(completions);
		httpPost.setHeader("Authorization", "Bearer " + this.bearerToken);
		httpPost.setHeader("Accept", "application/json");
		httpPost.setHeader("Content-type", "application/json");
		httpPost.setEntity(new StringEntity("""
				{
				  "model": "%s",
				  "messages": [{"role": "user", "content": "ping"}]
				}
				""".formatted(this.model), ContentType.APPLICATION_JSON));

		RawHttpUsage exchange = usage.rawHttp(this);
		// Stays false unless the callback returns true, so finish records an unanswered exchange
		// on any error or on a 200 whose body could not be read.
		boolean answered = false;
		try (CloseableHttpClient client = AiHttpUtil.createMeteredClient(exchange.requestExecutor())) {
			answered = ConnectionTestHttp.execute(client, httpPost, (response, responseBody) -> {
				// Usage is observed before the status is checked, so error bodies are parsed for
				// usage too; a parse failure only makes the result false.
				boolean bodyRead = observeUsage(exchange, responseBody);
				int status = response.getStatusLine().getStatusCode();
				if (status == 200) {
					// A 200 counts as answered only when its body was read and parsed as an
					// OpenAI-style chat completion.
					return bodyRead;
				}
				String body = responseBody.excerpt();

				// Rejected credentials get the generic message; the body excerpt goes only to the
				// log.
				if (status == 401 || status == 403) {
					log.warn("LiteLLM test connection rejected credentials (status {}): {}", status, body);
					throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
							"Failed - We were unable to connect using the provided AI settings.");
				}
				// A 400 or 404 is treated as the gateway refusing the model alias.
				if (status == 400 || status == 404) {
					log.warn("LiteLLM test connection rejected model alias '{}' (status {}): {}", this.model, status, body);
					throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
							"Failed - The model alias was not accepted by the LiteLLM gateway.");
				}
				log.warn("LiteLLM test connection failed with unexpected status {}: {}", status, body);
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
						"Failed - We were unable to connect using the provided AI settings.");
			});
		}
		catch (ResponseStatusException ex) {
			// Status errors raised inside the callback pass through unchanged.
			throw ex;
		}
		catch (IOException ex) {
			log.warn("LiteLLM test connection could not reach {}: {}", this.endpoint, ex.getMessage());
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, unreachableReason(ex));
		}
		finally {
			// Runs on success, status errors and I/O errors alike, with answered telling the meter
			// whether a readable reply arrived.
			exchange.finish(answered);
		}
	}

	/**
	 * Returns false instead of throwing when reading or parsing the body raises IOException, so
	 * status handling still proceeds.
	 */
	private static boolean observeUsage(RawHttpUsage exchange, ConnectionTestHttp.ResponseBody responseBody) {
		try {
			exchange.observe(RawUsageReadings.openAiChatCompletion(responseBody.text()));
			return true;
		}
		catch (IOException unreadableBody) {
			return false;
		}
	}

	private String unreachableReason(IOException failure) {
		// Only connect and socket timeouts get a framework- and endpoint-specific description;
		// other I/O errors, such as unknown hosts or refused connections, get the generic message.
		if (failure instanceof SocketTimeoutException || failure instanceof ConnectTimeoutException) {
			return AiTestFailureMessage.describe(getFrameworkType(), this.endpoint, failure);
		}
		return "Failed - We were unable to connect using the provided AI settings.";
	}
}
