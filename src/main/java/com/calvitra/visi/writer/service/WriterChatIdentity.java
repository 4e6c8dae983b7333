/*
 * Validates the chat fields of a Writer request into an immutable identity, and derives the
 * subject that a chat's prompts concern. parse checks, in order, the key, the conversation id, the
 * owning record, the document id, the editor view and the prompt title, and throws
 * InvalidConversationIdentityException at the first failure. pageSubject applies the same owner
 * and document rules to a Page that has no key. A document id of "new" marks a draft, and the
 * accessors at the end read through to the nested document reference.
 */
package com.calvitra.visi.writer.service;

import com.calvitra.documentstore.db.enums.DocumentEntityType;
import com.calvitra.visi.entity.VisiWriterChatFields;
import com.calvitra.visi.writer.dto.WriterDocumentRef;
import com.calvitra.visi.writer.dto.WriterEditorView;
import com.calvitra.visi.writer.dto.WriterSubject;
import com.calvitra.visi.writer.exception.InvalidConversationIdentityException;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * The Writer conversation's caller-declared identity.
 */
public record WriterChatIdentity(
        UUID conversationKey,
        Integer conversationId,
        WriterDocumentRef document,
        String promptTitle,
        boolean promoteFromNew
) {
    /**
     * The length is counted after trimming, so a 200-character title with spaces around it still
     * passes.
     */
    public static final int MAX_PROMPT_TITLE_LENGTH = 200;

    /**
     * Only these four owner types pass parse and pageSubject; any other type that lookupLiteral
     * returns is rejected just like an unknown literal.
     */
    private static final Set<DocumentEntityType> OWNER_TYPES = Set.of(
            DocumentEntityType.PROPOSAL, DocumentEntityType.CONTRACT,
            DocumentEntityType.OPPORTUNITY, DocumentEntityType.MISC_ANALYSIS);

    /**
     * Allows at most ten digits with no leading zero, so "0" and "007" fail; isDatabaseId adds the
     * int range check.
     */
    private static final Pattern POSITIVE_INTEGER = Pattern.compile("[1-9]\\d{0,9}");
    private static final Pattern CANONICAL_UUID =
            Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

    /**
     * Absent for a caller without a key. A conversation id without a key, or a key that is not
     * a UUID, is an error.
     *
     * @throws InvalidConversationIdentityException when the identity is incomplete or malformed
     */
    public static Optional<WriterChatIdentity> parse(VisiWriterChatFields request) {
        // A blank or whitespace-only key counts as absent, so such a request has no identity
        // unless it also sends a conversation id.
        String key = StringUtils.trimToNull(request.getConversationKey());
        if (key == null) {
            if (request.getConversationId() != null) {
                throw new InvalidConversationIdentityException(
                        "A conversation id needs its conversation key");
            }
            return Optional.empty();
        }
        // Either case is accepted, but only in the canonical 8-4-4-4-12 form.
        if (!CANONICAL_UUID.matcher(key.toLowerCase()).matches()) {
            throw new InvalidConversationIdentityException("The conversation key is not a UUID");
        }
        Integer conversationId = request.getConversationId();
        // Null is allowed and means no conversation id was sent; zero and negative values are
        // rejected.
        if (conversationId != null && conversationId <= 0) {
            throw new InvalidConversationIdentityException("The conversation id is not positive");
        }
        DocumentEntityType ownerType = DocumentEntityType.lookupLiteral(request.getEntityType());
        // Every chat, draft or not, needs a supported owning record.
        if (ownerType == null || !OWNER_TYPES.contains(ownerType)
                || request.getEntityId() == null || request.getEntityId() <= 0) {
            throw new InvalidConversationIdentityException("A Writer chat needs its owning record");
        }
        String documentId = StringUtils.trimToNull(request.getDocumentId());
        // "new" passes as the draft marker; anything else must be a positive id within int range,
        // so "42" passes while "4.2" and "-1" fail.
        if (documentId == null || (!"new".equals(documentId) && !isDatabaseId(documentId))) {
            throw new InvalidConversationIdentityException("A Writer chat needs its document");
        }
        // A blank view falls back to the owner type's default; a named view must parse and also
        // apply to this owner type, or the call throws.
        WriterEditorView editorView = editorView(request.getEditorView(), ownerType);
        String promptTitle = StringUtils.trimToNull(request.getPromptTitle());
        if (promptTitle != null && promptTitle.length() > MAX_PROMPT_TITLE_LENGTH) {
            throw new InvalidConversationIdentityException("The shortcut label is too long");
        }
        // Only Boolean.TRUE sets promoteFromNew, so a missing flag reads as false.
        return Optional.of(new WriterChatIdentity(UUID.fromString(key), conversationId,
                new WriterDocumentRef(ownerType, request.getEntityId(), documentId, editorView),
                promptTitle, Boolean.TRUE.equals(request.getPromoteFromNew())));
    }

    /**
     * Turns a Page into the subject its generated prompts are: the draft marker, a document
     * id, or an error.
     */
    public static WriterSubject pageSubject(String entityType, Integer entityId, String documentId) {
        DocumentEntityType ownerType = DocumentEntityType.lookupLiteral(entityType);
        if (ownerType == null || !OWNER_TYPES.contains(ownerType)
                || entityId == null || entityId <= 0) {
            throw new InvalidConversationIdentityException("This Page needs its owning record");
        }
        String document = StringUtils.trimToNull(documentId);
        // The owner is checked before the draft marker, so even a draft Page needs a supported
        // owner with a positive id.
        if ("new".equals(document)) {
            return WriterSubject.DRAFT;
        }
        if (document == null || !isDatabaseId(document)) {
            throw new InvalidConversationIdentityException("This Page needs its document");
        }
        return new WriterSubject(ownerType.getLiteral(), entityId, document);
    }

    private static boolean isDatabaseId(String value) {
        // The regex keeps parseLong from overflowing; "2147483648" has ten digits and matches, but
        // it is above Integer.MAX_VALUE and is rejected.
        return POSITIVE_INTEGER.matcher(value).matches()
                && Long.parseLong(value) <= Integer.MAX_VALUE;
    }

    private static WriterEditorView editorView(String requested, DocumentEntityType ownerType) {
        if (StringUtils.isBlank(requested)) {
            return WriterEditorView.defaultFor(ownerType);
        }
        return WriterEditorView.parse(requested)
                .filter(view -> view.appliesTo(ownerType))
                .orElseThrow(() -> new InvalidConversationIdentityException("Unknown editor view"));
    }

    public DocumentEntityType ownerType() {
        return document.ownerType();
    }

    public int ownerId() {
        return document.ownerId();
    }

    public String documentId() {
        return document.documentId();
    }

    public WriterEditorView editorView() {
        return document.editorView();
    }

    public boolean isDraft() {
        return "new".equals(documentId());
    }

    /**
     * A draft yields the shared DRAFT subject without owner details; otherwise the subject carries
     * the owner literal, owner id and document id.
     */
    public WriterSubject requestedSubject() {
        return isDraft()
                ? WriterSubject.DRAFT
                : new WriterSubject(ownerType().getLiteral(), ownerId(), documentId());
    }

    /**
     * Promotion is allowed only when the caller asked for it and the chat now names a saved
     * document rather than "new".
     */
    public boolean mayPromote() {
        return promoteFromNew && !isDraft();
    }
}
