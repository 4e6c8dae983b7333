/*
 * Builds the "Failed - ..." line shown when an AI settings test fails. describe walks the
 * exception's cause chain in a fixed order. A network exception anywhere in the chain comes first;
 * next is an HTTP status read from the first message that starts with three digits; otherwise it
 * writes a generic line with the innermost message. That message is passed through redact before
 * use, and the four-argument describe also removes the exact credential from the finished line.
 * Every walk of the chain stops at null or at a throwable that is its own cause.
 */
package com.calvitra.systemaisettings.utils;

import com.calvitra.systemaisettings.model.AiFramework;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * Turns a failed settings test into a line an operator can act on. It classifies the failure
 * (network, HTTP status or other) and names the provider, the endpoint and what to do about it.
 *
 * <p>Everything it reports is sanitized, since an error body can echo the credentials that were
 * sent.
 */
public final class AiTestFailureMessage {

    private static final String PREFIX = "Failed - ";

    /**
     * Matches three digits at the start, after optional whitespace; \b rejects a longer number, so
     * "4010 ..." yields no status.
     */
    private static final Pattern LEADING_STATUS = Pattern.compile("^\\s*(\\d{3})\\b");

    // A credential header or label as echoed back in a provider's error body: the whole value goes.
    private static final Pattern LABELLED_SECRET = Pattern.compile(
            "(?i)(api[-_]?key|x-api-key|authorization)\\s*[:=]?\\s*(?:bearer\\s+)?\\S+");
    /**
     * Catches a bearer token with no label in front of it, which LABELLED_SECRET does not match.
     */
    private static final Pattern BEARER_SECRET = Pattern.compile("(?i)\\bbearer\\s+\\S+");
    /**
     * Group 1 keeps the notice words, so "Incorrect API key provided: sk-x" becomes "Incorrect API
     * key provided: [redacted]".
     */
    private static final Pattern PROVIDED_KEY = Pattern.compile("(?i)(api key provided)\\s*:?\\s*\\S+");
    // A value partly masked with asterisks.
    private static final Pattern MASKED_SECRET = Pattern.compile("\\S*\\*{3,}\\S*");
    private static final String REDACTED = "[redacted]";

    private AiTestFailureMessage() {
    }

    /**
     * Describes a failure for display against {@code framework} at {@code target}, with no
     * knowledge of the credential that was used.
     */
    public static String describe(AiFramework framework, String target, Throwable failure) {
        String provider = providerName(framework);
        // A null or blank target leaves the endpoint out of every sentence instead of printing "
        // at null".
        String where = target == null || target.isBlank() ? "" : " at " + target.trim();

        // Checked before the status, so a wrapped network failure is never read as an HTTP answer,
        // whatever message an outer exception carries.
        Throwable network = findCause(failure, UnknownHostException.class, ConnectException.class,
                SocketTimeoutException.class, ConnectTimeoutException.class);
        if (network != null) {
            return PREFIX + networkReason(network, provider, where);
        }

        // For example, an IllegalStateException("429: Too Many Requests") from AiHttpUtil yields
        // 429 and the rate-limit sentence.
        Integer status = statusOf(failure);
        if (status != null) {
            return PREFIX + statusReason(status, provider, where, failure);
        }

        // Reached when the chain has neither a network cause nor a status; an empty detail ends
        // the sentence with a full stop instead of a colon.
        String detail = shortMessage(failure);
        return PREFIX + provider + " could not be contacted" + where
                + (detail.isEmpty() ? "." : ": " + detail);
    }

    /**
     * Describes a failure against {@code framework} with no known endpoint or credential.
     */
    public static String describe(AiFramework framework, Throwable failure) {
        return describe(framework, null, failure);
    }

    /**
     * Describes the failure and redacts the given credential and anything credential-like from
     * the result.
     */
    public static String describe(AiFramework framework, String target, Throwable failure, String credential) {
        // Redacts the whole line, target included, so a credential written into the endpoint URL
        // is removed too.
        return redact(describe(framework, target, failure), credential);
    }

