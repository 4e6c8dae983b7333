/*
 * Turns extracted acronym occurrences into display rows for an acronym table, and obtains
 * extractors that populate occurrences from a stored or nextgen document. getAcronymTableRows
 * walks the occurrence list once. A group lead becomes a single issue row, and every other
 * occurrence becomes an ordinary row. Both kinds start from rowAt, which copies location and
 * paragraph data and highlights the acronym and its definition in HTML. Status text and style
 * class come from the occurrence's flags, with a fixed precedence between them.
 */
package com.calvitra.acronym.service;

import com.calvitra.acronym.AcronymExtractor;
import com.calvitra.acronym.AcronymTableRow;
import com.calvitra.acronym.FirstOccurrenceTableRows;
import com.calvitra.acronym.InconsistentAcronymGroup;
import com.calvitra.acronym.entity.Acronym;
import com.calvitra.acronym.entity.Definition;
import com.calvitra.documentstore.VTDocument;
import com.calvitra.docx.impl.AcronymStates;
import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.report.TermListManager;
import com.calvitra.security.XSS;
import com.calvitra.settings.dto.AcronymIgnore;
import com.calvitra.utils.ApplicationContextUtils;
import com.calvitra.utils.FileTypeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Class implements {@link AcronymService}. This class builds acronym table rows and extracts
 * acronyms from documents.
 */
@Service
@Slf4j
public class AcronymServiceImpl implements AcronymService {

  public static final String SPAN_TAG_CLASS_START = "<span class=\"";
  public static final String SPAN_TAG_END = "</span>";
  public static final String CHECKMARK = "\u2714";
  private static final String ISSUE_STYLE = "issue";
  /**
   * An inconsistent group is always reported as one row, whatever its number of forms or
   * occurrences.
   */
  private static final int SINGLE_INCONSISTENT_ROW = 1;

  /**
   * Format the acronym paragraph.
   *
   * @param acronym acronym.
   * @param cssClass css class to wrap each span.
   * @return paragraph of acronym.
   */
  public String formatParagraph(Acronym acronym, String cssClass) {

    // Splits the sentence into escaped plain text and highlighted spans. The order of the spans
    // depends on whether the definition comes after or before the acronym. Each piece is escaped
    // before wrapping, so the only markup in the result is the span tags.
    Definition aDefinition = acronym.getDefinition();
    List<String> parts = new ArrayList<>();

    // A definition with null words is handled like no definition, and only the acronym is
    // highlighted.
    if (aDefinition != null && aDefinition.getWords() != null) {

      // Definition starts at or after the acronym's end. Example: "EU (European Union) rules",
      // acronym at 0 (length 2), definition 4..17 gives "", span EU, " (", span European Union, ")
      // rules". The definition's sentence end is taken as inclusive, hence the +1.
      if (aDefinition.getSentenceStart() >= (acronym.getSentenceStart() + acronym.getAcronym().length())) {

        parts.add(
            XSS.escapeHtml(acronym.getSentence().substring(0, acronym.getSentenceStart())));
        parts.add(constructSpanTag(cssClass, XSS.escapeHtml(acronym.getAcronym())));
        parts.add(XSS.escapeHtml(
            acronym.getSentence().substring(
                acronym.getSentenceStart() + acronym.getAcronym().length(),
                aDefinition.getSentenceStart())));
        parts.add(constructSpanTag(cssClass, XSS.escapeHtml(aDefinition.getContent())));
        parts.add(XSS.escapeHtml(
            acronym.getSentence().substring(aDefinition.getSentenceEnd() + 1)));

      } else {
        // Definition precedes the acronym. Example: "European Union (EU)", definition 0..13,
        // acronym at 16 gives "", span European Union, " (", span EU, ")".
        parts.add(
            XSS.escapeHtml(acronym.getSentence().substring(0, aDefinition.getSentenceStart())));
        parts.add(constructSpanTag(cssClass, XSS.escapeHtml(aDefinition.getContent())));
        parts.add(XSS.escapeHtml(acronym.getSentence().substring(
            aDefinition.getSentenceEnd() + 1, acronym.getSentenceStart())));
        parts.add(constructSpanTag(cssClass, XSS.escapeHtml(acronym.getAcronym())));
        parts.add(XSS.escapeHtml(
            acronym.getSentence().substring(acronym.getSentenceStart() + acronym.getAcronym().length())));
      }
    } else {

      parts.add(
          XSS.escapeHtml(acronym.getSentence().substring(0, acronym.getSentenceStart())));
      parts.add(constructSpanTag(cssClass, XSS.escapeHtml(acronym.getAcronym())));
      parts.add(XSS.escapeHtml(
          acronym.getSentence().substring(acronym.getSentenceStart() + acronym.getAcronym().length())));
    }

    return String.join("", parts);
  }

