/*
 * Converts between DOCX packages and the HTML used by the editor, and extracts or applies heading
 * outline data. On import, convertDocxToHtml loads the package, repairs styles, strips headers and
 * footers, exports to HTML, then weaves back list nesting, header rows and heading tags before
 * normaliseImportedHtml tidies images and spaces. On export, createDocxFromHtml sanitises the HTML
 * with cleanXhtml, rewrites it with formatHtmlForWord, imports it through the XHTML importer and
 * then shrinks oversized tables. Both directions pass through protectRepeatedSpaces, so runs of
 * spaces survive the trip. All state is static and immutable, apart from the documents and
 * packages each call mutates in place.
 */
package com.calvitra.nextgen.util;

import com.calvitra.docx.impl.DocxStyleCycleGuard;
import com.calvitra.docx.impl.DocxUtils;
import com.calvitra.nextgen.domain.HtmlEntity;
import com.calvitra.utils.SystemUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;
import org.docx4j.Docx4J;
import org.docx4j.XmlUtils;
import org.docx4j.convert.in.xhtml.FormattingOption;
import org.docx4j.convert.in.xhtml.XHTMLImporterImpl;
import org.docx4j.convert.out.HTMLSettings;
import org.docx4j.docProps.core.CoreProperties;
import org.docx4j.docProps.core.ObjectFactory;
import org.docx4j.docProps.core.dc.elements.SimpleLiteral;
import org.docx4j.jaxb.Context;
import org.docx4j.model.images.ConversionImageHandler;
import org.docx4j.model.structure.PageSizePaper;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.DocumentSettingsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.StyleDefinitionsPart;
import org.docx4j.wml.Body;
import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.CTCompat;
import org.docx4j.wml.CTCompatSetting;
import org.docx4j.wml.CTSettings;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.RPr;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.TblGrid;
import org.docx4j.wml.TblGridCol;
import org.docx4j.wml.TblPr;
import org.docx4j.wml.TblWidth;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Tr;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.safety.Safelist;
import org.jsoup.select.Elements;

/**
 * Utility class for HTML and DOCX document processing operations.
 * Provides methods for converting between HTML and DOCX formats.
 */
public class DocumentEditorUtil {
  /**
   * Matches one entity reference at a time; the lazy quantifier makes "&a;&b;" yield two matches
   * rather than one spanning both, and whitespace inside stops a match.
   */
  private static final Pattern ENTITY_PATTERN = Pattern
    .compile("(&\\S+?;)");

  private static final String TABLE = "table";

  private static final String STYLE = "style";

  private static final String APTOS = "Aptos";

  // Compatibility setting that makes Word render the document in compatibility mode 15.
  private static final String COMPATIBILITY_MODE = "compatibilityMode";
  private static final String CURRENT_COMPATIBILITY_MODE = "15";
  private static final String WORD_COMPAT_URI = "http://schemas.microsoft.com/office/word";

  /**
   * Tags whose style attribute formatHtmlForWord replaces with the base style, keeping only any
   * text-align declaration.
   */
  private static final String[] SUPPORTED_TAGS = {"p", "h1", "h2", "h3", "h4", "h5", "h6"};
  private static final String BORDER_STYLE = "border: 1px solid black;";
  private static final String TABLE_STYLE = "border-collapse: collapse;";
  private static final String BASE_STYLE = "margin: 0; padding: 0;";
  /**
   * The placeholder is filled with the font family, so "Aptos" gives "margin: 0; padding: 0;
   * font-family: Aptos, sans-serif;", whose trailing semicolon lets appendStyleAttribute join with
   * a single space.
   */
  private static final String BASE_STYLE_WITH_FONT = "margin: 0; padding: 0; font-family: %s, sans-serif;";
  private static final String STYLE_SEPARATOR = "; ";
  private static final int MAX_HEADING_LEVEL = 6;
  private static final String DATA_ALIGN = "data-align";
  private static final String[] WHITELISTED_TAGS = {"h1", "h2", "h3", "h4", "h5", "h6", "table", "thead", "tbody",
      "tfoot", "tr", "td", "th", "caption"};
  /**
   * Removed from the safelist after Safelist.basic() has added it, so line breaks are stripped by
   * the cleaner.
   */
  private static final String[] NON_WHITELISTED_TAGS = {"br"};
  private static final String[] STYLED_TAGS = {"p", "span", "em", "strong", "ul", "ol", "li", "table", "thead",
      "tbody", "tfoot", "tr", "td", "th"};
  private static final String[] HEADING_TAGS = {"h1", "h2", "h3", "h4", "h5", "h6"};
  /**
   * Attribute carrying a heading's outline item id; kept on headings by cleanXhtml and written by
   * applyOutlineHeadings.
   */
  static final String DATA_OUTLINE_ITEM_ID = "data-outline-item-id";
  private static final String IMG = "img";
  /**
   * Image source value that normaliseImportedHtml treats as the exporter's marker for an image
   * that could not be read.
   */
  public static final String UNSUPPORTED_IMAGE_SRC = "vt-unsupported-image";
  private static final String UNSUPPORTED_IMAGE_TEXT = "[Image could not be imported]";
  private static final String EXPORTER_SHAPE_PLACEHOLDER = "[null img]";
  private static final String ALT = "alt";
  private static final String TITLE_ATTR = "title";
  private static final String DATA_VT_GRAPHIC = "data-vt-graphic";
  private static final String DATA_VT_GRAPHIC_ID = "data-vt-graphic-id";
  private static final String DEFAULT_STYLE_NAME = "Normal";
  private static final String HEADING_STYLE_ID_PREFIX = "Heading";

  private DocumentEditorUtil() {
    throw new IllegalStateException("Utility class");
  }

