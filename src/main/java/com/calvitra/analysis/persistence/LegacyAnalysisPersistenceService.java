/*
 * Writes document analysis results and noun-phrase data through shared persistence utilities and
 * repositories. Paragraph and spreadsheet results go to the utilities service, with IOException
 * rethrown as SQLException. Noun phrases are rebuilt per folder and document in a fixed order: old
 * rows are deleted, new phrases are inserted in batch, their generated ids are paired with nouns,
 * and then logical groupings are recomputed against nouns already in the folder.
 */
package com.calvitra.analysis.persistence;

import com.google.common.collect.HashMultimap;
import com.calvitra.db.AnalysisPersistenceUtilsService;
import com.calvitra.document.repository.FolderNounGroupRepository;
import com.calvitra.document.repository.NounPhraseRepository;
import com.calvitra.entity.NounFrequencyList;
import com.calvitra.properties.ThresholdSettings;
import com.calvitra.settings.service.ReadabilityThresholdService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Slf4j
public class LegacyAnalysisPersistenceService implements AnalysisPersistenceService {

    private static final String NO_LOGICAL_GROUP_TEXT = "(no logical grouping)";

    private final AnalysisPersistenceUtilsService analysisPersistenceUtilsService;
    private final ReadabilityThresholdService readabilityThresholdService;
    private final NounPhraseRepository nounPhraseRepository;
    private final FolderNounGroupRepository folderNounGroupRepository;

    @Override
    public void persistParagraphs(int targetId, List<String> analysisJsonList, List<String> whitelist, ThresholdSettings thresholds) throws SQLException {
        try {
            // Readability thresholds are read from readabilityThresholdService on each call, not
            // taken from the thresholds argument.
            var thresholdSettings = readabilityThresholdService.getReadabilityThresholdSettings();
            analysisPersistenceUtilsService.persistParagraphsAnalysis(targetId, whitelist, thresholdSettings, analysisJsonList);
        } catch (IOException e) {
            // Wrapping the IOException keeps SQLException as the only checked exception callers
            // must handle.
            throw new SQLException("Failed to persist paragraphs", e);
        }
    }

    @Override
    public void persistExcelCells(int targetId, List<String> analysisJsonList) throws SQLException {
        try {
            analysisPersistenceUtilsService.persistExcelAnalysis(targetId, analysisJsonList);
        } catch (IOException e) {
            throw new SQLException("Failed to persist excel cells", e);
        }
    }

    @Override
    public void deleteParagraphs(int targetId) {
    }

    @Override
    public String getLanguageSample(List<String> analysisJsonList) {
        return "";
    }

    @Override
    public void persistNounPhrases(int documentId, int folderId, NounFrequencyList termFrequency) throws SQLException {
        // Old phrases and noun groups for this folder and document are removed first, so a repeat
        // call rebuilds them rather than stacking new rows on the old ones.
        nounPhraseRepository.deleteNounPhrases(folderId, documentId);
        folderNounGroupRepository.deleteDocNounGroups(folderId, documentId);

        List<Object[]> nouns = new ArrayList<>();
        HashMultimap<String, Integer> groups = HashMultimap.create();

        List<Object[]> nounsWithInfo = new ArrayList<>();
        List<NounFrequencyList.NounFrequencyInfo> phrases = termFrequency.getNounPhraseList();
        for (NounFrequencyList.NounFrequencyInfo nextPhrase : phrases) {
            List<String> nounsPopularCase = nextPhrase.getNounsByMostPopularCase();
            String phrase = nextPhrase.getNounPhraseByMostPopularCase();
            // Row layout is documentId, phrase, frequency and the noun list; the loop below reads
            // the noun list back from index 3.
            nounsWithInfo.add(new Object[]{documentId, phrase, nextPhrase.frequency, nounsPopularCase});
        }

        // The id at position i is paired with row i of nounsWithInfo, so the batch must return ids
        // in insertion order and one per row.
        List<Integer> nounPhraseIds = nounPhraseRepository.addNounPhrasesBatch(folderId, nounsWithInfo);

        for (int i = 0; i < nounsWithInfo.size(); i++) {
            // The unchecked cast holds because every row was built with a List<String> at index 3.
            List<String> nounsPopularCase = (List<String>) nounsWithInfo.get(i)[3];
            int nounPhraseId = nounPhraseIds.get(i);

            for (String noun : nounsPopularCase) {
                nouns.add(new Object[]{nounPhraseId, noun});
                // HashMultimap keeps a set per noun, so a noun that repeats within one phrase adds
                // that phrase id only once.
                groups.put(noun, nounPhraseId);
            }
        }

        nounPhraseRepository.addNouns(folderId, nouns);
        folderNounGroupRepository.addDocNounGroups(folderId, groups, documentId);

        // Update logical groupings
        updateLogicalGroupings(folderId, documentId);
    }

