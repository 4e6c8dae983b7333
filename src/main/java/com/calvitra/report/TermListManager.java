/*
 * Per-request helper of the legacy document library and its reports, bound to the user it works
 * for. It streams files to the browser: a library document's stored file (shown inline), and
 * generated report files (downloaded as attachments) whose temporary file is deleted once sent.
 */
package com.calvitra.report;

import com.calvitra.common.ContextManager;
import com.calvitra.db.DocumentAnalysisLoader;
import com.calvitra.dictionary.Dictionary;
import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.document.repository.ParagraphRepository;
import com.calvitra.documentstore.Folder;
import com.calvitra.documentstore.VTDocument;
import com.calvitra.documentstore.db.tables.pojos.Paragraphs;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReport;
import com.calvitra.dto.ReadabilityIssue;
import com.calvitra.dto.ReadabilityIssueHit;
import com.calvitra.entity.Context;
import com.calvitra.exception.GenericNotFoundException;
import com.calvitra.exception.dictionary.DictionaryNotFoundException;
import com.calvitra.folder.FolderRepository;
import com.calvitra.readability.dto.IssueMask;
import com.calvitra.readability.service.ReadabilityService;
import com.calvitra.readability.Whitelist;
import com.calvitra.settings.repository.ReadabilityConfigurationRepository;
import com.calvitra.settings.service.ReadabilityThresholdService;
import com.calvitra.terms.NextgenTermInstanceParams;
import com.calvitra.terms.ParagraphInfo;
import com.calvitra.terms.SentenceHighlighter;
import com.calvitra.terms.TermInstanceHelper;
import com.calvitra.terms.TermInstanceMap;
import com.calvitra.terms.WordTermInstanceHelper;
import com.calvitra.terms.ExcelTermInstanceHelper;
import com.calvitra.utils.ApplicationContextUtils;
import com.calvitra.utils.FileSystemUtils;
import com.calvitra.utils.FileTypeUtils;
import com.calvitra.utils.SystemUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.MediaTypeFactory;

/**
 * Its only state is the username field, set by one of the two constructors; the workspace comes
 * from the current context, and repositories and services are fetched from the application context
 * on each call rather than injected, since instances are made with new.
 */
@Slf4j
public class TermListManager {

    /** The user the manager works for. */
    public String username;

    /** A manager for the user of the current request context. */
    public TermListManager(HttpServletRequest request) {
        Context context = ContextManager.getContext();
        // The username of the request context takes precedence; without a context the request's
        // authenticated principal is used, and with neither the username stays null.
        this.username = context != null ? context.getUsername()
                : request.getUserPrincipal() != null ? request.getUserPrincipal().getName() : null;
    }

    /**
     * Takes the user as given, without consulting a context or a request, and accepts null as is.
     */
    public TermListManager(String username) {
        this.username = username;
    }

    /**
     * Streams the stored file of a library document inline, under its own name and content type.
     * The document must be in the folder and in the current workspace.
     */
    public void streamDocument(Integer documentId, Integer folderId, HttpServletRequest request,
                               HttpServletResponse response) throws IOException {
        // This overload reads the workspace from the current context, so a context must be set;
        // the document is looked up by that workspace and the document id.
        int workspaceId = ContextManager.getContext().getWorkspaceId();
        VTDocument document;
        try {
            document = ApplicationContextUtils.getApplicationContext().getBean(DocumentRepository.class)
                    .getDocument(workspaceId, documentId);
        } catch (SQLException e) {
            // Database failures are rethrown as IOException, so the method keeps a single checked
            // exception in its signature.
            throw new IOException(e);
        }
        // The caller's folder id must match the stored one, compared as boxed values with equals;
        // a document asked for under the wrong folder ends as GenericNotFoundException, and a null
        // folderId throws NullPointerException here.
        if (!folderId.equals(document.getFolderId())) {
            throw new GenericNotFoundException("Document not found");
        }
        // The file obtained from proxy is handed back to release in the finally block whether or
        // not streaming succeeds; it is sent inline (isDownload false).
        File file = FileSystemUtils.proxy(folderId, documentId);
        try {
            streamDocument(document.getName(), file, false, request, response);
        } finally {
            FileSystemUtils.release(file);
        }
    }

    /** Sends a generated report file as a download and deletes it. */
    public void streamDocument(String fileName, File file, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        // Delegates as a download; the finally block deletes the file even when writing the
        // response fails, so a report file can be sent only once.
        try {
            streamDocument(fileName, file, true, request, response);
        } finally {
            FileSystemUtils.delete(file);
        }
    }

