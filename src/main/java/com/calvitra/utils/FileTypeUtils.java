/*
 * Sorts documents into the extraction types of DocType by file extension, by MIME type, or, for
 * downloads, by a chain of both plus byte sniffing. It also supplies the MIME types used when
 * extracted spreadsheets and presentations are written out. The extension predicates lower-case
 * the extension that FilenameUtils returns and look it up in fixed lists, and getDocType chains
 * those predicates. resolveDownloadedDocType builds on getDocType, normaliseContentType, the two
 * content-type maps and detectContentType, which falls back to OoxmlPackageTypes for generic OOXML
 * packages. All state is static and is set once at class load.
 */
package com.calvitra.utils;

import com.calvitra.queue.domain.enums.FileSourceEnum;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;
import org.apache.tika.Tika;

@Slf4j
public class FileTypeUtils {

    /**
     * These extension lists are compared against lower-cased extensions, so their entries must
     * stay lower case.
     */
    private static final List<String> excel07FileTypes = Arrays.asList("xlsx", "xlsm");
    private static final List<String> excel03FileTypes = List.of("xls");
    private static final List<String> word03FileTypes = List.of("doc");
    private static final List<String> word07FileTypes = Arrays.asList("docx", "docm");
    private static final List<String> powerPointFileTypes = Arrays.asList("pptx", "pptm");
    /**
     * This list gates isFileSupported; it includes the PowerPoint extensions, which are removed
     * again for the analysis list below.
     */
    private static final List<String> supportedFileTypes =
            Arrays.asList("doc", "docx", "docm", "rtf", "xls", "xlsx", "xlsm", "pdf", "pptx", "pptm");

    /**
     * Built once at class load as supportedFileTypes minus powerPointFileTypes, which leaves doc,
     * docx, docm, rtf, xls, xlsx, xlsm and pdf. The list from toList() is unmodifiable, so callers
     * of getAnalysisSupportedFileTypes cannot change it.
     */
    private static final List<String> ANALYSIS_SUPPORTED_FILE_TYPES = supportedFileTypes.stream()
            .filter(type -> !powerPointFileTypes.contains(type))
            .toList();

    /**
     * getExcelContentType returns this when an extension has no entry of its own; it is also the
     * value stored for xls.
     */
    public static final String EXCEL_CONTENT_TYPE = "application/msexcel;charset=US-ASCII";
    public static final String PPTX_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
    public static final String PPTM_CONTENT_TYPE = "application/vnd.ms-powerpoint.presentation.macroEnabled.12";
    /**
     * Holds DocType names as strings, so values compared against it must use the exact name()
     * spelling, for example POWERPOINT rather than PowerPoint.
     */
    public static final Set<String> RETRIEVAL_FILE_TYPES = Set.of(DocType.Word.name(), DocType.PDF.name(), DocType.Excel.name(), DocType.POWERPOINT.name());

    /**
     * Keys are lower-case MIME types without parameters, because getDocTypeFromContentType
     * normalises its input before the lookup; a key containing upper-case letters would never
     * match. resolveDownloadedDocType looks up the extension for the same key in
     * CONTENT_TYPE_TO_EXTENSION, so the two maps are kept to the same key set.
     */
    private static final Map<String, DocType> CONTENT_TYPE_TO_DOC_TYPE = Map.ofEntries(
Map.entry("application/pdf", DocType.PDF),
Map.entry("application/msword", DocType.Word),
Map.entry("application/vnd.openxmlformats-officedocument.wordprocessingml.document", DocType.Word),
Map.entry("application/vnd.ms-word.document.macroenabled.12", DocType.Word),
Map.entry("application/rtf", DocType.Word),
Map.entry("text/rtf", DocType.Word),
Map.entry("application/vnd.ms-excel", DocType.Excel),
Map.entry("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", DocType.Excel),
Map.entry("application/vnd.ms-excel.sheet.macroenabled.12", DocType.Excel),
Map.entry("application/vnd.openxmlformats-officedocument.presentationml.presentation", DocType.POWERPOINT),
Map.entry("application/vnd.ms-powerpoint.presentation.macroenabled.12", DocType.POWERPOINT)
);

    /**
     * Canonical file extension for each content type in {@link #CONTENT_TYPE_TO_DOC_TYPE}.
     *
     * <p>{@link Map#ofEntries} rejects duplicate keys, so a second mapping for the same MIME type
     * fails at class init.
     */
    private static final Map<String, String> CONTENT_TYPE_TO_EXTENSION = Map.ofEntries(
        Map.entry("application/pdf", "pdf"),
        Map.entry("application/msword", "doc"),
        Map.entry("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx"),
        Map.entry("application/vnd.ms-word.document.macroenabled.12", "docm"),
        Map.entry("application/rtf", "rtf"),
        Map.entry("text/rtf", "rtf"),
        Map.entry("application/vnd.ms-excel", "xls"),
        Map.entry("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx"),
        Map.entry("application/vnd.ms-excel.sheet.macroenabled.12", "xlsm"),
        Map.entry("application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx"),
        Map.entry("application/vnd.ms-powerpoint.presentation.macroenabled.12", "pptm")
    );