  /**
   * Returns the lowercase hex SHA-256 digest of the UTF-8 bytes of the input.
   */
  public static String sha256Hex(String input) {
    try {
      // Each byte becomes exactly two lowercase hex digits, and %02x formats negative bytes
      // unsigned (-1 gives "ff"), so the result is always 64 characters.
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      byte[] hash = md.digest(input.getBytes(StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder(hash.length * 2);
      for (byte b : hash) {
        sb.append(String.format("%02x", b));
      }
      return sb.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("SHA-256 not available", e);
    }
  }

  /**
   * Image handler that drops every image.
   */
  private static final ConversionImageHandler DROP_IMAGES = (pic, rel, part) -> null;

  // Selector for all the heading tags.
  // jsoup's selector syntax takes a comma-joined list of simple selectors.
  static final String HEADING_SELECTOR = "h1, h2, h3, h4, h5, h6";

  // Paragraphs carrying a Heading<n> class.
  private static final String HEADING_PARAGRAPH_SELECTOR = "p[class~=Heading\\d]";

  /**
   * Converts a DOCX input stream to an HTML string, dropping every image.
   * A caller that keeps images must supply its own handler via
   * {@link #convertDocxToHtml(InputStream, ConversionImageHandler)}.
   *
   * @param inputStream the DOCX file input stream
   * @return the HTML representation
   * @throws Docx4JException if conversion fails
   * @throws IOException     if reading fails
   */
  public static String convertDocxToHtml(InputStream inputStream) throws Docx4JException, IOException {
    // Images are dropped because the default handler returns null for every picture.
    return convertDocxToHtml(inputStream, DROP_IMAGES);
  }

  /**
   * Converts with the given image handler; the package is mutated while loading, so the steps
   * below run in a fixed order and each later step relies on the earlier ones.
   */
  public static String convertDocxToHtml(InputStream inputStream, ConversionImageHandler imageHandler)
      throws Docx4JException, IOException {
    WordprocessingMLPackage wordMLPackage = WordprocessingMLPackage.load(inputStream);
    // Runs before the cycle guard and the exporter, so typeless styles are gone and a Normal style
    // exists before the style tree is walked.
    ensureNormalStyleExists(wordMLPackage);
    // Reject cyclic basedOn/next chains before any exporter walks the tree.
    DocxStyleCycleGuard.checkPackageHasNoCyclicStyles(wordMLPackage);
    // Headers and footers are not part of the imported content, so drop
    // their references before the exporter runs.
    detachHeadersAndFooters(wordMLPackage);
    // Harvest list metadata from the DOCX before the exporter runs and weave
    // it back in afterwards.
    DocxListItems.ListParagraphs listParagraphs = DocxListItems.read(wordMLPackage);
    // Likewise read the table header row flags before conversion and promote
    // the header cells afterwards.
    List<Boolean> styledHeaderRows = DocxTableHeaders.read(wordMLPackage);
    // The settings tie the exporter to this package and to the caller's image handler.
    HTMLSettings htmlSettings = Docx4J.createHTMLSettings();
    htmlSettings.setOpcPackage(wordMLPackage);
    htmlSettings.setImageHandler(imageHandler);
    try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      VisitorHtmlExporter.INSTANCE.export(htmlSettings, out);
      // List nesting is restored first and header cells promoted on that result, each using data
      // read from the package before export, since the exported HTML no longer carries it.
      String html = DocxTableHeaders.promote(
          DocxListItems.nest(out.toString(StandardCharsets.UTF_8), listParagraphs), styledHeaderRows);
      // Heading paragraphs become h-tags before normalisation, so image alignment can be read from
      // the resulting h1-h6 as well as from p.
      return normaliseImportedHtml(promoteHeadingParagraphsToTags(html));
    } catch (StackOverflowError e) {
      // Malformed style chains can drive the exporter into unbounded
      // recursion; report that as a conversion failure.
      throw new Docx4JException("Stack overflow converting document to HTML", e);
    }
  }

  /**
   * Cleans up the exporter's HTML: replaces the unsupported-image placeholder
   * with text, drops images without a source, copies the enclosing paragraph's
   * center/right alignment onto each image's {@code data-align}, converts point
   * dimensions to pixels, drops the exporter's {@code [null img]} spans, protects
   * repeated spaces and serialises without pretty-printing.
   */
  private static String normaliseImportedHtml(String html) {
    // Parsing wraps the fragment in html/head/body, and the whole document is serialised back at
    // the end.
    Document doc = Jsoup.parse(html);
    for (Element img : doc.select("img")) {
      String src = img.attr("src");
      if (UNSUPPORTED_IMAGE_SRC.equals(src)) {
        // The exporter's placeholder for an image that couldn't be read:
        // surface a visible marker instead.
        img.replaceWith(new TextNode(UNSUPPORTED_IMAGE_TEXT));
      } else if (src.isBlank()) {
        // An image without a source would be loaded as a self-referencing URL.
        img.remove();
      } else {
        // Only images that keep a real source get their alignment and size adjusted.
        applyAlignmentFromParagraph(img);
        convertPointDimensionsToPixels(img);
      }
    }
    // The exporter emits `[null img]` for an image with no resolvable target;
    // drop it rather than render it as visible noise.
    for (Element span : doc.select("span")) {
      // Compares the span's full text, so a span that holds other text alongside the placeholder
      // is kept.
      if (EXPORTER_SHAPE_PLACEHOLDER.equals(span.text())) {
        span.remove();
      }
    }
    // Starts with no preceding space, so the first run in the body is treated as a fresh run.
    protectRepeatedSpaces(doc.body(), false);
    return withoutPrettyPrint(doc).html();
  }

  /**
   * Turns off pretty-printing on the document's output settings and returns the
   * document, for chaining at the point the tree is serialised to HTML.
   */
  public static Document withoutPrettyPrint(Document doc) {
    // Without this jsoup would reindent the output and add whitespace that protectRepeatedSpaces
    // and the importers would then see as content.
    doc.outputSettings().prettyPrint(false);
    return doc;
  }

  /**
   * Only plain digit strings such as "72" are converted; values with units or decimals, like
   * "72pt" or "7.5", are left as they are.
   */
  private static final Pattern WHOLE_NUMBER = Pattern.compile("\\d+");

  /**
   * Covers the characters jsoup treats as HTML whitespace; a non-breaking space is not in the
   * class, so an already protected run is not matched again.
   */
  private static final Pattern WHITESPACE_RUN = Pattern.compile("[ \\t\\n\\r\\f]+");
  private static final Pattern TRAILING_WHITESPACE = Pattern.compile("[ \\t\\n\\r\\f]+$");
  private static final char SPACE = ' ';
  private static final char NBSP = '\u00a0';

  private static final int POINTS_PER_INCH = 72;

  private static final int CSS_PIXELS_PER_INCH = 96;

  // Image sizes given as whole numbers of points are converted to CSS pixels.
  private static void convertPointDimensionsToPixels(Element img) {
    pointsToPixels(img, "width");
    pointsToPixels(img, "height");
  }

  private static void pointsToPixels(Element img, String attribute) {
    String points = img.attr(attribute);
    if (!WHOLE_NUMBER.matcher(points).matches()) {
      return;
    }
    // Scales by 96/72 and rounds to the nearest pixel: 72 points give 96 pixels and 10 points give
    // 13.33, stored as 13.
    long pixels = Math.round(Long.parseLong(points) * (double) CSS_PIXELS_PER_INCH / POINTS_PER_INCH);
    img.attr(attribute, String.valueOf(pixels));
  }

  // Copies a center/right text-align of the image's enclosing paragraph onto
  // the image's own `data-align`; `formatHtmlForWord` later re-emits it as
  // `style="text-align: …"`.
  private static final List<String> SUPPORTED_IMAGE_ALIGNMENTS = List.of("center", "right");

  /**
   * Inline tags skipped when searching upward from an image for the block that holds its
   * alignment.
   */
  private static final List<String> INLINE_WRAPPER_TAGS = List.of("span", "em", "strong", "b", "i",
      "u", "a");

  /**
   * Only these blocks lend their alignment to an image; an image directly in a div or td gets
   * none.
   */
  private static final List<String> ALIGNABLE_BLOCK_TAGS = List.of("p", "h1", "h2", "h3", "h4",
      "h5", "h6");

  private static void applyAlignmentFromParagraph(Element img) {
    // Walk up past inline wrappers (e.g. `<p><span><img/></span></p>`) to
    // reach the enclosing paragraph before reading its style.
    Element paragraph = enclosingParagraph(img);
    if (paragraph == null) {
      return;
    }
    String alignment = textAlignValue(paragraph.attr(STYLE));
    if (SUPPORTED_IMAGE_ALIGNMENTS.contains(alignment)) {
      img.attr(DATA_ALIGN, alignment);
    }
  }

  private static Element enclosingParagraph(Element img) {
    Element ancestor = img.parent();
    // Climbs through any number of nested inline wrappers, so `<p><a><span><img/></span></a></p>`
    // still reaches the p.
    while (ancestor != null && INLINE_WRAPPER_TAGS.contains(ancestor.tagName())) {
      ancestor = ancestor.parent();
    }
    // Returns null both when the root is reached and when the first non-inline ancestor is not a
    // paragraph or heading.
    if (ancestor == null || !ALIGNABLE_BLOCK_TAGS.contains(ancestor.tagName())) {
      return null;
    }
    return ancestor;
  }

  private static String textAlignValue(String style) {
    String declaration = extractTextAlign(style);
    int separator = declaration.indexOf(':');
    // Takes everything after the first colon, so "text-align:right" gives "right"; no declaration
    // gives "", and the comparison in applyAlignmentFromParagraph is case-sensitive.
    return separator < 0 ? "" : declaration.substring(separator + 1).trim();
  }

  /**
   * Removes all header/footer references from the body's section properties
   * and from every paragraph's section properties.
   */
  private static void detachHeadersAndFooters(WordprocessingMLPackage wordMLPackage) {
    // Section properties live both on the body, for the last section, and on the paragraphs that
    // end earlier sections, so both places are cleared.
    Body body = wordMLPackage.getMainDocumentPart().getJaxbElement().getBody();
    clearHeaderFooterReferences(body.getSectPr());
    for (P paragraph : DocxUtils.getAllElementFromObject(body, P.class)) {
      PPr paragraphProperties = paragraph.getPPr();
      if (paragraphProperties != null) {
        clearHeaderFooterReferences(paragraphProperties.getSectPr());
      }
    }
    // Refreshes the document model so its section list reflects the removed references before
    // export.
    wordMLPackage.getDocumentModel().refresh();
  }

  private static void clearHeaderFooterReferences(SectPr sectPr) {
    if (sectPr != null) {
      sectPr.getEGHdrFtrReferences().clear();
    }
  }

  /**
   * Turns paragraphs carrying a Heading&lt;n&gt; class into {@code <h1>}-{@code <h6>}
   * tags and stamps outline item ids on the headings.
   */
  static String promoteHeadingParagraphsToTags(String html) {
    Document doc = Jsoup.parse(html);
    for (Element paragraph : doc.select(HEADING_PARAGRAPH_SELECTOR)) {
      // A class such as "Heading9" would give 9, so the level is capped at 6 to keep a valid tag
      // name.
      int level = Math.min(MAX_HEADING_LEVEL, headingLevelOf(paragraph));
      paragraph.tagName("h" + level);
      paragraph.removeAttr("class");
    }
    // Runs after the promotion, so the outline ids are stamped on the final h1-h6 elements.
    DocxOutlineBookmarkReader.stampOutlineItemIds(doc);
    return withoutPrettyPrint(doc).html();
  }

  /**
   * One heading from extractHeadings: its level and its whitespace-normalised text.
   */
  public record ExtractedHeading(int level, String title) {}

  /**
   * A level and outline item id that applyOutlineHeadings assigns to the heading at the same
   * position.
   */
  public record HeadingAnnotation(int level, int outlineItemId) {}

  private static final Pattern HEADING_CLASS_LEVEL = Pattern.compile("Heading(\\d)");

  // Level from an h1-h6 tag name, else from a Heading<n> class, else 1.
  private static int headingLevelOf(Element element) {
    String tag = element.tagName();
    // Tag names are matched literally, so "h7" or "header" fall through to the class lookup.
    if (tag.length() == 2 && tag.charAt(0) == 'h' && tag.charAt(1) >= '1' && tag.charAt(1) <= '6') {
      return tag.charAt(1) - '0';
    }
    Matcher matcher = HEADING_CLASS_LEVEL.matcher(element.className());
    // Matches a single digit, so the first "Heading<n>" in the class list wins and "Heading12"
    // yields 1; with no match the level defaults to 1.
    return matcher.find() ? Integer.parseInt(matcher.group(1)) : 1;
  }

  /**
   * Headings come back in document order, the same order applyOutlineHeadings later assigns
   * annotations by index.
   */
  public static List<ExtractedHeading> extractHeadings(String html) {
    Document doc = Jsoup.parse(html);
    return doc.select(HEADING_SELECTOR).stream()
        .map(el -> new ExtractedHeading(headingLevelOf(el), headingTitleOf(el)))
        .toList();
  }

  private static String headingTitleOf(Element heading) {
    return WHITESPACE_RUN.matcher(heading.text().replace(NBSP, SPACE)).replaceAll(String.valueOf(SPACE)).trim();
  }

  /**
   * Applies the given levels and outline item ids to the document's headings in
   * order, and returns the body HTML.
   */
  public static String applyOutlineHeadings(String html, List<HeadingAnnotation> annotations) {
    Document doc = Jsoup.parse(html);
    Elements headings = doc.select(HEADING_SELECTOR);
    // Pairs headings and annotations by position only; surplus items on either side are left as
    // they are.
    int count = Math.min(headings.size(), annotations.size());
    for (int i = 0; i < count; i++) {
      HeadingAnnotation annotation = annotations.get(i);
      Element element = headings.get(i);
      element.tagName("h" + annotation.level());
      // The level also renames the tag, so annotation 2 on an h4 turns it into an h2.
      element.attr(DATA_OUTLINE_ITEM_ID, String.valueOf(annotation.outlineItemId()));
    }
    return withoutPrettyPrint(doc).body().html();
  }

  /**
   * Sanitises the HTML to the allowed tags and attributes, keeps only TOC class
   * tokens on paragraphs, converts entities to XML ones and wraps the result in a
   * {@code <body>} element.
   */
  public static String cleanXhtml(String xhtml) {
    // Starts from jsoup's basic safelist and widens it with headings, tables, images and the
    // styled and data attributes the editor relies on.
    Safelist whitelist = Safelist.basic();
    whitelist.addTags(WHITELISTED_TAGS);

    whitelist.removeTags(NON_WHITELISTED_TAGS);

    for (String tag : STYLED_TAGS) {
      whitelist.addAttributes(tag, STYLE);
    }
    for (String tag : HEADING_TAGS) {
      whitelist.addAttributes(tag, DATA_OUTLINE_ITEM_ID, STYLE, "class");
    }
    // Paragraph classes are allowed through here only to be reduced to a TOC token afterwards.
    whitelist.addAttributes("p", "class", "data-vt-writers-comment");
    whitelist.addAttributes("ol", "start");
    whitelist.addTags(IMG);
    whitelist.addAttributes(IMG, "src", ALT, TITLE_ATTR, "width", "height",
        DATA_ALIGN, DATA_VT_GRAPHIC, DATA_VT_GRAPHIC_ID);

    // XML syntax makes the cleaner emit well-formed markup for the XHTML importer; pretty-printing
    // is off so no whitespace is added.
    Document.OutputSettings outputSettings = (new Document.OutputSettings())
      .syntax(Document.OutputSettings.Syntax.xml).charset(StandardCharsets.UTF_8).prettyPrint(false);

    // Correct auxiliary entities before feeding the html cleaner
    xhtml = htmlToXmlEntities(xhtml);

    // Then, clean the HTML
    // The output settings ensure that it generates xml.
    xhtml = Jsoup.clean(xhtml, "", whitelist, outputSettings);

    // Reparses the cleaned fragment with the same output settings, so its serialisation is also
    // XML.
    xhtml = restrictParagraphClassesToTocTokens(xhtml, outputSettings);

    // Then correct the remaining entities
    xhtml = htmlToXmlEntities(xhtml);

    xhtml = "<body>" + xhtml + "</body>";

    return xhtml;
  }

  // Paragraph classes are reduced to their first TOC or TOCHeading token
  // (e.g. `TOC1`, `TOCHeading`); paragraphs without one lose the class.
  private static final Pattern TOC_CLASS_TOKEN = Pattern.compile("TOC(Heading)?\\d*");

  /**
   * Keeps only the first TOC token of each paragraph class: "MsoNormal TOC2 Foo" becomes "TOC2",
   * "TOCHeading" stays, and "MsoNormal" alone removes the attribute.
   */
  private static String restrictParagraphClassesToTocTokens(String html, Document.OutputSettings outputSettings) {
    Document doc = Jsoup.parse(html);
    doc.outputSettings(outputSettings);
    for (Element paragraph : doc.select("p[class]")) {
      String tocClass = Arrays.stream(paragraph.className().split("\\s+"))
          .filter(cls -> TOC_CLASS_TOKEN.matcher(cls).matches())
          .findFirst()
          .orElse(null);
      if (tocClass != null) {
        paragraph.attr("class", tocClass);
      } else {
        paragraph.removeAttr("class");
      }
    }
    return doc.body().html();
  }

  /**
   * Converts HTML entities to XML entities, handling special cases and ensuring
   * valid XML output.
   * <p>
   * Explanation: HTML keeps most of the entities (such as &amp;boxh;) as is.
   * the html cleaner will delete them. These entities
   * need to be converted to numeric entities
   * <p>
   *
   * @param html the HTML content containing entities
   * @return the XML-compatible entities
   */
  public static String htmlToXmlEntities(String html) {
    // Rebuilds the string match by match, keeping the text between entities unchanged.
    StringBuilder stringBuilder = new StringBuilder();
    Matcher matcher = ENTITY_PATTERN.matcher(html);
    while (matcher.find()) {
      // The name between "&" and ";" is looked up first; only names HtmlEntity does not know go
      // through the commons-text fallback.
      String replacement = HtmlEntity.codeFor(matcher.group(1).substring(1, matcher.group(1).length() - 1));
      if (replacement == null) {
        replacement = htmlEntityToXmlEntity(matcher.group(1));
      }
      // Appending the replacement separately keeps any "$" or backslash in it literal, which
      // appendReplacement would otherwise treat as group references.
      matcher.appendReplacement(stringBuilder, "");
      stringBuilder.append(replacement);
    }
    matcher.appendTail(stringBuilder);

    return stringBuilder.toString();
  }

  /**
   * Unknown or malformed references that unescapeHtml4 cannot decode stay as text, and escapeXml11
   * then escapes their ampersand.
   */
  private static String htmlEntityToXmlEntity(String html) {
    // The html parser outputs html entities. So we first need to convert all entities to their unicode codepoints,
    // and then back to numeric entities within the XML.
    return StringEscapeUtils.escapeXml11(StringEscapeUtils.unescapeHtml4(html));
  }

  /**
   * Creates a DOCX document from HTML content using the Aptos font.
   *
   * @param html the HTML content to convert
   * @param supportImages whether to support images in the document
   * @return WordprocessingMLPackage representing the DOCX document
   * @throws Docx4JException if conversion fails
   */
  public static WordprocessingMLPackage createDocxFromHtml(String html, boolean supportImages) throws Docx4JException {
    // The package is created at A4 size, and constrainTableWidths later takes its writable width
    // from the first section.
    WordprocessingMLPackage wordMLPackage = WordprocessingMLPackage.createPackage(PageSizePaper.A4, false);
    // In this mode the core properties part is replaced by one holding only a fixed description
    // literal.
    if (SystemUtils.isGovMode()) {
      ObjectFactory corePropsfactory = new ObjectFactory();
      org.docx4j.docProps.core.dc.elements.ObjectFactory dcElfactory =
          new org.docx4j.docProps.core.dc.elements.ObjectFactory();
      SimpleLiteral literal = dcElfactory.createSimpleLiteral();
      literal.getContent().add("ExampleCorp GovCloud");

      CoreProperties coreProps = corePropsfactory.createCoreProperties();
      coreProps.setDescription(dcElfactory.createDescription(literal));
      wordMLPackage.getDocPropsCorePart().setJaxbElement(coreProps);
    }
    applyCurrentCompatibilityMode(wordMLPackage);

    // Registers Aptos as mapping to itself, so the font-family in the base style reaches the DOCX
    // unchanged.
    XHTMLImporterImpl.addFontMapping(APTOS, APTOS);
    ensureHeadingStylesExist(wordMLPackage);
    XHTMLImporterImpl xhtmlImporter = new XHTMLImporterImpl(wordMLPackage);
    // With this option the importer applies the Heading<n> classes added in formatHtmlForWord as
    // paragraph styles, so those styles must exist before conversion.
    xhtmlImporter.setParagraphFormatting(FormattingOption.CLASS_PLUS_OTHER);

    String cleanedHtml = cleanXhtml(html);
    // "&nbsp;" is not a predefined XML entity, so any left in the text is turned into a plain
    // space before the importer parses it.
    String cleanedFormattedHtml = formatHtmlForWord(cleanedHtml, APTOS, supportImages).replace("&nbsp;", " ");
    wordMLPackage.getMainDocumentPart().getContent().addAll(
      xhtmlImporter.convert(cleanedFormattedHtml, null));

    // Runs after import, because the importer may size table grids wider than the page.
    constrainTableWidths(wordMLPackage);
    // Receives the same formatted HTML the importer used, so the headings it reads match the
    // converted ones.
    DocxOutlineBookmarkWriter.writeOutlineBookmarks(wordMLPackage, cleanedFormattedHtml);

    return wordMLPackage;
  }

  /**
   * Sets a {@code compatibilityMode=15} compat setting in the package's document
   * settings, creating the settings and compat elements if needed and replacing
   * any existing compatibilityMode setting.
   */
  public static void applyCurrentCompatibilityMode(WordprocessingMLPackage wordMLPackage)
      throws InvalidFormatException {
    // Passing true makes the call create the settings part when the package has none.
    DocumentSettingsPart settingsPart = wordMLPackage.getMainDocumentPart().getDocumentSettingsPart(true);
    CTSettings settings = settingsPart.getJaxbElement();
    if (settings == null) {
      settings = Context.getWmlObjectFactory().createCTSettings();
      settingsPart.setJaxbElement(settings);
    }
    CTCompat compat = settings.getCompat();
    if (compat == null) {
      compat = Context.getWmlObjectFactory().createCTCompat();
      settings.setCompat(compat);
    }
    // Removing any existing entry first keeps a single compatibilityMode setting, so repeated
    // calls leave the same result.
    compat.getCompatSetting().removeIf(setting -> COMPATIBILITY_MODE.equals(setting.getName()));
    CTCompatSetting compatibilityMode = Context.getWmlObjectFactory().createCTCompatSetting();
    compatibilityMode.setName(COMPATIBILITY_MODE);
    compatibilityMode.setUri(WORD_COMPAT_URI);
    compatibilityMode.setVal(CURRENT_COMPATIBILITY_MODE);
    compat.getCompatSetting().add(compatibilityMode);
  }

  /**
   * Heading styles from this level up to 6 are added when missing; lower levels are not added
   * here.
   */
  private static final int FIRST_UNSEEDED_HEADING_LEVEL = 5;

  private static void constrainTableWidths(WordprocessingMLPackage wordMLPackage) {
    // Uses the first section's page dimensions for every table, including tables in later
    // sections.
    int writableWidthTwips = wordMLPackage.getDocumentModel().getSections().get(0)
        .getPageDimensions()
        .getWritableWidthTwips();
    List<Tbl> tables = DocxUtils.getAllElementFromObject(wordMLPackage.getMainDocumentPart(), Tbl.class);
    tables.forEach(table -> constrainTableWidth(table, writableWidthTwips));
  }

  /**
   * Scales the grid columns, the dxa cell widths and the table width by one factor, so a table
   * wider than the page fits within it.
   */
  private static void constrainTableWidth(Tbl table, int writableWidthTwips) {
    TblGrid tblGrid = table.getTblGrid();
    if (tblGrid == null || tblGrid.getGridCol().isEmpty()) {
      return;
    }

    BigInteger totalWidth = sumGridColWidths(tblGrid);
    BigInteger writableWidth = BigInteger.valueOf(writableWidthTwips);
    // Tables without positive grid widths, or already within the page, are left untouched.
    if (totalWidth.signum() <= 0 || totalWidth.compareTo(writableWidth) <= 0) {
      return;
    }

    // With a writable width of 9000 and columns of 5000 and 7000 (total 12000), the scale is
    // 0.7500000000; rounding down keeps the scaled total from exceeding the page.
    BigDecimal scale = new BigDecimal(writableWidth).divide(new BigDecimal(totalWidth), 10, RoundingMode.DOWN);
    // Columns without a width are skipped, both here and in the sums.
    tblGrid.getGridCol().forEach(gridCol -> {
      if (gridCol.getW() != null) {
        gridCol.setW(scaleWidth(gridCol.getW(), scale));
      }
    });
    // Cell widths are scaled by the same factor so cells stay consistent with the shrunk grid.
    scaleCellWidths(table, scale);
    // The table width is recomputed from the scaled columns: 3750 + 5250 = 9000 in the example
    // above.
    setTableWidth(table, sumGridColWidths(tblGrid));
  }

  private static BigInteger sumGridColWidths(TblGrid tblGrid) {
    BigInteger total = BigInteger.ZERO;
    for (TblGridCol gridCol : tblGrid.getGridCol()) {
      if (gridCol.getW() != null) {
        total = total.add(gridCol.getW());
      }
    }
    return total;
  }

  /**
   * Truncates toward zero, so 1001 twips at 0.75 gives 750.
   */
  private static BigInteger scaleWidth(BigInteger width, BigDecimal scale) {
    return new BigDecimal(width).multiply(scale).setScale(0, RoundingMode.DOWN).toBigInteger();
  }

  private static void scaleCellWidths(Tbl table, BigDecimal scale) {
    for (Object rowContent : table.getContent()) {
      // Row and cell content may arrive wrapped as JAXB elements, so each item is unwrapped before
      // the type check.
      if (XmlUtils.unwrap(rowContent) instanceof Tr tr) {
        for (Object cellContent : tr.getContent()) {
          if (XmlUtils.unwrap(cellContent) instanceof Tc tc) {
            scaleCellWidth(tc, scale);
          }
        }
      }
    }
  }

  private static void scaleCellWidth(Tc tc, BigDecimal scale) {
    TblWidth tcW = tc.getTcPr() != null ? tc.getTcPr().getTcW() : null;
    // Only absolute dxa widths are scaled; percentage and auto widths already follow the table.
    if (tcW != null && tcW.getW() != null && "dxa".equals(tcW.getType())) {
      tcW.setW(scaleWidth(tcW.getW(), scale));
    }
  }

  private static void setTableWidth(Tbl table, BigInteger newTotalWidth) {
    TblPr tblPr = table.getTblPr();
    if (tblPr == null) {
      tblPr = new TblPr();
      table.setTblPr(tblPr);
    }

    // A new dxa width replaces any earlier table width, whatever its type.
    TblWidth tblWidth = new TblWidth();
    tblWidth.setType("dxa");
    tblWidth.setW(newTotalWidth);
    tblPr.setTblW(tblWidth);
  }

  /**
   * Applies Word-compatible formatting to HTML content.
   *
   * @param html the HTML content to format
   * @return formatted HTML string
   */
  public static String formatHtmlForWord(String html, String fontFamily, boolean supportImages) {
    Document doc = Jsoup.parse(html);
    // XML syntax produces self-closed void tags such as `<img/>`, which the XHTML importer needs.
    doc.outputSettings().syntax(Document.OutputSettings.Syntax.xml);

    // Line breaks are dropped first, so they never reach the importer, and orphan list items are
    // wrapped before any styling runs.
    doc.select("br").remove();
    wrapOrphanListItems(doc);

    String baseStyle = createBaseStyle(fontFamily);

    for (String element : SUPPORTED_TAGS) {
      for (Element el : doc.select(element)) {
        String textAlign = extractTextAlign(el.attr(STYLE));
        // Replaces the whole inline style with the base style, so style="color:red; text-align:
        // center" becomes the base style followed by "text-align: center".
        el.attr(STYLE, baseStyle);
        if (!textAlign.isEmpty()) {
          appendStyleAttribute(el, textAlign);
        }
      }
    }
    // Runs after the base style has been set, so the table and border styles it appends are not
    // overwritten.
    styleHeadingsAndTables(doc);
    // Images are aligned after the base-style loop, so the text-align appended to a paragraph by
    // styleImages is kept.
    if (supportImages) {
      styleImages(doc);
    } else {
      doc.select(IMG).remove();
    }
    // Runs last, after br tags are removed and images are wrapped in new paragraphs, so run
    // boundaries follow the final tree.
    protectRepeatedSpaces(doc.body(), false);

    return withoutPrettyPrint(doc).html();
  }

  /**
   * Keeps runs of two or more plain spaces from collapsing: each run keeps one
   * regular space followed by non-breaking spaces, and a run that continues
   * trailing spaces of preceding inline text becomes entirely non-breaking.
   * Block elements end a run.
   * <p>
   * Returns whether {@code node}'s text ends in a run of plain spaces that the
   * next sibling continues.
   */
  private static boolean protectRepeatedSpaces(Node node, boolean precededBySpace) {
    // Text nodes are rewritten; any other node is walked, carrying the trailing-space state from
    // one child to the next.
    if (node instanceof TextNode textNode) {
      return protectRepeatedSpaces(textNode, precededBySpace);
    }
    // Comments and other non-element nodes count as inline and have no children, so they pass the
    // state through unchanged.
    boolean isBlock = node instanceof Element element && element.isBlock();
    // Block elements start afresh; inline elements carry the preceding
    // trailing space into their children.
    boolean endsWithSpace = !isBlock && precededBySpace;
    for (Node child : node.childNodes()) {
      endsWithSpace = protectRepeatedSpaces(child, endsWithSpace);
    }
    // Nothing after a block element continues a run that started before it.
    return !isBlock && endsWithSpace;
  }

  /**
   * Rewrites the whitespace runs of a text node; a run at the start of the node
   * continues an earlier run when {@code precededBySpace} is set.
   */
  private static boolean protectRepeatedSpaces(TextNode textNode, boolean precededBySpace) {
    // An empty text node neither starts nor ends a run, so the incoming state is returned as it
    // was.
    String text = textNode.getWholeText();
    if (text.isEmpty()) {
      return precededBySpace;
    }
    // Only a run at offset 0 can continue an earlier one; runs inside the text always start
    // afresh.
    textNode.text(WHITESPACE_RUN.matcher(text)
        .replaceAll(run -> protectSpaceRun(run.group(),
            precededBySpace && run.start() == 0)));

    // Checks the text as it was before the rewrite, so "a  " reports a trailing plain-space run
    // and "a \t" does not.
    Matcher trailing = TRAILING_WHITESPACE.matcher(text);
    return trailing.find() && isPlainSpaces(trailing.group());
  }

  /**
   * For "a   b" the three-space run becomes a space followed by two non-breaking spaces; a run
   * that continues one from "a  " followed by `<b>  b</b>` becomes two non-breaking spaces.
   */
  private static String protectSpaceRun(String run, boolean continuesEarlierRun) {
    if (!isPlainSpaces(run)) {
      return run;
    }
    // A continued single space also becomes non-breaking, while a lone fresh space stays
    // unchanged.
    if (continuesEarlierRun) {
      return String.valueOf(NBSP).repeat(run.length());
    }
    // Keeps one breakable space so the line can still wrap at the start of the run.
    return SPACE + String.valueOf(NBSP).repeat(run.length() - 1);
  }

  private static boolean isPlainSpaces(String run) {
    return run.chars().allMatch(c -> c == ' ');
  }

  /**
   * Wraps any {@code <li>} outside a {@code <ul>}/{@code <ol>} in a new
   * {@code <ul>}, moving its directly following {@code <li>} siblings into it.
   * Mutates {@code doc} in place.
   */
  private static void wrapOrphanListItems(Document doc) {
    // The selection is taken up front; list items moved into a new ul are skipped when the loop
    // reaches them, because their parent is then a ul.
    for (Element li : doc.select("li")) {
      Element parent = li.parent();
      // A list item with no parent is left alone.
      if (parent != null && !parent.tagName().equals("ul") && !parent.tagName().equals("ol")) {
        // wrap puts the new ul where the item was, so `<div><li>a</li><li>b</li></div>` becomes
        // `<div><ul><li>a</li><li>b</li></ul></div>`.
        li.wrap("<ul></ul>");
        Element ul = li.parent();
        Element next = ul.nextElementSibling();
        // Only element siblings are followed, so the first non-li element ends the group.
        while (next != null && next.tagName().equals("li")) {
          Element toMove = next;
          next = next.nextElementSibling();
          ul.appendChild(toMove);
        }
      }
    }
  }

  /**
   * The Heading<n> classes become paragraph styles in the DOCX, and cells get a visible one-pixel
   * border.
   */
  private static void styleHeadingsAndTables(Document doc) {
    // Give each <h#> the matching Heading# class.
    for (int i = 1; i <= 6; i++) {
      final int headingLevel = i;
      doc.select("h" + headingLevel).forEach(elem -> elem.addClass("Heading" + headingLevel));
    }

    doc.select(TABLE).forEach(elem -> appendStyleAttribute(elem, TABLE_STYLE));
    doc.select("th").forEach(elem -> appendStyleAttribute(elem, BORDER_STYLE));
    doc.select("td").forEach(elem -> appendStyleAttribute(elem, BORDER_STYLE));
  }

  /**
   * Leaves an empty style as just the addition; a non-empty style is joined with a separator.
   */
  private static void appendStyleAttribute(Element element, String styleToAdd) {
    String existingStyle = element.attr(STYLE);
    if (existingStyle.isEmpty()) {
      element.attr(STYLE, styleToAdd);
    } else {
      // "color: red;" joined with "a: b" gives "color: red; a: b", and without the trailing
      // semicolon the same result comes from inserting "; ".
      String separator = existingStyle.endsWith(";") ? " " : STYLE_SEPARATOR;
      element.attr(STYLE, existingStyle + separator + styleToAdd);
    }
  }

  /**
   * Applies alignment styles to images. Expects images as
   * <code>
   * <img src="..." alt="" data-align="center|right">
   * </code>
   * The {@code data-align} attribute is removed and turned into a
   * {@code text-align} style on the image's parent {@code <p>}, wrapping the
   * image in a new {@code <p>} when it has none.
   */
  private static void styleImages(Document doc) {
    // data-align is stripped from every image, aligned or not, so it never reaches the importer.
    doc.select(IMG).forEach(img -> {
      String dataAlign = img.attr(DATA_ALIGN);
      img.removeAttr(DATA_ALIGN);
      if (!dataAlign.isEmpty()) {
        String alignmentStyle = "text-align: " + dataAlign;
        Element parent = img.parent();
        // An image whose parent is a p aligns that paragraph, which aligns all of its content
        // along with the image.
        if (parent != null && "p".equals(parent.tagName())) {
          appendStyleAttribute(parent, alignmentStyle);
        } else {
          // Otherwise the image gets its own paragraph, so the alignment affects only the image.
          img.wrap("<p></p>");
          appendStyleAttribute(img.parent(), alignmentStyle);
        }
      }
    });
  }

  /** Extracts text-align from style attribute, returns empty string if not found. */
  private static String extractTextAlign(String style) {
    // Null is handled as well as empty, so callers can pass an absent attribute.
    if (style == null || style.isEmpty()) {
      return "";
    }

    // Returns the first matching declaration in full, such as "text-align: center", ready for
    // appendStyleAttribute.
    for (String part : style.split(";")) {
      String trimmed = part.trim();

      // The prefix is matched after trimming, so the declaration may sit anywhere in the style.
      if (trimmed.startsWith("text-align")) {
        return trimmed;
      }
    }

    return "";
  }

  /** Creates base style string with font family. */
  private static String createBaseStyle(String fontFamily) {
    // A blank font name falls back to margin and padding only, without a font-family.
    if (fontFamily == null || fontFamily.trim().isEmpty()) {
      return BASE_STYLE;
    }
    return String.format(BASE_STYLE_WITH_FONT, fontFamily);
  }

  /**
   * Converts a string containing HTML content into a DOCX-formatted byte array.
   *
   * @param html the HTML content as a string to be converted
   * @return a byte array containing the DOCX-formatted output
   * @throws Docx4JException if there is an error in the conversion process with Docx4J
   * @throws IOException     if there is an error writing to the ByteArrayOutputStream
   */
  public static byte[] convertHtmlToDocxBytes(String html) throws Docx4JException, IOException {
    // Images are always dropped on this path, since supportImages is false.
    WordprocessingMLPackage wordMLPackage = createDocxFromHtml(html, false);

    try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
      Docx4J.save(wordMLPackage, byteArrayOutputStream, 1);
      return byteArrayOutputStream.toByteArray();
    }
  }

