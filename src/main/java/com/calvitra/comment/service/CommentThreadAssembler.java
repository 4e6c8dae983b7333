/*
 * Builds the threads of one discussion from its stored rows: top-level comments oldest first, each
 * with its replies oldest first. A deleted comment shows as a placeholder (no author, body or
 * mentions) only while it still has live replies; otherwise it is left out. commentCount counts
 * the live comments and replies. Authors and mentioned users missing from the user map are shown
 * by user name as inactive.
 */
package com.calvitra.comment.service;

import com.calvitra.comment.domain.CommentRow;
import com.calvitra.comment.domain.CommentUser;
import com.calvitra.comment.dto.Comment;
import com.calvitra.comment.dto.CommentMention;
import com.calvitra.comment.dto.CommentThread;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Component;

@Component
public class CommentThreadAssembler {

    /** The threads of a discussion and its live comment count. */
    public record AssembledDiscussion(int commentCount, List<CommentThread> threads) {
    }

    public AssembledDiscussion assemble(List<CommentRow> rows, Map<Long, List<String>> mentions,
                                        Map<String, CommentUser> users, String sessionUserName) {
        Map<Long, CommentRow> roots = new LinkedHashMap<>();
        Map<Long, List<CommentRow>> repliesByRoot = new LinkedHashMap<>();
        for (CommentRow row : rows) {
            if (row.parentId() == null) {
                roots.put(row.id(), row);
            }
        }
        for (CommentRow row : rows) {
            if (row.parentId() != null && roots.containsKey(row.parentId()) && row.deletedAt() == null) {
                repliesByRoot.computeIfAbsent(row.parentId(), id -> new ArrayList<>()).add(row);
            }
        }
        int count = 0;
        List<CommentThread> threads = new ArrayList<>();
        for (CommentRow root : roots.values()) {
            List<CommentRow> replies = repliesByRoot.getOrDefault(root.id(), List.of());
            if (root.deletedAt() != null && replies.isEmpty()) {
                continue;
            }
            if (root.deletedAt() == null) {
                count++;
            }
            count += replies.size();
            threads.add(new CommentThread(toComment(root, mentions, users, sessionUserName),
                    replies.stream().map(reply -> toComment(reply, mentions, users, sessionUserName)).toList()));
        }
        return new AssembledDiscussion(count, threads);
    }

    /** One row as a comment; a deleted row loses its author, body and mentions. */
    public Comment toComment(CommentRow row, Map<Long, List<String>> mentions, Map<String, CommentUser> users,
                             String sessionUserName) {
        boolean deleted = row.deletedAt() != null;
        if (deleted) {
            return new Comment(row.id(), row.parentId(), null, null, row.createdAt(), row.editedAt(), true, false,
                    row.migratedFromNotes(), List.of());
        }
        List<CommentMention> commentMentions = mentions.getOrDefault(row.id(), List.of()).stream()
                .map(userName -> {
                    CommentUser user = userOf(userName, users);
                    return new CommentMention(userName, CommentMention.tokenFor(userName), user.displayName(),
                            user.active());
                })
                .toList();
        boolean mine = row.authorUserName() != null && row.authorUserName().equalsIgnoreCase(sessionUserName);
        return new Comment(row.id(), row.parentId(), row.authorUserName() == null ? null : userOf(row.authorUserName(), users),
                row.body(), row.createdAt(), row.editedAt(), false, mine, row.migratedFromNotes(), commentMentions);
    }

    private static CommentUser userOf(String userName, Map<String, CommentUser> users) {
        CommentUser user = users.get(userName);
        return Objects.requireNonNullElseGet(user, () -> new CommentUser(userName, userName, false));
    }
}
