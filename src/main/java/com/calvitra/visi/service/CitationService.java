/*
 * Sends the citations of a renumbered answer to the client as events on the request session.
 * sendCitations normalizes its inputs. It then emits one payload or, above ten passages, batches
 * of five in order with a short pause between them. Each passage becomes a JSON entry with its
 * number, its chunk text and metadata, and its excerpt offsets. When the chunk's metadata id
 * matches the source map, the entry also carries its document and collection identity. The pauses
 * block the calling thread.
 */
package com.calvitra.visi.service;

import com.calvitra.rag.entity.RagDocumentChunk;
import com.calvitra.sse.transientstream.RequestSession;
import com.calvitra.visi.dto.CitationSource;
import com.calvitra.visi.sse.VisiChatEvent;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class CitationService {

    private static final Logger log = LoggerFactory.getLogger(CitationService.class);

    public static final String CHAT_CITATIONS_EVENT = "visi-chat-citations-event";

    /**
     * Exactly 10 passages still go out in a single payload; 11 or more are split.
     */
    private static final int LARGE_CITATION_THRESHOLD = 10;
    /**
     * Pause between batches, in milliseconds.
     */
    private static final int BATCH_DELAY_MS = 50;
    private static final int BATCH_SIZE = 5;

    private static final String METADATA_ID = "id";
    private static final String FIELD_SOURCE_KIND = "sourceKind";
    private static final String FIELD_DOCUMENT_ID = "documentId";
    private static final String FIELD_DOCUMENT_NAME = "documentName";
    private static final String FIELD_COLLECTION_ID = "collectionId";
    private static final String FIELD_COLLECTION_NAME = "collectionName";
    private static final String FIELD_EXCERPT = "excerpt";
    private static final String FIELD_EXCERPTS = "excerpts";

    /**
     * @param renumbered    the answer with its final citation numbers; its passages carry the
     *                      excerpts those numbers highlight in the answer
     * @param sourcesByHash source identity keyed by the chunk's metadata id, used to enrich each
     *                      citation chunk ; may be null or empty
     */
    public void sendCitations(
            RequestSession<VisiChatEvent> session,
            CitationRenumbering.RenumberedAnswer renumbered,
            Map<String, CitationSource> sourcesByHash) {

        // Nothing is emitted for a null answer or one without passages, so no done flag reaches
        // the client either.
        if (renumbered == null || renumbered.passages().isEmpty()) {
            return;
        }

        List<CitationRenumbering.CitedPassage> passages = renumbered.passages();
        // A null map becomes empty, so addSource can look up without a null check.
        Map<String, CitationSource> sources = sourcesByHash == null ? Map.of() : sourcesByHash;

        if (shouldSendInBatches(passages)) {
            sendCitationsInBatches(session, passages, sources);
        } else {
            JSONObject payload = createCitationPayload(passages, sources);
            sendPayload(session, payload);
        }
    }

    private boolean shouldSendInBatches(List<CitationRenumbering.CitedPassage> passages) {
        return passages.size() > LARGE_CITATION_THRESHOLD;
    }

    private JSONObject createCitationPayload(
            List<CitationRenumbering.CitedPassage> citedChunks,
            Map<String, CitationSource> sourcesByHash) {

        // Single-payload shape: a citations array of numbers, a parallel citationChunks array and
        // done set to true.
        JSONObject payload = new JSONObject();
        payload.put("citations", buildCitationNumbers(citedChunks));
        payload.put("citationChunks", buildCitationChunks(citedChunks, sourcesByHash));
        payload.put("done", true);
        return payload;
    }

    /**
     * Batches use their own keys plus batchIndex and isLastBatch; done appears only on the last
     * batch, which is how completion is signalled.
     */
    private JSONObject createBatchPayload(CitationBatch batch, Map<String, CitationSource> sourcesByHash) {
        JSONObject payload = new JSONObject();
        payload.put("citationsBatch", buildCitationNumbers(batch.chunks()));
        payload.put("citationChunksBatch", buildCitationChunks(batch.chunks(), sourcesByHash));
        payload.put("batchIndex", batch.index());
        payload.put("isLastBatch", batch.isLast());

        if (batch.isLast()) {
            payload.put("done", true);
        }

        return payload;
    }

    private void sendPayload(RequestSession<VisiChatEvent> session, JSONObject payload) {
        // toMap converts the JSON tree into plain maps and lists before it is handed to the event.
        session.emit(VisiChatEvent.data(CHAT_CITATIONS_EVENT, payload.toMap()));
    }

    private JSONArray buildCitationNumbers(List<CitationRenumbering.CitedPassage> citedChunks) {
        JSONArray citationNumbers = new JSONArray();
        for (CitationRenumbering.CitedPassage cited : citedChunks) {
            citationNumbers.put(cited.citationNumber());
        }
        return citationNumbers;
    }

    /**
     * Example: 12 passages give batches [0,5), [5,10) and [10,12) with indices 0, 1 and 2, the
     * last one flagged, and two pauses. An interrupt during a pause stops the loop, so later
     * batches and the done flag are never sent.
     */
    private void sendCitationsInBatches(
            RequestSession<VisiChatEvent> session,
            List<CitationRenumbering.CitedPassage> citedChunks,
            Map<String, CitationSource> sourcesByHash) {

        int total = citedChunks.size();
        int batchIndex = 0;

        for (int startIndex = 0; startIndex < total; startIndex += BATCH_SIZE) {
            int endIndex = Math.min(startIndex + BATCH_SIZE, total);
            List<CitationRenumbering.CitedPassage> batchChunks = citedChunks.subList(startIndex, endIndex);
            boolean isLastBatch = endIndex >= total;

            CitationBatch batch = new CitationBatch(batchChunks, batchIndex, isLastBatch);
            JSONObject payload = createBatchPayload(batch, sourcesByHash);

            sendPayload(session, payload);

            batchIndex++;

            if (!isLastBatch && !waitBetweenBatches()) {
                return;
            }
        }
    }

    /**
     * On interrupt, it restores the thread's interrupt flag for the caller and reports false.
     */
    private boolean waitBetweenBatches() {
        try {
            Thread.sleep(BATCH_DELAY_MS);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private JSONArray buildCitationChunks(
            List<CitationRenumbering.CitedPassage> citedChunks,
            Map<String, CitationSource> sourcesByHash) {

        JSONArray result = new JSONArray();

        if (citedChunks == null) {
            return result;
        }

        for (CitationRenumbering.CitedPassage cited : citedChunks) {
            result.put(buildChunkEntry(cited, sourcesByHash));
        }

        return result;
    }

    /**
     * The entry holds citationNumber and the chunk with text and metadata when present. It adds
     * excerpt and excerpts when the passage has excerpts, then the optional source fields.
     */
    private JSONObject buildChunkEntry(
            CitationRenumbering.CitedPassage cited, Map<String, CitationSource> sourcesByHash) {

        RagDocumentChunk chunk = cited.chunk();
        JSONObject chunkObj = new JSONObject();

        if (chunk.getText() != null) {
            chunkObj.put("text", chunk.getText());
        }

        if (chunk.getMetadata() != null) {
            chunkObj.put("metadata", new JSONObject(chunk.getMetadata()));
        }

        JSONObject entry = new JSONObject();
        entry.put("citationNumber", cited.citationNumber());
        entry.put("chunk", chunkObj);

        // The overall excerpt of the cited passage, when one was located.
        if (cited.excerpts() != null) {
            entry.put(FIELD_EXCERPT, excerptJson(cited.excerpts().overall()));

            // Every occurrence is highlighted on its own, so each answer marker is linked to
            // the occurrence it points at.
            JSONArray byOccurrence = new JSONArray();
            // An empty byOccurrence list still produces an empty excerpts array.
            cited.excerpts().byOccurrence().forEach(excerpt -> byOccurrence.put(excerptJson(excerpt)));
            entry.put(FIELD_EXCERPTS, byOccurrence);
        }

        addSource(entry, chunk, sourcesByHash);
        return entry;
    }

    /**
     * Source fields are added only when the metadata id resolves to an entry. Otherwise the entry
     * goes out without them, and the metadata keys are logged at debug level.
     */
    private void addSource(JSONObject entry, RagDocumentChunk chunk, Map<String, CitationSource> sourcesByHash) {
        String hash = resolveHash(chunk);
        CitationSource source = hash == null ? null : sourcesByHash.get(hash);

        if (source == null) {
            log.debug(
                    "No source identity for cited chunk, metadata keys: {}",
                    chunk.getMetadata() == null ? "none" : chunk.getMetadata().keySet());
            return;
        }

        // Kind and documentId are written for every matched source; the name and collection fields
        // only when non-null.
        entry.put(FIELD_SOURCE_KIND, source.kind().name());
        entry.put(FIELD_DOCUMENT_ID, source.documentId());

        if (source.documentName() != null) {
            entry.put(FIELD_DOCUMENT_NAME, source.documentName());
        }
        if (source.collectionId() != null) {
            entry.put(FIELD_COLLECTION_ID, source.collectionId());
        }
        if (source.collectionName() != null) {
            entry.put(FIELD_COLLECTION_NAME, source.collectionName());
        }
    }

    /**
     * Trimming keeps surrounding whitespace from breaking the map lookup; the result is null when
     * the metadata or its id is missing.
     */
    private String resolveHash(RagDocumentChunk chunk) {
        if (chunk.getMetadata() == null) {
            return null;
        }
        Object hash = chunk.getMetadata().get(METADATA_ID);
        return hash == null ? null : hash.toString().trim();
    }

    /**
     * Offsets and the located flag of one excerpt, as produced by the locator.
     */
    private static org.json.JSONObject excerptJson(com.calvitra.visi.service.CitationExcerptLocator.Excerpt excerpt) {
        return new org.json.JSONObject()
                .put("start", excerpt.start())
                .put("end", excerpt.end())
                .put("located", excerpt.located());
    }

    /**
     * One slice of passages with its position and whether it ends the list.
     */
    private record CitationBatch(List<CitationRenumbering.CitedPassage> chunks, int index, boolean isLast) {}
}
