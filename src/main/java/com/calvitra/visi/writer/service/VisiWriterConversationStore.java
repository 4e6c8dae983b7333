/*
 * Decides which stored Writer conversation a chat request belongs to, checks that the member may
 * use the destination, and records completed turns, bind intents, renames and deletions. Every
 * public operation first takes a lock derived from the workspace user and conversation key, then
 * checks that the key is not retired, then reads the stored conversation. resolve only reads and
 * returns a WriterBinding. complete later takes that binding, repeats the checks under a fresh
 * lock, and either creates the conversation or appends to it. bindToSavedDocument either promotes
 * a draft conversation or records an intent that create consumes. delete, rename and nameIfUnnamed
 * find the key from a conversation id and confirm the id after locking.
 */
package com.calvitra.visi.writer.service;

import com.calvitra.activitylog.enums.Area;
import com.calvitra.common.repository.WorkspaceUsersRepository;
import com.calvitra.documentstore.db.enums.DocumentEntityType;
import com.calvitra.visi.writer.dto.WriterDocumentRef;
import com.calvitra.visi.writer.dto.WriterOwner;
import com.calvitra.visi.writer.dto.WriterSnapshot;
import com.calvitra.visi.writer.dto.WriterSubject;
import com.calvitra.visi.writer.exception.InvalidConversationIdentityException;
import com.calvitra.visi.writer.exception.WriterConversationUnavailableException;
import com.calvitra.visi.writer.repository.VisiWriterConversationRepository;
import com.calvitra.visi.writer.repository.VisiWriterConversationRepository.NewConversation;
import com.calvitra.visi.writer.repository.VisiWriterConversationRepository.NewTurn;
import com.calvitra.visi.writer.repository.VisiWriterConversationRepository.StoredConversation;
import com.calvitra.visi.writer.repository.VisiWriterDestinationRepository;
import com.calvitra.visi.writer.repository.VisiWriterDestinationRepository.WriterDocument;
import com.calvitra.visi.writer.repository.VisiWriterDestinationRepository.WriterRecord;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.stereotype.Service;

/**
 * Resolves an identity to a Writer binding and maintains the history underneath: the first
 * completed turn against a key opens a conversation and later turns append.
 *
 * <p>Anything unavailable here is reported uniformly as {@link WriterConversationUnavailableException},
 * so callers cannot tell which of missing, archived, inaccessible, retired or mismatched actually
 * failed.
 */
@Service
@RequiredArgsConstructor
public class VisiWriterConversationStore {

    /** How many recent turns are loaded into a binding. */
    public static final int HISTORY_WINDOW = 10;

    /** Module labels reported in the snapshot location. */
    static final String WRITING_AND_EDITING = "Writing & Editing";
    static final String RESEARCH = "Research";
    static final String PROPOSAL_WRITING = "Proposal Writing";

    /** Prefix of the lock id input, which also carries the workspace user and the conversation key. */
    private static final String LOCK_NAMESPACE = "visi-writer-key";
    /**
     * Separates the namespace, user id and key inside the hashed string. Neither a decimal int nor
     * a UUID string contains NUL, so user 1 with one key can never produce the same input as user
     * 12 with another.
     */
    private static final char LOCK_DELIMITER = '\0';

    /** The activity-log area each document kind is recorded under. */
    private static final Map<DocumentEntityType, Area> AREAS = Map.of(
            DocumentEntityType.OPPORTUNITY, Area.BD_CAPTURE,
            DocumentEntityType.PROPOSAL, Area.PROPOSALS,
            DocumentEntityType.CONTRACT, Area.CONTRACTS,
            DocumentEntityType.MISC_ANALYSIS, Area.MISC_ANALYSIS);

    /**
     * Turns a workspace id and username into the member's workspace user id, which scopes every
     * conversation query below.
     */
    private final WorkspaceUsersRepository workspaceUsers;
    /**
     * Holds conversations, turns, bind intents and retired keys, and provides the namespace and
     * conversation locks used throughout.
     */
    private final VisiWriterConversationRepository conversations;
    private final VisiWriterDestinationRepository destinations;
    /**
     * Serializes page params, snapshots, selections and turn parts for storage. Stored snapshots
     * are read back to recover their draft context.
     */
    private final WriterJson json;

