/*
 * Builds the rows of a shredding report export for one document. A term-list manager produces
 * paragraph or sentence rows, and hidden paragraphs are dropped from them. Each remaining row then
 * gets a criticality label, derived from stored paragraph stats and the document's symbols map,
 * and review notes, taken from comment threads or from legacy notes. When the review template
 * yields review marks, these replace the derived criticality before the criticality filter runs.
 * The template-aware path also attaches review and formula values and applies the export filters.
 * Each step reads what the previous one wrote, so the call order matters.
 */
package com.calvitra.nextgen.service.shredding;

import com.calvitra.comment.anchor.ShredAnchors;
import com.calvitra.comment.domain.CommentContainer;
import com.calvitra.comment.enums.CommentSurface;
import com.calvitra.comment.exception.ContainerNotFoundException;
import com.calvitra.comment.export.CommentExportService;
import com.calvitra.comment.resolver.CommentTargetResolverRegistry;
import com.calvitra.common.ContextManagerService;
import com.calvitra.discovery.dto.ShredOptionsRequest;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocument;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReport;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReportParagraph;
import com.calvitra.nextgen.domain.enums.AmendmentReportCriticality;
import com.calvitra.nextgen.domain.shredding.ShredPerson;
import com.calvitra.nextgen.domain.shredding.ShredReportTemplate;
import com.calvitra.nextgen.domain.shredding.ShredReviewData;
import com.calvitra.nextgen.exception.ShredReviewValidationException;
import com.calvitra.nextgen.repository.shredding.ShreddingReportParagraphRepository;
import com.calvitra.nextgen.service.shredding.export.ShredExportFilter;
import com.calvitra.nextgen.service.shredding.formula.ShredFormulaValues;
import com.calvitra.report.TermListManager;
import com.calvitra.terms.NextgenTermInstanceParams;
import com.calvitra.terms.ParagraphInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jooq.JSONB;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Loads paragraph info for a Nextgen Shred Document.
 *
 * <p>Orchestrates from a Shredding Report:
 * <ol>
 *   <li>loading paragraph info via the Shredding Report path</li>
 *   <li>enriching rows with Review Data / Criticality / Review Notes</li>
 *   <li>filtering by Criticality (when supplied)</li>
 * </ol>
 *
 * <p>{@link #loadWithTemplate} additionally attaches review values, applies the
 * export filters and returns the template alongside the rows.
 */
@Component
@Slf4j
public class ShreddingParagraphInfoLoader {

    /**
     * Virtual filter token that selects paragraphs with reviewer notes.
     */
    private static final String NOTES_FILTER_TOKEN = "NOTES";

    private final ContextManagerService contextManagerService;
    private final ShreddingReportParagraphRepository shreddingReportParagraphRepository;
    private final ParagraphAnalysisService paragraphAnalysisService;
    /**
     * Keyed by the current user's name; a fresh manager is built from it on every
     * loadParagraphInfos call.
     */
    private final Function<String, TermListManager> termListManagerFactory;
    private final CommentExportService commentExportService;
    private final CommentTargetResolverRegistry commentTargetResolverRegistry;
    private final ShredReviewDataLoader shredReviewDataLoader;

    /** Spring-injected constructor — wires the production TermListManager factory. */
    @Autowired
    public ShreddingParagraphInfoLoader(ContextManagerService contextManagerService,
                                        ShreddingReportParagraphRepository shreddingReportParagraphRepository,
                                        ParagraphAnalysisService paragraphAnalysisService,
                                        CommentExportService commentExportService,
                                        CommentTargetResolverRegistry commentTargetResolverRegistry,
                                        ShredReviewDataLoader shredReviewDataLoader) {
        // Delegates to the full constructor, passing the TermListManager constructor reference as
        // the factory.
        this(contextManagerService, shreddingReportParagraphRepository,
                paragraphAnalysisService,
                TermListManager::new,
                commentExportService,
                commentTargetResolverRegistry,
                shredReviewDataLoader);
    }

    /**
     * Full constructor — accepts an explicit TermListManager factory, e.g. so
     * tests can inject a mock.
     */
    public ShreddingParagraphInfoLoader(ContextManagerService contextManagerService,
                                        ShreddingReportParagraphRepository shreddingReportParagraphRepository,
                                        ParagraphAnalysisService paragraphAnalysisService,
                                        Function<String, TermListManager> termListManagerFactory,
                                        CommentExportService commentExportService,
                                        CommentTargetResolverRegistry commentTargetResolverRegistry,
                                        ShredReviewDataLoader shredReviewDataLoader) {
        this.contextManagerService = contextManagerService;
        this.shreddingReportParagraphRepository = shreddingReportParagraphRepository;
        this.paragraphAnalysisService = paragraphAnalysisService;
        this.termListManagerFactory = termListManagerFactory;
        this.commentExportService = commentExportService;
        this.commentTargetResolverRegistry = commentTargetResolverRegistry;
        this.shredReviewDataLoader = shredReviewDataLoader;
    }

    /**
     * Loads paragraph info enriched with review data and filtered by criticality.
     *
     * <p>Filters appended when:
     * <ul>
     *   <li>{@code hiddenParagraphs} is non-empty → exclude those paragraphs</li>
     *   <li>{@code criticalityFilters} is non-empty → keep only matching rows</li>
     * </ul>
     *
     * @param shreddingReport the shredding report
     * @param nextgenDocument nextgen document (provides name and analysis for symbol extraction)
     * @param allTermNames the essential terms used for column headers and term instances
     * @param shredOptions shred configuration (hidden paragraphs, criticality filters,
     *     split by sentence, newRowOnHit)
     * @param workspaceId workspace the review data is loaded from
     * @return list of paragraph info rows after filtering
     */
    public List<ParagraphInfo> load(ShreddingReport shreddingReport,
                                     NextgenDocument nextgenDocument,
                                     List<String> allTermNames,
                                     ShredOptionsRequest shredOptions,
                                     int workspaceId) {
        // 1. Load paragraphs via the Shredding Report path
        List<ParagraphInfo> infos = loadParagraphInfos(shreddingReport, nextgenDocument.getName(),
                allTermNames, shredOptions);

        // 2. Filter out hidden paragraphs
        infos = filterHiddenParagraphs(infos, shredOptions.getHiddenParagraphs());

        // 3. Enrich with review data (criticality, notes, symbols)
        boolean isByParagraph = !shredOptions.isSplitBySentence();
        // Enrichment must precede the criticality filter, which reads the criticality and notes
        // set here; filtering first would compare against unset labels.
        enrichWithReviewData(infos, shreddingReport, isByParagraph,
                             nextgenDocument);

        // Review marks of the template, if any, replace the derived criticality
        ShredReviewData reviewData = shredReviewDataLoader.load(workspaceId, shreddingReport.getId());
        // Runs after enrichment so template marks overwrite the derived label, and before
        // filtering so the filter sees the overridden label.
        overrideCriticalityWithReviewMarks(infos, reviewData, isByParagraph);

        // 4. Filter by criticality
        infos = filterByCriticality(infos, shredOptions.getCriticalityFilters());

        return infos;
    }

    /** Paragraph rows paired with the effective template + per-collaborator metadata used to render them. */
    public record LoadedRows(List<ParagraphInfo> rows, ShredReportTemplate copy, Map<String, ShredPerson> people) {}

    /**
     * Template-aware load. Same row shaping as {@link #load} (hidden +
     * criticality filtering) but additionally attaches each row's review
     * {@link ParagraphInfo#setValues values} + computed
     * {@link ParagraphInfo#setFormulaValues formula values}, applies the export
     * {@link ShredExportFilter filter} set, and returns the template and people
     * alongside the rows.
     */
    public LoadedRows loadWithTemplate(ShreddingReport shreddingReport, NextgenDocument nextgenDocument,
                                        List<String> allTermNames, ShredOptionsRequest shredOptions,
                                        int workspaceId) throws ShredReviewValidationException {
        // Mirrors the pipeline in load step for step; a change to the row shaping there likely
        // needs the same change here.
        List<ParagraphInfo> infos = loadParagraphInfos(shreddingReport, nextgenDocument.getName(),
                allTermNames, shredOptions);
        infos = filterHiddenParagraphs(infos, shredOptions.getHiddenParagraphs());
        boolean isByParagraph = !shredOptions.isSplitBySentence();
        enrichWithReviewData(infos, shreddingReport, isByParagraph, nextgenDocument);
        ShredReviewData reviewData = shredReviewDataLoader.load(workspaceId, shreddingReport.getId());
        // Values are attached before the override and the export filters, so the filters see rows
        // that already carry values; the override itself reads reviewData directly rather than the
        // row's values.
        attachValues(infos, reviewData, isByParagraph);
        overrideCriticalityWithReviewMarks(infos, reviewData, isByParagraph);
        infos = filterByCriticality(infos, shredOptions.getCriticalityFilters());
        // Export filters run last, so a row must pass the hidden, criticality and export filters
        // to be returned.
        infos = ShredExportFilter.apply(infos, shredOptions.getFilters(), reviewData.template());
        // The template and people come from the same review data that keyed the rows' values, so
        // the rows and their rendering metadata stay consistent.
        return new LoadedRows(infos, reviewData.template(), reviewData.people());
    }

    /**
     * Attach each row's review values + formula values from the {@link ShredReviewData}.
     */
    private static void attachValues(List<ParagraphInfo> infos, ShredReviewData reviewData, boolean isByParagraph) {
        // Built once from the template and reused for every row.
        ShredFormulaValues formulaValues = ShredFormulaValues.of(reviewData.template());
        for (ParagraphInfo info : infos) {
            // The row key depends on paragraph versus sentence mode, so the mode must match the
            // one used when the rows were loaded, or the lookups miss.
            info.setValues(reviewData.valuesAt(ShredRowKeys.of(info, isByParagraph)));
            // Computed from the values set on the previous line, so the two calls cannot swap
            // order.
            info.setFormulaValues(formulaValues.forRow(info.getValues()));
        }
    }

    /**
     * When the template yields review marks, replace each row's criticality with
     * the one derived from the row's review values; otherwise leave it unchanged.
     */
    private static void overrideCriticalityWithReviewMarks(List<ParagraphInfo> infos, ShredReviewData reviewData,
                                                            boolean isByParagraph) {
        // When the template yields no marks, the criticality set during enrichment is kept
        // unchanged.
        ShredReviewMarks.of(reviewData.template()).ifPresent(marks -> {
            for (ParagraphInfo info : infos) {
                // Every row is overwritten with the marks' result, whatever enrichment derived for
                // it.
                info.setCriticality(marks.criticalityOf(
                        reviewData.valuesAt(ShredRowKeys.of(info, isByParagraph))));
            }
        });
    }

    /** Fetch ParagraphInfo rows via the Shredding Report path. */
    public List<ParagraphInfo> loadParagraphInfos(ShreddingReport shreddingReport,
                                                   String documentName,
                                                   List<String> allTermNames,
                                                   ShredOptionsRequest shredOptions) {
        // Paragraph parsing is the inverse of sentence splitting, and newRowOnHit maps onto
        // splitting rows by search term; every paragraph is included and the ignore list is empty.
        NextgenTermInstanceParams params = NextgenTermInstanceParams.builder()
            .xmlElementName("DocumentDictionaryTerm")
            .shreddingReport(shreddingReport)
            .documentName(documentName)
            .allMatchingTerms(allTermNames)
            .includeAllParagraphs(true)
            .parseByParagraph(!shredOptions.isSplitBySentence())
            .splitBySearchTerm(shredOptions.isNewRowOnHit())
            .useMultipleColours(true)
            .highlightAllTerms(shredOptions.isHighlightAllTerms())
            .displayRefsInContent(shredOptions.isDisplayRefsInContent())
            .limit(0)
            .ignoreList(Collections.emptyList())
            .build();

        // The manager is created for the user in the current context, not for any user named in
        // the arguments.
        TermListManager manager = termListManagerFactory.apply(contextManagerService.getContext().getUsername());
        return manager.getShreddingNextgenDocListTermInstances(params);
    }

    /** Remove paragraphs whose IDs are in the hidden paragraphs list. */
    public List<ParagraphInfo> filterHiddenParagraphs(
            List<ParagraphInfo> paragraphInfos,
            List<Integer> hiddenParagraphs) {
        // On null or empty input the same list instance is returned rather than a copy; otherwise
        // a new filtered list is built.
        if (hiddenParagraphs == null || hiddenParagraphs.isEmpty()) {
            return paragraphInfos;
        }
        // Table-cell rows are never removed by the hidden filter.
        return paragraphInfos.stream()
            .filter(p -> p.getCellId() != null || !hiddenParagraphs.contains(p.getParagraphId()))
            .collect(Collectors.toList());
    }

    /**
     * Enrich paragraph rows with criticality / review notes.
     *
     * <ol>
     *   <li>Load {@link ShreddingReportParagraph} map keyed by paragraph id</li>
     *   <li>Extract symbols map from the nextgen analysis</li>
     *   <li>For each paragraph: {@link ParagraphAnalysisService#extractStatsIgnoreEmpty}
     *       reads the paragraph stats and
     *       {@link ParagraphAnalysisService#extractCriticalityAndNotes} derives the
     *       criticality and legacy notes</li>
     *   <li>Criticality label defaults to "UNMARKED" when none is derived.</li>
     * </ol>
     *
     * <p>Review notes come from the comment thread at the row's anchor when one exists:
     * cell rows (non-null {@link ParagraphInfo#getCellId()}) read the cell surface,
     * other rows the paragraph/sentence surface. Otherwise the legacy notes are used.
     */
    public void enrichWithReviewData(List<ParagraphInfo> paragraphInfos,
                                      ShreddingReport shreddingReport,
                                      boolean isByParagraph,
                                      NextgenDocument nextgenDocument) {
        // Keyed by the stored paragraph's id; if the stream yields a duplicate id, the later
        // record replaces the earlier one.
        Map<Integer, ShreddingReportParagraph> paragraphMap = new HashMap<>();
        shreddingReportParagraphRepository.streamParagraphsByReportId(shreddingReport.getId()).forEach(p -> {
            paragraphMap.put(p.getId(), p);
        });

        // Extract symbols map from nextgen analysis (used to derive criticality)
        Map<String, String> symbolsMap = paragraphAnalysisService.extractSymbolsMap(convertToAnalysisDocument(nextgenDocument));

        // Pre-load the comment threads keyed by anchor; the cell lookup only fires when a cell row is present.
        Map<String, String> paragraphThreads = loadCommentThreads(shreddingReport, paragraphSurface(isByParagraph));
        // For example, with isByParagraph true this queries SHRED_PARAGRAPH always and SHRED_CELL
        // only when some row has a cell id; otherwise an empty map saves the second lookup.
        Map<String, String> cellThreads = paragraphInfos.stream().anyMatch(p -> p.getCellId() != null)
            ? loadCommentThreads(shreddingReport, cellSurface(isByParagraph))
            : Map.of();

        for (ParagraphInfo p : paragraphInfos) {
            JSONB stats = ParagraphAnalysisService.extractStatsIgnoreEmpty(paragraphMap, p);
            Map.Entry<AmendmentReportCriticality, String> critAndNotes =
                paragraphAnalysisService.extractCriticalityAndNotes(stats, isByParagraph, p, symbolsMap);
            // A null criticality becomes the "UNMARKED" label; otherwise the enum constant's name
            // is stored, and that is the string the criticality filter later matches.
            String level = critAndNotes.getKey() != null ? critAndNotes.getKey().name() : "UNMARKED";
            p.setCriticality(level);
            // Cell rows look up the cell-surface threads and all other rows the paragraph-surface
            // threads; the legacy notes from the analysis serve as the fallback.
            p.setReviewNotes(reviewNotesFor(p, critAndNotes.getValue(),
                p.getCellId() != null ? cellThreads : paragraphThreads, isByParagraph));
        }
    }

    /**
     * The per-row notes text — the formatted comment thread for the row's anchor
     * when it is non-blank, else the legacy notes.
     */
    private static String reviewNotesFor(ParagraphInfo p, String legacyNotes,
                                          Map<String, String> threadsByAnchor, boolean isByParagraph) {
        // An anchor with no thread yields null here, which selects the legacy notes below.
        String thread = threadsByAnchor.get(anchorFor(p, isByParagraph));
        // A thread of only whitespace also falls back, so the result can be the legacy notes,
        // which may themselves be null.
        return thread != null && !thread.isBlank() ? thread : legacyNotes;
    }

    /**
     * The resolver anchor string for a row (see {@code ShredAnchors}).
     */
    private static String anchorFor(ParagraphInfo p, boolean isByParagraph) {
        // A cell id takes precedence over the paragraph id, so a cell row is anchored by its cell
        // even though it also belongs to a paragraph.
        if (p.getCellId() != null) {
            return isByParagraph
                ? ShredAnchors.cell(p.getCellId().intValue())
                : ShredAnchors.cellSentence(p.getCellId().intValue(), p.getSentenceStart());
        }
        // In sentence mode the sentence start tells apart several sentences of the same paragraph,
        // which would otherwise share one anchor.
        return isByParagraph
            ? ShredAnchors.paragraph(p.getParagraphId())
            : ShredAnchors.sentence(p.getParagraphId(), p.getSentenceStart());
    }

    /**
     * Must match the anchor form from anchorFor for non-cell rows, or no thread lookup will hit.
     */
    private static CommentSurface paragraphSurface(boolean isByParagraph) {
        return isByParagraph ? CommentSurface.SHRED_PARAGRAPH : CommentSurface.SHRED_SENTENCE;
    }

    /**
     * Counterpart for cell rows; sentence mode pairs the cell surface with the cell-sentence
     * anchor form.
     */
    private static CommentSurface cellSurface(boolean isByParagraph) {
        return isByParagraph ? CommentSurface.SHRED_CELL : CommentSurface.SHRED_CELL_SENTENCE;
    }

    /**
     * A missing comment container does not fail the export; it falls back to an
     * empty map (notes via the legacy fallback).
     */
    private Map<String, String> loadCommentThreads(ShreddingReport shreddingReport, CommentSurface surface) {
        // The workspace comes from the current context, not from the workspaceId argument that
        // load and loadWithTemplate pass to the review-data loader.
        try {
            CommentContainer container = commentTargetResolverRegistry.resolveContainer(
                surface, shreddingReport.getId(), contextManagerService.getContext().getWorkspaceId());
            return commentExportService.formattedThreadsByAnchor(container);
        } catch (ContainerNotFoundException e) {
            // Only ContainerNotFoundException is caught; any other failure from the resolver or
            // the export service propagates to the caller.
            log.warn("No comment container for shredding report {}; exporting legacy notes only",
                shreddingReport.getId());
            return Map.of();
        }
    }

    /**
     * Filter paragraph info rows by criticality. Empty/null → no filter.
     * Non-empty → keep rows whose criticality label is in the filter list
     * OR (when the virtual {@code NOTES} token is present) whose Review Notes
     * are non-blank — so reviewer-annotated rows are exported even when no
     * criticality symbol is assigned.
     */
    public List<ParagraphInfo> filterByCriticality(
            List<ParagraphInfo> paragraphInfos,
            List<String> criticalityFilters) {
        // Returns the input list itself when no filter is given, so callers get the unfiltered
        // rows.
        if (criticalityFilters == null || criticalityFilters.isEmpty()) {
            return paragraphInfos;
        }
        // Copying into a set keeps the caller's list unchanged when the token is removed, and
        // collapses duplicate filter entries.
        Set<String> activeFilters = new HashSet<>(criticalityFilters);
        // remove returns true only if the token was present. For filters ["UNMARKED", "NOTES"] the
        // active set becomes {"UNMARKED"} and includeNotes is true.
        boolean includeNotes = activeFilters.remove(NOTES_FILTER_TOKEN);
        return paragraphInfos.stream()
            .filter(p -> {
                // An exact, case-sensitive match against the label set during enrichment or by the
                // review-mark override.
                boolean matchesCriticality = activeFilters.contains(p.getCriticality());
                String notes = p.getReviewNotes();
                // Trimming means notes of only whitespace count as no notes. For example, with
                // includeNotes true, a row with notes "see clause" is kept whatever its label,
                // while one with notes "  " is kept only if its label matches.
                boolean hasNotes = notes != null && !notes.trim().isEmpty();
                boolean matchesNotes = includeNotes && hasNotes;
                return matchesCriticality || matchesNotes;
            })
            .collect(Collectors.toList());
    }

    /**
     * Convert the database NextgenDocument to the NextgenDocument DTO for analysis extraction.
     */
    private com.calvitra.nextgen.dto.NextgenDocument convertToAnalysisDocument(NextgenDocument nextgenDocument) {
        // Only the name and analysis are copied, which is all the symbols extraction in enrichment
        // receives; other fields stay at their defaults.
        com.calvitra.nextgen.dto.NextgenDocument doc = new com.calvitra.nextgen.dto.NextgenDocument();
        doc.setName(nextgenDocument.getName());
        doc.setAnalysis(nextgenDocument.getAnalysis());
        return doc;
    }
}
