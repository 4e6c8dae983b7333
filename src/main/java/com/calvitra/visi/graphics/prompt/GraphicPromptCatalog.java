/*
 * Builds every text prompt used for AI graphic generation: a decision prompt pair that asks a
 * model to pick an action and a layout family, a system prompt per family for generating the
 * diagram, chart or picture description, and the user prompts that carry the request, selection,
 * document excerpts, answers and any current graphic. The fixed rule texts are formatted once when
 * the class loads. The public static methods only join those constants with caller data, separated
 * by blank lines. There is no mutable state, so each method's output depends only on its
 * arguments.
 */
package com.calvitra.visi.graphics.prompt;

import com.calvitra.visi.dto.ClarificationAnswer;
import com.calvitra.visi.graphics.model.GraphicDiagram;
import com.calvitra.visi.graphics.model.GraphicFamily;
import com.calvitra.visi.graphics.model.GraphicKindNames;
import com.calvitra.visi.graphics.model.GraphicSource;
import com.calvitra.visi.service.ClarificationSupport;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * The prompt texts behind AI graphic generation.
 *
 * <p>The decision prompt is fixed text. The generation prompts are one shared set of rules plus,
 * for the layout families, a JSON example and each family's own layout rules.
 */
public final class GraphicPromptCatalog {

    /** Asked when the last diagram is up and it is unclear whether to refine it or draw a new one. */
    private static final String NEW_OR_CHANGE_QUESTION = "Change the last diagram, or start a new one?";

    /**
     * Joins the label of every GraphicFamily, in enum order, with ", " and feeds it to %5$s in the
     * decision prompt, so adding a family also updates the offered labels. It must stay declared
     * above DECISION_SYSTEM_PROMPT because static fields initialise in textual order and a forward
     * reference there would not compile.
     */
    private static final String KIND_LABELS = Arrays.stream(GraphicFamily.values())
            .map(GraphicKindNames::labelOf)
            .collect(Collectors.joining(", "));