  /**
   * Removes styles without a type and, if no Normal style exists, registers a
   * minimal default Normal style at the front of the style list.
   */
  private static void ensureNormalStyleExists(WordprocessingMLPackage pkg) {
    StyleDefinitionsPart stylesPart = pkg.getMainDocumentPart().getStyleDefinitionsPart();
    // A package without a style definitions part, or with an empty one, is left as it is.
    if (stylesPart == null || stylesPart.getJaxbElement() == null) {
      return;
    }
    Styles styles = stylesPart.getJaxbElement();
    // Strip any typeless <style> entries.
    styles.getStyle().removeIf(s -> s.getType() == null);
    // The check is on style id, so a style only named "Normal" with another id does not count.
    if (styles.getStyle().stream().anyMatch(s -> DEFAULT_STYLE_NAME.equals(s.getStyleId()))) {
      return;
    }
    // Inserted at index 0 and marked as default, so it is the paragraph default that other styles
    // can be based on.
    styles.getStyle().add(0, createNormalStyle());
  }

  private static Style createNormalStyle() {
    Style style = new Style();
    style.setType("paragraph");
    style.setStyleId(DEFAULT_STYLE_NAME);
    style.setDefault(true);
    Style.Name name = new Style.Name();
    name.setVal(DEFAULT_STYLE_NAME);
    style.setName(name);
    return style;
  }

