/*
 * Exposes four AI tools over one opportunity-search tab at a time: describe, search, read and
 * track. The tab comes from the required "source" scope parameter, and each tool dispatches it by
 * switch to the SAM.gov, eBuy or Find a Tender services. Every tool first checks that the
 * integration is enabled. A search then runs a count, memoised per turn, and fetches one page of
 * rows; each row or record is registered as a citation keyed by source plus id. All deadline
 * judgements in a turn share one pinned UTC instant. Service failures become VisiToolException
 * messages written for the model. Tracking reads the opportunity first, cites it, then promotes
 * it, recording every outcome in the turn's effects.
 */
package com.calvitra.visi.everywhere.tools;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.calvitra.common.enums.OcdsDataSource;
import com.calvitra.ebuy.domain.OpportunityDetailsEbuyDTO;
import com.calvitra.ebuy.dto.EbuyOpportunitySearch;
import com.calvitra.ebuy.service.EbuyOpportunitySearchService;
import com.calvitra.ebuy.service.EbuyOpportunityTrackingService;
import com.calvitra.findatender.exception.FindATenderUnavailableException;
import com.calvitra.integration.dto.EnabledIntegration;
import com.calvitra.integration.dto.IntegrationStatusResponse;
import com.calvitra.integration.service.IntegrationSettingsService;
import com.calvitra.keywordsearch.KeywordSearch;
import com.calvitra.keywordsearch.exception.KeywordSearchParseException;
import com.calvitra.nextgen.domain.OpportunitySearchSamGovDTO;
import com.calvitra.nextgen.dto.BaseBusinessAlignmentScore;
import com.calvitra.nextgen.dto.OpportunitySearch;
import com.calvitra.nextgen.dto.OpportunitySearchOcdsCompact;
import com.calvitra.nextgen.dto.OpportunitySearchOcdsDetail;
import com.calvitra.nextgen.exception.OpportunityException;
import com.calvitra.nextgen.exception.OpportunityNotFoundException;
import com.calvitra.nextgen.service.OpportunitySearchOcdsService;
import com.calvitra.nextgen.service.OpportunitySearchSamGovService;
import com.calvitra.visi.everywhere.dto.VisiCitation;
import com.calvitra.visi.everywhere.dto.VisiCitationRegistry;
import com.calvitra.visi.everywhere.dto.VisiTextBudget;
import com.calvitra.visi.everywhere.dto.VisiToolResults;
import com.calvitra.visi.everywhere.dto.VisiToolScope;
import com.calvitra.visi.everywhere.dto.VisiToolText;
import com.calvitra.visi.everywhere.exception.VisiToolException;
import com.calvitra.visi.everywhere.service.VisiCitations;
import com.calvitra.visi.everywhere.service.VisiEverywhereTool;
import com.calvitra.visi.everywhere.service.VisiScopeParams;
import com.calvitra.visi.everywhere.service.VisiWriteTool;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ai.chat.model.ToolContext;
import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;
import org.springframework.stereotype.Component;

