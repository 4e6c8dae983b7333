/*
 * Turns the extractor's acronyms into Word tables of at most splitAt data rows each, so long
 * reports are split into several tables. Every table has a title row followed by one row per
 * acronym, and the same six column fractions are applied to each. A status style is computed for
 * each acronym and passed to a function for each column, which sets the colour and the status
 * text. The table config also decides whether the title row repeats on each page and whether data
 * rows may break across pages.
 */
package com.calvitra.docx.impl;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.calvitra.acronym.AcronymExtractor;
import com.calvitra.acronym.AcronymReportCells;
import com.calvitra.acronym.entity.Acronym;
import com.calvitra.docx.AcronymWordTable;
import com.calvitra.docx.TableConfig;

import jakarta.xml.bind.JAXBElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.stream.IntStream;

import org.apache.poi.hssf.util.HSSFColor;
import org.docx4j.model.table.TblFactory;
import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Tr;
import org.docx4j.wml.TrPr;

public class SplitDetailedAcronymWordTable implements AcronymWordTable<AcronymExtractor, List<Tbl>> {
    private final TableConfig config;
    private final boolean inconsistentEnabled;

    public SplitDetailedAcronymWordTable(TableConfig config, boolean inconsistentEnabled) {
        this.config = config;
        this.inconsistentEnabled = inconsistentEnabled;
    }

    @Override
    public List<Tbl> fill(Integer writableWidthTwips, AcronymExtractor dataProvider) {
        List<Tbl> tables = new ArrayList<>();

        List<String> tableTitles = config.getTitles();
        List<Acronym> acronyms = dataProvider.getAcronymsForReport(inconsistentEnabled);
        // Guava partition gives consecutive chunks of splitAt items, and the last chunk may be
        // shorter. Example: 120 acronyms with splitAt 50 give 50, 50 and 20, so the tables have
        // 51, 51 and 21 rows. An empty list gives no tables. Guava rejects a splitAt that is not
        // positive.
        List<List<Acronym>> partitionedAcronyms = Lists.partition(acronyms, config.splitAt());

        partitionedAcronyms.forEach(acronymSublist -> {
            // Row count is the chunk size plus one for the titles. Each column starts with an
            // equal share of the writable width, using integer division, before being resized
            // below.
            Tbl tbl = TblFactory.createTable(
                    acronymSublist.size() + 1, tableTitles.size(), writableWidthTwips / tableTitles.size());

            fillWithTitles(tbl, tableTitles, config);
            fillWithData(tbl, acronymSublist, dataProvider);
            // The six fractions add up to 1.0 and line up with the six cell functions below, so
            // the layout expects exactly six titles.
            AcronymDocUtils.changeEachColumnWidth(tbl, 0.1, 0.18, 0.12, 0.1, 0.46, 0.04);

            tables.add(tbl);
        });

        return tables;
    }

    private void fillWithTitles(Tbl table, List<String> colTitles, TableConfig config) {
        // Row 0 is the title row that TblFactory created. Its placeholder cell content is cleared
        // before each title paragraph is added.
        Tr headerRow = (Tr) table.getContent().get(0);

        IntStream.range(0, colTitles.size())
                .forEach(index -> {
                    String title = colTitles.get(index);
                    Tc tc = (Tc) headerRow.getContent().get(index);
                    tc.getContent().clear();
                    tc.getContent().add(AcronymDocUtils.createP(title, config.getTitleColor(), true));
                    AcronymDocUtils.fillCellWithColor(tc, config.getTitleBackgroundColor());
                });

        checkCanRepeat(headerRow, config.canRepeat());
    }

    private void fillWithData(Tbl table, List<Acronym> acronymSublist, AcronymExtractor dataProvider) {
        Map<Integer, BiFunction<Acronym, AcronymStatusStyle, P>> cellFunctions = cellFunctionsMap(dataProvider);
        // Starts at 1 to skip the title row, so the acronym at position i of the chunk fills row i
        // + 1.
        AtomicInteger counter = new AtomicInteger(1);

        acronymSublist.forEach(acronym -> {
            Tr tr = (Tr) table.getContent().get(counter.get());
            Integer cellsNumber = tr.getContent().size();
            IntStream.range(0, cellsNumber)
                    .forEach(index -> {
                        Tc cell = (Tc) tr.getContent().get(index);
                        AcronymStatusStyle style = acronymState(acronym);
                        // The function is looked up by column index. The map only has keys 0 to 5,
                        // so a title list longer than six would find no function for the extra
                        // columns.
                        BiFunction<Acronym, AcronymStatusStyle, P> cellFunction = cellFunctions.get(index);
                        P p = cellFunction.apply(acronym, style);

                        cell.getContent().clear();
                        cell.getContent().add(p);
            });

            checkCanSplit(tr, config.canSplit());

            counter.getAndIncrement();
        });

    }