    /**
     * Locks the identity's namespace, authorizes the current member against the destination, and
     * finds any existing Writer conversation. Nothing is created here — a first turn that never
     * completes leaves no trace — and mutation waits for {@link #complete(WriterOperationBudget,
     * WriterBinding, CompletedWriterExchange)}.
     */
    public WriterBinding resolve(
            WriterOperationBudget budget, int workspaceId, String username, WriterChatIdentity identity) {
        // An unknown member fails here with the same unavailable exception as every other refusal,
        // before any lock is taken.
        WriterOwner owner = requireOwner(workspaceId, username);
        UUID key = identity.conversationKey();

        // The namespace lock is taken before the stored conversation is read.
        lockNamespace(budget, owner, key);
        // Checked only after the lock is held, so a key retired by a concurrent delete under the
        // same lock is seen here.
        requireNotRetired(owner, key);
        Optional<StoredConversation> stored =
                conversations.findByKey(owner.workspaceUserId(), key);

        // A claimed conversation id must match the conversation stored for this key.
        requireBoundId(identity.conversationId(), stored);
        // A stored conversation is accepted in three cases: the same subject, a draft that this
        // request may promote, or a draft request continuing a conversation already moved off that
        // draft. For example, a conversation promoted to a document from owner X in the WRITING
        // view accepts a later draft request from X in WRITING, but refuses one from X in
        // RESEARCH.
        if (stored.isPresent()
                && !sameSubject(stored.get(), identity)
                && !promotable(stored.get(), identity)
                && !continuesBoundDraft(stored.get(), identity)) {
            // Continuity is by key, so a key carrying a different subject is refused rather than
            // silently re-bound. Once a draft has been saved to a document, the key continues that
            // document's conversation and may not name anything else.
            throw new WriterConversationUnavailableException();
        }

        // The destination is authorized on every turn; the budget is checked again afterwards.
        WriterSnapshot snapshot = destinationSnapshot(owner, identity);
        // destinationSnapshot performs repository reads, so the budget may have run out since the
        // lock was taken.
        budget.requireRunning();
        // A new key yields a binding with a null id, an empty window and lastSeq 0. requireBoundId
        // ignores a null claim, so complete can later create the conversation.
        return stored.map(conversation -> bindExisting(owner, key, conversation.id(), identity, snapshot))
                .orElseGet(() -> new WriterBinding(owner, key, null, identity, snapshot, List.of(), 0));
    }

    /**
     * Persists the exchange, creating the conversation if this is its first turn.
     */
    public CompletionResult complete(
            WriterOperationBudget budget, WriterBinding binding, CompletedWriterExchange exchange) {
        // Passing false means the exchange is appended even if newer turns exist.
        return complete(budget, binding, exchange, false);
    }

    /**
     * Like {@link #complete(WriterOperationBudget, WriterBinding, CompletedWriterExchange)}, but
     * yields when a later turn has already been saved, so the stale exchange is not appended.
     */
    public CompletionResult completeAfterClientLeft(
            WriterOperationBudget budget, WriterBinding binding, CompletedWriterExchange exchange) {
        return complete(budget, binding, exchange, true);
    }

