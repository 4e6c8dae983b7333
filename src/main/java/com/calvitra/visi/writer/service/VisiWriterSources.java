/*
 * Static helpers that turn one Writer turn's inputs into stored JSON-ready values. selection
 * deduplicates attached documents and collections. record keys source items by each chunk's
 * metadata id, numbering them source-1, source-2 and so on in insertion order: first the retrieved
 * chunks, then search-scope sources not retrieved. Cited ids are then treated as 1-based positions
 * in the chunk list and resolved to those items.
 */
package com.calvitra.visi.writer.service;

import com.calvitra.collection.domain.CollectionDocumentRef;
import com.calvitra.rag.entity.RagDocumentChunk;
import com.calvitra.visi.dto.CitationSource;
import com.calvitra.visi.repository.VisiDocumentRepository;
import com.calvitra.visi.writer.dto.WriterSourceSelection;
import com.calvitra.visi.writer.dto.WriterStoredCitations;
import com.calvitra.visi.writer.dto.WriterTurnSources;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

/** Builds the source selection and the recorded sources and citations of one Writer turn. */
public final class VisiWriterSources {

    /**
     * Metadata source value that marks a chunk as a whole referenced document, which switches its
     * identity to a SHA-256 of the text.
     */
    static final String REFERENCED_DOCUMENT_SOURCE = "REFERENCED_DOCUMENT";
    /**
     * Prefix of the per-turn source references, giving "source-1" for the first item.
     */
    private static final String SOURCE_REF_PREFIX = "source-";
    private static final String METADATA_ID = "id";
    private static final String METADATA_SOURCE = "source";

    /**
     * Private so the class only offers static methods.
     */
    private VisiWriterSources() {}

    /** The selected sources: distinct attached documents and the distinct collections of collection documents. */
    public static WriterSourceSelection selection(
            final List<VisiDocumentRepository.ReferencedDocument> attachedDocuments,
            final List<CollectionDocumentRef> collectionDocuments) {
        // Duplicate removal relies on the Document type's equality, so two entries collapse only
        // when that equality says they match.
        final List<WriterSourceSelection.Document> documents = attachedDocuments.stream()
                .map(document -> new WriterSourceSelection.Document(
                        document.nextgenDocumentId(), document.hash(), document.name()))
                .distinct()
                .toList();
        final Map<Integer, WriterSourceSelection.Collection> collections = new LinkedHashMap<>();
        for (final CollectionDocumentRef ref : collectionDocuments) {
            // putIfAbsent keeps the first name seen for a collection id, and the linked map keeps
            // first-seen order.
            collections.putIfAbsent(
                    ref.collectionId(), new WriterSourceSelection.Collection(ref.collectionId(), ref.collectionName()));
        }
        return new WriterSourceSelection(1, documents, List.copyOf(collections.values()));
    }

    public record Recorded(WriterTurnSources sources, WriterStoredCitations citations) {}

    /**
     * The turn's record: retrieved chunks in prompt order, then search-scope sources that were not
     * retrieved, in their map order. Citation numbers resolve only against retrieved chunks; invalid
     * ones are skipped.
     */
    public static Recorded record(
            final List<RagDocumentChunk> chunks,
            final Map<String, CitationSource> sourcesByHash,
            final List<Integer> citedSourceIds) {
        // Insertion order sets both the item order and the numbering, because each new reference
        // is derived from the map's current size.
        final Map<String, WriterTurnSources.Item> itemsByHash = new LinkedHashMap<>();
        for (final RagDocumentChunk chunk : chunks) {
            final String hash = hashOf(chunk);
            // Chunks without a metadata id, and repeats of an id already recorded, are skipped, so
            // chunks with ids a, a, b give source-1 for a and source-2 for b.
            if (hash == null || itemsByHash.containsKey(hash)) continue;
            itemsByHash.put(
                    hash,
                    item(
                            sourceRef(itemsByHash.size()),
                            sourcesByHash.get(hash),
                            hash,
                            identityOf(chunk, hash),
                            WriterTurnSources.Usage.CONTEXT));
        }
        // The mapping runs only for hashes not yet present, reading the size before insertion;
        // with a and b retrieved and scope {b, c}, only c is added, as source-3 with SEARCH_SCOPE
        // usage.
        sourcesByHash.forEach((hash, source) -> itemsByHash.computeIfAbsent(
                hash,
                missing -> item(
                        sourceRef(itemsByHash.size()),
                        source,
                        hash,
                        new WriterTurnSources.ContentIdentity(WriterTurnSources.IdentityKind.RAG_HASH, hash),
                        WriterTurnSources.Usage.SEARCH_SCOPE)));
        return new Recorded(
                new WriterTurnSources(1, List.copyOf(itemsByHash.values())),
                citations(chunks, itemsByHash, citedSourceIds));
    }