    /** Sends a file under the given name, as a download (attachment) or inline (shown by the browser). */
    public void streamDocument(String fileName, File file, boolean isDownload, HttpServletRequest request,
                               HttpServletResponse response) throws IOException {
        // The content type is guessed from the file name's extension, so a name such as report.xyz
        // with an unknown extension, or a name without one, is sent as application/octet-stream.
        MediaType mediaType = MediaTypeFactory.getMediaType(fileName).orElse(MediaType.APPLICATION_OCTET_STREAM);
        response.setContentType(mediaType.toString());
        // Passing UTF-8 makes Spring add an encoded filename* parameter for names with characters
        // outside ASCII, so the browser can keep names with accented letters.
        ContentDisposition disposition = (isDownload ? ContentDisposition.attachment() : ContentDisposition.inline())
                .filename(fileName, StandardCharsets.UTF_8)
                .build();
        response.setHeader(HttpHeaders.CONTENT_DISPOSITION, disposition.toString());
        // All headers, the length included, are set before the body is written, because they can
        // no longer change once the response is committed.
        response.setContentLengthLong(file.length());
        // Try-with-resources closes both the file stream and the servlet output; transferTo copies
        // in chunks, so a large file is never held in memory whole.
        try (InputStream in = Files.newInputStream(file.toPath()); OutputStream out = response.getOutputStream()) {
            in.transferTo(out);
            out.flush();
        }
    }

    /** The term-instance reader for the kind of document the name shows: workbooks or paragraphs. */
    public static TermInstanceHelper createTermInstanceHelper(String docRef) {
        // Only the name decides: a name FileTypeUtils reports as a workbook gets the Excel reader,
        // and every other name gets the paragraph reader.
        return FileTypeUtils.isExcelFile(docRef) ? new ExcelTermInstanceHelper() : new WordTermInstanceHelper();
    }

    /**
     * The paragraphs of a library document holding matches of the chosen terms (all terms of the
     * dictionary when none are chosen) of its own dictionary (DocumentDictionaryTerm) or its
     * folder's (FolderDictionaryTerm), highlighted, one row per paragraph or per sentence.
     */
    public List<ParagraphInfo> getTermInstances(String xmlElementName, Integer folderId, String docName,
                                                String[] selectedTerms, boolean byParagraph) {
        try {
            int workspaceId = ContextManager.getContext().getWorkspaceId();
            // The document is found by folder and name within the context's workspace, and its own
            // dictionary is the default.
            VTDocument document = bean(DocumentRepository.class).getDocument(workspaceId, folderId, docName);
            Integer dictionaryId = document.getDictionaryId();
            // Only the exact value FolderDictionaryTerm switches to the folder's dictionary; any
            // other value, null included, keeps the document's.
            if ("FolderDictionaryTerm".equals(xmlElementName)) {
                Folder folder = bean(FolderRepository.class).getFolder(workspaceId, folderId);
                dictionaryId = folder.getDictionaryId();
            }
            TermInstanceHelper helper = createTermInstanceHelper(docName);
            // Paragraphs, headings and symbols come from separate helper calls on the same folder
            // and name, and the headings are collected into a fresh DocHeadingMap.
            List<Element> paragraphs = helper.getParagraphList(folderId, docName);
            // A null selection stays null instead of becoming an empty list; a given array is
            // wrapped by Arrays.asList as a fixed-size list backed by that array.
            return helper.getTermInstances(paragraphs, TermInstanceHelper.TermSelection.builder()
                            .xmlElementName(xmlElementName)
                            .terms(Dictionary.getFile(dictionaryId).getTerms())
                            .selectedTerms(selectedTerms == null ? null : Arrays.asList(selectedTerms))
                            .byParagraph(byParagraph)
                            .build(),
                    helper.getDocumentHeadings(folderId, docName, new DocHeadingMap()),
                    helper.getMapOfSymbols(folderId, docName));
        } catch (SQLException | IOException | ParserConfigurationException e) {
            // Reading and parsing failures become an unchecked IllegalStateException carrying the
            // document name, while a missing dictionary becomes a not-found error.
            throw new IllegalStateException("Cannot read the paragraphs of " + docName, e);
        } catch (DictionaryNotFoundException e) {
            throw new GenericNotFoundException(e.getMessage());
        }
    }