  /**
   * This method returns {@code List} of acronyms per document.
   *
   * @param acronymList {@code List} of acronyms objects per document.
   * @param extractor the extractor, used for row-aware paragraph formatting.
   * @return {@code List} of AcronymTableRow.
   */
  @Override
  public List<AcronymTableRow> getAcronymTableRows(List<Acronym> acronymList, AcronymExtractor extractor) {

    return getAcronymTableRows(acronymList, extractor, false);
  }

  /**
   * This method returns {@code List} of acronyms per document. When the flag is on, each row is
   * marked when its spelling is one of the extractor's inconsistent spellings.
   *
   * @param acronymList {@code List} of acronyms objects per document.
   * @param extractor        the extractor, used for row-aware paragraph formatting.
   * @param flagReplaced     whether inconsistent spellings are marked on the rows.
   * @return {@code List} of AcronymTableRow.
   */
  @Override
  public List<AcronymTableRow> getAcronymTableRows(List<Acronym> acronymList, AcronymExtractor extractor,
                                                   boolean flagReplaced) {

    // When flagging is off the set is empty, so every ordinary row gets replacedByInconsistent
    // false.
    Set<String> inconsistentSpellings =
        flagReplaced ? extractor.getInconsistentSpellings() : Set.of();

    // Resolve this document's row index once so every result row can be placed in its own table row.
    FirstOccurrenceTableRows tableRows = new FirstOccurrenceTableRows(extractor.getNextgenParagraphs());

    List<AcronymTableRow> data = new ArrayList<>();
    // One row per input occurrence, in input order. Only group leads collapse into a group row;
    // non-lead group members still get ordinary rows.
    for (Acronym acronym : acronymList) {

      if (acronym.isInconsistentLead()) {

        data.add(inconsistentRow(acronym.getInconsistentGroup(), tableRows));
      } else {

        data.add(acronymRow(acronym, acronymList, extractor, inconsistentSpellings, tableRows));
      }
    }

    return data;
  }

  /**
   * Build the table row for an ordinary (non-inconsistent) acronym occurrence.
   *
   * @param acronym              current acronym object.
   * @param acronymList          list of all acronyms in the document, for the usage-size count.
   * @param extractor            the extractor, used to count other usages of the acronym.
   * @param inconsistentSpellings spellings that are marked as replaced by an inconsistent form.
   * @param tableRows            extractor-bound row index, so the paragraph is this occurrence's row.
   * @return table row.
   */
  private AcronymTableRow acronymRow(Acronym acronym, List<Acronym> acronymList, AcronymExtractor extractor,
                                     Set<String> inconsistentSpellings, FirstOccurrenceTableRows tableRows) {

    // Occurrences come from the extractor's count for the spelling. Size instead counts list
    // entries with the same spelling, excluding group leads. Example: two ABC occurrences plus a
    // lead spelled ABC give size 2.
    String acronymDefineStatus = getAcronymStatus(acronym);
    int usedNumber = extractor.getAcronymUsageCount(acronym.getAcronym());
    // The class is computed once and used both for the paragraph highlight spans and for the row
    // style.
    String cssClass = getAcronymStyleClass(acronym);

    return rowAt(acronym, cssClass, tableRows)
        .name(acronym.getAcronym())
        .definition(definitionText(acronym.getDefinition()))
        .status(acronymDefineStatus)
        .occurrences(usedNumber)
        .size(acronymList.stream()
            .filter(a -> !a.isInconsistentLead() && a.getAcronym().equals(acronym.getAcronym())).toList().size())
        .style(cssClass)
        .replacedByInconsistent(inconsistentSpellings.contains(acronym.getAcronym()))
        .build();
  }

