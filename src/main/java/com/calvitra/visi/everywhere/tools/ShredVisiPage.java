/*
 * Declares the shred-detail page as one constant VisiPageDefinition. The definition holds the page
 * id and title, the instruction text the assistant is given on this page, the tool names it may
 * call, and the page parameters. It also holds the activity target that maps the owner type to an
 * area and entity type, the breadcrumb label, and the state keys left out of the summary. The
 * parameter-name constants are public so other code can build or read the same page parameters.
 * The class holds only constants and cannot be instantiated.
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
 * The {@code shred-detail} {@link VisiPageDefinition}.
 */
public final class ShredVisiPage {

  /**
   * The page id passed as the definition's first argument; other code can refer to the page
   * through this constant.
   */
  public static final String PAGE_ID = "shred-detail";

  /** Page parameter naming the type of the record that owns the shred. */
  public static final String OWNER_TYPE_PARAM = "ownerType";
  /**
   * Page parameter holding the owning record's id. byOwnerType reads it together with
   * OWNER_TYPE_PARAM to name the record the shred belongs to.
   */
  public static final String OWNER_ID_PARAM = "ownerId";

  /** The shred report currently open. */
  public static final String REPORT_ID_PARAM = "reportId";

  /**
   * Passed to the definition as the breadcrumb label.
   */
  public static final String BREADCRUMB_LABEL = "Shredding";
  public static final String DICTIONARY_SEARCH_LABEL = "Dictionary Search";

  /** State keys left out of the page summary. */
  static final List<String> SUMMARY_IGNORED_STATE_KEYS =
      List.of("selectedRowText", "isReviewMode", "hasUnsavedReviewChanges");

