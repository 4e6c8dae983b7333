/*
 * Writes the prompt library as CSV: one row per prompt with its category's name, description and
 * display contexts (a category without prompts gets one row with empty prompt cells). The same
 * columns are what PromptLibraryCsvImportService reads back. Cells that a spreadsheet would take
 * for a formula (starting with =, +, -, @, tab or carriage return) are prefixed with a quote.
 */
package com.calvitra.prompts.export;

import com.calvitra.exception.CSVReportException;
import com.calvitra.prompts.dto.DisplayContext;
import com.calvitra.prompts.dto.PromptCategory;
import com.calvitra.prompts.dto.PromptResponse;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.springframework.stereotype.Component;

@Component
public class PromptLibraryCsvExporter {

    /** Column headers, in column order. */
    public static final String[] HEADERS =
            {"Category", "Category Description", "Display Contexts", "Prompt Title", "Prompt"};

    /** One row per prompt, in category then prompt order. */
    public List<String[]> convertCategoriesToRows(List<PromptCategory> categories) {
        List<String[]> rows = new ArrayList<>();
        for (PromptCategory category : categories) {
            String contexts = category.getDisplayContexts() == null ? "" : category.getDisplayContexts().stream()
                    .map(DisplayContext::name).collect(Collectors.joining(";"));
            List<PromptResponse> prompts = category.getPrompts() == null ? List.of() : category.getPrompts();
            if (prompts.isEmpty()) {
                rows.add(new String[] {category.getName(), category.getDescription(), contexts, "", ""});
            }
            for (PromptResponse prompt : prompts) {
                rows.add(new String[] {category.getName(), category.getDescription(), contexts,
                        prompt.getTitle(), prompt.getPrompt()});
            }
        }
        return rows;
    }

    /** The CSV text: the header row, then the rows. */
    public String createReport(List<String[]> rows) throws CSVReportException {
        StringWriter writer = new StringWriter();
        try (CSVPrinter printer = new CSVPrinter(writer, CSVFormat.DEFAULT)) {
            printer.printRecord((Object[]) HEADERS);
            for (String[] row : rows) {
                List<String> cells = new ArrayList<>(row.length);
                for (String cell : row) {
                    cells.add(formulaSafe(cell));
                }
                printer.printRecord(cells);
            }
        } catch (IOException e) {
            throw new CSVReportException("Prompt library export could not be written: " + e.getMessage());
        }
        return writer.toString();
    }

    private static String formulaSafe(String cell) {
        if (cell == null || cell.isEmpty()) {
            return "";
        }
        char first = cell.charAt(0);
        return first == '=' || first == '+' || first == '-' || first == '@' || first == '\t' || first == '\r'
                ? "'" + cell : cell;
    }
}
