/*
 * The new body of a comment and the user names it now mentions.
 */
package com.calvitra.comment.dto;

import java.util.List;

public record EditCommentRequest(String body, List<String> mentions) {
}
