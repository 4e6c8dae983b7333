/*
 * Describes one reopened writer conversation as nested records whose JSON is flattened with
 * JsonUnwrapped and stripped of null fields by NON_NULL. For example, a Ref with id 5 and title
 * "Plan" puts "id":5 and "title":"Plan" at the top level beside pageParams and turns. Each Turn
 * likewise places its exchange's question, answer and clarificationAnswers directly on the turn
 * object.
 */
package com.calvitra.visi.writer.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.calvitra.visi.conversation.dto.VisiConversationPlacement;
import com.calvitra.visi.dto.ClarificationAnswer;
import com.calvitra.visi.graphics.model.GraphicDiagram;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

/**
 * Reopen snapshot for one writer conversation. Locator and placement fields
 * are {@link JsonUnwrapped} so each Java value stays cohesive while the wire
 * stays flat.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record VisiWriterConversationDetail(
        @JsonUnwrapped Ref ref,
        Map<String, String> pageParams,
        @JsonUnwrapped VisiConversationPlacement placement,
        RestoredSelection sourceSelection,
        List<Turn> turns) {

    /** Availability marker values. */
    public static final String AVAILABLE = "AVAILABLE";

    /**
     * Citation and Source hold availability as a plain String, so nothing in these types limits it
     * to these two values.
     */
    public static final String UNAVAILABLE = "UNAVAILABLE";

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record Ref(int id, String surface, String conversationKey, String title) {}

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record Exchange(String question, String answer, List<ClarificationAnswer> clarificationAnswers) {}

    /**
     * createdAt is written as a string through JsonFormat rather than as a numeric timestamp; seq
     * is always present because it is primitive.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record Turn(int seq,
                       String turnRef,
                       @JsonUnwrapped Exchange exchange,
                       List<Citation> citations,
                       List<Source> sources,
                       @JsonFormat(shape = JsonFormat.Shape.STRING) OffsetDateTime createdAt,
                       Graphic graphic) {}

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record Graphic(String family, String origin, GraphicDiagram diagram) {}

    /**
     * Unwrapping puts documentId, documentName, collectionId and collectionName on the citation
     * itself; when document or collection is null, its fields are simply absent.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record Citation(int citationNumber,
                           String sourceRef,
                           String sourceKind,
                           @JsonUnwrapped CitedDocument document,
                           @JsonUnwrapped CitedCollection collection,
                           String availability) {}

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record CitedDocument(Integer documentId, String documentName) {}

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record CitedCollection(Integer collectionId, String collectionName) {}

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record Source(String sourceRef,
                         String sourceKind,
                         String label,
                         String collectionLabel,
                         String usage,
                         String availability) {}

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record RestoredSelection(List<SelectedDocument> documents,
                                    List<SelectedCollection> collections,
                                    List<String> unavailable) {}

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record SelectedDocument(Integer documentId, String hash, String label) {}

    /**
     * documentCount is primitive, so a collection with no count still shows 0 rather than omitting
     * the field.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record SelectedCollection(Integer collectionId, String label, int documentCount) {}
}
