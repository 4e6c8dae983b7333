/*
 * Serves the signed-in user's Writer chat history. Every public method first resolves the current
 * context and maps its workspace and username to a workspace-user id. A missing membership means
 * an empty result or an unavailable chat. Reads load rows from the conversation repository, and
 * the destination availability check then decides what is listed or openable and which snapshot is
 * shown. Source access limits what a restored chat exposes. Renames, deletes and binds run through
 * the history transactions under one configured deadline, and mutate turns the outcome into the
 * service's exceptions.
 */
package com.calvitra.visi.writer.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.common.repository.WorkspaceUsersRepository;
import com.calvitra.entity.Context;
import com.calvitra.visi.conversation.dto.VisiConversationAvailability;
import com.calvitra.visi.conversation.dto.VisiConversationPlacement;
import com.calvitra.visi.conversation.dto.VisiConversationSummary;
import com.calvitra.visi.conversation.dto.VisiConversationSurface;
import com.calvitra.visi.writer.dto.VisiConversationBindRequest;
import com.calvitra.visi.writer.dto.VisiWriterConversationDetail;
import com.calvitra.visi.writer.dto.WriterSnapshot;
import com.calvitra.visi.writer.dto.WriterSourceSelection;
import com.calvitra.visi.writer.dto.WriterSubject;
import com.calvitra.visi.writer.exception.InvalidConversationIdentityException;
import com.calvitra.visi.writer.exception.WriterConversationUnavailableException;
import com.calvitra.visi.writer.exception.WriterHistoryUnavailableException;
import com.calvitra.visi.writer.repository.VisiWriterConversationRepository;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;

import org.jooq.JSONB;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Lists, opens, renames, deletes and binds the current user's Visi Writer conversations.
 */
@Service
@RequiredArgsConstructor
public class VisiWriterHistoryService {

    /**
     * Upper bound on a trimmed title, checked by validTitle, so a 200-character name passes and a
     * 201-character one is refused.
     */
    public static final int MAX_TITLE_LENGTH = 200;
    /**
     * Key under which pageParams writes the snapshot's editor view name, replacing any stored
     * value under the same key.
     */
    static final String EDITOR_VIEW_PARAM = "editorView";

    private final ContextManagerService contextManagerService;
    private final WorkspaceUsersRepository workspaceUsers;
    private final VisiWriterConversationRepository conversations;
    private final WriterDestinationAvailability availability;
    /**
     * Runs each mutation with a deadline budget and reports a status and failure cause rather than
     * throwing, which mutate and the listing code rely on.
     */
    private final WriterHistoryTransactions transactions;
    private final VisiWriterConversationStore store;
    private final WriterTurnProjection turnProjection;
    @Lazy
    @Autowired
    private WriterSourceAccess sourceAccess;

    /**
     * Deadline in milliseconds handed to every mutation run, 2000 when the property is unset.
     */
    @Value("${vt.visi.writer-history.operation-deadline-ms:2000}")
    private long operationDeadlineMillis;

    /**
     * Saved-document listing is digest-filtered; a draft's listing is empty.
     */
    public List<VisiConversationSummary> list(final WriterSubject thisPage) {
        final Context context = contextManagerService.getContext();
        final Optional<Integer> owner = membership(context);
        // Both exits return before any repository call; a null page is not a draft and passes a
        // null digest to the repository query.
        if (owner.isEmpty() || thisPage != null && thisPage.isDraft()) return List.of();

        final List<VisiWriterConversationRepository.ListedConversation> listed = conversations
                .list(owner.get(), thisPage == null ? null : thisPage.digest());
        // Keyed by conversation id in listing order so one batched availability call covers every
        // row.
        final Map<Integer, WriterSnapshot> snapshots = new LinkedHashMap<>();
        listed.forEach(row -> snapshots.put(row.id(), turnProjection.snapshotOf(row.snapshot())));
        final Map<Integer, WriterDestinationAvailability.Destination> destinations =
                availability.check(context.getWorkspaceId(), snapshots);

        // A row whose id got no destination back is kept; a row with a destination is kept only if
        // that destination says it is listed.
        return listed.stream()
                .filter(row -> destinations.get(row.id()) == null || destinations.get(row.id()).isListed())
                .map(row -> summary(row, snapshots.get(row.id()), destinations.get(row.id())))
                .toList();
    }