    /**
     * Magic-byte sniffer used only when a download could not be matched to a type by name or by
     * its headers.
     */
    private static final Tika TIKA = new Tika();

    /**
     * The generic type Tika reports for an OOXML package; the package is then opened to find its
     * specific type.
     */
    private static final String TIKA_OOXML = "application/x-tika-ooxml";

    /**
     * Keyed by lower-case extension. The three legacy entries come from Map.of, wrapped in a
     * HashMap so that the static block below can add the rest; that block runs right after this
     * initialiser during class initialisation.
     */
    private static final Map<String, String> excelContentTypes =
            new HashMap<>(Map.of(
                    "xls", "application/msexcel;charset=US-ASCII",
                    "xlt", "application/vnd.ms-excel",
                    "xla", "application/vnd.ms-excel"
            ));

    static {
        excelContentTypes.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        excelContentTypes.put("xlsm", "application/vnd.ms-excel.sheet.macroEnabled.12");
        excelContentTypes.put("xltx", "application/vnd.openxmlformats-officedocument.spreadsheetml.template");
        excelContentTypes.put("xltm", "application/vnd.ms-excel.template.macroEnabled.12");
        excelContentTypes.put("xlam", "application/vnd.ms-excel.addin.macroEnabled.12");
        excelContentTypes.put("xlsb", "application/vnd.ms-excel.sheet.binary.macroEnabled.12");
    }

    /**
     * Source origins identifying files from the VT Editor or the Word Add-in, checked by
     * {@link FileTypeUtils#isVtEditorFile(String)}.
     */
    private static final Set<String> KNOWN_WORD_CONTENT_SOURCES = Set.of(
            FileSourceEnum.VT_EDITOR.name(),
            FileSourceEnum.ADDIN.name()
    );

    /**
     * The resolvers in this class only ever return PDF, Word, Excel, POWERPOINT or Unknown; HTML
     * and NotExcel are reachable through docTypeFromString.
     */
    public enum DocType {
        Word,
        PDF,
        Excel,
        POWERPOINT,
        HTML,
        NotExcel,
        Unknown
    }

    /**
     * Resolves the extraction document type for a file from its extension.
     */
    public static DocType getDocType(String docRef) {
        // The extension sets are disjoint, so at most one check matches, and a name like
        // report.txt yields Unknown. Excel here covers xls, xlsx and xlsm through the one-argument
        // isExcelFile.
        if (isPdfFile(docRef)) return DocType.PDF;
        if (isWordFile(docRef)) return DocType.Word;
        if (isExcelFile(docRef)) return DocType.Excel;
        if (isPowerPointFile(docRef)) return DocType.POWERPOINT;
        return DocType.Unknown;
    }

    /**
     * The extraction type of a downloaded document, together with the name the pipeline should key
     * off from there on.
     *
     * <p>The two can differ: a download resolved from its content type gains an extension.
     *
     * @param fileName the name to use for the remainder of the pipeline
     * @param docType  the resolved type, which may be {@link DocType#Unknown}
     */
    public record ResolvedDocType(String fileName, DocType docType) {}

