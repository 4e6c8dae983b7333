/*
 * Exposes one Matrix Shred to the chat model as tools that return flat, paged records: an
 * overview, the documents, the terms, the grid's cells, one document's hits and one document's
 * current text. Every tool builds a VisiToolScope from the ToolContext and takes ownerType,
 * ownerId and matrixShredId from it. The overview, document, term and cell tools share one result
 * read that is memoised for the turn, and list_hits also uses it for term names. list_hits pages
 * hits through the hits service and registers each row as a citation. read_matrix_document
 * resolves the source document, picks a PageStart, then streams paragraphs into a
 * DocumentPageReader that builds one page under a character budget. Service failures are logged
 * and rethrown as VisiToolException messages written for the model.
 */
package com.calvitra.visi.everywhere.tools;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.calvitra.matrixshred.dto.MatrixShredHitLocation;
import com.calvitra.matrixshred.dto.MatrixShredHitsRequest;
import com.calvitra.matrixshred.dto.MatrixShredHitsResponse;
import com.calvitra.matrixshred.dto.MatrixShredResultResponse;
import com.calvitra.matrixshred.entity.MatrixShredEntityType;
import com.calvitra.matrixshred.exception.MatrixShredErrorCode;
import com.calvitra.matrixshred.exception.MatrixShredException;
import com.calvitra.matrixshred.service.MatrixShredHitsService;
import com.calvitra.matrixshred.service.MatrixShredResultService;
import com.calvitra.paragraphs.Paragraph;
import com.calvitra.paragraphs.ParagraphReader;
import com.calvitra.paragraphs.ParagraphSource;
import com.calvitra.visi.everywhere.dto.VisiCitation;
import com.calvitra.visi.everywhere.dto.VisiCitationRegistry;
import com.calvitra.visi.everywhere.dto.VisiTextBudget;
import com.calvitra.visi.everywhere.dto.VisiToolResults;
import com.calvitra.visi.everywhere.dto.VisiToolScope;
import com.calvitra.visi.everywhere.dto.VisiToolText;
import com.calvitra.visi.everywhere.exception.VisiToolException;
import com.calvitra.visi.everywhere.service.VisiCitations;
import com.calvitra.visi.everywhere.service.VisiEverywhereTool;
import com.calvitra.visi.everywhere.service.VisiScopeParams;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ai.chat.model.ToolContext;
import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;
import org.springframework.stereotype.Component;