  /**
   * Adds bold Heading5 and Heading6 paragraph styles, based on Normal and with
   * their outline level set, when the package's styles lack them.
   */
  private static void ensureHeadingStylesExist(WordprocessingMLPackage pkg) {
    StyleDefinitionsPart stylesPart = pkg.getMainDocumentPart().getStyleDefinitionsPart();
    if (stylesPart == null || stylesPart.getJaxbElement() == null) {
      return;
    }
    Styles styles = stylesPart.getJaxbElement();
    // Only missing ids are added, so existing Heading5 and Heading6 definitions are kept.
    for (int level = FIRST_UNSEEDED_HEADING_LEVEL; level <= 6; level++) {
      String styleId = HEADING_STYLE_ID_PREFIX + level;
      if (styles.getStyle().stream().noneMatch(style -> styleId.equals(style.getStyleId()))) {
        styles.getStyle().add(createHeadingStyle(level, styleId));
      }
    }
  }

  private static Style createHeadingStyle(int level, String styleId) {
    Style style = new Style();
    style.setType("paragraph");
    style.setStyleId(styleId);

    Style.Name name = new Style.Name();
    // The display name follows Word's lowercase pattern, such as "heading 5" for Heading5.
    name.setVal("heading " + level);
    style.setName(name);

    // Inherit from the document's Normal style
    Style.BasedOn basedOn = new Style.BasedOn();
    basedOn.setVal(DEFAULT_STYLE_NAME);
    style.setBasedOn(basedOn);

    Style.Next next = new Style.Next();
    next.setVal(DEFAULT_STYLE_NAME);
    style.setNext(next);
    style.setQFormat(new BooleanDefaultTrue());

    // Outline levels are zero-based.
    PPrBase.OutlineLvl outlineLvl = new PPrBase.OutlineLvl();
    // Heading5 gets outline level 4 and Heading6 outline level 5.
    outlineLvl.setVal(BigInteger.valueOf(level - 1L));
    PPr pPr = new PPr();
    pPr.setOutlineLvl(outlineLvl);
    style.setPPr(pPr);

    RPr rPr = new RPr();
    // The bold run property is the only visual difference from Normal.
    rPr.setB(new BooleanDefaultTrue());
    style.setRPr(rPr);

    return style;
  }
}
