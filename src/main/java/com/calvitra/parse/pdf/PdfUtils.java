package com.calvitra.parse.pdf;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.pdfbox.text.TextPosition;

/**
 * Small PDFBox-level helpers.
 */
public class PdfUtils {

    private PdfUtils() {
    }

    public static String unicodeOf(TextPosition t) {
        String u = t.getUnicode();
        if (u != null && !u.isEmpty()) {
            return u;
        }
        // No unicode reported: map each character code through the font instead
        try {
            int[] codes = t.getCharacterCodes();
            if (codes != null && t.getFont() != null) {
                StringBuilder sb = new StringBuilder();
                for (int code : codes) {
                    String c = t.getFont().toUnicode(code);
                    if (c != null) {
                        sb.append(c);
                    }
                }
                return sb.length() > 0 ? sb.toString() : u;
            }
        } catch (Exception ignored) { // fall through to the original value
        }
        return u;
    }

    public static boolean isSpace(String u) {
        return u == null || u.trim().isEmpty() || u.equals("\u00A0");
    }

    public static float fontSize(TextPosition t) {
        float size = t.getFontSizeInPt();
        // An implausibly small reported size is replaced by an estimate from the glyph height
        return size < 2f ? Math.max(t.getHeightDir() / 0.7f, 4f) : size;
    }

    public static String normalizeForMarginDetection(String s) {
        // Replace arabic numerals with a placeholder so "Page 3" == "Page 7"
        return s.replaceAll("\\d+", "#")
                .replaceAll("\\s+", " ")
                .trim()
                .toLowerCase(Locale.ROOT);
    }

    private static final Pattern LIGATURE = Pattern.compile("[\uFB00-\uFB06]");

    public static String clean(String s) {
        if (s == null) {
            return "";
        }
        String cleaned = expandLigatures(s);
        // Replace control characters, no-break space and line/paragraph separators with spaces
        cleaned = cleaned.replaceAll("[\\u0000-\\u001F\\u007F\\u0085\\u00A0\\u2028\\u2029]", " ");
        cleaned = cleaned.replaceAll(" {2,}", " ");
        return cleaned.trim();
    }

    /**
     * Ligature codepoints (U+FB00–U+FB06) are decomposed into their individual
     * letters; only these are normalized, not the whole string.
     */
    private static String expandLigatures(String s) {
        return LIGATURE.matcher(s).replaceAll(
                m -> Normalizer.normalize(m.group(), Normalizer.Form.NFKC));
    }

}
