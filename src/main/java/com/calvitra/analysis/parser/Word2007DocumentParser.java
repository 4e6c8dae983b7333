/*
 * Parses .docx (and VT editor) documents with docx4j. The body is walked in order: each paragraph
 * becomes a ParsedParagraph, and tables are walked row by row and cell by cell, so cell paragraphs
 * keep their table, row and cell position (nested tables are flattened into the enclosing cell).
 * Headings come from the paragraph style (Heading n / Title, or the outline level of the paragraph
 * or its style); list numbering is rendered with docx4j's numbering emulator and recorded as
 * "ilvl:symbolId", the symbol being numbered by first use. Text in runs marked vanish is hidden.
 */
package com.calvitra.analysis.parser;

import com.calvitra.analysis.model.factory.TableTcFactory;
import com.calvitra.analysis.model.factory.WordTableFactory;
import com.calvitra.analysis.model.provider.WordSymbolProvider;
import com.calvitra.analysis.parser.exception.DocumentParseException;
import com.calvitra.analysis.parser.model.ParsedDocument;
import com.calvitra.analysis.parser.model.ParsedParagraph;
import com.calvitra.common.TableTc;
import com.calvitra.common.WordSymbol;
import com.calvitra.common.WordTable;

import jakarta.xml.bind.JAXBElement;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.docx4j.XmlUtils;
import org.docx4j.model.listnumbering.Emulator;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.WordprocessingML.StyleDefinitionsPart;
import org.docx4j.wml.Br;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.Style;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.TcPr;
import org.docx4j.wml.Text;
import org.docx4j.wml.Tr;

/**
 * Holds no per-file state; every parse call builds a fresh Walk.
 */
public class Word2007DocumentParser implements DocumentParser {

    /**
     * Kept in lower case; supports lower-cases its argument before the lookup, so "DOCX" matches
     * too.
     */
    private static final Set<String> EXTENSIONS = Set.of("docx", "docm", "dotx", "dotm");
    /**
     * Captures a single digit from 1 to 9 after "heading", ignoring case. It is used with find, so
     * the digit may appear anywhere in a style name, as in "Heading 1 Char".
     */
    private static final Pattern HEADING_STYLE = Pattern.compile("(?i)heading\\s*([1-9])");

    @Override
    public ParsedDocument parse(File file, String filename) {
        WordprocessingMLPackage wordPackage;
        try {
            // Only loading is wrapped here; exceptions thrown during the walk propagate unchanged.
            wordPackage = WordprocessingMLPackage.load(file);
        } catch (Exception e) {
            throw new DocumentParseException("Failed to parse Word document: " + filename, e);
        }
        Walk walk = new Walk(wordPackage);
        MainDocumentPart mainDocumentPart = wordPackage.getMainDocumentPart();
        // The walk starts with no cell position, so top-level tables go through table() and
        // top-level paragraphs may become headings.
        walk.content(mainDocumentPart.getContent(), null);
        // The count equals the list size, which includes the placeholder paragraphs added for
        // empty table cells.
        return ParsedDocument.builder()
                .paragraphs(walk.paragraphs)
                .paragraphCount(walk.paragraphs.size())
                .symbols(walk.symbols.getWordSymbols())
                .maxWordTableColumn(walk.maxTableColumns)
                .build();
    }

    @Override
    public boolean supports(String extension) {
        return EXTENSIONS.contains(extension.toLowerCase(Locale.ROOT));
    }

    /** Where in a table the paragraphs being read sit. */
    private record CellPosition(int tableId, int rowIndex, int cellIndex, Integer span) {
    }

    /**
     * Holds the state of one parse. The paragraph list's size drives every 1-based index and table
     * number, the symbol provider collects list symbols, and the factories create the table and
     * cell objects whose ids are stored on paragraphs.
     */
    private static final class Walk {
        private final WordprocessingMLPackage wordPackage;
        /**
         * This is null when the package has no styles part; headingLevel then matches the raw
         * style id.
         */
        private final StyleDefinitionsPart styles;
        private final List<ParsedParagraph> paragraphs = new ArrayList<>();
        private final WordSymbolProvider symbols = new WordSymbolProvider();
        private final WordTableFactory tables = new WordTableFactory();
        private final TableTcFactory cells = new TableTcFactory();
        /**
         * Records the widest table seen so far, where a spanned cell counts as its span.
         */
        private int maxTableColumns;

        Walk(WordprocessingMLPackage wordPackage) {
            this.wordPackage = wordPackage;
            this.styles = wordPackage.getMainDocumentPart().getStyleDefinitionsPart();
        }

