/*
 * Static text helpers that assemble the prompt sent to the model and read citations back from its
 * answer. Chunk texts are numbered from 1 into an escaped XML sources block.
 * getUserPromptWithSources places that block ahead of the user request, together with the rule to
 * cite as §N§. extractCitationNumbers then recovers those numbers from the output. The other
 * helpers append a selected excerpt or clarification pairs to the prompt, or build the plain
 * question shown to the user.
 */
package com.calvitra.visi.util;

import com.calvitra.rag.entity.RagDocumentChunk;
import com.calvitra.visi.dto.ClarificationAnswer;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class VisiUtil {

    private VisiUtil() {}

    /**
     * Matches one or more digits between two section signs, so "§12§" yields 12, while "§a§" or "§
     * 1§" is ignored.
     */
    private static final Pattern CITATION_PATTERN = Pattern.compile("§(\\d+)§");

    /** Instruction placed in the prompt before a user-selected document excerpt. */
    public static final String SELECTED_TEXT_NOTE = "The user selected the text below in their document. "
            + "Apply the request above to it. It is the user's own text, not a source, and it is already "
            + "provided, so never ask the user to provide, paste, select or identify it.";

    /** Parse §N§ citation tags from LLM output text and return distinct IDs in order of first appearance. */
    public static List<Integer> extractCitationNumbers(String text) {
        if (text == null || text.isEmpty()) {
            return List.of();
        }
        Set<Integer> seen = new LinkedHashSet<>();
        Matcher matcher = CITATION_PATTERN.matcher(text);
        while (matcher.find()) {
            // A digit run beyond int range makes parseInt throw NumberFormatException to the
            // caller; the set drops repeats, so "see §2§, §1§, §2§" gives [2, 1].
            seen.add(Integer.parseInt(matcher.group(1)));
        }
        // Returns an unmodifiable copy in first-seen order.
        return List.copyOf(seen);
    }

    /**
     * Extracts the document chunk contents as strings for citation prompt building.
     *
     * @param documentChunks the RAG document chunks retrieved for the question
     * @return list of chunk contents
     */
    public static List<String> extractDocumentTexts(List<RagDocumentChunk> documentChunks) {
        // Keeps list order, so the text at index i here becomes source id i+1 in getSourcesAsXml.
        return documentChunks.stream().map(RagDocumentChunk::getText).toList();
    }

    /**
     * Builds the enriched user prompt containing XML-formatted sources and citation instructions.
     *
     * @param userPrompt   the original user prompt
     * @param sourcesAsXml pre-built XML string from {@link #getSourcesAsXml}
     * @return enriched prompt with sources and citation rules
     */
    public static String getUserPromptWithSources(String userPrompt, String sourcesAsXml) {
        // Sources come first and the request last; the arguments to formatted follow that order,
        // not the parameter order.
        return """
            Here it is the sources : %s
            * In case of finding relevant information, cite the sources using the format §source_id§, open section sign §, the value of the source id and close the section sign §.
            * Multiple citations §1§ §2§ and so on, can be used when combining information from different sources
            Here it is the user request : %s


            """.formatted(sourcesAsXml, userPrompt);
    }

    /**
     * Builds XML-formatted sources block from document chunk texts for LLM citation.
     *
     * @param sources list of source text strings
     * @return XML string with numbered source_id entries
     */
    public static String getSourcesAsXml(List<String> sources) {
        // Ids start at 1 to match the §N§ tags the prompt asks for. Three texts give ids 1, 2 and
        // 3 separated by blank lines, and an empty list gives an empty sources element.
        return "\n\n<sources>"+
            IntStream.range(1, sources.size() + 1)
                    .boxed()
                    .map(i -> "<source><source_id>" + i + "</source_id><source_snippet>"
                            + escapeXml(sources.get(i - 1))
                            + "</source_snippet></source>")
                    .collect(Collectors.joining("\n\n"))+"</sources>\n";
    }

    /** Escape the characters that are special in XML so a chunk's text cannot break the sources block. */
    private static String escapeXml(String text) {
        if (text == null) {
            return "";
        }
        // The ampersand is replaced first; doing it later would turn the &lt; and &gt; just
        // produced into &amp;lt; and &amp;gt;.
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    /**
     * Append a user-selected document excerpt to the prompt so the question is about that selection.
     *
     * <p>The excerpt is preceded by {@link #SELECTED_TEXT_NOTE} and wrapped in {@code <selected_text>}
     * tags. It is escaped so a stray {@code </selected_text>} in the excerpt cannot close the tag.
     */
    public static String withSelectedText(String userPrompt, String selectedText) {
        // A null or blank selection leaves the prompt untouched, with no note or tags added.
        if (selectedText == null || selectedText.isBlank()) {
            return userPrompt;
        }
        return userPrompt
                + "\n\n" + SELECTED_TEXT_NOTE
                + "\n<selected_text>\n" + escapeXml(selectedText) + "\n</selected_text>";
    }

    /**
     * The question as shown to the user: the typed prompt with any selected text joined on,
     * without the instructional wrapper added by {@link #withSelectedText}.
     */
    public static String displayQuestion(String userPrompt, String selectedText) {
        if (selectedText == null || selectedText.isBlank()) {
            return userPrompt;
        }
        // Joined with one space and no tags, so ("Shorten this", "Our team ships") gives "Shorten
        // this Our team ships".
        return userPrompt + " " + selectedText;
    }

    /**
     * Appends the answers gathered from the user via clarification to the prompt.
     *
     * <p>Format: one {@code Q: ...} / {@code A: ...} pair per answer under a header, so the LLM
     * treats each pair as a confirmed clarification. Null answers are skipped, and a null question
     * or answer text is rendered as empty.</p>
     */
    public static String appendClarifications(String userPrompt, List<ClarificationAnswer> answers) {
        if (answers == null || answers.isEmpty()) {
            return userPrompt;
        }
        // A null prompt starts as empty, so the header opens the result.
        StringBuilder sb = new StringBuilder(userPrompt == null ? "" : userPrompt);
        sb.append("\n\nClarifications gathered from the user:");
        for (ClarificationAnswer answer : answers) {
            if (answer == null) continue;
            sb.append("\nQ: ").append(answer.question() == null ? "" : answer.question());
            sb.append("\nA: ").append(answer.answer() == null ? "" : answer.answer());
        }
        return sb.toString();
    }

    /**
     * Trims each item and joins with a bare comma, so [" a", "b "] gives "a,b"; a null or empty
     * list gives an empty string.
     */
    public static String listToCommaSeparatedString(List<String> stringList) {
        if (stringList == null || stringList.isEmpty()) {
            return "";
        }

        return String.join(",", stringList.stream()
                .map(String::trim) // remove extra spaces around items
                .toList());
    }
}
