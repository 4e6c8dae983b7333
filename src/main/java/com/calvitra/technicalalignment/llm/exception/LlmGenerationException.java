/*
 * Turns raw failures from LLM calls into one runtime exception that carries a FailureCategory, and
 * answers two separate questions about any failure: whether a retry might help, and whether the
 * LLM cannot be reached at all. classify types a failure by searching its whole cause chain, first
 * for an interruption, then for timeout text, then for rate-limit text, and otherwise falls back
 * to SERVICE_ERROR. isUnreachable is independent of classify and also walks causes, so it works on
 * a raw failure or on one classify has already wrapped. The only state is the category, which is
 * fixed at construction.
 */
package com.calvitra.technicalalignment.llm.exception;

import com.calvitra.llmconfig.exception.LlmFeatureNotConfiguredException;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import software.amazon.awssdk.core.exception.SdkServiceException;

public class LlmGenerationException extends RuntimeException {

  /**
   * Categories callers can branch on; isRetryable singles out only INTERRUPTED.
   */
  public enum FailureCategory {
    TIMEOUT,
    RATE_LIMIT,
    EMPTY_RESPONSE,
    INTERRUPTED,
    SERVICE_ERROR
  }

  /**
   * Compared against lower-cased messages from every throwable in the chain, so "Read Timeout" and
   * "Request timed out" both match.
   */
  private static final String TIMEOUT_PATTERN_1 = "timeout";
  private static final String TIMEOUT_PATTERN_2 = "timed out";
  /**
   * Plain substring checks, so a message such as "status 429" anywhere in the chain gives
   * RATE_LIMIT, but only when no timeout text matched first.
   */
  private static final String RATE_LIMIT_PATTERN_1 = "429";
  private static final String RATE_LIMIT_PATTERN_2 = "rate limit";
  private static final String RATE_LIMIT_PATTERN_3 = "too many requests";

  // An HTTP status at the start of a message, e.g. "HTTP 401" or "401:".
  // Anchored to the start so incidental three-digit numbers mid-message never match.
  private static final Pattern LEADING_HTTP_STATUS = Pattern.compile("^\\s*(?:HTTP\\s+)?(\\d{3})\\b");
  private static final int HTTP_UNAUTHORIZED = 401;
  private static final int HTTP_FORBIDDEN = 403;

  /**
   * Set once in the constructor and never reassigned; a null category makes isRetryable return
   * true because null is not INTERRUPTED.
   */
  private final FailureCategory category;

  public LlmGenerationException(FailureCategory category, String message, Throwable cause) {
    super(message, cause);
    this.category = category;
  }

  public LlmGenerationException(FailureCategory category, String message) {
    super(message);
    this.category = category;
  }

  public FailureCategory getCategory() {
    return category;
  }

  /**
   * Whether attempting the same call again could plausibly succeed. Every category except
   * INTERRUPTED is treated as retryable.
   */
  public boolean isRetryable() {
    return category != FailureCategory.INTERRUPTED;
  }

  /**
   * Walks the cause chain of a raw failure and maps it to a typed category: an interruption
   * anywhere in the chain first, then timeout and rate-limit message patterns, otherwise a
   * service error.
   */
  public static LlmGenerationException classify(Throwable t) {
    // Interruption is checked before any text, so a wrapped InterruptedException whose message
    // says "timed out" is still INTERRUPTED and so not retryable.
    if (isInterrupted(t)) {
      return new LlmGenerationException(FailureCategory.INTERRUPTED, messageOf(t), t);
    }
    // Timeout outranks rate limit: a chain with both "timed out" and "429" is classified as
    // TIMEOUT.
    if (chainMessageMatches(t, TIMEOUT_PATTERN_1, TIMEOUT_PATTERN_2)) {
      return new LlmGenerationException(FailureCategory.TIMEOUT, messageOf(t), t);
    }
    if (chainMessageMatches(t, RATE_LIMIT_PATTERN_1, RATE_LIMIT_PATTERN_2, RATE_LIMIT_PATTERN_3)) {
      return new LlmGenerationException(FailureCategory.RATE_LIMIT, messageOf(t), t);
    }
    // The wrapper's message always comes from the outermost throwable, even when the matching text
    // sat on a nested cause.
    return new LlmGenerationException(FailureCategory.SERVICE_ERROR, messageOf(t), t);
  }

  /**
   * Whether the LLM is unreachable as a whole — as opposed to a payload-specific failure such as a
   * timeout or transient service error. True when the cause chain holds a network/DNS failure, an
   * LLM feature that is not configured, or a credential the provider rejects.
   */
  public static boolean isUnreachable(Throwable t) {
    // Uses nextCause, so a cause that refers to itself ends the walk instead of looping.
    for (Throwable current = t; current != null; current = nextCause(current)) {
      if (current instanceof UnknownHostException
          || current instanceof ConnectException
          || current instanceof LlmFeatureNotConfiguredException
          || isCredentialRejection(current)) {
        return true;
      }
    }
    return false;
  }

  /**
   * A call rejected for credentials: HTTP 401 or 403, read from the SDK's typed status code where
   * available.
   */
  private static boolean isCredentialRejection(Throwable t) {
    // For SDK service exceptions only the typed status code decides and the message is never read,
    // so a 500 whose text contains "401" does not count.
    if (t instanceof SdkServiceException serviceException) {
      return isCredentialStatus(serviceException.statusCode());
    }

    // Otherwise fall back to the HTTP status embedded at the start of the message ("HTTP 401" / "401:").
    String message = t.getMessage();
    if (message == null) {
      return false;
    }
    // With the ^ anchor, "HTTP 403 Forbidden" yields 403 and true, while "Error: HTTP 401" finds
    // nothing and gives false; group 1 is always three digits, so parseInt cannot fail.
    Matcher matcher = LEADING_HTTP_STATUS.matcher(message);
    return matcher.find() && isCredentialStatus(Integer.parseInt(matcher.group(1)));
  }

  private static boolean isCredentialStatus(int status) {
    return status == HTTP_UNAUTHORIZED || status == HTTP_FORBIDDEN;
  }

  /** Follows the cause chain one step, treating a self-referencing cause as the end of the chain. */
  private static Throwable nextCause(Throwable t) {
    Throwable cause = t.getCause();
    return cause == t ? null : cause;
  }

  private static boolean isInterrupted(Throwable t) {
    for (Throwable current = t; current != null; current = current.getCause()) {
      if (current instanceof InterruptedException) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns on the first message that contains any of the patterns; the patterns must already be
   * lower case, because only the message is lower-cased.
   */
  private static boolean chainMessageMatches(Throwable t, String... patterns) {
    for (Throwable current = t; current != null; current = current.getCause()) {
      String message = current.getMessage();
      if (message != null) {
        String lowerMessage = message.toLowerCase();
        for (String pattern : patterns) {
          if (lowerMessage.contains(pattern)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  private static String messageOf(Throwable t) {
    // Falls back to the simple class name, e.g. "SocketTimeoutException", so the wrapper always
    // gets a non-null message.
    return t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
  }
}
