/*
 * Turns one stored acronym report into answers for a chat model. Each tool method rebuilds a
 * VisiToolScope from the ToolContext, gets the report through readReport and then works only on
 * its row list. readReport loads the report from the service matching the owner kind, checks its
 * ignore-list hash against the current one and keeps the result in the turn memo, so later tools
 * in the same turn reuse that reading. Rows are normalized (statuses through normalizeStatus, a
 * missing criticality as UNMARKED), then counted, filtered or packed into pages, and every row
 * handed back is registered through citeRow in the scope's shared citation list. Failures reach
 * the model as VisiToolException with fixed wording, while their causes go only to the log.
 */
package com.calvitra.visi.everywhere.tools;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.calvitra.acronym.AcronymIgnoreRules;
import com.calvitra.acronym.AcronymTableRow;
import com.calvitra.acronym.dto.AcronymCriticality;
import com.calvitra.acronym.dto.AcronymIgnoreInputs;
import com.calvitra.acronym.dto.AcronymReport;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.dto.NextgenAcronymReport;
import com.calvitra.nextgen.miscanalysis.service.MiscAnalysisAcronymReportService;
import com.calvitra.nextgen.service.acronym.AcronymReportService;
import com.calvitra.settings.dto.AcronymIgnore;
import com.calvitra.visi.everywhere.dto.VisiCitation;
import com.calvitra.visi.everywhere.dto.VisiTextBudget;
import com.calvitra.visi.everywhere.dto.VisiToolResults;
import com.calvitra.visi.everywhere.dto.VisiToolScope;
import com.calvitra.visi.everywhere.dto.VisiToolText;
import com.calvitra.visi.everywhere.exception.VisiToolException;
import com.calvitra.visi.everywhere.service.VisiCitations;
import com.calvitra.visi.everywhere.service.VisiEverywhereTool;
import com.calvitra.visi.everywhere.service.VisiScopeParams;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ai.chat.model.ToolContext;
import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;
import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;

/**
 * Reads the acronym report a proposal or misc analysis is showing: which acronyms the document uses, whether each one is defined, and where each is defined or first
 * used.
 * <p>
 * Each {@link AcronymFinding} carries {@code sectionNumber}, {@code paragraphIndex} and {@code location} so an answer can say where it found something.
 * <p>
 * A finding's {@code criticality} is a user's review mark, whereas the style guide's acronym ignore lists exclude candidates before the report is written. The two are
 * deliberately kept apart, and the tool descriptions tell the model not to call one by the other's name.
 * <p>
 * {@link #readReport(VisiToolScope)} is the one door in: it is the only place a report service is called, and it refuses a report generated under ignore lists that
 * have since changed. {@link #checkIgnoredWord} reads the ignore rules again at question time, as they stand now.
 */
@Component
@Slf4j
@AllArgsConstructor
public class AcronymVisiTools implements VisiEverywhereTool {

    /**
     * The kind of record the report belongs to, passed as a string so it cannot be confused with an id.
     */
    static final String OWNER_TYPE = "ownerType";

    /**
     * The record the report belongs to.
     */
    static final String OWNER_ID = "ownerId";

    /**
     * The report itself, wherever it sits among the record's reports.
     */
    static final String REPORT_ID = "reportId";

    /**
     * The key the report is kept under for the rest of the turn.
     */
    private static final String REPORT_KEY = "acronym.report";

    /**
     * Told to the model whenever the report cannot be read, whatever the cause, so the reply gives away nothing about why.
     */
    private static final String COULD_NOT_READ_REPORT = "The acronym report could not be read. Tell the user you cannot see the report right now, and do not say why - a wrong report, another record's report and a deleted record all fail the same way here.";

    /**
     * Told to the model when the report was generated under ignore lists that have since changed.
     */
    private static final String NEEDS_REGENERATING = "This acronym report was generated under different acronym ignore lists and cannot be shown until it is regenerated. Tell the user it needs refreshing before it can be discussed, and give no figures from it.";

    // Statuses as the report stores them, once normalizeStatus has trimmed and upper-cased them. A row whose status is none of these counts
    // towards unrecognisedStatus rather than any of the known figures.
    static final String DEFINED = "DEFINED";
    /**
     * The multi-word statuses keep their inner space exactly as written here, because
     * normalizeStatus only trims the ends and upper-cases, and never changes spacing inside the
     * word.
     */
    static final String NOT_DEFINED = "NOT DEFINED";

    /**
     * REPEATED, USED_BEFORE, CONFLICTING and INCONSISTENT_FORM are the targets of STATUS_ALIASES,
     * so a row stored as "USED BEFORE DEFINITION" is counted and filtered as USED_BEFORE.
     */
    static final String REPEATED = "REPEATED";
    static final String USED_BEFORE = "USED BEFORE";
    static final String CONFLICTING = "CONFLICTING";
    static final String INCONSISTENT_FORM = "INCONSISTENT FORM";

    /**
     * Longer status names mapped to the short ones used here, so a user or a row using the longer wording is still understood.
     */
    private static final Map<String, String> STATUS_ALIASES = Map.of(
            "REPEATED DEFINITION", REPEATED,
            "USED BEFORE DEFINITION", USED_BEFORE,
            "CONFLICTING DEFINITIONS", CONFLICTING,
            "INCONSISTENT", INCONSISTENT_FORM);

    /**
     * The statuses findings can be narrowed to. A word outside them is refused, so it is not mistaken for a report with no matches.
     */
    static final List<String> STATUSES = List.of(
            CONFLICTING, DEFINED, INCONSISTENT_FORM, NOT_DEFINED, REPEATED, USED_BEFORE);

    /**
     * The criticalities findings can be narrowed to. These are reviewers' marks on a report, not anything the style guide says, and the difference is something
     * the model is told rather than left to infer.
     */
    static final List<String> CRITICALITIES = Arrays.stream(AcronymCriticality.values()).map(AcronymCriticality::name).toList();

    /**
     * The kinds of record this class can read a report for.
     */
    private static final Map<String, EntityTypeEnum> OWNER_TYPES_SERVED = Map.of(
            EntityTypeEnum.PROPOSAL.name(), EntityTypeEnum.PROPOSAL,
            EntityTypeEnum.MISC_ANALYSIS.name(), EntityTypeEnum.MISC_ANALYSIS);

