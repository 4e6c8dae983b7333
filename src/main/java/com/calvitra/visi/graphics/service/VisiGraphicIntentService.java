/*
 * Decides whether a chat turn should produce a graphic, a written answer, or a question asking the
 * writer which one they want. classify runs cheap checks in order: an earlier intent answer, then
 * any other answers, then a lexical gate. Only when none of these settles the turn does it hand
 * off to decide, which makes one model call and maps the JSON label through intentOf. An ASK label
 * becomes a single-select clarification block whose options depend on the image-generation feature
 * gate. The INTENT_QUESTION text is shared between the question this service sends and the answer
 * it later recognises.
 */
package com.calvitra.visi.graphics.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.calvitra.llmconfig.model.LlmFeature;
import com.calvitra.llmconfig.service.LlmFeatureGate;
import com.calvitra.llmusage.LlmCallInitiator;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.service.ConfiguredLlmProviderResolver;
import com.calvitra.visi.dto.ClarificationAnswer;
import com.calvitra.visi.dto.ClarificationBlock;
import com.calvitra.visi.dto.ClarificationQuestion;
import com.calvitra.visi.dto.QuestionType;
import com.calvitra.visi.graphics.model.GraphicKindNames;
import com.calvitra.visi.service.ClarificationSupport;
import com.calvitra.visi.service.VisiLlmResponseHelper;
import com.calvitra.visi.service.VisiLlmUsage;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.prompt.ChatOptions;
import org.springframework.stereotype.Service;

