/*
 * Builds a Word package from a template docx and editor HTML: the template is loaded and checked
 * for cyclic styles, its list, table and table-text styles are read from the existing body, then
 * the body is emptied and refilled with the imported HTML. After import the code restyles the
 * tables, strips the importer's direct formatting, remaps list numIds to the template's, and
 * applies the template's list and cell paragraph styles. Every helper edits the same package or
 * the same converted list in place. The order matters: template choices must be read before the
 * body is cleared, and styling must finish before the content is added back.
 */
package com.calvitra.documenttemplate.service;

import com.calvitra.documenttemplate.exception.DocumentTemplateValidationException;
import com.calvitra.docx.exception.CyclicDocxStyleException;
import com.calvitra.docx.impl.DocxNumbering;
import com.calvitra.docx.impl.DocxStyleCycleGuard;
import com.calvitra.docx.impl.DocxUtils;
import com.calvitra.nextgen.util.DocumentEditorUtil;
import com.calvitra.nextgen.util.DocxOutlineBookmarkWriter;

import jakarta.xml.bind.JAXBElement;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.docx4j.convert.in.xhtml.FormattingOption;
import org.docx4j.convert.in.xhtml.XHTMLImporterImpl;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.NumberingDefinitionsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.StyleDefinitionsPart;
import org.docx4j.sharedtypes.STOnOff;
import org.docx4j.wml.Body;
import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.CTTblLook;
import org.docx4j.wml.CTTblPrBase;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.JcEnumeration;
import org.docx4j.wml.Numbering;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.Style;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.TblPr;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Tr;
import org.docx4j.wml.TrPr;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class TemplateDocxGeneratorService {

    /**
     * Categories used as keys in the numId maps; every numbering format that is not in
     * BULLET_TYPES counts as NUMBERED.
     */
    private static final String BULLET_CATEGORY = "BULLET";
    private static final String NUMBERED_CATEGORY = "NUMBERED";
    private static final Set<String> BULLET_TYPES = Set.of("BULLET");
    /**
     * Package-visible so callers in the same package can match the rejection message raised by
     * loadTemplate.
     */
    static final String CYCLIC_STYLES_MESSAGE = "This template has styles that are based on each "
            + "other in a loop and cannot be used. Remove it and upload a corrected template";

    private static final String TABLE_STYLE_TYPE = "table";
    /**
     * A first table styled with this id, or with no style, is read as the template author having
     * chosen no table style.
     */
    private static final String UNCHOSEN_TABLE_STYLE = "TableNormal";
    /**
     * Bit masks of the hex w:val in a table look; tableLookVal combines them and inheritedFlag
     * tests them.
     */
    private static final int FIRST_ROW_BIT = 0x0020;
    private static final int LAST_ROW_BIT = 0x0040;
    private static final int FIRST_COLUMN_BIT = 0x0080;
    private static final int LAST_COLUMN_BIT = 0x0100;
    private static final int NO_H_BAND_BIT = 0x0200;
    private static final int NO_V_BAND_BIT = 0x0400;
    private static final String TBL_HEADER = "tblHeader";

    public WordprocessingMLPackage generateFromTemplate(
            byte[] templateBytes, String rawHtml) throws Docx4JException {
        // The HTML is formatted once and reused for list continuation marking, header row
        // detection, list style reading and outline bookmarks, so all of them see the same markup.
        String html = DocumentEditorUtil.formatHtmlForWord(
                DocumentEditorUtil.cleanXhtml(rawHtml), null, true);

        // Read list, table and table-text styles from the template body
        // before its content is cleared.
        WordprocessingMLPackage pkg = loadTemplate(templateBytes);
        // Runs before anything is read from the body, so later reads see the package after the
        // compatibility mode is set.
        DocumentEditorUtil.applyCurrentCompatibilityMode(pkg);
        Body body = pkg.getMainDocumentPart()
                .getJaxbElement().getBody();

        // This is the body's live list, so clear and addAll below change the document itself.
        List<Object> bodyContent = body.getContent();
        Map<String, BigInteger> usedNumIds =
                findNumIdsUsedInBody(bodyContent, pkg);
        TemplateTableStyle templateTableStyle =
                findTableStyleUsedInBody(body, pkg);
        Optional<String> tableTextStyleId =
                findTableTextStyleUsedInBody(body, pkg);

        // Clearing first discards the template's sample content; everything the later steps need
        // from it was captured in the three values above.
        bodyContent.clear();

        // Import, then style the tables and strip importer-only defaults.
        List<Object> converted = importHtml(pkg,
                TemplateListStyles.markContinuationParagraphs(html, pkg));
        // Must run before stripImporterDefaults, which decides whether to strip direct borders
        // from the presence of a template table style.
        applyTableStyle(converted, templateTableStyle, html);
        stripImporterDefaults(converted, templateTableStyle != null,
                false);

        // Capture list styles from the imported paragraphs, remap their numIds
        // to the template's, then apply the template's list styles.
        TemplateListStyles listStyles =
                TemplateListStyles.readImported(pkg, converted, html);
        // readImported runs before this call, so it still sees the numIds the importer assigned.
        remapListNumbering(pkg, converted, usedNumIds);
        listStyles.applyTemplateStyles(pkg);
        tableTextStyleId.ifPresent(styleId ->
                applyTableTextStyle(converted, styleId));

        // Content is added to the body only after styling, so the bookmark writer and heading
        // cleanup below work on the finished paragraphs.
        bodyContent.addAll(converted);
        DocxOutlineBookmarkWriter.writeOutlineBookmarks(pkg, html);

        // Remove typed heading numbers from the imported content.
        TemplateHeadingNumbers.removeTypedNumbers(pkg, converted);

        return pkg;
    }

    /**
     * A template with cyclic style inheritance is turned into a validation error carrying the
     * fixed user-facing message; the detailed cycle text only goes to the log.
     */
    private WordprocessingMLPackage loadTemplate(byte[] templateBytes)
            throws Docx4JException {
        WordprocessingMLPackage pkg = readTemplate(templateBytes);
        try {
            DocxStyleCycleGuard.checkPackageHasNoCyclicStyles(pkg);
        } catch (CyclicDocxStyleException e) {
            log.warn("Template rejected at export: {}", e.getMessage());
            throw new DocumentTemplateValidationException(CYCLIC_STYLES_MESSAGE);
        }
        return pkg;
    }

    /**
     * Any load failure, including a Docx4JException, is rewrapped with the same message, so
     * callers see one exception type.
     */
    private WordprocessingMLPackage readTemplate(byte[] templateBytes)
            throws Docx4JException {
        try (ByteArrayInputStream bis =
                     new ByteArrayInputStream(templateBytes)) {
            return WordprocessingMLPackage.load(bis);
        } catch (Exception e) {
            throw new Docx4JException("Failed to load template", e);
        }
    }

    /**
     * CLASS_PLUS_OTHER keeps class-derived paragraph styles together with the other imported
     * formatting; the result is a detached list of block objects, not yet placed in the body.
     */
    private List<Object> importHtml(WordprocessingMLPackage pkg, String html)
            throws Docx4JException {
        XHTMLImporterImpl xhtmlImporter = new XHTMLImporterImpl(pkg);
        xhtmlImporter.setParagraphFormatting(FormattingOption.CLASS_PLUS_OTHER);
        return xhtmlImporter.convert(html, null);
    }

    /**
     * Looks only at the first table the utility returns. Returns null when it has no style, a
     * blank style, TableNormal, or a style that is not a non-default table style in the styles
     * part; null later means no table restyling and no border stripping.
     */
    private TemplateTableStyle findTableStyleUsedInBody(
            Body body, WordprocessingMLPackage pkg) {
        TblPr tblPr = DocxUtils.getAllElementFromObject(body, Tbl.class).stream()
                .findFirst()
                .map(Tbl::getTblPr)
                .orElse(null);
        if (tblPr == null || tblPr.getTblStyle() == null) {
            return null;
        }
        String styleId = tblPr.getTblStyle().getVal();
        if (styleId == null || styleId.isBlank()
                || UNCHOSEN_TABLE_STYLE.equals(styleId)) {
            return null;
        }
        if (!isChosenTableStyle(pkg, styleId)) {
            return null;
        }
        return new TemplateTableStyle(styleId, tblPr.getTblLook());
    }

    /**
     * Pairs the chosen style id with the first table's look, which tableLook uses as the source of
     * inherited flags.
     */
    private record TemplateTableStyle(String styleId, CTTblLook look) {}

    /**
     * Finds the paragraph style used in the first table's body cells and keeps it only when it
     * resolves to a non-default paragraph style; a table of one row yields empty.
     */
    private Optional<String> findTableTextStyleUsedInBody(
            Body body, WordprocessingMLPackage pkg) {
        DocxNumbering styles = new DocxNumbering(pkg);
        return DocxUtils.getAllElementFromObject(body, Tbl.class).stream()
                .findFirst()
                .flatMap(this::cellParagraphStyleId)
                .flatMap(styles::paragraphStyleById)
                .filter(style -> !style.isDefault())
                .map(Style::getStyleId);
    }

    /**
     * The first row is skipped so the style comes from body cells, not a header row; for rows A,
     * B, C only B and C are searched.
     */
    private Optional<String> cellParagraphStyleId(Tbl table) {
        List<Tr> rows = DocxUtils.getAllElementFromObject(table, Tr.class);
        return rows.size() > 1
                ? firstParagraphStyleId(rows.subList(1, rows.size()))
                : Optional.empty();
    }

    /**
     * The first paragraph with an explicit pStyle wins, scanning rows in order and paragraphs
     * within each row.
     */
    private Optional<String> firstParagraphStyleId(List<Tr> rows) {
        return rows.stream()
                .flatMap(row -> DocxUtils.getAllElementFromObject(row, P.class).stream())
                .map(P::getPPr)
                .filter(pPr -> pPr != null && pPr.getPStyle() != null)
                .map(pPr -> pPr.getPStyle().getVal())
                .findFirst();
    }

    /**
     * Applies to every imported table, nested ones included, but only fills paragraphs with no
     * pStyle, so styles set by the importer from the HTML stay.
     */
    private void applyTableTextStyle(List<Object> content, String styleId) {
        ObjectFactory factory = Context.getWmlObjectFactory();
        for (Tbl table : tablesInDocumentOrder(content)) {
            for (P paragraph : DocxUtils.getAllElementFromObject(table, P.class)) {
                if (paragraph.getPPr() == null) {
                    paragraph.setPPr(factory.createPPr());
                }
                if (paragraph.getPPr().getPStyle() == null) {
                    PPrBase.PStyle pStyle = factory.createPPrBasePStyle();
                    pStyle.setVal(styleId);
                    paragraph.getPPr().setPStyle(pStyle);
                }
            }
        }
    }

    /**
     * True only when a style with this id and type "table" exists and is not marked default; a
     * missing styles part counts as not chosen.
     */
    private boolean isChosenTableStyle(WordprocessingMLPackage pkg,
                                       String styleId) {
        StyleDefinitionsPart styles = pkg.getMainDocumentPart().getStyleDefinitionsPart();
        if (styles == null || styles.getJaxbElement() == null) {
            return false;
        }
        return styles.getJaxbElement().getStyle().stream()
                .filter(style -> styleId.equals(style.getStyleId())
                        && TABLE_STYLE_TYPE.equals(style.getType()))
                .findFirst()
                .filter(style -> !style.isDefault())
                .isPresent();
    }

    /**
     * Header flags are matched to tables by position. Both lists are in pre-order with nested
     * tables included, so index i refers to the same table in each. If the counts differ, for
     * example 3 imported tables against 2 HTML tables, no table gets a header row, because pairing
     * by index could put the flag on the wrong table.
     */
    private void applyTableStyle(List<Object> content,
                                 TemplateTableStyle templateTableStyle,
                                 String html) {
        if (templateTableStyle == null) {
            return;
        }
        ObjectFactory factory = Context.getWmlObjectFactory();
        List<Tbl> tables = tablesInDocumentOrder(content);
        List<Boolean> headerRowFlags = headerRowFlags(html);
        if (tables.size() != headerRowFlags.size()) {
            log.warn(
                    "Imported {} tables but found {} in the source HTML; "
                            + "exporting without header rows",
                    tables.size(), headerRowFlags.size());
            tables.forEach(table -> applyTableStyle(
                    table, templateTableStyle, false, factory));
            return;
        }
        for (int i = 0; i < tables.size(); i++) {
            applyTableStyle(tables.get(i), templateTableStyle,
                    headerRowFlags.get(i), factory);
        }
    }

    /**
     * Always overwrites the table's style and look with the template's, whatever the importer set,
     * and creates table properties when the table has none.
     */
    private void applyTableStyle(Tbl table, TemplateTableStyle templateTableStyle,
                                 boolean hasHeaderRow, ObjectFactory factory) {
        TblPr tblPr = table.getTblPr();
        if (tblPr == null) {
            tblPr = factory.createTblPr();
            table.setTblPr(tblPr);
        }
        CTTblPrBase.TblStyle tblStyle = factory.createCTTblPrBaseTblStyle();
        tblStyle.setVal(templateTableStyle.styleId());
        tblPr.setTblStyle(tblStyle);
        tblPr.setTblLook(tableLook(factory, templateTableStyle.look(), hasHeaderRow));
        if (hasHeaderRow) {
            // Only the first row is marked to repeat; a table with no rows is left without one.
            firstRowOf(table).ifPresent(row -> repeatAsHeaderRow(row, factory));
        }
    }

    private List<Tbl> tablesInDocumentOrder(List<Object> content) {
        List<Tbl> tables = new ArrayList<>();
        collectTablesInDocumentOrder(content, tables);
        return tables;
    }

    /**
     * Pre-order walk: a table is added before any table nested in its cells, which mirrors the
     * order of Jsoup's select("table").
     */
    private void collectTablesInDocumentOrder(List<?> content, List<Tbl> collected) {
        for (Object obj : content) {
            if (!(unwrap(obj) instanceof Tbl table)) {
                continue;
            }
            collected.add(table);
            for (Object rowObj : table.getContent()) {
                if (!(unwrap(rowObj) instanceof Tr row)) {
                    continue;
                }
                for (Object cellObj : row.getContent()) {
                    if (unwrap(cellObj) instanceof Tc cell) {
                        collectTablesInDocumentOrder(cell.getContent(), collected);
                    }
                }
            }
        }
    }

    // One flag per HTML table, in document order: true when its first row
    // consists only of th cells.
    private List<Boolean> headerRowFlags(String html) {
        return Jsoup.parse(html).select("table").stream()
                .map(table -> {
                    // selectFirst searches in document order, so for a nested table this is still
                    // the outer table's first row, because its tr precedes anything in its cells.
                    Element firstRow = table.selectFirst("tr");
                    return firstRow != null
                            && !firstRow.children().isEmpty()
                            && firstRow.children().stream().allMatch(
                                    cell -> "th".equals(cell.tagName()));
                })
                .toList();
    }

    /**
     * Skips non-row content such as JAXB-wrapped extras, returning the first real row.
     */
    private Optional<Tr> firstRowOf(Tbl table) {
        return table.getContent().stream()
                .map(this::unwrap)
                .filter(Tr.class::isInstance)
                .map(Tr.class::cast)
                .findFirst();
    }

    private void repeatAsHeaderRow(Tr row, ObjectFactory factory) {
        TrPr trPr = row.getTrPr();
        if (trPr == null) {
            trPr = factory.createTrPr();
            row.setTrPr(trPr);
        }
        // Idempotent: replace any existing tblHeader
        List<JAXBElement<?>> properties = trPr.getCnfStyleOrDivIdOrGridBefore();
        properties.removeIf(property ->
                TBL_HEADER.equals(property.getName().getLocalPart()));
        // A fresh BooleanDefaultTrue has no val set, which the format reads as on.
        properties.add(factory.createCTTrPrBaseTblHeader(
                new BooleanDefaultTrue()));
    }

    // Flags the template leaves undeclared default to firstColumn and noVBand
    // on, the rest off.
    private CTTblLook tableLook(
            ObjectFactory factory, CTTblLook templateLook, boolean hasHeaderRow) {
        // Worked example with no template look and a header row: firstRow 1, lastRow 0,
        // firstColumn 1, lastColumn 0, noHBand 0, noVBand 1, so the hex val is
        // 0x0020|0x0080|0x0400 = 04A0.
        CTTblLook look = factory.createCTTblLook();
        look.setLastRow(inheritedFlag(templateLook, CTTblLook::getLastRow,
                LAST_ROW_BIT, STOnOff.ZERO));
        look.setFirstColumn(inheritedFlag(templateLook, CTTblLook::getFirstColumn,
                FIRST_COLUMN_BIT, STOnOff.ONE));
        look.setLastColumn(inheritedFlag(templateLook, CTTblLook::getLastColumn,
                LAST_COLUMN_BIT, STOnOff.ZERO));
        look.setNoHBand(inheritedFlag(templateLook, CTTblLook::getNoHBand,
                NO_H_BAND_BIT, STOnOff.ZERO));
        look.setNoVBand(inheritedFlag(templateLook, CTTblLook::getNoVBand,
                NO_V_BAND_BIT, STOnOff.ONE));
        // firstRow follows the document's header row, not the template's flag.
        look.setFirstRow(hasHeaderRow ? STOnOff.ONE : STOnOff.ZERO);
        // The hex val is rebuilt from the final attributes, so it always agrees with them,
        // including the header-driven firstRow.
        look.setVal(tableLookVal(look));
        return look;
    }

    // Precedence: attribute, then legacy w:val hex bit, then whenUndeclared.
    private STOnOff inheritedFlag(CTTblLook templateLook,
                                  Function<CTTblLook, STOnOff> attribute,
                                  int bit, STOnOff whenUndeclared) {
        // Worked example: a template look with only val "0420" gives noVBand on (0x0420 & 0x0400),
        // lastColumn off, and firstColumn off (0x0420 & 0x0080 = 0), which overrides its
        // undeclared default of on.
        if (templateLook == null) {
            return whenUndeclared;
        }
        STOnOff declared = attribute.apply(templateLook);
        if (declared != null) {
            return declared;
        }
        return declaredBits(templateLook.getVal())
                .map(bits -> (bits & bit) != 0 ? STOnOff.ONE : STOnOff.ZERO)
                .orElse(whenUndeclared);
    }

    /**
     * Parses the legacy val as hexadecimal; a blank or non-hex value counts as undeclared, so the
     * default applies instead of an error.
     */
    private Optional<Integer> declaredBits(String val) {
        if (val == null || val.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(Integer.parseInt(val.trim(), 16));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    private String tableLookVal(CTTblLook look) {
        int val = 0;
        val |= isOn(look.getFirstRow()) ? FIRST_ROW_BIT : 0;
        val |= isOn(look.getLastRow()) ? LAST_ROW_BIT : 0;
        val |= isOn(look.getFirstColumn()) ? FIRST_COLUMN_BIT : 0;
        val |= isOn(look.getLastColumn()) ? LAST_COLUMN_BIT : 0;
        val |= isOn(look.getNoHBand()) ? NO_H_BAND_BIT : 0;
        val |= isOn(look.getNoVBand()) ? NO_V_BAND_BIT : 0;
        // Formatted as four uppercase hex digits, for example 0x04A0 becomes "04A0".
        return String.format("%04X", val);
    }

    /**
     * Null and every other STOnOff value count as off.
     */
    private boolean isOn(STOnOff value) {
        return value == STOnOff.ONE
                || value == STOnOff.TRUE
                || value == STOnOff.ON;
    }

    // Strips formatting the importer adds to the converted content.
    // tableStyleGoverns strips direct table and cell borders and shading once
    // a template style owns the table; styledCellScope also cleans runs nested
    // in wrappers inside cell paragraphs.
    private void stripImporterDefaults(
            List<Object> content,
            boolean tableStyleGoverns,
            boolean styledCellScope) {
        // Called on the top-level content with styledCellScope false; cleanRow reenters with both
        // flags true for cell content, so nested wrappers are cleaned only inside styled tables.
        for (Object obj : content) {
            Object unwrapped = unwrap(obj);
            if (unwrapped instanceof P paragraph) {
                cleanParagraph(paragraph, styledCellScope);
            } else if (unwrapped instanceof Tbl table) {
                cleanTable(table, tableStyleGoverns);
            }
        }
    }

    /**
     * Outside cells only runs that are direct children of the paragraph are cleaned, so runs
     * inside hyperlinks keep their importer formatting there.
     */
    private void cleanParagraph(P paragraph, boolean styledCellScope) {
        cleanParagraphProperties(paragraph);
        if (styledCellScope) {
            cleanRunsIn(paragraph.getContent());
        } else {
            cleanDirectRuns(paragraph.getContent());
        }
    }

    /**
     * Runs without run properties are skipped; nothing is created for them.
     */
    private void cleanDirectRuns(List<Object> content) {
        for (Object obj : content) {
            if (unwrap(obj) instanceof R run && run.getRPr() != null) {
                cleanRunProperties(run.getRPr());
            }
        }
    }

    // Cleans runs at any depth, including those nested in hyperlinks and
    // other content wrappers.
    private void cleanRunsIn(List<?> content) {
        for (Object obj : content) {
            Object unwrapped = unwrap(obj);
            if (unwrapped instanceof R run) {
                if (run.getRPr() != null) {
                    cleanRunProperties(run.getRPr());
                }
            } else if (unwrapped instanceof ContentAccessor nested) {
                cleanRunsIn(nested.getContent());
            }
        }
    }

    /**
     * Without a template table style nothing in the table is touched, neither table borders nor
     * cell content, because cleanRow returns at once.
     */
    private void cleanTable(Tbl table, boolean tableStyleGoverns) {
        if (tableStyleGoverns && table.getTblPr() != null) {
            table.getTblPr().setTblBorders(null);
        }
        for (Object rowObj : table.getContent()) {
            if (unwrap(rowObj) instanceof Tr row) {
                cleanRow(row, tableStyleGoverns);
            }
        }
    }

    // Cell formatting is only stripped when a template style governs the table.
    private void cleanRow(Tr row, boolean tableStyleGoverns) {
        if (!tableStyleGoverns) {
            return;
        }
        // Direct cell borders, shading, margins and vertical alignment are removed so the template
        // table style, not the importer, decides how cells look; cell paragraphs and any nested
        // tables are then cleaned recursively.
        for (Object cellObj : row.getContent()) {
            if (unwrap(cellObj) instanceof Tc cell) {
                if (cell.getTcPr() != null) {
                    cell.getTcPr().setTcBorders(null);
                    cell.getTcPr().setShd(null);
                    cell.getTcPr().setTcMar(null);
                    cell.getTcPr().setVAlign(null);
                }
                stripImporterDefaults(cell.getContent(), true, true);
            }
        }
    }

    /**
     * Spacing, indentation, left alignment and the paragraph mark's fonts, sizes and color are
     * removed, because direct paragraph formatting overrides what the template's styles set.
     */
    private void cleanParagraphProperties(P paragraph) {
        PPr pPr = paragraph.getPPr();
        if (pPr == null) {
            return;
        }
        pPr.setSpacing(null);
        pPr.setInd(null);
        clearDefaultAlignment(pPr);
        if (pPr.getRPr() != null) {
            pPr.getRPr().setRFonts(null);
            pPr.getRPr().setSz(null);
            pPr.getRPr().setSzCs(null);
            pPr.getRPr().setColor(null);
        }
    }

    // Only an explicit left alignment is cleared; other alignments are kept.
    private void clearDefaultAlignment(PPr pPr) {
        if (pPr.getJc() != null
                && JcEnumeration.LEFT.equals(pPr.getJc().getVal())) {
            pPr.setJc(null);
        }
    }

    /**
     * Fonts, sizes and color are always dropped; bold and italic are dropped only when explicitly
     * false, so explicit on values from the HTML remain.
     */
    private void cleanRunProperties(RPr rPr) {
        rPr.setRFonts(null);
        rPr.setSz(null);
        rPr.setSzCs(null);
        rPr.setColor(null);
        clearFalseToggle(rPr.getB(), () -> rPr.setB(null));
        clearFalseToggle(rPr.getBCs(), () -> rPr.setBCs(null));
        clearFalseToggle(rPr.getI(), () -> rPr.setI(null));
        clearFalseToggle(rPr.getICs(), () -> rPr.setICs(null));
    }

    /**
     * Removing a false toggle lets a style that turns bold or italic on take effect, whereas an
     * explicit false would still override it.
     */
    private void clearFalseToggle(BooleanDefaultTrue toggle, Runnable clear) {
        if (toggle != null && !toggle.isVal()) {
            clear.run();
        }
    }

    /**
     * Returns one numId per list category, for example {BULLET=5, NUMBERED=2}, or an empty map
     * when the template has no numbering part. Only top-level body paragraphs are scanned, and the
     * first paragraph seen in a category wins.
     */
    private Map<String, BigInteger> findNumIdsUsedInBody(
            List<Object> bodyContent, WordprocessingMLPackage pkg) {
        NumberingDefinitionsPart ndp = pkg.getMainDocumentPart()
                .getNumberingDefinitionsPart();
        if (ndp == null) return Map.of();

        Numbering numbering = ndp.getJaxbElement();
        Map<BigInteger, String> numIdToType = buildNumIdToTypeMap(numbering);

        // Prefer the numIds the template body already uses, per list category.
        Map<String, BigInteger> usedByType = new HashMap<>();
        for (Object obj : bodyContent) {
            Object unwrapped = unwrap(obj);
            if (unwrapped instanceof P p) {
                PPr pPr = p.getPPr();
                if (pPr == null || pPr.getNumPr() == null
                        || pPr.getNumPr().getNumId() == null) continue;
                BigInteger numId = pPr.getNumPr().getNumId().getVal();
                String normalizedType = numIdToType.get(numId);
                if (normalizedType != null) {
                    // putIfAbsent keeps the earliest numId, so a later bullet list in the body
                    // using another numId does not replace it.
                    usedByType.putIfAbsent(normalizedType, numId);
                }
            }
        }

        // Then fill any category the body does not use from the template's
        // numbering definitions.
        Map<String, BigInteger> fallbackNumIds = findFallbackNumIds(numbering);
        for (Map.Entry<String, BigInteger> entry : fallbackNumIds.entrySet()) {
            usedByType.putIfAbsent(entry.getKey(), entry.getValue());
        }

        log.debug("Numbering styles resolved (body + fallback): {}", usedByType);
        return usedByType;
    }

    /**
     * Category is taken from each abstract definition's first level; the first abstract definition
     * per category is kept, then the first num that points to it supplies that category's numId.
     */
    private Map<String, BigInteger> findFallbackNumIds(Numbering numbering) {
        Map<String, BigInteger> abstractNumByCategory = new HashMap<>();
        for (Numbering.AbstractNum an : numbering.getAbstractNum()) {
            if (!an.getLvl().isEmpty() && an.getLvl().get(0).getNumFmt() != null) {
                String category = normalizeType(
                        String.valueOf(an.getLvl().get(0).getNumFmt().getVal()));
                abstractNumByCategory.putIfAbsent(category, an.getAbstractNumId());
            }
        }

        Map<String, BigInteger> result = new HashMap<>();
        for (Numbering.Num num : numbering.getNum()) {
            if (num.getAbstractNumId() == null) continue;
            BigInteger anRef = num.getAbstractNumId().getVal();
            // An abstract id may occur under one category only, so at most one entry matches each
            // num.
            for (Map.Entry<String, BigInteger> entry : abstractNumByCategory.entrySet()) {
                if (anRef.equals(entry.getValue())) {
                    result.putIfAbsent(entry.getKey(), num.getNumId());
                }
            }
        }
        return result;
    }

    /**
     * Leaves content untouched when the package has no numbering part or no category was resolved.
     */
    private void remapListNumbering(WordprocessingMLPackage pkg,
                                    List<Object> content,
                                    Map<String, BigInteger> preferredNumIds) {
        NumberingDefinitionsPart ndp = pkg.getMainDocumentPart()
                .getNumberingDefinitionsPart();
        if (ndp == null || preferredNumIds.isEmpty()) return;

        Numbering numbering = ndp.getJaxbElement();
        // Built after import, so it also covers numIds the importer added, which is what lets
        // imported paragraphs be categorised.
        Map<BigInteger, String> numIdToType = buildNumIdToTypeMap(numbering);

        applyRemapping(content, numIdToType, preferredNumIds);
    }

    /**
     * Each num is classed by its abstract definition's first level; nums whose abstract definition
     * is missing, has no levels or no format at that level are left out.
     */
    private Map<BigInteger, String> buildNumIdToTypeMap(Numbering numbering) {
        Map<BigInteger, String> result = new HashMap<>();
        for (Numbering.Num num : numbering.getNum()) {
            if (num.getAbstractNumId() == null) continue;
            BigInteger anId = num.getAbstractNumId().getVal();
            for (Numbering.AbstractNum an : numbering.getAbstractNum()) {
                if (an.getAbstractNumId().equals(anId) && !an.getLvl().isEmpty()) {
                    if (an.getLvl().get(0).getNumFmt() != null) {
                        String rawType = String.valueOf(
                                an.getLvl().get(0).getNumFmt().getVal());
                        result.put(num.getNumId(), normalizeType(rawType));
                    }
                }
            }
        }
        return result;
    }

    private void applyRemapping(
            List<Object> content,
            Map<BigInteger, String> numIdToType,
            Map<String, BigInteger> preferredNumIds) {
        // Only top-level paragraphs are remapped; list paragraphs inside table cells keep the
        // importer's numIds.
        for (Object obj : content) {
            Object unwrapped = unwrap(obj);
            if (!(unwrapped instanceof P p)) continue;
            remapParagraphNumbering(p, numIdToType, preferredNumIds);
        }
    }

    private void remapParagraphNumbering(
            P p,
            Map<BigInteger, String> numIdToType,
            Map<String, BigInteger> preferredNumIds) {
        PPr pPr = p.getPPr();
        if (pPr == null || pPr.getNumPr() == null
                || pPr.getNumPr().getNumId() == null) {
            return;
        }
        // A numId absent from the type map or a category with no preferred numId leaves the
        // paragraph's numId as it is.
        BigInteger currentNumId = pPr.getNumPr().getNumId().getVal();
        String type = numIdToType.get(currentNumId);
        BigInteger targetNumId = preferredNumIds.get(type);
        if (targetNumId != null) {
            pPr.getNumPr().getNumId().setVal(targetNumId);
        }
    }

    /**
     * Exactly the format string "BULLET" maps to the bullet category; any other non-null string is
     * numbered.
     */
    private String normalizeType(String fmt) {
        if (fmt == null) return null;
        return BULLET_TYPES.contains(fmt)
                ? BULLET_CATEGORY : NUMBERED_CATEGORY;
    }

    /**
     * Content lists may hold JAXBElement wrappers instead of model objects, so every type check
     * here goes through this first.
     */
    private Object unwrap(Object obj) {
        if (obj instanceof JAXBElement<?> jaxbElement) {
            return jaxbElement.getValue();
        }
        return obj;
    }
}
