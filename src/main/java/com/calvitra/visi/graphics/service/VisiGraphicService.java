/*
 * Runs one drawing turn. It checks the request, may search attached documents for excerpts, and
 * asks a chat model for a JSON decision. The result is a plain message, a clarification round, a
 * generated diagram, or an illustration whose picture comes from an image model. Every stage
 * shares one Turn record built by startTurn, which pins the chat client, provider settings, caller
 * and observer, so all calls in a turn use the same route. Model calls go through call, which
 * streams, joins and blocks with the observer's remaining time as the timeout, and JSON stages are
 * wrapped so one invalid reply is asked again with the problem attached. The steps always run in
 * this order: validate, search, startTurn, decide, confirmKind, actOn.
 */
package com.calvitra.visi.graphics.service;

import com.calvitra.collection.domain.RequestContext;
import com.calvitra.collection.exception.CollectionNotFoundException;
import com.calvitra.collection.exception.CollectionRefreshFailedException;
import com.calvitra.imagegeneration.GeneratedImage;
import com.calvitra.imagegeneration.ImageCallDefaults;
import com.calvitra.imagegeneration.ImageGenerator;
import com.calvitra.imagegeneration.ImageRequest;
import com.calvitra.imagegeneration.exception.ImageGenerationException;
import com.calvitra.imagegeneration.exception.ImageRefusedException;
import com.calvitra.imagegeneration.service.ImageGeneratorResolver;
import com.calvitra.imagegeneration.service.ResolvedImageGenerator;
import com.calvitra.imagegeneration.usage.ImageUsageMeter;
import com.calvitra.llmconfig.model.LlmFeature;
import com.calvitra.llmconfig.service.CollectionsSettingsService;
import com.calvitra.llmconfig.service.LlmFeatureGate;
import com.calvitra.llmconfig.service.LlmFeatureProviderResolver;
import com.calvitra.llmusage.LlmCallAttribution;
import com.calvitra.llmusage.LlmCallInitiator;
import com.calvitra.rag.entity.RagDocumentChunk;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.service.ConfiguredLlmProviderResolver;
import com.calvitra.visi.dto.CitationSource;
import com.calvitra.visi.dto.ClarificationAnswer;
import com.calvitra.visi.dto.ClarificationBlock;
import com.calvitra.visi.dto.ClarificationQuestion;
import com.calvitra.visi.dto.QuestionType;
import com.calvitra.visi.exception.RagRetrievalException;
import com.calvitra.visi.graphics.dto.GraphicTurnRequest;
import com.calvitra.visi.graphics.dto.GraphicTurnResponse;
import com.calvitra.visi.graphics.exception.GraphicClarificationAnswersInvalidException;
import com.calvitra.visi.graphics.exception.GraphicCurrentDiagramInvalidException;
import com.calvitra.visi.graphics.exception.GraphicModelCallFailedException;
import com.calvitra.visi.graphics.exception.GraphicOutputInvalidException;
import com.calvitra.visi.graphics.exception.GraphicSourceTooLongException;
import com.calvitra.visi.graphics.exception.GraphicTurnStoppedException;
import com.calvitra.visi.graphics.model.GraphicDiagram;
import com.calvitra.visi.graphics.model.GraphicFamily;
import com.calvitra.visi.graphics.model.GraphicImage;
import com.calvitra.visi.graphics.model.GraphicKindNames;
import com.calvitra.visi.graphics.model.GraphicSource;
import com.calvitra.visi.graphics.model.GraphicStage;
import com.calvitra.visi.graphics.prompt.GraphicPromptCatalog;
import com.calvitra.visi.graphics.validation.GraphicDiagramValidator;
import com.calvitra.visi.service.ClarificationSupport;
import com.calvitra.visi.service.RetrievalSourceResolver;
import com.calvitra.visi.service.VisiLlmResponseHelper;
import com.calvitra.visi.service.VisiLlmUsage;
import com.calvitra.visi.service.VisiRagAgenticPipelineService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import reactor.core.Exceptions;