    /**
     * Supplies the lowercase word getReportOverview reports as ownerType. It has an entry for each
     * kind in OWNER_TYPES_SERVED, so a kind that got past ownerTypeOf always has a word.
     */
    private static final Map<EntityTypeEnum, String> OWNER_WORDS = Map.of(
            EntityTypeEnum.PROPOSAL, "proposal",
            EntityTypeEnum.MISC_ANALYSIS, "misc analysis");

    /**
     * Serves proposal reports. loadReport and currentIgnores call it for every owner kind other
     * than MISC_ANALYSIS, and since ownerTypeOf admits only two kinds, that means PROPOSAL.
     */
    private final AcronymReportService acronymReportService;
    /**
     * Serves misc analysis reports and their ignore lists. Both services are filled by the Lombok
     * constructor, which takes the non-static fields only, so none of the constants are
     * constructor arguments.
     */
    private final MiscAnalysisAcronymReportService miscAnalysisAcronymReportService;

    /**
     * The number of findings a page returns when no limit is given.
     */
    static final int DEFAULT_ROW_LIMIT = 25;

    /**
     * The most rows one page returns.
     */
    static final int MAX_ROW_LIMIT = 50;

    /**
     * The most of a definition, location or excerpt one finding returns.
     */
    static final int MAX_TEXT_LENGTH = 200;

    /**
     * How many findings {@link #getAcronymDetail} returns for one acronym.
     */
    static final int MAX_ACRONYM_ROWS = 25;

    /**
     * The most of a finding's definition quoted in its citation.
     */
    static final int MAX_CITATION_SNIPPET = 160;

    /**
     * The most of a report one call returns, counted over the rows' own text.
     */
    static final int MAX_REPORT_CHARS = 120_000;

    /**
     * What each row is counted as spending beyond its own text.
     */
    static final int REPORT_ROW_ALLOWANCE = 48;

    /**
     * Joins the parts of a citation target id, so neighbouring parts cannot run together.
     */
    private static final String UNIT_SEPARATOR = String.valueOf((char) 31);

    /**
     * The citation convention appended to the descriptions of tools that return findings.
     */
    private static final String CITATION_NOTE = " Each finding carries a citationId - cite it by writing that number between section signs right after the claim it supports."
                                                + " A citation points at an acronym at a location, not at one particular duplicate row.";

    /**
     * Describes the acronym report this chat is about: its owner, names, date, review status and how its findings break down by status.
     */
    @VisiScopeParams({OWNER_TYPE, OWNER_ID, REPORT_ID})
    @Tool(name = "get_report_overview",
          description = "Read the acronym report the user is looking at: which kind of record owns it, its name, the document it was run against, when it was first created,"
                        + " how many distinct acronyms it found and how its findings break down. Start here before answering anything about the size or shape of the report."
                        + " ownerType is the kind of record this report belongs to - use the word it gives you, and never call it the other kind."
                        + " distinctAcronymCount is the number of different acronyms found and is the figure to give when"
                        + " the user asks how many acronyms there are. findingCount is the number of rows the report lists, which is NOT the same thing: an acronym defined three times"
                        + " produces three rows and an acronym never defined produces one. Never describe findingCount as a number of acronyms, and never describe"
                        + " distinctAcronymCount as a number of findings. defined, notDefined, usedBeforeDefinition, repeatedDefinition, conflictingDefinitions and inconsistent count"
                        + " findings, not acronyms, and add up to findingCount together with unrecognisedStatus. One acronym can therefore appear in more than one of them."
                        + " unrecognisedStatus counts findings whose status this tool did not recognise: if it is above zero, say the breakdown is incomplete rather than presenting the"
                        + " other six as the whole picture. reportFirstCreatedOn is when the report was FIRST created. It is not updated when the report is regenerated, so on a re-run"
                        + " report it is older than the findings beside it. Quote it as when the report was first created and say it may have been regenerated since - never as when the"
                        + " analysis ran, because nothing in this report records that. reviewStatus is how far the user's review has got, not the state of the analysis. A findingCount"
                        + " of zero does not mean the document has no acronyms: it can also mean every candidate was filtered out, or that the analysis failed without recording it. Say"
                        + " what the report holds, never what the document contains. Every count here is read from the analysis stored when the report was last generated and is not a"
                        + " reading of the document as it stands now.")
    public AcronymReportOverview getReportOverview(ToolContext toolContext) {
        // The scope carries the owner and report ids, the turn memo and the citation list that the
        // rest of the call shares.
        VisiToolScope scope = VisiToolScope.from(toolContext);
        // Throws VisiToolException for an unreadable or stale report before any figure is
        // computed, so the overview is never built from a refused report.
        NextgenAcronymReport report = readReport(scope);
        List<AcronymTableRow> rows = rowsOf(report);
        // Every known status is seeded in the map with 0. The byStatus.get calls below therefore
        // never return null, and unboxing into the int fields cannot fail.
        Map<String, Integer> byStatus = countByStatus(rows);

        // distinctAcronymCount comes from the stored result's own unique count, not from the rows.
        // It is null when the report has no result at all, and findingCount is then 0.
        AcronymReport results = report.getAcronymResults();
        // The last argument is whatever the six known counts leave over. For example, 10 rows of
        // which 7 carry a known status give unrecognisedStatus 3, so the seven count fields always
        // add up to findingCount.
        return new AcronymReportOverview(
                OWNER_WORDS.get(ownerTypeOf(scope)),
                report.getName(),
                documentNameOf(report),
                formatDate(report.getCreatedDate()),
                report.getStatus(),
                results == null ? null : results.getUniqueCount(),
                rows.size(),
                byStatus.get(DEFINED),
                byStatus.get(NOT_DEFINED),
                byStatus.get(USED_BEFORE),
                byStatus.get(REPEATED),
                byStatus.get(CONFLICTING),
                byStatus.get(INCONSISTENT_FORM),
                rows.size() - STATUSES.stream().mapToInt(byStatus::get).sum());
    }