    /**
     * Resolves the extraction type of a document that had to be downloaded before its type could be
     * known.
     *
     * <p>Tried in order: the listing name's extension, the download name's extension, the
     * response {@code Content-Type}, and finally the file's bytes. When the type comes from the
     * content type or the bytes, the matching extension is appended to the listing name.
     *
     * <p>{@link DocType#Unknown} only when none of those resolve a type.
     */
    public static ResolvedDocType resolveDownloadedDocType(String listingName, String downloadName,
                                                           String contentType, File file) {
        // A listing name that already resolves wins outright and is returned unchanged.
        DocType byListing = listingName == null ? DocType.Unknown : getDocType(listingName);
        if (byListing != DocType.Unknown) {
            return new ResolvedDocType(listingName, byListing);
        }

        // The download's own name is used only when its extension resolves a type.
        if (downloadName != null && !downloadName.isBlank()) {
            // From here the returned name switches to the download name, so later stages key off
            // it instead of the listing name.
            DocType byDownloadName = getDocType(downloadName);
            if (byDownloadName != DocType.Unknown) {
                return new ResolvedDocType(downloadName, byDownloadName);
            }
        }

        // The header is normalised once so that the same key serves both maps. For example,
        // "Application/PDF; charset=binary" becomes "application/pdf", which gives type PDF and
        // extension pdf.
        String headerMime = normaliseContentType(contentType);
        DocType byContentType = getDocTypeFromContentType(headerMime);
        if (byContentType != DocType.Unknown) {
            // For the listing name "Quarterly report" and a header type of application/pdf, the
            // result is "Quarterly report.pdf" with type PDF. It is the listing name that gets the
            // extension, not the download name.
            return new ResolvedDocType(appendExtension(listingName, CONTENT_TYPE_TO_EXTENSION.get(headerMime)),
                byContentType);
        }

        // The file is read only when neither name nor the header resolves a type; a read failure
        // yields an empty string, which maps to Unknown.
        String sniffedMime = detectContentType(file);
        DocType bySniff = getDocTypeFromContentType(sniffedMime);
        if (bySniff != DocType.Unknown) {
            return new ResolvedDocType(appendExtension(listingName, CONTENT_TYPE_TO_EXTENSION.get(sniffedMime)),
                bySniff);
        }

        // The listing name is kept even when a download name was given but did not resolve.
        return new ResolvedDocType(listingName, DocType.Unknown);
    }

    /** The extraction type for a MIME type, {@link DocType#Unknown} when it is not one we parse. */
    public static DocType getDocTypeFromContentType(String contentType) {
        return CONTENT_TYPE_TO_DOC_TYPE.getOrDefault(normaliseContentType(contentType), DocType.Unknown);
    }

    /** Lower-cases a MIME type and drops any parameters (notably {@code charset}). */
    private static String normaliseContentType(String contentType) {
        // Null maps to the empty string, which matches no map key, so callers get Unknown or a
        // null extension rather than an exception.
        if (contentType == null) {
            return "";
        }
        String value = contentType;
        int separator = value.indexOf(';');
        if (separator >= 0) {
            // Everything from the first semicolon on is a parameter, so
            // "application/msexcel;charset=US-ASCII" reduces to "application/msexcel".
            value = value.substring(0, separator);
        }
        return value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Sniffs the type of a downloaded file from its bytes.
     *
     * <p>A generic OOXML package is opened to resolve its specific type, falling back to the
     * generic type when that fails. Returns an empty string when there is no readable file.
     */
    private static String detectContentType(File file) {
        // A null path, a missing path or a directory is never opened.
        if (file == null || !file.isFile()) {
            return "";
        }
        String sniffed;
        // try-with-resources closes this stream before the OOXML branch below reopens the same
        // file as a package.
        try (InputStream in = new BufferedInputStream(
                Files.newInputStream(file.toPath()))) {
            sniffed = normaliseContentType(TIKA.detect(in));
        } catch (IOException e) {
            log.warn("Could not sniff content type for downloaded file {}: {}", file.getName(), e.getMessage());
            return "";
        }
        // Tika reports every OOXML package under this one generic type, which maps to no DocType.
        // The package is therefore opened to find its specific Word, spreadsheet or presentation
        // type, and if that fails the generic type is returned and resolves to Unknown.
        if (TIKA_OOXML.equals(sniffed)) {
            return OoxmlPackageTypes.packageContentType(file).orElse(sniffed);
        }
        return sniffed;
    }

    /**
     * Appends {@code extension} unless the name already ends with it; a blank name becomes
     * {@code download.<extension>}.
     */
    private static String appendExtension(String name, String extension) {
        // A null or blank extension leaves the name as it is; this is the case when a resolved
        // content type has no entry in CONTENT_TYPE_TO_EXTENSION.
        if (extension == null || extension.isBlank()) {
            return name;
        }
        if (name == null || name.isBlank()) {
            return "download." + extension;
        }
        // The comparison ignores case, so "Report.PDF" with extension pdf stays "Report.PDF".
        // "report.pdf.tmp" has the extension tmp and becomes "report.pdf.tmp.pdf".
        if (extension.equalsIgnoreCase(FilenameUtils.getExtension(name))) {
            return name;
        }
        return name + "." + extension;
    }

    /**
     * Converts a string value to DocType. Matches by enum constant names.
     *
     * @param value the string value
     * @return the DocType enum
     * @throws IllegalArgumentException if the value doesn't match any DocType
     * @throws IllegalArgumentException if value is null
     */
    public static DocType docTypeFromString(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Value cannot be null");
        }

        // A linear scan over the seven constants that trims the input and ignores case, so " excel
        // " and "EXCEL" both return Excel.
        for (DocType type : DocType.values()) {
            if (type.name().equalsIgnoreCase(value.trim())) {
                return type;
            }
        }

        throw new IllegalArgumentException("Enum constant not found: " + value);
    }