    /**
     * Positional arguments allow %5$s to appear twice. %1$s is the exact new-or-change question,
     * %2$d is 4 questions at most, and %3$d and %4$d are 2 to 4 options each. The JSON example
     * holds no % sign, so formatting leaves it intact, but any literal % added later must be
     * written %%.
     */
    private static final String DECISION_SYSTEM_PROMPT = """
            You decide how Visi turns the user's text into a diagram or chart for a proposal document.
            Visi can draw only these layout families:
            - HIERARCHY: org charts, reporting lines, work breakdown structures.
            - FLOW: processes, workflows, escalation paths with decisions.
            - SEQUENCE: timelines, phases, milestones.
            - ZONES: concepts of operations, with systems, stakeholders and what flows between them.
            - CHART: bar, column, line or pie charts of figures written in the text.
            - ILLUSTRATION: a picture, photo or illustration rather than a diagram or chart.

            Choose one action:
            - NEW: draw a new diagram. Choose it when there is no current diagram, or when the request asks for a clearly different subject from the current diagram.
            - UPDATE: change the current diagram. Choose it when a current diagram exists and the request refines it, even when selected text comes with the request. Selected text sent alongside a current diagram is not by itself a reason for NEW: the same selection often stays active while the user refines the diagram.
            - ASK: ask follow-up questions before drawing.
            - ILLUSTRATE: the user wants a new picture, photo or illustration rather than a diagram or chart.
            When the current diagram is an ILLUSTRATION and the request refines that picture, choose UPDATE with the family ILLUSTRATION.
            - NO_SOURCE: the request, selected text and document excerpts have no usable content to draw from, for example "an org chart of the staffing plan" with no staffing plan in any of them.

            When there is no current diagram and the request, selected text and document excerpts hold only an instruction to make a diagram or chart (for example "make a diagram"), with no roles, steps, dates, systems or figures, choose NO_SOURCE. Never ask questions in that case.
            Once the user has answered with one of the options you offered, never choose NO_SOURCE for that choice: draw it with what the text supports, for example a flat hierarchy of the named roles or groups under the program when no reporting lines are stated.

            When to ask:
            - If the user named the kind of diagram, never ask about the kind.
            - If the user did not name the kind, ask which kind before drawing, even when the text points to one family, best guess first, with options using only these exact labels: %5$s.
            - If you are torn between 2 or 3 families, ask which one, offering only those, best guess first, with options using only these exact labels: %5$s.
            - If it is unclear whether to change the current diagram or start a new one, ask exactly "%1$s"
            - Offer only kinds the text can actually support. Offer CHART only when the text has at least 2 related figures, or when the request explicitly asks for random, sample, example or made-up values.
            - Every option must be one concrete choice. Never offer a non-answer such as "Either works for me", "Not sure" or "You decide".
            - Never repeat a question that has already been answered.
            - Also ask about each of these that the request leaves open. Diagrams: what to include and how much detail, and which way it reads (top-down or left to right). Charts: the chart type and which figures. Pictures: the style (flat illustration or photo-realistic), the shape (wide or square) and the main subject. Ask everything that is open in one round, up to the limit below.
            - When refining the current diagram with a clear instruction, do not ask.
            - When no question rounds remain, never ASK: choose NEW, UPDATE or ILLUSTRATE.
            - Ask at most %2$d questions, each with %3$d to %4$d short options. The user can always type their own answer.

            For ASK, NEW, UPDATE and ILLUSTRATE, always set "family" to the family you would draw now.

            Return ONLY a JSON object with this exact shape, no markdown, no code fences:
            {"action":"ASK|NEW|UPDATE|ILLUSTRATE|NO_SOURCE","family":"HIERARCHY|FLOW|SEQUENCE|ZONES|CHART|ILLUSTRATION","questions":[{"text":"<question>","options":["<option 1>","<option 2>"]}]}
            When the action is not ASK, "questions" must be an empty array.""".formatted(NEW_OR_CHANGE_QUESTION,
            4,
            2,
            4,
            KIND_LABELS);

    /**
     * The two %d are filled in order: 80 is the label character limit and 40 is the node ceiling,
     * so swapping the arguments swaps the limits. This text heads every diagram and chart system
     * prompt.
     */
    private static final String COMMON_RULES = """
            You draft a proposal graphic for a government contracting response.
            Use the exact wording, acronyms and names from the source text for every label.
            Never invent nodes, steps, roles, dates, names or groupings that are not in the source.
            Never draw the same entity as two nodes.
            Keep every label to at most 8 words and at most %d characters in Title Case, keeping acronyms exactly as written.
            Never abbreviate: write dates, numbers and names exactly as the source does (e.g. "October 2026", not "Oct 2026").
            When the source mentions a customer or government stakeholder, it is external: never draw it as a subordinate or as a process step. Add external stakeholders only if the source names them.
            A branch must start at the node where the source states the decision.
            Place each decision immediately after the step that produces the information it checks (e.g. priority routing starts at the step that assigns the priority).
            Include every role, step, milestone or system the source names; never exceed %d nodes.
            Return only the JSON, with no explanation and no code fences.""".formatted(
            80, 40);

    /**
     * Left unformatted here; diagramPrompt fills the single %s with the family's enum name, so the
     * FLOW prompt's example reads "family":"FLOW".
     */
    private static final String DIAGRAM_SHAPE = """
            Return one JSON object with this shape, for example:
            {"family":"%s","title":"Title A","direction":"TB","nodes":[{"id":"n1","label":"Step A","kind":"step","group":"Group 1"},{"id":"n2","label":"Step B","kind":"step","group":"Group 1"}],"edges":[{"from":"n1","to":"n2","feedback":false}]}
            `direction` is LR or TB. `kind` is one of step, role, milestone, actor, system, decision or external. `group`, an edge `label` and `feedback` are optional; leave them out when unused.
            Give an edge a label only for a decision outcome (e.g. "Yes", "No", "If SLA Missed") or when the source names a distinct flow (e.g. "Logistics Request"); never generic verbs such as "reports to", "oversees", "next" or "leads".""";