/**
 * The graphic-intent check of the graphic feature: does this chat message ask for a <em>graphic</em>
 * or for a <em>written</em> answer?
 *
 * <p>The check is deliberately narrow:
 * <ul>
 *   <li>a cheap lexical gate first — when the message has neither graphic vocabulary nor a current
 *       graphic it cannot be a graphic request, and no model call is made;</li>
 *   <li>only then one low-temperature classification call: GRAPHIC, ANSWER, or ASK — ASK meaning
 *       the message could be read either way;</li>
 *   <li>on ASK the service produces the confirmation question block as an ordinary clarification
 *       block;</li>
 *   <li>a third "Picture" option appears only when image generation is available — otherwise the
 *       intent question stays two-way.</li>
 * </ul>
 *
 * <p>Any failure of the intent check is treated as "answer written" — detection must never break a
 * message.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class VisiGraphicIntentService {

    /** Question text of the intent confirmation (also used to recognise its answer). */
    public static final String INTENT_QUESTION = "Do you want a written answer or a graphic?";
    /** Intent-question option: answer as text. */
    public static final String WRITTEN_ANSWER_OPTION = "Written answer";
    /** Intent-question option: draw a diagram or chart. */
    public static final String DIAGRAM_OPTION = "Diagram or chart";
    /** Intent-question option: draw a picture (only when image generation is available). */
    public static final String PICTURE_OPTION = "Picture";

    /** Intro text of the intent confirmation block. */
    static final String INTENT_INTRO = "Quick question before I start:";

    /** Block question id of the intent confirmation. */
    private static final String INTENT_QUESTION_ID = "q1";
    /** Classification is a deterministic choice over a short message. */
    private static final double INTENT_TEMPERATURE = 0.0;
    /** The whole reply is one short JSON object. */
    private static final int INTENT_MAX_TOKENS = 300;

    /**
     * The requested reply shape matches IntentReply, and the three labels match the
     * GraphicIntentDecision.Intent constants that intentOf resolves them to. If a label is renamed
     * on only one side, every reply falls back to ANSWER.
     */
    private static final String SYSTEM_PROMPT = """
            You decide whether a writer's chat message asks for a graphic or for a written answer.
            Reply with one JSON object and nothing else: {"intent":"ANSWER|GRAPHIC|ASK"}.
            GRAPHIC: only for a clear request to draw, chart, diagram, illustrate or picture something, or, when the
            writer already has a current graphic, a request to change that graphic.
            ASK: when the message could be read either as a request for a graphic or as a request for text.
            ANSWER: everything else, including questions, rewrites, summaries and any other request for text.""";

    /** JSON binding of the classification reply: lenient, the label is validated as text. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private record IntentReply(String intent) {
    }

    /**
     * Supplies provider-specific chat options built with the fixed temperature and token cap for
     * the classification call.
     */
    private final ConfiguredLlmProviderResolver configuredLlmProviderResolver;
    /**
     * Builds the usage-attributed chat client and parses the model's JSON reply into IntentReply.
     */
    private final VisiLlmResponseHelper llmResponseHelper;
    /**
     * Consulted only when building an ASK question, to decide whether the Picture option is
     * offered.
     */
    private final LlmFeatureGate llmFeatureGate;

    /**
     * Decides the turn's graphic fate; answers are the writer's clarification answers of this turn.
     *
     * <ul>
     *   <li>An intent answer already present: followed silently, no second question;</li>
     *   <li>any other answers: answered as text;</li>
     *   <li>otherwise the lexical gate (graphic vocabulary or a current graphic) and, when that
     *       passes, the classification call;</li>
     *   <li>any failure of the classification: ANSWER (never break a message for detection).</li>
     * </ul>
     */
    public GraphicIntentDecision classify(String prompt, List<ClarificationAnswer> answers,
                                          boolean hasCurrentGraphic, SystemAiSettingsResolvedDto aiSettings,
                                          LlmCallInitiator initiator) {
        // Checked first so that an answer to the earlier intent question is followed without
        // another model call. Any option other than the exact Written answer text, such as Diagram
        // or chart or Picture, yields a graphic decision.
        ClarificationAnswer intentAnswer = intentAnswer(answers);
        if (intentAnswer != null) {
            return WRITTEN_ANSWER_OPTION.equals(intentAnswer.answer())
                    ? GraphicIntentDecision.answer() : GraphicIntentDecision.graphic();
        }
        // Null entries are ignored, so a list holding only nulls counts as having no answers and
        // falls through to the gate.
        if (hasAnyAnswer(answers)) {
            // answers are present but none of them is the intent answer: answer as text
            return GraphicIntentDecision.answer();
        }
        // Example: "summarise this paragraph" with no current graphic fails mentionsGraphic and
        // returns ANSWER here. A current graphic always skips the gate, because a follow-up like
        // "make it blue" may be asking to change that graphic.
        if (!hasCurrentGraphic && !GraphicKindNames.mentionsGraphic(prompt)) {
            // the lexical gate fired: cannot be a graphic request, no model call needed
            return GraphicIntentDecision.answer();
        }
        // Only RuntimeException is caught, and every such failure in the call or the parsing ends
        // as ANSWER.
        try {
            return decide(prompt, answers, hasCurrentGraphic, aiSettings, initiator);
        } catch (RuntimeException e) {
            // a broken classification must never break the message: answer written
            log.warn("Graphic intent detection failed, answering as text: {}", e.getMessage());
            return GraphicIntentDecision.answer();
        }
    }

    private GraphicIntentDecision decide(String prompt, List<ClarificationAnswer> answers,
                                         boolean hasCurrentGraphic, SystemAiSettingsResolvedDto aiSettings,
                                         LlmCallInitiator initiator) {
        // The client attributes usage to the graphic feature and the given initiator.
        ChatClient chatClient = llmResponseHelper.buildAttributedChatClient(
                aiSettings, VisiLlmUsage.graphic(initiator));
        ChatOptions.Builder chatOptions = configuredLlmProviderResolver.chatOptionsFor(
                aiSettings, INTENT_TEMPERATURE, INTENT_MAX_TOKENS);
        String chatReply = chatClient.prompt()
                .system(SYSTEM_PROMPT)
                .user(userPrompt(prompt, answers, hasCurrentGraphic))
                .options(chatOptions)
                .call()
                .content();
        // intentOf accepts a null reply or a null label and maps both to ANSWER.
        IntentReply reply = llmResponseHelper.parseJson(chatReply, IntentReply.class);
        // The switch has no default and covers every Intent constant, so adding a constant stops
        // compilation until a case is added. The options, and with them the feature-gate lookup,
        // are computed only on ASK.
        return switch (intentOf(reply)) {
            case GRAPHIC -> GraphicIntentDecision.graphic();
            case ASK -> GraphicIntentDecision.ask(intentQuestionBlock(intentOptions()));
            case ANSWER -> GraphicIntentDecision.answer();
        };
    }

    /** The model's label as an intent; unreadable labels mean answer written (never break a message). */
    private static GraphicIntentDecision.Intent intentOf(IntentReply reply) {
        if (reply == null || reply.intent() == null) {
            return GraphicIntentDecision.Intent.ANSWER;
        }
        try {
            // Stripping and upper-casing with Locale.ROOT let " graphic\n" resolve to GRAPHIC
            // without locale-specific case rules. A label such as "MAYBE" throws
            // IllegalArgumentException and becomes ANSWER.
            return GraphicIntentDecision.Intent.valueOf(reply.intent().strip().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return GraphicIntentDecision.Intent.ANSWER;
        }
    }

    private static String userPrompt(String prompt, List<ClarificationAnswer> answers, boolean hasCurrentGraphic) {
        // Example: with a current graphic and the prompt "make it a pie", the text is "The writer
        // already has a current graphic: yes", a blank line, "Message:", and then the prompt.
        StringBuilder user = new StringBuilder()
                .append("The writer already has a current graphic: ")
                .append(hasCurrentGraphic ? "yes" : "no")
                .append("\n\nMessage:\n")
                .append(prompt);
        String rendered = ClarificationSupport.renderAnswers(answers);
        // The heading is added only when the rendered answers are not blank.
        if (!rendered.isBlank()) {
            user.append("\n\nQuestions already answered:\n").append(rendered);
        }
        return user.toString();
    }

    /** The intent answer of this turn, when the writer answered the intent question. */
    private static ClarificationAnswer intentAnswer(List<ClarificationAnswer> answers) {
        if (answers == null) {
            return null;
        }
        // Answers are matched by exact question text, not by question id, so changing
        // INTENT_QUESTION also changes which answers are recognised. When several answers match,
        // the first in list order wins.
        return answers.stream()
                .filter(Objects::nonNull)
                .filter(answer -> INTENT_QUESTION.equals(answer.question()))
                .findFirst().orElse(null);
    }

    private static boolean hasAnyAnswer(List<ClarificationAnswer> answers) {
        return answers != null && answers.stream().anyMatch(Objects::nonNull);
    }

    /** The intent-question options; "Picture" only when image generation is available. */
    private List<String> intentOptions() {
        // Availability is read each time a question is built. Written answer and Diagram or chart
        // always lead, in that order.
        return llmFeatureGate.isAvailable(LlmFeature.IMAGE_GENERATION)
                ? List.of(WRITTEN_ANSWER_OPTION, DIAGRAM_OPTION, PICTURE_OPTION)
                : List.of(WRITTEN_ANSWER_OPTION, DIAGRAM_OPTION);
    }

    /** The intent question as an ordinary single-step clarification block. */
    private static ClarificationBlock intentQuestionBlock(List<String> options) {
        ClarificationQuestion question = new ClarificationQuestion(INTENT_QUESTION_ID, INTENT_QUESTION,
                QuestionType.SINGLE_SELECT, null, false,
                ClarificationSupport.options(INTENT_QUESTION_ID, options));
        // Every block gets a fresh random UUID, so no two intent questions share that identifier.
        return new ClarificationBlock("CLARIFICATION", 1,
                UUID.randomUUID().toString(), 1, INTENT_INTRO, List.of(question));
    }
}
