/*
 * Builds one Word comment and the three markers that anchor it: range start, range end and a
 * reference run, all carrying the comment's id. createComment appends the comment to the given
 * Comments list and returns the markers, which the caller must place in the body. Ids come from a
 * class-wide counter seeded from the clock at class load and advanced by one per comment.
 */
package com.calvitra.docx.impl;

import java.math.BigInteger;

import org.docx4j.jaxb.Context;
import org.docx4j.wml.CommentRangeEnd;
import org.docx4j.wml.CommentRangeStart;
import org.docx4j.wml.Comments;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.R;

public class CommentInfo {
    private Comments.Comment comment;
    private CommentRangeStart commentRangeStart;
    private CommentRangeEnd commentRangeEnd;
    private R commentRefRun;

    public CommentInfo(Comments.Comment comment) {
        this.comment = comment;
        // The shared id is what ties the range markers and the reference to this comment.
        this.commentRangeStart = factory.createCommentRangeStart();
        this.commentRangeStart.setId(comment.getId());
        this.commentRangeEnd = factory.createCommentRangeEnd();
        this.commentRangeEnd.setId(comment.getId());
        this.commentRefRun = factory.createR();

        R.CommentReference commentRef = factory.createRCommentReference();
        commentRef.setId(comment.getId());
        commentRefRun.getContent().add(commentRef);

    }

    static ObjectFactory factory = Context.getWmlObjectFactory();
    /**
     * One counter serves every document in the process, so ids keep rising across reports rather
     * than restarting per document.
     */
    static BigInteger commentId = BigInteger.valueOf(System.currentTimeMillis());

    public static CommentInfo createComment(Comments comments, String author, String message) {
        var comment = factory.createCommentsComment();
        comment.setId(commentId);
        comments.getComment().add(comment);
        commentId = commentId.add(BigInteger.ONE);

        // A null author leaves the author attribute unset.
        if (author != null) {
            comment.setAuthor(author);
        }

        var commentP = factory.createP();
        comment.getContent().add(commentP);

        var commentR = factory.createR();
        commentP.getContent().add(commentR);

        // split drops trailing empty strings, so "a\nb" gives text "a", a break, then text "b",
        // while "a\n" gives only "a". A null message throws here.
        var msgLines = message.split("\n");
        for (int i = 0; i < msgLines.length; i++) {
            var commentText = factory.createText();
            commentR.getContent().add(commentText);
            commentText.setValue(msgLines[i]);
            if (i < msgLines.length - 1) {
                commentR.getContent().add(factory.createBr());
            }
        }

        return new CommentInfo(comment);
    }

    public Comments.Comment getComment() {
        return comment;
    }

    public CommentRangeStart getCommentRangeStart() {
        return commentRangeStart;
    }

    public CommentRangeEnd getCommentRangeEnd() {
        return commentRangeEnd;
    }

    public R getCommentRefRun() {
        return commentRefRun;
    }
}
