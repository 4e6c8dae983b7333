/*
 * Exposes the Everywhere endpoints as thin delegates to the service. Every handler first checks
 * the VISI_EVERYWHERE flag. The pages, chat and summary handlers go through requireEnabled, which
 * also checks the AI provider and throws before any emitter exists. Cancel and the history and
 * conversation handlers check the flag only. History and page-scoped listing turn the raw query
 * string into a page context through pageContextFrom, and reads go out through noStore. Exceptions
 * thrown here become JSON error responses through the package's controller advice.
 */
package com.calvitra.visi.everywhere.controller;

import com.calvitra.featureflag.FeatureFlag;
import com.calvitra.featureflag.FeatureFlagService;
import com.calvitra.proposaloutline.exception.GenAiDisabledException;
import com.calvitra.visi.conversation.dto.VisiConversationRenameRequest;
import com.calvitra.visi.conversation.dto.VisiConversationSummary;
import com.calvitra.visi.conversation.exception.VisiConversationNotFoundException;
import com.calvitra.visi.conversation.exception.VisiConversationNotOnThisPageException;
import com.calvitra.visi.everywhere.dto.VisiEnabledPage;
import com.calvitra.visi.everywhere.dto.VisiEverywhereChatRequest;
import com.calvitra.visi.everywhere.dto.VisiEverywhereClearHistoryRequest;
import com.calvitra.visi.everywhere.dto.VisiEverywhereHistory;
import com.calvitra.visi.everywhere.dto.VisiEverywhereSummaryRequest;
import com.calvitra.visi.everywhere.dto.VisiPageContext;
import com.calvitra.visi.everywhere.exception.UnknownVisiPageException;
import com.calvitra.visi.everywhere.service.VisiEverywhereProviderResolver;
import com.calvitra.visi.everywhere.service.VisiEverywhereService;
import com.calvitra.visi.writer.service.VisiConversationHistoryQueryService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.CacheControl;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Visi Everywhere's endpoints, gated by the {@code VISI_EVERYWHERE} feature
 * flag. The pages, chat and summary endpoints additionally require a usable
 * AI provider.
 *
 * <ul>
 *   <li>{@code GET /visi/everywhere/pages} — the pages the widget may appear
 *       on.</li>
 *   <li>{@code POST /visi/everywhere/chat} — an SSE chat turn grounded in the
 *       client-supplied page context.</li>
 *   <li>{@code POST /visi/everywhere/summary} — an SSE page summary.</li>
 *   <li>History and conversation endpoints for reading, renaming and deleting
 *       the caller's own conversations.</li>
 * </ul>
 */
@Slf4j
@RestController
@RequestMapping("/visi/everywhere")
@RequiredArgsConstructor
public class VisiEverywhereController {

    /** The {@code pageId} query parameter naming the current page. */
    private static final String PAGE_ID_PARAM = "pageId";

    /** The mode selector: {@code scope=all} ignores {@code pageId} and lists every visible surface. */
    private static final String SCOPE_PARAM = "scope";

    /** The {@code scope} value that lists conversations across every visible surface. */
    private static final String SCOPE_ALL_PAGES = "all";

    /**
     * Serves both the base VISI_EVERYWHERE gate and the separate VISI_EVERYWHERE_SUMMARY check in
     * summary.
     */
    private final FeatureFlagService featureFlagService;

    /**
     * Consulted only by requireEnabled; its unavailable reason is logged and never sent to the
     * client.
     */
    private final VisiEverywhereProviderResolver providerResolver;

    /**
     * Handles every endpoint except the scope=all conversation listing.
     */
    private final VisiEverywhereService visiEverywhereService;

    /**
     * Used only for the scope=all listing, which bypasses the service and any page context.
     */
    private final VisiConversationHistoryQueryService historyQuery;

    /**
     * The pages the widget may surface itself on.
     *
     * @return the enabled pages
     */
    @GetMapping("/pages")
    public List<VisiEnabledPage> pages() {
        // A missing provider surfaces as 403 AI_DISABLED through the advice, not as an empty page
        // list.
        requireEnabled();
        return visiEverywhereService.enabledPages();
    }