        /**
         * Walks block content in document order, unwrapping JAXB elements first. Position is null
         * outside tables; inside a table it names the cell that every paragraph found belongs to.
         */
        void content(List<Object> content, CellPosition position) {
            for (Object o : content) {
                Object element = XmlUtils.unwrap(o);
                if (element instanceof P p) {
                    paragraph(p, position);
                } else if (element instanceof Tbl tbl) {
                    if (position == null) {
                        table(tbl);
                    } else {
                        // a nested table is read as part of the enclosing cell
                        for (Object row : tbl.getContent()) {
                            // Nested cells make no new table, add nothing to any column count and
                            // get no empty-cell placeholder.
                            if (XmlUtils.unwrap(row) instanceof Tr tr) {
                                for (Object cell : tr.getContent()) {
                                    if (XmlUtils.unwrap(cell) instanceof Tc tc) {
                                        content(tc.getContent(), position);
                                    }
                                }
                            }
                        }
                    }
                } else if (element instanceof ContentAccessor accessor && !(element instanceof R)) {
                    // Other containers are walked into, but runs are skipped; run text is read
                    // only through paragraph().
                    content(accessor.getContent(), position);
                }
            }
        }

        void table(Tbl tbl) {
            // The factory receives the 1-based index the table's first paragraph will get, for
            // example 5 when four paragraphs come before the table.
            WordTable table = tables.newInstance(paragraphs.size() + 1);
            // Row indexes are 0-based and count only real Tr rows; other wrapped row content is
            // skipped without using an index.
            int rowIndex = 0;
            for (Object row : tbl.getContent()) {
                if (!(XmlUtils.unwrap(row) instanceof Tr tr)) {
                    continue;
                }
                // Sums the spans of this row's cells: a plain cell next to a cell spanning 3 gives
                // 4.
                int columns = 0;
                for (Object cell : tr.getContent()) {
                    if (!(XmlUtils.unwrap(cell) instanceof Tc tc)) {
                        continue;
                    }
                    // Each cell gets a new TableTc, and its id, not the cell's position in the
                    // row, is stored as tableCellIndex.
                    TableTc tableTc = cells.newInstance();
                    tableTc.setRowIndex(rowIndex);
                    tableTc.setColumnSpan(spanOf(tc));
                    columns += tableTc.getColumnSpan();
                    // The span is stored only when it is above 1; ordinary cells carry null.
                    Integer span = tableTc.getColumnSpan() > 1 ? tableTc.getColumnSpan() : null;
                    // The list size before and after reading the cell shows whether the cell
                    // produced a paragraph. A cell holding an empty paragraph still adds one, so
                    // the placeholder covers only cells with no paragraph at all.
                    int before = paragraphs.size();
                    content(tc.getContent(), new CellPosition(table.getId(), rowIndex, tableTc.getId(), span));
                    if (paragraphs.size() == before) {
                        // an empty cell still takes its place in the table
                        add(ParsedParagraph.builder().text("")
                                .tableId(table.getId()).tableRowIndex(rowIndex)
                                .tableCellIndex(tableTc.getId()).tableCellSpan(span).build());
                    }
                }
                // The table's width is its widest row; rows may differ in length.
                table.setMaxColumns(Math.max(table.getMaxColumns(), columns));
                rowIndex++;
            }
            maxTableColumns = Math.max(maxTableColumns, table.getMaxColumns());
        }

        /**
         * Reads gridSpan, defaulting to 1 when it is absent and raising 0 or negative values to 1.
         */
        private static int spanOf(Tc tc) {
            TcPr tcPr = tc.getTcPr();
            if (tcPr != null && tcPr.getGridSpan() != null && tcPr.getGridSpan().getVal() != null) {
                return Math.max(1, tcPr.getGridSpan().getVal().intValue());
            }
            return 1;
        }

        void paragraph(P p, CellPosition position) {
            StringBuilder text = new StringBuilder();
            // Single-element arrays act as out-parameters that the recursive runs() can set:
            // anyText becomes true once any run adds characters, visible once a run that is not
            // vanished does.
            boolean[] visible = {false};
            boolean[] anyText = {false};
            runs(p.getContent(), text, visible, anyText);
            PPr pPr = p.getPPr();
            String styleId = pPr != null && pPr.getPStyle() != null ? pPr.getPStyle().getVal() : null;
            // Paragraphs inside tables are never headings; their style is not checked.
            int headingLevel = position == null ? headingLevel(pPr, styleId) : 0;
            String content = text.toString();
            // A paragraph is hidden only when it has text and every character came from vanished
            // runs. An empty paragraph is not hidden, and one visible run makes the whole
            // paragraph visible.
            ParsedParagraph.ParsedParagraphBuilder builder = ParsedParagraph.builder()
                    .text(content)
                    .headingLevel(headingLevel)
                    .headingTitle(headingLevel > 0 ? content.trim() : null)
                    .isHidden(anyText[0] && !visible[0])
                    .numbering(numbering(pPr, styleId));
            if (position != null) {
                builder.tableId(position.tableId())
                        .tableRowIndex(position.rowIndex())
                        .tableCellIndex(position.cellIndex())
                        .tableCellSpan(position.span());
            }
            add(builder.build());
        }

        /**
         * Indexes are assigned here for both real and placeholder paragraphs, 1-based and in
         * document order, so an index always equals the list position plus one.
         */
        private void add(ParsedParagraph paragraph) {
            paragraph.setIndex(paragraphs.size() + 1);
            paragraphs.add(paragraph);
        }

