/*
 * Moves term lists in and out as CSV files. Import reads the uploaded file into terms, with the
 * column layout chosen by list type, then asks TermListService for a unique name and creates the
 * list. Export loads the list and builds a header row plus one row per term. It then hands those
 * rows to IgnoreListCsvExporter, and the resulting report to CsvService for download. csvHeader is
 * the single place that ties each list type to its columns, so import and export always agree on
 * the layout, and watchword lists have no layout at all.
 */
package com.calvitra.styleguide.service;

import com.calvitra.common.service.CsvService;
import com.calvitra.exception.CSVReportException;
import com.calvitra.settings.export.IgnoreListCsvExporter;
import com.calvitra.styleguide.dto.StyleGuideListTerm;
import com.calvitra.styleguide.dto.TermList;
import com.calvitra.styleguide.dto.TermListRequest;
import com.calvitra.styleguide.enums.StyleGuideListType;
import com.calvitra.styleguide.exception.StyleGuideErrorCode;
import com.calvitra.styleguide.exception.StyleGuideValidationException;
import com.calvitra.styleguide.exception.TermListNotFoundException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Owns bulk import and export of term lists. Import reads a CSV and creates the list through
 * {@link TermListService}; export streams a list as CSV through {@link CsvService}.
 */
@Service
@RequiredArgsConstructor
public class TermListTransferService {
    private static final String IGNORE_TERM_HEADER = "Ignore Term";
    /**
     * Matches any character other than a word character, space, ampersand, parentheses, plus, dot
     * or hyphen. Each match becomes an underscore in the download name, so a list named "Q3/Q4
     * terms" downloads as "Q3_Q4 terms".
     */
    private static final String UNSAFE_FILE_NAME_CHARACTERS = "[^\\w &()+.-]";

    private final TermListService termListService;
    private final CsvService csvService;
    private final IgnoreListCsvExporter ignoreListCsvExporter;

    /**
     * Create a list from an imported CSV under a unique name derived from the requested one; an
     * unreadable file surfaces as {@code LIST_IMPORT_FAILED}.
     */
    public TermList importList(StyleGuideListType type, int workspaceId, MultipartFile file, String requestedName,
            String username) throws StyleGuideValidationException, TermListNotFoundException {
        // Terms are read before any name lookup, so an unreadable file fails with
        // LIST_IMPORT_FAILED before the unique-name resolution or creation is attempted.
        List<StyleGuideListTerm> terms = readTerms(type, file);
        return termListService.createList(type, workspaceId, TermListRequest.builder()
                .name(termListService.resolveUniqueName(type, workspaceId, requestedName))
                .terms(terms).build(), username);
    }

    /** Stream a list as CSV, named after the list (unsafe file-name characters replaced). */
    public void exportList(StyleGuideListType type, int workspaceId, int listId, HttpServletRequest request,
            HttpServletResponse response) throws TermListNotFoundException, IOException, CSVReportException {
        TermList list = termListService.getList(type, workspaceId, listId);
        // The header row comes first, then one row per term in the list's order. Acronym rows add
        // a second column holding "true" or "false", and a null regex flag writes "false".
        List<String[]> rows = Stream.concat(Stream.<String[]>of(csvHeader(type)),
                list.getTerms().stream()
                        .map(term -> type == StyleGuideListType.ACRONYM_IGNORE
                                ? new String[]{term.getTerm(), String.valueOf(Boolean.TRUE.equals(term.getRegex()))}
                                : new String[]{term.getTerm()}))
                .toList();
        // The sanitised list name becomes the file name, so characters outside the allowed set
        // never reach the download response.
        csvService.downloadCsv(ignoreListCsvExporter.createReport(rows),
                list.getName().replaceAll(UNSAFE_FILE_NAME_CHARACTERS, "_"), request, response);
    }

    private List<StyleGuideListTerm> readTerms(StyleGuideListType type, MultipartFile file)
            throws StyleGuideValidationException {
        try {
            if (type == StyleGuideListType.ACRONYM_IGNORE) {
                // Acronym rows carry a regex flag alongside the word. Every other type reads a
                // single column and leaves the flag unset.
                return csvService.getAcronymIgnoreListFromCsv(file, csvHeader(type)).stream()
                        .map(entry -> StyleGuideListTerm.builder()
                                .term(entry.getIgnoreWord()).regex(entry.isRegex()).build())
                        .toList();
            }
            return csvService.getStringListFromCsv(file, csvHeader(type)).stream()
                    .map(term -> StyleGuideListTerm.builder().term(term).build())
                    .toList();
        } catch (IOException | CSVReportException | RuntimeException e) {
            // Any I/O, CSV or runtime failure collapses into this one error code, and the cause is
            // not attached. That includes the IllegalArgumentException that csvHeader throws for
            // watchword lists.
            throw new StyleGuideValidationException(StyleGuideErrorCode.LIST_IMPORT_FAILED);
        }
    }

    /**
     * Package-visible and static so that the import and export paths share one column layout per
     * type. Acronym lists use two columns; readability and hyphenation lists use one each.
     */
    static String[] csvHeader(StyleGuideListType type) {
        return switch (type) {
            case ACRONYM_IGNORE -> new String[]{IGNORE_TERM_HEADER, "Regex"};
            case READABILITY_IGNORE -> new String[]{IGNORE_TERM_HEADER};
            case HYPHENATION_EXCEPTION -> new String[]{"Exception"};
            case WATCHWORD -> throw new IllegalArgumentException("Watchword lists are not term lists");
        };
    }
}
