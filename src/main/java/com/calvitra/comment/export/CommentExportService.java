/*
 * Renders every discussion of a container as cell text for exports (shred report spreadsheets):
 * one entry per anchor that has something to show, formatted by CommentThreadTextFormatter.
 */
package com.calvitra.comment.export;

import com.calvitra.comment.domain.CommentContainer;
import com.calvitra.comment.domain.CommentRow;
import com.calvitra.comment.domain.CommentUser;
import com.calvitra.comment.repository.CommentReadRepository;
import com.calvitra.comment.service.CommentThreadAssembler;
import com.calvitra.comment.service.CommentUserResolver;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Spring bean; for each anchor it runs three reads (comments, their mentions, then users), so the
 * work grows with the number of targets in the container.
 */
@Service
@RequiredArgsConstructor
public class CommentExportService {

    private final CommentReadRepository commentReadRepository;
    private final CommentThreadAssembler commentThreadAssembler;
    private final CommentUserResolver commentUserResolver;

    /** Formatted threads keyed by anchor; anchors with no live discussion are left out. */
    public Map<String, String> formattedThreadsByAnchor(CommentContainer container) {
        // The LinkedHashMap keeps the order given by findTargetIdsByAnchor, which sorts by anchor,
        // so the export lists discussions in anchor order.
        Map<String, String> formatted = new LinkedHashMap<>();
        commentReadRepository.findTargetIdsByAnchor(container).forEach((anchor, targetId) -> {
            List<CommentRow> rows = commentReadRepository.findComments(targetId);
            Map<Long, List<String>> mentions =
                    commentReadRepository.findMentionedUserNames(rows.stream().map(CommentRow::id).toList());
            Set<String> userNames = new HashSet<>();
            // Authors and mentioned names are pooled so that one resolver call covers every user
            // the discussion shows; a null author is skipped.
            rows.stream().map(CommentRow::authorUserName).filter(name -> name != null).forEach(userNames::add);
            mentions.values().forEach(userNames::addAll);
            Map<String, CommentUser> users = commentUserResolver.resolve(userNames, container.workspaceId());
            // With a null session user, equalsIgnoreCase returns false, so no exported comment is
            // marked as the caller's own.
            var discussion = commentThreadAssembler.assemble(rows, mentions, users, null);
            // The thread list is empty when the target has no rows, or only deleted top-level
            // comments without live replies; such anchors get no entry.
            if (!discussion.threads().isEmpty()) {
                formatted.put(anchor, CommentThreadTextFormatter.format(discussion.threads()));
            }
        });
        return formatted;
    }
}