    /**
     * Links each phrase to the folder nouns that its words match, and writes every match to the
     * noun, document-group and folder-group tables together. A phrase with no match gets the
     * placeholder grouping.
     */
    private void updateLogicalGroupings(int folderId, int docId) {
        List<Object[]> nounBatch = new ArrayList<>();
        List<Object[]> docNounBatch = new ArrayList<>();
        List<Object[]> folderNounBatch = new ArrayList<>();

        // Keys are phrase ids held as strings and are parsed with Integer.valueOf below; a
        // non-numeric key throws NumberFormatException.
        Map<String, String> phrasesWithoutNounsMap = nounPhraseRepository.getNounPhrasesWithoutNounsMap(folderId, docId);

        // Blank values are dropped; the rest split on single whitespace characters, so "risk
        // register" gives [risk, register], while a double space yields an empty word.
        Map<Integer, List<String>> wordPerPhraseMap = phrasesWithoutNounsMap.entrySet().stream()
                .filter(entry -> StringUtils.isNotBlank(entry.getValue()))
                .map(entry -> {
                    Integer nounPhraseId = Integer.valueOf(entry.getKey());
                    List<String> words = Arrays.asList(entry.getValue().split("\\s"));
                    return new AbstractMap.SimpleEntry<>(nounPhraseId, words);
                })
                .collect(HashMap::new, (m, e) -> m.put(e.getKey(), e.getValue()), HashMap::putAll);

        // The flattened word list keeps duplicates and feeds a single lookup of matching folder
        // nouns.
        List<String> ilikeNouns = wordPerPhraseMap.values().stream()
                .flatMap(List::stream)
                .toList();

        List<String> dbExistingNouns = nounPhraseRepository.getAllFolderNounsInList(folderId, ilikeNouns);

        wordPerPhraseMap.forEach((nounPhraseId, nounsList) -> {
            // The flag is an AtomicBoolean because the inner lambda cannot reassign a captured
            // local.
            AtomicBoolean isNoLogicalGrouping = new AtomicBoolean(true);
            nounsList.forEach(noun -> {
                // Matching is exact and case-sensitive on the returned list, and each check is a
                // linear scan.
                if (dbExistingNouns.contains(noun)) {
                    isNoLogicalGrouping.set(false);
                    nounBatch.add(new Object[]{nounPhraseId, noun});
                    docNounBatch.add(new Object[]{docId, nounPhraseId, noun});
                    folderNounBatch.add(new Object[]{folderId, nounPhraseId, noun});
                }
            });

            // Only phrases where no word matched get the placeholder, so every kept phrase ends up
            // with at least one grouping row.
            if (isNoLogicalGrouping.get()) {
                nounBatch.add(new Object[]{nounPhraseId, NO_LOGICAL_GROUP_TEXT});
                docNounBatch.add(new Object[]{docId, nounPhraseId, NO_LOGICAL_GROUP_TEXT});
                folderNounBatch.add(new Object[]{folderId, nounPhraseId, NO_LOGICAL_GROUP_TEXT});
            }
        });

        nounPhraseRepository.addNewNoun(folderId, nounBatch);
        folderNounGroupRepository.addNewDocNounGroup(folderId, docNounBatch);
        folderNounGroupRepository.addNewFolderNounGroup(folderId, folderNounBatch);
    }
}