    /**
     * One chat turn over SSE, grounded in the page context the client supplies.
     *
     * @param request the chat request with its page context
     * @return an emitter streaming the assistant reply
     * @throws UnknownVisiPageException               when the named page is
     *                                                unknown
     * @throws VisiConversationNotFoundException      when the named
     *                                                conversation is not
     *                                                reachable for the caller
     * @throws VisiConversationNotOnThisPageException when the named
     *                                                conversation belongs to
     *                                                another page
     */
    @PostMapping(
            value = "/chat",
            produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter chat(@RequestBody VisiEverywhereChatRequest request)
            throws UnknownVisiPageException, VisiConversationNotFoundException,
                    VisiConversationNotOnThisPageException {
        // The checks run before the service builds the emitter, so a refusal is a plain HTTP error
        // rather than an event inside a stream.
        requireEnabled();
        return visiEverywhereService.processChat(request);
    }

    /**
     * A summary of the named page, streamed over SSE.
     *
     * <p>Returns {@code 204} with no body when the
     * {@code VISI_EVERYWHERE_SUMMARY} feature flag is off.</p>
     *
     * @param request names which page to summarize
     * @return an emitter streaming the summary text, or 204 with no body when
     *         the summary feature is off
     * @throws UnknownVisiPageException when the named page is unknown
     */
    @PostMapping(
            value = "/summary",
            produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public ResponseEntity<SseEmitter> summary(@RequestBody VisiEverywhereSummaryRequest request)
            throws UnknownVisiPageException {
        requireEnabled();
        // Checked after requireEnabled: with the main flag off or no provider, the caller gets
        // that error, and 204 is returned only when everything else is usable.
        if (!featureFlagService.isEnabled(FeatureFlag.VISI_EVERYWHERE_SUMMARY)) {
            return ResponseEntity.noContent().build();
        }
        return ResponseEntity.ok(visiEverywhereService.summarize(request));
    }

    /** Cancels the current chat stream. */
    @PostMapping("/chat/cancel")
    public void cancel() {
        featureFlagService.requireEnabled(FeatureFlag.VISI_EVERYWHERE);
        // Checks only the flag, not the provider, so a cancel still goes through after the
        // provider becomes unavailable.
        visiEverywhereService.cancelChat();
    }

    // ── History, owned-read, rename and delete ──
    // These endpoints are gated by the feature flag only. Read responses carry
    // Cache-Control: no-store so no cache keeps a user's history.

    /**
     * The caller's chat history on the given page.
     *
     * @param pageId      the page whose history to read
     * @param queryParams all query parameters, forwarded as page parameters
     * @return the page's history
     */
    @GetMapping("/chat/history")
    public ResponseEntity<VisiEverywhereHistory> history(
            @RequestParam(name = PAGE_ID_PARAM, required = false) String pageId,
            @RequestParam Map<String, String> queryParams)
            throws UnknownVisiPageException, VisiConversationNotFoundException {
        // The bound map also holds pageId, and scope if sent; for ?pageId=p&foo=1 the context
        // becomes page "p" with params {foo=1}.
        featureFlagService.requireEnabled(FeatureFlag.VISI_EVERYWHERE);
        return noStore(visiEverywhereService.history(pageContextFrom(pageId, queryParams)));
    }

    /**
     * Clears the caller's chat history named by the request.
     *
     * @param request which history to clear
     */
    @DeleteMapping("/chat/history")
    public void clearHistory(@RequestBody VisiEverywhereClearHistoryRequest request)
            throws UnknownVisiPageException, VisiConversationNotFoundException {
        featureFlagService.requireEnabled(FeatureFlag.VISI_EVERYWHERE);
        // Gated by the flag only; the request body alone names which history is cleared.
        visiEverywhereService.clearHistory(request);
    }

    /**
     * The caller's own conversations on the current page — or, with
     * {@code scope=all}, across every surface returned by
     * {@code visibleSurfaces()}.
     *
     * @param pageId the surface to list; ignored when {@code scope=all}
     * @param scope  {@code all} to list across every surface instead of just
     *               {@code pageId}
     * @return the conversation summaries
     */
    @GetMapping("/conversations")
    public ResponseEntity<List<VisiConversationSummary>> conversations(
            @RequestParam(name = PAGE_ID_PARAM, required = false) String pageId,
            @RequestParam(name = SCOPE_PARAM, required = false) String scope,
            @RequestParam Map<String, String> queryParams)
            throws UnknownVisiPageException {
        featureFlagService.requireEnabled(FeatureFlag.VISI_EVERYWHERE);
        // Calling equalsIgnoreCase on the constant means a missing scope (null) is simply false,
        // and "ALL" matches as well as "all"; in that branch pageId and all other parameters are
        // ignored.
        if (SCOPE_ALL_PAGES.equalsIgnoreCase(scope)) {
            return noStore(historyQuery.listOwn(historyQuery.visibleSurfaces()));
        }
        // pageId is optional at binding, so it may be null here; it is passed on as is.
        return noStore(visiEverywhereService.listConversations(pageContextFrom(pageId, queryParams)));
    }

    /**
     * One past conversation's transcript.
     *
     * @param conversationId the conversation to read
     * @return its transcript
     */
    @GetMapping("/conversations/{conversationId}")
    public ResponseEntity<VisiEverywhereHistory> conversation(@PathVariable int conversationId)
            throws VisiConversationNotFoundException {
        featureFlagService.requireEnabled(FeatureFlag.VISI_EVERYWHERE);
        // The path variable binds to int, so a non-numeric segment fails conversion before this
        // body runs.
        return noStore(visiEverywhereService.conversation(conversationId));
    }

    /**
     * Renames one of the caller's conversations, after validating the title
     * through {@link VisiConversationRenameRequest}.
     *
     * @param conversationId the conversation to rename
     * @param request        the new title
     */
    @PatchMapping("/conversations/{conversationId}")
    public void renameConversation(
            @PathVariable int conversationId, @RequestBody VisiConversationRenameRequest request)
            throws VisiConversationNotFoundException {
        featureFlagService.requireEnabled(FeatureFlag.VISI_EVERYWHERE);
        // Validation runs before the service call, so an invalid title never reaches it; only the
        // normalized title is passed on.
        request.validate();
        visiEverywhereService.renameConversation(conversationId, request.normalizedTitle());
    }

    /**
     * Deletes one of the caller's conversations.
     *
     * @param conversationId the conversation to delete
     */
    @DeleteMapping("/conversations/{conversationId}")
    public void deleteConversation(@PathVariable int conversationId)
            throws VisiConversationNotFoundException {
        featureFlagService.requireEnabled(FeatureFlag.VISI_EVERYWHERE);
        visiEverywhereService.deleteConversation(conversationId);
    }

    /** A 200 response with {@code Cache-Control: no-store}. */
    private static <T> ResponseEntity<T> noStore(T body) {
        // Applied to every read that returns the caller's history or conversations.
        return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(body);
    }

    /**
     * Builds a {@link VisiPageContext} from the page id and the remaining
     * query parameters, without {@code pageId} and {@code scope}.
     */
    private static VisiPageContext pageContextFrom(String pageId, Map<String, String> queryParams) {
        // Copying leaves the bound parameter map untouched and gives this method a map it may
        // change.
        Map<String, String> params = new HashMap<>(queryParams);
        params.remove(PAGE_ID_PARAM);
        params.remove(SCOPE_PARAM);
        // The third argument is always an empty map on this path.
        return new VisiPageContext(pageId, params, Map.of());
    }

    private void requireEnabled() {
        // The flag is checked first, so when it is off the provider is never consulted.
        featureFlagService.requireEnabled(FeatureFlag.VISI_EVERYWHERE);
        if (!providerResolver.isAvailable()) {
            // refused before any stream opens
            log.info("Refusing Visi Everywhere request: {}", providerResolver.unavailableReason());
            // The advice maps this to 403 with AI_DISABLED.
            throw new GenAiDisabledException();
        }
    }
}