        /**
         * Appends run content in order: text as is, a tab as \t, a break or carriage return as \n,
         * and a non-breaking hyphen as '-'. Other run items add nothing.
         */
        private void runs(List<Object> content, StringBuilder text, boolean[] visible, boolean[] anyText) {
            for (Object o : content) {
                Object element = XmlUtils.unwrap(o);
                if (element instanceof R r) {
                    boolean hidden = isHidden(r.getRPr());
                    int before = text.length();
                    for (Object rc : r.getContent()) {
                        Object item = XmlUtils.unwrap(rc);
                        if (item instanceof Text t) {
                            text.append(t.getValue());
                        } else if (item instanceof R.Tab) {
                            text.append('\t');
                        } else if (item instanceof Br || item instanceof R.Cr) {
                            text.append('\n');
                        } else if (item instanceof R.NoBreakHyphen) {
                            text.append('-');
                        }
                    }
                    // Visibility is judged per run by whether it added characters, so a hidden run
                    // holding only a tab still counts as hidden text.
                    if (text.length() > before) {
                        anyText[0] = true;
                        if (!hidden) {
                            visible[0] = true;
                        }
                    }
                } else if (element instanceof ContentAccessor accessor) {
                    runs(accessor.getContent(), text, visible, anyText);
                } else if (o instanceof JAXBElement<?> jaxb && jaxb.getValue() instanceof ContentAccessor accessor) {
                    runs(accessor.getContent(), text, visible, anyText);
                }
            }
        }

        /**
         * The vanish flag is read through isVal, so only a vanish element whose value is true
         * hides a run.
         */
        private static boolean isHidden(RPr rPr) {
            return rPr != null && rPr.getVanish() != null
                    && rPr.getVanish().isVal();
        }

        /**
         * The checks run in a fixed order and the first match wins: the paragraph's own outline
         * level, a Heading n style name, a Title style name, then the style's outline level.
         */
        private int headingLevel(PPr pPr, String styleId) {
            if (pPr != null && pPr.getOutlineLvl() != null && pPr.getOutlineLvl().getVal() != null) {
                int level = pPr.getOutlineLvl().getVal().intValue();
                // Outline levels are 0-based, so 0 becomes heading 1 and 8 becomes heading 9. A
                // value of 9 or above falls through to the style checks.
                if (level < 9) {
                    return level + 1;
                }
            }
            if (styleId == null) {
                return 0;
            }
            // Without a styles part, or without a style of that id, the id itself is matched, so
            // "Heading2" gives 2.
            String name = styleId;
            Style style = styles == null ? null : styles.getStyleById(styleId);
            if (style != null && style.getName() != null && style.getName().getVal() != null) {
                name = style.getName().getVal();
            }
            Matcher matcher = HEADING_STYLE.matcher(name);
            if (matcher.find()) {
                // The group is one digit from 1 to 9, so parseInt cannot fail.
                return Integer.parseInt(matcher.group(1));
            }
            // "Title" must be the whole name, ignoring case, whereas the heading pattern may match
            // anywhere in the name.
            if ("title".equalsIgnoreCase(name)) {
                return 1;
            }
            if (style != null && style.getPPr() != null && style.getPPr().getOutlineLvl() != null
                    && style.getPPr().getOutlineLvl().getVal() != null) {
                int level = style.getPPr().getOutlineLvl().getVal().intValue();
                // Unlike the paragraph's own level, an out-of-range level on the style gives 0
                // instead of continuing.
                return level < 9 ? level + 1 : 0;
            }
            return 0;
        }

        /**
         * Returns "ilvl:symbolId", or null when the paragraph has no numId or numId 0, which
         * WordprocessingML uses to mean no numbering.
         */
        private String numbering(PPr pPr, String styleId) {
            if (pPr == null || pPr.getNumPr() == null || pPr.getNumPr().getNumId() == null
                    || pPr.getNumPr().getNumId().getVal() == null) {
                return null;
            }
            BigInteger numId = pPr.getNumPr().getNumId().getVal();
            if (BigInteger.ZERO.equals(numId)) {
                return null;
            }
            // A missing level defaults to 0.
            BigInteger ilvl = pPr.getNumPr().getIlvl() != null && pPr.getNumPr().getIlvl().getVal() != null
                    ? pPr.getNumPr().getIlvl().getVal() : BigInteger.ZERO;
            String symbolText;
            try {
                // The emulator renders the label for this style, list and level; a bullet
                // character is preferred over the number string.
                Emulator.ResultTriple triple = Emulator.getNumber(wordPackage, styleId, numId.toString(), ilvl.toString());
                symbolText = triple == null ? null
                        : triple.getBullet() != null ? triple.getBullet() : triple.getNumString();
            } catch (RuntimeException e) {
                symbolText = null;
            }
            if (symbolText == null || symbolText.isBlank()) {
                // This fallback keeps lists apart when no label could be rendered: list 3 at level
                // 1 gives "3.1".
                symbolText = numId + "." + ilvl;
            }
            // Identical label text maps to the same symbol, so level 0 with a symbol whose id is 2
            // yields "0:2".
            WordSymbol symbol = symbols.getWordSymbol(symbolText);
            return ilvl.intValue() + ":" + symbol.getId();
        }
    }
}
