/*
 * Carries where a line came from (kind, sheet and table, row or slide, placeholder-title flag) and
 * turns finished lines into `SourceRecord`s. The factories fix which location fields are set for
 * each kind and leave the rest null. `toRecord` finishes the line, splits off its leading locator,
 * and keeps the authored spans of the body. It also builds a `WrittenText` from the collapsed but
 * otherwise unfinished line.
 */
package com.calvitra.retrieval;

import java.io.IOException;

public record RecordOrigin(
    SourceRecordKind kind,
    String sheet,
    String table,
    Integer row,
    Integer slide,
    boolean placeholderTitle) {

  /**
   * A single shared instance is enough here because the record is immutable.
   */
  private static final RecordOrigin UNLOCATED_RECORD =
      new RecordOrigin(SourceRecordKind.RECORD, null, null, null, null, false);

  public static RecordOrigin unlocatedRecord() {
    return UNLOCATED_RECORD;
  }

  public static RecordOrigin sheetContext(String sheet, String table) {
    return new RecordOrigin(SourceRecordKind.CONTEXT, sheet, table, null, null, false);
  }

  public static RecordOrigin sheetRow(String sheet, String table, int row) {
    return new RecordOrigin(SourceRecordKind.RECORD, sheet, table, row, null, false);
  }

  public static RecordOrigin deckOverview(boolean placeholderTitle) {
    return new RecordOrigin(SourceRecordKind.OVERVIEW, null, null, null, null, placeholderTitle);
  }

  public static RecordOrigin slideCard(int slide, boolean placeholderTitle) {
    return new RecordOrigin(SourceRecordKind.RECORD, null, null, null, slide, placeholderTitle);
  }

  public void emit(AuthoredText line, RecordSink sink) throws IOException {
    emit(line, null, null, null, sink);
  }

  public void emit(
      AuthoredText line, Integer part, Integer partCount, RecordSink sink) throws IOException {
    emit(line, null, part, partCount, sink);
  }

  public void emit(
      AuthoredText line,
      AuthoredText identity,
      Integer part,
      Integer partCount,
      RecordSink sink)
      throws IOException {
    sink.accept(toRecord(line, identity, part, partCount));
  }

  SourceRecord toRecord(
      AuthoredText line, AuthoredText identity, Integer part, Integer partCount) {
    // The identity suffix is added before finishing, so it is also collapsed and punctuated. The
    // written text at the next step uses the line without the suffix and without the punctuation
    // changes.
    AuthoredText finishedLine = RetrievalLines.finish(withIdentitySuffix(line, identity));
    WrittenText written = writtenBodyOf(RetrievalLines.collapse(line));
    int locatorLength = finishedLine.leadingLocatorLength();
    // If there is no locator, or the line is nothing but a locator, no split is made. The locator
    // stays null and the whole finished line becomes the text.
    if (locatorLength == 0 || locatorLength == finishedLine.length()) {
      return new SourceRecord(
          kind,
          null,
          false,
          finishedLine.text(),
          sheet,
          table,
          row,
          slide,
          part,
          partCount,
          finishedLine.authoredSpans(),
          placeholderTitle,
          written);
    }
    // This records whether a space separated the locator from the body, so `SourceRecord.line()`
    // can rebuild the finished line exactly.
    boolean spaced = finishedLine.charAt(locatorLength) == ' ';
    String locator = finishedLine.substring(0, locatorLength).text();
    AuthoredText body = finishedLine.substring(spaced ? locatorLength + 1 : locatorLength);
    return new SourceRecord(
        kind,
        locator,
        spaced,
        body.text(),
        sheet,
        table,
        row,
        slide,
        part,
        partCount,
        body.authoredSpans(),
        placeholderTitle,
        written);
  }

  private static AuthoredText withIdentitySuffix(AuthoredText line, AuthoredText identity) {
    // The suffix is added only when a '.' survives after sentence stops become ';', which means a
    // dot not followed by whitespace or the end, such as "3.5".
    return identity != null && RetrievalLines.hasInternalStop(line.text())
        ? line.append(" [").append(identity).append("]")
        : line;
  }

  private static WrittenText writtenBodyOf(AuthoredText collapsedLine) {
    AuthoredText body = collapsedLine.substring(collapsedLine.leadingLocatorLength()).trim();
    return new WrittenText(body.text(), body.authoredSpans());
  }
}