    private CompletionResult complete(
            WriterOperationBudget budget, WriterBinding binding, CompletedWriterExchange exchange,
            boolean yieldToLaterTurns) {
        WriterOwner owner = binding.owner();
        WriterChatIdentity identity = binding.identity();
        UUID key = binding.conversationKey();
        // The binding came from an earlier call, so the lock, retirement and id checks are all
        // repeated against the current stored state.
        lockNamespace(budget, owner, key);
        requireNotRetired(owner, key);
        Optional<StoredConversation> stored =
                conversations.findByKey(owner.workspaceUserId(), key);
        // A binding with a null id also passes when another first turn has since created the
        // conversation, so this exchange is appended to it rather than creating a second one.
        requireBoundId(binding.conversationId(), stored);
        if (stored.isEmpty()) {
            // First completed turn for this key.
            return create(budget, owner, key, identity, exchange);
        }

        StoredConversation conversation = stored.get();
        // Called before lastSeq is read and before anything is written to this conversation.
        conversations.lockConversation(conversation.id());

        budget.requireRunning();
        // Example: the binding was built with lastSeq 4 and another client has since saved turn 5.
        // Stored lastSeq 5 exceeds 4, so the result is superseded. Through plain complete, the
        // same exchange would be appended as the next turn.
        if (yieldToLaterTurns && conversations.lastSeq(conversation.id()) > binding.lastSeq()) {
            // A turn after the binding made it onto the server, so this exchange is older than
            // the stored history and is not appended.
            return CompletionResult.superseded(conversation.id());
        }

        // A different subject is only accepted as a promotion of the draft.
        boolean promote = !sameSubject(conversation, identity) && !continuesBoundDraft(conversation, identity);
        // A subject that differs, is not a continuation of the bound draft and cannot be promoted
        // is refused, exactly as resolve refuses it.
        if (promote && !promotable(conversation, identity)) {
            throw new WriterConversationUnavailableException();
        }

        WriterSnapshot snapshot = destinationSnapshot(owner, identity);
        budget.requireRunning();
        // The promotion happens before the append, so the new turn is stored on the conversation
        // after it has moved to the requested subject.
        if (promote) {
            promote(conversation, identity, snapshot);
        }
        int seq = append(budget, conversation.id(), exchange);
        // The request's selection is written as the conversation's activity only after the turn
        // has been appended.
        conversations.recordActivity(conversation.id(), json.write(exchange.selection()));
        // False marks an append to an existing conversation. create passes true.
        return CompletionResult.saved(conversation.id(), seq, false);
    }

    /**
     * Binds a key to a saved document without a model turn. Binding never creates a
     * conversation: with none stored, the intent is recorded and picked up by the first
     * completed turn instead.
     */
    public BindOutcome bindToSavedDocument(
            WriterOperationBudget budget, int workspaceId, String username, WriterChatIdentity identity) {
        // Drafts are rejected before any member lookup or lock.
        if (identity.isDraft()) {
            throw new InvalidConversationIdentityException("A chat can only be bound to a saved document");
        }
        WriterOwner owner = requireOwner(workspaceId, username);
        UUID key = identity.conversationKey();
        lockNamespace(budget, owner, key);
        requireNotRetired(owner, key);
        Optional<StoredConversation> stored =
                conversations.findByKey(owner.workspaceUserId(), key);
        // With no conversation for this key, nothing is created; the intent is stored for the
        // first completed turn.
        if (stored.isEmpty()) {
            return recordBindIntent(budget, owner, identity);
        }

        StoredConversation conversation = stored.get();
        // A replay returns without re-reading the destination or checking the budget.
        if (sameSubject(conversation, identity)) {
            // A replayed bind is a no-op.
            return BindOutcome.ALREADY_BOUND;
        }
        // Only a draft conversation whose owner matches, with a request that allows promotion, can
        // be moved.
        if (!promotable(conversation, identity)) {
            throw new WriterConversationUnavailableException();
        }
        conversations.lockConversation(conversation.id());
        WriterSnapshot snapshot = destinationSnapshot(owner, identity);
        budget.requireRunning();
        promote(conversation, identity, snapshot);
        return BindOutcome.BOUND;
    }

    /**
     * Records the bind intent against a key with no conversation yet, so binding leaves no
     * conversation behind.
     */
    private BindOutcome recordBindIntent(
            WriterOperationBudget budget, WriterOwner owner, WriterChatIdentity identity) {
        // Only one intent is kept per key. Repeating the same bind returns INTENT_RECORDED without
        // checking the destination again, and naming a different document is refused.
        Optional<WriterDocumentRef> intended =
                conversations.findBindIntent(owner.workspaceUserId(), identity.conversationKey());
        if (intended.isPresent()) {
            // An existing intent must name the same document.
            if (!intended.get().equals(identity.document())) {
                throw new WriterConversationUnavailableException();
            }
            return BindOutcome.INTENT_RECORDED;
        }
        // The snapshot is discarded. The call only authorizes the document, throwing if it is
        // missing or its owner is archived.
        destinationSnapshot(owner, identity);
        budget.requireRunning();
        conversations.recordBindIntent(
                owner, identity.conversationKey(), identity.requestedSubject(), identity.editorView());
        return BindOutcome.INTENT_RECORDED;
    }