    /**
     * Lists the report's findings, optionally narrowed to one status or one criticality.
     */
    @VisiScopeParams({OWNER_TYPE, OWNER_ID, REPORT_ID})
    @Tool(name = "list_acronym_findings",
          description = "List the findings of this acronym report, so you can say what needs attention and quote what the document does. A finding is one row of the report, NOT one acronym:"
                        + " an acronym the document defines three times has three findings here, so the same acronym can appear more than once and a count of findings is not a count"
                        + " of acronyms. status narrows to one of DEFINED, NOT DEFINED, USED BEFORE, REPEATED, CONFLICTING or INCONSISTENT FORM. criticality narrows to one of HIGH,"
                        + " MEDIUM, LOW, IGNORE or UNMARKED, which is the review mark a user gave the finding - IGNORE here is a reviewer's mark and has nothing to do with the style"
                        + " guide's acronym ignore lists. Giving both narrows to findings matching BOTH, which is not how the screen combines its filters, so never describe this list"
                        + " as the rows the user can see. Leaving both out returns findings of every kind rather than none. Findings come back in the report's own order, which is"
                        + " alphabetical by acronym and then by position - it is NOT document order, so do not describe the first finding as the first thing in the document. This tool"
                        + " deliberately does not tell you how often an acronym appears: that figure is per acronym rather than per finding and adding it up across findings multiplies"
                        + " it. Use get_acronym_detail for it. Returns the rows plus how many matched in total and whether the list was cut short. When more rows remain after this page"
                        + " it also returns nextOffset: call again with offset set to it, and the same other arguments, to read the next page. An empty result means no rows came back,"
                        + " which is not the same as the document containing none - say so that way rather than stating the document has none."
                        + CITATION_NOTE)
    public VisiToolResults<AcronymFinding> listAcronymFindings(ToolContext toolContext,
                                                               @ToolParam(required = false, description = "Only findings with this status.") String status,
                                                               @ToolParam(required = false, description = "Only findings carrying this review mark.") String criticality,
                                                               @ToolParam(required = false, description = "How many findings to return, at most 50.") Integer limit,
                                                               @ToolParam(required = false, description = "Where this page starts, counting from 0: pass the nextOffset a previous call returned."
                                                                                                          + " Omit it for the first page.") Integer offset) {
        VisiToolScope scope = VisiToolScope.from(toolContext);
        // The report is read before either filter word is checked, so a refused report is reported
        // in preference to a bad filter word.
        NextgenAcronymReport report = readReport(scope);
        // Both are checked against the known words, so a wrong word is refused rather than quietly matching nothing.
        String wantedStatus = requireKnown(normalizeStatus(status), STATUSES, "status");
        // requireKnown upper-cases with the root locale, so "high" is accepted as HIGH. The status
        // above is first passed through normalizeStatus, so "used before definition" becomes USED
        // BEFORE before the check. An absent status becomes an empty string, which requireKnown
        // treats as no filter.
        String wantedCriticality = requireKnown(criticality, CRITICALITIES, "criticality");

        // Rows are compared in the same normalized form the filter word was brought to. A null
        // filter lets every row through, so leaving both arguments out returns the whole report.
        List<AcronymTableRow> matched = rowsOf(report).stream()
                .filter(row -> wantedStatus == null || wantedStatus.equals(normalizeStatus(row.getStatus())))
                .filter(row -> wantedCriticality == null || wantedCriticality.equals(criticalityOf(row)))
                .toList();

        // rowLimit keeps the page size between 1 and MAX_ROW_LIMIT. findingOf is passed as the
        // mapper, leaving VisiToolResults.page to decide which matched rows become findings and
        // are cited.
        return VisiToolResults.page(matched, offset, rowLimit(limit), row -> findingOf(row, scope));
    }

    /**
     * Returns every finding the report stores, in row order, a page at a time within {@link #MAX_REPORT_CHARS}.
     */
    @VisiScopeParams({OWNER_TYPE, OWNER_ID, REPORT_ID})
    @Tool(name = "read_acronym_report",
          description = "Read every finding this acronym report stores, in the report's own order - alphabetical by acronym, then by position, which is NOT document order - with each"
                        + " finding's definition, location and excerpt complete rather than cut short. Use this for the rows of anything built from the whole report, such as a glossary or"
                        + " a table of every finding; for one acronym or one kind of finding use get_acronym_detail or list_acronym_findings. It does not replace get_report_overview,"
                        + " whose counts and caveats still apply. Reading every row means every STORED finding was read, not every acronym or every use of one in the document: the report"
                        + " can be partial with nothing recording it. A finding is one row, NOT one acronym, so the same acronym can appear on several rows: a glossary lists"
                        + " each acronym once and gives every distinct definition its rows carry, saying they conflict when they differ rather than choosing one, and a REPEATED definition"
                        + " is the same definition given again, not a second meaning. A regenerated report can keep an earlier row's definition and status beside newer ones, so rows"
                        + " agreeing is not evidence they are current. An excerpt is the sentence around the acronym, never a definition. criticality appears only on"
                        + " findings a reviewer has marked, and fields the report leaves empty are left out; paragraphIndex 0 is a real position. The ...Truncated flags appear only"
                        + " on a finding so long it had to be cut - say so if you rely on it. Each call returns as much of the report as fits. How often an acronym appears is not here:"
                        + " use get_acronym_detail for it. Returns the rows plus how many matched in total and whether the list was cut short. When more rows remain after this page it"
                        + " also returns nextOffset: call again with offset set to it, and the same other arguments, to read the next page. An empty result means no rows came back,"
                        + " which is not the same as the document containing none - say so that way rather than stating the document has none."
                        + CITATION_NOTE)
    public VisiToolResults<ReportFinding> readAcronymReport(ToolContext toolContext,
                                                            @ToolParam(required = false, description = "Where this page starts, counting from 0: pass the nextOffset a previous call returned."
                                                                                                       + " Omit it for the first page.") Integer offset) {
        // No filter applies here: the whole row list is paged, with reportSizeOf giving each row's
        // cost against MAX_REPORT_CHARS and reportFindingOf building each finding. Unlike
        // listAcronymFindings there is no row-count limit, so page length depends only on how much
        // text the rows carry.
        VisiToolScope scope = VisiToolScope.from(toolContext);
        return VisiToolResults.pageWithin(rowsOf(readReport(scope)), offset, MAX_REPORT_CHARS,
                AcronymVisiTools::reportSizeOf, row -> reportFindingOf(row, scope));
    }

