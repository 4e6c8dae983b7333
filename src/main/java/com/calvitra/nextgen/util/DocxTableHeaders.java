/*
 * Decides, for each table in the Word body, whether it shows a header row: the table must name a
 * style, its tblLook must tick the first-row option, and that style or one it is based on must
 * define a first-row override. read turns this into a list of booleans in document order. promote
 * applies the list by position to the top-level HTML tables, renaming the first row's td cells to
 * th. Both calls must work on two forms of the same document, since only count and order connect
 * them.
 */
package com.calvitra.nextgen.util;

import com.calvitra.docx.impl.DocxNumbering;
import com.calvitra.docx.impl.DocxUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.sharedtypes.STOnOff;
import org.docx4j.wml.CTTblLook;
import org.docx4j.wml.CTTblStylePr;
import org.docx4j.wml.STTblStyleOverrideType;
import org.docx4j.wml.Style;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.TblPr;
import org.jsoup.Jsoup;

/**
 * The {@code <th>} decision, decided once from the tables in the {@code .docx} and applied by
 * document order to the tables in the exported HTML.
 *
 * <p>A table whose style draws a header row keeps real headers, and an unstyled table stays a
 * table of {@code <td>}s. The match is by position rather than by content, so the HTML is left
 * alone when the two counts differ.
 */
final class DocxTableHeaders {

    /**
     * The {@code firstRow} bit of the hex {@code w:tblLook} value, which is a bitmask and not a
     * boolean.
     */
    private static final int FIRST_ROW_BIT = 0x0020;

    private static final String TABLE = "table";

    private DocxTableHeaders() {
    }

    /**
     * Whether each table in the body draws a header row, in document order.
     */
    static List<Boolean> read(WordprocessingMLPackage pkg) {
        // DocxNumbering is used here only for its lookup of a style by id.
        var styles = new DocxNumbering(pkg);
        // The list follows the order in which tables are found under the body, and promote relies
        // on that order matching the HTML's.
        return DocxUtils.getAllElementFromObject(pkg.getMainDocumentPart().getJaxbElement().getBody(),
                        Tbl.class)
                .stream()
                .map(table -> drawsHeaderRow(table, styles))
                .toList();
    }

    /**
     * Turns the {@code <td>} cells of the first row into {@code <th>} for each top-level table whose
     * {@code .docx} counterpart draws a header row, matched by position.
     *
     * <p>The HTML is returned unchanged when no table draws a header row, or when the number of
     * top-level tables differs from the number of decisions, since then the positions can't be
     * trusted to line up.
     */
    static String promote(String html, List<Boolean> styledHeaderRows) {
        // With no true value no cell could change, so the string is returned without being parsed
        // or re-serialised.
        if (!styledHeaderRows.contains(true)) {
            return html;
        }

        var doc = Jsoup.parse(html);
        // Any table with a table ancestor is dropped, so only the outermost tables count toward
        // the positional match.
        var tables = doc.select(TABLE).stream()
                .filter(table -> table.parents().stream().noneMatch(ancestor -> TABLE.equals(ancestor.tagName())))
                .toList();
        // For example, three decisions against four top-level HTML tables promote nothing, rather
        // than shifting every decision by one table.
        if (tables.size() != styledHeaderRows.size()) {
            return html;
        }

        for (var i = 0; i < tables.size(); i++) {
            if (styledHeaderRows.get(i)) {
                // The first tr in the table may sit inside a thead or tbody. Cells that are
                // already th stay as they are, and a table with no row is skipped.
                Optional.ofNullable(tables.get(i).selectFirst("tr"))
                        .ifPresent(row -> row.children().stream()
                                .filter(cell -> "td".equals(cell.tagName()))
                                .forEach(cell -> cell.tagName("th")));
            }
        }

        return DocumentEditorUtil.withoutPrettyPrint(doc).html();
    }

    private static boolean drawsHeaderRow(Tbl table, DocxNumbering styles) {
        var tblPr = table.getTblPr();
        // All three conditions are needed. A styled table whose look has the first row switched
        // off counts as having no header.
        if (tblPr == null || tblPr.getTblStyle() == null || !headerRowTicked(tblPr.getTblLook())) {
            return false;
        }
        return styleFormatsHeaderRow(tblPr.getTblStyle().getVal(), styles);
    }

    /**
     * Reads {@code firstRow} when it is set, otherwise the first-row bit of the hex value, parsed as
     * a bitmask.
     */
    private static boolean headerRowTicked(CTTblLook look) {
        if (look == null) {
            return false;
        }
        if (look.getFirstRow() != null) {
            // An explicit firstRow attribute overrides the hex value, and only the on values 1,
            // true and on count.
            return look.getFirstRow() == STOnOff.ONE || look.getFirstRow() == STOnOff.TRUE || look.getFirstRow() == STOnOff.ON;
        }
        try {
            // For example, val 04A0 parses to 0x04A0, which has the 0x0020 bit set, so the row is
            // ticked; 0480 lacks the bit. A value that isn't hex counts as unticked.
            return look.getVal() != null && (Integer.parseInt(look.getVal().trim(), 16) & FIRST_ROW_BIT) != 0;
        } catch (NumberFormatException malformed) {
            return false;
        }
    }

    /**
     * Walks the {@code basedOn} chain, because a style's first-row override is inherited. The
     * visited set stops a chain that loops.
     */
    private static boolean styleFormatsHeaderRow(String styleId, DocxNumbering styles) {
        Set<String> visited = new HashSet<>();
        var style = styles.styleById(styleId);
        // The walk ends when visited.add returns false for a style already seen, or when a basedOn
        // id is missing or names no known style.
        while (style.isPresent() && visited.add(style.get().getStyleId())) {
            if (style.get().getTblStylePr().stream()
                    .map(CTTblStylePr::getType)
                    .anyMatch(STTblStyleOverrideType.FIRST_ROW::equals)) {
                return true;
            }
            style = Optional.ofNullable(style.get().getBasedOn())
                    .map(Style.BasedOn::getVal)
                    .flatMap(styles::styleById);
        }
        return false;
    }
}
