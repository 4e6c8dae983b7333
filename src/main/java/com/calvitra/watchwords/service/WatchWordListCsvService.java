/*
 * Imports a watchword list from CSV and exports one as CSV. One row per watchword, with the columns
 * Category, Watchword, Description, Change To, Case Sensitive and Language; several suggestions in
 * Change To are separated by semicolons. Import groups the rows into categories in the order they
 * first appear and creates the list through WatchWordListService, which also makes the name
 * unique. Export writes the same layout and hands it to CsvService for download.
 */
package com.calvitra.watchwords.service;

import com.calvitra.common.service.CsvService;
import com.calvitra.exception.CSVReportException;
import com.calvitra.utils.CSVUtils;
import com.calvitra.watchwords.dto.CreateWatchWordListRequest;
import com.calvitra.watchwords.dto.WatchWordListResponse;
import com.calvitra.watchwords.enums.LanguageEnum;
import com.calvitra.watchwords.repository.WatchWordListRepository;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Converts between the six-column CSV layout and WatchWordListResponse: import parses rows into
 * categories and creates a new list, and export flattens a stored list into the same columns, so
 * an exported file can be imported again as a new list.
 */
@Service
@RequiredArgsConstructor
public class WatchWordListCsvService {

    /**
     * Order matters, because import reads cells by position (0 Category through 5 Language) and
     * isHeader compares the first row with these names position by position.
     */
    static final String[] HEADER = {"Category", "Watchword", "Description", "Change To", "Case Sensitive", "Language"};
    static final String INVALID_HEADER = "The file could not be imported. The first row must be: " + String.join(", ", HEADER);
    static final String NO_WATCHWORDS = "The file could not be imported. It contains no watchwords.";
    static final String DEFAULT_CATEGORY = "General";
    private static final String CHANGE_TO_SEPARATOR = ";";
    /**
     * A regex matching any character other than word characters, space, &, (, ), +, . and -; each
     * such character in the list name becomes an underscore in the download name, so "Q3/Q4:
     * Legal" gives "Q3_Q4_ Legal".
     */
    private static final String UNSAFE_FILE_NAME_CHARACTERS = "[^\\w &()+.-]";

    private final WatchWordListService watchWordListService;
    private final WatchWordListRepository watchWordListRepository;
    private final CsvService csvService;

    public WatchWordListResponse importCsv(MultipartFile file, String listName, int workspaceId, String username)
            throws IOException, CSVReportException {
        Map<String, WatchWordListResponse.WatchWordCategory> categories = new LinkedHashMap<>();
        // The BOM wrapper drops a leading byte order mark, which would otherwise stick to the
        // first header cell and stop it matching "Category".
        try (Reader reader = new InputStreamReader(BOMInputStream.builder().setInputStream(file.getInputStream()).get(),
                StandardCharsets.UTF_8);
             CSVParser parser = CSVFormat.DEFAULT.parse(reader)) {
            boolean first = true;
            for (CSVRecord csvRecord : parser) {
                String[] row = CSVUtils.restoreFormulas(csvRecord.values());
                // The first record must be the header; it is checked and then skipped, never
                // imported as a watchword.
                if (first) {
                    first = false;
                    if (!isHeader(row)) {
                        throw new CSVReportException(INVALID_HEADER);
                    }
                    continue;
                }
                String term = cell(row, 1);
                // Rows whose Watchword cell is blank or missing are skipped even when other cells
                // hold text, so blank lines in the file are ignored.
                if (StringUtils.isBlank(term)) {
                    continue;
                }
                // A blank or missing Category cell files the watchword under General.
                String categoryName = StringUtils.defaultIfBlank(cell(row, 0), DEFAULT_CATEGORY).trim();
                // Categories are keyed by lower-cased name, so "Legal" and " legal" land in one
                // category that keeps the first spelling seen, and the LinkedHashMap keeps
                // first-appearance order. Only "true" in any case sets Case Sensitive; "yes", "1"
                // or blank give false.
                categories.computeIfAbsent(categoryName.toLowerCase(Locale.ROOT), key ->
                                WatchWordListResponse.WatchWordCategory.builder().name(categoryName).build())
                        .getTerms()
                        .add(WatchWordListResponse.WatchWord.builder()
                                .term(term.trim())
                                .description(StringUtils.trimToNull(cell(row, 2)))
                                .changeTo(splitChangeTo(cell(row, 3)))
                                .caseSensitive(Boolean.parseBoolean(StringUtils.trimToEmpty(cell(row, 4))))
                                .language(languageCode(cell(row, 5)))
                                .build());
            }
        } catch (UncheckedIOException e) {
            // Iterating a CSVParser reports parse errors as UncheckedIOException; they become the
            // shared malformed-CSV message.
            throw new CSVReportException(CSVUtils.MALFORMED_CSV_MESSAGE);
        }
        // A file with only a header, or only rows without watchwords, creates nothing.
        if (categories.isEmpty()) {
            throw new CSVReportException(NO_WATCHWORDS);
        }
        CreateWatchWordListRequest request = CreateWatchWordListRequest.builder()
                .name(listName)
                .categories(new ArrayList<>(categories.values()))
                .build();
        return watchWordListService.createWatchWordList(workspaceId, username, request);
    }