    /**
     * Everything this report holds about one acronym, gathered from all of its findings.
     */
    @VisiScopeParams({OWNER_TYPE, OWNER_ID, REPORT_ID})
    @Tool(name = "get_acronym_detail",
          description = "Everything this report holds about one acronym, gathered from all of its findings. Use this when the user asks what an acronym means, how often it appears or where it"
                        + " is first used. The name is matched exactly and is case-sensitive. meaning says what the document does: DEFINED means the document defines it; CONFLICTING means the"
                        + " document defines it in more than one way - give every definition in findings and say they conflict rather than choosing one; NOT_DEFINED_IN_DOCUMENT means the"
                        + " document never defines it, and you must say exactly that and never present a meaning of your own as the document's definition, however obvious; if the user wants"
                        + " to know what it usually stands for, you may add that afterwards, labelled as general knowledge. meaning is the report's verdict and you must not overrule it:"
                        + " when it is DEFINED or CONFLICTING, never say the document does not define the acronym, even if a status reads USED BEFORE or an excerpt makes the definition look"
                        + " like a misreading - give the definition, and if it looks doubtful say so as well, as your observation. USED BEFORE means the acronym is used before the place it"
                        + " is defined, so it IS defined. Only CONFLICTING means the definitions conflict; never call DEFINED conflicting. A finding's excerpt is the sentence around the"
                        + " acronym, not a definition: never present excerpt text as a definition, and never give more definitions than distinctDefinitionCount. findings holds this acronym's"
                        + " rows, each with the definition and status it was recorded under; several rows can repeat the same definition, so distinctDefinitionCount - not the number of"
                        + " rows - is how many different definitions the document gives. findingCount is how many rows this acronym has in the report. occurrences is how often it appears"
                        + " in the whole document, given once. When occurrencesAgreeAcrossFindings is false the report's rows for this acronym disagree about it - which happens after a"
                        + " regeneration - and occurrences is null: say the occurrence count is not available for this acronym rather than picking, adding or estimating one. firstLocation,"
                        + " firstSectionNumber and firstParagraphIndex are where its first finding sits. An empty answer means this report holds no finding for that acronym, which is not"
                        + " the same as the document not containing it."
                        + CITATION_NOTE)
    public AcronymDetail getAcronymDetail(ToolContext toolContext,
                                          @ToolParam(description = "The acronym, exactly as it appears in the document.") String acronym) {
        VisiToolScope scope = VisiToolScope.from(toolContext);
        NextgenAcronymReport report = readReport(scope);

        // trimToNull turns null, empty and whitespace-only input into null, and drops surrounding
        // spaces before the exact, case-sensitive matching below. Because the report was read
        // first, a refused report is reported even when no acronym was named.
        String wanted = StringUtils.trimToNull(acronym);
        if (wanted == null) {
            throw new VisiToolException("Name the acronym to look up.");
        }

        // A row counts when its name or any recorded form equals the trimmed input. One lookup can
        // therefore also gather rows stored under a different name that list this spelling among
        // their forms.
        List<AcronymTableRow> rows = rowsOf(report).stream()
                .filter(row -> matchesName(row, wanted))
                .toList();
        if (rows.isEmpty()) {
            // Returning null rather than an empty AcronymDetail signals that no row matched. The
            // tool description tells the model how to word that.
            return null;
        }

        // Occurrences is a per-acronym figure repeated on every row; when the rows disagree about it, it is left unknown rather than picked.
        AcronymTableRow first = rows.get(0);
        // Definitions are merged case-insensitively, so "Request for Proposal" and "request for
        // proposal" count once and distinctDefinitionCount is 1.
        List<String> definitions = definitionsIn(rows);
        // distinct keeps null as a value. Rows that all lack an occurrence figure agree on null,
        // giving occurrences null with occurrencesAgreeAcrossFindings true. Rows carrying 12, 12
        // and 15 reduce to [12, 15], giving null with false.
        List<Integer> distinctOccurrences = rows.stream().map(AcronymTableRow::getOccurrences).distinct().toList();
        boolean occurrencesAgree = distinctOccurrences.size() == 1;
        // first is the first matching row in report order, so the citation, firstLocation,
        // firstSectionNumber and firstParagraphIndex all describe that one row. findings keeps at
        // most MAX_ACRONYM_ROWS of the matches, while findingCount counts all of them.
        return new AcronymDetail(
                wanted,
                citeRow(first, scope),
                meaningOf(rows, definitions),
                definitions.size(),
                rows.size(),
                occurrencesAgree ? distinctOccurrences.get(0) : null,
                occurrencesAgree,
                displayText(first.getLocation()),
                first.getSectionNumber(),
                first.getParagraphIndex(),
                VisiToolResults.capped(rows, MAX_ACRONYM_ROWS, row -> findingOf(row, scope)));
    }

