/*
 * Static helpers for acronym reports. They filter table rows by status filters, find a document's
 * file, move an annotated .docx into the reports directory and build its download link, merge a
 * stored report's rows with a freshly computed one by anchor, and fill a summary's four fields
 * from JSON columns of a jOOQ record. The helpers share no state, and each can be called on its
 * own.
 */
package com.calvitra.nextgen.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.acronym.AcronymTableRow;
import com.calvitra.acronym.dto.AcronymReport;
import com.calvitra.comment.anchor.AcronymAnchors;
import com.calvitra.nextgen.domain.AcronymReportCriticalitySummary;
import com.calvitra.nextgen.domain.AcronymReportStatusSummary;
import com.calvitra.nextgen.domain.enums.AcronymAnnotatedDocReportFilter;
import com.calvitra.nextgen.dto.NextgenAcronymReportSummary;
import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.utils.FileSystemUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;

@Slf4j
public class AcronymReportUtils {

    /**
     * Throwing here means the class cannot be instantiated, even through reflection.
     */
    private AcronymReportUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * The filters are combined with OR: a row is kept when it matches at least one of them. For
     * example, [NOT_DEFINED, REPEATED] keeps rows whose status is "Not defined" or "Repeated
     * definition". With null rows or no filters, the input list itself is returned, which may be
     * null. Otherwise the result is the unmodifiable list that Stream.toList returns.
     */
    public static List<AcronymTableRow> filterAcronyms(List<AcronymTableRow> acronyms, List<AcronymAnnotatedDocReportFilter> filters) {
        if (acronyms == null || filters == null || filters.isEmpty()) {
            return acronyms;
        }
        return acronyms.stream()
                .filter(acronym -> matchesAnyFilter(acronym, filters))
                .toList();
    }

