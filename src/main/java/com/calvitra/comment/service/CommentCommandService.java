/*
 * Serves the write side of comments for the caller's workspace: create (a comment or a reply),
 * bulk create, edit and delete. The body must not be blank or longer than MAX_BODY_LENGTH, and
 * every mentioned user must be an active member of the workspace. A reply must answer a live
 * top-level comment on the same item. Only the author may edit or delete a comment; deleting is a
 * soft delete. Creating records an activity entry and raises the mention/context notifications
 * after the transaction commits.
 */
package com.calvitra.comment.service;

import com.calvitra.comment.domain.CommentRow;
import com.calvitra.comment.domain.CommentTarget;
import com.calvitra.comment.domain.CommentUser;
import com.calvitra.comment.dto.BulkCommentRequest;
import com.calvitra.comment.dto.BulkCommentResponse;
import com.calvitra.comment.dto.Comment;
import com.calvitra.comment.dto.CreateCommentRequest;
import com.calvitra.comment.dto.CreatedCommentResponse;
import com.calvitra.comment.dto.DeleteCommentResponse;
import com.calvitra.comment.dto.EditCommentRequest;
import com.calvitra.comment.dto.ItemRef;
import com.calvitra.comment.enums.CommentSurface;
import com.calvitra.comment.exception.CommentNotFoundException;
import com.calvitra.comment.exception.CommentValidationException;
import com.calvitra.comment.exception.ContainerNotFoundException;
import com.calvitra.comment.exception.InvalidItemRefException;
import com.calvitra.comment.exception.ItemNotFoundException;
import com.calvitra.comment.exception.NotAuthorException;
import com.calvitra.comment.notification.CommentNotificationPublisher;
import com.calvitra.comment.notification.CommentRecipients;
import com.calvitra.comment.parser.ItemRefParser;
import com.calvitra.comment.repository.CommentReadRepository;
import com.calvitra.comment.repository.CommentWriteRepository;
import com.calvitra.comment.resolver.CommentTargetResolverRegistry;
import com.calvitra.common.ContextManagerService;
import com.calvitra.entity.Context;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Each public method takes the workspace and user name from ContextManagerService rather than from
 * the request, and runs in one transaction that also rolls back on checked exceptions.
 */
@Service
@RequiredArgsConstructor
public class CommentCommandService {

    /**
     * The limit applies to the trimmed body, so surrounding whitespace does not count toward it.
     */
    static final int MAX_BODY_LENGTH = 10_000;

    private final CommentTargetResolverRegistry resolverRegistry;
    private final CommentWriteRepository commentWriteRepository;
    private final CommentReadRepository commentReadRepository;
    private final CommentUserResolver commentUserResolver;
    private final CommentThreadAssembler commentThreadAssembler;
    private final CommentActivityRecorder commentActivityRecorder;
    private final CommentNotificationPublisher commentNotificationPublisher;
    private final ContextManagerService contextManagerService;

    /**
     * Because rollbackFor covers checked exceptions, a reply refused after getOrCreateTarget also
     * undoes a target row created for it.
     */
    @Transactional(rollbackFor = Exception.class)
    public CreatedCommentResponse create(CreateCommentRequest request)
            throws ContainerNotFoundException, ItemNotFoundException, InvalidItemRefException,
            CommentValidationException {
        Context context = contextManagerService.getContext();
        int workspaceId = context.getWorkspaceId();
        String username = context.getUsername();

        // Checks run in order: surface, item reference shape, container and item existence, then
        // body and mentions; none of them writes anything.
        CommentSurface surface = parseSurface(request.surface());
        ItemRef itemRef = ItemRefParser.parse(surface, request.itemRef());
        CommentTarget target = resolverRegistry.resolve(surface, request.containerId(), itemRef, workspaceId);
        String body = validBody(request.body());
        Set<String> mentions = validMentions(request.mentions(), workspaceId);

        // The target is fetched or created before the parent check, because the reply check
        // compares the parent's target id with this one.
        long targetId = commentWriteRepository.getOrCreateTarget(target.container(), target.anchor(), username);
        if (request.parentId() != null) {
            requireReplyable(request.parentId(), targetId, workspaceId);
        }
        long commentId = commentWriteRepository.insertComment(targetId, request.parentId(), username, body);
        // Mentions are stored with the spelling the workspace stores, as returned by
        // validMentions.
        commentWriteRepository.replaceMentions(commentId, mentions);

        commentActivityRecorder.recordCreate(target.container(), itemRef, target.itemLabel(), commentId, username);
        commentNotificationPublisher.publish(new CommentRecipients(commentId, target.container(), itemRef,
                target.itemLabel(), username, mentions));
        // Reloads the comment so the response reflects the stored row, with users resolved and the
        // mine flag set for the caller.
        return new CreatedCommentResponse(target.itemLabel(), loadComment(commentId, workspaceId, username));
    }

