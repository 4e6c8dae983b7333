/*
 * The vital statistics of the workspace's library folders (or of one folder): how many documents,
 * words and paragraphs they hold, and the average readability figures of their analysed
 * documents, read from each document's stored analysis. Exported as CSV as well.
 */
package com.calvitra.docset.view;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.common.ContextManagerService;
import com.calvitra.common.service.CsvService;
import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.documentstore.Folder;
import com.calvitra.documentstore.VTDocument;
import com.calvitra.exception.CSVReportException;
import com.calvitra.folder.FolderRepository;
import com.calvitra.utils.CSVUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * getVitalStats builds one FolderVitalStats record per folder through statsOf, and its stream can
 * then be handed to exportCSV to be written as CSV rows.
 */
@Service
@RequiredArgsConstructor
public class FolderVitalStatsService {

    /**
     * A shared static mapper, used here only to read each document's stored analysis JSON.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * The column order must match the order of the row arrays built in exportCSV.
     */
    private static final String[] CSV_HEADER = {"Folder", "Documents", "Words", "Paragraphs",
            "Average Sentence Length", "Average Readability (Flesch)", "Average Grade Level", "Passive Sentences %"};

    private final FolderRepository folderRepository;
    private final DocumentRepository documentRepository;
    private final ContextManagerService contextManagerService;
    private final CsvService csvService;

    /** Statistics of one folder. */
    public record FolderVitalStats(int folderId, String folderName, int documentCount, long wordCount,
                                   long paragraphCount, Double averageSentenceLength, Double averageReadability,
                                   Double averageGradeLevel, Double passiveSentencePercentage) {
    }

    /** The folder's statistics, or those of every folder of the workspace when no folder is given. */
    public Stream<FolderVitalStats> getVitalStats(Integer folderId) throws SQLException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        // With a folder id, only that folder is read, looked up within the workspace; without one,
        // every folder of the workspace is read.
        List<Folder> folders = folderId == null ? folderRepository.getFolders(workspaceId)
                : List.of(folderRepository.getFolder(workspaceId, folderId));
        // Statistics are computed eagerly into a list, so all database reads happen here and not
        // when the stream is consumed.
        List<FolderVitalStats> stats = new ArrayList<>();
        for (Folder folder : folders) {
            stats.add(statsOf(folder));
        }
        return stats.stream();
    }

    public void exportCSV(Stream<FolderVitalStats> stats, HttpServletRequest request, HttpServletResponse response)
            throws IOException, CSVReportException {
        List<String[]> rows = new ArrayList<>();
        rows.add(CSV_HEADER);
        // The stream is consumed here, so it can be exported only once; null averages become empty
        // cells through text.
        stats.forEach(s -> rows.add(new String[]{s.folderName(), String.valueOf(s.documentCount()),
                String.valueOf(s.wordCount()), String.valueOf(s.paragraphCount()), text(s.averageSentenceLength()),
                text(s.averageReadability()), text(s.averageGradeLevel()), text(s.passiveSentencePercentage())}));
        csvService.downloadCsv(CSVUtils.formatToCSV(rows), "Vital Statistics", request, response);
    }

    private FolderVitalStats statsOf(Folder folder) {
        List<VTDocument> documents = documentRepository.getDocumentsInFolder(folder.getId());
        long words = 0;
        long paragraphs = 0;
        double sentenceLength = 0;
        double readability = 0;
        double grade = 0;
        long sentences = 0;
        long passive = 0;
        int analysed = 0;
        for (VTDocument document : documents) {
            // Every document counts toward the document, word and paragraph figures whether or not
            // it has been analysed; a missing count adds 0.
            words += document.getWordCount() == null ? 0 : document.getWordCount();
            paragraphs += document.getParagraphCount() == null ? 0 : document.getParagraphCount();
            if (document.getAnalysis() == null) {
                continue;
            }
            try {
                JsonNode stats = OBJECT_MAPPER.readTree(document.getAnalysis()).path("sentenceStatistics");
                // Documents with no sentenceStatistics, or with a sentence count of 0, add nothing
                // to the averages or to the passive ratio.
                if (stats.isMissingNode() || stats.path("count").asInt() == 0) {
                    continue;
                }
                analysed++;
                // The averages are taken per document, so each analysed document weighs the same
                // whatever its sentence count.
                sentenceLength += stats.path("averageSentenceLength").asDouble();
                readability += stats.path("fleschReadingLevel").asDouble();
                grade += stats.path("fleschKincaidReadingLevel").asDouble();
                // Sentence and passive counts are pooled, so the passive percentage is weighted by
                // sentences across all documents.
                sentences += stats.path("count").asLong();
                passive += stats.path("passiveSentenceCount").asLong();
            } catch (IOException e) {
                // an unreadable analysis does not count towards the averages
            }
        }
        // Example: two analysed documents with average sentence lengths 12 and 17 give 14.5, and
        // 10 passive of 40 sentences plus 5 of 60 give 100.0*15/100 = 15.0; with nothing analysed
        // the averages are null.
        return new FolderVitalStats(folder.getId(), folder.getName(), documents.size(), words, paragraphs,
                analysed == 0 ? null : round(sentenceLength / analysed),
                analysed == 0 ? null : round(readability / analysed),
                analysed == 0 ? null : round(grade / analysed),
                sentences == 0 ? null : round(100.0 * passive / sentences));
    }

    private static Double round(double value) {
        // Rounds to one decimal place: 14.46 becomes 144.6, rounds to 145 and comes back as 14.5.
        return Math.round(value * 10.0) / 10.0;
    }

    private static String text(Double value) {
        // A null figure becomes an empty CSV cell rather than the text null.
        return value == null ? "" : String.valueOf(value);
    }
}
