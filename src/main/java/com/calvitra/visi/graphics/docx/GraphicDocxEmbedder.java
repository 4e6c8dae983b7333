/*
 * Moves diagram graphics from HTML into a Word package in two passes. extract parses the HTML,
 * decodes each tagged image's payload, and swaps every graphic that is not an illustration for a
 * paragraph holding a random marker. It keeps the payload, picture source, size and alignment per
 * marker, in document order. embed only works once the marked HTML has become paragraphs of the
 * package's main part: it renders each graphic and puts the rendered paragraphs in place of each
 * paragraph whose whole text is a marker. Rendering falls back from chart or SmartArt to drawn
 * shapes, then to the base64 picture, then to nothing, and each step down is logged.
 */
package com.calvitra.visi.graphics.docx;

import com.calvitra.docx.impl.DocxUtils;
import com.calvitra.visi.graphics.model.GraphicDiagram;
import com.calvitra.visi.graphics.model.GraphicFamily;
import com.calvitra.visi.graphics.model.GraphicPayload;

import jakarta.xml.bind.JAXBException;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.text.StringEscapeUtils;
import org.docx4j.XmlUtils;
import org.docx4j.dml.wordprocessingDrawing.Inline;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.Drawing;
import org.docx4j.wml.Jc;
import org.docx4j.wml.JcEnumeration;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.R;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class GraphicDocxEmbedder {

    private static final String GRAPHIC_SELECTOR = "img[data-vt-graphic]";

    private static final String GRAPHIC_ATTRIBUTE = "data-vt-graphic";

    private static final String MARKER_PREFIX = "VTGRAPHIC-";

    private static final Pattern MARKER = Pattern.compile(
            MARKER_PREFIX + "[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}");

    private static final String BASE64_DATA_URI = "^data:[^,]*;base64,";

    private static final long EMU_PER_PX = 9_525;

    private static final long EMU_PER_TWIP = 635;

    private static final int TITLE_FONT_HALF_POINTS = 28;

    private static final int TITLE_SPACING_AFTER_TWIPS = 120;

    private static final String CENTER = "center";

    private static final String RIGHT = "right";

    private static final String ALIGN_ATTRIBUTE = "data-align";

    private static final int FIRST_DRAWING_ID = 1_000_000;

    private static final String WORD_NAMESPACE =
            " xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"";

    /**
     * html is the input with graphics replaced by marker paragraphs; the map is keyed by those
     * markers and keeps insertion order, so drawing IDs follow document order.
     */
    public record ExtractedGraphics(String html, Map<String, ExtractedGraphic> graphicsByMarker) {
    }

    public record ExtractedGraphic(GraphicPayload payload, String pictureSrc, String pictureAlt,
                                   Integer widthPx, Integer heightPx, String align) {
        /**
         * Leaves size and alignment null, so targetSize returns null and the graphic is not
         * aligned.
         */
        public ExtractedGraphic(final GraphicPayload payload, final String pictureSrc, final String pictureAlt) {
            this(payload, pictureSrc, pictureAlt, null, null, null);
        }
    }

    public static ExtractedGraphics extract(final String html) {
        return extract(html, GraphicPayloadDecoder::decode);
    }

    /**
     * The decoder is a parameter so another decoder can be supplied; the public overload uses
     * GraphicPayloadDecoder.
     */
    static ExtractedGraphics extract(final String html,
                                     final Function<String, Optional<GraphicPayload>> decoder) {
        Map<String, ExtractedGraphic> graphics = new LinkedHashMap<>();
        // The cheap substring check skips parsing entirely when no tagged image can be present;
        // null comes back as null html with an empty map.
        if (html == null || !html.contains(GRAPHIC_ATTRIBUTE)) {
            return new ExtractedGraphics(html, graphics);
        }
        Document document = Jsoup.parseBodyFragment(html);
        // Turning off pretty printing keeps the original whitespace when the body is written back
        // out.
        document.outputSettings().prettyPrint(false);
        for (Element image : document.select(GRAPHIC_SELECTOR)) {
            // Payloads that fail to decode and illustrations leave their img untouched, so they
            // export as ordinary pictures.
            decodeQuietly(decoder, image)
                    .filter(GraphicDocxEmbedder::isDrawnNatively)
                    .ifPresent(payload -> {
                        String marker = MARKER_PREFIX + UUID.randomUUID();
                        graphics.put(marker, new ExtractedGraphic(
                                payload, image.attr("src"), image.attr("alt"),
                                pixels(image.attr("width")), pixels(image.attr("height")),
                                image.attr("data-align")));
                        replaceWithMarker(image, marker);
                    });
        }
        // Returning the original string avoids reserialising HTML that jsoup parsed but nothing
        // changed.
        if (graphics.isEmpty()) {
            return new ExtractedGraphics(html, graphics);
        }
        return new ExtractedGraphics(document.body().html(), graphics);
    }

    private static Optional<GraphicPayload> decodeQuietly(
            final Function<String, Optional<GraphicPayload>> decoder, final Element image) {
        try {
            return decoder.apply(image.attr(GRAPHIC_ATTRIBUTE));
        } catch (RuntimeException e) {
            log.warn("Graphic payload could not be decoded, exporting its picture: {}: {}",
                    e.getClass().getSimpleName(), e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * A missing attribute comes through as an empty string and fails to parse, as do non-numbers;
     * zero or negative values also give null, and targetSize treats that as unknown size.
     */
    private static Integer pixels(final String value) {
        try {
            int pixels = Integer.parseInt(value.trim());
            return pixels > 0 ? pixels : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Keeps the pixel size, converted to EMU, unless it exceeds 5,486,400 wide or 7,772,400 high;
     * then it scales by the smaller ratio so the aspect ratio holds. Example: 800 by 300 px gives
     * 7,620,000 by 2,857,500 EMU, ratios 0.72 and about 2.72, so the result is 5,486,400 by
     * round(2,857,500 × 0.72) = 2,057,400.
     */
    static GraphicSize targetSize(final ExtractedGraphic graphic) {
        if (graphic.widthPx() == null || graphic.heightPx() == null) {
            return null;
        }
        long width = graphic.widthPx() * EMU_PER_PX;
        long height = graphic.heightPx() * EMU_PER_PX;
        double widthRatio = 5_486_400.0 / width;
        double heightRatio = 7_772_400.0 / height;
        if (widthRatio >= 1 && heightRatio >= 1) {
            return new GraphicSize(width, height);
        }
        if (widthRatio <= heightRatio) {
            return new GraphicSize(5_486_400L,
                    scaled(height, widthRatio));
        }
        return new GraphicSize(scaled(width, heightRatio),
                7_772_400L);
    }

    private static long scaled(final long emu, final double ratio) {
        // The floor of 1 stops a very thin graphic from rounding down to a zero dimension.
        return Math.max(1, Math.round(emu * ratio));
    }

    private static boolean isDrawnNatively(final GraphicPayload payload) {
        return payload.diagram().family() != GraphicFamily.ILLUSTRATION;
    }

    public static void embed(final WordprocessingMLPackage pkg, final ExtractedGraphics graphics) {
        if (graphics.graphicsByMarker().isEmpty()) {
            return;
        }
        Map<String, List<P>> resolved = new LinkedHashMap<>();
        // resolved.size() is read before put, so the first graphic gets FIRST_DRAWING_ID and each
        // later one the next ID.
        graphics.graphicsByMarker().forEach((marker, graphic) ->
                resolved.put(marker, render(pkg, graphic, FIRST_DRAWING_ID + resolved.size())));
        replaceMarkers(pkg.getMainDocumentPart(), resolved);
    }

    private static List<P> render(final WordprocessingMLPackage pkg, final ExtractedGraphic graphic,
                                  final int drawingId) {
        GraphicSize size = targetSize(graphic);
        // Any runtime failure in native rendering, including title parsing, drops to the picture.
        try {
            return nativeDrawing(pkg, graphic, drawingId, size);
        } catch (RuntimeException e) {
            log.warn("Graphic {} could not be exported natively, using its picture: {}: {}",
                    drawingId, e.getClass().getSimpleName(), e.getMessage());
            // A picture that also fails yields an empty list, so the marker paragraph is simply
            // removed.
            return aligned(picture(pkg, graphic, drawingId, size), graphic.align());
        }
    }

    /**
     * Mutates the given paragraphs in place; a null, empty or "left" alignment leaves them
     * untouched.
     */
    private static List<P> aligned(final List<P> paragraphs, final String align) {
        JcEnumeration justification = justification(align);
        if (justification == null) {
            return paragraphs;
        }
        for (P paragraph : paragraphs) {
            PPr properties = paragraph.getPPr() == null ? new PPr() : paragraph.getPPr();
            Jc jc = new Jc();
            jc.setVal(justification);
            properties.setJc(jc);
            paragraph.setPPr(properties);
        }
        return paragraphs;
    }

    private static JcEnumeration justification(final String align) {
        if (CENTER.equals(align)) {
            return JcEnumeration.CENTER;
        }
        return RIGHT.equals(align) ? JcEnumeration.RIGHT : null;
    }

    private static List<P> nativeDrawing(final WordprocessingMLPackage pkg,
                                         final ExtractedGraphic graphic,
                                         final int drawingId, final GraphicSize size) {
        GraphicPayload payload = graphic.payload();
        GraphicDiagram diagram = payload.diagram();
        if (diagram.family() == GraphicFamily.CHART) {
            // Charts always render natively as one paragraph; the two-size overload is used only
            // when targetSize produced a size.
            return aligned(List.of(size == null
                            ? GraphicChartBuilder.build(pkg, diagram.chart(), drawingId)
                            : GraphicChartBuilder.build(pkg, diagram.chart(), drawingId, size)),
                    graphic.align());
        }
        // Only the SmartArt path gets a separate title paragraph; the shapes builder receives the
        // title itself.
        return smartArt(pkg, payload, drawingId, size)
                .map(smartArt -> withTitle(diagram.title(), size, graphic.align(),
                        aligned(List.of(smartArt), graphic.align())))
                .orElseGet(() -> aligned(List.of(GraphicShapesDrawingBuilder.build(
                                payload.layout(), diagram.title(), drawingId, size)),
                        graphic.align()));
    }

    private static Optional<P> smartArt(final WordprocessingMLPackage pkg,
                                        final GraphicPayload payload,
                                        final int drawingId, final GraphicSize size) {
        try {
            // A SmartArt failure does not abandon native rendering: the empty result makes
            // nativeDrawing fall back to drawn shapes.
            return GraphicSmartArtBuilder.build(pkg, payload, drawingId, size);
        } catch (RuntimeException e) {
            log.warn("Graphic {} could not be exported as SmartArt, drawing shapes: {}: {}",
                    drawingId, e.getClass().getSimpleName(), e.getMessage());
            return Optional.empty();
        }
    }

    private static List<P> picture(final WordprocessingMLPackage pkg, final ExtractedGraphic graphic,
                                   final int drawingId, final GraphicSize size) {
        try {
            byte[] image = Base64.getDecoder().decode(dataUriContent(graphic.pictureSrc()));
            BinaryPartAbstractImage imagePart = BinaryPartAbstractImage.createImagePart(pkg, image);
            // Without a size the inline is created from the image alone; with one, only the target
            // width is passed.
            Inline inline = size == null
                    ? imagePart.createImageInline(
                    null, graphic.pictureAlt(), drawingId, drawingId, false)
                    : imagePart.createImageInline(
                    null, graphic.pictureAlt(), drawingId, drawingId, size.widthEmu(), false);
            return List.of(inlineParagraph(inline));
        } catch (Exception e) {
            log.warn("Graphic {} picture could not be exported, leaving it out: {}: {}",
                    drawingId, e.getClass().getSimpleName(), e.getMessage());
            return List.of();
        }
    }

    private static String dataUriContent(final String src) {
        // replaceFirst returns the same string when the anchored prefix is absent, and that
        // equality is the test used to reject other sources.
        String content = src.replaceFirst(BASE64_DATA_URI, "");
        if (content.equals(src)) {
            throw new IllegalArgumentException("Picture source is not a base64 data URI");
        }
        return content;
    }

    private static P inlineParagraph(final Inline inline) {
        ObjectFactory factory = Context.getWmlObjectFactory();
        Drawing drawing = factory.createDrawing();
        drawing.getAnchorOrInline().add(inline);
        R run = factory.createR();
        run.getContent().add(drawing);
        P paragraph = factory.createP();
        paragraph.getContent().add(run);
        return paragraph;
    }

    private static List<P> withTitle(final String title, final GraphicSize size, final String align,
                                     final List<P> graphic) {
        if (title == null || title.isBlank()) {
            return graphic;
        }
        return Stream.concat(Stream.of(titleParagraph(title, size, align)), graphic.stream()).toList();
    }

    private static P titleParagraph(final String title, final GraphicSize size,
                                    final String align) {
        // keepNext holds the title on the same page as the graphic below it; the title text is
        // XML-escaped so it cannot break the markup.
        String xml = "<w:p" + WORD_NAMESPACE + ">"
                + "<w:pPr><w:keepNext/><w:spacing w:after=\"" + TITLE_SPACING_AFTER_TWIPS + "\"/>"
                + titleIndent(size, align)
                + "<w:jc w:val=\"center\"/></w:pPr>"
                + "<w:r><w:rPr><w:b/><w:sz w:val=\"" + TITLE_FONT_HALF_POINTS + "\"/></w:rPr>"
                + "<w:t xml:space=\"preserve\">" + StringEscapeUtils.escapeXml10(title)
                + "</w:t></w:r></w:p>";
        try {
            return (P) XmlUtils.unwrap(XmlUtils.unmarshalString(xml));
        } catch (JAXBException e) {
            // As a RuntimeException this reaches render's catch, which then exports the picture
            // instead.
            throw new IllegalStateException("Graphic title could not be parsed", e);
        }
    }

    /**
     * Narrows the centred title to sit over a graphic narrower than 5,486,400 EMU by indenting the
     * side away from the graphic. Example: width 3,000,000 gives (5,486,400 − 3,000,000) / 635 =
     * 3,915 twips after integer division, applied on the right for left-aligned graphics and on
     * the left for right-aligned ones. Centred graphics need no indent.
     */
    private static String titleIndent(final GraphicSize size, final String align) {
        long spareTwips = size == null ? 0 : Math.max(
                0, 5_486_400L - size.widthEmu()) / EMU_PER_TWIP;
        if (spareTwips == 0 || CENTER.equals(align)) {
            return "";
        }
        String side = RIGHT.equals(align) ? "left" : "right";
        return "<w:ind w:" + side + "=\"" + spareTwips + "\"/>";
    }

    private static void replaceWithMarker(final Element image, final String marker) {
        Element parent = image.parent();
        // Reusing a paragraph that holds only the image, apart from blank text, avoids an extra
        // empty paragraph; elsewhere the image becomes its own paragraph, because replaceMarkers
        // only matches paragraphs whose whole text is a marker.
        if (parent != null && parent.tagName().equals("p") && hasOnlyChild(parent, image)) {
            parent.empty().appendText(marker);
            return;
        }
        image.replaceWith(new Element("p").text(marker));
    }

    private static boolean hasOnlyChild(final Element parent, final Element child) {
        return parent.childNodes().stream()
                .allMatch(node -> node == child || isBlankText(node));
    }

    private static boolean isBlankText(final Node node) {
        return node instanceof TextNode text && text.isBlank();
    }

    /**
     * Walks the body recursively so markers inside nested containers are also found.
     */
    private static void replaceMarkers(final ContentAccessor container,
                                       final Map<String, List<P>> drawingsByMarker) {
        List<Object> content = container.getContent();
        for (int i = 0; i < content.size(); i++) {
            Object item = XmlUtils.unwrap(content.get(i));
            if (item instanceof P paragraph) {
                // The returned offset skips over the inserted paragraphs so they are not scanned
                // again.
                i += replaceIfMarker(
                        content, i, DocxUtils.getText(paragraph).trim(), drawingsByMarker);
            } else if (item instanceof ContentAccessor nested) {
                replaceMarkers(nested, drawingsByMarker);
            }
        }
    }

    private static int replaceIfMarker(final List<Object> content, final int index,
                                       final String text,
                                       final Map<String, List<P>> drawingsByMarker) {
        // matches() requires the whole trimmed paragraph text to be a marker, so a marker sitting
        // among other text is left as text.
        if (!MARKER.matcher(text).matches()) {
            return 0;
        }
        // A marker with no entry, or one whose rendering produced no paragraphs, removes the
        // paragraph outright.
        List<P> drawing = drawingsByMarker.getOrDefault(text, List.of());
        content.remove(index);
        content.addAll(index, drawing);
        // With no paragraphs inserted this is −1, so the loop's increment revisits the same index,
        // which now holds the next item.
        return drawing.size() - 1;
    }
}