    private CompletionResult create(
            WriterOperationBudget budget, WriterOwner owner, UUID key, WriterChatIdentity identity,
            CompletedWriterExchange exchange) {
        // A bind recorded before the first turn moves the new conversation onto the saved
        // document, provided that document was saved from this draft and is still available.
        Optional<WriterDocumentRef> intent = conversations.findBindIntent(owner.workspaceUserId(), key);
        // Example: the intent names document 9 of PROPOSAL owner 3 in the WRITING view, and the
        // request is a draft of PROPOSAL owner 3 in WRITING. isSavedFromDraft holds, so the
        // identity is rebuilt around document 9 under the same key.
        Optional<WriterChatIdentity> intended =
                intent.filter(document -> isSavedFromDraft(document, identity))
                        .map(document -> new WriterChatIdentity(key, null, document, identity.promptTitle(), true));
        // If document 9 is now unavailable, this is empty and the conversation is created from the
        // request's own identity instead.
        Optional<WriterSnapshot> intendedSnapshot =
                intended.flatMap(target -> savedDocumentSnapshot(owner, target, draftContextOf(identity)));
        // The stored subject comes from the rebuilt identity when it applied, but the prompt title
        // always comes from the request.
        WriterChatIdentity creating = intendedSnapshot.isPresent() ? intended.get() : identity;
        WriterSnapshot snapshot = intendedSnapshot.orElseGet(() ->
                createdSnapshot(owner, identity, intent));

        budget.requireRunning();
        // insertConversation returns the new conversation's id, which the first append below uses.
        int created = conversations.insertConversation(new NewConversation(
                owner, key, creating.requestedSubject(),
                json.write(creating.requestedSubject().pageParams()), json.write(snapshot),
                json.write(exchange.selection()), identity.promptTitle()));

        // The intent is consumed once the conversation exists, whether or not it was applied.
        if (intent.isPresent()) {
            // Without this, an intent that was not applied would still be found by a later create
            // or bind on the same key.
            conversations.deleteBindIntent(owner.workspaceUserId(), key);
        }

        // The conversation row is inserted before its first turn, and the result is flagged as
        // created.
        return CompletionResult.saved(created, append(budget, created, exchange), true);
    }

    private WriterSnapshot createdSnapshot(
            WriterOwner owner, WriterChatIdentity identity, Optional<WriterDocumentRef> intent) {
        // For a draft, destinationSnapshot already carries this draft context. The override
        // matters for a saved-document request, which otherwise stores a null context and could
        // never be matched against its draft later.
        WriterSnapshot snapshot = destinationSnapshot(owner, identity);
        // A conversation that started on the draft keeps the draft context so it can be matched
        // against the draft later.
        return startedOnTheDraft(identity, intent)
                ? withDraftContext(snapshot, draftContextOf(identity))
                : snapshot;
    }

    /**
     * The intent only counts when it names exactly the requested document.
     */
    private static boolean startedOnTheDraft(WriterChatIdentity identity, Optional<WriterDocumentRef> intent) {
        // Either the request may promote, or a recorded bind names the requested document.
        return identity.mayPromote()
                || intent.filter(identity.document()::equals).isPresent();
    }

    private Optional<WriterSnapshot> savedDocumentSnapshot(
            WriterOwner owner, WriterChatIdentity target, WriterSnapshot.DraftContext from) {
        try {
            // Only the unavailable exception is caught. Any other failure still aborts the
            // creation.
            return Optional.of(
                    withDraftContext(destinationSnapshot(owner, target), from));
        } catch (WriterConversationUnavailableException e) {
            // The bound document is unavailable; the request's own identity is used instead.
            return Optional.empty();
        }
    }

