/*
 * Turns possibly malformed JSON text from a model response into parseable JSON of an expected
 * top-level shape, and reports which step produced it. repairOrThrow and validateAndRepairOrThrow
 * wrap validateAndRepair, which tries a strict parse, then a chain of text-level fixes and lenient
 * Jackson re-parses, then either a model re-emission call or salvage of complete elements, ordered
 * by whether the input looks cut off. The character scanners share one convention: they track
 * whether they are inside a double-quoted string and whether the previous character was a
 * backslash, so brackets and commas inside string values are ignored. The model call runs on an
 * injected executor with a timeout, and every layer reports failure as an empty Optional, so only
 * repairOrThrow throws. The service keeps no per-call state; its flags and timeout are read on
 * each call.
 */
package com.calvitra.technicalalignment.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calvitra.llmcall.LlmCallScope;
import com.calvitra.llmcall.LlmCallScopes;
import com.calvitra.llmconfig.model.LlmFeature;
import com.calvitra.llmconfig.service.LlmProviderPins;
import com.calvitra.llmusage.LlmCallAttribution;
import com.calvitra.technicalalignment.config.LlmFeatureChatClientFactory;
import com.calvitra.technicalalignment.exception.LlmResponseParsingException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Centralized JSON repair service.
 *
 * Repair layers:
 * <ol>
 *   <li><b>Programmatic repair</b> — cheap, deterministic. Balanced-structure
 *       extraction, leniency re-parse, control-character escaping,
 *       single-to-double quotes, trailing-comma removal, closing of
 *       unterminated structures. Always runs first.</li>
 *   <li><b>LLM-assisted repair</b> — only after every programmatic layer has
 *       failed, bounded by an explicit timeout.</li>
 *   <li><b>Partial recovery</b> — per-element salvage of the response
 *       already received, not retried generation.</li>
 * </ol>
 * For input that looks truncated, partial recovery runs before the LLM layer;
 * otherwise the LLM layer runs first.
 *
 * Every call yields one outcome: valid JSON, repaired JSON, a
 * partial-recovery result, or an unrecoverable failure.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class JsonRepairService {

    /**
     * Supplies the chat client and per-feature options for the re-emission call; it is used only
     * inside the callable built in callLlmSimple.
     */
    private final LlmFeatureChatClientFactory chatClientFactory;
    /**
     * Strict mapper: decides validity in isValidJson, is tried first by parseElement, and
     * serializes the lenient re-parse and partial-recovery results; the other layers return text
     * that merely passed its parse.
     */
    private final ObjectMapper objectMapper;

    /**
     * Dedicated executor for bounded sync LLM repair calls (per-call timeout).
     */
    @Qualifier("jsonRepairExecutor")
    private final ExecutorService jsonRepairExecutor;

    /** Whether the LLM "re-emit this JSON cleanly" layer runs at all. */
    @Value("${json.repair.llm.enabled:true}")
    private boolean llmRepairEnabled = true;

    /**
     * Hard ceiling on the repair re-emission, because the repair call is
     * non-streaming: without a timeout a stalled backend hangs the caller.
     */
    @Value("${json.repair.llm.timeout-seconds:120}")
    private int llmRepairTimeoutSeconds = DEFAULT_LLM_REPAIR_TIMEOUT_SECONDS;

    /**
     * Whether per-element partial recovery runs. It salvages the complete
     * elements already received instead of throwing them away.
     */
    @Value("${json.repair.partial-recovery.enabled:true}")
    private boolean partialRecoveryEnabled = true;

    /**
     * Fallback request timeout when {@code llmRepairTimeoutSeconds} is not
     * positive — the same 120 seconds the {@code @Value} default carries.
     */
    private static final int DEFAULT_LLM_REPAIR_TIMEOUT_SECONDS = 120;

    /**
     * Output-token cap for the repair re-emission. The repaired JSON is
     * roughly the size of the input, so the repair must be able to re-emit
     * all of it; without enough headroom the repair call would come back
     * truncated and unparseable itself.
     */
    private static final int MIN_REPAIR_TOKENS = 1024;
    /**
     * Upper bound of the token budget computed in repairWithLlm, and through
     * MAX_LLM_REPAIR_INPUT_CHARS it sets the 30,000-character input limit for that layer.
     */
    private static final int MAX_REPAIR_TOKENS = 10_000;

    /**
     * Inputs above this length cannot be re-emitted within
     * {@link #MAX_REPAIR_TOKENS} (~3 characters per token). Such inputs skip
     * the LLM layer and fall through to partial recovery, which salvages
     * complete elements without output tokens.
     */
    private static final int MAX_LLM_REPAIR_INPUT_CHARS = MAX_REPAIR_TOKENS * 3;

    /**
     * Asks for a fenced block, which is why repairWithLlm strips fences and runs extractJson on
     * the reply before validating it; the truncation instruction keeps the model from completing
     * cut-off elements.
     */
    private static final String LLM_REPAIR_SYSTEM_PROMPT = """
            You are a JSON repair tool. Fix the malformed JSON you are given \
            and return ONLY the corrected JSON inside a ```json code block. \
            Preserve the data exactly as provided: do not add, remove, or \
            reorder fields, and never invent new content. If the input is \
            truncated, drop the incomplete trailing element instead of \
            completing it.""";

    /**
     * Shared lenient parser. Permissive settings accept the recoverable
     * damage models produce: control characters inside strings, single-quoted
     * strings, trailing commas, unquoted field names, comments, non-numeric
     * numbers, leading zeros and backslash-escaping of any character.
     */
    private static final ObjectMapper LENIENT_MAPPER = JsonMapper.builder()
            .enable(JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS)
            .enable(JsonReadFeature.ALLOW_SINGLE_QUOTES)
            .enable(JsonReadFeature.ALLOW_TRAILING_COMMA)
            .enable(JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES)
            .enable(JsonReadFeature.ALLOW_JAVA_COMMENTS)
            .enable(JsonReadFeature.ALLOW_NON_NUMERIC_NUMBERS)
            .enable(JsonReadFeature.ALLOW_LEADING_ZEROS_FOR_NUMBERS)
            .enable(JsonReadFeature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER)
            .build();

    /** The shape of JSON a given call site expects at its top level. */
    public enum JsonType {
        /** A top-level JSON array. */
        ARRAY,
        /** A top-level JSON object. */
        OBJECT
    }

    /**
     * Outcome of a JSON repair attempt, so every call site emits the same
     * signal.
     */
    public enum JsonRepairOutcome {
        /** The input was already valid JSON. No repair was needed. */
        VALID_NO_REPAIR,
        /** Programmatic repair (bracket extraction, trailing-comma removal, etc.) produced valid JSON. */
        REPAIRED_PROGRAMMATIC,
        /** LLM-assisted repair succeeded. */
        REPAIRED_LLM,
        /**
         * Partial recovery salvaged only the complete elements of a damaged
         * array or object. The caller gets a valid (smaller) result rather
         * than an error.
         */
        RECOVERED_PARTIAL,
        /** All repair layers (and partial recovery) failed. The caller's response is unusable. */
        UNRECOVERABLE
    }

    /**
     * Validates JSON and throws {@link LlmResponseParsingException} on
     * unrecoverable failure. Convenience for callers that just want a
     * usable JSON string back and don't need the outcome metadata.
     *
     * @param attribution  identifies the LLM call for usage metering
     * @param json         The JSON string to validate.
     * @param rawResponse  The original raw LLM response (used for log context).
     * @param operationName Name of the operation for log context.
     * @param expectedType Whether the JSON should be an ARRAY or OBJECT.
     * @return The valid (possibly repaired, possibly partially recovered) JSON string.
     * @throws LlmResponseParsingException if all repair layers fail and no
     *                                     partial recovery is possible.
     */
    public String validateAndRepairOrThrow(LlmCallAttribution attribution, String json, String rawResponse,
            String operationName, JsonType expectedType) {
        // Drops the outcome and details; the metric log and the exception both come from
        // repairOrThrow.
        return repairOrThrow(attribution, json, rawResponse, operationName, expectedType).getJson();
    }

    /**
     * Validates JSON and repairs when needed, throwing on unrecoverable
     * failure.
     *
     * @param attribution  identifies the LLM call for usage metering
     * @param json         The JSON string to validate.
     * @param rawResponse  The original raw LLM response (used for log context).
     * @param operationName Name of the operation for log context.
     * @param expectedType Whether the JSON should be an ARRAY or OBJECT.
     * @return The result with the JSON string and the outcome that produced it.
     * @throws LlmResponseParsingException if unrecoverable.
     */
    public RepairResult repairOrThrow(LlmCallAttribution attribution, String json, String rawResponse,
            String operationName, JsonType expectedType) {
        // Every layer reports failure as empty, so UNRECOVERABLE is the only failure signal this
        // method has to check.
        RepairResult result = validateAndRepair(attribution, json, rawResponse, operationName, expectedType);

        // The exception message carries the details string, which names the operation.
        if (result.getOutcome() == JsonRepairOutcome.UNRECOVERABLE) {
            log.error("[JSON_REPAIR_METRIC] operation={} outcome=UNRECOVERABLE "
                    + "inputLength={} rawLength={}",
                    operationName, json.length(), rawResponse.length());
            throw new LlmResponseParsingException(
                    "Invalid JSON in " + operationName + " response — all repair layers failed. "
                            + result.getDetails());
        }

        // Emit success-path metric for observability (non-VALID paths).
        if (result.getOutcome() != JsonRepairOutcome.VALID_NO_REPAIR) {
            // VALID_NO_REPAIR is kept quiet, so this metric line appears only when some repair
            // layer actually produced the result.
            log.info("[JSON_REPAIR_METRIC] operation={} outcome={} details={}",
                    operationName, result.getOutcome(), result.getDetails());
        }

        return result;
    }

    // ------------------------------------------------------------------
    // Core repair chain
    // ------------------------------------------------------------------

    /**
     * Core repair chain: validates JSON and applies repair layers in order.
     *
     * <ol>
     *   <li>Already-valid input short-circuits immediately</li>
     *   <li>Programmatic repair — bracket extraction, trailing-comma removal,
     *       single-to-double quotes, control-character escaping, closing of
     *       unterminated structures. Cheap and deterministic; runs before
     *       any network call.</li>
     *   <li>For truncated-looking input: partial recovery, then LLM repair.
     *       Otherwise: LLM repair, then partial recovery.</li>
     * </ol>
     */
    RepairResult validateAndRepair(LlmCallAttribution attribution, String json, String rawResponse,
            String operationName, JsonType expectedType) {

        // --- Fast path: already valid ---
        if (isValidJson(json)) {
            // Only syntax is checked here: a strict parse of any JSON value passes, so the text 42
            // returns VALID_NO_REPAIR even when an ARRAY is expected.
            return new RepairResult(json, JsonRepairOutcome.VALID_NO_REPAIR, "JSON is already valid");
        }

        // Both json and rawResponse must be non-null once the fast path is missed, because their
        // lengths are read here.
        log.info("JSON validation failed for {}. Attempting repair (inputLength={}, rawLength={})",
                operationName, json.length(), rawResponse.length());

        // --- Programmatic repairs (bracket extraction, trailing-comma, single-to-double, closing) ---
        Optional<String> programmaticResult = repairProgrammatically(json, expectedType);
        // Programmatic repair makes no network call, so it always runs before the LLM and
        // partial-recovery layers.
        if (programmaticResult.isPresent()) {
            return new RepairResult(programmaticResult.get(), JsonRepairOutcome.REPAIRED_PROGRAMMATIC,
                    "Programmatic repair succeeded");
        }

        // The order of the remaining layers depends on the damage. Truncated
        // input is text that is already paid for, so partial recovery runs
        // first and the LLM call — the one step in this chain that costs
        // tokens — is the fallback. Any other damage is tried with the LLM
        // layer first.
        if (looksTruncated(json)) {
            // Optional.or is lazy: the LLM supplier runs only when partial recovery is empty, so
            // truncated input that salvages at least one element never costs a model call.
            // Example: [{"a":1},{"b": ends with a colon and leaves [ and { open, so the first
            // object is kept as RECOVERED_PARTIAL.
            return tryPartialRecovery(json, expectedType)
                    .or(() -> tryLlmRepair(attribution, json, expectedType))
                    .orElseGet(() -> new RepairResult(json, JsonRepairOutcome.UNRECOVERABLE,
                            "All repair layers failed for " + operationName));
        }

        // --- LLM-assisted repair (if enabled) ---
        return tryLlmRepair(attribution, json, expectedType)
                // --- per-element partial recovery ---
                .or(() -> tryPartialRecovery(json, expectedType))
                .orElseGet(() -> new RepairResult(json, JsonRepairOutcome.UNRECOVERABLE,
                        "All repair layers failed for " + operationName));
    }

    // ------------------------------------------------------------------
    // Repair layer dispatch
    //
    // The disabled check and the outcome mapping live here once.
    // ------------------------------------------------------------------

    private Optional<RepairResult> tryLlmRepair(LlmCallAttribution attribution, String json, JsonType expectedType) {
        // When disabled the layer is simply skipped, so the chain falls through to partial
        // recovery or UNRECOVERABLE instead of failing.
        if (!llmRepairEnabled) {
            log.debug("LLM-based JSON repair is disabled by configuration");
            return Optional.empty();
        }
        // repairWithLlm only returns text that already passed the strict parse, so no further
        // check is needed before labelling it REPAIRED_LLM.
        return repairWithLlm(attribution, json, expectedType).map(repaired -> new RepairResult(repaired,
                JsonRepairOutcome.REPAIRED_LLM, "LLM-based repair succeeded"));
    }

    private Optional<RepairResult> tryPartialRecovery(String json, JsonType expectedType) {
        // Same pattern as tryLlmRepair: disabled means empty, leaving the decision to the other
        // layer or to UNRECOVERABLE.
        if (!partialRecoveryEnabled) {
            log.debug("Partial JSON recovery is disabled by configuration");
            return Optional.empty();
        }
        // recovered counts array elements or distinct object keys; dropped counts fragments that
        // failed to parse, so an array element that never closes is not counted at all.
        return recoverPartial(json, expectedType)
                .map(partial -> new RepairResult(
                        partial.json(),
                        JsonRepairOutcome.RECOVERED_PARTIAL,
                        "Partial recovery extracted " + partial.recovered()
                                + " elements (dropped "
                                + partial.dropped() + ")"));
    }

    // ------------------------------------------------------------------
    // Programmatic repair (free, deterministic)
    //
    // No LLM calls, no token usage. Handles:
    //   - Preamble/postamble text around JSON (including markdown fences)
    //   - Structurally valid JSON that fails strict parsing (falls back to
    //     lenient Jackson)
    //   - Unescaped control characters inside string values
    //   - Single-quoted strings (Python-dict convention)
    //   - Trailing commas before ] or }
    //   - Unterminated strings and structures
    // ------------------------------------------------------------------

    /**
     * Attempts repair via balanced-structure extraction (strips preamble and
     * postamble text) plus targeted fixes for the malformed shapes LLMs
     * commonly emit — most notably trailing commas and single-quoted strings
     * that are valid JavaScript/Python literals but not valid JSON. Returns
     * empty if no attempt produces parseable JSON.
     */
    private Optional<String> repairProgrammatically(String json, JsonType expectedType) {
        // Any unexpected runtime exception from the helpers becomes empty through the catch below,
        // so the chain moves on to the next layer.
        try {
            // Only extractJson and the lenient re-parses use the expected type; extractJson
            // balances just this bracket kind and ignores the other.
            char openChar = expectedType == JsonType.ARRAY ? '[' : '{';
            char closeChar = expectedType == JsonType.ARRAY ? ']' : '}';

            // Strategy 1: extract balanced {...} or [...]
            String base = extractJson(json, openChar, closeChar);
            // Skipped when extraction changed nothing, since the input itself already failed the
            // strict parse. Example: Here is the result: [1,2] extracts to [1,2], which parses and
            // is returned.
            if (base.equals(json) == false && isValidJson(base)) {
                log.debug("Programmatic repair: extracted balanced JSON from noisy response");
                return Optional.of(base);
            }

            // Strategy 1b: a lenient re-parse with Jackson's extended
            // features recovers control characters inside strings, single
            // quotes, trailing commas, and unquoted field names; re-serializing
            // through ObjectMapper then yields strict JSON.
            Optional<String> lenientResult = reparseLeniently(base, expectedType);
            // Unlike strategies 2 to 5, this one also rejects a tree whose top-level type differs
            // from expectedType.
            if (lenientResult.isPresent()) {
                log.debug("Programmatic repair: lenient re-parse succeeded");
                return lenientResult;
            }

            // Strategy 2: fix trailing commas before a closing bracket or brace
            String repaired = removeTrailingCommas(base);
            // Example: [1,2, ] becomes [1,2 ]. From here on isValidJson checks syntax only, so the
            // top-level type is not enforced by strategies 2 to 5.
            if (isValidJson(repaired)) {
                log.debug("Programmatic repair: fixed trailing commas");
                return Optional.of(repaired);
            }

            // Strategy 3: escape control characters inside string values, then
            // fix trailing commas.
            String escaped = removeTrailingCommas(escapeControlCharacters(base));
            // The result is kept in escaped, which also feeds strategy 5, so the closing pass
            // starts from text with control characters escaped and trailing commas removed.
            if (isValidJson(escaped)) {
                log.debug("Programmatic repair: escaped control characters + removed trailing commas");
                return Optional.of(escaped);
            }

            // Strategy 4: single-quoted strings ({'key': 'value'}) — valid
            // JavaScript/Python, not valid JSON. Only converted when the input
            // holds no double quotes at all.
            repaired = removeTrailingCommas(escapeControlCharacters(replaceSingleQuotes(base)));
            // Example: {'a': 'b',} holds no double quote, so it becomes {"a": "b",} and then {"a":
            // "b"}.
            if (isValidJson(repaired)) {
                log.debug("Programmatic repair: replaced single quotes + escaped + removed trailing commas");
                return Optional.of(repaired);
            }

            // Strategy 5: close truncated input — unterminated strings and
            // unclosed structures.
            String closed = closeUnterminatedStructures(escaped, expectedType);
            // Builds on escaped from strategy 3, not on the single-quote conversion. Example:
            // {"a":"hel is closed to {"a":"hel"}.
            if (isValidJson(closed)) {
                log.debug("Programmatic repair: closed unterminated structures");
                return Optional.of(closed);
            }

            // Strategy 6: the closed string can still carry stray commas or
            // other damage — retry the lenient re-parse.
            Optional<String> closedLenient = reparseLeniently(closed, expectedType);
            // The lenient mapper enforces expectedType here again, as in strategy 1b.
            if (closedLenient.isPresent()) {
                log.debug("Programmatic repair: closed unterminated structures + lenient re-parse");
                return closedLenient;
            }

            // Every strategy failed; validateAndRepair moves on to the LLM or partial-recovery
            // layer.
            return Optional.empty();
        } catch (Exception e) {
            log.warn("Programmatic JSON repair threw unexpected exception: {}", e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Parses with the lenient mapper and re-serializes through the strict
     * mapper. Only returns success when the parsed tree matches the
     * expected top-level type.
     */
    private Optional<String> reparseLeniently(String json, JsonType expectedType) {
        try {
            // Throws on anything the extended features still cannot parse; the catch turns that
            // into empty.
            JsonNode tree = LENIENT_MAPPER.readTree(json);
            // A lenient parse of ARRAY-expected input that yields an object or a scalar counts as
            // failure.
            boolean matchesExpectedType = expectedType == JsonType.ARRAY ? tree.isArray() : tree.isObject();
            if (!matchesExpectedType) {
                return Optional.empty();
            }
            // Re-serializing through the strict mapper emits standard JSON, so {a:'x',} comes back
            // as {"a":"x"}.
            return Optional.of(objectMapper.writeValueAsString(tree));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Removes commas that appear immediately before {@code ]} or {@code }},
     * skipping whitespace. Uses a small state machine to avoid touching
     * commas that live inside string values.
     */
    static String removeTrailingCommas(String json) {
        // State machine: inString flips on unescaped double quotes and escaped consumes exactly
        // one character after a backslash, so a comma inside a string value is always copied.
        StringBuilder result = new StringBuilder(json.length());
        boolean inString = false;
        boolean escaped = false;

        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);

            if (inString) {
                if (escaped) {
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '"') {
                    inString = false;
                }
                result.append(c);
                continue;
            }

            // Only commas outside strings whose next non-whitespace character is a closer are
            // dropped; the whitespace after them is kept. Example: {"a":1, } becomes {"a":1 }.
            if (c == ',' && nextNonWhitespaceIsCloser(json, i + 1)) {
                continue; // skip the trailing comma
            }

            // The opening quote is copied after string mode is entered here, and string mode only
            // begins on the next character, so it is never taken as a closing quote.
            if (c == '"') {
                inString = true;
            }
            result.append(c);
        }

        return result.toString();
    }

    /**
     * Returns false at end of input, so a comma at the very end is kept;
     * closeUnterminatedStructures removes that case instead.
     */
    private static boolean nextNonWhitespaceIsCloser(String json, int from) {
        for (int i = from; i < json.length(); i++) {
            char c = json.charAt(i);
            if (!Character.isWhitespace(c)) {
                return c == '}' || c == ']';
            }
        }
        return false;
    }

    /**
     * Escapes unescaped control characters ({@code 0x00–0x1F}) inside JSON
     * string values.
     *
     * <p>LLMs sometimes emit literal tab and newline characters inside string
     * values instead of the escaped {@code \t} and {@code \n} sequences
     * RFC 8259 requires, which a strict parser rejects.
     *
     * <p><strong>Scope.</strong> Only characters inside JSON string values are
     * touched. Whitespace between structural tokens is preserved as-is. The
     * pass tracks string-mode and backslash-escape state so an already
     * escaped sequence like {@code "foo\nbar"} is left alone — only literal
     * control characters are replaced.
     */
    static String escapeControlCharacters(String json) {
        // Same quote-and-backslash tracking as removeTrailingCommas; text outside strings is
        // copied untouched, including newlines between tokens.
        StringBuilder result = new StringBuilder(json.length());
        boolean inString = false;
        boolean escaped = false;

        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);

            if (!inString) {
                if (c == '"') {
                    inString = true;
                }
                result.append(c);
                continue;
            }

            // Inside a string.
            if (escaped) {
                // The character after a backslash is copied as-is, so an existing escape such as
                // backslash-n is never doubled.
                escaped = false;
                result.append(c);
                continue;
            }
            if (c == '\\') {
                escaped = true;
                result.append(c);
                continue;
            }
            if (c == '"') {
                inString = false;
                result.append(c);
                continue;
            }
            // Anything below 0x20 inside a string is replaced. Example: a raw tab inside "a b"
            // becomes backslash followed by t.
            if (c < 0x20) {
                result.append(escapeChar(c));
            } else {
                result.append(c);
            }
        }

        return result.toString();
    }

    /**
     * The five characters JSON gives short escapes for use them; any other control character gets
     * a four-digit hex escape, so character 1 becomes backslash-u0001.
     */
    private static String escapeChar(char c) {
        switch (c) {
            case '\n':
                return "\\n";
            case '\r':
                return "\\r";
            case '\t':
                return "\\t";
            case '\b':
                return "\\b";
            case '\f':
                return "\\f";
            default:
                return String.format("\\u%04x", (int) c);
        }
    }

    /**
     * Repairs the single-quoted-string shape — the convention models copy
     * from Python dicts and JavaScript literals — by converting every single
     * quote to a double quote.
     *
     * <p>Deliberately restricted to inputs without any double quote: once a
     * double quote is present, a single quote may be a literal apostrophe
     * inside a string body, so the input is left unchanged.
     */
    static String replaceSingleQuotes(String json) {
        // Any double quote anywhere returns the input unchanged. Example: {'a':1} becomes {"a":1},
        // but {'a':"b"} is left as it is.
        if (json.contains("\"")) {
            return json; // mixed-quote delimiters: intent is ambiguous, leave as-is
        }
        // Every single quote is converted, including ones inside values.
        return json.replace('\'', '"');
    }

    /**
     * Scans JSON for its bracket stack and trailing string state.
     *
     * <p>The bracket stack doubles as a truncation signal: an unterminated
     * string or any bracket left open at end of input is the classic telltale
     * that generation stopped mid-structure.
     */
    private static StructureScan scanStructure(String json) {
        // Same string tracking as the other scanners, so brackets inside string values are never
        // pushed or popped.
        boolean inString = false;
        boolean escaped = false;
        List<Character> openStack = new ArrayList<>();

        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);

            if (inString) {
                if (escaped) {
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '"') {
                    inString = false;
                }
                continue;
            }

            if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                openStack.add(c);
            } else if ((c == '}' || c == ']') && !openStack.isEmpty()) {
                // A closer pops the top entry without checking that it matches, and a closer with
                // an empty stack is ignored, so [} leaves the stack empty.
                openStack.remove(openStack.size() - 1);
            }
        }
        // Example: {"a":[1,"x leaves the stack as { then [ with endsInsideString true.
        return new StructureScan(openStack, inString);
    }

    /**
     * Returns true when the JSON does not end with a closing brace or
     * bracket and ends inside a string or with brackets still open.
     * Decides whether partial recovery runs before the LLM layer.
     */
    static boolean looksTruncated(String json) {
        // Trailing whitespace is ignored only for the closer check; the scan below runs on the
        // full input.
        String trimmed = json.stripTrailing();
        // Heuristic: tail does not look like a closing brace/bracket and
        // the input ends inside a string or with open brackets.
        if (trimmed.endsWith("}") || trimmed.endsWith("]")) {
            // Ending on a closer counts as not truncated even with brackets still open; [{"a":1}
            // returns false here.
            return false;
        }
        StructureScan scan = scanStructure(json);
        // Example: [{"a":1},{"b": does not end with a closer and leaves [ and { open, so it
        // returns true.
        return scan.endsInsideString() || !scan.openStack().isEmpty();
    }

    /**
     * Scans JSON for bracket/string structure and closes anything still
     * open at end of input. Handles strings and escapes so quoted
     * brackets aren't counted.
     */
    static String closeUnterminatedStructures(String json, JsonType expectedType) {
        // With nothing open the input is returned unchanged, even if it ends inside a string,
        // because only the stack decides.
        StructureScan scan = scanStructure(json);
        if (scan.openStack().isEmpty()) {
            return json;
        }

        StringBuilder repaired = new StringBuilder(json);
        if (scan.endsInsideString()) {
            // The closing quote goes first so the dangling-comma check below sees the real end of
            // the text.
            repaired.append('"');
        }
        // A dangling comma or colon immediately before the close is a
        // syntactic leftover of truncation and is dropped.
        String current = repaired.toString().stripTrailing();
        // Only one trailing comma or colon is removed. Example: [{"a":1}, becomes [{"a":1} and
        // then [{"a":1}].
        if (current.endsWith(",") || current.endsWith(":")) {
            current = current.substring(0, current.length() - 1);
        }
        repaired = new StringBuilder(current);
        // Close in reverse order — innermost first.
        List<Character> openStack = scan.openStack();
        // Walks the stack from its end so the innermost structure closes first. Example: {"a":[1,2
        // gets ] and then }, giving {"a":[1,2]}.
        for (int i = openStack.size() - 1; i >= 0; i--) {
            repaired.append(openStack.get(i) == '{' ? '}' : ']');
        }
        return repaired.toString();
    }

    // ------------------------------------------------------------------
    // LLM-assisted repair (paid, enabled by default)
    // ------------------------------------------------------------------

    /**
     * Asks the LLM to re-emit the malformed JSON as clean JSON. The
     * re-emission is capped by the repair output-token budget and bounded by
     * a timeout, because input can be large and the call is non-streaming.
     */
    private Optional<String> repairWithLlm(LlmCallAttribution attribution, String malformedJson,
            JsonType expectedType) {
        try {
            // The 30,000-character limit skips the call before any tokens are spent;
            // validateAndRepair then falls back to partial recovery or UNRECOVERABLE.
            if (malformedJson.length() > MAX_LLM_REPAIR_INPUT_CHARS) {
                log.warn("Skipping LLM repair: input too large to re-emit within the repair token cap "
                        + "(inputLength={}, maxChars={})", malformedJson.length(), MAX_LLM_REPAIR_INPUT_CHARS);
                return Optional.empty();
            }
            log.info("Attempting LLM-based JSON repair (inputLength={})", malformedJson.length());

            // The hint names the expected top-level shape; the malformed text follows verbatim
            // after a blank line.
            String typeHint = expectedType == JsonType.ARRAY ? "array" : "object";
            String userMessage = """
                    Fix this malformed JSON so it parses as a valid JSON %s. \
                    Return the same data as valid JSON:

                    %s""".formatted(typeHint, malformedJson);

            // Half the input length, clamped to 1024..10000: 1,000 characters give 1024, 5,000
            // give 2,500, and 30,000 give 10,000.
            int maxTokens = Math.max(MIN_REPAIR_TOKENS, Math.min(malformedJson.length() / 2, MAX_REPAIR_TOKENS));

            // Plain prompt without JSON Schema enforcement so the LLM can
            // return arbitrary repaired JSON.
            Optional<String> rawResponse = callLlmSimple(attribution, userMessage, maxTokens);
            // Empty covers a full queue, a timeout, a failure and a blank reply alike; none of
            // them is retried.
            if (rawResponse.isEmpty()) {
                log.warn("LLM repair returned no response");
                return Optional.empty();
            }

            // Strip markdown code block wrapper if present
            String response = stripMarkdownCodeBlock(rawResponse.get());

            // Extract the JSON from the LLM response to handle any remaining noise
            String extracted = extractJson(response, expectedType == JsonType.ARRAY ? '[' : '{',
                    expectedType == JsonType.ARRAY ? ']' : '}');

            // When the reply has no opener of the expected kind, extractJson returns it whole and
            // that text is validated as it is; the top-level type is not checked again.
            if (isValidJson(extracted)) {
                log.info("LLM-based repair succeeded (outputLength={})", extracted.length());
                return Optional.of(extracted);
            }

            log.warn("LLM repair response was still invalid JSON - {}", extracted);
            return Optional.empty();
        } catch (Exception e) {
            // Any exception while building the prompt or handling the reply ends this layer with
            // empty rather than propagating.
            log.warn("LLM-based JSON repair failed: {}", e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Makes a simple non-streaming LLM call with no JSON Schema enforcement.
     * Runs on {@code jsonRepairExecutor} with an explicit timeout; returns
     * empty when the queue is full, the call times out or fails, or the
     * response is blank.
     */
    private Optional<String> callLlmSimple(LlmCallAttribution attribution, String userMessage, int maxTokens) {
        // A zero or negative setting falls back to 120 seconds, so setLlmRepairTimeoutSeconds(0)
        // still waits 120 seconds.
        int timeoutSeconds = llmRepairTimeoutSeconds > 0
                ? llmRepairTimeoutSeconds : DEFAULT_LLM_REPAIR_TIMEOUT_SECONDS;

        // The whole chain inside the lambda, including repairChatClientFor and routedFeature, runs
        // on the executor thread; both propagating wrappers are applied here on the calling thread
        // before submission. An exception from that chain reaches get wrapped and ends in the last
        // catch as empty.
        Callable<String> repair = LlmCallScopes.propagating(LlmProviderPins.propagating(() -> chatClientFactory
                .repairChatClientFor(attribution)
                .prompt()
                .system(LLM_REPAIR_SYSTEM_PROMPT)
                .user(userMessage)
                // Temperature 0: deterministic fixing, not creative generation.
                .options(chatClientFactory.chatOptions(routedFeature(attribution), 0.0, maxTokens))
                .call()
                .content()));

        Future<String> llmCall;
        try {
            // A submission the executor refuses becomes empty, so the repair chain carries on
            // without waiting.
            llmCall = jsonRepairExecutor.submit(repair);
        } catch (RejectedExecutionException e) {
            log.warn("LLM repair skipped: this instance's repair queue is full");
            return Optional.empty();
        }

        try {
            // Blocks the caller for at most timeoutSeconds.
            String result = llmCall.get(timeoutSeconds, TimeUnit.SECONDS);
            // A null or whitespace-only reply is treated like no reply; a non-blank one is
            // returned trimmed.
            if (result == null || result.trim().isEmpty()) {
                return Optional.empty();
            }
            return Optional.of(result.trim());
        } catch (TimeoutException e) {
            // Best effort only: the underlying HTTP call may still run to
            // completion.
            llmCall.cancel(true);
            // cancel(true) interrupts the worker thread if the call is still running; the scope
            // looked up here is the calling thread's current one, if any, and it is cancelled as
            // well.
            LlmCallScope scope = LlmCallScopes.currentOrNull();
            if (scope != null) {
                scope.cancel();
            }
            log.warn("LLM repair call abandoned after {}s timeout", timeoutSeconds);
            return Optional.empty();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up can still see that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
            log.warn("LLM repair call interrupted");
            return Optional.empty();
        } catch (Exception e) {
            log.warn("LLM repair call failed: {}", e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Maps the caller's feature onto the feature the repair call runs under.
     * Only Technical Alignment and Proposal Outline are supported.
     */
    private static LlmFeature routedFeature(LlmCallAttribution attribution) {
        // Any other feature throws; because this runs inside the submitted callable, the error
        // ends the LLM layer with empty rather than reaching the caller.
        return switch (attribution.feature()) {
            case TECHNICAL_ALIGNMENT -> LlmFeature.TECHNICAL_ALIGNMENT;
            case PROPOSAL_OUTLINE -> LlmFeature.PROPOSAL_OUTLINE;
            default -> throw new IllegalArgumentException(
                    "JSON repair runs only for Technical Alignment and Proposal Outline, not "
                            + attribution.feature().getKey());
        };
    }

    /**
     * Overrides the configured LLM repair timeout
     * ({@code json.repair.llm.timeout-seconds}).
     */
    void setLlmRepairTimeoutSeconds(int seconds) {
        // Takes effect on the next call; values of zero or less fall back to the default inside
        // callLlmSimple.
        this.llmRepairTimeoutSeconds = seconds;
    }

    // ------------------------------------------------------------------
    // Partial recovery
    //
    // Salvage the complete elements that parse cleanly. This is not retried
    // generation: it keeps content already received, dropping only the
    // damaged or incomplete fragments.
    // ------------------------------------------------------------------

    /**
     * Scans a (possibly malformed) JSON document and returns a syntactically
     * valid document containing only the complete elements found. Returns
     * empty when no element survives.
     */
    private Optional<PartialRecovery> recoverPartial(String json, JsonType expectedType) {
        try {
            // Dispatches on expectedType only: ARRAY salvages objects after the first [, OBJECT
            // salvages pairs after the first {.
            if (expectedType == JsonType.ARRAY) {
                return recoverPartialArray(json);
            }
            return recoverPartialObject(json);
        } catch (Exception e) {
            log.warn("Partial JSON recovery threw unexpected exception: {}", e.getMessage());
            return Optional.empty();
        }
    }

    private Optional<PartialRecovery> recoverPartialArray(String json) throws JsonProcessingException {
        // Everything before the first [ is ignored; without one there is nothing to salvage.
        int startIndex = json.indexOf('[');
        if (startIndex < 0) {
            return Optional.empty();
        }

        // Walk the array, capturing each top-level {object} token boundary
        // while tracking string-escape state so a brace inside a string
        // value does not confuse the scan.
        List<String> candidates = new ArrayList<>();
        // depth counts only braces, so square brackets inside elements do not affect it, and only
        // objects at brace depth zero become candidates; scalars and nested arrays placed directly
        // in the array are skipped.
        int depth = 0;
        boolean inString = false;
        boolean escaped = false;
        int objectStart = -1;

        // The scan runs to the end of the input rather than stopping at the array's closing
        // bracket, so a balanced brace group after it also becomes a candidate.
        for (int i = startIndex + 1; i < json.length(); i++) {
            char c = json.charAt(i);

            if (inString) {
                if (escaped) {
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '"') {
                    inString = false;
                }
                continue;
            }

            if (c == '"') {
                inString = true;
            } else if (c == '{') {
                if (depth == 0) {
                    objectStart = i;
                }
                depth++;
            } else if (c == '}') {
                // A closing brace at depth zero is ignored rather than driving depth negative.
                if (depth > 0) {
                    depth--;
                    if (depth == 0 && objectStart >= 0) {
                        // Example: in [{"a":1},{"b":{"c":2}},{"d": the first two objects close at
                        // depth zero and become candidates; the last never closes, so it is
                        // neither kept nor counted as dropped.
                        String candidate = json.substring(objectStart, i + 1);
                        candidates.add(candidate);
                        objectStart = -1;
                    }
                }
            }
        }

        // Keep only the candidates that parse as standalone objects. The
        // leniency matters here too: a trailing-comma or unquoted-key
        // shape in any single element should not cost us the element.
        ArrayNode recovered = objectMapper.createArrayNode();
        int dropped = 0;
        for (String candidate : candidates) {
            // Strict parse first, lenient second, so an element with a trailing comma or single
            // quotes still survives.
            JsonNode element = parseElement(candidate);
            // A null from parseElement or a non-object value counts as one dropped element.
            if (element != null && element.isObject()) {
                recovered.add(element);
            } else {
                dropped++;
            }
        }

        // No surviving object means empty, letting validateAndRepair try its next layer or report
        // UNRECOVERABLE.
        if (recovered.isEmpty()) {
            return Optional.empty();
        }
        log.info("Partial array recovery: recovered {} complete objects (dropped {})",
                recovered.size(), dropped);
        // recovered.size() is the element count reported in the details string.
        return Optional.of(new PartialRecovery(objectMapper.writeValueAsString(recovered), recovered.size(),
                dropped));
    }

    /**
     * Partial recovery against a top-level JSON object. Best-effort: keeps
     * the key-value pairs that are themselves complete and rebuilds them as
     * a valid object, skipping malformed pairs up to the next top-level
     * comma and salvaging what it can from a truncated final pair. Returns
     * empty when no pair survives.
     */
    private Optional<PartialRecovery> recoverPartialObject(String json) throws JsonProcessingException {
        // Text before the first { is ignored.
        int startIndex = json.indexOf('{');
        if (startIndex < 0) {
            return Optional.empty();
        }

        ObjectNode recovered = objectMapper.createObjectNode();
        int dropped = 0;

        // Scan key-value pairs one at a time. End of a pair is end of its
        // value; a pair is complete when its value ends before end of input.
        int i = startIndex + 1;
        int length = json.length();

        // Each pass consumes one complete pair, skips one malformed pair up to the next top-level
        // comma, or stops at } or at the truncated tail.
        while (i < length) {
            i = skipWhitespace(json, i);
            if (i >= length) {
                break;
            }
            char c = json.charAt(i);
            // Stops at the first } met between pairs; anything after it is ignored.
            if (c == '}') {
                break; // clean close
            }
            // Commas between pairs are consumed here, so findCompletePairEnd always starts at what
            // should be a key.
            if (c == ',') {
                i++;
                continue;
            }

            // Empty when the key is not a quoted string, the colon is missing, or the value never
            // ends before end of input.
            Optional<Integer> pairEnd = findCompletePairEnd(json, i);
            if (pairEnd.isEmpty()) {
                // Malformed pair: skip to the next top-level comma. With none
                // left it is the truncated tail; try to salvage its value.
                int resumeAt = findNextTopLevelComma(json, i);
                // No later comma at this level means this is the last pair; a salvaged tail is not
                // counted as dropped, a failed one counts once.
                if (resumeAt < 0) {
                    dropped += recoverTruncatedTailPair(json, i, recovered) ? 0 : 1;
                    break;
                }
                // Resumes just after the comma, so one bad pair costs only itself.
                dropped++;
                i = resumeAt + 1;
                continue;
            }

            // Re-parse just this key:value pair wrapped as a single-element
            // object so Jackson validates the structure before merging.
            int terminator = pairEnd.get();
            // Example: for {"a":1,"b":[2,3],"c":"x the pairs are wrapped as {"a":1} and
            // {"b":[2,3]} and kept; c never closes its string, has no later comma and a scalar
            // value, so the result is {"a":1,"b":[2,3]} with one dropped.
            String pairSource = "{" + json.substring(i, terminator) + "}";
            JsonNode pairObject = parseElement(pairSource);
            if (pairObject != null && pairObject.isObject()) {
                // setAll merges by key, so a repeated key overwrites the earlier value and the
                // recovered count is the number of distinct keys.
                recovered.setAll((ObjectNode) pairObject);
            } else {
                dropped++;
            }
            // Resumes right after the value; if the next character is neither a comma nor }, the
            // next pass treats it as a malformed pair.
            i = terminator;
        }

        if (recovered.isEmpty()) {
            return Optional.empty();
        }
        log.info("Partial object recovery: recovered {} complete key-value pairs (dropped {})",
                recovered.size(), dropped);
        return Optional.of(new PartialRecovery(objectMapper.writeValueAsString(recovered), recovered.size(),
                dropped));
    }

    /**
     * Returns the index of the next comma at the current nesting level, or
     * -1 when the enclosing structure closes first or input ends.
     */
    private int findNextTopLevelComma(String json, int from) {
        // depth is relative to from, so brackets opened inside the skipped pair must close before
        // a comma counts.
        int depth = 0;
        boolean inString = false;
        for (int i = from; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                // A backslash inside a string skips the next character, the same effect as the
                // escaped flag in the other scanners.
                if (c == '\\') {
                    i++; // skip the escaped character
                } else if (c == '"') {
                    inString = false;
                }
                continue;
            }
            if (c == '"') {
                inString = true;
            } else if (c == '[' || c == '{') {
                depth++;
            } else if (c == ']' || c == '}') {
                // A closer at relative depth zero means the enclosing structure ends before any
                // comma, so the caller treats the current pair as the tail.
                if (depth == 0) {
                    return -1;
                }
                depth--;
            } else if (c == ',' && depth == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Tail salvage for truncated objects — the counterpart of
     * {@link #findCompletePairEnd} rejecting the tail pair. When the tail
     * value starts with {@code [} or {@code {}, partial recovery rebuilds it
     * from its complete elements.
     *
     * <p>Failures are quiet. On success the salvaged node is set under the
     * original key and {@code true} is returned.
     */
    private boolean recoverTruncatedTailPair(String json, int keyStart, ObjectNode recovered) {
        // The key runs from keyStart to its closing quote; a key that is itself cut off leaves
        // nothing to salvage.
        int keyEnd = findEndOfString(json, keyStart);
        if (keyEnd < 0) {
            return false;
        }
        int valueStart = skipWhitespace(json, keyEnd + 1);
        if (valueStart >= json.length() || json.charAt(valueStart) != ':') {
            return false;
        }
        valueStart = skipWhitespace(json, valueStart + 1);
        if (valueStart >= json.length()) {
            return false;
        }
        char valueOpener = json.charAt(valueStart);
        // Only an array or object tail can hold complete inner elements; a cut-off string, number
        // or literal is dropped.
        if (valueOpener != '[' && valueOpener != '{') {
            return false; // scalar tail value — nothing inside to salvage
        }

        // Everything from the opener to end of input goes to a nested recovery, which can salvage
        // its own tail, so nesting is handled recursively. Example: {"items":[{"a":1},{"b": keeps
        // items as [{"a":1}].
        String truncatedValue = json.substring(valueStart);
        Optional<PartialRecovery> value =
                valueOpener == '[' ? recoverPartialArrayQuietly(truncatedValue)
                        : recoverPartialObjectQuietly(truncatedValue);
        if (value.isEmpty()) {
            return false;
        }

        // The salvaged JSON text is parsed back into a node so it can be attached under the
        // original key.
        JsonNode valueNode = parseElement(value.get().json());
        if (valueNode == null) {
            return false;
        }
        // The key is copied verbatim from between its quotes, so escape sequences inside it are
        // not decoded.
        String key = json.substring(keyStart + 1, keyEnd);
        recovered.set(key, valueNode);
        log.info("Partial object recovery: salvaged {} element(s) from the truncated '{}' value",
                value.get().recovered(), key);
        return true;
    }

    /**
     * The nested recoveries declare JsonProcessingException; here any exception just means nothing
     * was salvaged.
     */
    private Optional<PartialRecovery> recoverPartialArrayQuietly(String json) {
        try {
            return recoverPartialArray(json);
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    private Optional<PartialRecovery> recoverPartialObjectQuietly(String json) {
        try {
            return recoverPartialObject(json);
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Parses one element candidate with the strict mapper first, falling
     * back to the lenient mapper so leniencies like trailing commas or
     * single-quoted strings do not cost us the element we otherwise have
     * intact.
     */
    private JsonNode parseElement(String candidate) {
        // Returns null instead of throwing, and callers count a null as one dropped element.
        try {
            return objectMapper.readTree(candidate);
        } catch (Exception strictFailure) {
            try {
                return LENIENT_MAPPER.readTree(candidate);
            } catch (Exception lenientFailure) {
                return null;
            }
        }
    }

    /**
     * Returns the exclusive end of a complete key:value pair that starts at a quoted key, or empty
     * when any part is missing or runs to end of input. Example: for "a" : 12, it returns the
     * index of the comma.
     */
    private Optional<Integer> findCompletePairEnd(String json, int start) {
        int i = start;
        int length = json.length();

        // Key must be a quoted string followed by ':'.
        if (i >= length || json.charAt(i) != '"') {
            return Optional.empty();
        }
        i = findEndOfString(json, i);
        if (i < 0) {
            return Optional.empty();
        }
        i++; // past closing quote
        i = skipWhitespace(json, i);
        if (i >= length || json.charAt(i) != ':') {
            return Optional.empty();
        }

        i++; // past ':'
        i = skipWhitespace(json, i);
        if (i >= length) {
            return Optional.empty();
        }

        // For strings and brackets the end is one past the closing character; for primitives it is
        // the first delimiter.
        int valueEnd = findEndOfValue(json, i);
        if (valueEnd < 0) {
            return Optional.empty();
        }
        return Optional.of(valueEnd);
    }

    /**
     * Returns the index of the closing quote, skipping each character that follows a backslash, or
     * -1 when start is not a quote or the string never closes.
     */
    private int findEndOfString(String json, int start) {
        if (start >= json.length() || json.charAt(start) != '"') {
            return -1;
        }
        boolean escaped = false;
        for (int i = start + 1; i < json.length(); i++) {
            char c = json.charAt(i);
            if (escaped) {
                escaped = false;
                continue;
            }
            if (c == '\\') {
                escaped = true;
                continue;
            }
            if (c == '"') {
                return i;
            }
        }
        return -1;
    }

    private int findEndOfValue(String json, int start) {
        if (start >= json.length()) {
            return -1;
        }
        char c = json.charAt(start);

        // One past the closing quote, or -1 for an unterminated string.
        if (c == '"') {
            int end = findEndOfString(json, start);
            return end >= 0 ? end + 1 : -1;
        }
        if (c == '{' || c == '[') {
            char matchingClose = c == '{' ? '}' : ']';
            // Only this bracket kind is counted; the other kind is ignored and strings are
            // skipped.
            return findMatchingClose(json, start, c, matchingClose);
        }
        // Primitive (number, boolean, or bareword). Ends at the next comma,
        // closing bracket/brace or whitespace; -1 at end of input.
        return findEndOfPrimitive(json, start);
    }

    /**
     * The character at start is counted as the first opener, so the result is one past its
     * matching close, or -1 if it never closes. Example: [1,[2]] from index 0 returns 7.
     */
    private int findMatchingClose(String json, int start, char open, char close) {
        int depth = 0;
        boolean inString = false;
        boolean escaped = false;
        for (int i = start; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                if (escaped) {
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '"') {
                    inString = false;
                }
                continue;
            }
            if (c == '"') {
                inString = true;
            } else if (c == open) {
                depth++;
            } else if (c == close) {
                depth--;
                if (depth == 0) {
                    return i + 1; // exclusive end
                }
            }
        }
        return -1;
    }

    private int findEndOfPrimitive(String json, int start) {
        for (int i = start; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == ',' || c == '}' || c == ']' || Character.isWhitespace(c)) {
                return i;
            }
        }
        // Reaching end of input returns -1, so a number or literal that is the last thing in the
        // input is treated as incomplete; {"a":1 yields no complete pair.
        return -1;
    }

    private int skipWhitespace(String json, int start) {
        int i = start;
        // Returns the length when only whitespace remains, which callers check before reading a
        // character.
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) {
            i++;
        }
        return i;
    }

    // ------------------------------------------------------------------
    // Utilities
    // ------------------------------------------------------------------

    private boolean isValidJson(String json) {
        // Null, empty and whitespace-only input are invalid without a parse.
        if (json == null || json.trim().isEmpty()) {
            return false;
        }
        try {
            // Uses the strict mapper and accepts any JSON value, so this checks syntax, not the
            // expected top-level type.
            objectMapper.readTree(json);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Removes markdown code-block fencing from a response.
     */
    public static String stripMarkdownCodeBlock(String response) {
        // Null or empty input is returned unchanged.
        if (response == null || response.isEmpty()) {
            return response;
        }
        String cleaned = response.trim();
        // Only a fence at the very start or end is removed; the json-tagged form is tried before
        // the bare one so its tag is not left behind. Example: a fenced [1] block with the json
        // tag becomes [1].
        cleaned = cleaned.replaceFirst("^```json\\s*", "");
        cleaned = cleaned.replaceFirst("^```\\s*", "");
        cleaned = cleaned.replaceFirst("```\\s*$", "");
        return cleaned.trim();
    }

    /**
     * Extracts a balanced JSON structure from a response that may contain
     * surrounding noise (preamble/postamble text).
     */
    static String extractJson(String response, char openChar, char closeChar) {
        // Without an opener of the wanted kind the response is returned unchanged, and callers
        // validate it as it is.
        int startIndex = response.indexOf(openChar);
        if (startIndex < 0) {
            return response;
        }

        // Only openChar and closeChar change depth; the other bracket kind and brackets inside
        // strings are ignored.
        int depth = 0;
        boolean inString = false;
        boolean escaped = false;

        for (int i = startIndex; i < response.length(); i++) {
            char c = response.charAt(i);

            if (inString) {
                if (escaped) {
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '"') {
                    inString = false;
                }
                continue;
            }

            if (c == '"') {
                inString = true;
            } else if (c == openChar) {
                depth++;
            } else if (c == closeChar) {
                depth--;
                if (depth == 0) {
                    // Returns the first balanced structure and drops the text after it. Example:
                    // ok [1,[2]] bye gives [1,[2]].
                    return response.substring(startIndex, i + 1);
                }
            }
        }

        // Unbalanced — return from opening brace/bracket
        return response.substring(startIndex);
    }

    /**
     * Result of a repair attempt — pairs the (possibly repaired) JSON
     * with an outcome enum and human-readable details.
     */
    @Data
    public static class RepairResult {
        private final String json;
        private final JsonRepairOutcome outcome;
        /**
         * Free text used in the metric log and in the exception message.
         */
        private final String details;
    }

    /**
     * Bookkeeping for partial recovery: the repaired JSON string, how many
     * elements survived, and how many were dropped.
     */
    private record PartialRecovery(String json, int recovered, int dropped) {
    }

    /**
     * Bracket/string scan of a JSON input fragment, shared by
     * {@link #looksTruncated} and {@link #closeUnterminatedStructures}.
     * {@code openStack} holds every unclosed structural character in
     * encounter order; {@code endsInsideString} records a string literal
     * still open at the end of input.
     */
    private record StructureScan(List<Character> openStack, boolean endsInsideString) {
    }

}