    public static boolean isFileSupported(String fileName) {
        // Only the text after the last dot counts, so "archive.pdf.zip" is unsupported. A name
        // with no dot has an empty extension, which is never in the list.
        return supportedFileTypes.contains(FilenameUtils.getExtension(fileName).toLowerCase());
    }

    /**
     * Whether a file supported by the pipeline can also be processed by the AI analysis pipeline.
     * This is narrower than {@link #isFileSupported(String)} because PowerPoint files are excluded.
     */
    public static boolean isAnalysisFileSupported(String fileName) {
        // Gives the same answer as membership in ANALYSIS_SUPPORTED_FILE_TYPES, because that list
        // is the supported set minus the PowerPoint extensions.
        return isFileSupported(fileName) && !isPowerPointFile(fileName);
    }

    /**
     * Supported source extensions that {@link #isAnalysisFileSupported(String)} accepts.
     */
    public static List<String> getAnalysisSupportedFileTypes() {
        return ANALYSIS_SUPPORTED_FILE_TYPES;
    }

    public static boolean isWordFile(String fileName) {
        // Word covers the doc, docx, docm and rtf extensions.
        return isWord03File(fileName) || isWord07File(fileName) || isRTFFile(fileName);
    }

    public static boolean isWord03File(String fileName) {
        return word03FileTypes.contains(FilenameUtils.getExtension(fileName).toLowerCase());
    }

    public static boolean isRTFFile(String fileName) {
        return "rtf".equalsIgnoreCase(FilenameUtils.getExtension(fileName));
    }

    public static boolean isWord07File(String fileName) {
        return word07FileTypes.contains(FilenameUtils.getExtension(fileName).toLowerCase());
    }

    public static boolean isExcelFile(String fileName, boolean isExcel2007) {
        // With isExcel2007 false only xls counts; with it true, xlsx and xlsm count as well, which
        // matches the one-argument overload.
        return isExcel03File(fileName) ||
                (isExcel07File(fileName) && isExcel2007);
    }

    public static boolean isExcel03File(String fileName) {
        return excel03FileTypes.contains(FilenameUtils.getExtension(fileName).toLowerCase());
    }

    public static boolean isExcel07File(String fileName) {
        return excel07FileTypes.contains(FilenameUtils.getExtension(fileName).toLowerCase());
    }

    public static boolean isExcel07MacroFile(String fileName) {
        return "xlsm".equalsIgnoreCase(FilenameUtils.getExtension(fileName));
    }

    /**
     * Returns the MIME type for an extracted Excel file.
     * Legacy {@code .xls} files and unknown extensions get the US-ASCII Excel MIME type;
     * newer Excel formats use their standard Open XML MIME type.
     */
    public static String getExcelContentType(String fileName) {
        // For example, "book.XLSB" looks up xlsb and gets the binary macro-enabled type, while
        // "book.csv" has no entry and gets EXCEL_CONTENT_TYPE.
        String contentType = excelContentTypes.get(FilenameUtils.getExtension(fileName).toLowerCase());
        return contentType != null ? contentType : EXCEL_CONTENT_TYPE;
    }

    public static boolean isExcelFile(String fileName) {
        return isExcel03File(fileName) || isExcel07File(fileName);
    }

    public static boolean isPdfFile(String fileName) {
        String extension = FilenameUtils.getExtension(fileName);
        return "pdf".equalsIgnoreCase(extension);
    }

    public static boolean isPowerPointFile(String fileName) {
        return powerPointFileTypes.contains(FilenameUtils.getExtension(fileName).toLowerCase());
    }

    public static String getPowerPointContentType(String fileName) {
        // Any extension other than pptm yields the pptx type, even one that is not a presentation
        // extension.
        return "pptm".equalsIgnoreCase(FilenameUtils.getExtension(fileName)) ?
                PPTM_CONTENT_TYPE : PPTX_CONTENT_TYPE;
    }

    public static boolean isZipFile(String fileName) {
        String extension = FilenameUtils.getExtension(fileName);
        return "zip".equalsIgnoreCase(extension);
    }

    public static boolean isXMLFile(String fileName) {
        String extension = FilenameUtils.getExtension(fileName);
        return "xml".equalsIgnoreCase(extension);
    }

    /**
     * Returns true when the given nextgen-document source value identifies a file from the
     * VT Editor ({@code VT_EDITOR}) or the Word Add-in ({@code ADDIN}).
     */
    public static boolean isVtEditorFile(String nextgenDocumentSource) {
        // This is an exact, case-sensitive match against the constant names VT_EDITOR and ADDIN.
        return nextgenDocumentSource != null && KNOWN_WORD_CONTENT_SOURCES.contains(nextgenDocumentSource);
    }
}