    /**
     * Moves the conversation onto the requested subject, keeping the draft context it was
     * created with.
     */
    private void promote(
            StoredConversation conversation, WriterChatIdentity identity, WriterSnapshot snapshot) {
        // The draft context comes from the stored conversation, not the request, so
        // continuesBoundDraft and draftOwnerMatches keep matching the original draft after the
        // move.
        WriterSnapshot bound = withDraftContext(snapshot, draftContextOf(conversation));
        conversations.promote(
                conversation.id(), identity.requestedSubject(),
                json.write(identity.requestedSubject().pageParams()), json.write(bound));
    }

    /** Retires the key before removing the conversation, so a later turn on it is refused. */
    public void delete(
            WriterOperationBudget budget, int workspaceId, String username, int conversationId) {
        WriterOwner owner = requireOwner(workspaceId, username);
        // lockById confirms, under the lock, that this id is still the key's current conversation.
        UUID key = lockById(budget, owner, conversationId);
        conversations.lockConversation(conversationId);
        budget.requireRunning();
        // Retiring before deleting means any later resolve, complete or bind on this key fails
        // requireNotRetired instead of starting a new conversation.
        conversations.retire(owner.workspaceId(), owner.workspaceUserId(), key);
        conversations.delete(owner.workspaceUserId(), conversationId);
    }

    public void rename(
            WriterOperationBudget budget, int workspaceId, String username, int conversationId,
            String title) {
        WriterOwner owner = requireOwner(workspaceId, username);
        // The returned key is not needed. The call is made for its lock and ownership check.
        lockById(budget, owner, conversationId);
        budget.requireRunning();
        conversations.rename(owner.workspaceUserId(), conversationId, title);
    }

    /** Names the conversation only if it has no name yet. */
    public boolean nameIfUnnamed(
            WriterOperationBudget budget, WriterOwner owner, int conversationId, String title) {
        // The owner is taken as given, without requireOwner. A missing or replaced conversation
        // returns false instead of throwing.
        Optional<UUID> key = conversations.findKeyById(owner.workspaceUserId(), conversationId);
        if (key.isEmpty()) {
            return false;
        }
        lockNamespace(budget, owner, key.get());
        // The key was read before the lock, so the id is checked again once the lock is held.
        if (conversations.findByKey(owner.workspaceUserId(), key.get())
                .filter(conversation -> conversation.id() == conversationId)
                .isEmpty()) {
            return false;
        }
        budget.requireRunning();
        return conversations.nameIfUnnamed(owner.workspaceUserId(), conversationId, title);
    }

    /** Derives a stable 64-bit lock id from the workspace user and the conversation key. */
    public static long lockId(int workspaceUserId, UUID conversationKey) {
        // Example input for user 42: the namespace, NUL, "42", NUL and the key's string form,
        // encoded as UTF-8 and hashed with SHA-256.
        byte[] digest = DigestUtils.sha256(
                (LOCK_NAMESPACE + LOCK_DELIMITER
                        + workspaceUserId + LOCK_DELIMITER + conversationKey)
                        .getBytes(StandardCharsets.UTF_8));
        // ByteBuffer reads big-endian by default, so the first eight digest bytes become a signed
        // long that can be negative.
        return ByteBuffer.wrap(digest, 0, Long.BYTES).getLong();
    }

    private WriterOwner requireOwner(int workspaceId, String username) {
        return workspaceUsers.findWorkspaceUserId(workspaceId, username)
                .map(member -> new WriterOwner(workspaceId, member, username))
                .orElseThrow(WriterConversationUnavailableException::new);
    }

    private UUID lockById(WriterOperationBudget budget, WriterOwner owner, int conversationId) {
        // The key must be found before its lock can be taken, so ownership is checked again after
        // locking.
        UUID key = conversations.findKeyById(owner.workspaceUserId(), conversationId)
                .orElseThrow(WriterConversationUnavailableException::new);
        lockNamespace(budget, owner, key);
        conversations.findByKey(owner.workspaceUserId(), key)
                .filter(conversation -> conversation.id() == conversationId)
                .orElseThrow(WriterConversationUnavailableException::new);
        return key;
    }