    private static String statusReason(int status, String provider, String where, Throwable failure) {
        String saidSuffix = provider + " said: " + shortMessage(failure);
        // The provider's words are appended only when the chain has a non-blank message, and they
        // still begin with the status, for example "... said: 401: Unauthorized".
        String said = shortMessage(failure).isEmpty() ? "" : " " + saidSuffix;
        return switch (status) {
            case 401, 403 -> provider + " rejected the credentials (HTTP " + status
                    + "). Check the API key, re-enter it and save before testing again." + said;
            case 404 -> provider + " returned HTTP 404" + where
                    + ". Check the model or deployment name, and that the endpoint is the"
                    + " resource root with no path after the host." + said;
            case 429 -> provider + " rate-limited the request (HTTP 429). The credentials are"
                    + " valid; wait and test again." + said;
            case 408, 504 -> provider + " timed out (HTTP " + status + ")" + where
                    + ". The endpoint may be reachable but slow — try again." + said;
            // Codes not listed above split at 500: 502 or 503 is put down to the provider, while
            // 400, 409 or any other code below 500 is reported as a rejected request.
            default -> status >= 500
                    ? provider + " returned HTTP " + status + where
                    + ", which is a fault on the provider's side rather than in these settings."
                    + " Try again shortly." + said
                    : provider + " rejected the request (HTTP " + status + ")" + where + "." + said;
        };
    }

    private static String networkReason(Throwable network, String provider, String where) {
        // Anything that reaches the final return is a ConnectException, and it is reported as a
        // refused connection.
        if (network instanceof UnknownHostException) {
            return "The endpoint host could not be resolved" + where + ". Check the endpoint for a typo.";
        }
        if (network instanceof SocketTimeoutException || network instanceof ConnectTimeoutException) {
            return provider + " did not respond in time" + where
                    + ". Check the endpoint and that this server can reach it.";
        }
        return "The connection was refused" + where
                + ". Check the endpoint, the port and any firewall between this server and the provider.";
    }

    /**
     * The status code a provider reported, read from the first message in the cause chain that
     * starts with three digits.
     */
    private static Integer statusOf(Throwable failure) {
        // The walk starts at the outermost exception, so a status in a wrapper's message wins over
        // one deeper in the chain.
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            String message = cause.getMessage();
            if (message != null) {
                Matcher matcher = LEADING_STATUS.matcher(message);
                if (matcher.find()) {
                    return Integer.parseInt(matcher.group(1));
                }
            }
            if (cause.getCause() == cause) {
                break;
            }
        }
        return null;
    }

    /**
     * Returns the outermost throwable in the chain that is an instance of any listed type, or null
     * if none is.
     */
    @SafeVarargs
    private static Throwable findCause(Throwable failure, Class<? extends Throwable>... types) {
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            for (Class<? extends Throwable> type : types) {
                if (type.isInstance(cause)) {
                    return cause;
                }
            }
            if (cause.getCause() == cause) {
                break;
            }
        }
        return null;
    }

    /**
     * The innermost non-blank message in the chain, redacted, flattened to one line and cut to
     * 200 characters.
     */
    private static String shortMessage(Throwable failure) {
        String message = null;
        // Each non-blank message overwrites the previous one, so the deepest one in the chain is
        // kept.
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause.getMessage() != null && !cause.getMessage().isBlank()) {
                message = cause.getMessage();
            }
            if (cause.getCause() == cause) {
                break;
            }
        }
        if (message == null) {
            return "";
        }
        String flattened = redact(message).replaceAll("\\s+", " ").trim();
        // A line longer than 200 characters becomes its first 197 characters plus "...", which is
        // exactly 200.
        return flattened.length() > 200 ? flattened.substring(0, 197) + "..." : flattened;
    }

    /**
     * Strips anything that looks like a credential without knowing what it is: provided-key
     * notices, asterisk-masked values, labelled key or authorization values and bearer tokens.
     */
    static String redact(String text) {
        // The text must not be null. LABELLED_SECRET also takes a following "Bearer" and its
        // token, so "Authorization: Bearer abc" becomes "Authorization [redacted]" before
        // BEARER_SECRET runs.
        String redacted = PROVIDED_KEY.matcher(text).replaceAll("$1: " + REDACTED);
        redacted = MASKED_SECRET.matcher(redacted).replaceAll(REDACTED);
        redacted = LABELLED_SECRET.matcher(redacted).replaceAll("$1 " + REDACTED);
        return BEARER_SECRET.matcher(redacted).replaceAll("bearer " + REDACTED);
    }

    public static String redact(String text, String credential) {
        if (text == null) {
            return null;
        }
        // The exact credential is replaced first, so a key with no label or mask is still removed;
        // a null or blank credential skips this step.
        String redacted = credential == null || credential.isBlank()
                ? text : text.replace(credential, REDACTED);
        return redact(redacted);
    }

    private static String providerName(AiFramework framework) {
        // A null framework makes "The provider" the subject of every sentence.
        return framework == null ? "The provider" : framework.getValue();
    }
}