    private static boolean matchesAnyFilter(AcronymTableRow acronym, List<AcronymAnnotatedDocReportFilter> filters) {
        for (AcronymAnnotatedDocReportFilter filter : filters) {
            if (AcronymReportUtils.matchesFilter(acronym, filter)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null status never matches, not even INCONSISTENT, because it is checked before the switch.
     * Status strings are compared exactly and are case-sensitive.
     */
    private static boolean matchesFilter(AcronymTableRow acronym, AcronymAnnotatedDocReportFilter filter) {
        String status = acronym.getStatus();
        if (status == null) {
            return false;
        }
        return switch (filter) {
            // DEFINED accepts either of two status spellings.
            case DEFINED -> "\u2714".equals(status) || "Defined".equals(status);
            case NOT_DEFINED -> "Not defined".equals(status);
            case USED_BEFORE -> "Used before definition".equals(status);
            case REPEATED -> "Repeated definition".equals(status);
            case CONFLICTING -> "Conflicting definitions".equals(status);
            case INCONSISTENT -> acronym.isInconsistentRow();
        };
    }

    /**
     * Returns null when the proxy lookup throws NumberFormatException, so callers must handle
     * null. Any other exception propagates.
     */
    public static File getDocumentFile(int nextgenDocumentId) {
        File docFile = null;
        try {
            docFile = FileSystemUtils.proxy(nextgenDocumentId);
        } catch (NumberFormatException e) {
            log.error(e.getMessage(), e);
        }
        return docFile;
    }

    public static String getAnnotatedDocPath(NextgenDocument nextgenDocument, File annotatedDocx, String reportsPath) throws IOException {
        // mkdir creates only the last directory level, so the parent of reportsPath must already
        // exist.
        if (!new File(reportsPath).exists()) {
            new File(reportsPath).mkdir();
        }
        // The file is moved, not copied, so annotatedDocx no longer points at an existing file
        // afterwards. Any file with the same name in the reports directory is replaced.
        Files.move(annotatedDocx.toPath(), new File(reportsPath + File.separator + annotatedDocx.getName()).toPath(),
                StandardCopyOption.REPLACE_EXISTING);

        // For example, "Proposal.docx" becomes "Proposal Annotated Document.docx". The UTF-8 URL
        // encoding below turns its spaces into '+'.
        String downloadFilename = FilenameUtils.removeExtension(nextgenDocument.getName()) + " Annotated Document.docx";

        return "/report?filename=" + annotatedDocx.getName() +
                "&downloadFilename=" + URLEncoder.encode(downloadFilename, StandardCharsets.UTF_8);
    }

    /**
     * Keeps the stored rows, matched to the new report's rows by anchor, and carries the new report's view fields onto
     * them. Rows without a stored match are taken from the new report as they are.
     */
    public static List<AcronymTableRow> mergeAcronymReports(AcronymReport existingReport, AcronymReport newReport) {
        // A null row list in the new report gives an empty list, even when the stored report has
        // rows.
        if (newReport.getAcronyms() == null) {
            return Collections.emptyList();
        }

        Map<String, AcronymTableRow> existingByAnchor = indexByAnchor(existingReport.getAcronyms());
        List<AcronymTableRow> newAcronyms = newReport.getAcronyms();

        // This relies on anchorsFor returning one anchor per row at the same index, so that
        // newAnchors.get(i) belongs to newAcronyms.get(i).
        List<String> newAnchors = AcronymAnchors.anchorsFor(newAcronyms);
        List<AcronymTableRow> mergedAcronyms = new ArrayList<>(newAcronyms.size());
        // The output follows the new report's row order and size. Stored rows whose anchor no
        // longer appears are dropped.
        for (int i = 0; i < newAcronyms.size(); i++) {
            AcronymTableRow existingAcronym = existingByAnchor.get(newAnchors.get(i));
            AcronymTableRow newAcronym = newAcronyms.get(i);
            if (existingAcronym == null) {
                mergedAcronyms.add(newAcronym);
            } else {
                // The stored row object is changed in place and reused. All of its other fields
                // survive, and the stored report's list sees the four updated fields.
                copyViewFields(existingAcronym, newAcronym);
                mergedAcronyms.add(existingAcronym);
            }
        }

        return mergedAcronyms;
    }

    private static void copyViewFields(AcronymTableRow target, AcronymTableRow source) {
        target.setForms(source.getForms());
        target.setRecommendedForm(source.getRecommendedForm());
        target.setFirstForm(source.getFirstForm());
        target.setReplacedByInconsistent(source.isReplacedByInconsistent());
    }

    /**
     * When two rows resolve to the same anchor, the first one seen wins.
     */
    private static Map<String, AcronymTableRow> indexByAnchor(List<AcronymTableRow> rows) {
        List<String> anchors = AcronymAnchors.anchorsFor(rows);
        Map<String, AcronymTableRow> byAnchor = new HashMap<>();
        // The loop is bounded by the anchor count and assumes rows has the same length and order.
        for (int i = 0; i < anchors.size(); i++) {
            byAnchor.putIfAbsent(anchors.get(i), rows.get(i));
        }
        return byAnchor;
    }

    /**
     * Reads each summary JSON column into the summary; a missing or unreadable column leaves its field unset.
     */
    public static void setSummaryFields(NextgenAcronymReportSummary summary, org.jooq.Record record, ObjectMapper objectMapper) {
        // Each column is read independently, so a failure in one leaves the other three
        // unaffected.
        readSummary(record, "statusSummaryJson", AcronymReportStatusSummary.class, objectMapper, summary::setStatusSummary);
        readSummary(record, "criticalitySummaryJson", AcronymReportCriticalitySummary.class, objectMapper, summary::setCriticalitySummary);
        readSummary(record, "inconsistentStatusSummaryJson", AcronymReportStatusSummary.class, objectMapper, summary::setInconsistentStatusSummary);
        readSummary(record, "inconsistentCriticalitySummaryJson", AcronymReportCriticalitySummary.class, objectMapper, summary::setInconsistentCriticalitySummary);
    }

    private static <T> void readSummary(org.jooq.Record record, String column, Class<T> type, ObjectMapper objectMapper, Consumer<T> setter) {
        String json = record.get(column, String.class);
        // A null value returns before the setter runs, so whatever the summary already held stays.
        if (json == null) {
            return;
        }
        try {
            // The setter is called only after a successful parse. Any exception is logged with its
            // message only, without the stack trace.
            setter.accept(objectMapper.readValue(json, type));
        } catch (Exception e) {
            log.error("Error deserializing {}: {}", column, e.getMessage());
        }
    }
}