    // The budget is checked on both sides of a possibly long lock wait.
    private void lockNamespace(WriterOperationBudget budget, WriterOwner owner, UUID key) {
        // The first check avoids waiting on a lock once the budget is already exhausted. The
        // second catches a budget that ran out during the wait.
        budget.requireRunning();
        conversations.lockNamespace(lockId(owner.workspaceUserId(), key));
        budget.requireRunning();
    }

    private void requireNotRetired(WriterOwner owner, UUID key) {
        if (conversations.isRetired(owner.workspaceUserId(), key)) {
            throw new WriterConversationUnavailableException();
        }
    }

    /** A claimed id that does not match the stored conversation is refused. */
    private static void requireBoundId(
            Integer boundId, Optional<StoredConversation> stored) {
        // A null claim always passes. A non-null claim passes only when a conversation is stored
        // with that exact id: claim 12 against stored id 12 passes, and claim 12 against no stored
        // conversation throws.
        if (boundId != null
                && stored.map(StoredConversation::id)
                        .filter(boundId::equals)
                        .isEmpty()) {
            throw new WriterConversationUnavailableException();
        }
    }

    /**
     * The subject is the same when the digests match; for a draft, the draft's owner has to
     * match too.
     */
    private boolean sameSubject(StoredConversation conversation, WriterChatIdentity identity) {
        // Stored and requested subjects are compared only through their digests.
        if (!conversation.identityDigest().equals(identity.requestedSubject().digest())) {
            return false;
        }
        // A saved document's digest identifies it fully, so no owner check is needed.
        if (!identity.isDraft()) {
            return true;
        }
        // All drafts share the digest, so the owner is checked too and two drafts split into two
        // conversations.
        return draftOwnerMatches(conversation, identity);
    }

    /**
     * A stored draft conversation may be promoted when the request allows it and the draft's
     * owner matches.
     */
    private boolean promotable(StoredConversation conversation, WriterChatIdentity identity) {
        // Only a conversation still stored on the draft digest can be promoted.
        if (identity.mayPromote() && conversation.identityDigest().equals(WriterSubject.DRAFT.digest())) {
            return draftOwnerMatches(conversation, identity);
        }
        return false;
    }

    /**
     * A draft request may continue a conversation already moved off the draft, as long as it was
     * started from the same draft owner and editor view.
     */
    private boolean continuesBoundDraft(StoredConversation conversation, WriterChatIdentity identity) {
        // Applies only to a draft request against a conversation that is no longer on the draft
        // digest.
        if (!identity.isDraft() || conversation.identityDigest().equals(WriterSubject.DRAFT.digest())) {
            return false;
        }
        WriterSnapshot.DraftContext draft = draftContextOf(conversation);
        // Besides the owner, the editor view must also equal the one stored in the context.
        return draftOwnerMatches(conversation, identity)
                && draft.editorView() == identity.editorView();
    }

    /** Whether the document was saved from the requested draft's owner and editor view. */
    private static boolean isSavedFromDraft(WriterDocumentRef document, WriterChatIdentity identity) {
        // The document must share the draft's owner type, owner id and editor view.
        return identity.isDraft()
                && document.ownerType() == identity.ownerType()
                && document.ownerId() == identity.ownerId()
                && document.editorView() == identity.editorView();
    }

    private boolean draftOwnerMatches(StoredConversation conversation, WriterChatIdentity identity) {
        WriterSnapshot.DraftContext draft = draftContextOf(conversation);
        // A conversation stored without a draft context never matches. The owner type is compared
        // by its literal, because that is the form in which the context stores it.
        return draft != null
                && identity.ownerType().getLiteral().equals(draft.ownerType())
                && Objects.equals(identity.ownerId(), draft.ownerId());
    }

    private WriterSnapshot.DraftContext draftContextOf(StoredConversation conversation) {
        // A snapshot that reads back as null gives a null context, which draftOwnerMatches treats
        // as no match.
        WriterSnapshot stored = json.read(conversation.snapshot(), WriterSnapshot.class);
        return stored == null ? null : stored.draftContext();
    }

    private static WriterSnapshot.DraftContext draftContextOf(WriterChatIdentity identity) {
        return new WriterSnapshot.DraftContext(
                identity.ownerType().getLiteral(), identity.ownerId(), identity.editorView());
    }

