/*
 * Workspace members matching an @-mention query.
 */
package com.calvitra.comment.dto;

import com.calvitra.comment.domain.CommentUser;

import java.util.List;

public record MentionCandidatesResponse(String query, List<CommentUser> candidates) {
}