    /**
     * Reads the style guide's acronym ignore rules as they stand right now, and says whether any of them excludes the word.
     */
    @VisiScopeParams({OWNER_TYPE, OWNER_ID, REPORT_ID})
    @Tool(name = "check_ignored_word",
          description = "Check whether a word matches the acronym ignore rules of this report's style guide as they stand now. Use this when the user asks why a word is not"
                        + " in the report, or asks about a word you cannot find in it. matchesAnIgnoreRule true means the ignore rules exclude this word from acronym analysis. That is ALL it"
                        + " means. It is not evidence the word appears in the document, and it does not say the word was removed from this document - never phrase it that way."
                        + " matchesAnIgnoreRule false means no current rule matches it, which does NOT explain why the word is absent from the report: candidates are also dropped by the"
                        + " surrounding text and by a length limit, and this report cannot tell you which applied. Say you cannot tell why it is absent. ruleListCouldNotBeRead true means the"
                        + " ignore list could not be read at all - say exactly that, and never report it as the list being empty or the word not being ignored. When it is true,"
                        + " ignore matchesAnIgnoreRule. The rules are read now, not as they were when the report was generated.")
    public IgnoreRuleMatch checkIgnoredWord(ToolContext toolContext,
                                            @ToolParam(description = "The word to test against the ignore rules.") String word) {
        VisiToolScope scope = VisiToolScope.from(toolContext);
        // Reading the report first makes this tool fail the same way the others do when the report cannot be read.
        readReport(scope);

        // Checked after the report read, so an empty word is refused only for a report that is
        // readable and current.
        String wanted = StringUtils.trimToNull(word);
        if (wanted == null) {
            throw new VisiToolException("Name the word to check.");
        }

        // A failed read of the rules is reported as such, never as an empty rule list that would make the word look allowed.
        List<AcronymIgnore> rules;
        try {
            // currentIgnores is called afresh here rather than reusing readReport's hash check, so
            // the rules tested are the ones the service returns at this moment.
            rules = currentIgnores(scope).ignores();
        } catch (Exception e) {
            log.warn("Visi Everywhere could not read the acronym ignore rules for report {}: {}", scope.intParam(REPORT_ID), e.getMessage(), e);
            // In this case matchesAnIgnoreRule is false and ruleCount is 0. That flag carries no
            // meaning when ruleListCouldNotBeRead is true, and the tool description tells the
            // model to disregard it.
            return new IgnoreRuleMatch(wanted, false, true, 0, null);
        }

        // Rules are tried in list order and the first that excludes the word is reported, so
        // matchedRule names one rule even when several match. A rule whose matching fails throws
        // out of the whole check through excludes rather than being skipped.
        for (AcronymIgnore rule : rules) {
            if (excludes(wanted, rule)) {
                // matchedRule is the rule's ignore word as stored on the rule. ruleCount counts
                // every rule read, not how many were tried before the match.
                return new IgnoreRuleMatch(wanted, true, false, rules.size(), rule.getIgnoreWord());
            }
        }
        // Also reached for an empty rule list, giving ruleCount 0 with ruleListCouldNotBeRead
        // false. That is how an empty list is told apart from an unreadable one.
        return new IgnoreRuleMatch(wanted, false, false, rules.size(), null);
    }

    /**
     * How far the user's review of this report has got.
     */
    @VisiScopeParams({OWNER_TYPE, OWNER_ID, REPORT_ID})
    @Tool(name = "get_review_status",
          description = "How the user's review of this report stands: how many findings sit at each criticality and how many are still unmarked. Every figure counts FINDINGS, not acronyms"
                        + " - an acronym with three findings can carry three different marks - and the five add up to findingCount. ignored is the number of findings a reviewer marked Ignore."
                        + " That is a review decision about a finding and has NOTHING to do with the style guide's acronym ignore lists, which exclude words from the analysis before the report"
                        + " exists: never treat the two as the same thing or explain one with the other. unmarked means no criticality has been recorded against the finding. A report"
                        + " nobody has reviewed has every finding unmarked, and a fully reviewed one legitimately has zero unmarked. These marks are current as of the last save, unlike"
                        + " the analysis around them - a screen with unsaved changes will not match.")
    public ReviewStatus getReviewStatus(ToolContext toolContext) {
        VisiToolScope scope = VisiToolScope.from(toolContext);
        List<AcronymTableRow> rows = rowsOf(readReport(scope));
        // Each row lands under exactly one enum name, UNMARKED when none is recorded, and every
        // name starts at 0. The map lookups below therefore never return null.
        Map<String, Integer> byCriticality = countByCriticality(rows);
        return new ReviewStatus(rows.size(),
                byCriticality.get(AcronymCriticality.HIGH.name()),
                byCriticality.get(AcronymCriticality.MEDIUM.name()),
                byCriticality.get(AcronymCriticality.LOW.name()),
                byCriticality.get(AcronymCriticality.IGNORE.name()),
                byCriticality.get(AcronymCriticality.UNMARKED.name()));
    }

    /**
     * Whether one rule excludes the word, as {@link AcronymIgnoreRules} decides it. A failure inside that matching becomes a {@link VisiToolException} rather than
     * being read as a rule that does not match.
     */
    private static boolean excludes(String word, AcronymIgnore rule) {
        try {
            // AcronymIgnoreRules decides how a rule's word is compared with the input; this
            // wrapper only changes how a failure is reported.
            return AcronymIgnoreRules.excludes(word, rule);
        } catch (Exception e) {
            // The message is the wording the model passes on. Throwing ends checkIgnoredWord, so
            // rules after the failing one are not tried.
            throw new VisiToolException("One of the style guide's ignore rules could not be checked. Tell the user the ignore rules could not be applied.");
        }
    }

    /**
     * Counts findings against every criticality, each starting at zero.
     */
    private static Map<String, Integer> countByCriticality(List<AcronymTableRow> rows) {
        // The LinkedHashMap keeps CRITICALITIES' order, and merge adds 1 to a seeded zero. Since
        // criticalityOf always yields an enum constant's name, every row increments a key seeded
        // here.
        Map<String, Integer> counts = new LinkedHashMap<>();
        CRITICALITIES.forEach(criticality -> counts.put(criticality, 0));
        rows.forEach(row -> counts.merge(criticalityOf(row), 1, Integer::sum));
        return counts;
    }

    /**
     * A row, with its definition, location and excerpt cut to {@link #MAX_TEXT_LENGTH}.
     */
    private AcronymFinding findingOf(AcronymTableRow row, VisiToolScope scope) {
        // The definition is the row's plain-text definition, shortened to MAX_TEXT_LENGTH. When it
        // is longer than that, it comes back cut with definitionTruncated set.
        VisiToolText definition = VisiToolText.abbreviate(definitionIn(row), MAX_TEXT_LENGTH);
        // The excerpt is the paragraph around the acronym, not a definition, read from its plain-text copy.
        VisiToolText excerpt = VisiToolText.abbreviate(StringUtils.trimToNull(row.getPlainTextParagraph()), MAX_TEXT_LENGTH);

        // The location is unescaped by displayText before being shortened, and only its text is
        // kept, so a cut location carries no flag of its own. The status goes through
        // normalizeStatus, so long status names appear under their short ones.
        return new AcronymFinding(
                citeRow(row, scope),
                row.getName(),
                normalizeStatus(row.getStatus()),
                criticalityOf(row),
                definition.text(),
                definition.truncated(),
                VisiToolText.abbreviate(displayText(row.getLocation()), MAX_TEXT_LENGTH).text(),
                row.getSectionNumber(),
                row.getParagraphIndex(),
                excerpt.text(),
                excerpt.truncated());
    }