    /**
     * diagramPrompt places this line just before the family rules, so "below" refers to the fixed
     * direction each family rule set states.
     */
    private static final String DIRECTION_OVERRIDE = "When the request or the answers ask for a direction, use it instead of the direction given below.";

    /**
     * Each family rule set is appended last in its prompt and states a default direction, which
     * the override line lets a request or answer replace.
     */
    private static final String HIERARCHY_RULES = """
            Use direction TB. One node per role or team; label it "Name, Role" when the source gives a name.
            Edges go from parent to child only, with no edge labels.
            Give external stakeholders `"kind": "external"` and one edge to the role accountable to them.
            Do not use `group`. The organisation or prime contractor itself is a node, not a group.
            When the source names roles or groups but states no reporting lines, draw a flat hierarchy: one root node for the organisation or programme the source names, using its own name and never inventing one, with each named role or group as its child.""";

    private static final String FLOW_RULES = """
            Use direction LR, or TB when there are more than 7 nodes. Nodes are actions or phases, not people.
            When the source names phases that have sub-steps, give each sub-step a `group` named after its phase; otherwise do not use `group`.
            Mark an edge that loops back to an earlier step with `"feedback": true`.
            Do not create a node that only repeats its group's name.""";

    private static final String SEQUENCE_RULES = """
            Use direction LR. One `milestone` node per date or period, in chronological order.
            Label each as "<Date or Period>: <Milestone>" with the date exactly as written, and fold deliverables into their period's label.
            Every node is a dated or ordered milestone, phase or event from the source. People, roles and organisations, including the customer, appear only inside a milestone's label, never as their own node.
            Do not use `group`. Edges chain consecutive milestones only.""";

    private static final String ZONES_RULES = """
            Use direction LR. Use the kinds `actor`, `system` and `external`.
            Give every node a `group` naming its zone in 1-3 words, using the source's own terms where it has them.
            Label each edge with the flow it carries, in at most 3 words.
            Do not create a node that only repeats its group's name.""";

    /**
     * Comes directly after COMMON_RULES in the chart prompt, so "above" points at the 80-character
     * label rule and the no-abbreviation number rule it relaxes.
     */
    private static final String CHART_OVERRIDE = "For data charts these chart rules override the label and number rules above:"
            + " values are plain numbers, category labels keep the source wording in full.";

    /**
     * After formatting, %% becomes a literal % in the unit examples, and the single %d becomes a
     * 40-character limit on axis titles.
     */
    private static final String CHART_SHAPE = """
            Return a JSON object matching exactly this shape:
            {"family":"CHART","title":"string","chart":{"chartKind":"BAR|COLUMN|LINE|PIE","title":"string","unit":"optional string","categories":["string"],"series":[{"name":"string","values":[number]}],"categoryAxisTitle":"optional string","valueAxisTitle":"optional string"}}
            BAR is horizontal bars and COLUMN is vertical. `unit` is a display suffix such as %%, $M or hours. Values are numbers only.
            `categoryAxisTitle` names the axis that lists the categories (the x axis for COLUMN and LINE, the y axis for BAR) and `valueAxisTitle` names the axis that measures the values. Set them when the request or the answers say what an axis shows, at most %d characters each; otherwise leave them out. Never set them for PIE."""
            .formatted(40);

    /**
     * Not passed through formatted, so the text is used exactly as written.
     */
    private static final String CHART_RULES = """
            Use only figures written in the source, as plain JSON numbers without symbols or thousands separators. Put the unit in `unit`.
            Never compute, estimate or round values.
            When the request explicitly asks for random, sample, example or made-up values, make up plausible values for the categories and measure it names instead, and still return the JSON.
            When the request or the answers name a chart type, use it: a bar graph or bar chart is COLUMN unless it asks for horizontal bars, then BAR.
            Otherwise choose PIE only for shares of one whole, LINE for a trend over time, BAR when category labels are long, and COLUMN otherwise.""";

