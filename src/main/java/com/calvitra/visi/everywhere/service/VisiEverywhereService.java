/*
 * Guards and answers Visi chat and summary requests about a catalogued page, and manages the
 * caller's stored conversations for those pages. Chat and summary requests share one path:
 * validate, resolve the page definition, check AI enablement and the caller's allowance, normalise
 * the page state, then build a turn request on the request thread and hand it to the stream
 * opener, which later runs the async service with the open session. Conversation reads and edits
 * resolve the caller's workspace user id per call and scope every conversation-service call to it.
 * Listings are post-processed through the orphan filter, page titles, record labels and
 * breadcrumbs.
 */
package com.calvitra.visi.everywhere.service;

import com.calvitra.activitylog.util.ActivityRequestSource;
import com.calvitra.common.ContextManagerService;
import com.calvitra.entity.Context;
import com.calvitra.llmusage.LlmCallInitiator;
import com.calvitra.proposaloutline.exception.GenAiDisabledException;
import com.calvitra.sse.security.SsePrincipal;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.visi.conversation.dto.VisiConversationDetail;
import com.calvitra.visi.conversation.dto.VisiConversationExchange;
import com.calvitra.visi.conversation.dto.VisiConversationSummary;
import com.calvitra.visi.conversation.dto.VisiConversationSurface;
import com.calvitra.visi.conversation.dto.VisiConversationTarget;
import com.calvitra.visi.conversation.exception.VisiConversationNotFoundException;
import com.calvitra.visi.conversation.exception.VisiConversationNotOnThisPageException;
import com.calvitra.visi.conversation.service.VisiConversationService;
import com.calvitra.visi.everywhere.dto.VisiConversationKey;
import com.calvitra.visi.everywhere.dto.VisiEnabledPage;
import com.calvitra.visi.everywhere.dto.VisiEverywhereChatRequest;
import com.calvitra.visi.everywhere.dto.VisiEverywhereClearHistoryRequest;
import com.calvitra.visi.everywhere.dto.VisiEverywhereHistory;
import com.calvitra.visi.everywhere.dto.VisiEverywhereHistoryTurn;
import com.calvitra.visi.everywhere.dto.VisiEverywhereSummaryCard;
import com.calvitra.visi.everywhere.dto.VisiEverywhereSummaryRequest;
import com.calvitra.visi.everywhere.dto.VisiPageContext;
import com.calvitra.visi.everywhere.dto.VisiPageDefinition;
import com.calvitra.visi.everywhere.dto.VisiToolScope;
import com.calvitra.visi.everywhere.exception.UnknownVisiPageException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Visi Everywhere: the pages Visi can be asked about, the guards a chat turn passes through before
 * its SSE stream opens, and the caller's stored conversations.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class VisiEverywhereService {

    /**
     * Appended to "workspaceId|username" in conversationKey; for workspace 7 and user "ann" the
     * prefix is "7|ann-visi-everywhere".
     */
    static final String FEATURE_ID = "-visi-everywhere";

    /**
     * Separates the conversation memory key from the state digest in summary cache keys, keeping
     * them apart from conversation memory keys.
     */
    static final String SUMMARY_SUFFIX = "-summary";

    /**
     * The caller's identity and workspace are read from this on each call rather than held in
     * fields, so the service keeps no per-request state.
     */
    private final ContextManagerService contextManagerService;
    private final VisiEverywhereStreams streams;
    private final VisiEverywhereRateLimiter rateLimiter;
    private final VisiEverywhereProviderResolver providerResolver;
    private final VisiPageCatalog pageCatalog;
    private final VisiEverywhereAsyncService asyncService;
    private final VisiConversationService conversationService;
    private final VisiEverywherePromptBuilder promptBuilder;
    private final VisiRecordLabellerRegistry recordLabellerRegistry;
    private final VisiSummaryCache summaryCache;
    private final VisiActivityRecorder activityRecorder;
    @Autowired
    @Lazy
    private VisiConversationOrphanFilter orphanFilter;
    @Autowired
    @Lazy
    private VisiConversationBreadcrumbs breadcrumbs;

    /** The pages Visi can currently be asked about. */
    public List<VisiEnabledPage> enabledPages() {
        // Wraps every catalog definition, in catalog order, as an enabled-page DTO.
        return pageCatalog.all().stream().map(VisiEnabledPage::from).toList();
    }

    /**
     * Runs the guards, then opens the caller's chat stream; the answer is prepared by the async
     * service. Validation failures throw before the stream exists.
     */
    public SseEmitter processChat(final VisiEverywhereChatRequest request)
            throws UnknownVisiPageException, VisiConversationNotFoundException,
            VisiConversationNotOnThisPageException {
        // Each guard throws on the request thread, so any failure up to the stream opening reaches
        // the caller as an error response, not a stream event; an unknown page throws
        // UnknownVisiPageException and missing page params throw IllegalArgumentException.
        request.validate();
        final VisiPageDefinition definition = resolvePage(request.pageContext());
        final String username = contextManagerService.getContext().getUsername();
        requireGenAiEnabled();
        rateLimiter.requireChatAllowance(username);
        final VisiPageContext normalized = request.pageContext().normalized();
        // A page state with nothing usable to answer from is refused before any model is called.
        promptBuilder.requireUsableState(normalized);
        // Null when the caller has no workspace membership; the turn then still runs but nothing
        // is persisted.
        final Integer conversationId = storedConversationId(definition, normalized, request);
        final VisiEverywhereAsyncService.VisiEverywhereTurnRequest turnRequest = turnRequest(
                conversationId, username, definition, normalized, request.userPrompt(),
                openingSummary(username, definition, normalized));
        // Recorded only once every guard and the conversation lookup have passed, so refused
        // questions leave no activity record.
        activityRecorder.recordQuestion(username,
                contextManagerService.getContext().getWorkspaceId(), definition, normalized);
        // The turn request is fully built above because the lambda runs later with the session and
        // must not depend on the request context.
        return streams.openChat(principal(username),
                session -> asyncService.prepareAnswer(turnRequest, session));
    }

    /**
     * The opening summary for a page: replayed from the summary cache when present, otherwise
     * generated once the summary stream is open and then recorded in the cache.
     */
    public SseEmitter summarize(final VisiEverywhereSummaryRequest request)
            throws UnknownVisiPageException {
        request.validate();
        final VisiPageDefinition definition = resolvePage(request.pageContext());
        final String username = contextManagerService.getContext().getUsername();
        requireGenAiEnabled();
        final VisiPageContext normalized = request.pageContext().normalized();
        promptBuilder.requireUsableState(normalized);
        // A request excluding questions already shown asks for more suggestions, so it neither
        // reads nor stores the summary cache.
        final boolean suggestingMoreQuestions = !request.excludedQuestionsOrEmpty().isEmpty();
        // Follow-up suggestion requests get a null key, which is then what every cache call below
        // receives.
        final String cacheKey = suggestingMoreQuestions
                ? null
                : summaryCacheKey(username, definition, normalized);
        // Regenerating drops the cached card and falls through to generation, skipping the cache
        // read entirely.
        if (request.regenerate()) {
            summaryCache.invalidate(cacheKey);
        } else {
            // A cached summary is replayed without consuming a summary allowance.
            final Optional<VisiEverywhereSummaryCard> cached = summaryCache.find(cacheKey);
            if (cached.isPresent()) {
                // Served through the summary slot like a fresh summary, but the cached card is
                // delivered without the Visi executor.
                return streams.openCachedSummary(principal(username),
                        session -> asyncService.deliverCachedSummary(cached.get(), session));
            }
        }
        // Reached only when a summary will actually be generated, so cache hits never reach this
        // allowance check.
        rateLimiter.requireSummaryAllowance(username);
        final String summaryPrompt = promptBuilder.buildSummaryPrompt(definition,
                request.excludedQuestionsOrEmpty());
        // No conversation is stored for a summary; the state is handed over without the page's
        // summary-ignored keys.
        final VisiEverywhereAsyncService.VisiEverywhereTurnRequest turnRequest = turnRequest(
                null, username, definition,
                normalized.withoutStateKeys(definition.summaryIgnoredStateKeys()),
                summaryPrompt, null);
        // Once the summary is produced the callback stores it under the same key computed above,
        // so the next identical request is a cache hit.
        return streams.openSummary(principal(username),
                session -> asyncService.prepareSummary(turnRequest, session,
                        summary -> summaryCache.record(cacheKey, summary)));
    }

    /**
     * The cached summary's text for the current page state, to seed a chat turn, or null when no
     * summary was cached for this state.
     */
    private String openingSummary(final String username, final VisiPageDefinition definition,
                                  final VisiPageContext normalized) {
        // Uses the same key as summarize, so a chat turn on unchanged page state finds the card
        // summarize cached; state keys listed as summary-ignored do not affect the match.
        return summaryCache.find(summaryCacheKey(username, definition, normalized))
                .map(VisiEverywhereSummaryCard::asContextText)
                .orElse(null);
    }

    private String summaryCacheKey(final String username,
                                   final VisiPageDefinition definition,
                                   final VisiPageContext normalized) {
        // Key is the conversation memory key, then "-summary", then a digest of the state with the
        // page's summary-ignored keys left out; for memory key K and digest D the key is K +
        // "-summary" + D, so changing any non-ignored state key misses the cache.
        return conversationKey(username, contextManagerService.getContext().getWorkspaceId(),
                definition, normalized).asMemoryKey() + SUMMARY_SUFFIX
                + promptBuilder.stateDigest(normalized, definition.summaryIgnoredStateKeys());
    }

    private SsePrincipal principal(final String username) {
        // The principal pairs the username with the current context's workspace id, so streams are
        // bound to both.
        return new SsePrincipal(username, contextManagerService.getContext().getWorkspaceId());
    }

    /** Interrupts the caller's live chat turn. */
    public void cancelChat() {
        // Only the chat slot is cancelled; a summary stream for the same user keeps running.
        streams.cancelChat(contextManagerService.getContext().getUsername());
    }

    /**
     * The caller's visible stored conversation for a page context, or an empty history when there
     * is none or it is no longer reachable.
     */
    public VisiEverywhereHistory history(final VisiPageContext pageContext)
            throws UnknownVisiPageException, VisiConversationNotFoundException {
        // The page context is validated and its page resolved before any lookup, so an unknown
        // page fails even when the caller has no stored history.
        pageContext.validate();
        final VisiPageDefinition definition = resolvePage(pageContext);
        // Empty when the caller has no workspace user in the current workspace.
        Optional<VisiConversationTarget> target = target(definition, pageContext.normalized());
        if (target.isEmpty()) {
            return VisiEverywhereHistory.empty();
        }
        // Only the conversation the service reports as visible for this target is shown; with
        // none, the history is empty rather than an error.
        Integer current = conversationService.findVisibleId(target.get()).orElse(null);
        if (current == null) {
            return VisiEverywhereHistory.empty();
        }
        // Fetched with the owner's workspace user id, keeping the read scoped to the caller's own
        // conversations.
        final VisiConversationDetail stored = conversationService.get(current,
                target.get().workspaceUserId());
        // A conversation the orphan filter no longer reaches yields an empty history, unlike
        // conversation(id), which throws.
        if (!reachable(target.get().workspaceId(), stored)) {
            return VisiEverywhereHistory.empty();
        }
        // The page title is added before conversion so the history carries the catalog title, or
        // null for a page no longer catalogued.
        return toHistory(withPageTitle(stored));
    }

    /**
     * One of the caller's own stored conversations, addressed by id and scoped to the caller's
     * workspace user.
     */
    public VisiEverywhereHistory conversation(final int conversationId)
            throws VisiConversationNotFoundException {
        // Without workspace membership requireWorkspaceUserId throws not-found, so a caller
        // outside the workspace gets the same error as for an unknown id.
        final VisiConversationDetail stored = conversationService.get(conversationId,
                requireWorkspaceUserId(conversationId));
        if (!reachable(contextManagerService.getContext().getWorkspaceId(), stored)) {
            // An unreachable conversation is reported as not found.
            throw new VisiConversationNotFoundException(conversationId);
        }
        return toHistory(withPageTitle(stored));
    }

    /** Whether a stored conversation is still reachable according to the orphan filter. */
    private boolean reachable(final int workspaceId,
                              final VisiConversationDetail stored) {
        // Reachability is judged from the conversation's id, page id and page params within the
        // given workspace.
        return orphanFilter.isReachable(workspaceId, stored.id(), stored.pageId(),
                stored.pageParams());
    }

    /**
     * The caller's stored conversations for the open page context, without those over deleted
     * records, in the breadcrumb format.
     */
    public List<VisiConversationSummary> listConversations(final VisiPageContext pageContext)
            throws UnknownVisiPageException {
        pageContext.validate();
        final VisiPageDefinition definition = resolvePage(pageContext);
        final Optional<VisiConversationTarget> target =
                target(definition, pageContext.normalized());
        if (target.isEmpty()) {
            return List.of();
        }
        // Filtered by page id and identity digest, so only conversations about this exact record
        // on this page are listed.
        final List<VisiConversationSummary> stored = conversationService.list(
                target.get().workspaceUserId(), VisiConversationSurface.EVERYWHERE,
                target.get().pageId(), target.get().identityDigest());
        return describe(target.get().workspaceId(), stored);
    }

    /**
     * Every stored Visi Everywhere conversation for the caller across the current workspace,
     * regardless of which page each was held on, in the breadcrumb format.
     */
    public List<VisiConversationSummary> listOwnConversations() {
        // With no workspace in context there is nothing to scope the listing to, so it returns
        // empty instead of querying.
        final Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        if (workspaceId == null) {
            return List.of();
        }
        final Optional<Integer> owner = workspaceUserId();
        if (owner.isEmpty()) {
            return List.of();
        }
        // No page filter: every page in the workspace.
        return describe(workspaceId, conversationService.list(owner.get(),
                VisiConversationSurface.EVERYWHERE, null, null));
    }

    /**
     * The shared listing post-processing: drop conversations over deleted records, then present
     * each with its page title, its record's label and the breadcrumb.
     */
    private List<VisiConversationSummary> describe(final int workspaceId,
                                                   final List<VisiConversationSummary> stored) {
        // Orphans are removed first so labels and breadcrumbs are computed only for conversations
        // that will be shown.
        final List<VisiConversationSummary> listed = orphanFilter.withoutDeletedRecords(workspaceId,
                stored);
        // Labels are computed once for the whole list rather than per summary.
        final Map<String, Map<String, String>> labelsByPageId = recordLabels(listed, workspaceId);
        // Titles and labels are attached before the list is passed on to the breadcrumbs.
        return breadcrumbs.describe(workspaceId, listed.stream()
                .map(this::withPageTitle)
                .map(summary -> withRecordLabel(summary, labelsByPageId))
                .toList());
    }

    /** Record labels per page id, looked up once per distinct page for the records listed on it. */
    private Map<String, Map<String, String>> recordLabels(final List<VisiConversationSummary> listed, final int workspaceId) {
        // Summaries with a null page id are filtered out before grouping because groupingBy
        // rejects null keys; those and summaries with empty params get no labels entry and so no
        // record label.
        final Map<String, List<Map<String, String>>> recordsByPageId = listed.stream()
                .filter(summary -> summary.pageId() != null)
                .filter(summary -> !summary.pageParams().isEmpty())
                .collect(Collectors.groupingBy(VisiConversationSummary::pageId,
                        Collectors.mapping(VisiConversationSummary::pageParams,
                                Collectors.toUnmodifiableList())));
        // One labeller call per distinct page; five conversations spread over two pages give two
        // labelsFor calls, each with that page's params lists.
        final Map<String, Map<String, String>> labelsByPageId = new LinkedHashMap<>();
        recordsByPageId.forEach((pageId, records) -> labelsByPageId.put(pageId,
                recordLabellerRegistry.labelsFor(pageId, workspaceId, records)));
        return labelsByPageId;
    }

    private VisiConversationSummary withRecordLabel(final VisiConversationSummary summary,
                                                    final Map<String, Map<String, String>> labelsByPageId) {
        // No entry means the page had no labelled records; the summary is returned unchanged.
        final Map<String, String> labels = labelsByPageId.get(summary.pageId());
        if (labels == null) {
            return summary;
        }
        // The lookup key comes from the summary's page params; when the labeller returned no label
        // for that key, null is passed as the label.
        return summary.withRecordLabel(
                labels.get(VisiRecordLabeller.recordKey(summary.pageParams())));
    }

    /** The page's display title, or null for a page not in the catalog. */
    private VisiConversationSummary withPageTitle(final VisiConversationSummary summary) {
        // Pages removed from the catalog keep their conversations but show a null title.
        return summary.withPageTitle(pageCatalog.find(summary.pageId())
                .map(VisiPageDefinition::title)
                .orElse(null));
    }

    /** Title rename, scoped to the caller's own conversations. */
    public void renameConversation(final int conversationId, final String title)
            throws VisiConversationNotFoundException {
        // Ownership is enforced by passing the caller's workspace user id; without membership this
        // throws not-found before any rename.
        conversationService.rename(conversationId, requireWorkspaceUserId(conversationId), title);
    }

    /** Deletion, scoped to the caller's own conversations. */
    public void deleteConversation(final int conversationId)
            throws VisiConversationNotFoundException {
        // Same ownership rule as rename: the delete is scoped to the caller's workspace user id.
        conversationService.delete(conversationId, requireWorkspaceUserId(conversationId));
    }

    /**
     * Clears a conversation's messages: by id when one is named, scoped to the caller's
     * conversations, else the current one for the open page context.
     */
    public void clearHistory(final VisiEverywhereClearHistoryRequest request)
            throws UnknownVisiPageException, VisiConversationNotFoundException {
        // The page is resolved even when a conversation id is given, so an unknown page or missing
        // params fail the id-based clear too.
        request.validate();
        final VisiPageDefinition definition = resolvePage(request.pageContext());
        // An explicit id takes precedence over the page context and clears only if the caller owns
        // it.
        if (request.conversationId() != null) {
            conversationService.clearMessages(request.conversationId(),
                    requireWorkspaceUserId(request.conversationId()));
            return;
        }
        // Without workspace membership there is no conversation to clear.
        target(definition, request.pageContext().normalized())
                .ifPresent(conversationService::clearCurrent);
    }

    /**
     * Detail counterpart of the summary overload, with the same null title for uncatalogued pages.
     */
    private VisiConversationDetail withPageTitle(final VisiConversationDetail detail) {
        return detail.withPageTitle(pageCatalog.find(detail.pageId())
                .map(VisiPageDefinition::title)
                .orElse(null));
    }

    private static VisiEverywhereHistory toHistory(final VisiConversationDetail detail) {
        // Only the question, answer and citations of each remaining exchange are carried into the
        // history turns.
        final List<VisiEverywhereHistoryTurn> turns = detail.turns().stream()
                // Turns with an empty answer are left out of the history.
                .filter(exchange -> !VisiEverywhereConversationStore.isEmptyAnswer(exchange.answer()))
                .map(VisiEverywhereService::toTurn)
                .toList();
        // Conversation id, title and page fields come from the detail, so the client can re-open
        // the same page and record.
        return new VisiEverywhereHistory(detail.id(), detail.title(), detail.pageId(),
                detail.pageTitle(), detail.pageParams(), turns);
    }

    private static VisiEverywhereHistoryTurn toTurn(final VisiConversationExchange exchange) {
        return new VisiEverywhereHistoryTurn(exchange.question(), exchange.answer(),
                exchange.citations());
    }

    private VisiEverywhereAsyncService.VisiEverywhereTurnRequest turnRequest(
            final Integer conversationId, final String username,
            final VisiPageDefinition definition, final VisiPageContext normalized,
            final String userPrompt, final String openingSummary) {
        // Settings are resolved here again, separately from the enabled check, and travel with the
        // turn to the async service.
        final SystemAiSettingsResolvedDto aiSettings = providerResolver.resolve();
        final Context callerContext = contextManagerService.getContext();
        // The tool scope carries the caller, workspace, normalised page params, full context and
        // state to whatever tools the turn uses.
        final VisiToolScope scope = new VisiToolScope(username,
                callerContext.getWorkspaceId(), normalized.params(), callerContext, null, null,
                normalized.state());
        // The clear revision is read on the request thread; summary turns (no conversation) have
        // none.
        final Integer clearRevision = (conversationId == null)
                ? null
                : conversationService.findClearRevision(conversationId).orElse(null);
        // LLM usage is attributed to this user in the current workspace, with the request source
        // taken from the calling request.
        final LlmCallInitiator initiator = LlmCallInitiator.user(
                callerContext.getWorkspaceId(), username, ActivityRequestSource.caller());
        return new VisiEverywhereAsyncService.VisiEverywhereTurnRequest(conversationId,
                clearRevision, userPrompt, definition, normalized, scope, aiSettings,
                openingSummary, initiator);
    }

    private Optional<VisiConversationTarget> target(final VisiPageDefinition definition,
                                                    final VisiPageContext normalized) {
        // Combines the conversation key with the caller's workspace user id; Optional.empty when
        // the caller has no membership.
        final Context callerContext = contextManagerService.getContext();
        final VisiConversationKey key = conversationKey(callerContext.getUsername(),
                callerContext.getWorkspaceId(), definition, normalized);
        // The identity values come from the definition, derived from the normalised context,
        // alongside the digest from the key.
        return workspaceUserId().map(ownerId -> new VisiConversationTarget(
                callerContext.getWorkspaceId(), ownerId, VisiConversationSurface.EVERYWHERE,
                key.pageId(), key.identityDigest(), definition.identityValues(normalized)));
    }

    /**
     * The stored id a turn persists under — null when the caller holds no membership in the
     * workspace, in which case the turn is answered but not stored.
     */
    private Integer storedConversationId(final VisiPageDefinition definition,
                                         final VisiPageContext normalized,
                                         final VisiEverywhereChatRequest request)
            throws VisiConversationNotFoundException, VisiConversationNotOnThisPageException {
        // No membership means no owner to store under, so the turn is answered and only a warning
        // is logged.
        final Optional<VisiConversationTarget> target = target(definition, normalized);
        if (target.isEmpty()) {
            log.warn("Answering a Visi Everywhere turn without storing it: '{}' has no membership of workspace {}",
                    contextManagerService.getContext().getUsername(),
                    contextManagerService.getContext().getWorkspaceId());
            return null;
        }
        // Picks the existing, requested or new conversation per the request; this can throw
        // not-found or not-on-this-page before the stream opens.
        return conversationService.resolve(target.get(), request.conversationId(),
                request.startNewConversation());
    }

    private Optional<Integer> workspaceUserId() {
        final Context callerContext = contextManagerService.getContext();
        // Looked up from the current context on every call; nothing is cached between calls.
        return conversationService.findWorkspaceUserId(callerContext.getWorkspaceId(),
                callerContext.getUsername());
    }

    private int requireWorkspaceUserId(final int conversationId)
            throws VisiConversationNotFoundException {
        // The missing membership is reported against the requested conversation id, hiding whether
        // the id exists.
        return workspaceUserId().orElseThrow(() -> new VisiConversationNotFoundException(conversationId));
    }

    /** The conversation key of a caller's page context in a workspace. */
    static VisiConversationKey conversationKey(final String username, final Integer workspaceId,
                                               final VisiPageDefinition definition,
                                               final VisiPageContext normalized) {
        // Both chat memory and summary cache keys are built here, so changing this prefix orphans
        // existing stored conversations and cached summaries.
        return VisiConversationKey.of(workspaceId + "|" + username + FEATURE_ID,
                definition, normalized);
    }

    private VisiPageDefinition resolvePage(final VisiPageContext pageContext)
            throws UnknownVisiPageException {
        final VisiPageContext normalized = pageContext.normalized();
        // Lookup uses the normalised page id; an unknown id throws UnknownVisiPageException.
        final VisiPageDefinition definition = pageCatalog.find(normalized.pageId())
                .orElseThrow(() -> new UnknownVisiPageException(normalized.pageId()));
        // Every required param must be present; a page needing params a and b, given neither,
        // fails with "Page '…' requires params a, b".
        final List<String> missing = definition.missingParams(normalized);
        if (!missing.isEmpty()) {
            throw new IllegalArgumentException("Page '" + normalized.pageId()
                    + "' requires params " + String.join(", ", missing));
        }
        return definition;
    }

    /** Throws {@link GenAiDisabledException} unless the resolved AI settings are enabled. */
    private void requireGenAiEnabled() {
        // A null settings result is treated the same as disabled.
        final SystemAiSettingsResolvedDto aiSettings = providerResolver.resolve();
        if (aiSettings == null || !aiSettings.isEnabled()) {
            throw new GenAiDisabledException();
        }
    }
}
