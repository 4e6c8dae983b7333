/*
 * Declares, as static constants, how Visi presents a finished Matrix Shred result: the page id,
 * title, the model's instructions, the tools it may use, the parameters that identify a result,
 * how activity is attributed, the breadcrumb, the summary guidance and the selection state the
 * summary ignores. DEFINITION bundles all of these into one VisiPageDefinition. Activity is
 * recorded against the MATRIX_SHRED identified by matrixShredId, with the owning area and entity
 * looked up from ownerType through the map of EntityTypeEnum names. PAGE_ID and the parameter
 * names are also read by MatrixShredVisiRecordLabeller, which builds record keys from the same
 * three names. The class cannot be instantiated and holds no state.
 */
package com.calvitra.visi.everywhere.tools;

import com.calvitra.activitylog.enums.ActivityEntityType;
import com.calvitra.activitylog.enums.Area;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.visi.everywhere.dto.VisiActivityOwner;
import com.calvitra.visi.everywhere.dto.VisiActivityTarget;
import com.calvitra.visi.everywhere.dto.VisiPageDefinition;

import java.util.List;
import java.util.Map;

/**
 * The Matrix Shred result screen, which is narrowed by the finished result being read.
 *
 * <p>A Matrix Shred belongs to a proposal, a misc analysis, a tracked opportunity or a contract, and
 * its activity is recorded against that owning record.
 */
public final class MatrixShredVisiPage {

    /**
     * Private constructor keeps the class a holder of constants only.
     */
    private MatrixShredVisiPage() {
    }

    /**
     * MatrixShredVisiRecordLabeller returns this id from pageId, which is how its labels are tied
     * to this page.
     */
    public static final String PAGE_ID = "matrix-shred-result";

    /**
     * The labeller reads matrixShredId from incoming records under MATRIX_SHRED_ID_PARAM and
     * builds its record keys from all three names. Renaming one here therefore changes both this
     * definition and those keys together.
     */
    public static final String OWNER_TYPE_PARAM = "ownerType";
    public static final String OWNER_ID_PARAM = "ownerId";
    /**
     * Named both as the activity target's id parameter and in both parameter lists, so one
     * finished result is identified by owner type, owner id and this id together.
     */
    public static final String MATRIX_SHRED_ID_PARAM = "matrixShredId";

    /**
     * Selection state that the opening summary does not take into account.
     */
    static final List<String> SUMMARY_IGNORED_STATE_KEYS = List.of(
            "selectedDocumentName",
            "selectedDocumentPosition",
            "selectedCellTermIndexes",
            "selectedCellTermIndexesTooLargeToSend");

    /**
     * Instructions for writing the opening summary card.
     */
    static final String SUMMARY_GUIDANCE =
            """
                    Write three short entries in summaryParagraphs, with no preamble and no greeting. The \
                    first says what this Matrix Shred is: the record that owns it, the dictionary it ran, how \
                    many documents, and when it was analysed. The second ranks the categories - name the \
                    strongest and the weakest by the hits actually in the grid, and say which documents carry \
                    each. The third names the documents with notable gaps, and any document that could not be \
                    processed.

                    Call get_matrix_overview, list_documents, list_matrix_terms and read_matrix, and nothing \
                    else: the ranking is built from the whole grid, never from counting hit rows. A document \
                    and term pair with no hits is absent from read_matrix rather than present as a zero, so a \
                    category is weakest because its terms have no rows, not because you did not find them. A \
                    FAILED document was never read, which is not a gap in its coverage and must not be \
                    reported as one.

                    Every figure you state is the number read_matrix gives for that cell. Say a term has one \
                    hit only where its cell says 1, and where you would rather not carry the number, name the \
                    term without quantifying it at all.

                    Where every category is thin, say that plainly rather than promoting one to strongest. Do \
                    not quote a hit or name a citation in the opening card.""";

    /**
     * Shown as the breadcrumb for this screen; unlike CompareVisiPage, no owner is given its own
     * label.
     */
    public static final String BREADCRUMB_LABEL = "Matrix Shred";