    /** Full detail with the restored conversation; unopenable destinations do not open. */
    public VisiWriterConversationDetail detail(final int conversationId) {
        final Context context = contextManagerService.getContext();
        // A caller with no membership gets the same exception as an unknown or foreign chat, so
        // the two cases look identical from outside.
        final int owner = membership(context).orElseThrow(WriterConversationUnavailableException::new);
        final VisiWriterConversationRepository.StoredDetail stored =
                conversations.findDetail(owner, conversationId).orElseThrow(WriterConversationUnavailableException::new);

        // Liveness is judged on the stored snapshot, but the snapshot shown to the client is the
        // destination's current one.
        final WriterSnapshot storedSnapshot = turnProjection.snapshotOf(stored.snapshot());
        final WriterDestinationAvailability.Destination destination =
                availability.check(context.getWorkspaceId(), storedSnapshot);
        final WriterDestinationAvailability.State state = destination.state();
        final WriterSnapshot snapshot = destination.current(storedSnapshot);
        // Checked before any turns are loaded, so an unopenable chat never triggers the turn query
        // or the source access check.
        if (!state.isOpenable()) {
            throw new WriterConversationUnavailableException();
        }

        final List<VisiWriterConversationRepository.DetailTurn> turns = conversations.turns(stored.id());
        // The persisted source selection and the turns' sources are checked against current access.
        final WriterSourceSelection selection = turnProjection.selectionOf(stored.sourceSelection());
        // The same grant feeds both the restored selection and the projected turns, so both
        // reflect one access decision.
        final WriterSourceAccess.Granted granted =
                sourceAccess.check(context.getWorkspaceId(), owner, turnProjection.sourcesOf(turns), selection);
        return new VisiWriterConversationDetail(
                new VisiWriterConversationDetail.Ref(
                        stored.id(),
                        VisiConversationSurface.WRITER.name(),
                        stored.conversationKey().toString(),
                        stored.title()),
                pageParams(stored.pageParams(), snapshot),
                new VisiConversationPlacement(snapshot == null ? null : snapshot.documentName(),
                        availabilityOf(state),
                        snapshot),
                turnProjection.restore(selection, granted),
                turnProjection.turns(stored.id(), turns, granted));
    }

    /** Validates a chat name without changing storage. */
    public static String validTitle(final String raw) {
        // Null becomes empty and fails; trimming comes first, so "  Plan  " is accepted as "Plan"
        // and an all-space name fails.
        final String title = raw == null ? "" : raw.trim();
        if (title.isEmpty() || title.length() > MAX_TITLE_LENGTH) {
            throw new IllegalArgumentException("A chat name must have 1 to " + MAX_TITLE_LENGTH + " characters");
        }
        return title;
    }

    public void rename(final int conversationId, final String title) {
        // Validation runs before the context is read or any transaction starts, so a refused name
        // never reaches the store.
        final String normalized = validTitle(title);
        final Context context = contextManagerService.getContext();
        // The mutation always returns true; success or failure is read from the result status in
        // mutate, not from this value.
        mutate(budget -> {
            store.rename(budget, context.getWorkspaceId(), context.getUsername(), conversationId, normalized);
            return true;
        });
    }

    public void delete(final int conversationId) {
        final Context context = contextManagerService.getContext();
        mutate(budget -> {
            store.delete(budget, context.getWorkspaceId(), context.getUsername(), conversationId);
            return true;
        });
    }

    /** Binds a chat to a saved document; draft identities are refused. */
    public void bindToSavedDocument(final VisiConversationBindRequest request) {
        // An empty parse result means the request lacked a usable conversation key, which is
        // reported differently from a draft identity.
        final WriterChatIdentity identity = WriterChatIdentity.parse(request)
                .orElseThrow(() -> new InvalidConversationIdentityException("A chat needs its conversation key"));
        // Refused before the context lookup or any transaction, so a draft bind never touches
        // storage.
        if (identity.isDraft())
            throw new InvalidConversationIdentityException("A chat can only be bound to a saved document");
        final Context context = contextManagerService.getContext();
        mutate(budget -> {
            store.bindToSavedDocument(budget, context.getWorkspaceId(), context.getUsername(), identity);
            return true;
        });
    }