/**
 * The Visi drawing pipeline, server-side. A request becomes one JSON call that decides the action and family, then one call that
 * generates a diagram of the picked family. Attached documents can be searched to add excerpts to the source.
 *
 * <p>An illustration is described by one JSON call, then drawn as a picture through {@link ImageGeneratorResolver} and returned as an
 * image inside the same diagram object.
 *
 * <p>A turn can be bounded. A {@link GraphicTurnObserver} watches the stages and the clock, and a turn past its deadline stops here.
 *
 * <p>The diagram calls run on the {@code VISI_CHAT} route.
 *
 * @see GraphicPromptCatalog the prompts
 * @see GraphicDiagramValidator the acceptance rules
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class VisiGraphicService {
    /** Longest source sent to the model. */
    public static final int MAX_SOURCE_CHARS = 8_000;
    /** Most document excerpt text joined into one turn's source. */
    public static final int MAX_DOCUMENT_CHARS = 24_000;

    /**
     * Returned as an ordinary message rather than thrown when the search raises one of three
     * exceptions: collection not found, collection refresh failed, or retrieval failed.
     */
    public static final String DOCUMENT_SEARCH_FAILED_MESSAGE = "Visi couldn't search the attached documents. Try again.";
    /**
     * Built once at class load from MAX_SOURCE_CHARS, so changing the limit changes this wording
     * too; validate throws it inside GraphicSourceTooLongException.
     */
    public static final String SOURCE_LENGTH_PROBLEM = "Source text must be 1 to %d characters".formatted(MAX_SOURCE_CHARS);
    /**
     * Used in three places: before the search when nothing is selected and no documents are
     * searched, after the search when the combined source is still blank, and for a NO_SOURCE
     * decision.
     */
    public static final String NO_SOURCE_MESSAGE = "Select the section you want as a diagram, or paste its text, then try again.";
    /** Shown when a picture is asked for but no image model is available. */
    public static final String UNSUPPORTED_MESSAGE =
            "Pictures and illustrations need an AI image model, which isn't set up for Visi yet. I can turn this text into a diagram or chart instead.";
    /**
     * Thrown by validate when the validator reports any problem with the diagram the client sent
     * back for editing.
     */
    public static final String CURRENT_DIAGRAM_PROBLEM = "The current diagram is not valid.";
    /**
     * Thrown by validate when areValid fails, either on the count of answers or on the length of
     * one text.
     */
    public static final String CLARIFICATION_ANSWERS_PROBLEM = "Clarification answers are not valid.";
    /**
     * Compared against the list size, so null entries count toward this cap even though the length
     * check skips them.
     */
    public static final int MAX_CLARIFICATION_ANSWERS = 12;
    /**
     * Applies separately to each answer's question text and answer text; a null text always
     * passes.
     */
    public static final int MAX_CLARIFICATION_TEXT_CHARS = 500;

    /** Intro of a diagram's clarification round; the illustration side uses {@link #ILLUSTRATION_QUESTIONS_INTRO}. */
    static final String QUESTIONS_INTRO = "A few quick questions about the diagram:";
    /** Intro of an illustration's clarification round. */
    static final String ILLUSTRATION_QUESTIONS_INTRO = "A few quick questions about the illustration:";
    /**
     * Filled by ofFamily with the decided family; the resulting message is what the model sees on
     * its one retry.
     */
    static final String FAMILY_MISMATCH_PROBLEM = "The family must be %s.";
    /**
     * Thrown by readDescription when the reply does not parse, then fed back to the model through
     * withOneRetry.
     */
    static final String DESCRIPTION_PROBLEM =
            "The reply must be one JSON object with a title, description, style and aspect.";
    /**
     * Thrown by decide when isActionable fails, and sent back to the model with the second
     * attempt.
     */
    static final String DECISION_PROBLEM = "The reply must be one JSON object with a known action and family.";
    /**
     * Passed as the rejection text when reconsiderAnsweredChoice asks the decide call one more
     * time after an answered round.
     */
    static final String ANSWERED_CHOICE_PROBLEM =
            "The user already chose an option you offered. Choose NEW or UPDATE with a family.";

    /**
     * Counted toward MAX_DOCUMENT_CHARS between excerpts, but never before the first one.
     */
    private static final String EXCERPT_SEPARATOR = "\n\n";

    /** The fixed wording of the kind-of-graphic question. */
    private static final String KIND_QUESTION = "What kind of graphic would you like?";
    /** How many families besides the decided one the kind question offers. */
    private static final int OTHER_KIND_OPTIONS = 2;
    /** The order in which the other families are offered after the decided one. */
    private static final List<GraphicFamily> KIND_ORDER = List.of(GraphicFamily.FLOW, GraphicFamily.HIERARCHY, GraphicFamily.SEQUENCE,
            GraphicFamily.CHART, GraphicFamily.ILLUSTRATION, GraphicFamily.ZONES);
    /** Lower-case labels of every family, for spotting a model-written kind question. */
    private static final Set<String> KIND_LABELS = Arrays.stream(GraphicFamily.values())
            .map(family -> GraphicKindNames.labelOf(family).toLowerCase(Locale.ROOT))
            .collect(Collectors.toUnmodifiableSet());

    /** One low-temperature JSON call decides between a graphic, an illustration, asking, refusing, and "no source". */
    private static final double DECISION_TEMPERATURE = 0.1;
    /**
     * Caps the decision reply, which is parsed as a single JSON object.
     */
    private static final int DECISION_MAX_TOKENS = 600;
    /**
     * Also used for the illustration description call, which has its own token cap.
     */
    private static final double GENERATION_TEMPERATURE = 0.2;
    /**
     * Token cap for a full diagram reply in draw.
     */
    private static final int GENERATION_MAX_TOKENS = 4_000;

    /**
     * The stage names here appear only in the retry log line of withOneRetry.
     */
    private static final String DECISION_STAGE = "decision";
    private static final String GENERATION_STAGE = "generation";
    private static final String DESCRIPTION_STAGE = "illustration description";
    /**
     * Token cap for the description call; it runs with GENERATION_TEMPERATURE.
     */
    private static final int DESCRIPTION_MAX_TOKENS = 1_500;

    /**
     * Resolves the VISI_CHAT settings in three places: chatSettingsOrNull, documentExcerpts and
     * startTurn. Each resolves independently.
     */
    private final LlmFeatureProviderResolver llmFeatureProviderResolver;
    /**
     * Turns the turn's settings into per-call options with each stage's temperature and token cap.
     */
    private final ConfiguredLlmProviderResolver configuredLlmProviderResolver;
    /**
     * Builds the attributed chat client and parses the decision and description JSON replies.
     */
    private final VisiLlmResponseHelper llmResponseHelper;
    /**
     * Reads diagrams from generation replies and writes the current diagram into the update
     * prompt.
     */
    private final GraphicDiagramJson diagramJson;
    /**
     * Answers whether IMAGE_GENERATION is available. It is queried afresh each time and never
     * cached.
     */
    private final LlmFeatureGate llmFeatureGate;
    /**
     * Resolves an image model for each illustration with a call timeout. illustrate closes the
     * returned generator.
     */
    private final ImageGeneratorResolver imageGeneratorResolver;
    /**
     * Records usage after a successful picture and a failure for each failed image call.
     */
    private final ImageUsageMeter imageUsageMeter;

    /** Needed only when a turn searches documents. */
    @Lazy
    @Autowired
    private RetrievalSourceResolver retrievalSourceResolver;

    /** Retrieves the document excerpts for a turn that searches documents. */
    @Lazy
    @Autowired
    private VisiRagAgenticPipelineService ragPipelineService;

    /** Whether document sources are enabled on this deployment. */
    @Lazy
    @Autowired
    private CollectionsSettingsService collectionsSettingsService;

    /**
     * The Visi Chat provider settings the graphic calls run on, or {@code null} when none can be resolved.
     */
    public SystemAiSettingsResolvedDto chatSettingsOrNull() {
        // Any RuntimeException from the resolver is logged and becomes null, so callers must
        // handle a null result.
        try {
            return llmFeatureProviderResolver.resolve(LlmFeature.VISI_CHAT);
        } catch (RuntimeException unresolved) {
            log.warn("Could not resolve the Visi Chat provider to name a graphic chat: {}", unresolved.getMessage());
            return null;
        }
    }

    /**
     * Runs one Visi drawing turn without a citation sink.
     *
     * @param request the client request
     * @param initiator the resolved acting user and workspace
     * @param requestContext the caller's search scope (document visibility)
     * @return the turn's response
     * @throws GraphicSourceTooLongException when the source text is over the allowed length
     * @throws GraphicCurrentDiagramInvalidException when {@code currentDiagram} fails validation
     * @throws GraphicClarificationAnswersInvalidException when an answer is too long or there are too many
     * @throws GraphicOutputInvalidException when the model's output fails validation twice
     */
    public GraphicTurnResponse handle(GraphicTurnRequest request, LlmCallInitiator initiator, RequestContext requestContext) throws GraphicOutputInvalidException {
        // Delegates with a consumer that ignores the resolved sources.
        return handle(request, initiator, requestContext, searched -> {
        });
    }

    /**
     * Runs one Visi drawing turn, reporting the sources its document search resolved.
     */
    public GraphicTurnResponse handle(GraphicTurnRequest request, LlmCallInitiator initiator, RequestContext requestContext,
            Consumer<Map<String, CitationSource>> onSourcesSearched) throws GraphicOutputInvalidException {
        // Delegates with GraphicTurnObserver.none() as the observer.
        return handle(request, initiator, requestContext, onSourcesSearched, GraphicTurnObserver.none());
    }

    /**
     * Runs one Visi drawing turn, reporting its stages and honouring the observer's deadline.
     *
     * @param observer watches the stages; it can stop the turn
     * @throws GraphicTurnStoppedException when the turn runs past its deadline
     */
    public GraphicTurnResponse handle(GraphicTurnRequest request, LlmCallInitiator initiator, RequestContext requestContext,
            Consumer<Map<String, CitationSource>> onSourcesSearched, GraphicTurnObserver observer)
            throws GraphicOutputInvalidException {
        // Holds only the prompt and selection, without document text. It is used for the early
        // blank check, for the length validation and as the retrieval query.
        var requested = new GraphicSource(request.prompt(), request.editorSelection());
        // Searching documents is a source too, so a turn with nothing selected still has work when it attaches some.
        var searchesDocuments = request.hasAttachedSources() && collectionsSettingsService.isCollectionsOn();
        // With a blank prompt and selection and nothing searchable, this returns before
        // validation, search or any model call.
        if (requested.isBlank() && !searchesDocuments) {
            return GraphicTurnResponse.message(NO_SOURCE_MESSAGE);
        }
        // Runs before any search or model call, so a bad request fails fast; the length check sees
        // only the prompt and selection, never the document text added later.
        validate(requested, request);

        // Document text is searched before the decide and generate calls.
        final String documents;
        // Only the three caught search exceptions become a message; anything else propagates out
        // of handle.
        try {
            // Without a search the document part is an empty string rather than null.
            documents = searchesDocuments
                    ? documentExcerpts(request, requested, initiator, requestContext, onSourcesSearched, observer)
                    : "";
        } catch (CollectionNotFoundException | CollectionRefreshFailedException | RagRetrievalException failed) {
            log.warn("Graphic document search failed: {}", failed.getMessage());
            return GraphicTurnResponse.message(DOCUMENT_SEARCH_FAILED_MESSAGE);
        }
        // Rebuilt with the documents included; every later prompt sees this source.
        var source = new GraphicSource(request.prompt(), request.editorSelection(), documents);
        // Catches a document-only turn whose search yielded nothing: an empty query, no resolved
        // ids, or no chunks.
        if (source.isBlank()) {
            return GraphicTurnResponse.message(NO_SOURCE_MESSAGE);
        }

        // From here on every stage reads this one Turn, so the provider and observer cannot change
        // mid-turn.
        var turn = startTurn(source, request, initiator, observer);
        // decide runs at most twice; a second invalid reply escapes handle as
        // GraphicOutputInvalidException.
        var decided = withOneRetry(DECISION_STAGE, rejection -> decide(turn, rejection));
        // confirmKind may turn a NEW or ILLUSTRATE decision into an ASK carrying the fixed kind
        // question before actOn routes it.
        return actOn(turn, confirmKind(decided, turn));
    }

    /** Rejects a request no later stage could accept. */
    public void validate(GraphicTurnRequest request) {
        // Applies the same rules as handle, to the prompt and selection only, so a caller can
        // reject a request before starting a turn.
        validate(new GraphicSource(request.prompt(), request.editorSelection()), request);
    }

    /**
     * The most relevant document excerpts, joined within {@link #MAX_DOCUMENT_CHARS}, or an empty string when nothing usable came
     * back.
     */
    private String documentExcerpts(GraphicTurnRequest request, GraphicSource requested, LlmCallInitiator initiator,
            RequestContext requestContext, Consumer<Map<String, CitationSource>> onSourcesSearched,
            GraphicTurnObserver observer) {
        // Retrieval is steered by what the user asked for, falling back to the source text.
        var query = editRequest(requested);
        // A blank query skips the search entirely, so onSourcesSearched is never called and no
        // retrieval happens.
        if (query.isBlank()) {
            return "";
        }
        // Try-with-resources closes the search stage even when resolution or retrieval throws.
        try (GraphicTurnObserver.Stage ignored = observer.stage(GraphicStage.SEARCHING_DOCUMENTS)) {
            var resolved = retrievalSourceResolver.resolve(request.documentIds(), request.collectionIds(), requestContext,
                    initiator.workspaceId(), new SearchProgressSession(observer.session()));
            // The sources are reported before the id check, so the callback fires even when
            // nothing resolved to an id.
            onSourcesSearched.accept(resolved.sourcesByHash());
            // With no ids there is nothing to retrieve from, so the turn continues with no
            // document text.
            if (resolved.allIds().isEmpty()) {
                return "";
            }
            // Resolved separately from startTurn, so a resolver failure here is not caught as a
            // search failure and propagates.
            var settings = llmFeatureProviderResolver.resolve(LlmFeature.VISI_CHAT);
            // A no-op status emitter; the observer tells the pipeline when the turn has stopped.
            var retrieved = ragPipelineService.retrieveContext(query, "", resolved.allIds(), List.of(), initiator.workspaceId(),
                    settings, status -> {
                    }, observer::stopped, initiator);
            // Keeps the pipeline's chunk order and truncates the excerpts at the character budget.
            return joinWithinLimit(retrieved.chunks());
        }
    }

    /** Stops once the next excerpt would pass {@link #MAX_DOCUMENT_CHARS}. */
    private static String joinWithinLimit(List<RagDocumentChunk> chunks) {
        // Starts empty; emptiness decides whether the next excerpt needs a separator.
        var excerpts = new StringBuilder();
        for (var chunk : chunks) {
            // A null chunk text counts as an empty string.
            var text = StringUtils.defaultString(chunk.getText());
            // For example, with chunks of 15,000 and 9,000 characters, the second adds 2 + 9,000 =
            // 9,002, the total 24,002 exceeds 24,000, and only the first is kept.
            var added = excerpts.isEmpty() ? text.length() : EXCERPT_SEPARATOR.length() + text.length();
            // The loop stops at the first excerpt that overflows, even if a later, shorter one
            // would still fit.
            if (excerpts.length() + added > MAX_DOCUMENT_CHARS) {
                break;
            }
            // An empty chunk after a non-empty one still adds a separator; before any text it adds
            // nothing.
            excerpts.append(excerpts.isEmpty() ? "" : EXCERPT_SEPARATOR).append(text);
        }
        return excerpts.toString();
    }

    /** Rejects a source, a current diagram, or clarification answers no later stage could accept. */
    private static void validate(GraphicSource source, GraphicTurnRequest request) {
        // Checks only the upper bound; blankness is judged in handle, not here.
        if (source.length() > MAX_SOURCE_CHARS) {
            throw new GraphicSourceTooLongException(SOURCE_LENGTH_PROBLEM);
        }
        // A current diagram that fails validation cannot be edited.
        if (request.currentDiagram() != null && GraphicDiagramValidator.problem(request.currentDiagram()).isPresent()) {
            throw new GraphicCurrentDiagramInvalidException(CURRENT_DIAGRAM_PROBLEM);
        }
        // Runs last, so a too-long source or a bad diagram is reported ahead of bad answers.
        if (!areValid(request.clarificationAnswers())) {
            throw new GraphicClarificationAnswersInvalidException(CLARIFICATION_ANSWERS_PROBLEM);
        }
    }

    private static boolean areValid(List<ClarificationAnswer> answers) {
        // A null list is valid; startTurn later turns it into an empty list.
        if (answers == null) {
            return true;
        }
        // For example, 13 answers fail whatever their length, and 12 answers fail if any question
        // or answer passes 500 characters. Null entries are skipped by the length check but still
        // counted in the size.
        return answers.size() <= MAX_CLARIFICATION_ANSWERS
               && answers.stream().filter(Objects::nonNull)
                       .noneMatch(answer -> isTooLong(answer.question()) || isTooLong(answer.answer()));
    }

    private static boolean isTooLong(String clarificationText) {
        // Exactly 500 characters passes; only 501 or more fails.
        return clarificationText != null && clarificationText.length() > MAX_CLARIFICATION_TEXT_CHARS;
    }

    /** Builds the chat client and resolves the route once, so every stage of the turn points at the same provider. */
    private Turn startTurn(GraphicSource source, GraphicTurnRequest request, LlmCallInitiator initiator,
                           GraphicTurnObserver observer) {
        // Unlike chatSettingsOrNull, a resolver failure here is not caught and ends the turn.
        var settings = llmFeatureProviderResolver.resolve(LlmFeature.VISI_CHAT);
        // Decision, generation and description calls are attributed through this client; image
        // calls get a separate attribution in metered.
        var client = llmResponseHelper.buildAttributedChatClient(settings, VisiLlmUsage.graphic(initiator));
        // A null answer list becomes an empty one, so the Turn's stream-based methods never see
        // null.
        var answers = Objects.requireNonNullElse(request.clarificationAnswers(), List.<ClarificationAnswer>of());
        return new Turn(source, answers, request.currentDiagram(), client, settings, initiator, observer);
    }

    /**
     * The prompt is told how many rounds remain, max(0, 3 − answered): one answered round gives 2,
     * and four or more give 0.
     */
    private GraphicDecision decide(Turn turn, String rejection) throws GraphicOutputInvalidException {
        // Up to three clarification rounds per turn.
        var userPrompt = GraphicPromptCatalog.decisionUserPrompt(turn.source(), turn.currentDiagram(), turn.answers(),
                Math.max(0, 3 - turn.roundsAnswered()));
        var reply = call(turn, GraphicStage.DECIDING, GraphicPromptCatalog.decisionSystemPrompt(), withRejection(userPrompt, rejection),
                DECISION_TEMPERATURE, DECISION_MAX_TOKENS);
        // isActionable handles a null parse result as well as missing fields.
        var decision = llmResponseHelper.parseJson(reply, GraphicDecision.class);
        // The thrown exception is what withOneRetry catches to ask the model once more.
        if (!isActionable(decision)) {
            throw new GraphicOutputInvalidException(DECISION_PROBLEM);
        }
        return decision;
    }

    private static boolean isActionable(GraphicDecision decision) {
        // A decision that leads to drawing must carry a family; one that does not may leave the
        // family null.
        return decision != null && decision.action() != null && (!decision.leadsToDrawing() || decision.family() != null);
    }

    /**
     * Turns a decision to draw something new into the kind question, unless the user has already answered a round or the request
     * names a kind.
     */
    private GraphicDecision confirmKind(GraphicDecision decision, Turn turn) {
        // Only NEW and ILLUSTRATE qualify; UPDATE, ASK and the refusal actions pass through
        // unchanged.
        var drawsNew = decision.action() == GraphicDecision.Action.NEW || decision.action() == GraphicDecision.Action.ILLUSTRATE;
        // Skipped once any non-null answer exists or the request names a kind, so the kind
        // question only appears on a fresh, unspecific turn.
        if (!drawsNew || turn.hasAnswers() || GraphicKindNames.isNamed(turn.source().request())) {
            return decision;
        }
        // The decided family stays on the ASK, so kindOptions lists it first and a later draw
        // still has a family.
        return new GraphicDecision(GraphicDecision.Action.ASK, decision.family(),
                List.of(new GraphicDecision.Question(KIND_QUESTION, kindOptions(decision.family()))));
    }

    /**
     * The decided family first, then up to {@link #OTHER_KIND_OPTIONS} others in {@link #KIND_ORDER}; a chart is never offered as
     * another option, and an illustration only when an image model is available.
     */
    private List<String> kindOptions(GraphicFamily decided) {
        // Read once per call, so the offered options follow the gate at that moment.
        var illustrationOffered = isImageGenerationAvailable();
        // For example, with FLOW decided and no image model, removing FLOW, CHART and ILLUSTRATION
        // leaves HIERARCHY, SEQUENCE and ZONES. The limit keeps HIERARCHY and SEQUENCE.
        var others = KIND_ORDER.stream()
                .filter(family -> family != decided)
                .filter(family -> family != GraphicFamily.CHART)
                .filter(family -> family != GraphicFamily.ILLUSTRATION || illustrationOffered)
                .limit(OTHER_KIND_OPTIONS);
        // The decided family is always first, even when it is CHART, which is never offered as an
        // alternative.
        return Stream.concat(Stream.of(decided), others)
                .map(GraphicKindNames::labelOf)
                .toList();
    }

    /**
     * Without answers, respond handles every action. With answers, the rules below keep the turn
     * moving toward a drawing.
     */
    private GraphicTurnResponse actOn(Turn turn, GraphicDecision decision) throws GraphicOutputInvalidException {
        // Once the user has answered, a decision with neither a drawing nor a family is reconsidered once, and a decision that only
        // asks again but names a family is drawn directly.
        if (turn.hasAnswers()) {
            // A decision is kept as is when it draws or names a family; otherwise decide is asked
            // once more.
            var choice = decision.leadsToDrawing() || decision.family() != null ? decision : reconsiderAnsweredChoice(turn, decision);
            // A choice that draws, or has no family, goes through respond; an ASK that names a
            // family is drawn directly.
            return choice.leadsToDrawing() || choice.family() == null ? respond(turn, choice) : draw(turn, choice);
        }
        return respond(turn, decision);
    }

    /**
     * Asks the decide call again after an answered round. An invalid reply falls back to the original decision.
     */
    private GraphicDecision reconsiderAnsweredChoice(Turn turn, GraphicDecision refusal) {
        try {
            // This is a single call with no retry wrapper; its own invalid output falls straight
            // back to the original decision.
            return decide(turn, ANSWERED_CHOICE_PROBLEM);
        } catch (GraphicOutputInvalidException rejected) {
            log.info("Graphic decision stayed invalid after reconsidering an answered choice");
            // The original decision is returned unchanged, so actOn responds with whatever it
            // carried, such as a message or another question.
            return refusal;
        }
    }

    /**
     * The switch covers every action with no default, so adding an action forces a choice here.
     */
    private GraphicTurnResponse respond(Turn turn, GraphicDecision decision) throws GraphicOutputInvalidException {
        return switch (decision.action()) {
            case UNSUPPORTED -> GraphicTurnResponse.message(UNSUPPORTED_MESSAGE);
            case NO_SOURCE -> GraphicTurnResponse.message(NO_SOURCE_MESSAGE);
            case ASK -> askOrDraw(turn, decision);
            case NEW, UPDATE, ILLUSTRATE -> draw(turn, decision);
        };
    }

    /**
     * The fixed kind question is swapped in before the questions are filtered and capped at four.
     */
    private GraphicTurnResponse askOrDraw(Turn turn, GraphicDecision decision) throws GraphicOutputInvalidException {
        var questions = clarificationQuestions(withFixedKindQuestion(turn, decision));
        // With no rounds left, no usable question, or an illustration without an image model, drawing is the answer.
        if (turn.roundsAnswered() >= 3
            || questions.isEmpty()
            || decision.isIllustration() && !isImageGenerationAvailable()) {
            // For an illustration with no image model, draw reaches illustrate, which returns
            // UNSUPPORTED_MESSAGE.
            return draw(turn, decision);
        }
        // The intro follows the decided family, not the current diagram's family.
        var intro = decision.isIllustration() ? ILLUSTRATION_QUESTIONS_INTRO : QUESTIONS_INTRO;
        // Each round gets a fresh random id, and its number is roundsAnswered + 1; after one
        // answered round this asks round 2.
        return GraphicTurnResponse.clarification(new ClarificationBlock("CLARIFICATION", 1,
                UUID.randomUUID().toString(), turn.roundsAnswered() + 1, intro, questions));
    }

    /**
     * Illustrations are handled by illustrate and never reach the diagram generation call below.
     */
    private GraphicTurnResponse draw(Turn turn, GraphicDecision decision) throws GraphicOutputInvalidException {
        if (decision.isIllustration()) {
            return illustrate(turn, decision);
        }
        // An existing diagram is updated unless a new one was asked for or it is an illustration.
        var updating = turn.currentDiagram() != null && decision.action() != GraphicDecision.Action.NEW
                       && turn.currentDiagram().family() != GraphicFamily.ILLUSTRATION;
        // The system prompt follows the decided family, not the current diagram's family.
        var systemPrompt = GraphicPromptCatalog.generationSystemPrompt(decision.family());
        // An update embeds the current diagram; a new drawing sees only the source and answers.
        var userPrompt = generationUserPrompt(turn, updating);
        // Any GraphicOutputInvalidException from the call, the read or ofFamily triggers one more
        // full call with that problem appended.
        var diagram = withOneRetry(GENERATION_STAGE, rejection -> ofFamily(decision.family(),
                diagramJson.readValid(call(turn, GraphicStage.DRAWING, systemPrompt, withRejection(userPrompt, rejection),
                        GENERATION_TEMPERATURE, GENERATION_MAX_TOKENS))));
        // The response is labelled UPDATED only when an existing non-illustration diagram was
        // edited.
        return GraphicTurnResponse.graphic(diagram, updating ? "UPDATED" : "NEW");
    }

    /** A generation call must not return an illustration, which is drawn rather than generated. */
    private static GraphicDiagram ofFamily(GraphicFamily expected, GraphicDiagram diagram) throws GraphicOutputInvalidException {
        // Only the ILLUSTRATION family is rejected here; the expected family only fills the
        // message.
        if (diagram.family() == GraphicFamily.ILLUSTRATION) {
            throw new GraphicOutputInvalidException(FAMILY_MISMATCH_PROBLEM.formatted(expected));
        }
        return diagram;
    }

    private String generationUserPrompt(Turn turn, boolean updating) {
        if (updating) {
            // The current diagram is written back to JSON so the model edits the diagram the
            // client holds.
            return GraphicPromptCatalog.updatePrompt(turn.source(), turn.answers(), diagramJson.write(turn.currentDiagram()));
        }
        return GraphicPromptCatalog.newDiagramPrompt(turn.source(), turn.answers());
    }

    /** Whether an image model is available, and so whether an illustration can be offered at all. */
    private boolean isImageGenerationAvailable() {
        // Queried on each call, so availability can change between turns.
        return llmFeatureGate.isAvailable(LlmFeature.IMAGE_GENERATION);
    }

    /**
     * Draws an illustration: one JSON call describes it, then a resolved image model draws or edits the picture, and the description
     * and the picture come back together as one diagram object. The resolved model is closed once the picture is drawn.
     */
    private GraphicTurnResponse illustrate(Turn turn, GraphicDecision decision) {
        // Checked again because draw can reach this method without any earlier availability check.
        if (!isImageGenerationAvailable()) {
            return GraphicTurnResponse.message(UNSUPPORTED_MESSAGE);
        }
        // Only a request to change the current illustration refines it; anything else is a new picture.
        var current = illustrationToRefine(turn, decision);
        // The description comes before the image model is resolved, so a failing description never
        // opens an image model.
        var described = describe(turn, current);
        // The picture call may not wait longer than the turn has left.
        var resolved = resolveImageModel(pictureCallTimeout(turn));
        // An empty resolution is answered like a missing image model.
        if (resolved.isEmpty()) {
            return GraphicTurnResponse.message(UNSUPPORTED_MESSAGE);
        }
        // Try-with-resources closes the generator after the picture, whether or not the call
        // succeeded.
        try (ResolvedImageGenerator imageModel = resolved.get()) {
            // refine runs only when illustrationToRefine returned the current illustration.
            var picture = current == null ? generate(turn, imageModel, described) : refine(turn, imageModel, current, described);
            // The drawn picture is attached to the described illustration, so one diagram object
            // carries both.
            return GraphicTurnResponse.graphic(described.withImage(picture), current == null ? "NEW" : "UPDATED");
        } catch (ImageRefusedException refused) {
            // A refusal is answered with a message rather than an error.
            return GraphicTurnResponse.message("The image model declined this request. Try describing it differently.");
        } catch (ImageGenerationException failed) {
            // A RuntimeException from the provider is already wrapped in runImageCall; only
            // ImageGenerationException is wrapped here.
            throw GraphicModelCallFailedException.illustration(failed);
        }
    }

    /** The default image call timeout, tightened to what is left of the turn. */
    private static Duration pictureCallTimeout(Turn turn) {
        // The deadline stop is thrown first, before any remaining duration is read.
        stopIfTheTimeIsUsedUp(turn);
        var remaining = turn.observer().remaining();
        // Takes the shorter of the two: if 20 seconds remain and the default is longer, the call
        // gets 20 seconds.
        return remaining.compareTo(ImageCallDefaults.CALL_TIMEOUT) < 0 ? remaining : ImageCallDefaults.CALL_TIMEOUT;
    }

    private Optional<ResolvedImageGenerator> resolveImageModel(Duration callTimeout) {
        try {
            // Any RuntimeException from resolution is wrapped as an illustration failure.
            return imageGeneratorResolver.resolve(callTimeout);
        } catch (RuntimeException unresolvable) {
            // A route that cannot be resolved is reported like every other illustration failure.
            throw GraphicModelCallFailedException.illustration(unresolvable);
        }
    }

    /** The current illustration when this turn is about changing it, and {@code null} when it is about something new. */
    private static GraphicDiagram illustrationToRefine(Turn turn, GraphicDecision decision) {
        // A current illustration is refined only under an action other than NEW or ILLUSTRATE.
        // UPDATE on a current illustration refines it; ILLUSTRATE, or a current FLOW diagram,
        // starts a new picture.
        var current = turn.currentDiagram();
        var refining = current != null && current.family() == GraphicFamily.ILLUSTRATION
                       && decision.action() != GraphicDecision.Action.NEW
                       && decision.action() != GraphicDecision.Action.ILLUSTRATE;
        return refining ? current : null;
    }

    private GraphicDiagram describe(Turn turn, GraphicDiagram current) {
        // A null current means the description is written from scratch.
        var userPrompt = GraphicPromptCatalog.illustrationDescriptionUserPrompt(turn.source(), turn.answers(), current);
        try {
            // Up to two description calls; a second invalid reply becomes an illustration failure
            // below.
            return withOneRetry(DESCRIPTION_STAGE, rejection -> readDescription(call(turn, GraphicStage.DESCRIBING_PICTURE,
                    GraphicPromptCatalog.illustrationDescriptionPrompt(), withRejection(userPrompt, rejection),
                    GENERATION_TEMPERATURE, DESCRIPTION_MAX_TOKENS)));
        } catch (GraphicOutputInvalidException invalid) {
            // Output still invalid after the retry is reported as an illustration failure rather
            // than as invalid output.
            throw GraphicModelCallFailedException.illustration(invalid);
        } catch (GraphicModelCallFailedException failed) {
            // A model call failure is rewrapped from its cause so it is reported as an
            // illustration failure.
            throw GraphicModelCallFailedException.illustration(failed.getCause());
        }
    }

    private GraphicDiagram readDescription(String reply) throws GraphicOutputInvalidException {
        // A null parse result is rejected with DESCRIPTION_PROBLEM.
        var description = llmResponseHelper.parseJson(reply, IllustrationDescription.class);
        if (description == null) {
            throw new GraphicOutputInvalidException(DESCRIPTION_PROBLEM);
        }
        // Title and description are stripped and style and aspect upper-cased, all null-safe; the
        // image is left null until the picture is drawn.
        var illustration = GraphicDiagram.illustration(StringUtils.strip(description.title()),
                StringUtils.strip(description.description()), StringUtils.upperCase(description.style()),
                StringUtils.upperCase(description.aspect()), null);
        // The validator's problem text becomes the rejection the model sees on its retry.
        var problem = GraphicDiagramValidator.problem(illustration).orElse(null);
        if (problem != null) {
            throw new GraphicOutputInvalidException(problem);
        }
        return illustration;
    }

    /** Draws a new picture. */
    private GraphicImage generate(Turn turn, ResolvedImageGenerator imageModel, GraphicDiagram described) throws ImageGenerationException {
        // Always draws from the description alone, with no earlier picture.
        return metered(turn, imageModel, generator -> generator.generate(imageRequest(described)));
    }

    /**
     * Edits the picture already shown when there is one and the model can edit; otherwise draws the described scene afresh.
     */
    private GraphicImage refine(Turn turn, ResolvedImageGenerator imageModel, GraphicDiagram current, GraphicDiagram described)
            throws ImageGenerationException {
        // With no stored picture, or a model that cannot edit, the illustration is drawn fresh
        // from the description.
        if (current.image() == null || !imageModel.generator().supportsEdit()) {
            return generate(turn, imageModel, described);
        }
        // The stored base64 picture is decoded to bytes for the edit call.
        var currentPicture = Base64.getDecoder().decode(current.image().base64());
        // The edit instruction comes from the request, or from the source text when the request is
        // blank.
        var instruction = GraphicPromptCatalog.illustrationEditInstruction(editRequest(turn.source()));
        try {
            // Metered the same way as a fresh picture, so usage and failures are recorded once per
            // attempt.
            return metered(turn, imageModel, generator -> generator.edit(currentPicture, instruction, imageRequest(described)));
        } catch (ImageGenerationException failed) {
            // A model that can edit but failed reports the failure; only one that cannot edit draws the picture again.
            if (imageModel.generator().supportsEdit()) {
                throw failed;
            }
            log.info("The image model cannot edit pictures, so the illustration is drawn again");
            return generate(turn, imageModel, described);
        }
    }

    /** Runs the image call as its own stage, records its usage, and returns the picture as base64. */
    private GraphicImage metered(Turn turn, ResolvedImageGenerator imageModel, ImageCall imageCall) throws ImageGenerationException {
        // Image usage is attributed apart from the chat calls, which use the graphic attribution.
        var attribution = VisiLlmUsage.illustration(turn.initiator());
        final GeneratedImage image;
        // The stage closes before usage is recorded, so recording is not part of the picture
        // stage.
        try (GraphicTurnObserver.Stage ignored = turn.observer().stage(GraphicStage.GENERATING_PICTURE)) {
            image = runImageCall(turn, imageModel, imageCall, attribution);
        }
        // Recorded only on success; failures are recorded in runImageCall.
        imageUsageMeter.record(attribution, imageModel.provider(), image);
        // The bytes are base64-encoded so the picture can travel inside the diagram object.
        return new GraphicImage(image.mime(), Base64.getEncoder().encodeToString(image.bytes()));
    }

    /** Runs the provider call, recording a failed attempt and stopping the turn when its time is used up. */
    private GeneratedImage runImageCall(Turn turn, ResolvedImageGenerator imageModel, ImageCall imageCall,
                                        LlmCallAttribution attribution) throws ImageGenerationException {
        try {
            // Each failure is recorded before the deadline check, so a stopped turn still counts
            // its failed attempt.
            return imageCall.run(imageModel.generator());
        } catch (ImageGenerationException failed) {
            imageUsageMeter.recordFailure(attribution, imageModel.provider());
            // A failure caused by the deadline is reported as the turn's stop.
            stopIfTheTimeIsUsedUp(turn);
            throw failed;
        } catch (RuntimeException failed) {
            imageUsageMeter.recordFailure(attribution, imageModel.provider());
            stopIfTheTimeIsUsedUp(turn);
            // Any other RuntimeException becomes an illustration failure after the same recording
            // and deadline check.
            throw GraphicModelCallFailedException.illustration(failed);
        }
    }

    /** Converts an out-of-time interruption into the turn's own stop rather than a provider failure. */
    private static void stopIfTheTimeIsUsedUp(Turn turn) {
        // Thrown before callers read the remaining time or report a provider failure.
        if (turn.observer().outOfTime()) {
            throw GraphicTurnStoppedException.deadline();
        }
    }

    private static ImageRequest imageRequest(GraphicDiagram described) {
        var prompt = GraphicPromptCatalog.illustrationImagePrompt(described.description(), described.style());
        // Only an exact "SQUARE" gives a square picture; any other value, including null, gives a
        // wide one. readDescription upper-cases, so "square" also qualifies.
        return "SQUARE".equals(described.aspect()) ? ImageCallDefaults.square(prompt) : ImageCallDefaults.wide(prompt);
    }

    /** The user's request, or the source text when there is none. */
    private static String editRequest(GraphicSource source) {
        // Used both as the retrieval query and as the edit instruction for a picture.
        return StringUtils.isNotBlank(source.request()) ? source.request() : source.text();
    }

    private String call(Turn turn, GraphicStage stage, String systemPrompt, String userPrompt, double temperature, int maxTokens) {
        // Options come from the turn's settings, so every stage runs on the same provider.
        var options = configuredLlmProviderResolver.chatOptionsFor(turn.settings(), temperature, maxTokens);
        try (GraphicTurnObserver.Stage ignored = turn.observer().stage(stage)) {
            // The streamed chunks are joined into one string and blocked on, with the observer's
            // remaining time as the timeout.
            return turn.client().prompt().system(systemPrompt).user(userPrompt).options(options).stream().content()
                    .collect(Collectors.joining())
                    // Timing out here makes running past the deadline the turn's stop rather than a model failure.
                    .timeout(turn.observer().remaining()).block();
        } catch (GraphicTurnStoppedException stopped) {
            // Rethrown as is, so the general branch below cannot wrap it as a model failure.
            throw stopped;
        } catch (RuntimeException e) {
            // Reactor may wrap the timeout signal, so it is unwrapped before the type check.
            if (Exceptions.unwrap(e) instanceof TimeoutException) {
                throw GraphicTurnStoppedException.deadline();
            }
            // Every other failure is reported as a model call failure.
            throw new GraphicModelCallFailedException(e);
        }
    }

    /** Runs an attempt and, after invalid output, once more with the problem attached. */
    private static <T> T withOneRetry(String stage, Attempt<T> attempt) throws GraphicOutputInvalidException {
        try {
            // The first attempt has no rejection; only GraphicOutputInvalidException earns a
            // second attempt.
            return attempt.run(null);
        } catch (GraphicOutputInvalidException rejected) {
            log.info("Retrying graphic {} call once after invalid output: {}", stage, rejected.getMessage());
            // A second invalid reply propagates; any other exception is never retried.
            return attempt.run(rejected.getMessage());
        }
    }

    private static String withRejection(String userPrompt, String rejection) {
        // A null rejection, as on a first attempt, leaves the prompt unchanged.
        if (rejection == null) {
            return userPrompt;
        }
        return GraphicPromptCatalog.withRejection(userPrompt, rejection);
    }

    /**
     * On a fresh request that names no kind, replaces the first model-written kind question with the fixed one and drops any other
     * kind question.
     */
    private GraphicDecision withFixedKindQuestion(Turn turn, GraphicDecision decision) {
        // Uses the same conditions as confirmKind, so answered or kind-naming turns keep the
        // model's questions untouched.
        if (turn.hasAnswers() || GraphicKindNames.isNamed(turn.source().request())) {
            return decision;
        }
        var questions = new ArrayList<GraphicDecision.Question>();
        var kindAsked = false;
        // For example, [kind A, style, kind B] becomes [fixed kind, style]: order is kept and the
        // fixed question takes the first kind question's place.
        for (var question : decision.questions()) {
            if (!isKindQuestion(question)) {
                questions.add(question);
            } else if (!kindAsked) {
                kindAsked = true;
                questions.add(new GraphicDecision.Question(KIND_QUESTION, kindOptions(decision.family())));
            }
        }
        // The action and family are kept; only the question list changes.
        return new GraphicDecision(decision.action(), decision.family(), questions);
    }

    /** Whether a question reads as the kind question, whatever wording the model gave it. */
    private static boolean isKindQuestion(GraphicDecision.Question question) {
        // Only the first four non-blank options are considered, because optionLabels caps them.
        var labels = optionLabels(question);
        // Matched case-insensitively against every family label; two or more matches mark a kind
        // question.
        return labels.stream()
                       .filter(label -> KIND_LABELS.contains(label.toLowerCase(Locale.ROOT)))
                       .count() >= 2;
    }

    private static List<ClarificationQuestion> clarificationQuestions(GraphicDecision decision) {
        // Unaskable questions are dropped first, then at most four are kept.
        var usable = decision.questions().stream()
                .filter(VisiGraphicService::isAskable)
                .limit(4)
                .toList();
        // Ids follow the position after filtering, so they always run q1, q2, and so on without
        // gaps.
        return IntStream.range(0, usable.size())
                .mapToObj(index -> clarificationQuestion("q" + (index + 1), usable.get(index)))
                .toList();
    }

    /** A question needs text and at least two options to be asked. */
    private static boolean isAskable(GraphicDecision.Question question) {
        // Counts options after blanks are dropped, so two blank options do not make a question
        // askable.
        return StringUtils.isNotBlank(question.text()) && optionLabels(question).size() >= 2;
    }

    private static ClarificationQuestion clarificationQuestion(String questionId, GraphicDecision.Question question) {
        // The question text is stripped, and its options get ids derived from questionId.
        return new ClarificationQuestion(questionId, question.text().strip(), QuestionType.SINGLE_SELECT, null,
                true, ClarificationSupport.options(questionId, optionLabels(question)));
    }

    private static List<String> optionLabels(GraphicDecision.Question question) {
        // Null options become an empty list; blank ones are dropped and the rest stripped and
        // capped at four, so a fifth option is never shown.
        return Objects.requireNonNullElse(question.options(), List.<String>of()).stream()
                .filter(StringUtils::isNotBlank)
                .map(String::strip)
                .limit(4)
                .toList();
    }

    /** One attempt at a model call, given the previous attempt's problem or {@code null}. */
    @FunctionalInterface
    private interface Attempt<T> {
        /**
         * The rejection is null on the first attempt and the previous problem on the second.
         */
        T run(String rejection) throws GraphicOutputInvalidException;
    }

    /** One call to the image generator. */
    @FunctionalInterface
    private interface ImageCall {
        /**
         * Lets generate and edit share metering and failure handling.
         */
        GeneratedImage run(ImageGenerator generator) throws ImageGenerationException;
    }

    /** The state every stage of one turn shares. */
    private record Turn(GraphicSource source, List<ClarificationAnswer> answers, GraphicDiagram currentDiagram,
                        ChatClient client, SystemAiSettingsResolvedDto settings, LlmCallInitiator initiator,
                        GraphicTurnObserver observer) {
        int roundsAnswered() {
            // Compared against 3 in askOrDraw and used in decide to count the rounds left.
            return ClarificationSupport.distinctRounds(answers);
        }

        boolean hasAnswers() {
            // Null entries are ignored, so a list of only nulls counts as no answers.
            return answers.stream().anyMatch(Objects::nonNull);
        }
    }
}