    /**
     * Shared by the description prompt, the image prompt and the edit instruction, so all three
     * forbid lettering with identical wording.
     */
    private static final String NO_LETTERING_RULE =
            "The picture contains no words, letters, numbers, labels, captions or signs with lettering.";

    /**
     * Describes the picture, choosing the style and aspect. An image model garbles lettering, so the
     * prompt keeps it out of the picture entirely.
     */
    private static final String ILLUSTRATION_DESCRIPTION_PROMPT = """
            You write the description of one picture that an AI image model draws for a proposal document.
            Describe it from the request, the selected text, the document excerpts and any answers, in plain visual terms: the subject, the setting, the composition and the colours.
            %1$s Image models garble text, so never ask for any.
            Never include logos, brand marks or real people's likenesses unless the request asks for them.
            Use the style FLAT, a clean flat vector illustration, unless the request or the answers ask for a photo or a photo-realistic picture; then use PHOTO.
            Use the aspect WIDE, a landscape picture, unless the request or the answers ask for a square picture; then use SQUARE.
            When a current picture is given, rewrite its description to apply the request and keep everything else unchanged.
            Keep the description to at most %2$d characters, and give the picture a short title in Title Case.
            Return ONLY a JSON object with this exact shape, no markdown, no code fences:
            {"title":"string","description":"string","style":"FLAT|PHOTO","aspect":"WIDE|SQUARE"}"""
            .formatted(NO_LETTERING_RULE, 2000);

    /**
     * Selected by illustrationImagePrompt; the flat line is the fallback for any style other than
     * exactly "PHOTO".
     */
    private static final String FLAT_STYLE_LINE = "Style: a clean, flat vector illustration.";
    private static final String PHOTO_STYLE_LINE = "Style: a photo-realistic picture.";

    /**
     * Starts the section that illustrationDescriptionUserPrompt adds only when a picture is being
     * revised.
     */
    private static final String CURRENT_PICTURE_HEADER = "Current picture:\n";

    private static final String REQUEST_HEADER = "Request:\n";
    private static final String SELECTION_HEADER = "Selected text:\n";
    private static final String DOCUMENTS_HEADER = "Document excerpts:\n";
    private static final String ANSWERS_HEADER = "Answers to follow-up questions:\n";
    private static final String CURRENT_DIAGRAM_HEADER = "Current diagram:\n";
    /**
     * Stands in for a null or blank request, selection, answer block or title, and for a missing
     * current diagram, so each header is always followed by text.
     */
    private static final String NONE = "(none)";
    private static final String LINE_BREAK = "\n";
    /**
     * Separates prompt sections with a blank line; LINE_BREAK instead joins the pieces of one
     * system prompt.
     */
    private static final String SECTION_BREAK = "\n\n";

    /**
     * Appended only after answers exist, steering the model away from ASK and NO_SOURCE once the
     * user has chosen.
     */
    private static final String ANSWERED_INSTRUCTION =
            "The user has answered your questions above. Choose NEW or UPDATE and draw their choice with what the text supports.";

    /**
     * Always the last paragraph of updatePrompt, after the current diagram JSON it refers to.
     */
    private static final String UPDATE_INSTRUCTION =
            "Return the full updated diagram as JSON, applying the request and keeping everything else unchanged.";

    /**
     * The class holds only static members and is never instantiated.
     */
    private GraphicPromptCatalog() {
    }

    /**
     * Returns the string built at class load, so every call yields the same text.
     */
    public static String decisionSystemPrompt() {
        return DECISION_SYSTEM_PROMPT;
    }

