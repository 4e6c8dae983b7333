/*
 * Removes typed heading numbers that repeat what the heading style's list numbering already
 * renders. removeTypedNumbers creates a fresh instance for each call, holding the package
 * numbering and the running counters, and visits each paragraph in order. headingLevel picks out
 * numbered headings, advanceTo updates the counters and builds the expected label through label
 * and formatted, and removeLeadingLabel trims that label from the text runs. Because the counters
 * build up across paragraphs, the order of the visit decides every label.
 */
package com.calvitra.documenttemplate.service;

import com.calvitra.docx.impl.DocxNumbering;
import com.calvitra.docx.impl.DocxUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.Lvl;
import org.docx4j.wml.NumFmt;
import org.docx4j.wml.NumberFormat;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.Text;

/**
 * Drops the number a template author has typed into a heading when the numbering on the paragraph's style already
 * generates it.
 *
 * <p>Only paragraphs whose style is named {@code heading 1} to {@code heading 9} and carries an ordered list level are
 * considered. For each such heading the label it ought to carry is rebuilt from the level text and running counters,
 * and stripped only where the heading text starts with it followed by a blank and more text. Levels whose format cannot
 * be rendered, and heading styles with no numbering at all, are left untouched.</p>
 */
final class TemplateHeadingNumbers {

    /**
     * Matched against the lower-cased whole style name, so "Heading 3" qualifies and "heading 10"
     * does not.
     */
    private static final Pattern HEADING_STYLE_NAME = Pattern.compile("heading [1-9]");
    /**
     * Only %1 to %9 are placeholders, for levels 0 to 8; anything else in the level text is copied
     * literally.
     */
    private static final Pattern LEVEL_PLACEHOLDER = Pattern.compile("%([1-9])");

    /**
     * A blank that separates a number from the body: any whitespace or a non-breaking space.
     */
    private static final String SPACE = "[\\s\\u00A0]";

    private static final int LEVELS = 9;

    /**
     * Marks a level that has not been reached since its parent last advanced.
     */
    private static final int UNUSED = -1;

    /**
     * The number of letters in the alphabet.
     */
    private static final int ALPHABET = 26;