    @Transactional(rollbackFor = Exception.class)
    public BulkCommentResponse createBulk(BulkCommentRequest request)
            throws ContainerNotFoundException, ItemNotFoundException, InvalidItemRefException,
            CommentValidationException {
        // An empty batch is refused before the context is read.
        if (request.comments() == null || request.comments().isEmpty()) {
            throw new CommentValidationException("comments are required");
        }
        Context context = contextManagerService.getContext();
        int workspaceId = context.getWorkspaceId();
        String username = context.getUsername();
        CommentSurface surface = parseSurface(request.surface());

        // Items are checked and written one at a time; if any item fails, the whole batch rolls
        // back, including comments already inserted.
        List<Long> commentIds = new ArrayList<>(request.comments().size());
        CommentTarget first = null;
        ItemRef firstRef = null;
        for (BulkCommentRequest.Item item : request.comments()) {
            ItemRef itemRef = ItemRefParser.parse(surface, item.itemRef());
            CommentTarget target = resolverRegistry.resolve(surface, request.containerId(), itemRef, workspaceId);
            String body = validBody(item.body());
            Set<String> mentions = validMentions(item.mentions(), workspaceId);
            long targetId = commentWriteRepository.getOrCreateTarget(target.container(), target.anchor(), username);
            // Bulk items are always top-level: the parent id is null.
            long commentId = commentWriteRepository.insertComment(targetId, null, username, body);
            commentWriteRepository.replaceMentions(commentId, mentions);
            commentIds.add(commentId);
            // A notification is published for each comment, but activity is recorded once for the
            // whole batch.
            commentNotificationPublisher.publish(new CommentRecipients(commentId, target.container(), itemRef,
                    target.itemLabel(), username, mentions));
            // Keeps the first item's target and reference, which recordBulk uses to label the
            // batch.
            if (first == null) {
                first = target;
                firstRef = itemRef;
            }
        }
        // first cannot be null here, because an empty batch was refused above.
        commentActivityRecorder.recordBulk(first.container(), firstRef, first.itemLabel(), commentIds.size(), username);
        return new BulkCommentResponse(commentIds.size(), commentIds);
    }

    @Transactional(rollbackFor = Exception.class)
    public Comment edit(long commentId, EditCommentRequest request)
            throws CommentNotFoundException, NotAuthorException, CommentValidationException {
        Context context = contextManagerService.getContext();
        int workspaceId = context.getWorkspaceId();
        String username = context.getUsername();
        // Ownership is checked before the body and mentions, so a non-author gets
        // NotAuthorException even when the body is invalid.
        requireOwnLiveComment(commentId, workspaceId, username);
        String body = validBody(request.body());
        Set<String> mentions = validMentions(request.mentions(), workspaceId);
        // Mentions are replaced, not merged: names left out of the edit request are removed, and
        // an absent mentions list clears them all.
        commentWriteRepository.updateBody(commentId, body);
        commentWriteRepository.replaceMentions(commentId, mentions);
        return loadComment(commentId, workspaceId, username);
    }

    @Transactional(rollbackFor = Exception.class)
    public DeleteCommentResponse delete(long commentId) throws CommentNotFoundException, NotAuthorException {
        Context context = contextManagerService.getContext();
        requireOwnLiveComment(commentId, context.getWorkspaceId(), context.getUsername());
        // A soft delete keeps the row, so replies still hang off it; CommentThreadAssembler shows
        // it as a placeholder while live replies remain.
        commentWriteRepository.softDelete(commentId);
        return new DeleteCommentResponse(commentId, true);
    }

    /**
     * An unrecognised surface name is reported as InvalidItemRefException, which is answered as
     * 400.
     */
    private static CommentSurface parseSurface(String surface) throws InvalidItemRefException {
        return CommentSurface.parse(surface)
                .orElseThrow(() -> new InvalidItemRefException("Unknown surface: " + surface));
    }

