/*
 * Classifies a stored document into one of three outline formats from its origin, its stored type
 * string and its display name. Editor-origin documents go straight to PARAGRAPHS. Otherwise the
 * extension deny-list is checked, and then the stored type and the name-based checks must agree.
 */
package com.calvitra.proposaloutline.source;

import com.calvitra.queue.domain.enums.FileSourceEnum;
import com.calvitra.utils.FileTypeUtils;

import java.util.Locale;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

/** The outline path's whole-source classification, decided from metadata without opening the file. */
public enum OutlineSourceFormat {

    /** Paragraph-backed source. */
    PARAGRAPHS,
    /** Supported Excel or PowerPoint source that is converted before use. */
    CONVERTED,
    /** Rejected source. */
    UNSUPPORTED;

    // Extensions that are always refused, whatever the stored type says.
    private static final Set<String> UNSUPPORTED_EXTENSIONS = Set.of("ppt", "xlsb");

    public static OutlineSourceFormat of(final String source, final String fileType, final String name) {

        // Editor documents are paragraph sources regardless of their type or name.
        if (FileSourceEnum.VT_EDITOR.name().equals(source)) {
            return PARAGRAPHS;
        }
        // A null name is treated as empty so the name-based checks below never receive null.
        var displayName = name == null ? "" : name;

        // Lower-casing lets the deny-list match "Deck.PPT" as well as "deck.ppt".
        var extension = FilenameUtils.getExtension(displayName).toLowerCase(Locale.ROOT);
        if (UNSUPPORTED_EXTENSIONS.contains(extension)) {
            return UNSUPPORTED;
        }

        // The stored type and the file name must agree for a source to be converted.
        boolean excelType = isType(fileType, FileTypeUtils.DocType.Excel);
        boolean powerPointType = isType(fileType, FileTypeUtils.DocType.POWERPOINT);

        boolean excelMedia = FileTypeUtils.isExcelFile(displayName);
        boolean powerPointMedia = FileTypeUtils.isPowerPointFile(displayName);

        // A type of one kind paired with a name of only the other kind is no match here, and it
        // falls through to UNSUPPORTED.
        if ((excelType && excelMedia) || (powerPointType && powerPointMedia)) {
            return CONVERTED;
        }
        // No Excel or PowerPoint signal at all is an ordinary paragraph-backed document; any disagreement is refused.
        if (!excelType && !powerPointType && !excelMedia && !powerPointMedia) {
            return PARAGRAPHS;
        }
        return UNSUPPORTED;
    }

    private static boolean isType(final String fileType, final FileTypeUtils.DocType expected) {

        // Comparison ignores case and surrounding spaces, so " excel " matches DocType.Excel; a
        // null type never matches.
        return fileType != null && expected.name().equalsIgnoreCase(fileType.trim());
    }
}