    /**
     * Roman-numeral building blocks, largest first.
     */
    private static final int[] ROMAN_VALUES = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};

    /**
     * Indexed in parallel with ROMAN_VALUES.
     */
    private static final String[] ROMAN_NUMERALS = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV",
            "I"};
    private final DocxNumbering numbering;

    /**
     * The running count for each list that a heading belongs to, one array per list with a counter per level. The count
     * resets when a level above it advances, mirroring how a live list renders.
     */
    private final Map<BigInteger, int[]> countersByList = new HashMap<>();

    private TemplateHeadingNumbers(DocxNumbering numbering) {
        this.numbering = numbering;
    }

    /**
     * Remove a typed number from each of the {@code converted} paragraphs that is redundant, working from the package's
     * {@code numbering.xml}. A package with no numbering is a no-op.
     *
     * @param pkg the template package, whose {@code numbering.xml} is read
     * @param converted the conversion output whose paragraphs may carry a typed number
     */
    static void removeTypedNumbers(WordprocessingMLPackage pkg, List<Object> converted) {
        DocxNumbering numbering = new DocxNumbering(pkg);
        // Without numbering no heading can carry a generated number, so nothing is changed.
        if (!numbering.hasNumbering()) {
            return;
        }
        TemplateHeadingNumbers headings = new TemplateHeadingNumbers(numbering);
        // Every paragraph goes through advanceTo, so a heading whose label cannot be built still
        // moves the counters on.
        converted.stream()
                .flatMap(obj -> DocxUtils.getAllElementFromObject(obj, P.class).stream())
                .forEach(paragraph -> headings.headingLevel(paragraph)
                        .flatMap(headings::advanceTo)
                        .ifPresent(label -> removeLeadingLabel(paragraph, label)));
    }

    /**
     * The heading level of {@code paragraph}, or empty if it is not a heading whose style carries an ordered list level.
     */
    private Optional<DocxNumbering.ListLevel> headingLevel(P paragraph) {
        PPr pPr = paragraph.getPPr();
        // Only the style's list level is used; a paragraph with no style is never treated as a
        // heading.
        if (pPr == null || pPr.getPStyle() == null) {
            return Optional.empty();
        }
        String styleId = pPr.getPStyle().getVal();

        // A style id with no known name counts as not a heading.
        boolean isHeading = numbering.nameOf(styleId)
                .map(name -> HEADING_STYLE_NAME.matcher(name.toLowerCase(Locale.ROOT)).matches())
                .orElse(false);

        if (!isHeading) {
            return Optional.empty();
        }

        // Levels of 9 or above would fall outside the counter array, and unordered levels carry no
        // number to strip.
        return numbering.styleListLevel(styleId)
                .filter(level -> level.ilvl() < LEVELS)
                .filter(numbering::isOrdered);
    }

    /**
     * Advance the counters to {@code level} and return the number it now should carry, or empty if its formula cannot be
     * rebuilt.
     */
    private Optional<String> advanceTo(DocxNumbering.ListLevel level) {
        // Counts are keyed by the abstract numbering when one is found, so numIds that share an
        // abstract definition continue one sequence.
        int[] counters = countersByList.computeIfAbsent(
                numbering.abstractNumIdOf(level.numId()).orElse(level.numId()), key -> newCounters());
        int ilvl = level.ilvl();

        // Example with start 1: heading 1 sets counters[0]=1, heading 2 sets counters[1]=1,
        // another heading 2 makes it 2, and the next heading 1 makes counters[0]=2 and resets
        // counters[1] onward to UNUSED.
        counters[ilvl] = counters[ilvl] == UNUSED ? numbering.startOf(level) : counters[ilvl] + 1;
        for (int deeper = ilvl + 1; deeper < LEVELS; deeper++) {
            counters[deeper] = UNUSED;
        }

        // The counters have already advanced when a level with no text yields an empty label.
        return numbering.level(level)
                .filter(lvl -> lvl.getLvlText() != null && lvl.getLvlText().getVal() != null)
                .flatMap(lvl -> label(level, lvl, counters));
    }

    /**
     * Rebuild {@code lvl}'s formula with each placeholder replaced by the referenced level's current count, formatted in
     * that level's own format, or in decimal for a legal-style level. Empty if a referenced level has no count yet, its
     * format is not supported, or the result is blank.
     */
    private Optional<String> label(DocxNumbering.ListLevel level, Lvl lvl, int[] counters) {
        String lvlText = lvl.getLvlText().getVal();
        // A legal-style level renders every referenced count in decimal, whatever each level's own
        // format is.
        boolean legal = lvl.getIsLgl() != null && lvl.getIsLgl().isVal();
        StringBuilder label = new StringBuilder();
        Matcher placeholder = LEVEL_PLACEHOLDER.matcher(lvlText);
        int literalStart = 0;
        while (placeholder.find()) {
            label.append(lvlText, literalStart, placeholder.start());
            // The placeholder digit is one-based, so "%2" reads counters[1].
            int referencedIlvl = Integer.parseInt(placeholder.group(1)) - 1;
            // For example, "%1.%2." on a heading 2 that comes before any heading 1 has no count
            // for level 0, so no label is built.
            if (counters[referencedIlvl] == UNUSED) {
                return Optional.empty();
            }
            // The format is looked up on the referenced level under the same numId; if it is
            // missing, decimal is used.
            NumberFormat format = legal
                    ? NumberFormat.DECIMAL
                    : numbering.level(new DocxNumbering.ListLevel(level.numId(), referencedIlvl))
                            .map(Lvl::getNumFmt)
                            .map(NumFmt::getVal)
                            .orElse(NumberFormat.DECIMAL);
            Optional<String> number = formatted(counters[referencedIlvl], format);
            if (number.isEmpty()) {
                return Optional.empty();
            }
            label.append(number.get());
            literalStart = placeholder.end();
        }
        // With counters {2, 3} and text "%1.%2." this appends the final "." to give "2.3.".
        label.append(lvlText.substring(literalStart));
        // Level text that is empty or only blanks gives no label to strip.
        return Optional.of(label.toString()).filter(text -> !text.isBlank());
    }

    /**
     * A fresh per-level counter array, every level unused.
     */
    private static int[] newCounters() {
        int[] counters = new int[LEVELS];
        Arrays.fill(counters, UNUSED);
        return counters;
    }

    private static Optional<String> formatted(int value, NumberFormat format) {
        // Counts below 1 can only be written in decimal forms; letters and roman numerals need at
        // least 1.
        if (value < 1 && format != NumberFormat.DECIMAL && format != NumberFormat.DECIMAL_ZERO) {
            return Optional.empty();
        }
        return switch (format) {
            case DECIMAL -> Optional.of(String.valueOf(value));
            // Pads single digits only: 7 becomes "07", 12 stays "12".
            case DECIMAL_ZERO -> Optional.of(value < 10 ? "0" + value : String.valueOf(value));
            case UPPER_LETTER -> Optional.of(letters(value));
            case LOWER_LETTER -> Optional.of(letters(value).toLowerCase(Locale.ROOT));
            case UPPER_ROMAN -> Optional.of(roman(value));
            case LOWER_ROMAN -> Optional.of(roman(value).toLowerCase(Locale.ROOT));
            // Any other format yields empty, so such headings keep their typed text.
            default -> Optional.empty();
        };
    }

    /**
     * The alphabetic form of {@code value}, repeating the letter past 26.
     */
    private static String letters(int value) {
        // 1 gives "A", 27 gives "AA" (index 0 repeated twice), 28 gives "BB".
        char letter = (char) ('A' + (value - 1) % ALPHABET);
        return String.valueOf(letter).repeat((value - 1) / ALPHABET + 1);
    }

    /**
     * The roman form of {@code value}.
     */
    private static String roman(int value) {
        // Greedy subtraction: 14 takes X then IV, giving "XIV".
        StringBuilder numeral = new StringBuilder();
        int remaining = value;
        for (int i = 0; i < ROMAN_VALUES.length; i++) {
            while (remaining >= ROMAN_VALUES[i]) {
                numeral.append(ROMAN_NUMERALS[i]);
                remaining -= ROMAN_VALUES[i];
            }
        }
        return numeral.toString();
    }

    /**
     * Strip {@code label} from the paragraph when it stands at the start followed by blanks and more text, leaving the
     * body.
     *
     * <p>The text is cut run by run from the front, so the run structure of the paragraph is kept.</p>
     */
    private static void removeLeadingLabel(P paragraph, String label) {
        // Run texts are joined in document order so a label split across runs still matches.
        List<Text> texts = DocxUtils.getAllElementFromObject(paragraph, Text.class);
        String joined = texts.stream()
                .map(text -> text.getValue() == null ? "" : text.getValue())
                .reduce("", String::concat);

        // The label is quoted so characters such as "." match literally; leading blanks are
        // allowed and at least one trailing blank is required.
        Matcher matcher = Pattern.compile("^" + SPACE + "*" + Pattern.quote(label) + SPACE + "+")
                .matcher(joined);
        // A heading that is only the label and blanks is left alone, so no heading is emptied.
        if (!matcher.lookingAt() || matcher.end() == joined.length()) {
            return;
        }

        // Example: runs "1." and " Intro" with label "1." match three characters; the first run
        // becomes "" and the second "Intro".
        int remaining = matcher.end();
        for (Text text : texts) {
            // Stops once the matched prefix is consumed, leaving later runs untouched.
            if (remaining == 0) {
                return;
            }
            String value = text.getValue() == null ? "" : text.getValue();
            int cut = Math.min(remaining, value.length());
            text.setValue(value.substring(cut));
            remaining -= cut;
        }
    }
}
