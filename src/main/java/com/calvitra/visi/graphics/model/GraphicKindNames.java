/*
 * Static text checks that decide whether a free-text request names a graphic family or otherwise
 * asks for a graphic, plus the user-facing label of each family. Both regexes are compiled once
 * from fixed word lists and matched anywhere in the request. mentionsGraphic widens isNamed with
 * cue words such as draw or diagram. A null request counts as asking for nothing.
 */
package com.calvitra.visi.graphics.model;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * The words a request can use to name a graphic family or to ask for a graphic.
 */
public final class GraphicKindNames {

    /** How a request names each family. */
    private static final List<String> KIND_WORDS = List.of(
            "org chart", "hierarchy", "organisation chart", "organization chart",
            "flow", "flowchart", "process", "workflow",
            "timeline", "roadmap", "milestones", "concept of operations", "conops",
            "chart", "graph", "bar", "column", "line chart", "pie",
            "picture", "photo", "illustration", "image", "drawing");

    /**
     * {@link #KIND_WORDS} as whole words, case-insensitive, optionally plural; a space inside a kind name
     * matches any run of whitespace.
     */
    private static final Pattern NAMED_KIND = Pattern.compile("\\b(?:"
            + KIND_WORDS.stream().map(w -> w.replace(" ", "\\s+")).collect(Collectors.joining("|"))
            + ")s?\\b", Pattern.CASE_INSENSITIVE);

    /** Words that ask for a graphic without naming a family. */
    private static final Pattern GRAPHIC_CUE = Pattern.compile(
            "\\b(?:draw(?:s|n|ing)?|drew"
                    + "|sketch(?:es|ed)?"
                    + "|diagrams?"
                    + "|visuali[sz](?:e|es|ed|ation)|visual(?:s|ly)?"
                    + "|plot(?:s|ted)?"
                    + "|illustrat(?:e|es|ed|ion)"
                    + "|map\\s+out|infographics?"
                    + "|structure|layout)\\b",
            Pattern.CASE_INSENSITIVE);

    /**
     * Private constructor, because the class has only static members.
     */
    private GraphicKindNames() {}

    /** Whether the request names a graphic family. */
    public static boolean isNamed(String request) {
        // find matches anywhere in the text. "two org  charts" matches through org\s+chart plus
        // the optional s. "flows" matches but "flowing" does not, because the trailing word
        // boundary fails before the i.
        return request != null && NAMED_KIND.matcher(request).find();
    }

    /** Whether the request names a family or otherwise asks for a graphic. */
    public static boolean mentionsGraphic(String request) {
        // Null gives false: isNamed returns false and the null test stops the cue matcher. For
        // example, "map out the stages" names no family and matches only the cue map\s+out.
        return isNamed(request) || request != null && GRAPHIC_CUE.matcher(request).find();
    }

    /** The user-facing name of a family. */
    public static String labelOf(GraphicFamily family) {
        // This switch expression covers every family with no default, and a null family throws
        // NullPointerException.
        return switch (family) {
            case HIERARCHY -> "Org chart";
            case FLOW -> "Process flow";
            case SEQUENCE -> "Timeline";
            case ZONES -> "Concept of operations";
            case CHART -> "Chart";
            case ILLUSTRATION -> "Picture";
        };
    }
}
