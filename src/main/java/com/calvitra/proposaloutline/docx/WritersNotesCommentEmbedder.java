/*
 * Carries writer's notes from outline HTML into an exported DOCX through two calls that surround
 * the HTML-to-DOCX conversion: extract before it and embed after it, both using the same
 * ExtractedComments. extract swaps each note attribute for a random marker in the element's text
 * and stores the note under that marker. embed finds each marker in the converted paragraphs and
 * strips it. It then adds the note to the comments part under a fresh id and wraps the paragraph
 * in a comment range. Note HTML becomes comment paragraphs made of plain and bold runs.
 */
package com.calvitra.proposaloutline.docx;

import com.calvitra.docx.impl.DocxUtils;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.CommentsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.CTMarkup;
import org.docx4j.wml.CommentRangeEnd;
import org.docx4j.wml.CommentRangeStart;
import org.docx4j.wml.Comments;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.Text;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * Moves writer's-note comments from the outline's HTML into the exported DOCX. Each marked element
 * has its note replaced by a unique text marker; after conversion, the paragraph carrying a marker
 * gets the note as a Word comment anchored to the whole paragraph, and the marker text is removed.
 */
public final class WritersNotesCommentEmbedder {

    /** The editor's marker attribute; its value carries the comment text. */
    public static final String COMMENT_ATTRIBUTE = "data-vt-writers-comment";

    /** The marker-text prefix; followed by a random UUID. */
    static final String MARKER_PREFIX = "VTWRITERSCOMMENT-";

    /**
     * Author and initials written on every comment this class creates.
     */
    private static final String AUTHOR = "ExampleVendor";
    private static final String INITIALS = "EV";
    private static final String PRESERVE_SPACE = "preserve";

    /**
     * Matches the prefix followed by a hyphenated lowercase-hex UUID, the form UUID.toString
     * produces, so only markers made by extract are recognised.
     */
    private static final Pattern MARKER = Pattern.compile(
        Pattern.quote(MARKER_PREFIX) + "[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}");

    private static final ObjectFactory FACTORY = Context.getWmlObjectFactory();

    /** The HTML with note markers in their place, and the notes by the marker each wears. */
    public record ExtractedComments(String html, Map<String, String> commentsByMarker) {}

    private WritersNotesCommentEmbedder() {}

    /**
     * Replaces every element's note attribute with a unique marker appended to its text, and
     * collects the notes by marker.
     */
    public static ExtractedComments extract(String html) {
        // Insertion order keeps the notes in the document order of the marked elements.
        Map<String, String> commentsByMarker = new LinkedHashMap<>();
        // Parsing is skipped when the attribute name cannot occur; a null html passes through with
        // an empty map.
        if (html == null || !html.contains(COMMENT_ATTRIBUTE)) {
            return new ExtractedComments(html, commentsByMarker);
        }
        Document document = Jsoup.parseBodyFragment(html);
        // Without pretty printing, the serialised HTML gains no added whitespace or line breaks
        // that the conversion could turn into text.
        document.outputSettings().prettyPrint(false);
        for (Element paragraph : document.select("[" + COMMENT_ATTRIBUTE + "]")) {
            // A random UUID for each element keeps markers unique, even when two notes are
            // identical.
            String marker = MARKER_PREFIX + UUID.randomUUID();
            commentsByMarker.put(marker, paragraph.attr(COMMENT_ATTRIBUTE));
            paragraph.removeAttr(COMMENT_ATTRIBUTE);
            // The marker goes at the end of the element's text, so after conversion it sits in the
            // paragraph built from that element.
            paragraph.appendText(marker);
        }
        // parseBodyFragment wraps the input in html and body elements, so only the body's inner
        // HTML is returned.
        return new ExtractedComments(document.body().html(), commentsByMarker);
    }

    /**
     * Attaches a comment to the paragraph wearing each marker, and removes the marker text from
     * the paragraph. A marker with no collected note is removed without adding a comment.
     *
     * @throws Docx4JException if the comments part cannot be read
     */
    public static void embed(WordprocessingMLPackage pkg, ExtractedComments extracted) throws Docx4JException {
        // With no notes the package is left untouched, and no comments part is created.
        if (extracted.commentsByMarker().isEmpty()) {
            return;
        }
        MainDocumentPart mainPart = pkg.getMainDocumentPart();
        Comments comments = commentsOf(mainPart);
        // Ids start above any comments already in the package, so new ones never collide with
        // them.
        BigInteger nextId = nextCommentId(comments);

        for (P paragraph : DocxUtils.getAllElementFromObject(mainPart, P.class)) {
            // Only the first marker in a paragraph's text is handled.
            Matcher marker = MARKER.matcher(DocxUtils.getText(paragraph));
            if (!marker.find()) {
                continue;
            }
            // The marker is removed even when no note is mapped to it, so marker text never stays
            // in the document.
            removeMarker(paragraph, marker.group());
            String commentHtml = extracted.commentsByMarker().get(marker.group());
            if (commentHtml == null) {
                continue;
            }
            comments.getComment().add(comment(nextId, commentHtml));
            anchor(paragraph, nextId);
            // Each added comment uses up one id, which its comment, range markers and reference
            // run all share.
            nextId = nextId.add(BigInteger.ONE);
        }
    }

