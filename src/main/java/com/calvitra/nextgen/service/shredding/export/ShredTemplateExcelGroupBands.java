/*
 * Computes merged group-label bands for the Excel header and writes them as one row. forCopy walks
 * the columns in the same order ShredTemplateExcelColumns emits them and splits them into runs of
 * equal group id. Each run of a named group becomes a band with absolute column bounds. write then
 * starts a new row on the sheet and merges one labelled cell per band, so it depends on being
 * called at the point in the sheet where that row belongs.
 */
package com.calvitra.nextgen.service.shredding.export;

import com.calvitra.nextgen.domain.shredding.ShredReportTemplate;
import com.calvitra.report.excel.model.content.cell.impl.SimpleString;
import com.calvitra.report.excel.model.content.cell.impl.SimpleStyle;
import com.calvitra.report.excel.service.spreadsheet.ExcelSheetInterface;
import com.calvitra.report.excel.style.ExcelStylesEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * The Excel GROUP-BAND row: a merged group label over the columns beneath each group, written as a
 * row of its own before the per-column names.
 *
 * <p>Bands follow {@link ShredTemplateExcelColumns#ordered(ShredReportTemplate)}'s emitted order, so
 * a band's relative index plus the first template column is its spreadsheet column index.
 */
public final class ShredTemplateExcelGroupBands {

    /** One band: the merged extent (absolute spreadsheet columns) + its group's name. */
    public record GroupBand(int firstColumn, int lastColumn, String name) {
    }

    private ShredTemplateExcelGroupBands() {
    }

    /**
     * The contiguous runs of the ordered columns that share a group, each naming its group. Runs of
     * ungrouped columns, and runs whose group id is unknown, get no band.
     *
     * @param firstTemplateColumn the spreadsheet column of the first template column
     */
    public static List<GroupBand> forCopy(final ShredReportTemplate copy, final int firstTemplateColumn) {
        // Without groups no band can be named, so columns that carry group ids still get none.
        if (copy == null || copy.getGroups().isEmpty()) {
            return List.of();
        }
        // If two groups share an id, the first name is kept instead of toMap throwing.
        final Map<Integer, String> groupNames = copy.getGroups().stream()
                .collect(Collectors.toMap(ShredReportTemplate.Group::getId, ShredReportTemplate.Group::getName, (first, dup) -> first));
        final List<GroupBand> bands = new ArrayList<>();
        // Using the same ordering as the column export keeps band offsets aligned with the emitted
        // columns.
        final List<ShredReportTemplate.Column> ordered = ShredTemplateExcelColumns.ordered(copy);
        int runStart = 0;
        while (runStart < ordered.size()) {
            final Integer groupId = ordered.get(runStart).getGroupId();
            int runEnd = runStart;
            // Objects.equals lets null ids form runs too, and a group whose columns are split by
            // another column yields two bands. Example: firstTemplateColumn 2 with ordered group
            // ids [1, 1, null, 2] gives bands 2–3 and 5–5.
            while (runEnd + 1 < ordered.size() && Objects.equals(ordered.get(runEnd + 1).getGroupId(), groupId)) {
                runEnd++;
            }
            if (groupId != null && groupNames.containsKey(groupId)) {
                // Band extents are absolute spreadsheet columns.
                bands.add(new GroupBand(firstTemplateColumn + runStart, firstTemplateColumn + runEnd, groupNames.get(groupId)));
            }
            // The next run starts right after this one, so every column is visited once.
            runStart = runEnd + 1;
        }
        return bands;
    }

    /** Writes the band row on a new row of the sheet — one merged label cell per band, in the
     *  centred row-header style. Writes nothing when there are no bands. */
    public static void write(final ExcelSheetInterface sheet, final List<GroupBand> bands) {
        if (bands.isEmpty()) {
            return;
        }
        sheet.createNewRow();
        for (final GroupBand band : bands) {
            // Moves to the band's first column so the label lands at its left edge before the
            // merge spans to lastColumn.
            sheet.changeColumn(band.firstColumn());
            sheet.createCell(new SimpleString(band.name()), new SimpleStyle(ExcelStylesEnum.Cell.ROW_HEADER_CENTER));
            sheet.mergeCellsFromCurrentRow(band.firstColumn(), band.lastColumn());
        }
    }
}