    /**
     * A row of {@link #readAcronymReport}, its definition, location and excerpt fitted into what is left of the budget once the rest of the row is counted.
     */
    private ReportFinding reportFindingOf(AcronymTableRow row, VisiToolScope scope) {
        // What is left is shared between the definition, location and excerpt rather than handed to each in turn.
        List<VisiToolText> fitted = VisiTextBudget.fit(
                VisiTextBudget.remainingAfter(MAX_REPORT_CHARS, row.getName(), row.getStatus(), row.getSectionNumber()),
                definitionIn(row), locationIn(row), excerptIn(row));
        // criticalityOf gives UNMARKED for a row with no mark. The constructor below turns that
        // into null so NON_NULL drops the field, leaving criticality only on marked findings.
        String criticality = criticalityOf(row);

        // fitted holds the three texts in the order they were passed to fit (definition, location,
        // excerpt), so indices 0, 1 and 2 must stay in step with that argument order. They are
        // measured against MAX_REPORT_CHARS less this row's name, status and section number, not
        // against a per-field cap like MAX_TEXT_LENGTH. The section number is trimmed to null here
        // so a blank one is left out.
        return new ReportFinding(
                citeRow(row, scope),
                row.getName(),
                normalizeStatus(row.getStatus()),
                AcronymCriticality.UNMARKED.name().equals(criticality) ? null : criticality,
                fitted.get(0).text(),
                fitted.get(1).text(),
                StringUtils.trimToNull(row.getSectionNumber()),
                row.getParagraphIndex(),
                fitted.get(2).text(),
                fitted.get(0).truncated(),
                fitted.get(1).truncated(),
                fitted.get(2).truncated());
    }

    /**
     * The size a row is counted as when packing a page that must hold a whole number of rows.
     */
    private static long reportSizeOf(AcronymTableRow row) {
        // Counts the same fields reportFindingOf returns, plus REPORT_ROW_ALLOWANCE. For example,
        // a row whose name, status, definition, location, excerpt and section number measure 100
        // in total is counted as 148.
        return VisiTextBudget.sizeOf(row.getName(), row.getStatus(),
                definitionIn(row), locationIn(row), excerptIn(row), row.getSectionNumber()) + REPORT_ROW_ALLOWANCE;
    }

    private static String locationIn(AcronymTableRow row) {
        // Unescapes the stored location and turns an empty or whitespace-only result into null.
        // reportSizeOf and the budget in reportFindingOf then see no text for it, and
        // ReportFinding leaves it out.
        return StringUtils.trimToNull(displayText(row.getLocation()));
    }

    private static String excerptIn(AcronymTableRow row) {
        // The excerpt comes from the row's plain-text paragraph. A blank one becomes null so it is
        // left out of a ReportFinding and costs nothing in reportSizeOf.
        return StringUtils.trimToNull(row.getPlainTextParagraph());
    }

    /**
     * Whether a row belongs to the acronym being looked up, by name or by any form it was seen as.
     * <p>
     * Matching is exact and case-sensitive: {@code EIN} is not a form of {@code Ein}.
     */
    private static boolean matchesName(AcronymTableRow row, String wanted) {
        // The row's own name is tried first. A row whose forms list is null can match on its name
        // alone.
        if (wanted.equals(row.getName())) {
            return true;
        }
        return row.getForms() != null && row.getForms().stream().anyMatch(form -> wanted.equals(form.form()));
    }

    /**
     * Registers a row so an answer can cite it.
     * <p>
     * The target id is the acronym's name, paragraph index and location, so duplicate rows for an acronym at one location share a citation.
     */
    private int citeRow(AcronymTableRow row, VisiToolScope scope) {
        // UNIT_SEPARATOR keeps the parts apart: name "AB" at paragraph 12 and name "AB1" at
        // paragraph 2 would both read "AB12" if joined bare. A null name or location becomes an
        // empty string, while a null paragraph index is written as "null" by string concatenation.
        // The location is the raw stored value, not the unescaped display text.
        String targetId = StringUtils.defaultString(row.getName()) + UNIT_SEPARATOR
                          + row.getParagraphIndex() + UNIT_SEPARATOR
                          + StringUtils.defaultString(row.getLocation());

        // The factory receives the id VisiCitations assigns and builds the card from this row: its
        // name, up to MAX_CITATION_SNIPPET of its definition, and the anchor fields.
        return VisiCitations.cite(scope.citations(), targetId,
                id -> new VisiCitation(id, row.getName(),
                        VisiToolText.abbreviate(definitionIn(row), MAX_CITATION_SNIPPET).text(),
                        citationAnchor(row)));
    }

    private static Map<String, String> citationAnchor(AcronymTableRow row) {
        // The anchor repeats the three parts of the target id as named strings, with an empty
        // string for each missing part. It uses a LinkedHashMap so the keys keep this order.
        Map<String, String> anchor = new LinkedHashMap<>();
        anchor.put("name", StringUtils.defaultString(row.getName()));
        anchor.put("paragraphIndex", row.getParagraphIndex() == null ? "" : String.valueOf(row.getParagraphIndex()));
        anchor.put("location", StringUtils.defaultString(row.getLocation()));
        return anchor;
    }

    /**
     * The distinct definitions across the rows, compared case-insensitively, in the order the report gave them.
     */
    private static List<String> definitionsIn(List<AcronymTableRow> rows) {
        // Keyed by the root-locale lower-case form with putIfAbsent, so the first spelling seen is
        // the one returned and later spellings differing only in case are dropped. Rows without a
        // definition are skipped, so the list can be empty.
        Map<String, String> byComparableForm = new LinkedHashMap<>();
        rows.stream().map(AcronymVisiTools::definitionIn).filter(Objects::nonNull)
                .forEach(definition -> byComparableForm.putIfAbsent(definition.toLowerCase(Locale.ROOT), definition));
        return List.copyOf(byComparableForm.values());
    }

    private static String definitionIn(AcronymTableRow row) {
        // Every definition used for findings, citations, distinct counting and sizing comes
        // through here, so they all read the same plain-text form of the row's definition.
        return row.plainDefinition();
    }

    /**
     * The stored location with its HTML entities unescaped, as the model and the citation card show it.
     */
    private static String displayText(String stored) {
        // Only HTML entities are unescaped, by Spring's HtmlUtils; a null location stays null.
        return stored == null ? null : HtmlUtils.htmlUnescape(stored);
    }