    /**
     * Later checks overwrite earlier ones, so the last matching state wins. Example: a defined
     * acronym that also has repeated and multiple definitions starts as OK, becomes REPEATED, and
     * ends as CONFLICTED in red.
     */
    private AcronymStatusStyle acronymState(Acronym acronym) {
        // Inconsistent takes precedence over every other state
        if (acronym.isInconsistentLead()) {
            return new AcronymStatusStyle(AcronymStates.INCONSISTENT, HSSFColor.HSSFColorPredefined.BROWN.getColor());
        }

        AcronymStatusStyle st = acronym.isDefined()
                ? new AcronymStatusStyle(AcronymStates.OK, HSSFColor.HSSFColorPredefined.BLACK.getColor())
                : new AcronymStatusStyle(AcronymStates.UNDEFINED, HSSFColor.HSSFColorPredefined.RED.getColor());

        if (acronym.isUsedBeforeDefinition()
                || (acronym.getDefinedAfterUse() != null
                && !acronym.hasRepeatedDefinitions())) {

            st = new AcronymStatusStyle(AcronymStates.NOT_BEFORE, HSSFColor.HSSFColorPredefined.BROWN.getColor());
        }

        if (acronym.hasRepeatedDefinitions()) {
            st = new AcronymStatusStyle(AcronymStates.REPEATED, HSSFColor.HSSFColorPredefined.BROWN.getColor());
        }

        if (acronym.hasMultipleDefinitions()) {
            st = new AcronymStatusStyle(AcronymStates.CONFLICTED, HSSFColor.HSSFColorPredefined.RED.getColor());
        }

        return st;
    }

    private Map<Integer, BiFunction<Acronym, AcronymStatusStyle, P>> cellFunctionsMap(AcronymExtractor dataProvider) {
        // Keys are column indexes. Columns 0 to 2 and 4 use the status colour, while columns 3 and
        // 5 use the default createP with no colour. The last argument in column 4 is true only
        // when the status is OK.
        return new ImmutableMap.Builder<Integer, BiFunction<Acronym, AcronymStatusStyle, P>>()
                .put(0, (acronym, style) -> AcronymDocUtils.createP(AcronymReportCells.name(acronym), style.getHexColor(), true))
                .put(1, (acronym, style) -> AcronymDocUtils.createP((acronym.getDefinition() != null) ? acronym.getDefinition().getContent() : "-", style.getHexColor(), false))
                .put(2, (acronym, style) -> AcronymDocUtils.createP(style.getStatus(), style.getHexColor(), false))
                .put(3, (acronym, style) -> AcronymDocUtils.createP(acronym.getLocation()))
                .put(4, (acronym, style) -> AcronymDocUtils.createP(
                        acronym.getSentence(),
                        highlightSource(acronym),
                        style.getHexColor(),
                        AcronymStates.OK.getStatus().equals(style.getStatus())))
                .put(5, (acronym, style) -> AcronymDocUtils.createP(String.valueOf(AcronymReportCells.occurrences(acronym, dataProvider))))
                .build();
    }

    // Inconsistent leads are highlighted using the first occurrence of their group.
    private static Acronym highlightSource(Acronym acronym) {
        // Other acronyms are highlighted against themselves.
        return acronym.isInconsistentLead() ? acronym.getInconsistentGroup().firstOccurrence() : acronym;
    }

    private void checkCanRepeat(Tr headerRow, Boolean canRepeat) {
        if (canRepeat) {
            AcronymDocUtils.repeatOnEachPage(headerRow);
        }
    }

    private void checkCanSplit(Tr tr, Boolean canSplit) {
        if (!canSplit) {
            ObjectFactory factory = ObjectFactory.get();
            BooleanDefaultTrue boolValue = factory.createBooleanDefaultTrue();
            JAXBElement<BooleanDefaultTrue> cantSplitElement = factory.createCTTrPrBaseCantSplit(boolValue);

            // Adds to the row's existing properties when it has them, so any settings already on
            // the row are kept.
            TrPr trPr = Optional.ofNullable(tr.getTrPr()).orElse(factory.createTrPr());
            // The cantSplit element keeps the whole row on one page instead of letting it break
            // across a page boundary.
            trPr.getCnfStyleOrDivIdOrGridBefore().add(cantSplitElement);

            tr.setTrPr(trPr);
        }
    }
}