  /**
   * Build the table row for an inconsistent-form group: one issue row for the whole group.
   *
   * @param group     the group to render.
   * @param tableRows extractor-bound row index, so the row is placed at the group's first occurrence.
   * @return the table row.
   */
  private AcronymTableRow inconsistentRow(InconsistentAcronymGroup group, FirstOccurrenceTableRows tableRows) {

    Acronym lead = group.lead();
    // The row takes its location, paragraph and table row from the group's first occurrence, but
    // its definition from the lead.
    return rowAt(group.firstOccurrence(), ISSUE_STYLE, tableRows)
        .name(group.name())
        .definition(definitionText(lead.getDefinition()))
        .status(AcronymStates.INCONSISTENT.getStatus())
        .occurrences(group.totalOccurrences())
        .size(SINGLE_INCONSISTENT_ROW)
        .style(ISSUE_STYLE)
        .forms(group.forms())
        .recommendedForm(group.recommendedForm())
        .firstForm(group.firstOccurrence().getAcronym())
        .build();
  }

  /**
   * Start a row builder carrying the occurrence's own Location, its formatted Paragraph, its
   * paragraph coordinates and its table row. Shared by the inconsistent-form row and ordinary rows.
   *
   * @param acronym  the occurrence whose row this is.
   * @param cssClass the row's style class, for paragraph highlighting.
   * @param tableRows the extractor-bound row index, resolving this occurrence to its own table row.
   * @return the row builder.
   */
  private AcronymTableRow.AcronymTableRowBuilder rowAt(Acronym acronym, String cssClass,
                                                       FirstOccurrenceTableRows tableRows) {

    // Location must be non-null, since isEmpty is called on it. Empty stays empty; anything else
    // is escaped.
    String location = acronym.getLocation().isEmpty()
        ? ""
        : XSS.escapeHtml(acronym.getLocation());
    // Paragraph coordinates come from ParagraphInfo, and the table row from the index built once
    // per document in getAcronymTableRows.
    return AcronymTableRow.builder()
        .location(location)
        .paragraph(formatParagraph(acronym, cssClass))
        .paragraphIndex(acronym.getParagraphInfo().getParagraphIndex())
        .textParagraph(acronym.getParagraphInfo().getParagraph())
        .plainTextParagraph(acronym.getParagraphInfo().getPlainTextParagraph())
        .sectionNumber(acronym.getParagraphInfo().getSectionNumber())
        .tableRow(tableRows.rowOf(acronym));
  }

  /**
   * Escape a definition's content for display, or the "no definition" dash when there is none.
   *
   * @param definition the acronym's definition, or null.
   * @return escaped definition text, or {@code -}.
   */
  private static String definitionText(Definition definition) {

    // A dash marks rows without a definition.
    return definition == null
        ? "-"
        : XSS.escapeHtml(definition.getContent());
  }

  /**
   * This method selects CSS class for the acronym based on definition found or not.
   *
   * @param acronym current acronym object.
   * @return css class for the acronym.
   */
  public String getAcronymStyleClass(Acronym acronym) {

    // Checks run in precedence order. "issue" covers an undefined acronym that is not flagged as
    // used before definition, or multiple definitions. Otherwise any of used-before-definition,
    // repeated definitions or defined-after-use gives "warning". Example: undefined but used
    // before definition gives "warning", not "issue".
    String cssClass = "okay";
    if ((!acronym.isDefined() && !acronym.isUsedBeforeDefinition()) || acronym.hasMultipleDefinitions()) {
      cssClass = ISSUE_STYLE;
    } else if (acronym.isUsedBeforeDefinition() || acronym.hasRepeatedDefinitions() || acronym.getDefinedAfterUse() != null) {
      cssClass = "warning";
    }

    return cssClass;
  }