    /**
     * What the report says the acronym means: CONFLICTING when a row says so or more than one definition is given, otherwise DEFINED when it has a definition and
     * NOT_DEFINED_IN_DOCUMENT when it has none.
     */
    private static String meaningOf(List<AcronymTableRow> rows, List<String> definitions) {
        // One row stored as CONFLICTING makes the whole acronym CONFLICTING, even when only one
        // distinct definition exists.
        boolean conflicting = rows.stream().anyMatch(row -> CONFLICTING.equals(normalizeStatus(row.getStatus())));
        // Two distinct definitions, such as "Request for Proposal" and "Request for Price", also
        // give CONFLICTING even though no row says so.
        if (conflicting || definitions.size() > 1) {
            return CONFLICTING;
        }
        // A single distinct definition gives DEFINED whatever the rows' statuses are, including
        // USED BEFORE or REPEATED. No definition at all gives NOT_DEFINED_IN_DOCUMENT, a word
        // outside STATUSES used only for meaning.
        return definitions.isEmpty() ? "NOT_DEFINED_IN_DOCUMENT" : DEFINED;
    }

    /**
     * A row's criticality name, or {@code UNMARKED} when none is recorded.
     */
    private static String criticalityOf(AcronymTableRow row) {
        AcronymCriticality criticality = row.getCriticality();
        // UNMARKED is returned as the enum's own name, so it matches the seeded key in
        // countByCriticality and the UNMARKED filter word in listAcronymFindings.
        return criticality == null ? AcronymCriticality.UNMARKED.name() : criticality.name();
    }

    private static int rowLimit(Integer requested) {
        // A missing, zero or negative limit falls back to DEFAULT_ROW_LIMIT, so a limit of 0
        // returns a page of 25 rather than none.
        if (requested == null || requested <= 0) {
            return DEFAULT_ROW_LIMIT;
        }
        // Larger requests are clamped: 80 gives 50, while 10 stays 10.
        return Math.min(requested, MAX_ROW_LIMIT);
    }

    /**
     * Upper-cases a word a user typed, or returns {@code null} when none was given.
     *
     * @throws VisiToolException when the word is not one of the allowed values
     */
    private static String requireKnown(String value, List<String> allowed, String what) {
        // Blank or whitespace-only input counts as not given, and the caller then applies no
        // filter.
        String wanted = StringUtils.trimToNull(value);
        if (wanted == null) {
            return null;
        }
        // The root locale keeps upper-casing independent of the server's default locale. A status
        // already normalized by normalizeStatus passes through unchanged.
        String normalized = StringUtils.upperCase(wanted, Locale.ROOT);
        if (!allowed.contains(normalized)) {
            // The message quotes the word as typed, after trimming, and lists the allowed values
            // in the order of the given list.
            throw new VisiToolException("'" + wanted + "' is not a " + what + " this report uses. Use one of " + allowed + ".");
        }
        return normalized;
    }

    /**
     * Every tool in a turn reads the report through here, once per turn, so all of a turn's answers come from the same reading.
     */
    private NextgenAcronymReport readReport(VisiToolScope scope) {
        // The check runs inside the memo, so a report held for the turn has already passed the
        // ignore-list check, and later tools in the turn skip both the load and the check.
        return scope.turnMemo().once(REPORT_KEY, () -> {
            // loadReport runs first, so an unreadable report is reported as such before any
            // ignore-list read is attempted.
            NextgenAcronymReport report = loadReport(scope);
            requireGeneratedUnderTheCurrentIgnoreList(report, scope);
            return report;
        });
    }

    private NextgenAcronymReport loadReport(VisiToolScope scope) {
        try {
            // A failure reading either id is thrown inside this try, so it ends in the same
            // COULD_NOT_READ_REPORT message as a service failure.
            int ownerId = scope.requiredIntParam(OWNER_ID);
            int reportId = scope.requiredIntParam(REPORT_ID);
            // ownerTypeOf's own VisiToolException is also caught below, logged, and replaced by an
            // identical message.
            return ownerTypeOf(scope) == EntityTypeEnum.MISC_ANALYSIS
                    ? miscAnalysisAcronymReportService.getReport(ownerId, reportId)
                    : acronymReportService.getReport(ownerId, reportId);
        } catch (Exception e) {
            // The cause is logged here and never reaches the model.
            log.warn("Visi Everywhere could not read acronym report {}: {}", scope.intParam(REPORT_ID), e.getMessage(), e);
            throw new VisiToolException(COULD_NOT_READ_REPORT);
        }
    }

    /**
     * Refuses a report whose stored ignore-list hash differs from the hash of the current ignore lists.
     */
    private void requireGeneratedUnderTheCurrentIgnoreList(NextgenAcronymReport report, VisiToolScope scope) {
        // Ignore lists that cannot be read refuse the report the same way an unreadable report does.
        String currentHash;
        try {
            // currentIgnores asks the service for the owner's lists on each call; readReport's
            // memo keeps this hash read to once per turn.
            currentHash = currentIgnores(scope).hash();
        } catch (Exception e) {
            log.warn("Visi Everywhere could not read the acronym ignore list hash for report {}: {}", scope.intParam(REPORT_ID), e.getMessage(), e);
            throw new VisiToolException(COULD_NOT_READ_REPORT);
        }

        // Objects.equals makes a null stored hash match only a null current hash. Any other
        // difference, including a null against a value, refuses the report as needing
        // regeneration.
        if (!Objects.equals(report.getAcronymIgnoreHash(), currentHash)) {
            throw new VisiToolException(NEEDS_REGENERATING);
        }
    }

    private AcronymIgnoreInputs currentIgnores(VisiToolScope scope) throws Exception {
        // scope.workspaceId(), never a workspace the model chose.
        int ownerId = scope.requiredIntParam(OWNER_ID);
        // Only OWNER_ID and the owner kind choose the ignore lists. The report id plays no part,
        // so every report of one record is checked against the same current lists.
        return ownerTypeOf(scope) == EntityTypeEnum.MISC_ANALYSIS
                ? miscAnalysisAcronymReportService.currentAcronymIgnores(ownerId, scope.workspaceId())
                : acronymReportService.currentAcronymIgnores(ownerId, scope.workspaceId());
    }

