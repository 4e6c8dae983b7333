/*
 * Stores and reads per-document counts of whitelisted readability terms through the repository.
 * Writing replaces a document's stored hits wholesale: all rows for the document are deleted, then
 * one row per map entry is inserted. Reading turns those rows back into a total and a
 * term-to-count map.
 */
package com.calvitra.settings.service;

import com.calvitra.documentstore.db.tables.records.DocumentReadabilityWhitelistRecord;
import com.calvitra.dto.ReadabilityWhitelistHits;
import com.calvitra.settings.repository.DocumentReadabilityWhitelistRepository;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class DocumentReadabilityWhitelistService {

    private final DocumentReadabilityWhitelistRepository documentReadabilityWhitelistRepository;

    public DocumentReadabilityWhitelistService(DocumentReadabilityWhitelistRepository documentReadabilityWhitelistRepository) {
        this.documentReadabilityWhitelistRepository = documentReadabilityWhitelistRepository;
    }

    /**
     * Replaces any previously recorded hits for the document with the given analysis results.
     */
    public void addReadabilityWhitelistHits(int docId, Map<String, Integer> readabilityWhitelistStats) throws SQLException {
        // Deleting first makes the call a full replacement. Terms missing from the new map are not
        // left behind, and an empty or null map (a workbook, or no NLP run) leaves the document with no hits.
        this.documentReadabilityWhitelistRepository.deleteDocumentReadabilityWhitelist(docId);
        if (readabilityWhitelistStats == null) {
            return;
        }
        for (Map.Entry<String, Integer> entry : readabilityWhitelistStats.entrySet()) {
            this.documentReadabilityWhitelistRepository.insertDocumentReadabilityWhitelist(docId, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Returns the recorded whitelist hits for the document, aggregated as the total number of
     * occurrences and a map of each matched word to its number of occurrences.
     */
    public ReadabilityWhitelistHits getReadabilityWhitelistHits(int docId) throws SQLException {
        List<DocumentReadabilityWhitelistRecord> hits = this.documentReadabilityWhitelistRepository.getDocumentReadabilityWhitelist(docId);
        // The total is the sum over every returned row. For example, rows (a, 2) and (b, 3) give
        // total 5 and map {a=2, b=3}, while no rows give 0 and an empty map.
        int total = 0;
        HashMap<String, Integer> hitResults = new HashMap<>();
        for (DocumentReadabilityWhitelistRecord row : hits) {
            hitResults.put(row.getTerm(), row.getOccurrences());
            total += row.getOccurrences();
        }
        return ReadabilityWhitelistHits.builder()
                .totalOccurrences(total)
                .wordsFound(hitResults)
                .build();
    }
}