  /**
   * This method selects output string based on definition found or not.
   *
   * @param acronym current acronym object.
   * @return output string for the acronym.
   */
  private String getAcronymStatus(Acronym acronym) {

    // Each later check overwrites earlier ones, so "Conflicting definitions" beats "Repeated
    // definition", which beats "Used before definition", which beats the checkmark or "Not
    // defined".
    String acronymDefinedStatus = acronym.isDefined()
        ? CHECKMARK
        : "Not defined";

    if (acronym.isUsedBeforeDefinition()) {
      acronymDefinedStatus = "Used before definition";
    }

    // Skipped when repeated definitions are set, because the check below would overwrite it
    // anyway. Example: defined, repeated and defined after use gives "Repeated definition".
    if (acronym.getDefinedAfterUse() != null && !acronym.hasRepeatedDefinitions()) {
      acronymDefinedStatus = "Used before definition";
    }

    if (acronym.hasRepeatedDefinitions()) {
      acronymDefinedStatus = "Repeated definition";
    }

    if (acronym.hasMultipleDefinitions()) {
      acronymDefinedStatus = "Conflicting definitions";
    }
    return acronymDefinedStatus;
  }

  /**
   * This method selects icon class based on document name.
   *
   * @param vtDocument {@code type} VTDocument.
   * @return {@code type} String css icon class.
   */
  @Override
  public String getIconClass(VTDocument vtDocument) {

    String className = "word";
    // PDF is tested before Excel; names matching neither keep the "word" icon.
    if (FileTypeUtils.isPdfFile(vtDocument.getName())) {
      className = "pdf";
    } else if (FileTypeUtils.isExcelFile(vtDocument.getName())) {
      className = "excel";
    }
    return className;
  }

  /**
   * This method selects icon class based on document name.
   *
   * @param documentName {@code type} String, document name.
   * @return {@code type} String css icon class.
   */
  @Override
  public String getIconClass(String documentName) {

    String className = "word";
    if (FileTypeUtils.isPdfFile(documentName)) {
      className = "pdf";
    } else if (FileTypeUtils.isExcelFile(documentName)) {
      className = "excel";
    }
    return className;
  }

  /**
   * This method constructs a span tag with given CSS class name and content.
   *
   * @param spanTagClassName {@code type} String, CSS class name.
   * @param acronym          {@code type} String, already escaped content.
   * @return span tag.
   */
  private String constructSpanTag(String spanTagClassName, String acronym) {

    // The class name is inserted unescaped, while the content is expected to be escaped already by
    // the caller.
    return SPAN_TAG_CLASS_START + spanTagClassName + "\">" + acronym + SPAN_TAG_END;
  }

  /**
   * This method extracts acronyms from document and returns the extractor object. Extraction
   * errors are logged and the extractor is returned as it is.
   *
   * @param folderId {@code type} int Folder Id
   * @param documentId {@code type} int Document Id.
   * @param graphAccessor {@code type} TermListManager which reads the document.
   * @return {@code type} AcronymExtractor.
   */
  @Override
  public AcronymExtractor getExtractor(int folderId, int documentId, TermListManager graphAccessor) {

    // The extractor is obtained from the application context rather than injected into this
    // service.
    AcronymExtractor acronymExtractor = ApplicationContextUtils.getApplicationContext().getBean(AcronymExtractor.class);

    try {
      acronymExtractor.extractAcronyms(folderId, documentId, graphAccessor);
    } catch (Exception e) {
      log.error("Error extracting acronyms:", e);
    }

    return acronymExtractor;
  }

  /**
   * This method extracts acronyms from a {@link NextgenDocument} and returns the populated
   * {@link AcronymExtractor}.
   *
   * @param nextgenDocument {@code type} NextgenDocument.
   * @param acronymIgnores the acronym ignores for the document, resolved by the caller.
   * @return {@code type} AcronymExtractor.
   */
  @Override
  public AcronymExtractor getExtractor(NextgenDocument nextgenDocument, List<AcronymIgnore> acronymIgnores) {

    AcronymExtractor acronymExtractor = ApplicationContextUtils.getApplicationContext().getBean(AcronymExtractor.class);

    try {
      acronymExtractor.extractAcronyms(nextgenDocument, acronymIgnores);
    } catch (Exception e) {
      log.error("Error extracting acronyms:", e);
    }

    return acronymExtractor;
  }

}