    /** The rows of a shredding report's paragraphs (or cells) for the options given. */
    public List<ParagraphInfo> getShreddingNextgenDocListTermInstances(NextgenTermInstanceParams params) {
        // The report must not be null, because its id and dictionary are read both inside the try
        // and in the final catch.
        ShreddingReport report = params.getShreddingReport();
        // The reader is chosen from the document name in params, not from anything stored on the
        // report.
        TermInstanceHelper helper = createTermInstanceHelper(params.getDocumentName());
        try {
            List<Element> paragraphs = helper.getShreddingParagraphList(report.getId());
            // When the report has no analysis, symbolsOf receives null.
            return helper.getTermInstances(paragraphs, TermInstanceHelper.TermSelection.builder()
                            .xmlElementName(params.getXmlElementName())
                            .terms(Dictionary.getFile(report.getDictionaryId()).getTerms())
                            .selectedTerms(params.getAllMatchingTerms())
                            .ignoreList(params.getIgnoreList())
                            .includeAllParagraphs(params.isIncludeAllParagraphs())
                            .byParagraph(params.isParseByParagraph())
                            .splitBySearchTerm(params.isSplitBySearchTerm())
                            .useMultipleColours(params.isUseMultipleColours())
                            .highlightAllTerms(params.isHighlightAllTerms())
                            .displayRefsInContent(params.isDisplayRefsInContent())
                            .limit(params.getLimit())
                            .build(),
                    helper.getDocumentHeadingsShreddingReport(report, new DocHeadingMap()),
                    helper.symbolsOf(report.getAnalysis() == null ? null : report.getAnalysis().data()));
        } catch (DictionaryNotFoundException e) {
            // This catch must stay ahead of the catch of Exception: Java rejects a subclass caught
            // after its superclass, and without it a missing dictionary would surface as
            // IllegalStateException instead of a not-found error.
            throw new GenericNotFoundException(e.getMessage());
        } catch (Exception e) {
            // Every other failure, unchecked ones included, is wrapped together with the report
            // id.
            throw new IllegalStateException("Cannot read the paragraphs of shredding report " + report.getId(), e);
        }
    }

    /** Every paragraph of a library document as plain text rows, for the acronym extraction. */
    public List<ParagraphInfo> getDocumentParagraphs(FileTypeUtils.DocType docType, DocumentAnalysisLoader.File analysis,
                                                     int folderId, String docRef)
            throws ParserConfigurationException, IOException {
        // With includeAllParagraphs and no terms set, every paragraph is returned whether or not
        // anything matches.
        TermInstanceHelper helper = createTermInstanceHelper(docRef);
        List<ParagraphInfo> paragraphs = helper.getTermInstances(helper.getParagraphList(folderId, docRef),
                TermInstanceHelper.TermSelection.builder().includeAllParagraphs(true).build(),
                helper.getDocumentHeadings(folderId, docRef, new DocHeadingMap()),
                helper.symbolsOf(analysis == null ? null : analysis.json()));
        // Replaces each row's marked-up paragraph with its plain text, so callers get no highlight
        // markup; the rows are changed in place and the same list is returned.
        paragraphs.forEach(p -> p.setParagraph(p.getPlainTextParagraph()));
        return paragraphs;
    }

    /** The colours DocxUtils gives plain-language issues (by issue: long, very long, hidden verb, passive). */
    private static final String LONG_SENTENCE_COLOUR = "#006699";
    private static final String VERY_LONG_SENTENCE_COLOUR = "#800080";
    private static final String HIDDEN_VERB_COLOUR = "#006600";
    private static final String PASSIVE_COLOUR = "Brown";
    /**
     * A class rather than a colour: long words are tagged with this class and an empty colour
     * below.
     */
    private static final String LONG_WORD_CLASS = "long-word";