/**
 * Visi Everywhere tools over the opportunity search tabs: describing a tab's
 * source, searching it, reading one opportunity and tracking one.
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class OpportunitySearchVisiTools implements VisiEverywhereTool {

  /** The argument every tool here needs. */
  static final String SOURCE = "source";
  /** Rows a search returns unless it is asked for fewer. */
  static final int DEFAULT_ROW_LIMIT = 25;
  /** Rows a search returns at most, however large a limit is asked for. */
  static final int MAX_ROW_LIMIT = 50;
  /** The text budget one record returns; each field says whether it was cut. */
  static final int MAX_READ_CHARS = 120_000;
  /** The longest title echoed back in a row. */
  static final int MAX_TITLE_LENGTH = 300;

  /**
   * Joins the source's param and the opportunity id in a citation target, for example the eBuy
   * param, this control character, then the request id. Being a control character rather than
   * printable text, it keeps the two parts apart.
   */
  private static final char TARGET_SEPARATOR = '\u001f';

  /**
   * Turn-memo key for the instant pinned by asOf; every call in the turn that asks for it gets the
   * first value stored.
   */
  private static final String AS_OF_KEY = "opportunitySearch.asOf";
  /**
   * Prefix for per-turn count memo entries; key(query) is appended after the dot, so each distinct
   * combination of source, keywords, includeClosed and withinCurrentResults gets its own entry.
   */
  private static final String COUNT_KEY = "opportunitySearch.count.";

  /**
   * Thrown when the integration status, a count or a search page cannot be read; it tells the
   * model not to fall back to another source or an earlier answer.
   */
  private static final String COULD_NOT_READ =
      "The opportunities on this tab could not be read. Tell the user you cannot see them "
          + "right now, and do not answer from another source or an earlier turn.";

  /**
   * Used when a single record cannot be read, both in read_opportunity and when the read before
   * tracking fails; it keeps a read failure from being turned into a claim that the opportunity
   * does not exist.
   */
  private static final String COULD_NOT_READ_RECORD =
      "I could not resolve this record - it may be unavailable, or the read may have failed. "
          + "Tell the user that, and never that the opportunity does not exist.";

  /**
   * Only the eBuy and UK tender reads map their not-found exceptions to this. Any SAM.gov read
   * failure becomes COULD_NOT_READ_RECORD instead.
   */
  private static final String NOT_FOUND =
      "No opportunity with that id is on this tab. Tell the user you could not find it here, "
          + "and offer to search for it instead.";

  /**
   * Raised when the Find a Tender service throws FindATenderUnavailableException while counting,
   * searching or reading. This differs from INTEGRATION_DISABLED, which comes from the workspace
   * settings check in requireEnabled.
   */
  private static final String SOURCE_UNAVAILABLE =
      "This source is switched off for this installation, so there is nothing to read. Tell the "
          + "user the integration is not available here.";

  /** Reported when the workspace's settings switch the tab's source off. */
  private static final String INTEGRATION_DISABLED =
      "This opportunity source is switched off in the workspace's settings, so the tab shows "
          + "nothing. Tell the user the integration is turned off - not that no opportunities "
          + "matched - and point them at an administrator.";

  /**
   * A format template: its single %s receives the parser's message from
   * KeywordSearchParseException.
   */
  private static final String BAD_EXPRESSION =
      "The search expression was not understood: %s. That is this search's wording, not a "
          + "failure of the source. Rewrite it and try again.";

  /**
   * Attached by ordered when strongest-first was asked for and not one row on the returned page
   * has an alignment score.
   */
  private static final String NO_PROFILE_ORDERING =
      "This workspace has no business profile, so no opportunity carries an alignment score "
          + "and these are ordered by how recent they are. Say that is the ordering rather "
          + "than calling any of them a stronger match.";
  /**
   * Attached by ordered when strongest-first was asked for and at least one row on the page has a
   * score.
   */
  private static final String ALIGNMENT_ORDERING =
      "Ordered by business alignment first, then by how recent the unscored ones are. This is "
          + "this panel's ordering, not the grid's, and the keyword match itself makes no row "
          + "stronger than another.";

  /**
   * openMeans returns one of these three per source for describe_opportunity_source, so the model
   * can explain why a row's status and its pastDue flag can disagree.
   */
  private static final String OPEN_MEANS_SAM_GOV =
      "A notice is open while SAM.gov still marks it active. A notice can be active with a "
          + "response deadline already past, so pastDue is reported separately.";
  private static final String OPEN_MEANS_EBUY =
      "A request is open while its status is not CANCELED and its due date is still ahead. A "
          + "request with no status or no due date does not count as open.";
  private static final String OPEN_MEANS_UK_TENDER =
      "A tender is open while the source's own status is active. Status wins over the deadline, "
          + "so a tender whose deadline has passed is still open while the source keeps calling "
          + "it active, and pastDue is reported separately.";

  /**
   * freshness returns this text only for SAM.gov; eBuy and UK tenders both get FRESHNESS_LIVE.
   */
  private static final String FRESHNESS_SAM_GOV =
      "SAM.gov is not read live here: this tab reads a snapshot that is rebuilt when notices "
          + "are ingested, so a notice that arrived since the last rebuild is missing from it. "
          + "Say the data is as recent as the last refresh rather than current.";
  private static final String FRESHNESS_LIVE =
      "Read live from this installation's own copy of the source, which is updated when the "
          + "source is polled.";

  /**
   * matching returns one of these three per source; the SAM.gov and UK tender wordings are
   * identical but held as separate constants.
   */
  private static final String MATCHING_SAM_GOV =
      "Keywords match the notice's title, description and the other indexed fields, by word "
          + "prefix: 'engineer' matches 'engineering', but not the other way round, and no "
          + "synonym of either.";
  private static final String MATCHING_EBUY =
      "Keywords match the request's title, vehicle, agency, sub-tier and contact name only - "
          + "eBuy holds no description, so nothing here matches on one. Matching is by word "
          + "prefix: 'engineer' matches 'engineering', but not the other way round.";
  private static final String MATCHING_UK_TENDER =
      "Keywords match the tender's title, description and the other indexed fields, by word "
          + "prefix: 'engineer' matches 'engineering', but not the other way round, and no "
          + "synonym of either.";

  /**
   * Shared by describe and search, whose keywords pass through validate before any source is
   * queried.
   */
  private static final String KEYWORDS_PARAM =
      "What to look for, as a search expression: words, \"a quoted phrase\", + for and, | for "
          + "or, - to exclude, and parentheses. Matching is by word prefix and reaches no "
          + "synonyms, so name the wordings worth trying.";
  /**
   * These descriptions say what a left-out value means; the raw Boolean, possibly null, is handed
   * to OpportunitySearchQuery.of, so that default is applied there and not in this class.
   */
  private static final String INCLUDE_CLOSED_PARAM =
      "Pass true to include opportunities that are no longer open. Left out, only open ones are "
          + "searched.";
  private static final String WITHIN_RESULTS_PARAM =
      "Pass true to stay inside what the user's grid currently shows, applying the filters the "
          + "page state reports. Left out, the whole source is searched.";

  /**
   * The five outcome values a TrackOutcome can carry. Only TRACKED sets the flag that recorded
   * passes to the turn's effects, and only TRACKED is recorded with a tracked id.
   */
  static final String TRACKED = "tracked";
  static final String ALREADY_TRACKED = "alreadyTracked";
  static final String TRACKED_BUT_ARCHIVED = "trackedButArchived";
  static final String NOT_ON_THIS_SOURCE = "notOnThisSource";
  static final String FAILED = "failed";

  /**
   * Thrown rather than returned as an outcome, so a blank or missing id records nothing in the
   * turn's effects.
   */
  private static final String TRACK_NEEDS_AN_ID =
      "Name the opportunity to track, using the opportunityId a search returned.";

  /**
   * Thrown by target for FIND_A_TENDER before anything is cited or recorded, so a UK tender call
   * leaves the citations and the turn's effects untouched.
   */
  private static final String UK_TENDER_TRACK_UNAVAILABLE =
      "A UK tender cannot be tracked from this panel yet, for the same reason its full record "
          + "cannot be read here. Tell the user to use Track Opp on the row on their screen, "
          + "and track nothing.";

  /**
   * Detail for TRACKED, the one outcome recorded together with the id the promote call returned.
   */
  private static final String TRACKED_DETAIL =
      "Tracked now. It is in the capture pipeline exactly as Track Opp on the grid leaves it.";

  /**
   * ALREADY_TRACKED and TRACKED_BUT_ARCHIVED are both decided from the read in target, so neither
   * path calls a promote method.
   */
  private static final String ALREADY_TRACKED_DETAIL =
      "Already tracked before this request, so nothing was tracked again and no second tracked "
          + "opportunity exists. Say it is already tracked and cite it.";

  private static final String TRACKED_BUT_ARCHIVED_DETAIL =
      "Already tracked and since archived. Nothing was tracked again and nothing was restored. "
          + "Say it is tracked but archived and cite it.";

  /**
   * Returned with a null citationId, since nothing is cited for an id the source did not find.
   */
  private static final String NOT_ON_THIS_SOURCE_DETAIL =
      "No opportunity with that id is on this tab, so nothing was tracked. This tab tracks only "
          + "its own source's opportunities. Tell the user that, and do not reach for another "
          + "source.";

  /**
   * Used only when the promote call itself threw. A read failure before it throws
   * COULD_NOT_READ_RECORD instead, as unreadableBeforeTracking notes.
   */
  private static final String TRACK_FAILED_DETAIL =
      "This call did not track the opportunity. Tell the user you did not track it, and never "
          + "that you did. Say nothing about whether it is tracked now - this call does not "
          + "know, and it may have been tracked elsewhere since.";

  /**
   * Only the search tool takes this; describe passes false to query, since ordering cannot change
   * a count.
   */
  private static final String STRONGEST_FIRST_PARAM =
      "Pass true to order by business alignment first and recency after it. Left out, the tab's "
          + "own ordering is used. Nothing ranks by how well the keywords matched.";

  /**
   * SAM.gov and UK tenders each count, search and read through one service. eBuy splits searching
   * and reading from tracking, and the integration settings service is consulted by requireEnabled
   * on every tool call.
   */
  private final OpportunitySearchSamGovService opportunitySearchSamGovService;
  private final EbuyOpportunitySearchService ebuyOpportunitySearchService;
  private final EbuyOpportunityTrackingService ebuyOpportunityTrackingService;
  private final OpportunitySearchOcdsService opportunitySearchOcdsService;
  private final IntegrationSettingsService integrationSettingsService;

  /**
   * How many opportunities on this tab match a question, and what the tab's words mean here.
   *
   * <p>Counted over the same criteria {@code search_opportunities} runs with the
   * same arguments, so the number is the number of matches a search would report.
   */
  @VisiScopeParams(SOURCE)
  @Tool(
      name = "describe_opportunity_source",
      description =
          "How many opportunities on this tab match a question, and what this tab's words mean. "
              + "The count is over the same criteria a search with the same arguments would "
              + "run, so it is the number of matches for that question - it is not the size of "
              + "the source and not the number of rows the grid shows. Also returns what counts "
              + "as open here, how fresh the data is and what the keywords are matched against. "
              + "A count of zero means nothing matched, which is not the same as the source "
              + "holding nothing like it.")
  public SourceDescription describeOpportunitySource(
      @ToolParam(required = false, description = KEYWORDS_PARAM) String keywords,
      @ToolParam(required = false, description = INCLUDE_CLOSED_PARAM) Boolean includeClosed,
      @ToolParam(required = false, description = WITHIN_RESULTS_PARAM) Boolean withinCurrentResults,
      ToolContext toolContext) {

    // The tab is read from the tool context's scope rather than from a tool argument, so every
    // tool here acts on the source the scope names; a missing source fails in requiredStringParam.
    var scope = VisiToolScope.from(toolContext);
    var source =
        OpportunitySearchSource.of(scope.requiredStringParam(SOURCE));
    // Checked before the query is built, so a disabled source is refused even when the keywords
    // are also malformed.
    requireEnabled(source);
    // strongestFirst is false here because a count does not depend on ordering; key() leaves it
    // out as well.
    var query = query(scope, source, keywords, includeClosed, withinCurrentResults, false);

    // When the screen already excludes every open row, nothing is counted.
    var matched = query.emptyBecauseScreenExcludesOpen() == null ? count(scope, query) : 0;

    // matched is zero both when nothing matched and when the screen excludes every open row. The
    // notice explaining the second case is attached only by search, not by this description.
    return new SourceDescription(
        source.label(),
        matched,
        query.withinCurrentResults(),
        query.includeClosed(),
        openMeans(source),
        freshness(source),
        matching(source));
  }

  /** Returns at most {@link #MAX_ROW_LIMIT} rows a call, with the total that matched. */
  @VisiScopeParams(SOURCE)
  @Tool(
      name = "search_opportunities",
      description =
          "The opportunities on this tab that match a search, newest first unless another "
              + "ordering is asked for. Only opportunities that are still open are searched "
              + "unless includeClosed is passed. Every row carries its own status and whether "
              + "its deadline has passed, so a closed one is never presented as open. Each row "
              + "carries a citationId - cite a row by writing that number between section signs "
              + "after the claim it supports, which is what gives the reader a way to open that "
              + "opportunity. Never write a web address of your own for one. Returns at most 50 "
              + "rows a call. An empty result means no row matched this search, not that the "
              + "source holds nothing like it - say it that way. Returns the rows plus how many "
              + "matched in total and whether the list was cut short. When more rows remain "
              + "after this page it also returns nextOffset: call again with offset set to it, "
              + "and the same other arguments, to read the next page.")
  public VisiToolResults<OpportunityRow> searchOpportunities(
      @ToolParam(required = false, description = KEYWORDS_PARAM) String keywords,
      @ToolParam(required = false, description = INCLUDE_CLOSED_PARAM) Boolean includeClosed,
      @ToolParam(required = false, description = WITHIN_RESULTS_PARAM) Boolean withinCurrentResults,
      @ToolParam(required = false, description = STRONGEST_FIRST_PARAM) Boolean strongestFirst,
      @ToolParam(required = false, description = "How many rows to return, at most 50.") Integer limit,
      @ToolParam(
              required = false,
              description =
                  "Where this page starts, counting from 0: pass the nextOffset a previous call "
                      + "returned. Omit it for the first page.")
          Integer offset,
      ToolContext toolContext) {

    var scope = VisiToolScope.from(toolContext);
    var source =
        OpportunitySearchSource.of(scope.requiredStringParam(SOURCE));
    requireEnabled(source);
    // Built exactly as describe builds it for the same arguments, apart from strongestFirst, which
    // key() ignores. A search after a describe with the same keywords, includeClosed and
    // withinCurrentResults therefore reuses the memoised count.
    var query = query(scope, source, keywords, includeClosed, withinCurrentResults, strongestFirst);

    // When the screen already excludes every open row, the search does not run and
    // the empty result carries the screen's explanation.
    var excludedByItsOwnScreen = query.emptyBecauseScreenExcludesOpen();
    if (excludedByItsOwnScreen != null) {
      // Returns before count and page run and before recordStateWasRead, so this path makes no
      // source call and records no read.
      return VisiToolResults.<OpportunityRow, OpportunityRow>counted(List.of(), 0, 0, Function.identity()).withNotice(excludedByItsOwnScreen);
    }

    // A null offset starts at 0 and a negative one is raised to 0, so offset -5 reads the first
    // page. The page size comes from rowLimit, given the 25 default and 50 cap.
    var window =
        OpportunitySearchWindow.covering(
            offset == null ? 0 : Math.max(0, offset), VisiToolResults.rowLimit(limit, DEFAULT_ROW_LIMIT, MAX_ROW_LIMIT));
    // The total is taken first because window.page needs it alongside the fetched rows. It is the
    // memoised count, so an earlier describe in the same turn with the same key saves this source
    // call.
    var matched = count(scope, query);
    var rows = page(scope.citations(), query, window, matched);
    // Recorded only after both count and page succeed; any VisiToolException thrown above leaves
    // no read recorded.
    scope.effects().recordStateWasRead();
    return rows;
  }

  /** One opportunity in full, read from this tab's source. */
  @VisiScopeParams(SOURCE)
  @Tool(
      name = "read_opportunity",
      description =
          "One opportunity on this tab in full, by the opportunityId a search returned, "
              + "including its description where the source holds one. Long text is cut to fit "
              + "and each field says whether it was cut; there is no way to read the rest, so "
              + "say so rather than implying more is available. The record carries a citationId, "
              + "which is how the reader opens it here; sourceLink, where there is one, is the "
              + "source's own page for it.")
  public OpportunityRecord readOpportunity(
      @ToolParam(description = "The opportunityId of a row a search returned.") String opportunityId,
      ToolContext toolContext) {

    var scope = VisiToolScope.from(toolContext);
    var source =
        OpportunitySearchSource.of(scope.requiredStringParam(SOURCE));
    requireEnabled(source);
    // Trimmed before use, so surrounding spaces in a copied id do not break the lookup, and an
    // all-space id is rejected as missing.
    var id = StringUtils.trimToNull(opportunityId);
    if (id == null) {
      throw new VisiToolException("Name the opportunity to read, using the opportunityId a search returned.");
    }

    // Pinned before the switch, so pastDue in this record is judged against the same instant as
    // any rows searched earlier in the turn.
    var asOf = asOf(scope);
    // Like every switch on the source here, this switch expression has no default, so adding a
    // constant to OpportunitySearchSource fails compilation until each switch handles it.
    var record =
        switch (source) {
          case SAM_GOV -> samGovRecord(scope.citations(), id, asOf);
          case EBUY -> ebuyRecord(scope.citations(), id, asOf);
          case FIND_A_TENDER -> ukTenderRecord(scope.citations(), id, asOf);
        };
    // Reached only when a record was built; every failure in the three readers throws first.
    scope.effects().recordStateWasRead();
    return record;
  }

  /**
   * Tracks one opportunity from this tab, or reports why it was not tracked.
   *
   * <p>The opportunity is read first: an opportunity already tracked, or tracked
   * and archived, is reported as such without tracking it again. UK tenders
   * cannot be tracked here yet.
   */
  @VisiScopeParams(SOURCE)
  @VisiWriteTool
  @Tool(
      name = "track_opportunity",
      description =
          "Tracks one opportunity from this tab, leaving it exactly as the grid's Track Opp "
              + "leaves it. Takes one opportunityId a search returned; call it once per "
              + "opportunity. Track a single, clearly identified opportunity straight away. "
              + "When the request could mean more than one of the opportunities in this "
              + "conversation, or asks for several at once, ask the user first and call this "
              + "for nothing until they have answered. The result says what happened: tracked, "
              + "alreadyTracked, trackedButArchived, notOnThisSource or failed. Only tracked "
              + "means it was tracked by this call, and failed means this call did not track it "
              + "- never report either one as the other, and never say an opportunity is "
              + "tracked unless this tool said so. Where the opportunity is known the result "
              + "carries a citationId: cite it between section signs so the reader can open it, "
              + "and never write a web address of your own for it. Not available on the UK "
              + "tender tab yet.")
  public TrackOutcome trackOpportunity(
      @ToolParam(description = "The opportunityId of a row a search returned.") String opportunityId,
      ToolContext toolContext) {

    var scope = VisiToolScope.from(toolContext);
    var source =
        OpportunitySearchSource.of(scope.requiredStringParam(SOURCE));
    // Checked before the id is looked at, so a disabled source is refused even for a blank id.
    requireEnabled(source);
    var id = StringUtils.trimToNull(opportunityId);
    if (id == null) {
      throw new VisiToolException(TRACK_NEEDS_AN_ID);
    }

    // Reads the opportunity before doing anything else. A null means the source reported it
    // absent; any other read failure has already thrown, with nothing cited or recorded.
    var target = target(source, id);
    if (target == null) {
      // Not on this source: nothing to cite and nothing to track.
      return recorded(
          scope,
          new TrackOutcome(null, id, NOT_ON_THIS_SOURCE, NOT_ON_THIS_SOURCE_DETAIL));
    }

    // Cited before the outcome is known, so every outcome from here on carries it.
    var citationId = cite(scope.citations(), source, id, target.title());

    // Archived is checked before tracked, so a record with both flags set reports
    // trackedButArchived, not alreadyTracked.
    if (target.archived()) {
      return recorded(
          scope,
          new TrackOutcome(citationId, id, TRACKED_BUT_ARCHIVED, TRACKED_BUT_ARCHIVED_DETAIL));
    }
    if (target.tracked()) {
      return recorded(
          scope,
          new TrackOutcome(citationId, id, ALREADY_TRACKED, ALREADY_TRACKED_DETAIL));
    }
    // Only an opportunity the read showed as neither tracked nor archived reaches a promote call.
    return track(scope, source, id, citationId);
  }

  /** Records the outcome in the turn's effects and returns it. */
  private static TrackOutcome recorded(VisiToolScope scope, TrackOutcome outcome) {
    // Every outcome that goes through this overload carries no tracked id.
    return recorded(scope, outcome, null);
  }

  /**
   * trackedId is non-null only on track's success path.
   */
  private static TrackOutcome recorded(
      VisiToolScope scope, TrackOutcome outcome, Integer trackedId) {
    // The third argument is true only for the TRACKED outcome, and every other outcome arrives
    // with a null trackedId.
    scope.effects().record(
        outcome.opportunityId(), outcome.outcome(), TRACKED.equals(outcome.outcome()), trackedId);
    return outcome;
  }

  /** Reads the opportunity to track; {@code null} when it is not on this source. */
  private TrackTarget target(OpportunitySearchSource source, String id) {
    // FIND_A_TENDER throws instead of returning null, so a UK tender is refused outright rather
    // than reported as notOnThisSource.
    return switch (source) {
      case SAM_GOV -> samGovTarget(id);
      case EBUY -> ebuyTarget(id);
      case FIND_A_TENDER -> throw new VisiToolException(UK_TENDER_TRACK_UNAVAILABLE);
    };
  }

  /**
   * Reads the full SAM.gov details, but uses only the title, tracked flag and archived flag.
   */
  private TrackTarget samGovTarget(String solNumber) {
    OpportunitySearchSamGovDTO record;
    try {
      record = opportunitySearchSamGovService.getOpportunitySearchDetails(solNumber);
    } catch (OpportunityException e) {
      // Taken as the notice not being on this source.
      return null;
    } catch (Exception e) {
      // Any failure other than OpportunityException throws before anything is cited, so no outcome
      // is recorded for it.
      throw unreadableBeforeTracking(OpportunitySearchSource.SAM_GOV, solNumber, e);
    }
    // tracked and archived are Boolean here; Boolean.TRUE.equals turns null into false, so a
    // missing flag lets tracking go ahead.
    return new TrackTarget(
        record.getTitle(),
        Boolean.TRUE.equals(record.getTracked()),
        Boolean.TRUE.equals(record.getArchived()));
  }

  private TrackTarget ebuyTarget(String requestId) {
    OpportunityDetailsEbuyDTO record;
    try {
      record = ebuyOpportunitySearchService.getEbuyOpportunitySearchDetails(requestId);
    } catch (OpportunityNotFoundException e) {
      // eBuy treats only OpportunityNotFoundException as absence, which is narrower than the
      // OpportunityException the SAM.gov read catches.
      return null;
    } catch (Exception e) {
      throw unreadableBeforeTracking(OpportunitySearchSource.EBUY, requestId, e);
    }
    return new TrackTarget(record.getRequestTitle(), record.isTracked(), record.isArchived());
  }

  /**
   * A read that failed before tracking is not reported with {@link #TRACK_FAILED_DETAIL}:
   * no track was attempted.
   */
  private VisiToolException unreadableBeforeTracking(
      OpportunitySearchSource source, String id, Exception e) {
    // The exception is passed after the placeholder arguments, so SLF4J logs its stack trace as
    // well as its message.
    log.warn(
        "Visi Everywhere could not read {} opportunity {} before tracking it: {}",
        source, id, e.getMessage(), e);
    // Returned rather than thrown, so callers write throw unreadableBeforeTracking(...) and the
    // branch visibly ends there.
    return new VisiToolException(COULD_NOT_READ_RECORD);
  }

  private TrackOutcome track(
      VisiToolScope scope, OpportunitySearchSource source, String id, int citationId) {
    int promotedId;
    try {
      promotedId =
          switch (source) {
            // The int each promote method returns is kept and later recorded as the trackedId of a
            // TRACKED outcome.
            case SAM_GOV ->
                opportunitySearchSamGovService.promoteOpportunitySearchToOpportunity(id, Optional.of(true));
            case EBUY -> ebuyOpportunityTrackingService.promoteEbuyOpportunityToOpportunity(id);
            case FIND_A_TENDER -> throw new VisiToolException(UK_TENDER_TRACK_UNAVAILABLE);
          };
    } catch (VisiToolException e) {
      // A VisiToolException, such as the UK tender refusal, is rethrown ahead of the general catch
      // so that it is not reported as a failed outcome.
      throw e;
    } catch (Exception e) {
      log.warn("Visi Everywhere could not track {} opportunity {}: {}", source, id, e.getMessage(), e);
      // Any other promote failure is logged and returned as FAILED with the citation already
      // taken, so the model can still cite the opportunity it did not track.
      return recorded(scope, new TrackOutcome(citationId, id, FAILED, TRACK_FAILED_DETAIL));
    }
    var trackedId = promotedId;
    return recorded(
        scope,
        new TrackOutcome(citationId, id, TRACKED, TRACKED_DETAIL),
        trackedId);
  }

  private OpportunitySearchQuery query(
      VisiToolScope scope,
      OpportunitySearchSource source,
      String keywords,
      Boolean includeClosed,
      Boolean withinCurrentResults,
      Boolean strongestFirst) {
    // Validation runs before OpportunitySearchQuery.of, so a malformed expression never reaches
    // the screen, a count or a page.
    validate(keywords);
    // The page state's screen and the turn's pinned instant are folded into the query here, so
    // count and page both see the same ones.
    return OpportunitySearchQuery.of(
        source,
        keywords,
        includeClosed,
        withinCurrentResults,
        strongestFirst,
        OpportunitySearchScreen.of(scope.pageState()),
        asOf(scope));
  }

  /**
   * Rejects a malformed expression before the source is searched, reporting it as
   * the search's wording rather than as a failure of the source.
   */
  private static void validate(String keywords) {
    try {
      // Only KeywordSearchParseException is turned into BAD_EXPRESSION; any other exception from
      // validate propagates unchanged.
      KeywordSearch.validate(keywords);
    } catch (KeywordSearchParseException e) {
      throw new VisiToolException(String.format(BAD_EXPRESSION, e.getMessage()));
    }
  }

  /** Pinned once per turn, so every read in the turn judges deadlines against the same instant. */
  private OffsetDateTime asOf(VisiToolScope scope) {
    // once keeps the first value stored under AS_OF_KEY. A turn that describes, searches and reads
    // therefore compares every deadline with one instant, and a deadline one second after it stays
    // not past for the whole turn.
    return scope
        .turnMemo()
        .once(AS_OF_KEY, () -> OffsetDateTime.now(ZoneOffset.UTC));
  }

  /** Read on every call rather than memoised, so a disabled source is refused before it is searched. */
  private void requireEnabled(OpportunitySearchSource source) {
    IntegrationStatusResponse status;
    try {
      // A failure to read the status is reported with COULD_NOT_READ, the same message a failed
      // search gives, rather than as the integration being off.
      status = integrationSettingsService.getIntegrationStatus();
    } catch (Exception e) {
      log.warn("Visi Everywhere could not read the integration status: {}", e.getMessage(), e);
      throw new VisiToolException(COULD_NOT_READ);
    }
    // Picks this source's entry from the status; a missing entry and an enabled flag that is null
    // or false are treated alike as switched off.
    EnabledIntegration integration =
        switch (source) {
          case SAM_GOV -> status.getSamGov();
          case EBUY -> status.getEbuy();
          case FIND_A_TENDER -> status.getFindATender();
        };
    if (integration == null || !Boolean.TRUE.equals(integration.getEnabled())) {
      throw new VisiToolException(INTEGRATION_DISABLED);
    }
  }

  /**
   * Memoised per turn by the query's key, so describing and searching the same
   * query count it once.
   */
  private int count(VisiToolScope scope, OpportunitySearchQuery query) {
    // The count request is built with a fixed one-row window from 0, so it never varies with the
    // caller's offset or limit, in line with a memo key that leaves the window out.
    var window = OpportunitySearchWindow.covering(0, 1);
    return scope
        .turnMemo()
        .once(
            COUNT_KEY + key(query),
            () -> {
              try {
                var matched =
                    switch (query.source()) {
                      case SAM_GOV ->
                          opportunitySearchSamGovService.countAllOpportunitySearch(
                              OpportunitySearchRequests.samGov(query, window));
                      case EBUY ->
                          ebuyOpportunitySearchService.countAllEbuyOpportunitySearch(
                              OpportunitySearchRequests.ebuy(query, window));
                      case FIND_A_TENDER ->
                          opportunitySearchOcdsService.countAllOpportunitySearch(
                              OpportunitySearchRequests.findATender(query, window));
                    };
                // A null count from a service becomes 0, so describe and search report zero
                // matches rather than failing.
                return matched == null ? 0 : matched;
              } catch (FindATenderUnavailableException e) {
                // Caught before the general Exception, so an unavailable Find a Tender service is
                // reported as switched off for the installation rather than as a failed read.
                throw new VisiToolException(SOURCE_UNAVAILABLE);
              } catch (Exception e) {
                log.warn(
                    "Visi Everywhere could not count {} opportunities: {}",
                    query.source(), e.getMessage(), e);
                // Every other failure is logged with its stack trace and surfaced as
                // COULD_NOT_READ, so no service error text reaches the model.
                throw new VisiToolException(COULD_NOT_READ);
              }
            });
  }

  /** One page of rows from the tab's source, ordered as the query asks. */
  private VisiToolResults<OpportunityRow> page(
      VisiCitationRegistry citations,
      OpportunitySearchQuery query,
      OpportunitySearchWindow window,
      int matched) {
    // Fetches rows with the caller's window. Each source row is mapped to an OpportunityRow, and
    // the mapping also registers it as a citation, so a page cites exactly the rows it returns.
    try {
      var results =
          switch (query.source()) {
            case SAM_GOV ->
                ordered(
                    query,
                    window.page(
                        opportunitySearchSamGovService.getAllOpportunitySearch(
                            OpportunitySearchRequests.samGov(query, window)),
                        matched,
                        row -> samGovRow(citations, row, query.asOf())));
            case EBUY ->
                ordered(
                    query,
                    window.page(
                        ebuyOpportunitySearchService.getAllEbuyOpportunitySearch(
                            OpportunitySearchRequests.ebuy(query, window)),
                        matched,
                        row -> ebuyRow(citations, row, query.asOf())));
            case FIND_A_TENDER ->
                ordered(
                    query,
                    window.page(
                        opportunitySearchOcdsService.getAllOpportunitySearch(
                            OpportunitySearchRequests.findATender(query, window)),
                        matched,
                        row -> ukTenderRow(citations, row, query.asOf())));
          };
      return results;
    } catch (VisiToolException e) {
      // Rethrown first so a VisiToolException raised inside is neither logged again nor replaced
      // by COULD_NOT_READ.
      throw e;
    } catch (FindATenderUnavailableException e) {
      // Same mapping as in count, so counting and paging report Find a Tender unavailability the
      // same way.
      throw new VisiToolException(SOURCE_UNAVAILABLE);
    } catch (Exception e) {
      log.warn(
          "Visi Everywhere could not search {} opportunities: {}",
          query.source(), e.getMessage(), e);
      throw new VisiToolException(COULD_NOT_READ);
    }
  }

  /**
   * When strongest-first was asked for, adds a notice saying what the ordering is,
   * so the rows are not read as the grid's order or as keyword strength.
   */
  private static VisiToolResults<OpportunityRow> ordered(
      OpportunitySearchQuery query, VisiToolResults<OpportunityRow> results) {
    // No notice is attached when strongest-first was not asked for or the page is empty. For
    // example, strongestFirst with three unscored rows gets NO_PROFILE_ORDERING, while the same
    // page with one scored row gets ALIGNMENT_ORDERING.
    if (!query.strongestFirst() || results.rows().isEmpty()) {
      return results;
    }
    var scored =
        results.rows().stream().anyMatch(row -> row.alignmentScore() != null);
    return results.withNotice(scored ? ALIGNMENT_ORDERING : NO_PROFILE_ORDERING);
  }

  /** The memo key for a count: equal queries share one count within a turn. */
  private static String key(OpportunitySearchQuery query) {
    // Fields are joined with '|', and a null keywords value appears as the text null through
    // string concatenation. strongestFirst, the screen and the instant are not part of the key.
    return query.source().param()
        + "|"
        + query.keywords()
        + "|"
        + query.includeClosed()
        + "|"
        + query.withinCurrentResults();
  }

  private static OpportunityRow samGovRow(
      VisiCitationRegistry citations, OpportunitySearch row, OffsetDateTime asOf) {
    // Titles are cut to MAX_TITLE_LENGTH before citing, so the citation carries the same shortened
    // title as the row, and titleTruncated records whether it was cut.
    var title = VisiToolText.abbreviate(row.getTitle(), MAX_TITLE_LENGTH);
    // SAM.gov rows pass their raw date strings, trimmed, and take status from isActive alone. An
    // active notice whose response deadline has passed shows active with pastDue true.
    return new OpportunityRow(
        cite(citations, OpportunitySearchSource.SAM_GOV, row.getExternalId(), title.text()),
        row.getExternalId(),
        title.text(),
        title.truncated(),
        StringUtils.trimToNull(row.getDepartmentAgency()),
        StringUtils.trimToNull(row.getNoticeType()),
        StringUtils.trimToNull(row.getPostedDate()),
        StringUtils.trimToNull(row.getResponseDeadline()),
        row.isActive() ? "active" : "inactive",
        OpportunityDates.isPast(row.getResponseDeadline(), asOf),
        totalScore(row.getScore()),
        row.isTracked(),
        row.isArchived());
  }

  private static OpportunityRow ebuyRow(
      VisiCitationRegistry citations, EbuyOpportunitySearch row, OffsetDateTime asOf) {
    var title = VisiToolText.abbreviate(row.getRequestTitle(), MAX_TITLE_LENGTH);
    // eBuy rows render their dates through OpportunityDates.render, put the contract vehicle in
    // the noticeType slot, and fall back to status unknown when the status is blank.
    return new OpportunityRow(
        cite(citations, OpportunitySearchSource.EBUY, row.getRequestId(), title.text()),
        row.getRequestId(),
        title.text(),
        title.truncated(),
        StringUtils.trimToNull(row.getDepartmentAgency()),
        StringUtils.trimToNull(row.getContractVehicle()),
        OpportunityDates.render(row.getPostedDate()),
        OpportunityDates.render(row.getDueDate()),
        StringUtils.defaultIfBlank(row.getStatus(), "unknown"),
        OpportunityDates.isPast(row.getDueDate(), asOf),
        totalScore(row.getScore()),
        row.isTracked(),
        row.isArchived());
  }

  private static OpportunityRow ukTenderRow(
      VisiCitationRegistry citations, OpportunitySearchOcdsCompact row, OffsetDateTime asOf) {
    var title = VisiToolText.abbreviate(row.getTitle(), MAX_TITLE_LENGTH);
    // UK tender rows carry no archived flag; a non-null archivedAt timestamp is taken as archived.
    return new OpportunityRow(
        cite(citations, OpportunitySearchSource.FIND_A_TENDER, row.getOcid(), title.text()),
        row.getOcid(),
        title.text(),
        title.truncated(),
        StringUtils.trimToNull(row.getBuyerName()),
        StringUtils.trimToNull(row.getNoticeType()),
        StringUtils.trimToNull(row.getPublishedDate()),
        StringUtils.trimToNull(row.getSubmissionDeadline()),
        StringUtils.defaultIfBlank(row.getStatus(), "unknown"),
        OpportunityDates.isPast(row.getSubmissionDeadline(), asOf),
        totalScore(row.getScore()),
        row.isTracked(),
        row.getArchivedAt() != null);
  }

  /** The target is prefixed with the source, so ids from different tabs cannot collide. */
  private static int cite(
      VisiCitationRegistry citations,
      OpportunitySearchSource source,
      String opportunityId,
      String title) {
    // The trimmed id is used for both the target and the anchor, so ' ABC ' and 'ABC' from the
    // same source produce the same target string.
    var id = StringUtils.trimToEmpty(opportunityId);
    // The lambda builds the citation from the targetId VisiCitations hands it, with the trimmed
    // title, null in the third slot and the source-and-id anchor.
    return VisiCitations.cite(
        citations,
        source.param() + TARGET_SEPARATOR + id,
        targetId ->
            new VisiCitation(targetId, StringUtils.trimToEmpty(title), null, anchor(source, id)));
  }

  private static Map<String, String> anchor(OpportunitySearchSource source, String opportunityId) {
    // LinkedHashMap keeps source ahead of opportunityId whenever the anchor is iterated or
    // serialised.
    var anchor = new LinkedHashMap<String, String>();
    anchor.put(SOURCE, source.param());
    anchor.put("opportunityId", opportunityId);
    return anchor;
  }

  private OpportunityRecord samGovRecord(
      VisiCitationRegistry citations, String solNumber, OffsetDateTime asOf) {
    OpportunitySearchSamGovDTO record;
    try {
      // Any exception, including a missing notice, lands in the single catch below, unlike the
      // eBuy and UK tender readers, which separate not-found first.
      record = opportunitySearchSamGovService.getOpportunitySearchDetails(solNumber);
    } catch (Exception e) {
      log.warn("Visi Everywhere could not read SAM.gov notice {}: {}", solNumber, e.getMessage(), e);
      throw new VisiToolException(COULD_NOT_READ_RECORD);
    }

    // Rendered once and reused: it is charged against the text budget, reported as closes and
    // passed to isPast, so all three use the same string.
    var deadline = OpportunityDates.render(record.getResponseDeadline());
    // The header fields listed are set against MAX_READ_CHARS, and what is left goes to the
    // description. text holds one entry per text argument, here just one.
    var text =
        VisiTextBudget.fit(
            VisiTextBudget.remainingAfter(
                MAX_READ_CHARS,
                record.getTitle(),
                record.getSolNumber(),
                record.getDepartmentAgency(),
                record.getSubTier(),
                record.getType(),
                record.getSetAside(),
                record.getNaicsCode(),
                deadline,
                record.getLink()),
            record.getDescription());

    // Arguments are positional. SAM.gov fills naics and set-aside but not cpvCode, and the four
    // eBuy section pairs at the end are null and false, which the JSON inclusion rules leave out.
    return new OpportunityRecord(
        cite(citations, OpportunitySearchSource.SAM_GOV, record.getSolNumber(), record.getTitle()),
        record.getSolNumber(),
        StringUtils.trimToEmpty(record.getTitle()),
        StringUtils.trimToNull(record.getDepartmentAgency()),
        StringUtils.trimToNull(record.getSubTier()),
        StringUtils.trimToNull(record.getType()),
        StringUtils.trimToNull(record.getSetAside()),
        StringUtils.trimToNull(record.getNaicsCode()),
        null,
        OpportunityDates.render(record.getPostedDate()),
        deadline,
        Boolean.TRUE.equals(record.getActive()) ? "active" : "inactive",
        OpportunityDates.isPast(deadline, asOf),
        Boolean.TRUE.equals(record.getTracked()),
        Boolean.TRUE.equals(record.getArchived()),
        totalScore(record.getScore()),
        StringUtils.trimToNull(record.getLink()),
        text.get(0).text(),
        text.get(0).truncated(),
        null, false, null, false, null, false, null, false);
  }

  /** eBuy holds no single description; its four text sections share the remaining budget. */
  private OpportunityRecord ebuyRecord(
      VisiCitationRegistry citations, String requestId, OffsetDateTime asOf) {
    OpportunityDetailsEbuyDTO record;
    try {
      record = ebuyOpportunitySearchService.getEbuyOpportunitySearchDetails(requestId);
    } catch (OpportunityNotFoundException e) {
      // A missing eBuy request is reported as not on this tab; other read failures are reported as
      // unresolved.
      throw new VisiToolException(NOT_FOUND);
    } catch (Exception e) {
      log.warn("Visi Everywhere could not read eBuy request {}: {}", requestId, e.getMessage(), e);
      throw new VisiToolException(COULD_NOT_READ_RECORD);
    }

    var posted = OpportunityDates.render(record.getPostedDate());
    var closes = OpportunityDates.render(record.getDueDate());
    // The four sections are fitted in one call, so they share what the header leaves. text.get(0)
    // to get(3) follow the argument order (follow-on requirement, previous RFI, contract vehicle,
    // competition type), so reordering the arguments would swap the sections in the record.
    var text =
        VisiTextBudget.fit(
            VisiTextBudget.remainingAfter(
                MAX_READ_CHARS,
                record.getRequestTitle(),
                record.getRequestId(),
                record.getDepartmentAgency(),
                record.getSubTier(),
                record.getStatus(),
                record.getNaicsCode(),
                posted,
                closes),
            record.getFollowOnRequirement(),
            record.getPreviousRfiInfo(),
            record.getContractVehicle(),
            record.getCompetitionType());

    // Here the contract vehicle appears only among the text sections, not as noticeType as on
    // rows. The record carries no description, no source link, no set-aside and no cpvCode.
    return new OpportunityRecord(
        cite(citations, OpportunitySearchSource.EBUY, record.getRequestId(), record.getRequestTitle()),
        record.getRequestId(),
        StringUtils.trimToEmpty(record.getRequestTitle()),
        StringUtils.trimToNull(record.getDepartmentAgency()),
        StringUtils.trimToNull(record.getSubTier()),
        null,
        null,
        StringUtils.trimToNull(record.getNaicsCode()),
        null,
        posted,
        closes,
        StringUtils.defaultIfBlank(record.getStatus(), "unknown"),
        OpportunityDates.isPast(record.getDueDate(), asOf),
        record.isTracked(),
        record.isArchived(),
        totalScore(record.getScore()),
        null,
        null, false,
        text.get(0).text(),
        text.get(0).truncated(),
        text.get(1).text(),
        text.get(1).truncated(),
        text.get(2).text(),
        text.get(2).truncated(),
        text.get(3).text(),
        text.get(3).truncated());
  }

  private OpportunityRecord ukTenderRecord(
      VisiCitationRegistry citations, String ocid, OffsetDateTime asOf) {
    OpportunitySearchOcdsDetail record;
    try {
      // OcdsDataSource.FIND_A_TENDER is passed to tell the OCDS service which source the ocid is
      // read from.
      record =
          opportunitySearchOcdsService.getOpportunitySearchDetails(
              OcdsDataSource.FIND_A_TENDER, ocid);
    } catch (FindATenderUnavailableException e) {
      // Caught ahead of OpportunityException, and mapped to the same SOURCE_UNAVAILABLE message
      // that count and page use.
      throw new VisiToolException(SOURCE_UNAVAILABLE);
    } catch (OpportunityException e) {
      throw new VisiToolException(NOT_FOUND);
    } catch (Exception e) {
      log.warn("Visi Everywhere could not read UK tender {}: {}", ocid, e.getMessage(), e);
      throw new VisiToolException(COULD_NOT_READ_RECORD);
    }

    var posted = OpportunityDates.render(record.getPublishedDate());
    var closes = OpportunityDates.render(record.getSubmissionDeadline());
    // The notice type's description is preferred, with the raw type as fallback when it is blank.
    // If both are blank, firstNonBlank gives null, and the record then leaves the field out.
    var noticeType =
        StringUtils.firstNonBlank(record.getNoticeTypeDescription(), record.getNoticeType());
    var text =
        VisiTextBudget.fit(
            VisiTextBudget.remainingAfter(
                MAX_READ_CHARS,
                record.getTitle(),
                record.getOcid(),
                record.getBuyerName(),
                noticeType,
                record.getCpvCode(),
                record.getStatus(),
                posted,
                closes),
            record.getDescription());

    // UK tenders fill cpvCode but no sub-tier, set-aside, naics or source link. pastDue uses the
    // raw submission deadline, while closes shows the rendered one.
    return new OpportunityRecord(
        cite(citations, OpportunitySearchSource.FIND_A_TENDER, record.getOcid(), record.getTitle()),
        record.getOcid(),
        StringUtils.trimToEmpty(record.getTitle()),
        StringUtils.trimToNull(record.getBuyerName()),
        null,
        StringUtils.trimToNull(noticeType),
        null,
        null,
        StringUtils.trimToNull(record.getCpvCode()),
        posted,
        closes,
        StringUtils.defaultIfBlank(record.getStatus(), "unknown"),
        OpportunityDates.isPast(record.getSubmissionDeadline(), asOf),
        record.isTracked(),
        record.isArchived(),
        totalScore(record.getScore()),
        null,
        text.get(0).text(),
        text.get(0).truncated(),
        null, false, null, false, null, false, null, false);
  }

  /** A missing score is {@code null}, which rows and records leave out. */
  private static Integer totalScore(BaseBusinessAlignmentScore score) {
    return score == null ? null : score.getTotalScore();
  }

  /**
   * openMeans, freshness and matching return fixed explanatory texts per source for
   * describe_opportunity_source; none of them reads any opportunity data.
   */
  private static String openMeans(OpportunitySearchSource source) {
    return switch (source) {
      case SAM_GOV -> OPEN_MEANS_SAM_GOV;
      case EBUY -> OPEN_MEANS_EBUY;
      case FIND_A_TENDER -> OPEN_MEANS_UK_TENDER;
    };
  }

  private static String freshness(OpportunitySearchSource source) {
    return source == OpportunitySearchSource.SAM_GOV ? FRESHNESS_SAM_GOV : FRESHNESS_LIVE;
  }

  private static String matching(OpportunitySearchSource source) {
    return switch (source) {
      case SAM_GOV -> MATCHING_SAM_GOV;
      case EBUY -> MATCHING_EBUY;
      case FIND_A_TENDER -> MATCHING_UK_TENDER;
    };
  }

  /**
   * @param matched how many opportunities match these criteria.
   * @param countsTheGridsFilters whether the grid's own filters were applied on top
   *     of these criteria.
   * @param includesClosed whether opportunities that are no longer open were searched.
   */
  public record SourceDescription(
      String source,
      int matched,
      boolean countsTheGridsFilters,
      boolean includesClosed,
      String openMeans,
      String freshness,
      String matching) {}

  /**
   * One search row. {@code status} and {@code pastDue} are both reported because
   * an opportunity can still be open with its deadline already past.
   */
  public record OpportunityRow(
      int citationId,
      String opportunityId,
      String title,
      @JsonInclude(JsonInclude.Include.NON_DEFAULT) boolean titleTruncated,
      @JsonInclude(JsonInclude.Include.NON_NULL) String buyer,
      @JsonInclude(JsonInclude.Include.NON_NULL) String noticeType,
      @JsonInclude(JsonInclude.Include.NON_NULL) String posted,
      @JsonInclude(JsonInclude.Include.NON_NULL) String closes,
      String status,
      boolean pastDue,
      @JsonInclude(JsonInclude.Include.NON_NULL) Integer alignmentScore,
      boolean tracked,
      @JsonInclude(JsonInclude.Include.NON_DEFAULT) boolean archived) {}

  /**
   * One opportunity in full. Each text field carries a flag saying whether it was
   * cut to fit the read budget.
   */
  public record OpportunityRecord(
      int citationId,
      String opportunityId,
      String title,
      @JsonInclude(JsonInclude.Include.NON_NULL) String buyer,
      @JsonInclude(JsonInclude.Include.NON_NULL) String subTier,
      @JsonInclude(JsonInclude.Include.NON_NULL) String noticeType,
      @JsonInclude(JsonInclude.Include.NON_NULL) String setAside,
      @JsonInclude(JsonInclude.Include.NON_NULL) String naics,
      @JsonInclude(JsonInclude.Include.NON_NULL) String cpvCode,
      @JsonInclude(JsonInclude.Include.NON_NULL) String posted,
      @JsonInclude(JsonInclude.Include.NON_NULL) String closes,
      String status,
      boolean pastDue,
      boolean tracked,
      @JsonInclude(JsonInclude.Include.NON_DEFAULT) boolean archived,
      @JsonInclude(JsonInclude.Include.NON_NULL) Integer alignmentScore,
      /** The source's own page for this opportunity. */
      @JsonInclude(JsonInclude.Include.NON_NULL) String sourceLink,
      @JsonInclude(JsonInclude.Include.NON_NULL) String description,
      @JsonInclude(JsonInclude.Include.NON_DEFAULT) boolean descriptionTruncated,
      /** eBuy's own text sections, each under its own name. */
      @JsonInclude(JsonInclude.Include.NON_NULL) String followOnRequirement,
      @JsonInclude(JsonInclude.Include.NON_DEFAULT) boolean followOnRequirementTruncated,
      @JsonInclude(JsonInclude.Include.NON_NULL) String previousRfiInformation,
      @JsonInclude(JsonInclude.Include.NON_DEFAULT) boolean previousRfiInformationTruncated,
      @JsonInclude(JsonInclude.Include.NON_NULL) String contractVehicle,
      @JsonInclude(JsonInclude.Include.NON_DEFAULT) boolean contractVehicleTruncated,
      @JsonInclude(JsonInclude.Include.NON_NULL) String competitionType,
      @JsonInclude(JsonInclude.Include.NON_DEFAULT) boolean competitionTypeTruncated) {}

  /** {@code citationId} is {@code null}, and left out, when the opportunity was not found. */
  public record TrackOutcome(
      @JsonInclude(JsonInclude.Include.NON_NULL) Integer citationId,
      String opportunityId,
      String outcome,
      String detail) {}

  /** What tracking needs to know: the title to cite, and whether it is tracked or archived already. */
  private record TrackTarget(String title, boolean tracked, boolean archived) {}
}