    public static WriterTurnSources searchScope(final Map<String, CitationSource> sourcesByHash) {
        // With no chunks every item is a search-scope item, and the empty citation list is
        // dropped.
        return record(List.of(), sourcesByHash, List.of()).sources();
    }

    private static WriterStoredCitations citations(
            final List<RagDocumentChunk> chunks,
            final Map<String, WriterTurnSources.Item> itemsByHash,
            final List<Integer> citedSourceIds) {
        final List<WriterStoredCitations.Chunk> cited = new ArrayList<>();
        // Numbers count only citations that are kept, so skipped ids leave no gaps.
        int citationNumber = 1;
        for (final Integer sourceId : citedSourceIds == null ? List.<Integer>of() : citedSourceIds) {
            // Ids are 1-based positions in the chunk list; with three chunks, ids [2, 0, 5, 3]
            // keep chunks 2 and 3 as citations 1 and 2.
            if (sourceId == null || sourceId < 1 || sourceId > chunks.size()) continue;
            final RagDocumentChunk chunk = chunks.get(sourceId - 1);
            final String hash = hashOf(chunk);
            // A cited chunk with no metadata id, or one not in the item map, is still recorded
            // with its chunk id but a null source reference.
            final WriterTurnSources.Item item = hash == null ? null : itemsByHash.get(hash);
            // A repeated id is recorded each time under a new citation number.
            cited.add(new WriterStoredCitations.Chunk(
                    citationNumber++, item == null ? null : item.sourceRef(), chunk.getId()));
        }
        return new WriterStoredCitations(1, cited);
    }

    /**
     * One source item; without a citation source only its reference, identity and usage are known.
     */
    private static WriterTurnSources.Item item(
            final String sourceRef,
            final CitationSource source,
            final String hash,
            final WriterTurnSources.ContentIdentity identity,
            final WriterTurnSources.Usage usage) {
        // Without a citation source the kind, document and collection stay null.
        if (source == null) {
            return new WriterTurnSources.Item(sourceRef, null, null, null, identity, usage);
        }
        return new WriterTurnSources.Item(
                sourceRef,
                source.kind().name(),
                new WriterTurnSources.Named(source.documentId(), source.documentName()),
                source.collectionId() == null
                        ? null
                        : new WriterTurnSources.Named(source.collectionId(), source.collectionName()),
                identity,
                usage);
    }

    // A fully referenced document is identified by the SHA-256 of its text; any other chunk keeps
    // its RAG hash.
    private static WriterTurnSources.ContentIdentity identityOf(final RagDocumentChunk chunk, final String hash) {
        // String.valueOf turns a missing source value into "null", so a chunk without that
        // metadata keeps its RAG hash identity.
        final boolean fullContent = chunk.getMetadata() != null
                && REFERENCED_DOCUMENT_SOURCE.equals(String.valueOf(chunk.getMetadata().get(METADATA_SOURCE)));
        return fullContent
                ? new WriterTurnSources.ContentIdentity(
                        WriterTurnSources.IdentityKind.CONTENT_SHA256,
                        DigestUtils.sha256Hex(chunk.getText() == null ? "" : chunk.getText()))
                : new WriterTurnSources.ContentIdentity(WriterTurnSources.IdentityKind.RAG_HASH, hash);
    }

    private static String hashOf(final RagDocumentChunk chunk) {
        // The id is trimmed text, so ids that differ only in surrounding spaces share one item.
        if (chunk.getMetadata() != null && chunk.getMetadata().get(METADATA_ID) != null) {
            return chunk.getMetadata().get(METADATA_ID).toString().trim();
        }
        return null;
    }

    private static String sourceRef(final int index) {
        // Turns a 0-based map size into a 1-based reference.
        return SOURCE_REF_PREFIX + (index + 1);
    }
}