/**
 * The Matrix Shred reading tools for Visi Everywhere. They expose the
 * {@link MatrixShredResultService}, {@link MatrixShredHitsService} and
 * {@link ParagraphReader} to the model as flat JSON it can ask for on demand:
 * an overview, the documents, the terms, the grid's cells, the hits behind a
 * document's cells and the text of a document, paged.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class MatrixShredVisiTools implements VisiEverywhereTool {

  /** The scope parameter naming the kind of record that owns the Matrix Shred. */
  public static final String OWNER_TYPE = "ownerType";
  /** The scope parameter naming the id of the record that owns the Matrix Shred. */
  public static final String OWNER_ID = "ownerId";
  /** The scope parameter naming the Matrix Shred. */
  public static final String MATRIX_SHRED_ID = "matrixShredId";

  /** Documents a page may return. */
  static final int MAX_ROW_LIMIT = 50;

  /** Terms or grid cells a page may return. */
  static final int MAX_CELL_LIMIT = 400;

  /** Hits a page asks the service for. */
  static final int MAX_HIT_LIMIT = 25;

  /** Characters of a hit's sentence returned before it is abbreviated. */
  static final int MAX_HIT_TEXT = 400;

  /** Characters of a hit's sentence kept as its citation snippet. */
  static final int MAX_CITATION_SNIPPET = 200;

  /** Characters of paragraph text a page of {@link #readMatrixDocument} may hold. */
  static final int DOCUMENT_BUDGET_CHARS = 20_000;

  /** Characters of a single paragraph returned before it is abbreviated or windowed. */
  static final int MAX_DOCUMENT_PARAGRAPH = 2_000;

  /** Paragraphs of context kept before a hit's own when reading around a hit. */
  static final int PARAGRAPHS_BEFORE_A_HIT = 3;

  /**
   * Used when the result cannot be read, when a hit's location fails for any reason other than an
   * invalid request, when the source document fails for any reason other than deletion, and when
   * ownerType names no known entity type.
   */
  private static final String COULD_NOT_READ =
      "This Matrix Shred could not be read. Tell the user you cannot see it right now.";

  /**
   * Used only when the hits service call itself fails.
   */
  private static final String COULD_NOT_READ_HITS =
      "The hits for that document could not be read. Tell the user you cannot see them right now.";

  /**
   * Chosen only when resolving the source document fails with DOCUMENT_NO_LONGER_AVAILABLE, so the
   * model can still answer from the hits.
   */
  private static final String DOCUMENT_GONE =
      "That document was deleted after this Matrix Shred ran, so its full text is no longer "
          + "available. Answer from its hits and say the document itself is gone.";

  /**
   * Raised when reading paragraphs throws. It stays distinct from DOCUMENT_GONE so that a failed
   * read is never reported as a deletion.
   */
  private static final String COULD_NOT_READ_TEXT =
      "This document's text could not be read. Tell the user you cannot see it right now, and "
          + "do not say the document was deleted.";

  /**
   * Attached as a notice to a page only when the paragraph reader's complete() returns false; the
   * rows are still returned.
   */
  private static final String PARTLY_READ =
      "This document was only partly read, so paragraphs may be missing from this page. Say "
          + "so rather than presenting it as the document's full text.";

  /**
   * Shared by list_hits and read_matrix_document, so both take the same position that
   * list_documents returns.
   */
  private static final String POSITION_PARAM = "The document's position, as list_documents returns it.";

  /**
   * parsedTermIndexes turns this text into the list sent to the hits service; blank text becomes
   * null, which asks for every term.
   */
  private static final String TERM_INDEXES_PARAM =
      "Which terms to read: the termIndex numbers list_matrix_terms returns, separated by "
          + "commas, for example \"0,2,5\". Omitting this reads EVERY term of the dictionary, "
          + "including any the user has hidden - so when the page state names hidden or ticked "
          + "terms, always pass the list explicitly.";

  /**
   * Mirrors pageStart: an explicit offset is checked first and makes this ordinal ignored.
   */
  private static final String AROUND_ORDINAL_PARAM =
      "Read around one hit instead of from the start: the ordinal of a list_hits row on this "
          + "same document. The hit was recorded against the document as the run scanned it, so "
          + "if the document has been edited since, this may not land on the hit itself. Ignored "
          + "when offset is given, so paging on from this read works. A paragraph too long to "
          + "return whole is returned around the hit rather than from its start, and textFromChar "
          + "then says which character of it the text begins at.";

  // Prefix of the key under which a Matrix Shred's result is memoised for the turn.
  private static final String MATRIX_KEY = "matrixShred.result.";

  /**
   * Injected through the Lombok constructor; used for the whole result and for analysedAt.
   */
  private final MatrixShredResultService resultService;
  /**
   * Used for hit pages, hit locations and the source document id behind a grid position.
   */
  private final MatrixShredHitsService hitsService;
  /**
   * Streams the current paragraphs of a nextgen document.
   */
  private final ParagraphReader paragraphReader;

  /**
   * The Matrix Shred's identity, its size and its dates.
   */
  @VisiScopeParams({OWNER_TYPE, OWNER_ID, MATRIX_SHRED_ID})
  @Tool(
      name = "get_matrix_overview",
      description =
          "What this Matrix Shred is: its name, the record that owns it, the dictionary it "
              + "ran, the orientation of the grid, who created it, when it was created and when it "
              + "was last analysed, and how many documents, categories and terms it covers. "
              + "createdAt is when the Matrix Shred was created and survives a retry; analysedAt is "
              + "when its documents were last scanned, and is the date to quote for the hits. "
              + "totalHitsByCategoryPlacement counts a hit once for EVERY category its term sits in, "
              + "which is the figure the screen shows as Total Hits; it is larger than the sum of "
              + "list_documents' hits whenever a term is in two categories. Never add it to those, "
              + "and never call it the number of hits.")
  public MatrixOverview getMatrixOverview(ToolContext toolContext) {
    // The scope carries the string and int parameters, the turn memo and the citation registry
    // that the helpers below rely on.
    VisiToolScope scope = VisiToolScope.from(toolContext);
    // A second tool in the same turn reuses this memoised result rather than calling the service
    // again.
    MatrixShredResultResponse result = result(scope);
    // ownerType is the enum name after entityType upper-cases it. dictionary is null when the
    // result has none. analysedAt comes from a separate call that yields null on failure, and that
    // null drops the field from the JSON. The counts are the sizes of the result's lists, and the
    // screen's total goes in unchanged as totalHitsByCategoryPlacement.
    return new MatrixOverview(
        result.name(),
        entityType(scope).name(),
        result.dictionary() == null ? null : result.dictionary().name(),
        result.orientation(),
        result.createdByDisplayName(),
        result.createdAt(),
        analysedAt(scope),
        result.documents().size(),
        result.categories().size(),
        result.terms().size(),
        result.totalHits());
  }

  /**
   * The documents in grid order, each with the position to pass back, its status
   * and whether its full text can still be read.
   */
  @VisiScopeParams({OWNER_TYPE, OWNER_ID, MATRIX_SHRED_ID})
  @Tool(
      name = "list_documents",
      description =
          "The documents this Matrix Shred ran across, in the order the grid shows them, with the "
              + "position to pass to list_hits and read_matrix_document. status is PROCESSED, "
              + "FAILED or PENDING: a FAILED document was never read, which is not the same as a "
              + "document that was read and had no hits, and the two must never be reported as the "
              + "same thing. fullTextAvailable is false when the document has been deleted since "
              + "the run; its hits remain but read_matrix_document cannot reach it. hits counts "
              + "each hit once, unlike get_matrix_overview's total. Returns the rows plus how many "
              + "matched in total and whether the list was cut short. When more rows remain after "
              + "this page it also returns nextOffset: call again with offset set to it, and the same "
              + "other arguments, to read the next page.")
  public VisiToolResults<MatrixDocument> listDocuments(
      @ToolParam(required = false,
              description = "Where this page starts, counting from 0: pass the nextOffset a previous "
                  + "call returned. Omit it for the first page.")
          Integer offset,
      ToolContext toolContext) {
    // offset may be null or come from a previous nextOffset; VisiToolResults.page applies it and
    // caps the page at MAX_ROW_LIMIT documents.
    VisiToolScope scope = VisiToolScope.from(toolContext);
    return VisiToolResults.page(
        result(scope).documents(), offset, MAX_ROW_LIMIT, MatrixShredVisiTools::toDocument);
  }

  /**
   * The dictionary's terms, each with its {@code termIndex} and the names of the
   * categories it sits under.
   */
  @VisiScopeParams({OWNER_TYPE, OWNER_ID, MATRIX_SHRED_ID})
  @Tool(
      name = "list_matrix_terms",
      description =
          "The terms of the dictionary this Matrix Shred ran, each with the termIndex to pass "
              + "to read_matrix and list_hits and the categories it sits under. A term can sit "
              + "under more than one category, which is what makes get_matrix_overview's total "
              + "larger than the per-document ones. This is the dictionary as it was snapshotted "
              + "when the Matrix Shred was created, not as it stands now. Returns the rows plus "
              + "how many matched in total and whether the list was cut short. When more rows "
              + "remain after this page it also returns nextOffset: call again with offset set to it, "
              + "and the same other arguments, to read the next page.")
  public VisiToolResults<DictionaryTerm> listMatrixTerms(
      @ToolParam(required = false,
              description = "Where this page starts, counting from 0: pass the nextOffset a previous "
                  + "call returned. Omit it for the first page.")
          Integer offset,
      ToolContext toolContext) {
    VisiToolScope scope = VisiToolScope.from(toolContext);
    MatrixShredResultResponse result = result(scope);
    // Category index to name, used to label each placement below.
    Map<Integer, String> categoryNames = new LinkedHashMap<>();
    result.categories().forEach(category -> categoryNames.put(category.index(), category.name()));
    // Groups category names by term in placement order. A term placed under categories 0 and 2
    // gets both names, and a placement whose category index is not in the map contributes an empty
    // string.
    Map<Integer, List<String>> categoriesByTerm = new LinkedHashMap<>();
    // Each placement adds one name, so a duplicate placement would list the same category twice.
    for (MatrixShredResultResponse.Placement placement : result.placements()) {
      categoriesByTerm.computeIfAbsent(placement.termIndex(), index -> new ArrayList<>())
          .add(categoryNames.getOrDefault(placement.categoryIndex(), StringUtils.EMPTY));
    }
    // Terms with no placement get an empty list rather than null, so the categories field is
    // always present.
    return VisiToolResults.page(
        result.terms(),
        offset,
        MAX_CELL_LIMIT,
        term -> new DictionaryTerm(
            term.index(), term.name(), categoriesByTerm.getOrDefault(term.index(), List.of())));
  }

  /**
   * The whole grid: one row per document and term that has at least one hit. A
   * pair with no hits is absent rather than zero.
   */
  @VisiScopeParams({OWNER_TYPE, OWNER_ID, MATRIX_SHRED_ID})
  @Tool(
      name = "read_matrix",
      description =
          "The whole grid, one row per document and term that has at least one hit, in the "
              + "order the grid renders: document position, then term. Start whole-matrix work "
              + "here - a coverage summary, a gap analysis, a compliance matrix - and use "
              + "list_hits for targeted questions. A document and term pair with no hits is NOT "
              + "returned at all rather than returned as a zero, so to find what is missing, "
              + "compare these rows against list_documents and list_matrix_terms. Each hit is "
              + "counted once here. Returns the rows plus how many matched in total and whether the "
              + "list was cut short. When more rows remain after this page it also returns nextOffset: "
              + "call again with offset set to it, and the same other arguments, to read the next page.")
  public VisiToolResults<MatrixCell> readMatrix(
      @ToolParam(required = false,
              description = "Where this page starts, counting from 0: pass the nextOffset a previous "
                  + "call returned. Omit it for the first page.")
          Integer offset,
      ToolContext toolContext) {
    VisiToolScope scope = VisiToolScope.from(toolContext);
    MatrixShredResultResponse result = result(scope);
    // Position to name and index to name, so each cell can carry readable labels. A count whose
    // position or index is missing from these maps gets an empty string.
    Map<Integer, String> documentNames = new LinkedHashMap<>();
    result.documents().forEach(document -> documentNames.put(document.position(), document.name()));
    Map<Integer, String> termNames = new LinkedHashMap<>();
    result.terms().forEach(term -> termNames.put(term.index(), term.name()));
    // Only the pairs present in counts are paged, so pairs with no hits never appear. Rows keep
    // the result's order, at most MAX_CELL_LIMIT per page.
    return VisiToolResults.page(
        result.counts(),
        offset,
        MAX_CELL_LIMIT,
        count -> new MatrixCell(
            count.documentPosition(),
            documentNames.getOrDefault(count.documentPosition(), StringUtils.EMPTY),
            count.termIndex(),
            termNames.getOrDefault(count.termIndex(), StringUtils.EMPTY),
            count.count()));
  }

  /**
   * The sentences behind one document's cells, optionally narrowed to some terms,
   * each registered as a citation.
   */
  @VisiScopeParams({OWNER_TYPE, OWNER_ID, MATRIX_SHRED_ID})
  @Tool(
      name = "list_hits",
      description =
          "The matching sentences behind one document's cells, in document order, each Each row "
              + "carries a citationId: cite it when you rely on that hit, so the user can be "
              + "taken straight to it. Pass a single document position, and the term indexes "
              + "of the cell or cells you are answering about. The text is "
              + "the sentence around the match, not the whole paragraph - use read_matrix_document "
              + "when the sentence alone does not answer the question. These are the document as it "
              + "was when the Matrix Shred ran. Returns the rows plus how many matched in total and "
              + "whether the list was cut short. When more rows remain after this page it also returns "
              + "nextOffset: call again with offset set to it, and the same other arguments, to read "
              + "the next page.")
  public VisiToolResults<MatrixHit> listHits(
      @ToolParam(description = POSITION_PARAM) int position,
      @ToolParam(required = false, description = TERM_INDEXES_PARAM) String termIndexes,
      @ToolParam(required = false,
              description = "Where this page starts, counting from 0: pass the nextOffset a previous "
                  + "call returned. Omit it for the first page.")
          Integer offset,
      ToolContext toolContext) {
    VisiToolScope scope = VisiToolScope.from(toolContext);
    // This reads the memoised whole result as well, so list_hits also fails with COULD_NOT_READ
    // when that read fails.
    Map<Integer, String> termNames = termNames(scope);
    // A null offset starts at 0 and a negative one is clamped, so -5 reads from the first hit.
    int skip = offset == null ? 0 : Math.max(0, offset);
    // The service does the paging here: it is asked for at most MAX_HIT_LIMIT rows after skip and
    // returns its own total.
    MatrixShredHitsResponse hits = hits(scope, position, parsedTermIndexes(termIndexes), skip);
    // counted takes the service's total rather than the size of the rows. Citations are registered
    // as each row is mapped, so only hits actually returned are cited.
    return VisiToolResults.counted(
        hits.rows(), skip, hits.total(),
        row -> toHit(row, position, termNames, scope.citations()));
  }

  /**
   * The document's current text, one paragraph a row, paged by paragraph offset
   * under {@link #DOCUMENT_BUDGET_CHARS}, or read around one hit.
   */
  @VisiScopeParams({OWNER_TYPE, OWNER_ID, MATRIX_SHRED_ID})
  @Tool(
      name = "read_matrix_document",
      description =
          "The text of one of this Matrix Shred's documents, in document order, for when a hit's "
              + "sentence alone does not answer the question. This reads the document AS IT STANDS "
              + "NOW, while the hits are the document as it was when the Matrix Shred ran, so when "
              + "you use both say which part came from which. It returns every paragraph, not only "
              + "the ones that matched a term. A document deleted since the run cannot be read at "
              + "all. Returns the rows plus how many matched in total and whether the list was cut "
              + "short. When more rows remain after this page it also returns nextOffset: call again "
              + "with offset set to it, and the same other arguments, to read the next page.")
  public VisiToolResults<DocumentParagraph> readMatrixDocument(
      @ToolParam(description = POSITION_PARAM) int position,
      @ToolParam(required = false, description = AROUND_ORDINAL_PARAM) Integer aroundOrdinal,
      @ToolParam(required = false,
              description = "Where this page starts, counting from 0: pass the nextOffset a previous "
                  + "call returned. Omit it for the first page.")
          Integer offset,
      ToolContext toolContext) {
    VisiToolScope scope = VisiToolScope.from(toolContext);
    // Resolved before the page start, so a deleted document reports DOCUMENT_GONE even when
    // aroundOrdinal also names a hit.
    int nextgenDocumentId = nextgenDocumentIdOf(scope, position);
    return documentPage(nextgenDocumentId, pageStart(scope, position, aroundOrdinal, offset));
  }

  /**
   * One page of the document. When the reader reports the document was not read
   * to its end, the page carries a notice saying so.
   */
  private VisiToolResults<DocumentParagraph> documentPage(int nextgenDocumentId, PageStart start) {
    // The reader receives every paragraph, so after the read its count is the document's total and
    // its offset is where the page starts in read order.
    DocumentPageReader reader = new DocumentPageReader(start);
    boolean complete = readDocument(nextgenDocumentId, reader);
    // Rows are mapped through the same toParagraph the reader used to measure its budget, so the
    // returned text matches what was counted.
    VisiToolResults<DocumentParagraph> page = VisiToolResults.counted(
        reader.page(), reader.offset(), reader.paragraphsRead(),
        paragraph -> toParagraph(paragraph, start));
    // An incomplete read keeps the rows and only adds the notice.
    return complete ? page : page.withNotice(PARTLY_READ);
  }

  /**
   * Where the page begins: an explicit offset wins, then a hit's location, then
   * the document's start.
   */
  private PageStart pageStart(VisiToolScope scope, int position, Integer aroundOrdinal,
      Integer offset) {
    // An offset wins even beside aroundOrdinal, so paging on with nextOffset after reading around
    // a hit continues by count. A negative offset becomes 0.
    if (offset != null) {
      return new PageStart(Math.max(0, offset), null, 0);
    }
    // With neither argument, the page starts at the first paragraph.
    if (aroundOrdinal == null) {
      return new PageStart(0, null, 0);
    }
    try {
      // The location gives the hit's paragraph index and its character offset within that
      // paragraph. skip stays 0 because the start is found by paragraph index instead.
      MatrixShredHitLocation hit = hitsService.hitLocationOf(
          entityType(scope), ownerId(scope), matrixShredId(scope), position, aroundOrdinal);
      // A negative startOffset is clamped to 0, so the window maths in windowStartIn never starts
      // before the paragraph.
      return new PageStart(0, hit.paragraphIndex(), Math.max(0, hit.startOffset()));
    } catch (Exception e) {
      // Any failure other than REQUEST_INVALID, including one that is not a MatrixShredException,
      // is logged and reported as COULD_NOT_READ.
      if (!failedWith(e, MatrixShredErrorCode.REQUEST_INVALID)) {
        log.warn("Visi Everywhere could not locate hit {} of Matrix Shred {}: {}",
            aroundOrdinal, matrixShredId(scope), e.getMessage(), e);
        throw new VisiToolException(COULD_NOT_READ);
      }
      // An invalid request here means the document holds no hit with that ordinal.
      throw new VisiToolException("This document has no hit with ordinal " + aroundOrdinal
          + ". Take the ordinal from a list_hits row on this same document.");
    }
  }

  /**
   * Reads a nextgen document's paragraphs in document order into the consumer,
   * returning whether the whole document was read.
   */
  private boolean readDocument(int nextgenDocumentId, Consumer<Paragraph> consumer) {
    // Reads text-only paragraphs of the nextgen document in document order, and complete() reports
    // whether the reader reached the end.
    try {
      return paragraphReader
          .from(ParagraphSource.NEXTGEN_DOCUMENT)
          .forParent(nextgenDocumentId)
          .inDocumentOrder()
          .textOnly()
          .forEachParagraph(consumer)
          .complete();
    } catch (Exception e) {
      // Any exception raised during the read becomes COULD_NOT_READ_TEXT, never DOCUMENT_GONE;
      // that distinction is made only in nextgenDocumentIdOf.
      log.warn("Visi Everywhere could not read nextgen document {}: {}",
          nextgenDocumentId, e.getMessage(), e);
      throw new VisiToolException(COULD_NOT_READ_TEXT);
    }
  }

  /**
   * The nextgen document behind a grid position. A document deleted since the run
   * is reported as gone rather than as a failed read.
   */
  private int nextgenDocumentIdOf(VisiToolScope scope, int position) {
    try {
      // Maps a grid position to the id of the nextgen document the run scanned.
      return hitsService.sourceDocumentId(entityType(scope), ownerId(scope), matrixShredId(scope), position);
    } catch (Exception e) {
      log.warn("Visi Everywhere could not resolve the source document of Matrix Shred {} at {}: {}",
          matrixShredId(scope), position, e.getMessage(), e);
      // Both outcomes are logged first; only the DOCUMENT_NO_LONGER_AVAILABLE code turns into
      // DOCUMENT_GONE.
      throw new VisiToolException(failedWith(e, MatrixShredErrorCode.DOCUMENT_NO_LONGER_AVAILABLE)
          ? DOCUMENT_GONE : COULD_NOT_READ);
    }
  }

  private static boolean failedWith(Exception e, MatrixShredErrorCode code) {
    // True only for a MatrixShredException carrying exactly this code; any other exception type
    // gives false.
    return e instanceof MatrixShredException matrixShredException
        && matrixShredException.getErrorCode() == code;
  }

  /** The whole result, read once per turn - the overview and the term and cell tools all need it. */
  private MatrixShredResultResponse result(VisiToolScope scope) {
    // The memo key carries only the Matrix Shred id, so id 42 is memoised under
    // "matrixShred.result.42" whatever the owner parameters are.
    return scope.turnMemo().once(MATRIX_KEY + matrixShredId(scope), () -> {
      try {
        // Any service failure is logged and rethrown as COULD_NOT_READ, so each tool built on the
        // result shows the same message.
        return resultService.get(entityType(scope), ownerId(scope), matrixShredId(scope));
      } catch (Exception e) {
        log.warn("Visi Everywhere could not read Matrix Shred {}: {}",
            matrixShredId(scope), e.getMessage(), e);
        throw new VisiToolException(COULD_NOT_READ);
      }
    });
  }

  /**
   * When the Matrix Shred was last analysed. Degrades to null rather than failing
   * the overview.
   */
  private String analysedAt(VisiToolScope scope) {
    try {
      // Failure is logged and yields null, which NON_NULL then leaves out of the overview's JSON.
      return resultService.analysedAt(entityType(scope), ownerId(scope), matrixShredId(scope));
    } catch (Exception e) {
      log.warn("Visi Everywhere could not date Matrix Shred {}: {}",
          matrixShredId(scope), e.getMessage(), e);
      return null;
    }
  }

  /**
   * The indexes the model named, in the order it named them. Blank, or nothing
   * but separators, means every term.
   */
  private static List<Integer> parsedTermIndexes(String termIndexes) {
    // Null, empty and whitespace-only input return null, which the hits request takes as every
    // term.
    if (StringUtils.isBlank(termIndexes)) {
      return null;
    }
    List<Integer> parsed = new ArrayList<>();
    // Splits on commas and skips empty parts, so "0, 2,,5" gives [0, 2, 5] and ",," gives an empty
    // list that is returned as null. Duplicates and order are kept as given.
    for (String part : termIndexes.split(",")) {
      String trimmed = part.trim();
      if (!trimmed.isEmpty()) {
        try {
          parsed.add(Integer.valueOf(trimmed));
        } catch (NumberFormatException e) {
          // The message quotes the bad part, for example 'x' from "0,x", so the model can correct
          // it.
          throw new VisiToolException(
              "'" + trimmed + "' is not a termIndex. Pass the whole numbers list_matrix_terms "
                  + "returns, separated by commas.");
        }
      }
    }
    return parsed.isEmpty() ? null : parsed;
  }

  /** One page of a document's hits from the service, with the total beside it. */
  private MatrixShredHitsResponse hits(
      VisiToolScope scope, int position, List<Integer> termIndexes, int skip) {
    try {
      // termIndexes is null for all terms; skip and MAX_HIT_LIMIT set the page the service
      // returns.
      return hitsService.hits(
          entityType(scope),
          ownerId(scope),
          matrixShredId(scope),
          position,
          new MatrixShredHitsRequest(termIndexes, null, skip, MAX_HIT_LIMIT));
    } catch (Exception e) {
      // Logged with the document position, then rethrown as COULD_NOT_READ_HITS.
      log.warn("Visi Everywhere could not read hits for Matrix Shred {} document {}: {}",
          matrixShredId(scope), position, e.getMessage(), e);
      throw new VisiToolException(COULD_NOT_READ_HITS);
    }
  }

  /** Term names by {@code termIndex}. */
  private Map<Integer, String> termNames(VisiToolScope scope) {
    // Rebuilt on each call, but from the memoised result, so no extra service read happens.
    Map<Integer, String> names = new LinkedHashMap<>();
    result(scope).terms().forEach(term -> names.put(term.index(), term.name()));
    return names;
  }

  private static MatrixDocument toDocument(MatrixShredResultResponse.Document document) {
    // The status enum is returned as its name, available() becomes fullTextAvailable, and
    // totalHits() becomes the per-document hits.
    return new MatrixDocument(
        document.position(),
        document.name(),
        document.fileType(),
        document.status().name(),
        document.available(),
        document.totalHits());
  }

  private static MatrixHit toHit(
      MatrixShredHitsResponse.HitRow row, int documentPosition, Map<Integer, String> termNames,
      VisiCitationRegistry citations) {
    // The sentence returned to the model is cut at MAX_HIT_TEXT characters, and the truncated flag
    // says whether it was cut.
    VisiToolText text = VisiToolText.abbreviate(row.text(), MAX_HIT_TEXT);
    // A termIndex missing from the names gives an empty term rather than null.
    String term = termNames.getOrDefault(row.termIndex(), StringUtils.EMPTY);
    // Registers the hit before the row is built, so every returned row carries a citation number.
    int citationId = citeQuotable(row, documentPosition, term, citations);
    // A blank location becomes null, and with a null pageNo and a false textTruncated it is left
    // out of the JSON by the record's annotations.
    return new MatrixHit(
        citationId,
        row.ordinal(),
        row.termIndex(),
        term,
        StringUtils.trimToNull(row.location()),
        row.pageNo(),
        text.text(),
        text.truncated());
  }

  /**
   * Registers a hit as a citation, keyed by document position and ordinal, records
   * its sentence as the quote and returns the citation's number.
   */
  private static int citeQuotable(
      MatrixShredHitsResponse.HitRow row, int documentPosition, String term,
      VisiCitationRegistry citations) {
    // The citation is keyed by the target id; the factory builds the label and snippet from that
    // id and the row.
    int citationId = VisiCitations.cite(
        citations,
        targetIdOf(documentPosition, row.ordinal()),
        targetId -> citationFor(targetId, row, documentPosition, term));
    // The quote is the whole sentence with null as empty, unlike the 200-character snippet and the
    // 400-character text the model sees.
    citations.recordQuote(citationId, StringUtils.defaultString(row.text()));
    return citationId;
  }

  private static String targetIdOf(int documentPosition, int ordinal) {
    // Position 2 and ordinal 7 give "2:7", a key that identifies one hit within the Matrix Shred.
    return documentPosition + ":" + ordinal;
  }

  /** The citation for a hit: its term and location as the label, its sentence as the snippet. */
  private static VisiCitation citationFor(
      String targetId, MatrixShredHitsResponse.HitRow row, int documentPosition, String term) {
    String location = StringUtils.trimToEmpty(row.location());
    // Term "Scope" with location "Section 3" gives "Scope, Section 3"; a blank location leaves
    // just the term.
    String label = StringUtils.isBlank(location) ? term : term + ", " + location;
    // The snippet is abbreviated to MAX_CITATION_SNIPPET. The metadata repeats position and
    // ordinal as strings so the citation can lead back to the hit.
    return new VisiCitation(
        targetId,
        label,
        VisiToolText.abbreviate(row.text(), MAX_CITATION_SNIPPET).text(),
        Map.of(
            "documentPosition", String.valueOf(documentPosition),
            "ordinal", String.valueOf(row.ordinal())));
  }

  /**
   * A paragraph as returned: abbreviated, or windowed around the hit when it is
   * the hit's paragraph and too long to return whole.
   */
  private static DocumentParagraph toParagraph(Paragraph paragraph, PageStart start) {
    // from is 0 for every paragraph except a long paragraph that holds the hit.
    int from = windowStartIn(paragraph, start);
    String whole = paragraph.text();
    // Null text passes through unchanged. Otherwise the text is taken from the window start and
    // then cut to MAX_DOCUMENT_PARAGRAPH, so a window is at most 2,000 characters.
    VisiToolText text = VisiToolText.abbreviate(
        from == 0 || whole == null ? whole : whole.substring(from),
        MAX_DOCUMENT_PARAGRAPH);
    // A window that skips the paragraph's start is marked as truncated too.
    return new DocumentParagraph(paragraph.index(), text.text(), text.truncated() || from > 0, from);
  }

  /**
   * Where this paragraph's text starts: centred on the hit for the hit's own
   * paragraph when it is longer than {@link #MAX_DOCUMENT_PARAGRAPH}, otherwise 0.
   */
  private static int windowStartIn(Paragraph paragraph, PageStart start) {
    // Only the paragraph whose index equals the hit's, and only when its text is longer than
    // MAX_DOCUMENT_PARAGRAPH, gets a window; every other case returns 0.
    String text = paragraph.text();
    if (start.aroundParagraphIndex() == null
        || paragraph.index() != start.aroundParagraphIndex()
        || text == null
        || text.length() <= MAX_DOCUMENT_PARAGRAPH) {
      return 0;
    }
    // Puts the hit in the window's middle. For a 5,000-character paragraph with the hit at 2,500,
    // the start is 1,500 and the window covers 1,500 to 3,500.
    int centred = start.aroundCharOffset() - (MAX_DOCUMENT_PARAGRAPH / 2);
    // Clamped so the window stays inside the text: with the hit at 300 the start becomes 0, and
    // with the hit at 4,800 in 5,000 characters the start is min(3,800, 3,000) = 3,000, ending at
    // the paragraph's end.
    return Math.max(0, Math.min(centred, text.length() - MAX_DOCUMENT_PARAGRAPH));
  }

  private static MatrixShredEntityType entityType(VisiToolScope scope) {
    // Trimmed and upper-cased with Locale.ROOT, so the match ignores case and surrounding spaces,
    // and " foo " is looked up as "FOO".
    String declared = StringUtils.trimToEmpty(scope.requiredStringParam(OWNER_TYPE));
    try {
      return MatrixShredEntityType.valueOf(declared.toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException e) {
      // An unknown name is reported as COULD_NOT_READ rather than exposing the enum error.
      throw new VisiToolException(COULD_NOT_READ);
    }
  }

  private static int ownerId(VisiToolScope scope) {
    // Read from the scope's parameters as an int, the same way on every call.
    return scope.requiredIntParam(OWNER_ID);
  }

  private static int matrixShredId(VisiToolScope scope) {
    return scope.requiredIntParam(MATRIX_SHRED_ID);
  }

  /**
   * Where a page begins: a number of paragraphs to skip, or the paragraph and
   * character a hit was recorded at.
   */
  private record PageStart(
      int skip, Integer aroundParagraphIndex, int aroundCharOffset) {}

  /**
   * Collects one page of a document as it is read, up to
   * {@link #DOCUMENT_BUDGET_CHARS} of text, keeping up to
   * {@link #PARAGRAPHS_BEFORE_A_HIT} paragraphs before a hit's own.
   */
  private static final class DocumentPageReader implements Consumer<Paragraph> {

    /**
     * Kept so each paragraph is measured with the same windowing that toParagraph later applies to
     * the output.
     */
    private final PageStart start;
    /**
     * Paragraphs to pass over by count; used only when no hit paragraph is given.
     */
    private final int skip;
    /**
     * When non-null, the page starts at this paragraph index instead of after skip paragraphs.
     */
    private final Integer aroundParagraphIndex;
    /**
     * A sliding window of at most PARAGRAPHS_BEFORE_A_HIT paragraphs just before the start; filled
     * only when reading around a hit.
     */
    private final Deque<Paragraph> leadIn = new ArrayDeque<>();
    /**
     * The paragraphs of this page in read order, contiguous from offset.
     */
    private final List<Paragraph> page = new ArrayList<>();

    /**
     * Counts every delivered paragraph, including skipped ones and ones after the page is full, so
     * it ends as the document's total.
     */
    private int paragraphsRead;
    /**
     * The read-order position of the page's first kept paragraph, lead-in included. It counts
     * delivered paragraphs, not Paragraph.index().
     */
    private int offset;
    private boolean started;
    /**
     * Once set, no later paragraph is kept, even a short one, so the page never has a gap.
     */
    private boolean full;
    /**
     * A long, so summing sizes over a large document cannot overflow. It includes the paragraph
     * that first crossed the budget.
     */
    private long used;

    private DocumentPageReader(PageStart start) {
      this.start = start;
      this.skip = start.skip();
      this.aroundParagraphIndex = start.aroundParagraphIndex();
    }

    @Override
    public void accept(Paragraph paragraph) {
      // Incremented first, so while a paragraph is handled this is its 1-based position in read
      // order.
      paragraphsRead++;
      // Until the start is reached, paragraphs go to the lead-in or are dropped.
      if (!started) {
        if (!startsHere(paragraph)) {
          holdAsLeadIn(paragraph);
          return;
        }
        started = true;
        // With the hit in paragraph index 10 delivered as the eleventh paragraph and indices 7 to
        // 9 held, offset is 11 - 1 - 3 = 7. With skip 5 and no hit, the sixth paragraph starts the
        // page and offset is 5.
        offset = paragraphsRead - 1 - leadIn.size();
        // The lead-in is kept before the start paragraph and counts against the same budget.
        leadIn.forEach(this::keep);
        leadIn.clear();
      }
      keep(paragraph);
    }

    private boolean startsHere(Paragraph paragraph) {
      // With skip 5 the sixth paragraph starts the page. Around a hit, the first paragraph whose
      // index is at least the hit's starts it, so a removed hit paragraph starts at the next
      // higher index. If no index is high enough, the page never starts.
      return aroundParagraphIndex == null
          ? paragraphsRead > skip
          : paragraph.index() >= aroundParagraphIndex;
    }

    private void holdAsLeadIn(Paragraph paragraph) {
      // When paging by count, skipped paragraphs are simply dropped.
      if (aroundParagraphIndex == null) {
        return;
      }
      leadIn.addLast(paragraph);
      // Drops the oldest once four are held, so only the three nearest the start remain.
      if (leadIn.size() > PARAGRAPHS_BEFORE_A_HIT) {
        leadIn.removeFirst();
      }
    }

    private void keep(Paragraph paragraph) {
      if (full) {
        return;
      }
      // Measures the paragraph as it will be returned, after abbreviation or windowing, with a
      // negative size treated as 0.
      used += Math.max(0, VisiTextBudget.sizeOf(toParagraph(paragraph, start).text()));
      // The first paragraph is always kept, so a page is never empty.
      if (!page.isEmpty() && used > DOCUMENT_BUDGET_CHARS) {
        full = true;
        return;
      }
      page.add(paragraph);
    }

    /**
     * The raw paragraphs; documentPage maps them to DocumentParagraph afterwards.
     */
    private List<Paragraph> page() {
      return page;
    }

    /**
     * Used as the total for counted, since every paragraph passes through accept.
     */
    private int paragraphsRead() {
      return paragraphsRead;
    }

    /**
     * Reading from offset 50 in a 30-paragraph document gives an empty page with offset 30 and a
     * total of 30.
     */
    private int offset() {
      // When the start was never reached, the next page begins after everything read.
      return started ? offset : paragraphsRead;
    }
  }

  /**
   * analysedAt is omitted when null. totalHitsByCategoryPlacement is the result's totalHits, which
   * counts a hit once for each category its term sits under.
   */
  public record MatrixOverview(
      String name,
      String ownerType,
      String dictionary,
      String orientation,
      String createdBy,
      String createdAt,
      @JsonInclude(JsonInclude.Include.NON_NULL) String analysedAt,
      int documentCount,
      int categoryCount,
      int termCount,
      int totalHitsByCategoryPlacement) {}

  /**
   * status is the enum name, and fullTextAvailable is false for a document deleted since the run.
   */
  public record MatrixDocument(
      int position,
      String name,
      String fileType,
      String status,
      boolean fullTextAvailable,
      int hits) {}

  /**
   * categories is empty, never null, for a term with no placement, and lists names in placement
   * order.
   */
  public record DictionaryTerm(
      int termIndex,
      String term,
      List<String> categories) {}

  /**
   * document and term are empty strings when the result has no name for that position or index;
   * hits is the cell's count.
   */
  public record MatrixCell(
      int documentPosition,
      String document,
      int termIndex,
      String term,
      int hits) {}

  /**
   * location and pageNo are left out when null, and textTruncated is left out when false, which
   * keeps each row short.
   */
  public record MatrixHit(
      int citationId,
      int ordinal,
      int termIndex,
      String term,
      @JsonInclude(JsonInclude.Include.NON_NULL) String location,
      @JsonInclude(JsonInclude.Include.NON_NULL) Integer pageNo,
      String text,
      @JsonInclude(JsonInclude.Include.NON_DEFAULT) boolean textTruncated) {}

  /**
   * {@code textFromChar} is the character of the paragraph the text begins at,
   * non-zero only for a window around a hit.
   */
  public record DocumentParagraph(
      int paragraphIndex,
      String text,
      @JsonInclude(JsonInclude.Include.NON_DEFAULT) boolean textTruncated,
      @JsonInclude(JsonInclude.Include.NON_DEFAULT) int textFromChar) {}
}