    public void exportCsv(HttpServletRequest request, HttpServletResponse response, java.util.UUID id, int workspaceId,
                          String username) throws IOException, CSVReportException {
        WatchWordListResponse list = watchWordListRepository.getWatchWordListById(workspaceId, username, id);
        List<String[]> rows = new ArrayList<>();
        rows.add(HEADER);
        // One row per watchword with the category name repeated, so a category with no watchwords
        // writes no row and is not recreated on import.
        for (WatchWordListResponse.WatchWordCategory category : list.getCategories()) {
            for (WatchWordListResponse.WatchWord term : category.getTerms()) {
                // Null description and suggestions become empty cells; suggestions are joined with
                // semicolons, the inverse of splitChangeTo.
                rows.add(new String[]{
                        category.getName(),
                        term.getTerm(),
                        StringUtils.defaultString(term.getDescription()),
                        term.getChangeTo() == null ? "" : String.join(CHANGE_TO_SEPARATOR, term.getChangeTo()),
                        String.valueOf(term.isCaseSensitive()),
                        languageName(term.getLanguage())});
            }
        }
        csvService.downloadCsv(CSVUtils.formatToCSV(rows),
                list.getName().replaceAll(UNSAFE_FILE_NAME_CHARACTERS, "_"), request, response);
    }

    /**
     * At least two cells are needed, and only the cells present (up to six) are compared, ignoring
     * case and surrounding spaces; a short header such as "Category,Watchword" passes, its missing
     * columns then reading as null through cell.
     */
    private static boolean isHeader(String[] row) {
        if (row.length < 2) {
            return false;
        }
        for (int i = 0; i < Math.min(row.length, HEADER.length); i++) {
            if (!HEADER[i].equalsIgnoreCase(StringUtils.trimToEmpty(row[i]))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gives null past the end of a short row, and every caller treats null like a blank cell.
     */
    private static String cell(String[] row, int index) {
        return index < row.length ? row[index] : null;
    }

    /**
     * Splits on semicolons, trims each part and drops empty ones: " colour; color;;hue " gives
     * [colour, color, hue]. A fresh ArrayList is returned in every case.
     */
    private static List<String> splitChangeTo(String value) {
        if (StringUtils.isBlank(value)) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.stream(value.split(CHANGE_TO_SEPARATOR))
                .map(String::trim)
                .filter(StringUtils::isNotEmpty)
                .toList());
    }

    /** Accepts a language's display name or code; blank or unknown means all languages. */
    private static String languageCode(String value) {
        // The first constant whose code or name (underscores read as spaces) equals the trimmed
        // text, ignoring case, wins.
        String wanted = StringUtils.trimToEmpty(value);
        return Arrays.stream(LanguageEnum.values())
                .filter(language -> language.getValue().equalsIgnoreCase(wanted)
                        || language.name().replace('_', ' ').equalsIgnoreCase(wanted))
                .map(LanguageEnum::getValue)
                .findFirst()
                .orElse(LanguageEnum.All.getValue());
    }

    /**
     * Inverse of languageCode: an exact, case-sensitive code match gives the constant name with
     * spaces; null or an unknown code writes All, which import maps back to the All code.
     */
    private static String languageName(String code) {
        return Arrays.stream(LanguageEnum.values())
                .filter(language -> language.getValue().equals(code))
                .map(language -> language.name().replace('_', ' '))
                .findFirst()
                .orElse(LanguageEnum.All.name());
    }
}