    /**
     * Always emits four sections in fixed order, so the model sees explicit "(none)" markers
     * rather than missing headers. For example, with no diagram, no answers and 1 round left, the
     * prompt ends "Current diagram:\n(none)\n\nAnswers to follow-up questions:\n(none)\n\nQuestion
     * rounds remaining: 1". remainingRounds is printed as given, including 0.
     */
    public static String decisionUserPrompt(GraphicSource source,
                                            GraphicDiagram currentDiagram,
                                            List<ClarificationAnswer> answers,
                                            int remainingRounds) {
        // Rendered once and reused both as the answers section and as the test for whether the
        // answered instruction is added.
        String rendered = renderAnswers(answers);
        String prompt = String.join(SECTION_BREAK,
                sourceSection(source),
                CURRENT_DIAGRAM_HEADER + currentDiagramSummary(currentDiagram),
                ANSWERS_HEADER + orNone(rendered),
                "Question rounds remaining: " + remainingRounds);
        // A rendering that is blank after stripping counts as no answers, so the instruction is
        // not appended.
        return rendered.isEmpty() ? prompt : prompt + SECTION_BREAK + ANSWERED_INSTRUCTION;
    }

    public static String generationSystemPrompt(GraphicFamily family) {
        // The switch covers every enum constant without a default, so a new family fails to
        // compile until it is handled, and a null family throws NullPointerException. The chart
        // prompt skips DIAGRAM_SHAPE and DIRECTION_OVERRIDE, and ILLUSTRATION returns the
        // picture-description prompt instead of a JSON diagram prompt.
        return switch (family) {
            // Organisation charts, reporting lines, work breakdown structures.
            case HIERARCHY -> diagramPrompt(family, HIERARCHY_RULES);
            // Processes, workflows, escalation paths with decisions.
            case FLOW -> diagramPrompt(family, FLOW_RULES);
            // Timelines, phases and milestones in chronological order.
            case SEQUENCE -> diagramPrompt(family, SEQUENCE_RULES);
            // Concept of operations, with zones and the flows between them.
            case ZONES -> diagramPrompt(family, ZONES_RULES);
            // Bar, column, line or pie charts of figures the source writes.
            case CHART -> String.join(LINE_BREAK,
                    COMMON_RULES,
                    CHART_OVERRIDE,
                    CHART_SHAPE,
                    CHART_RULES);
            // Describes a picture rather than a diagram; the image model draws it.
            case ILLUSTRATION -> illustrationDescriptionPrompt();
        };
    }

    /** The system prompt that turns the ask into the picture description. */
    public static String illustrationDescriptionPrompt() {
        // Gives the same text as generationSystemPrompt(ILLUSTRATION).
        return ILLUSTRATION_DESCRIPTION_PROMPT;
    }

    /** The user prompt behind the picture description: the sources, then any current picture to revise. */
    public static String illustrationDescriptionUserPrompt(
            GraphicSource source, List<ClarificationAnswer> answers, GraphicDiagram currentIllustration) {
        // Reuses the diagram source layout, so request, selection, excerpts and answers read the
        // same for pictures as for diagrams.
        String prompt = newDiagramPrompt(source, answers);
        // Without a current picture the prompt describes a new one and omits the current-picture
        // section.
        if (currentIllustration == null) {
            return prompt;
        }
        // Each field goes through orNone, so a picture without a stored style prints "Style:
        // (none)" and the four lines keep a fixed order.
        return prompt + SECTION_BREAK + CURRENT_PICTURE_HEADER
                + String.join(LINE_BREAK,
                        "Title: " + orNone(currentIllustration.title()),
                        "Description: " + orNone(currentIllustration.description()),
                        "Style: " + orNone(currentIllustration.style()),
                        "Aspect: " + orNone(currentIllustration.aspect()));
    }

    /** The prompt sent to the image model: the description, the style line, and the no-text rule. */
    public static String illustrationImagePrompt(String description, String style) {
        // The match is exact and case-sensitive: null, "FLAT" or "photo" all get the flat style
        // line.
        String styleLine = "PHOTO".equals(style) ? PHOTO_STYLE_LINE : FLAT_STYLE_LINE;
        // description must be non-null because it is stripped. The style line and the lettering
        // rule share one paragraph, joined by a space.
        return String.join(SECTION_BREAK, description.strip(), styleLine + " " + NO_LETTERING_RULE);
    }

