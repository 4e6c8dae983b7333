/*
 * Renders a record's labelled fields as one line that starts with a bracketed locator, or as
 * several numbered lines when the joined text is too long. `emit` joins every rendered field with
 * `FIELD_SEPARATOR`. If the result fits in `MAX_LINE_CHARS`, it goes out as a single line.
 * Otherwise the fields are wrapped and packed under a per-part budget, and each part repeats the
 * identity text. Every resulting line is handed to a `RecordOrigin`, which builds the
 * `SourceRecord` and passes it to the sink.
 */
package com.calvitra.retrieval;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class RecordLines {

  public static final int MAX_LINE_CHARS = 1_200;
  public static final String FIELD_SEPARATOR = " | ";

  private static final int MAX_IDENTITY_CHARS = 200;
  private static final int MIN_PIECE_CHARS = 200;
  private static final int PART_OVERHEAD_CHARS = 40;
  private static final int LABEL_OVERHEAD_CHARS = 20;
  private static final String LABEL_SEPARATOR = ": ";
  /**
   * These words are matched against the lowercased label split on single spaces. For example,
   * "Order No" matches through "no", but "OrderNo" does not match.
   */
  private static final Set<String> IDENTITY_WORDS =
      Set.of("id", "ref", "reference", "no", "number", "key", "code");

  public record Field(AuthoredText labelText, AuthoredText valueText) {

    public Field(String label, String value) {
      this(AuthoredText.generated(label), AuthoredText.authored(value));
    }

    public String label() {
      return labelText.text();
    }

    public String value() {
      return valueText.text();
    }

    public String text() {
      return rendered().text();
    }

    public AuthoredText rendered() {
      return labelText.append(LABEL_SEPARATOR).append(valueText);
    }
  }

  private RecordLines() {}

  /**
   * Returns the first field whose label holds an identity word, and otherwise the first field. The
   * `orElse` argument is evaluated eagerly, so an empty list always throws
   * `IndexOutOfBoundsException`.
   */
  public static Field identityOf(List<Field> fields) {
    return fields.stream()
        .filter(field -> isIdentityLabel(field.label()))
        .findFirst()
        .orElse(fields.get(0));
  }

  private static boolean isIdentityLabel(String label) {
    return Arrays.stream(label.toLowerCase(Locale.ROOT).split(" "))
        .anyMatch(IDENTITY_WORDS::contains);
  }

  public static void emit(
      String locator, List<Field> fields, Field identity, LineSink sink) throws IOException {
    emit(RecordOrigin.unlocatedRecord(), locator, fields, identity, RecordSink.lines(sink));
  }

  public static void emit(
      RecordOrigin origin,
      String locator,
      List<Field> fields,
      Field identity,
      RecordSink sink)
      throws IOException {
    // Split lines reopen the locator by dropping its last character and inserting the part number.
    // That only works if the locator ends with "]".
    if (!locator.endsWith("]")) {
      throw new IllegalArgumentException("locator must end with ']': " + locator);
    }
    AuthoredText whole =
        AuthoredText.locator(locator).append(" ").append(join(fields));
    if (whole.length() <= MAX_LINE_CHARS) {
      origin.emit(
          whole, RetrievalLines.truncate(identity.rendered(), MAX_IDENTITY_CHARS), null, null, sink);
      return;
    }
    // This filter compares by reference. The identity must therefore be the same instance that
    // appears in `fields`; an equal but separate `Field` stays in `rest`.
    List<Field> rest = fields.stream().filter(field -> field != identity).toList();
    // When the identity is the only field, its value becomes the split content. Only its label is
    // repeated, so the value is not duplicated in every part.
    AuthoredText idPart =
        rest.isEmpty()
            ? identity.labelText()
            : RetrievalLines.truncate(identity.rendered(), MAX_IDENTITY_CHARS);
    List<Field> toSplit = splitFieldsFor(fields, rest, identity);
    // Worked example: a 20-char locator and a 50-char `idPart` give 1200 - 20 - 50 - 40 = 1090.
    // The budget never drops below 200, even for long locators.
    int budget =
        Math.max(
            MIN_PIECE_CHARS,
            MAX_LINE_CHARS - locator.length() - idPart.length() - PART_OVERHEAD_CHARS);
    List<AuthoredText> pieces = pack(toSplit, budget);
    // For example, "[Sheet1 row 5]" becomes "[Sheet1 row 5 p1/3]" for the first of three parts.
    String open = locator.substring(0, locator.length() - 1);
    for (int p = 0; p < pieces.size(); p++) {
      AuthoredText part =
          AuthoredText.locator(open + " p" + (p + 1) + "/" + pieces.size() + "]")
              .append(" ")
              .append(idPart)
              .append(FIELD_SEPARATOR)
              .append(pieces.get(p));
      origin.emit(part, idPart, (p + 1), pieces.size(), sink);
    }
  }

  private static List<Field> splitFieldsFor(List<Field> fields, List<Field> rest, Field identity) {
    if (rest.isEmpty()) {
      return List.of(identity);
    }
    // An identity longer than 200 chars was truncated in `idPart`, so it is split along with the
    // other fields to keep its full text.
    if (identity.text().length() > MAX_IDENTITY_CHARS) {
      return fields;
    }
    return rest;
  }

  private static List<AuthoredText> pack(List<Field> fields, int budget) {
    List<AuthoredText> pieces = new ArrayList<>();
    for (Field field : fields) {
      pieces.addAll(splitField(field, budget));
    }
    return RetrievalLines.packText(pieces, FIELD_SEPARATOR, budget);
  }

  private static List<AuthoredText> splitField(Field field, int budget) {
    if (field.text().length() <= budget) {
      return List.of(field.rendered());
    }
    // Chunks are at least 100 chars, even when a long label leaves less room. Every chunk after
    // the first is labelled "(continued)".
    int max = Math.max(100, budget - field.label().length() - LABEL_OVERHEAD_CHARS);
    List<AuthoredText> chunks = RetrievalLines.wrap(field.valueText(), max);
    // If `wrap` yields no chunks, the field is kept whole rather than dropped.
    if (chunks.isEmpty()) {
      return List.of(field.rendered());
    }
    List<AuthoredText> labelled = new ArrayList<>();
    for (int i = 0; i < chunks.size(); i++) {
      labelled.add(
          field.labelText()
              .append((i == 0 ? "" : " (continued)") + LABEL_SEPARATOR)
              .append(chunks.get(i)));
    }
    return labelled;
  }

  private static AuthoredText join(List<Field> fields) {
    return AuthoredText.join(
        fields.stream().map(Field::rendered).toList(), FIELD_SEPARATOR);
  }
}
