/*
 * Turns a document file into analysis results in two stages. prepare parses the file with the
 * parser chosen by DocumentParserFactory, sanitises each paragraph and, when the context asks for
 * it, runs one batched NLP call whose results are stored by paragraph position. analyse then walks
 * the paragraphs with those prepared texts and NLP results, feeding a HeadingTracker, a
 * SentenceStatsAccumulator and the noun-phrase and dictionary aggregators; each paragraph becomes
 * a JSON string and the whole document becomes one hand-built analysis JSON. Excel workbooks skip
 * sanitising and NLP and are analysed cell by cell instead. When persistence is requested, the
 * results go to the legacy or nextgen service chosen by context.isNextgen().
 */
package com.calvitra.analysis;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.calvitra.analysis.context.AnalysisContext;
import com.calvitra.analysis.dictionary.DictionaryAnalysisResult;
import com.calvitra.analysis.dictionary.DictionaryTermMatch;
import com.calvitra.analysis.exception.NlpUnavailableException;
import com.calvitra.analysis.model.DocumentAnalysisResult;
import com.calvitra.analysis.model.ParagraphAnalysisResult;
import com.calvitra.analysis.model.PreparedDocument;
import com.calvitra.analysis.nlp.NlpBatchResult;
import com.calvitra.analysis.nlp.NlpRequest;
import com.calvitra.analysis.nlp.model.HiddenVerbAnnotation;
import com.calvitra.analysis.nlp.model.NlpAnalysisResult;
import com.calvitra.analysis.nlp.model.NounChunkAnnotation;
import com.calvitra.analysis.nlp.model.PassiveVoiceAnnotation;
import com.calvitra.analysis.nlp.model.SentenceAnnotation;
import com.calvitra.analysis.parser.DocumentParser;
import com.calvitra.analysis.parser.DocumentParserFactory;
import com.calvitra.analysis.parser.model.ParsedDocument;
import com.calvitra.analysis.parser.model.ParsedExcelCell;
import com.calvitra.analysis.parser.model.ParsedExcelRow;
import com.calvitra.analysis.parser.model.ParsedParagraph;
import com.calvitra.analysis.persistence.AnalysisPersistenceService;
import com.calvitra.analysis.stats.DictionaryTermAggregator;
import com.calvitra.analysis.stats.HeadingTracker;
import com.calvitra.analysis.stats.NounPhraseAggregator;
import com.calvitra.analysis.stats.SentenceStatsAccumulator;
import com.calvitra.analysisschema.entity.Analysis;
import com.calvitra.analysisschema.entity.DocumentDictionaryTerm;
import com.calvitra.analysisschema.entity.DocumentDictionaryTermIdAsAttribute;
import com.calvitra.analysisschema.entity.ExcelCell;
import com.calvitra.analysisschema.entity.ExcelRow;
import com.calvitra.analysisschema.entity.FolderDictionaryTermIdAsAttribute;
import com.calvitra.analysisschema.entity.HiddenVerb;
import com.calvitra.analysisschema.entity.NounChunk;
import com.calvitra.analysisschema.entity.NumSymbols;
import com.calvitra.analysisschema.entity.Passive;
import com.calvitra.analysisschema.entity.Sentence;
import com.calvitra.analysisschema.entity.Symbol;
import com.calvitra.common.WordSymbol;
import com.calvitra.dictionary.dto.DictionaryTerm;
import com.calvitra.entity.Heading;
import com.calvitra.entity.NounFrequencyList;
import com.calvitra.entity.ResultStatistics;
import com.calvitra.entity.SentenceInfo;
import com.calvitra.entity.SentenceStatistics;
import com.calvitra.properties.ThresholdSettings;
import com.calvitra.utils.FileTypeUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Lombok's RequiredArgsConstructor builds a constructor taking the five uninitialised final fields
 * in declaration order, so the legacy persistence service comes before the nextgen one;
 * objectMapper is initialised inline and is not a constructor argument.
 */
@Slf4j
@RequiredArgsConstructor
public class DocumentAnalyser {

    /**
     * Character classes for one opening or one closing bracket of the four kinds, spliced into the
     * section-number and Roman-numeral patterns below as optional leading and trailing groups.
     */
    private static final String OPEN_BRACKET_REGEX   = "([\\(\\[<\\{])";
    private static final String CLOSED_BRACKET_REGEX = "([\\)\\]>\\}])";