    /** The instruction for editing a picture: the ask, plus the no-text rule. */
    public static String illustrationEditInstruction(String request) {
        // The request must be non-null. The lettering rule follows as its own paragraph, so edits
        // also keep text out of the picture.
        return request.strip() + SECTION_BREAK + NO_LETTERING_RULE;
    }

    /**
     * Unlike the decision prompt, an empty answer rendering drops the answers header entirely
     * rather than printing "(none)".
     */
    public static String newDiagramPrompt(GraphicSource source, List<ClarificationAnswer> answers) {
        String renderedAnswers = renderAnswers(answers);
        if (renderedAnswers.isEmpty()) {
            // Here the whole prompt is just the request, selection and optional excerpts.
            return sourceSection(source);
        }
        return sourceSection(source) + SECTION_BREAK + ANSWERS_HEADER + renderedAnswers;
    }

    /**
     * The current diagram JSON is inserted verbatim, without stripping or validation, between the
     * sources and the update instruction. A null argument would print as "null" through string
     * concatenation.
     */
    public static String updatePrompt(GraphicSource source,
                                      List<ClarificationAnswer> answers,
                                      String currentDiagramJson) {
        return String.join(SECTION_BREAK,
                newDiagramPrompt(source, answers),
                CURRENT_DIAGRAM_HEADER + currentDiagramJson,
                UPDATE_INSTRUCTION);
    }

    /** Appends why the previous reply was rejected, so a retry can fix its own mistake. */
    public static String withRejection(String userPrompt, String problem) {
        // Adds one more paragraph to whatever prompt is passed, so passing an already-rejected
        // prompt keeps the earlier rejection notes and adds the new one after them.
        return userPrompt + SECTION_BREAK + "Your previous reply was rejected: " + problem
                + " Return the whole JSON object again with that fixed.";
    }

    /**
     * Order matters: common rules, then the example shape naming this family, then the direction
     * override, then the family rules the override refers to, joined by single line breaks.
     */
    private static String diagramPrompt(GraphicFamily family, String familyRules) {
        return String.join(LINE_BREAK,
                COMMON_RULES,
                DIAGRAM_SHAPE.formatted(family.name()),
                DIRECTION_OVERRIDE,
                familyRules);
    }

    /**
     * Request and selection always appear, with "(none)" when empty. documentsText must be
     * non-null because isBlank is called on it.
     */
    private static String sourceSection(GraphicSource source) {
        String requestAndSelection = REQUEST_HEADER + orNone(source.request())
                + SECTION_BREAK + SELECTION_HEADER + orNone(source.selection());
        // Blank excerpts omit the documents header altogether rather than printing "(none)".
        if (source.documentsText().isBlank()) {
            return requestAndSelection;
        }
        return requestAndSelection + SECTION_BREAK + DOCUMENTS_HEADER + source.documentsText().strip();
    }

    /**
     * Gives the model only the family and title, not the nodes. For example, a FLOW diagram titled
     * "Title A" renders as FLOW titled "Title A", and a null title renders as empty quotes.
     */
    private static String currentDiagramSummary(GraphicDiagram currentDiagram) {
        if (currentDiagram == null) {
            return NONE;
        }
        return currentDiagram.family() + " titled \"" + Objects.toString(currentDiagram.title(), "") + "\"";
    }

    private static String renderAnswers(List<ClarificationAnswer> answers) {
        // Stripping makes a whitespace-only rendering empty, which the callers' isEmpty checks
        // rely on.
        return ClarificationSupport.renderAnswers(answers).strip();
    }

    private static String orNone(String text) {
        // Null and blank both map to "(none)". Other text is stripped so that surrounding
        // whitespace cannot add stray blank lines between sections.
        return text == null || text.isBlank() ? NONE : text.strip();
    }
}