    /**
     * Every paragraph of a library document with its readability issues of the chosen metrics
     * (all when none are given) tagged: long words by the long-word class, the other issues by
     * their colour with the issue's advice as hint.
     */
    public List<ParagraphInfo> getPlainLanguageInstances(String[] metrics, int folderId, String docName, String language) {
        // Needs a context set; metric names are normalised through metricKey into chosen, and an
        // empty set keeps every issue type.
        int workspaceId = ContextManager.getContext().getWorkspaceId();
        Set<String> chosen = new LinkedHashSet<>();
        if (metrics != null) {
            Arrays.stream(metrics).map(TermListManager::metricKey).forEach(chosen::add);
        }
        // A null or blank language is taken as EN, which then also picks the locale passed to
        // ReadabilityService.
        String languageCode = language == null || language.isBlank() ? "EN" : language;
        Locale locale = SystemUtils.getLocale(languageCode);
        List<ParagraphInfo> result = new ArrayList<>();
        try {
            VTDocument document = bean(DocumentRepository.class).getDocument(workspaceId, folderId, docName);
            // Thresholds and whitelist are read once per call and reused for every paragraph.
            var thresholds = bean(ReadabilityThresholdService.class).getReadabilityThresholdSettings();
            List<String> whitelist = Whitelist.getWhitelistAsWordList(
                    bean(ReadabilityConfigurationRepository.class).getReadabilityConfiguration(workspaceId).getWhitelist());
            // 255 has its low eight bits set, so the mask given to getIssues covers every
            // IssueType whose bit lies among them; the metric filter is applied to the results
            // afterwards, not through this mask.
            IssueMask all = new IssueMask(255);
            // Try-with-resources closes the repository stream when the loop ends or fails; the
            // cast to Iterable lets a plain for loop consume it, so the IOException from textOf
            // can propagate, which a forEach lambda would not allow.
            try (Stream<Paragraphs> paragraphs = bean(ParagraphRepository.class).streamParagraphsByDocumentId(document.getId())) {
                for (Paragraphs paragraph : (Iterable<Paragraphs>) paragraphs::iterator) {
                    // Hit offsets refer to this text, the text field of the paragraph's stats
                    // JSON.
                    String text = textOf(paragraph.getStats());
                    List<TermInstanceMap> tags = new ArrayList<>();
                    Set<String> legend = new LinkedHashSet<>();
                    for (ReadabilityIssue issue : bean(ReadabilityService.class).getIssues(languageCode, locale, thresholds,
                            whitelist, paragraph.getStats(), all)) {
                        // Issue types outside the chosen metrics are skipped, compared through
                        // metricKey, so a chosen Passive matches an issue type passives.
                        if (!chosen.isEmpty() && !chosen.contains(metricKey(issue.getIssueType()))) {
                            continue;
                        }
                        for (ReadabilityIssueHit hit : issue.getHits()) {
                            // Drops hits whose range is empty or outside the text, for example
                            // start 5 and end 5, or end 40 on a 30-character text, so the
                            // substring below cannot throw.
                            if (hit.getStart() < 0 || hit.getEnd() > text.length() || hit.getEnd() <= hit.getStart()) {
                                continue;
                            }
                            TermInstanceMap tag = new TermInstanceMap(hit.getStart(), hit.getEnd(), text.substring(hit.getStart(), hit.getEnd()));
                            String key = metricKey(issue.getIssueType());
                            if ("longword".equals(key)) {
                                tag.highlightClass = LONG_WORD_CLASS;
                                // the annotated document tells a long word apart by its class; its colour is empty
                                tag.colour = "";
                            } else {
                                // Any key other than passive, hiddenverb and verylongsentence gets
                                // the long-sentence colour.
                                tag.colour = switch (key) {
                                    case "passive" -> PASSIVE_COLOUR;
                                    case "hiddenverb" -> HIDDEN_VERB_COLOUR;
                                    case "verylongsentence" -> VERY_LONG_SENTENCE_COLOUR;
                                    default -> LONG_SENTENCE_COLOUR;
                                };
                                // The hit's own description takes precedence over the issue-wide
                                // one as the hint.
                                tag.hint = hit.getDescription() != null ? hit.getDescription() : issue.getDescription();
                            }
                            tags.add(tag);
                            // The legend lists each issue type once, in order of first hit, and
                            // only when at least one of its hits passed the range check.
                            legend.add(issue.getIssueType());
                        }
                    }
                    // SentenceHighlighter turns the tags into the sentence to show plus start and
                    // end tag lists, which are copied onto the row; a paragraph without an index
                    // is given 0.
                    SentenceHighlighter.HighlightedSentence hs = SentenceHighlighter.highlight(text, tags);
                    ParagraphInfo info = new ParagraphInfo(hs.sentence, paragraph.getIndex() == null ? 0 : paragraph.getIndex(),
                            legend, new ArrayList<>(), "");
                    info.startTags = hs.startTags;
                    info.endTags = hs.endTags;
                    info.plainTextParagraph = text;
                    info.setParagraphId(paragraph.getId().intValue());
                    result.add(info);
                }
            }
        } catch (SQLException | IOException e) {
            // A SQL or JSON reading failure on any paragraph stops the whole call, so no partial
            // list is returned.
            throw new IllegalStateException("Cannot read the readability of " + docName, e);
        }
        return result;
    }

    /** A metric or issue name compared loosely: "LongWord", "longWords" and "long-word" are one. */
    private static String metricKey(String metric) {
        // Lower-cases the name, strips every non-letter, then drops one trailing s: long-Words
        // becomes longwords and then longword, Hidden Verb becomes hiddenverb, and null gives the
        // empty key.
        String key = metric == null ? "" : metric.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "");
        return key.endsWith("s") ? key.substring(0, key.length() - 1) : key;
    }

    /**
     * Null stats, a missing text field or a JSON null all give the empty string; malformed JSON
     * throws an IOException, because Jackson's parse exceptions extend it, and a new ObjectMapper
     * is built on every call.
     */
    private static String textOf(String stats) throws IOException {
        if (stats == null) {
            return "";
        }
        var node = new com.fasterxml.jackson.databind.ObjectMapper().readTree(stats).get("text");
        return node == null || node.isNull() ? "" : node.asText();
    }

    /**
     * Looks a bean up by type at call time, so the application context must already be started
     * when any method using it runs.
     */
    private static <T> T bean(Class<T> type) {
        return ApplicationContextUtils.getApplicationContext().getBean(type);
    }
}