    /**
     * Matches, at the very start of the text and ignoring case, a section keyword such as section,
     * clause or appendix followed by whitespace; group 1 is the keyword with its trailing
     * whitespace, which extractSectionNumber keeps as a prefix of its result.
     */
    private static final Pattern SECTION_TEXT_REGEX = Pattern.compile("(?:^)((annex|sub[ \\-]?factor|factor|technical factor|scenario|table|figure|appendix|section|clause|part|#|item)\\s+)(#?.*?)", Pattern.CASE_INSENSITIVE);
    /**
     * Matches, at the start, a dotted number whose parts are digits with an optional letter or a
     * letter with optional digits (case-insensitive, so 3.2, 4a or B1.2), with optional brackets
     * and colon, and requires whitespace, a colon or the end right after it.
     */
    private static final Pattern SECTION_NUMBER_REGEX = Pattern.compile("(?:^)("+OPEN_BRACKET_REGEX+"?)#?((\\{\\s?)?)(((\\d{1,}[a-z]{0,1})|([a-z]{1}\\d{0,}))(\\.((\\d{1,}[a-z]{0,1})|([a-z]{0,1}\\d{0,})))*)("+CLOSED_BRACKET_REGEX+"?)+:?(?:\\s|$|:)", Pattern.CASE_INSENSITIVE);
    /**
     * Matches up to three of the letters I, X and V, optionally bracketed, followed by a tab, a
     * full stop, a colon or the end; the letter run may be empty.
     */
    private static final Pattern ROMAN_NUMERAL_REGEX = Pattern.compile("^(?:^)("+OPEN_BRACKET_REGEX+"?)(([IXV]{0,3}))("+CLOSED_BRACKET_REGEX+"?)+(?:\\t|\\.|$|:)", Pattern.CASE_INSENSITIVE);
    /**
     * Matches a leading run of letters, possibly none, followed by whitespace or the end;
     * extractSectionNumber uses it to reject text that begins with a plain word.
     */
    private static final Pattern EXCLUDE_JUST_ALPHA = Pattern.compile("(?:^)([a-z]*)(\\s|$)", Pattern.CASE_INSENSITIVE);

    private final DocumentParserFactory parserFactory;
    private final ParagraphAnalyser paragraphAnalyser;
    private final CellAnalyser cellAnalyser;
    /**
     * Used when context.isNextgen() is false, and nextgenPersistence otherwise, both for paragraph
     * or cell JSON and for noun phrases.
     */
    private final AnalysisPersistenceService legacyPersistence;
    private final AnalysisPersistenceService nextgenPersistence;

    /**
     * Shared by every JSON step in this class; the JavaTimeModule lets it write java.time values.
     */
    private final ObjectMapper objectMapper = new ObjectMapper()
            .registerModule(new JavaTimeModule());

    /**
     * Full analysis: parse, analyse, optionally persist.
     */
    public DocumentAnalysisResult analyse(File file, String filename, AnalysisContext context)
            throws NlpUnavailableException {
        // Runs the two stages back to back, so NLP failures from prepare surface here as
        // NlpUnavailableException before any analysis or persistence happens.
        return analyse(prepare(file, filename, context), filename, context);
    }

    /**
     * Parses the document and sanitises every paragraph, running NLP when
     * {@code shouldUseNlp} is set. Excel documents are only parsed.
     */
    public PreparedDocument prepare(File file, String filename, AnalysisContext context)
            throws NlpUnavailableException {
        // The parser is chosen from the file name together with context.isVtEditor().
        DocumentParser parser = parserFactory.getParser(filename, context.isVtEditor());
        ParsedDocument parsed = parser.parse(file, filename);

        // Workbooks return with only the parsed form, leaving sanitizedTexts and nlpResults unset;
        // analyse checks isExcel before touching either.
        if (parsed.isExcel()) {
            return PreparedDocument.builder().parsed(parsed).build();
        }

        // One entry per paragraph in the same order, with null where sanitise returns an empty
        // Optional; Stream.toList keeps those nulls and yields an unmodifiable list, and both
        // addNlp and analyse rely on index i here matching paragraph i.
        List<String> sanitizedTexts = parsed.getParagraphs().stream()
                .map(pp -> paragraphAnalyser.sanitise(pp.getText()).orElse(null))
                .toList();

        PreparedDocument.PreparedDocumentBuilder prepared = PreparedDocument.builder()
                .parsed(parsed)
                .sanitizedTexts(sanitizedTexts);

        // Without NLP, nlpResults stays unset and analyse passes a null NLP result for every
        // paragraph, so no sentence statistics or noun phrases are gathered.
        if (context.isShouldUseNlp()) {
            addNlp(prepared, sanitizedTexts, context);
        }
        return prepared.build();
    }

    /**
     * Runs a single batched NLP pass over the non-empty paragraphs and maps the
     * results back to their paragraph positions. Incomplete or degraded results
     * are rejected.
     *
     * @throws NlpUnavailableException when no usable NLP results are available
     */
    private void addNlp(PreparedDocument.PreparedDocumentBuilder prepared, List<String> sanitizedTexts,
                               AnalysisContext context) throws NlpUnavailableException {
        // Keeps only the non-null sanitised texts for the NLP call and records each one's
        // paragraph index; for sanitised texts [a, null, b] this gives positions [0, 2] and texts
        // [a, b].
        List<Integer> positions = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < sanitizedTexts.size(); i++) {
            if (sanitizedTexts.get(i) != null) {
                positions.add(i);
                texts.add(sanitizedTexts.get(i));
            }
        }

        // Filled with nulls up to the full paragraph count and handed to the builder before the
        // early return, so nlpResults always has one slot per paragraph once NLP is requested,
        // even when every paragraph is empty; the builder keeps this same list, so filling it
        // below shows in the built document.
        List<NlpAnalysisResult> byParagraph = new ArrayList<>(Collections.nCopies(sanitizedTexts.size(), null));
        prepared.nlpResults(byParagraph);

        // With no non-empty paragraph no NLP call is made and whitelistHits stays unset.
        if (texts.isEmpty()) {
            return;
        }