    /**
     * The instructions centre on counting rules. A missing read_matrix cell means no hits, not a
     * zero. The overview's totalHits counts a hit once per category of its term, while
     * per-document totals and cells count it once. A FAILED document was never read, and an
     * omitted term list means every term, hidden ones included. SUMMARY_GUIDANCE limits the
     * opening card to four of the six tools listed here, leaving out list_hits and
     * read_matrix_document, so any tool named in either text must stay in this list. The contract
     * owner gets no custom label here.
     */
    public static final VisiPageDefinition DEFINITION = new VisiPageDefinition(
            PAGE_ID,
            "Matrix Shred Result",
            """
                    The user is looking at one finished Matrix Shred. It belongs to a proposal, a misc \
                    analysis, a tracked opportunity or a contract - get_matrix_overview tells you \
                    which, and you should use that word for the owning record rather than guessing or \
                    defaulting to "proposal". A Matrix Shred runs one dictionary of terms across two or \
                    more documents at once and shows the result as a grid, so the team can see at a \
                    glance which categories and terms each document covers and where they are missing.

                    The grid has one axis of documents and one of the dictionary's categories, which \
                    expand to their terms. A cell holds the number of times that term was found in that \
                    document. Read the grid with read_matrix, the documents with list_documents, the \
                    dictionary with list_matrix_terms, and the matching sentences with list_hits.

                    Two things about counting, and getting them wrong gives a confident wrong answer. \
                    First, a cell with no hits is simply absent from read_matrix rather than present as \
                    a zero: to answer which documents are missing a category, work it out from \
                    list_documents and list_matrix_terms rather than expecting a row for it. Second, \
                    there are two honest totals here and they differ. get_matrix_overview's totalHits \
                    counts a hit once for every category its term sits in, which is what the screen's \
                    own "Total Hits" figure shows; list_documents' per-document totals and \
                    read_matrix's cells count each hit once. Say which one you are giving, never add \
                    one to the other, and never call the first the number of hits in the matrix.

                    A document can have no hits at all, and a document can have failed to be processed. \
                    These are different and must not be reported as the same: list_documents gives each \
                    document a status, and a FAILED document was never read rather than read and \
                    found empty. A document deleted since the run keeps its hits but loses its text - \
                    read_matrix_document says so, and you should answer from the hits and say the full \
                    document is no longer available.

                    The hits are the document as it was when the run happened. read_matrix_document \
                    reads the document as it stands now, which is not necessarily the same text, so \
                    when you use it alongside hits make clear which part came from which. A hit's own \
                    wording is the sentence around the match, not the whole paragraph.

                    The screen can be narrowed and you are told how in the state block: terms can be \
                    ticked, and terms and documents can be hidden. When the user asks about "these" or \
                    "this cell", pass the term indexes and document position the state names - an \
                    omitted term list means every term, including hidden ones, so never omit it when \
                    anything is hidden. When every term or every document is hidden, say so rather \
                    than answering over the whole dictionary. If the user asks about a hidden term by \
                    name, answer and say it is currently hidden. On a large dictionary a term list can \
                    be too big to send, and the state says so instead of carrying it - this can happen \
                    to the list of terms on screen, to the selected cell's terms, or to both. For a \
                    list the state says it could not send, you cannot see which terms it holds, so say \
                    that and ask which terms they mean rather than answering over the whole dictionary.

                    You can read this Matrix Shred; you cannot change it. Ticking a category, hiding a \
                    term, renaming the Matrix Shred or running a new one are things the user does on \
                    screen, and if asked, say so plainly rather than implying you have done it.

                    Answer questions about this result: which documents cover a category and which have \
                    gaps, what the hits actually say, how two documents differ on a term, and what the \
                    matrix shows overall. Write from it when asked, too - a coverage summary, a \
                    compliance matrix, a gap analysis or a comparison table. Anything built from the \
                    whole grid starts from read_matrix; the list and hit tools are for targeted \
                    questions. Use the tools to read the Matrix Shred rather than guessing. When you \
                    cannot find the answer, say you could not find it in this Matrix Shred - never that \
                    the documents do not contain it, since the run only looked for this dictionary's terms.""",
            List.of(
                    "get_matrix_overview",
                    "list_documents",
                    "list_matrix_terms",
                    "read_matrix",
                    "list_hits",
                    "read_matrix_document"
            ),
            List.of(OWNER_TYPE_PARAM, OWNER_ID_PARAM, MATRIX_SHRED_ID_PARAM),
            List.of(OWNER_TYPE_PARAM, OWNER_ID_PARAM, MATRIX_SHRED_ID_PARAM),
            true,
            VisiActivityTarget.byOwnerType(
                    ActivityEntityType.MATRIX_SHRED, MATRIX_SHRED_ID_PARAM,
                    OWNER_TYPE_PARAM, OWNER_ID_PARAM,
                    Map.of(
                            EntityTypeEnum.PROPOSAL.name(),
                            new VisiActivityOwner(Area.PROPOSALS, ActivityEntityType.PROPOSAL),
                            EntityTypeEnum.MISC_ANALYSIS.name(),
                            new VisiActivityOwner(Area.MISC_ANALYSIS, ActivityEntityType.MISC_ANALYSIS),
                            EntityTypeEnum.OPPORTUNITY.name(),
                            new VisiActivityOwner(Area.BD_CAPTURE, ActivityEntityType.OPPORTUNITY),
                            EntityTypeEnum.CONTRACT.name(),
                            new VisiActivityOwner(Area.CONTRACTS, ActivityEntityType.CONTRACT))),
            BREADCRUMB_LABEL,
            SUMMARY_GUIDANCE,
            SUMMARY_IGNORED_STATE_KEYS
    );
}