    private static WriterSnapshot withDraftContext(
            WriterSnapshot snapshot, WriterSnapshot.DraftContext from) {
        return new WriterSnapshot(
                snapshot.version(), snapshot.subject(), snapshot.documentName(), snapshot.recordName(),
                snapshot.location(), from);
    }

    private WriterSnapshot destinationSnapshot(WriterOwner owner, WriterChatIdentity identity) {
        // The location is built before the draft/document split, so both kinds of snapshot carry
        // the same area, module label and view.
        WriterSnapshot.Location location = new WriterSnapshot.Location(
                AREAS.get(identity.ownerType()).name(), moduleLabel(identity), identity.editorView());

        if (identity.isDraft()) {
            // A draft has no document row, but its record has to exist in this workspace and not
            // be archived, so a forged owner fails exactly like a saved document does.
            WriterRecord record = destinations
                    .findRecord(owner.workspaceId(), identity.ownerType(), identity.ownerId())
                    .filter(found -> !found.archived())
                    .orElseThrow(WriterConversationUnavailableException::new);
            // A draft snapshot has no document name and always carries its own draft context.
            return new WriterSnapshot(
                    1, WriterSubject.DRAFT, null, record.name(), location,
                    new WriterSnapshot.DraftContext(
                            identity.ownerType().getLiteral(), identity.ownerId(), identity.editorView()));
        }

        // The document must belong to this workspace and to the requested owner, and that owner
        // must not be archived. Otherwise the request fails the same way as a missing document.
        WriterDocument document = destinations
                .findDocument(
                        owner.workspaceId(), identity.ownerType(), identity.ownerId(),
                        identity.requestedSubject().documentIdAsInt())
                .filter(found -> !found.owner().archived())
                .orElseThrow(WriterConversationUnavailableException::new);
        // A saved-document snapshot starts with a null draft context. Callers add one through
        // withDraftContext when it is needed.
        return new WriterSnapshot(
                1, identity.requestedSubject(), document.documentName(),
                document.owner().name(), location, null);
    }

    /**
     * The module name for the editor view. Writing on a misc analysis is labelled "Research".
     */
    private static String moduleLabel(WriterChatIdentity identity) {
        // Example: a MISC_ANALYSIS owner in the WRITING view is labelled Research, while a
        // PROPOSAL owner in WRITING is labelled Writing & Editing.
        return switch (identity.editorView()) {
            case RESEARCH -> RESEARCH;
            case PROPOSAL_WRITING -> PROPOSAL_WRITING;
            case WRITING -> identity.ownerType() == DocumentEntityType.MISC_ANALYSIS
                    ? RESEARCH
                    : WRITING_AND_EDITING;
        };
    }

    private int append(
            WriterOperationBudget budget, int conversationId, CompletedWriterExchange exchange) {
        // Checked again before the write, since create and complete both do repository work just
        // before appending.
        budget.requireRunning();
        // appendTurn returns the sequence number of the new turn, which is reported to the caller.
        return conversations.appendTurn(
                conversationId,
                new NewTurn(
                        exchange.question(), exchange.answer(), json.write(exchange.citations()),
                        json.write(exchange.sources()),
                        json.writeClarifications(exchange.clarificationAnswers()),
                        json.write(exchange.graphic())));
    }

    private WriterBinding bindExisting(
            WriterOwner owner, UUID conversationKey, int id, WriterChatIdentity identity,
            WriterSnapshot snapshot) {
        // At most HISTORY_WINDOW turns are loaded, and each keeps only its question, answer and
        // clarification answers.
        var recent = conversations.recentTurns(id, HISTORY_WINDOW);
        List<WriterExchange> window = recent.stream()
                .map(turn -> new WriterExchange(
                        turn.question(), turn.answer(),
                        json.readClarifications(turn.clarificationAnswers())))
                .toList();
        // The last turn in the returned list supplies the lastSeq that completeAfterClientLeft
        // compares against. An empty history gives 0.
        int lastSeq = recent.isEmpty() ? 0 : recent.get(recent.size() - 1).seq();
        return new WriterBinding(owner, conversationKey, id, identity, snapshot, window, lastSeq);
    }
}