    // A missing or foreign chat maps to "conversation unavailable"; any other failure, including
    // an exhausted deadline, maps to "history unavailable".
    private void mutate(final java.util.function.Function<WriterOperationBudget, Boolean> mutation) {
        final WriterOperationResult<Boolean> result = transactions.run(operationDeadlineMillis, mutation);
        if (result.status() == WriterOperationResult.Status.COMPLETED) return;
        // Only an unavailable-conversation cause keeps that meaning; a timeout or any other
        // failure falls through to the history exception.
        if (result.failedBecause(WriterConversationUnavailableException.class))
            throw new WriterConversationUnavailableException();
        throw new WriterHistoryUnavailableException();
    }

    /**
     * The surface of a chat belonging to the caller. Empty for an unknown id and for another
     * user's chat, treated alike.
     */
    public Optional<String> surfaceOf(final int conversationId) {
        // No membership yields empty without a repository call.
        return membership(contextManagerService.getContext())
                .flatMap(owner -> conversations.findSurface(owner, conversationId));
    }

    static VisiConversationAvailability availabilityOf(final WriterDestinationAvailability.State state) {
        if (state == null) {
            // Without a destination state nothing is openable.
            return VisiConversationAvailability.notOpenable(WriterDestinationAvailability.State.UNVERIFIED.name());
        }
        // For example, an ARCHIVED state gives notOpenable("ARCHIVED"), while any openable state
        // gives the shared OPENABLE value.
        return state.isOpenable()
                ? VisiConversationAvailability.OPENABLE
                : VisiConversationAvailability.notOpenable(state.name());
    }

    private Optional<Integer> membership(final Context context) {
        // Without a workspace id the user lookup is skipped and the caller is treated as having no
        // membership.
        if (context.getWorkspaceId() == null) return Optional.empty();
        return workspaceUsers.findWorkspaceUserId(context.getWorkspaceId(), context.getUsername());
    }

    // Placement follows the destination's current snapshot when one was checked, otherwise the
    // stored snapshot; openability is the destination state's alone.
    private VisiConversationSummary summary(
            final VisiWriterConversationRepository.ListedConversation row,
            final WriterSnapshot storedSnapshot,
            final WriterDestinationAvailability.Destination destination) {
        // A null destination gives a null state, which availabilityOf reports as not openable
        // under UNVERIFIED, while the stored snapshot still supplies placement.
        final WriterDestinationAvailability.State state = destination == null ? null : destination.state();
        final WriterSnapshot snapshot = destination == null ? storedSnapshot : destination.current(storedSnapshot);
        final WriterSnapshot.Location location = snapshot == null ? null : snapshot.location();
        // The archived flag is TRUE only for the ARCHIVED state and null otherwise, never FALSE;
        // the surface is given both as the literal "writer" and as the enum name.
        return new VisiConversationSummary(
                row.id(),
                row.title(),
                "writer",
                null,
                null,
                pageParams(row.pageParams(), snapshot),
                row.firstPrompt(),
                row.turnCount(),
                row.updatedAt(),
                location == null ? null : location.area(),
                location == null ? null : location.module(),
                snapshot == null ? null : snapshot.recordName(),
                state == WriterDestinationAvailability.State.ARCHIVED ? Boolean.TRUE : null,
                VisiConversationSurface.WRITER.name(),
                new VisiConversationPlacement(snapshot == null ? null : snapshot.documentName(),
                        availabilityOf(state),
                        snapshot));
    }

    // The editor view is treated as snapshot state.
    private Map<String, String> pageParams(final JSONB stored, final WriterSnapshot snapshot) {
        // Copies the stored parameters into a fresh ordered map so the editor view can be added
        // without changing the projection's map.
        final Map<String, String> params = new LinkedHashMap<>(turnProjection.pageParamsOf(stored));
        final WriterSnapshot.Location location = snapshot == null ? null : snapshot.location();
        // For example, stored {a=1, editorView=X} with a snapshot whose editor view is Y returns
        // {a=1, editorView=Y}; with no location the stored value stays.
        if (location != null && location.editorView() != null)
            params.put(EDITOR_VIEW_PARAM, location.editorView().name());
        return params;
    }
}
