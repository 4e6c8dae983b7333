/*
 * A versioned list of the sources a turn drew on, each Item giving its source reference, kind,
 * optional document and collection names, content version token and usage. Item's accessors reach
 * into the nested Named values, so callers can read ids and labels without null checks.
 */
package com.calvitra.visi.writer.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * The sources one writer conversation turn used, and how each was used.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record WriterTurnSources(int version, List<Item> items) {

    public static final WriterTurnSources NONE = new WriterTurnSources(1, List.of());

    public enum Usage { CONTEXT, SEARCH_SCOPE }

    /**
     * The kind of content version token carried in a {@link ContentIdentity}.
     */
    public enum IdentityKind { RAG_HASH, CONTENT_SHA256 }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record ContentIdentity(IdentityKind kind, String value) {}

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record Named(Integer id, String label) {}

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record Item(
            String sourceRef,
            String kind,
            Named document,
            Named collection,
            ContentIdentity contentIdentity,
            Usage usage) {

        /**
         * Returns null when there is no document rather than throwing; the three accessors below
         * follow the same rule, with label() giving the document's label and collectionLabel() the
         * collection's.
         */
        public Integer documentId() {
            return document == null ? null : document.id();
        }

        public String label() {
            return document == null ? null : document.label();
        }

        public Integer collectionId() {
            return collection == null ? null : collection.id();
        }

        public String collectionLabel() {
            return collection == null ? null : collection.label();
        }
    }

    /**
     * Null becomes an empty list and any other list is copied as an unmodifiable list.
     */
    public WriterTurnSources {
        items = items == null ? List.of() : List.copyOf(items);
    }
}
