/*
 * Works out which kind of OOXML document a package is by opening it with POI and following its
 * officeDocument relationship to the main part. The main part's content type is then mapped to the
 * package-level MIME type. packageContentType chains these steps for a file on disk, while
 * mainPartContentType and isPresentation work on a package or type the caller already has. Results
 * are lower-cased so they line up with the lower-case keys here and in the FileTypeUtils maps.
 */
package com.calvitra.utils;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.openxml4j.opc.PackagePart;

/**
 * Resolves the content type of an OOXML package from the content type of its main part, the
 * part named by the package's {@code officeDocument} relationship.
 */
public final class OoxmlPackageTypes {

    private static final String RELATIONSHIP_OFFICE_DOCUMENT =
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument";

    /** Package content type keyed by the content type of the package's main part. */
    private static final Map<String, String> MAIN_PART_TO_PACKAGE = Map.of(
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "application/vnd.ms-word.document.macroenabled.main+xml",
            "application/vnd.ms-word.document.macroenabled.12",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "application/vnd.ms-excel.sheet.macroenabled.main+xml",
            "application/vnd.ms-excel.sheet.macroenabled.12",
        "application/vnd.openxmlformats-officedocument.presentationml.presentation.main+xml",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "application/vnd.ms-powerpoint.presentation.macroenabled.main+xml",
            "application/vnd.ms-powerpoint.presentation.macroenabled.12");

    /** Main parts whose type is a presentation. */
    private static final Set<String> PRESENTATION_MAIN_PARTS = Set.of(
        "application/vnd.openxmlformats-officedocument.presentationml.presentation.main+xml",
        "application/vnd.ms-powerpoint.presentation.macroenabled.main+xml");

    private OoxmlPackageTypes() {
    }

    /**
     * The package content type of an OOXML file, empty when the file cannot be opened as a
     * package or its main part is not a known type.
     */
    public static Optional<String> packageContentType(File file) {
        // The package is opened read-only so that inspecting a download never writes to it, and
        // try-with-resources closes it. Any exception, such as a file that is not a zip archive,
        // becomes empty. A main-part type with no map entry, such as a template, gives null from
        // get, which Optional.map turns into empty.
        try (OPCPackage pkg = OPCPackage.open(file, PackageAccess.READ)) {
            return mainPartContentType(pkg).map(MAIN_PART_TO_PACKAGE::get);
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /** The content type of the part the package's {@code officeDocument} relationship names. */
    public static Optional<String> mainPartContentType(OPCPackage pkg) {
        // When the relationship names more than one part, only the first is used.
        List<PackagePart> mainParts = pkg.getPartsByRelationshipType(RELATIONSHIP_OFFICE_DOCUMENT);
        if (mainParts.isEmpty()) {
            return Optional.empty();
        }
        // Lower-casing with Locale.ROOT makes the macroEnabled spellings match the lower-case keys
        // whatever the host locale.
        return Optional.of(mainParts.get(0).getContentType().toLowerCase(Locale.ROOT));
    }

    /** Whether the main part names a presentation, whichever of its types that is. */
    public static boolean isPresentation(String mainPartContentType) {
        // Null returns false instead of throwing, and the input is lower-cased so either spelling
        // of the macro-enabled presentation type matches.
        return mainPartContentType != null &&
            PRESENTATION_MAIN_PARTS.contains(mainPartContentType.toLowerCase(Locale.ROOT));
    }
}
