/*
 * Shapes a saved run's result page for JSON. The dictionary, categories, terms and documents are
 * written as objects. The placement and count matrices are written as compact positional arrays to
 * keep them small. Lombok's builder assembles the record, so fields can be set in any order and
 * any field left unset stays null or zero.
 */
package com.calvitra.matrixshred.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.calvitra.matrixshred.entity.MatrixShredDocumentStatus;

import java.util.List;

import lombok.Builder;

/**
 * Saved MatrixShred result page.
 */
@Builder
public record MatrixShredResultResponse(
        int id,
        String name,
        String orientation,
        Dictionary dictionary,
        String createdAt,
        String createdByDisplayName,
        int totalHits,
        List<Category> categories,
        List<Term> terms,
        List<Placement> placements,
        List<Document> documents,
        List<Count> counts) {

    public record Dictionary(Integer id, String name) {
    }

    public record Category(int index, String name, String colour) {
    }

    public record Term(int index, String name, String type, String colour) {
    }

    /**
     * Written as a positional array in the listed order, so Placement(1, 4, "red") becomes
     * [1,4,"red"].
     */
    @JsonFormat(shape = JsonFormat.Shape.ARRAY)
    @JsonPropertyOrder({"categoryIndex", "termIndex", "colour"})
    public record Placement(int categoryIndex, int termIndex, String colour) {
    }

    public record Document(
            int position,
            String name,
            String fileType,
            MatrixShredDocumentStatus status,
            boolean available,
            int totalHits) {
    }

    /**
     * Written as a positional array in the listed order, so Count(0, 2, 7) becomes [0,2,7].
     */
    @JsonFormat(shape = JsonFormat.Shape.ARRAY)
    @JsonPropertyOrder({"documentPosition", "termIndex", "count"})
    public record Count(int documentPosition, int termIndex, int count) {
    }
}