    /**
     * The body is trimmed first, so "  hi " is stored as "hi"; after trimming, 10,000 characters
     * pass and 10,001 are refused.
     */
    private static String validBody(String body) throws CommentValidationException {
        if (body == null || body.isBlank()) {
            throw new CommentValidationException("body is required");
        }
        String trimmed = body.trim();
        if (trimmed.length() > MAX_BODY_LENGTH) {
            throw new CommentValidationException("body must be at most " + MAX_BODY_LENGTH + " characters");
        }
        return trimmed;
    }

    /** The distinct mentioned names, spelled as stored; an unknown or inactive name is refused. */
    private Set<String> validMentions(List<String> mentions, int workspaceId) throws CommentValidationException {
        if (mentions == null || mentions.isEmpty()) {
            return Set.of();
        }
        // Null and blank names are dropped, and exact duplicates merge in request order. Matching
        // ignores case, so ["user1", "USER1"] keeps two requested entries that both map to one
        // stored name, and the resolved set holds it once.
        Set<String> requested = mentions.stream().filter(Objects::nonNull).map(String::trim)
                .filter(name -> !name.isEmpty()).collect(Collectors.toCollection(LinkedHashSet::new));
        // If two stored names differ only in case, the merge function keeps the first one met, so
        // only one of them can be mentioned.
        Map<String, String> activeByLower = commentReadRepository.findActiveMemberUserNames(requested, workspaceId)
                .stream().collect(Collectors.toMap(name -> name.toLowerCase(Locale.ROOT), name -> name, (a, b) -> a));
        Set<String> resolved = new LinkedHashSet<>();
        for (String name : requested) {
            String stored = activeByLower.get(name.toLowerCase(Locale.ROOT));
            // A single unknown or unlicensed name refuses the whole request; no name is dropped
            // silently.
            if (stored == null) {
                throw new CommentValidationException("Cannot mention " + name + ": not an active member of the workspace");
            }
            resolved.add(stored);
        }
        return resolved;
    }

    /**
     * The parent must exist in this workspace, be live, be top-level and sit on the same target as
     * the new reply. CommentThreadAssembler attaches replies only to top-level rows, so a reply to
     * a reply would never be shown.
     */
    private void requireReplyable(long parentId, long targetId, int workspaceId) throws CommentValidationException {
        CommentRow parent = commentWriteRepository.findByIdAndWorkspace(parentId, workspaceId)
                .orElseThrow(() -> new CommentValidationException("Comment " + parentId + " cannot be replied to"));
        // A parent that has no target row counts as being on a different item.
        boolean sameItem = commentWriteRepository.findTargetIdOfComment(parentId).map(id -> id == targetId).orElse(false);
        if (parent.deletedAt() != null || parent.parentId() != null || !sameItem) {
            throw new CommentValidationException("Comment " + parentId + " cannot be replied to");
        }
    }

    private void requireOwnLiveComment(long commentId, int workspaceId, String username)
            throws CommentNotFoundException, NotAuthorException {
        // A deleted comment is treated as not found, so it cannot be edited or deleted again.
        CommentRow row = commentWriteRepository.findByIdAndWorkspace(commentId, workspaceId)
                .filter(comment -> comment.deletedAt() == null)
                .orElseThrow(() -> new CommentNotFoundException(commentId));
        // The author check ignores case, matching how the assembler sets the mine flag; a comment
        // with no stored author cannot be changed by anyone.
        if (row.authorUserName() == null || !row.authorUserName().equalsIgnoreCase(username)) {
            throw new NotAuthorException(commentId);
        }
    }

    private Comment loadComment(long commentId, int workspaceId, String username) {
        // orElseThrow without a supplier throws NoSuchElementException; the comment was written
        // earlier in this same transaction, so it is expected to be present.
        CommentRow row = commentWriteRepository.findByIdAndWorkspace(commentId, workspaceId).orElseThrow();
        Map<Long, List<String>> mentions = commentReadRepository.findMentionedUserNames(List.of(commentId));
        // The author is added so that one resolver call covers both the author and the mentioned
        // users.
        Set<String> names = new LinkedHashSet<>(mentions.getOrDefault(commentId, List.of()));
        if (row.authorUserName() != null) {
            names.add(row.authorUserName());
        }
        Map<String, CommentUser> users = commentUserResolver.resolve(names, workspaceId);
        return commentThreadAssembler.toComment(row, mentions, users, username);
    }
}