        // One batched call covers all texts; the request carries the document reference and the
        // context's readability whitelist.
        NlpBatchResult batch = paragraphAnalyser.analyseNlp(texts,
                new NlpRequest(nlpReference(context), context.getReadabilityWhitelist()));
        List<NlpAnalysisResult> results = batch == null ? null : batch.results();
        // The batch must return exactly one result per text sent, since results are matched back
        // by position; a null batch, null results or a count mismatch aborts preparation.
        if (results == null || results.size() != texts.size()) {
            throw new NlpUnavailableException("NLP returned " + (results == null ? null : results.size())
                    + " results for " + texts.size() + " paragraphs of " + nlpReference(context));
        }
        // A degraded batch is rejected even when the counts match, so partial NLP output never
        // reaches analysis.
        if (batch.degraded()) {
            throw new NlpUnavailableException("NLP was unavailable for " + nlpReference(context));
        }
        // Puts result i back at the paragraph index it came from; in the example above, results
        // [r0, r1] fill byParagraph as [r0, null, r1].
        for (int i = 0; i < positions.size(); i++) {
            byParagraph.set(positions.get(i), results.get(i));
        }
        // Whitelist hits are recorded only after the batch has passed both checks.
        prepared.whitelistHits(batch.whitelistHits());
    }

    /**
     * Builds the label used in the NLP request and in exception messages, such as
     * nextgen-document:42 or document:42, taking the id that matches the document kind.
     */
    private static String nlpReference(AnalysisContext context) {
        return context.isNextgen()
                ? "nextgen-document:" + context.getNextgenDocumentId()
                : "document:" + context.getDocumentId();
    }

    /**
     * Analyses the prepared paragraphs, aggregates results and persists them
     * when requested. Performs no NLP itself — {@code prepared} must come from
     * {@link #prepare}.
     */
    public DocumentAnalysisResult analyse(PreparedDocument prepared, String filename, AnalysisContext context) {
        ParsedDocument parsed = prepared.getParsed();

        // Workbooks carry rows rather than paragraphs and are handled entirely by analyseExcel.
        if (parsed.isExcel()) {
            return analyseExcel(parsed, filename, context);
        }

        // Get threshold settings from context or use defaults
        ThresholdSettings thresholdSettings = context.getThresholdSettings() != null
            ? context.getThresholdSettings()
            : new ThresholdSettings();

        // The aggregators are created per call, so the analyser keeps no per-document state and
        // every call starts its totals from zero.
        HeadingTracker headingTracker = new HeadingTracker();
        SentenceStatsAccumulator statsAccumulator = new SentenceStatsAccumulator(thresholdSettings);
        NounPhraseAggregator nounAggregator = new NounPhraseAggregator();
        DictionaryTermAggregator dictAggregator = new DictionaryTermAggregator();
        List<ParagraphAnalysisResult> paragraphResults = new ArrayList<>();
        List<String> paragraphJsonList = new ArrayList<>();

        List<ParsedParagraph> paragraphs = parsed.getParagraphs();
        // Index i must line up with the sanitised-text and NLP lists built in prepare, so
        // getSanitizedTexts must be set and hold at least one entry per paragraph.
        for (int i = 0; i < paragraphs.size(); i++) {
            ParsedParagraph pp = paragraphs.get(i);

            // Analysis runs against the prepared, sanitised text and its NLP result
            NlpAnalysisResult nlpResult = prepared.getNlpResults() != null ? prepared.getNlpResults().get(i) : null;
            // Every paragraph is analysed and kept in paragraphResults, including empty and hidden
            // ones; only the aggregation below skips them.
            ParagraphAnalysisResult result = paragraphAnalyser.analyse(
                pp.getText(), prepared.getSanitizedTexts().get(i), nlpResult, context);
            paragraphResults.add(result);

            // Empty and hidden paragraphs add nothing to headings, word counts, noun phrases or
            // dictionary totals.
            if (!result.isEmpty() && !pp.isHidden()) {
                // Use the sanitised text for heading/word stats when available
                String sanitizedText = result.getSanitizedText() != null ? result.getSanitizedText() : pp.getText();

                // Track headings
                int symbolId = 0;
                // numbering has the form ilvl:symbolId, so 2:7 gives symbolId 7 and unnumbered
                // paragraphs pass 0; a non-numeric part throws NumberFormatException, which this
                // method does not catch.
                if (pp.getNumbering() != null && pp.getNumbering().contains(":")) {
                    symbolId = Integer.parseInt(pp.getNumbering().split(":")[1]);
                }
                // Tracking runs before this paragraph's word and sentence counts are added, so the
                // tracker has already seen this paragraph's heading data when those counts arrive.
                headingTracker.track(pp.getHeadingLevel(), pp.getHeadingTitle(), sanitizedText,
                        pp.getIndex(), symbolId);

                // Aggregate noun chunks
                if (result.getNlpResult() != null) {
                    nounAggregator.accumulate(result.getNlpResult().getNounChunks());
                }

                // Aggregate dictionary results
                dictAggregator.accumulateDocumentDictionary(result.getDocumentDictionaryResult());
                dictAggregator.accumulateFolderDictionary(result.getFolderDictionaryResult());

                // Word count
                String[] words = SentenceInfo.getWords(sanitizedText);
                // Words are counted on the sanitised text when there is one, the same text the NLP
                // analysed.
                headingTracker.addWordCount(words.length);
            }

            // Accumulate sentence stats from NLP sentences
            if (!result.isEmpty() && result.getNlpResult() != null && !pp.isHidden()) {
                for (SentenceAnnotation sa : result.getNlpResult().getSentences()) {
                    statsAccumulator.addSentence(sa.getWordCount(), sa.getSyllableCount(),
                            sa.isPassive(), sa.getLixLongWordCount());
                    headingTracker.addSentenceToCurrentHeading(sa.getWordCount(), sa.getSyllableCount(),
                            sa.isPassive(), sa.getLixLongWordCount());
                }
            }

            // Build paragraph JSON
            String paragraphJson = buildParagraphJson(pp, result, statsAccumulator);
            if (paragraphJson != null) {
                paragraphJsonList.add(paragraphJson);
            }
        }

        // Calculate heading sizes
        headingTracker.calculateHeadingSizes(parsed.getParagraphCount(), parsed.isExcel());

        // Build document-level stats
        ResultStatistics documentResultStats = statsAccumulator.buildDocumentResultStats();

        // Persist if requested
        if (context.isShouldPersist()) {
            // Errors are logged inside persist and persistNounPhrases, so the result is still
            // built and returned when saving fails.
            persist(context, parsed, paragraphJsonList, context.getReadabilityWhitelist(),
                   thresholdSettings);
            persistNounPhrases(context, nounAggregator.getTermFrequency());
        }

        // Build document analysis JSON
        String documentAnalysisJson = buildDocumentAnalysisJson(filename, parsed, documentResultStats,
                headingTracker, nounAggregator, dictAggregator);

        // whitelistHits is null when NLP was not run or found no non-empty paragraph.
        return DocumentAnalysisResult.builder()
                .paragraphResults(paragraphResults)
                .documentStatsJson(documentResultStats.getResultStatisticsAsJSON())
                .documentAnalysisJson(documentAnalysisJson)
                .wordCount(documentResultStats.getWordCount())
                .paragraphCount(parsed.getParagraphCount())
                .sentenceStats(statsAccumulator.getDocumentStats())
                .headings(headingTracker.getHeadings())
                .documentTermHitCount(dictAggregator.getDocumentTermHitCount())
                .folderTermHitCount(dictAggregator.getFolderTermHitCount())
                .maxWordTableColumn(parsed.getMaxWordTableColumn())
                .whitelistHits(prepared.getWhitelistHits())
                .build();
    }

    /**
     * Analyses a workbook row by row: rows with no cells but a sheet name become level-1 headings,
     * and every other row becomes one ExcelRow JSON string holding its analysed cells and their
     * dictionary matches. No NLP, sentence statistics or noun phrases are produced, and the
     * returned word count is always 0.
     */
    private DocumentAnalysisResult analyseExcel(ParsedDocument parsed, String filename, AnalysisContext context) {
        HeadingTracker headingTracker = new HeadingTracker();
        DictionaryTermAggregator dictAggregator = new DictionaryTermAggregator();
        List<String> paragraphJsonList = new ArrayList<>();

        for (ParsedExcelRow row : parsed.getExcelRows()) {
            // A sheet marker row is tracked as a heading using the sheet name as both title and
            // text, with symbolId 0, and writes no JSON.
            if (row.getCells().isEmpty() && row.getSheetName() != null && !row.getSheetName().isEmpty()) {
                // Empty row with sheet name = heading row
                headingTracker.track(1, row.getSheetName(), row.getSheetName(), row.getWorkbookRowIndex(), 0);
                continue;
            }

            // Build ExcelRow JSON
            ExcelRow excelRow = new ExcelRow();
            excelRow.setIndex(row.getRowIndex());
            excelRow.setSheetRowIndex(row.getWorkbookRowIndex());
            excelRow.setCells(new ArrayList<>());

            for (ParsedExcelCell parsedCell : row.getCells()) {
                var cellResult = cellAnalyser.analyse(parsedCell.getText(), context);
                // Cells that analyse as empty or have no sanitised text are left out of the row
                // and out of the dictionary totals.
                if (cellResult.isEmpty() || cellResult.getSanitizedText() == null) continue;
                ExcelCell excelCell = new ExcelCell();
                excelCell.setCell(parsedCell.getColumnIndex());
                // The cell's index takes the workbook row index while row takes the row index,
                // matching the two indexes set on the ExcelRow.
                excelCell.setIndex(row.getWorkbookRowIndex());
                excelCell.setRow(row.getRowIndex());
                excelCell.setText(cellResult.getSanitizedText());
                excelCell.setSheetIndex(row.getSheetIndex());

                // Build analysis
                Analysis analysis = new Analysis();
                var docTerms = convertDocTerms(cellResult.getDocumentDictionaryResult());

                var folderTerms = convertFolderTerms(cellResult.getFolderDictionaryResult());
                // Empty term lists are left unset on the Analysis instead of being set as empty
                // lists.
                if (!docTerms.isEmpty()) analysis.setDocumentDictionaryTerm(docTerms);
                if (!folderTerms.isEmpty()) analysis.setFolderDictionaryTerm(folderTerms);
                excelCell.setAnalysis(analysis);

                excelRow.getCells().add(excelCell);

                dictAggregator.accumulateDocumentDictionary(cellResult.getDocumentDictionaryResult());
                dictAggregator.accumulateFolderDictionary(cellResult.getFolderDictionaryResult());
            }

            // A row that fails to serialise is logged and skipped, so the persisted list can have
            // fewer entries than rows.
            try {
                paragraphJsonList.add(objectMapper.writeValueAsString(excelRow));
            } catch (JsonProcessingException e) {
                log.error("Error serializing ExcelRow for workbookRowIndex {}", row.getWorkbookRowIndex(), e);
            }
        }

        // The Excel flag is passed as true, as this path only runs for workbooks.
        headingTracker.calculateHeadingSizes(parsed.getParagraphCount(), true);

        if (context.isShouldPersist()) {
            persist(context, parsed, paragraphJsonList, context.getReadabilityWhitelist(),
                   context.getThresholdSettings() != null ? context.getThresholdSettings() : new com.calvitra.properties.ThresholdSettings());
        }

        // Workbooks gather no noun phrases, so an empty aggregator and empty ResultStatistics feed
        // the statistics sections; noun phrases are also never persisted on this path.
        NounPhraseAggregator emptyNounAggregator = new NounPhraseAggregator();
        String documentAnalysisJson = buildDocumentAnalysisJson(filename, parsed,
                new ResultStatistics(new SentenceStatistics()), headingTracker, emptyNounAggregator, dictAggregator);

        // documentStatsJson is the literal {} and sentenceStats, maxWordTableColumn and
        // whitelistHits are left unset for workbooks.
        return DocumentAnalysisResult.builder()
                .paragraphResults(List.of())
                .documentStatsJson("{}")
                .documentAnalysisJson(documentAnalysisJson)
                .wordCount(0)
                .paragraphCount(parsed.getParagraphCount())
                .headings(headingTracker.getHeadings())
                .documentTermHitCount(dictAggregator.getDocumentTermHitCount())
                .folderTermHitCount(dictAggregator.getFolderTermHitCount())
                .build();
    }

    /**
     * Serialises one paragraph with its NLP annotations, paragraph sentence statistics and
     * dictionary matches, plus position, heading, numbering and table data; it returns null for an
     * empty paragraph outside a table and when Jackson fails.
     */
    private String buildParagraphJson(ParsedParagraph pp, ParagraphAnalysisResult result,
                                       SentenceStatsAccumulator statsAccumulator) {
        try {
            if (result.isEmpty()) {
                // Empty paragraphs are skipped unless they are inside a table,
                // where the table-cell metadata is still written out.
                if (pp.getTableId() == null) {
                    return null;
                }
                // Only position and table fields are written: there is no analysis, heading or
                // hiddenText entry, and pageNumber appears only when positive.
                Map<String, Object> emptyMap = new HashMap<>();
                emptyMap.put("index", pp.getIndex());
                emptyMap.put("level", pp.getHeadingLevel());
                emptyMap.put("sectionNumber", "");
                if (pp.getPageNo() > 0) emptyMap.put("pageNumber", pp.getPageNo());
                // A single space stands in for the empty text
                emptyMap.put("text", " ");
                emptyMap.put("tableId", pp.getTableId());
                emptyMap.put("tableRowIndex", pp.getTableRowIndex());
                emptyMap.put("tableCellIndex", pp.getTableCellIndex());
                if (pp.getTableCellSpan() != null) {
                    emptyMap.put("tableCellSpan", pp.getTableCellSpan());
                }
                return objectMapper.writeValueAsString(emptyMap);
            }

            // Null when NLP did not run, in which case the four annotation lists are written
            // empty.
            NlpAnalysisResult nlp = result.getNlpResult();

            // Build sentence list
            List<Sentence> sentences = new ArrayList<>();
            List<NounChunk> nounChunks = new ArrayList<>();
            List<Passive> passives = new ArrayList<>();
            List<HiddenVerb> hiddenVerbs = new ArrayList<>();

            if (nlp != null) {
                // Copies each annotation into the stored entity, with wordCount stored as length
                // and syllableCount as syllables.
                for (SentenceAnnotation sa : nlp.getSentences()) {
                    Sentence s = new Sentence();
                    s.setStart(sa.getStart());
                    s.setEnd(sa.getEnd());
                    s.setHiddenVerb(sa.isHiddenVerb());
                    s.setPassive(sa.isPassive());
                    s.setLength(sa.getWordCount());
                    s.setReadability(sa.getReadability());
                    s.setSyllables(sa.getSyllableCount());
                    s.setLixReadability(sa.getLixReadability());
                    sentences.add(s);
                }

                for (NounChunkAnnotation nca : nlp.getNounChunks()) {
                    NounChunk nc = new NounChunk();
                    nc.setStart(nca.getStart());
                    nc.setEnd(nca.getEnd());
                    nc.setText(nca.getText());
                    nounChunks.add(nc);
                }

                for (PassiveVoiceAnnotation pva : nlp.getPassiveVoices()) {
                    Passive p = new Passive();
                    p.setStart(pva.getStart());
                    p.setEnd(pva.getEnd());
                    p.setVerb(pva.getVerb());
                    p.setText(pva.getText());
                    passives.add(p);
                }

                for (HiddenVerbAnnotation hva : nlp.getHiddenVerbs()) {
                    HiddenVerb hv = new HiddenVerb();
                    hv.setStart(hva.getStart());
                    hv.setEnd(hva.getEnd());
                    hv.setNoun(hva.getNoun());
                    hv.setText(hva.getText());
                    hiddenVerbs.add(hv);
                }
            }

            // Paragraph sentence statistics
            com.calvitra.analysisschema.entity.SentenceStatistics paragraphSentenceStats = new com.calvitra.analysisschema.entity.SentenceStatistics(
                    new ResultStatistics(statsAccumulator.resetParagraphStats()));

            // Dictionary terms are stored inside the analysis object
            List<DocumentDictionaryTerm> docTerms = convertDocTerms(result.getDocumentDictionaryResult());

            // The same matches also feed the document-level totals in analyse through
            // DictionaryTermAggregator; here each match is kept with its own span.
            var folderTerms = convertFolderTerms(result.getFolderDictionaryResult());

            Map<String, Object> paragraphMap = new HashMap<>();
            // Map.of rejects null values, which holds because the converters return empty lists
            // rather than null; sentenceStatistics comes from resetParagraphStats, called once per
            // non-empty paragraph after analyse added that paragraph's sentences.
            paragraphMap.put("analysis", Map.of(
                    "sentenceStatistics", paragraphSentenceStats,
                    "sentence", sentences,
                    "nounChunk", nounChunks,
                    "passive", passives,
                    "hiddenVerb", hiddenVerbs,
                    "documentDictionaryTerm", docTerms,
                    "folderDictionaryTerm", folderTerms
            ));
            paragraphMap.put("index", pp.getIndex());
            paragraphMap.put("level", pp.getHeadingLevel());
            // sectionNumber is written on every paragraph (empty string when none),
            // taken from the sanitised text when available.
            String textForSection = result.getSanitizedText() != null ? result.getSanitizedText() : pp.getText();
            // For example, Section 3.2: Scope stores Section 3.2, while text that starts with a
            // plain word stores an empty string.
            paragraphMap.put("sectionNumber", extractSectionNumber(textForSection));
            // heading is written on every paragraph (empty string when none).
            paragraphMap.put("heading", pp.getHeadingTitle() != null ? pp.getHeadingTitle() : "");
            // Unlike the empty-paragraph form, pageNumber is written here even when it is 0 or
            // negative.
            paragraphMap.put("pageNumber", pp.getPageNo());
            paragraphMap.put("hiddenText", pp.isHidden());
            // Prefer the sanitised text for storage
            paragraphMap.put("text", result.getSanitizedText() != null ? result.getSanitizedText() : pp.getText());

            // Add numbering if present; numbering is stored as "ilvl:symbolId"
            if (pp.getNumbering() != null && pp.getNumbering().contains(":")) {
                // 2:7 yields ilvl 2 and symbolId 7, with the level written under both ilvl and
                // iLvl; a non-numeric part throws NumberFormatException, which the
                // JsonProcessingException catch does not handle.
                String[] parts = pp.getNumbering().split(":");
                int ilvlVal = Integer.parseInt(parts[0]);
                int symbolIdVal = Integer.parseInt(parts[1]);
                paragraphMap.put("numbering", Map.of("ilvl", ilvlVal, "iLvl", ilvlVal, "symbolId", symbolIdVal));
            }

            // Add table info if in a table
            if (pp.getTableId() != null) {
                // Table fields appear only for paragraphs inside a table, and tableCellSpan only
                // when it is set.
                paragraphMap.put("tableId", pp.getTableId());
                paragraphMap.put("tableRowIndex", pp.getTableRowIndex());
                paragraphMap.put("tableCellIndex", pp.getTableCellIndex());
                if (pp.getTableCellSpan() != null) {
                    paragraphMap.put("tableCellSpan", pp.getTableCellSpan());
                }
            }

            return objectMapper.writeValueAsString(paragraphMap);
        } catch (JsonProcessingException e) {
            // The null return makes analyse leave this paragraph out of the persisted list.
            log.error("Error building paragraph JSON for index {}", pp.getIndex(), e);
            return null;
        }
    }

    /**
     * Maps each match to one entity with its span and an occurrence count of 1, so repeated hits
     * of a term appear as separate entries; the id stays unset when the match has no term or the
     * term no id. Null input or null matches give an empty list, never null.
     */
    private List<com.calvitra.analysisschema.entity.DocumentDictionaryTerm> convertDocTerms(
            DictionaryAnalysisResult dictResult) {
        if (dictResult == null || dictResult.getMatches() == null) return Collections.emptyList();
        List<com.calvitra.analysisschema.entity.DocumentDictionaryTerm> terms = new ArrayList<>();
        for (DictionaryTermMatch match : dictResult.getMatches()) {
            var ddt = new com.calvitra.analysisschema.entity.DocumentDictionaryTerm();
            ddt.setStart(match.getStart());
            ddt.setEnd(match.getEnd());
            ddt.setOccurences(1);
            if (match.getTerm() != null && match.getTerm().getId() != null) {
                ddt.setId(match.getTerm().getId());
            }
            terms.add(ddt);
        }
        return terms;
    }

    /**
     * Same mapping as convertDocTerms, producing folder-dictionary entities instead.
     */
    private List<com.calvitra.analysisschema.entity.FolderDictionaryTerm> convertFolderTerms(
            DictionaryAnalysisResult dictResult) {
        if (dictResult == null || dictResult.getMatches() == null) return Collections.emptyList();
        List<com.calvitra.analysisschema.entity.FolderDictionaryTerm> terms = new ArrayList<>();
        for (DictionaryTermMatch match : dictResult.getMatches()) {
            com.calvitra.analysisschema.entity.FolderDictionaryTerm fdt = new com.calvitra.analysisschema.entity.FolderDictionaryTerm();
            fdt.setStart(match.getStart());
            fdt.setEnd(match.getEnd());
            fdt.setOccurences(1);
            if (match.getTerm() != null && match.getTerm().getId() != null) {
                fdt.setId(match.getTerm().getId());
            }
            terms.add(fdt);
        }
        return terms;
    }

    /**
     * Builds the document-level JSON by joining fixed key strings with Jackson-serialised
     * fragments: format, document info, optional headings, noun-phrase occurrence range, sentence
     * statistics, optional numbering symbols, dictionary term totals and the widest table column.
     */
    private String buildDocumentAnalysisJson(String filename, ParsedDocument parsed,
                                              ResultStatistics documentResultStats, HeadingTracker headingTracker,
                                              NounPhraseAggregator nounAggregator, DictionaryTermAggregator dictAggregator) {
        try {
            // Determine analysis format from the lowercased file name
            String filenameLower = filename.toLowerCase();
            // The PDF check runs second and wins, so the format is PDFParser1.1 for PDFs,
            // ExcelConcise for Excel files and empty otherwise; a null filename throws
            // NullPointerException, which the catch below does not handle.
            String analysisFormat = FileTypeUtils.isExcelFile(filenameLower) ? "ExcelConcise" : "";
            analysisFormat = FileTypeUtils.isPdfFile(filenameLower) ? "PDFParser1.1" : analysisFormat;

            // Build document analysis JSON manually
            StringBuilder json = new StringBuilder();
            json.append("{\"analysisFormat\": \"").append(analysisFormat).append("\"");

            // documentInfo
            var documentInfo = new com.calvitra.analysisschema.entity.DocumentInfo();
            documentInfo.setParagraphs(parsed.getParagraphCount());
            documentInfo.setWords(documentResultStats.getWordCount());
            json.append(", \"documentInfo\": ").append(objectMapper.writeValueAsString(documentInfo));

            // headings
            List<Heading> headings = headingTracker.getHeadings();
            // The headings key is left out entirely when no headings were tracked.
            if (headings != null && !headings.isEmpty()) {
                json.append(", \"headings\": ").append(objectMapper.writeValueAsString(Map.of("heading", headings)));
            }

            // statistics
            var statistics = new com.calvitra.analysisschema.entity.Statistics();
            // Writes the highest and lowest noun-phrase occurrence counts from the aggregator.
            statistics.setMaxOccurrence(nounAggregator.getTermFrequency().getMaxOccurrenceCount());
            statistics.setMinOccurrence(nounAggregator.getTermFrequency().getMinOccurrenceCount());
            json.append(", \"statistics\": ").append(objectMapper.writeValueAsString(statistics));

            // sentenceStatistics
            var sentenceStatsEntity = new com.calvitra.analysisschema.entity.SentenceStatistics();
            sentenceStatsEntity.setAverageSentenceLength(documentResultStats.getAverageSentenceLength());
            sentenceStatsEntity.setCount(documentResultStats.getSentenceCount());
            // Very long sentences are also counted as long here, so 4 long plus 1 very long is
            // written as 5.
            sentenceStatsEntity.setLongSentenceCount(documentResultStats.getLongSentenceCount() + documentResultStats.getVeryLongSentenceCount());
            sentenceStatsEntity.setPassiveSentenceCount(documentResultStats.getPassiveSentenceCount());
            sentenceStatsEntity.setSysllableCount(documentResultStats.getSyllableCount());
            sentenceStatsEntity.setWordCount(documentResultStats.getWordCount());
            sentenceStatsEntity.setLixReadability(documentResultStats.getLixReadability());
            sentenceStatsEntity.setLixGradeLevel(documentResultStats.getLixGradelevel());
            sentenceStatsEntity.setFleschReadingLevel(documentResultStats.getFleschReadingLevel());
            sentenceStatsEntity.setFleschKincaidReadingLevel(documentResultStats.getFleschKincaidReadingLevel());
            json.append(", \"sentenceStatistics\": ").append(objectMapper.writeValueAsString(sentenceStatsEntity));

            // numSymbols, only when the parser found numbering symbols
            if (parsed.getSymbols() != null && !parsed.getSymbols().isEmpty()) {
                // Copies each WordSymbol's id and value into a Symbol, in the order the parser
                // returned them.
                NumSymbols numSymbols = new NumSymbols();
                for (WordSymbol ws : parsed.getSymbols()) {
                    Symbol s = new Symbol();
                    s.setSymbolId(ws.getId());
                    s.setValue(ws.getValue());
                    numSymbols.addSymbol(s);
                }
                json.append(",\"numSymbols\":").append(objectMapper.writeValueAsString(numSymbols));
            }

            // documentDictionaryTerms
            json.append(", \"documentDictionaryTerms\": { \"documentDictionaryTerm\": [");
            // The array is always written, empty when no document term was hit, and filled with
            // the comma-joined items from serializeDictionaryTermFrequency.
            if (!dictAggregator.getDocumentTermFrequency().isEmpty()) {
                json.append(serializeDictionaryTermFrequency(dictAggregator.getDocumentTermFrequency(), true));
            }
            json.append("]}");

            // folderDictionaryTerms
            json.append(", \"folderDictionaryTerms\": { \"folderDictionaryTerm\": [");
            if (!dictAggregator.getFolderTermFrequency().isEmpty()) {
                json.append(serializeDictionaryTermFrequency(dictAggregator.getFolderTermFrequency(), false));
            }
            json.append("]}");

            // maxWordTableColumn
            json.append(", \"maxWordTableColumn\": ").append(parsed.getMaxWordTableColumn());

            json.append("}");
            return json.toString();
        } catch (JsonProcessingException e) {
            log.error("Error building document analysis JSON", e);
            // A failed fragment discards everything built so far and the empty object is returned
            // instead.
            return "{}";
        }
    }

    /**
     * Serialize dictionary term frequency map as comma-separated JSON objects
     * carrying the term id and its occurrence count.
     */
    private String serializeDictionaryTermFrequency(Map<DictionaryTerm, Integer> termFrequency, boolean isDocument) {
        // Produces only the inner items of a JSON array, such as two objects joined by a comma
        // with no brackets, which the caller supplies; order follows the map's iteration order.
        // Jackson failures are rethrown unchecked, so they pass through
        // buildDocumentAnalysisJson's catch of JsonProcessingException.
        return termFrequency.entrySet().stream()
            .map(entry -> {
                try {
                    if (isDocument) {
                        var ddt = new DocumentDictionaryTermIdAsAttribute();
                        ddt.setId(entry.getKey().getId());
                        ddt.setOccurences(entry.getValue());
                        return objectMapper.writeValueAsString(ddt);
                    } else {
                        var fdt = new FolderDictionaryTermIdAsAttribute();
                        fdt.setId(entry.getKey().getId());
                        fdt.setOccurences(entry.getValue());
                        return objectMapper.writeValueAsString(fdt);
                    }
                } catch (JsonProcessingException e) {
                    throw new RuntimeException(e);
                }
            })
            .collect(Collectors.joining(","));
    }

    /**
     * Extract section number from text (for "start with section number" requirement).
     * Returns an empty string when the text does not start with a section number.
     */
    static String extractSectionNumber(String text) {
        // Null and empty text both give an empty string.
        if (text == null || text.isEmpty()) return "";

        String restOfText = text;
        boolean haveSectionText = false;
        String sectionText = "";
        Matcher sectionTextMatch = SECTION_TEXT_REGEX.matcher(text);

        // A leading keyword is split off and kept, and the number is then sought in the text after
        // the keyword and its whitespace; for Section 3.2: Scope, sectionText is Section with its
        // trailing space and restOfText is 3.2: Scope.
        if (sectionTextMatch.find()) {
            sectionText = sectionTextMatch.group(1);
            restOfText = text.substring(sectionTextMatch.end(1));
            haveSectionText = true;
        }

        Matcher excludeMatcher = EXCLUDE_JUST_ALPHA.matcher(restOfText);
        Matcher roman = ROMAN_NUMERAL_REGEX.matcher(restOfText);
        // find runs once up front so foundSectionNum can serve both the plain-word check and the
        // building of the result.
        Matcher sectionNumMatch = SECTION_NUMBER_REGEX.matcher(restOfText);
        boolean foundSectionNum = sectionNumMatch.find();

        String sectionNumber;
        // A Roman-numeral match takes precedence over the dotted form: IV. Scope gives IV. with
        // the full stop kept.
        if (roman.find()) {
            sectionNumber = sectionText + restOfText.substring(roman.start(), roman.end(0)).trim();
        } else {
            // Text that begins with a plain word is rejected unless a keyword was found and a
            // dotted number also matched; Introduction text returns an empty string here because
            // no keyword came before it.
            if (excludeMatcher.find() && (!haveSectionText || !foundSectionNum)) {
                return "";
            }
            // For Section 3.2: Scope the match is 3.2: with a trailing space, trimmed to 3.2:,
            // giving Section 3.2: before the colon is removed below; a keyword with no number
            // yields just the keyword and its whitespace.
            sectionNumber = sectionText +
                (foundSectionNum
                    ? restOfText.substring(sectionNumMatch.start(), sectionNumMatch.end()).trim()
                    : "");
        }

        // Only one trailing colon is removed, so Section 3.2: becomes Section 3.2.
        if (sectionNumber.endsWith(":")) {
            sectionNumber = sectionNumber.substring(0, sectionNumber.length() - 1);
        }
        return sectionNumber;
    }

    /**
     * Sends the collected JSON strings to the service matching the document kind, as Excel cells
     * or as paragraphs with the whitelist and thresholds; SQLException is logged and swallowed, so
     * callers still get their analysis result.
     */
    private void persist(AnalysisContext context, ParsedDocument parsed, List<String> paragraphJsonList,
                          List<String> whitelist, ThresholdSettings thresholdSettings) {
        try {
            AnalysisPersistenceService persistence = context.isNextgen() ? nextgenPersistence : legacyPersistence;
            // Nextgen documents use the nextgen id and others the legacy id, the same choice
            // nlpReference makes.
            int targetId = context.isNextgen() ? context.getNextgenDocumentId() : context.getDocumentId();

            if (parsed.isExcel()) {
                persistence.persistExcelCells(targetId, paragraphJsonList);
            } else {
                persistence.persistParagraphs(targetId, paragraphJsonList, whitelist, thresholdSettings);
            }
        } catch (SQLException e) {
            log.error("Error persisting analysis results", e);
        }
    }

    /**
     * Stores the document's noun-phrase frequencies with the same service and id choice as
     * persist; SQLException is logged, not rethrown.
     */
    private void persistNounPhrases(AnalysisContext context, NounFrequencyList termFrequency) {
        try {
            AnalysisPersistenceService persistence = context.isNextgen() ? nextgenPersistence : legacyPersistence;
            int documentId = context.isNextgen() ? context.getNextgenDocumentId() : context.getDocumentId();
            // A null folder id is sent as -1.
            int folderId = context.getFolderId() != null ? context.getFolderId() : -1;
            persistence.persistNounPhrases(documentId, folderId, termFrequency);
        } catch (SQLException e) {
            log.error("Error persisting noun phrases", e);
        }
    }
}