    /**
     * The kind of record the report belongs to, read through the allow-list so a model cannot name a service no one here intended.
     *
     * @throws VisiToolException for anything other than a supported kind
     */
    private static EntityTypeEnum ownerTypeOf(VisiToolScope scope) {
        // Upper-cased with the root locale so "proposal" or "Misc_Analysis" map to their enum
        // constants. Otherwise the text must match the enum name exactly, so "misc analysis" with
        // a space is refused.
        EntityTypeEnum owner = OWNER_TYPES_SERVED.get(StringUtils.upperCase(scope.stringParam(OWNER_TYPE), Locale.ROOT));
        if (owner == null) {
            // Uses the same message as an unreadable report, so the model cannot tell an
            // unsupported kind from any other failure.
            throw new VisiToolException(COULD_NOT_READ_REPORT);
        }
        return owner;
    }

    private static List<AcronymTableRow> rowsOf(NextgenAcronymReport report) {
        AcronymReport results = report.getAcronymResults();
        // Either a missing result or a missing acronym list gives an empty list, so every tool
        // sees zero rows rather than a null.
        if (results == null || results.getAcronyms() == null) {
            return List.of();
        }
        // Rows are handed on in the order the result holds them, which is the order every tool
        // pages, filters and counts in.
        return results.getAcronyms();
    }

    private static String documentNameOf(NextgenAcronymReport report) {
        AcronymReport results = report.getAcronymResults();
        // storedName is the name kept inside the result. It is used only when the report's own
        // document name is null, empty or whitespace.
        String storedName = results == null ? null : results.getDocName();
        // Prefers the document's current name, falling back to the name stored with the result.
        return StringUtils.defaultIfBlank(report.getNextgenDocumentName(), storedName);
    }

    /**
     * Only getReportOverview uses this count; STATUSES fixes both the keys and their order.
     */
    private static Map<String, Integer> countByStatus(List<AcronymTableRow> rows) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        STATUSES.forEach(status -> counts.put(status, 0));
        // computeIfPresent leaves unknown statuses out of the map entirely, which is what lets
        // getReportOverview derive unrecognisedStatus from the rows not counted here.
        rows.forEach(row -> counts.computeIfPresent(normalizeStatus(row.getStatus()), (status, count) -> count + 1));
        return counts;
    }

    /**
     * Maps a stored status to the word an answer uses for it: trimmed, upper-cased, and replaced by its short name where it has one. Anything unknown is returned
     * as it is after trimming and upper-casing.
     */
    static String normalizeStatus(String status) {
        // trimToEmpty turns null into an empty string, so a row with no status normalizes to ""
        // and counts as unrecognised. For example, "  used before definition " becomes "USED
        // BEFORE DEFINITION" and then, through the alias, "USED BEFORE".
        String normalized = StringUtils.upperCase(StringUtils.trimToEmpty(status), Locale.ROOT);
        // Short names are not keys of STATUS_ALIASES, so getOrDefault returns them unchanged. A
        // long name must match an alias key exactly, inner spacing included.
        return STATUS_ALIASES.getOrDefault(normalized, normalized);
    }

    private static String formatDate(LocalDateTime date) {
        // Drops the time of day; LocalDate.toString gives the ISO year-month-day form, so a report
        // created at 14:30 is reported by its date alone.
        return date == null ? null : date.toLocalDate().toString();
    }

    /**
     * What a report contains, without the report itself.
     */
    public record AcronymReportOverview(
            String ownerType,
            String reportName,
            String documentName,
            String reportFirstCreatedOn,
            String reviewStatus,
            Integer distinctAcronymCount,
            int findingCount,
            int defined,
            int notDefined,
            int usedBeforeDefinition,
            int repeatedDefinition,
            int conflictingDefinitions,
            int inconsistent,
            int unrecognisedStatus
    ) {}

    /**
     * Whether the style guide excludes a word, and nothing more than that.
     */
    public record IgnoreRuleMatch(
            String word,
            boolean matchesAnIgnoreRule,
            boolean ruleListCouldNotBeRead,
            int ruleCount,
            String matchedRule
    ) {}

    /**
     * How far the user's review has got, counted in findings.
     */
    public record ReviewStatus(
            int findingCount,
            int high,
            int medium,
            int low,
            int ignored,
            int unmarked
    ) {}

    /**
     * A finding as the model reads it. The definition and excerpt are capped by {@link #findingOf(AcronymTableRow, VisiToolScope)}, and each reports its own
     * truncation.
     */
    public record AcronymFinding(
            int citationId,
            String acronym,
            String status,
            String criticality,
            String definition,
            boolean definitionTruncated,
            String location,
            String sectionNumber,
            Integer paragraphIndex,
            String excerpt,
            boolean excerptTruncated
    ) {}

    /**
     * A row of {@link #readAcronymReport}. {@code criticality} is {@code null} rather than {@code UNMARKED}, and empty fields and unset flags are left out of the
     * JSON.
     */
    public record ReportFinding(
            int citationId,
            String acronym,
            String status,
            @JsonInclude(JsonInclude.Include.NON_NULL) String criticality,
            @JsonInclude(JsonInclude.Include.NON_NULL) String definition,
            @JsonInclude(JsonInclude.Include.NON_NULL) String location,
            @JsonInclude(JsonInclude.Include.NON_NULL) String sectionNumber,
            @JsonInclude(JsonInclude.Include.NON_NULL) Integer paragraphIndex,
            @JsonInclude(JsonInclude.Include.NON_NULL) String excerpt,
            @JsonInclude(JsonInclude.Include.NON_DEFAULT) boolean definitionTruncated,
            @JsonInclude(JsonInclude.Include.NON_DEFAULT) boolean locationTruncated,
            @JsonInclude(JsonInclude.Include.NON_DEFAULT) boolean excerptTruncated
    ) {}

    /**
     * One acronym and everything the report holds about it, gathered from all of its findings. {@code occurrences} is the report's own figure and appears once,
     * because summing it across findings would multiply it.
     */
    public record AcronymDetail(
            String acronym,
            int citationId,
            String meaning,
            int distinctDefinitionCount,
            int findingCount,
            Integer occurrences,
            boolean occurrencesAgreeAcrossFindings,
            String firstLocation,
            String firstSectionNumber,
            Integer firstParagraphIndex,
            VisiToolResults<AcronymFinding> findings
    ) {}

}