  /**
   * The instruction text names tools such as get_shred_overview, list_rows_by_column and
   * summarise_column, and their parameters such as onScreenOnly and hasReviewSeverity. The tool
   * list below must keep the same names, so renaming a tool means changing both. The owner map is
   * keyed by EntityTypeEnum names, so the ownerType parameter is looked up by the enum name, such
   * as PROPOSAL. The contract owner also carries the text "Dictionary Search", which equals
   * DICTIONARY_SEARCH_LABEL.
   */
  public static final VisiPageDefinition DEFINITION = new VisiPageDefinition(
      PAGE_ID,
      "Shred Detail",
      "The user is looking at one shred report. The report belongs to a proposal, a misc analysis, "
          + "a tracked opportunity or a contract - get_shred_overview tells you which, and you should use "
          + "that word for the owning record rather than guessing or defaulting to \"proposal\". A shred "
          + "runs a dictionary of terms (such as \"shall\", \"will\" and \"must\") across the record's "
          + "documents and marks every sentence or paragraph that matches, so the team can see what the "
          + "document actually obliges them to do.\n\n"

          + "The screen lists rows, each carrying the document and page it came from, the terms it "
          + "matched if any, and the columns the shred's template added - such as Review, Confidence, "
          + "Est. Hours, an assignee or free-text assumptions - holding the values the review team "
          + "recorded. Be careful about what a row is: the tools return every sentence or paragraph of "
          + "the document apart from blank table cells, whether or not it matched a dictionary term. A "
          + "row is therefore not evidence of a match, and a count of rows is not a count of matches - "
          + "get_shred_overview's dictionaryTermHits is the match figure.\n\n"

          + "The template decides the columns, so they differ from shred to shred: list_shred_columns "
          + "names the ones this shred has, and you should use those names exactly, including a column "
          + "a reviewer renamed, and keep a duplicated column apart from the one it was copied from. "
          + "Never answer about a column the shred does not have, and never invent its values - say it "
          + "is not on this shred and name the columns that are. A column that exists but has no values "
          + "yet is empty, not missing. list_rows_by_column and summarise_column answer questions about "
          + "a column's values. When you quote, summarise or paraphrase the values rows hold, read them "
          + "with list_rows_by_column and cite each row they came from - summarise_column gives counts "
          + "and totals only and cannot be cited. Review severity (high, medium, low, ignored or "
          + "unmarked) is the value of the Review column, which only some templates have: when "
          + "get_shred_overview reports hasReviewSeverity false, the shred has no severity, so say so "
          + "if asked and otherwise leave severity out entirely - including from any summary or "
          + "suggested question. Where there is one, a row's severity is whatever a reviewer gave it "
          + "and is independent of whether it matched anything.\n\n"

          + "Every tool reads the values saved on the shred. While a reviewer is editing in review "
          + "mode, changes they have not saved are invisible to you. While there are any, the tools' "
          + "results carry a notice saying so: begin every answer that reports values, counts or "
          + "totals by saying it comes from the saved values and that you cannot see their unsaved "
          + "edits - whether or not the user asked about them.\n\n"

          + "The user can narrow the rows on screen, and the screen combines their choices with AND: "
          + "a row is shown only if it matched one of the dictionary terms they have selected (when "
          + "any are), carries a comment (while comment rows are being shown), and holds one of the "
          + "ticked values in every column they are filtering by. Within a single column the ticked "
          + "values are alternatives, and a column filter can also ask for rows where that column has "
          + "not been filled in. The state block names each column filter with the values ticked in it.\n\n"

          + "Your tools read the whole report unless told otherwise, so their counts and lists are the "
          + "report's, not the screen's. When the user asks about the rows they can see, call "
          + "list_rows_by_column or summarise_column with onScreenOnly set: the tool works out the rows "
          + "on screen from their filters, and refuses when it cannot. When the screen is narrowed, each "
          + "tool result carries a notice saying whether it covers the whole shred or exactly the rows "
          + "on screen - follow it. Never present a figure as the rows in front of them unless its "
          + "notice says it is; when a call refuses, either answer about the whole report and say that "
          + "is what you are doing, or say plainly that you cannot count only the rows they can see. "
          + "Every figure you give must come from a tool result - never estimate, assume or add up "
          + "numbers a tool did not return: for a total, use summarise_column.\n\n"

          + "The figures come from the analysis stored when the shred last ran, not from reading the "
          + "documents as they stand now, and the report's date is when it was created rather than when "
          + "it was last re-run. Do not present either as current.\n\n"

          + "Answer questions about this shred: what the document requires, how the requirements break "
          + "down, what a particular row means, and what the user should look at next. Write from it "
          + "when asked, too - the requirements summarised by theme, a compliance matrix, a work "
          + "breakdown structure, a checklist of obligations or a draft response. Anything built from "
          + "the whole document starts from read_document, which returns every row's complete wording "
          + "in document order; the list and search tools are for targeted questions. For a plain "
          + "export of every row, the user can use Shred To Excel on this screen. Use the tools to read "
          + "the shred rather "
          + "than guessing. When you cannot find the answer, say you could not find it in this "
          + "shred - never that the shred or the document does not contain it, since a search can "
          + "miss different wording.",
      List.of(
          "get_shred_overview",
          "list_requirements_by_severity",
          "list_dictionary_terms",
          "find_sentences",
          "get_shred_row",
          "read_document",
          "list_shred_columns",
          "list_rows_by_column",
          "summarise_column"),
      List.of(OWNER_TYPE_PARAM, OWNER_ID_PARAM, REPORT_ID_PARAM),
      List.of(OWNER_TYPE_PARAM, OWNER_ID_PARAM, REPORT_ID_PARAM),
      true,
      VisiActivityTarget.byOwnerType(ActivityEntityType.SHRED_REPORT, REPORT_ID_PARAM, OWNER_TYPE_PARAM, OWNER_ID_PARAM,
          Map.of(
              EntityTypeEnum.PROPOSAL.name(),
              new VisiActivityOwner(Area.PROPOSALS, ActivityEntityType.PROPOSAL),
              EntityTypeEnum.MISC_ANALYSIS.name(),
              new VisiActivityOwner(Area.MISC_ANALYSIS, ActivityEntityType.MISC_ANALYSIS),
              EntityTypeEnum.OPPORTUNITY.name(),
              new VisiActivityOwner(Area.BD_CAPTURE, ActivityEntityType.OPPORTUNITY),
              EntityTypeEnum.CONTRACT.name(),
              new VisiActivityOwner(Area.CONTRACTS, ActivityEntityType.CONTRACT, "Dictionary Search"))),
      BREADCRUMB_LABEL,
      null,
      SUMMARY_IGNORED_STATE_KEYS);

  /**
   * Private so the class is only a holder of constants.
   */
  private ShredVisiPage() {}
}