    /** The package's comments part, created when absent. */
    private static Comments commentsOf(MainDocumentPart mainPart) throws Docx4JException {
        CommentsPart part = mainPart.getCommentsPart();
        if (part == null) {
            part = new CommentsPart();
            addCommentsPart(mainPart, part);
        }
        // An existing part may hold no contents yet, so an empty comments element is set before it
        // is read.
        if (part.getContents() == null) {
            part.setJaxbElement(FACTORY.createComments());
        }
        return part.getContents();
    }

    /** Adds the comments part as a target of the main document part. */
    private static void addCommentsPart(MainDocumentPart mainPart, CommentsPart part) {
        try {
            mainPart.addTargetPart(part);
        } catch (InvalidFormatException e) {
            // Rethrown unchecked, so callers only declare Docx4JException.
            throw new IllegalStateException("Comments part could not be added to the document", e);
        }
    }

    /** Ids continue after the highest existing comment id, starting at zero when there is none. */
    private static BigInteger nextCommentId(Comments comments) {
        // For existing ids 0 and 3 the next id is 4; with no comments it is 0.
        return comments.getComment().stream()
            .map(CTMarkup::getId)
            .max(BigInteger::compareTo)
            .map(id -> id.add(BigInteger.ONE))
            .orElse(BigInteger.ZERO);
    }

    private static void removeMarker(P paragraph, String marker) {
        for (R run : DocxUtils.getAllElementFromObject(paragraph, R.class)) {
            List<Text> textRuns = DocxUtils.getAllElementFromObject(run, Text.class);
            // Every text element of the run loses the marker, and a run left with only empty text
            // is then taken out of the paragraph. Paragraph content may hold JAXBElement wrappers,
            // so each item is unwrapped before it is compared with the run by identity. Only runs
            // held directly by the paragraph are removed this way.
            textRuns.forEach(text -> text.setValue(text.getValue().replace(marker, "")));
            if (!textRuns.isEmpty() && textRuns.stream().allMatch(text -> text.getValue().isEmpty())) {
                paragraph.getContent().removeIf(item -> XmlUtils.unwrap(item) == run);
            }
        }
    }

    /** A full-paragraph anchor: range markers around the content, followed by the reference run. */
    private static void anchor(P paragraph, BigInteger id) {
        CommentRangeStart start = FACTORY.createCommentRangeStart();
        start.setId(id);
        CommentRangeEnd end = FACTORY.createCommentRangeEnd();
        end.setId(id);
        R.CommentReference reference = FACTORY.createRCommentReference();
        reference.setId(id);
        R referenceRun = FACTORY.createR();
        referenceRun.getContent().add(reference);

        // The range start goes before all existing content and the end goes after it, so the
        // comment covers the whole paragraph; the reference run comes after the end marker.
        paragraph.getContent().add(0, start);
        paragraph.getContent().add(end);
        paragraph.getContent().add(referenceRun);
    }

    private static Comments.Comment comment(BigInteger id, String commentHtml) {
        Comments.Comment comment = FACTORY.createCommentsComment();
        comment.setId(id);
        comment.setAuthor(AUTHOR);
        comment.setInitials(INITIALS);
        // Each top-level element of the note HTML becomes one comment paragraph; text lying
        // directly in the body, outside any element, produces none.
        for (Element line : Jsoup.parseBodyFragment(commentHtml).body().children()) {
            comment.getContent().add(paragraph(line));
        }
        return comment;
    }

    /** Each child of a comment line becomes a run; <strong> elements become bold runs. */
    private static P paragraph(Element line) {
        P paragraph = FACTORY.createP();
        for (Node node : line.childNodes()) {
            // Text nodes keep their exact text. Any child element is flattened into one run
            // holding all its text, bold only when the element is strong, so deeper formatting
            // inside it is lost. Other node kinds are skipped.
            if (node instanceof TextNode text) {
                paragraph.getContent().add(run(text.getWholeText(), false));
            } else if (node instanceof Element element) {
                paragraph.getContent().add(run(element.wholeText(), "strong".equals(element.tagName())));
            }
        }
        return paragraph;
    }

    private static R run(String value, boolean bold) {
        Text text = FACTORY.createText();
        text.setValue(value);
        // Preserving space keeps leading and trailing spaces, which Word would otherwise drop from
        // the text element.
        text.setSpace(PRESERVE_SPACE);

        R run = FACTORY.createR();
        run.getContent().add(text);
        if (bold) {
            RPr properties = FACTORY.createRPr();
            // Only bold runs get run properties; plain runs carry none.
            properties.setB(new BooleanDefaultTrue());
            run.setRPr(properties);
        }
        return run;
    }
}
