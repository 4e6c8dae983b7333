/*
 * Static helpers that build and restyle docx4j WordprocessingML pieces for acronym reports:
 * landscape page size, repeating header rows, cell shading, column widths and paragraphs. Every
 * createP variant that takes text goes through the private createP, which builds a paragraph with
 * one run holding one text, plus empty paragraph and run properties, and then applies an optional
 * Consumer<P>. The toBold, withStyle and withColor consumers edit that single run through
 * findChild, so they throw on a paragraph with any other number of runs. The acronym consumer
 * replaces the content with several runs, so it must be applied last.
 */
package com.calvitra.docx.impl;

import com.calvitra.acronym.entity.Acronym;
import com.calvitra.acronym.entity.Definition;
import com.calvitra.docx.exception.ChildNotFoundException;

import jakarta.xml.bind.JAXBElement;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.docx4j.jaxb.Context;
import org.docx4j.list.ArrayListDocx4j;
import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.CTShd;
import org.docx4j.wml.Color;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.RPr;
import org.docx4j.wml.RStyle;
import org.docx4j.wml.STPageOrientation;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.TblGridCol;
import org.docx4j.wml.TblWidth;
import org.docx4j.wml.Tc;
import org.docx4j.wml.TcPr;
import org.docx4j.wml.Text;
import org.docx4j.wml.Tr;
import org.docx4j.wml.TrPr;

public final class AcronymDocUtils {

  /**
   * Page size values in twips; setLandscape puts the long edge on the width and the short edge on
   * the height.
   */
  private static final BigInteger A4_SHORT_EDGE_TWIPS = BigInteger.valueOf(11906L);
  private static final BigInteger A4_LONG_EDGE_TWIPS = BigInteger.valueOf(16838L);

  private AcronymDocUtils() {

  }

  public static void setLandscape(SectPr sectPr) {
    // A fresh PgSz replaces any page size and orientation already on the section.
    SectPr.PgSz landscape = new SectPr.PgSz();
    landscape.setOrient(STPageOrientation.LANDSCAPE);
    landscape.setH(A4_SHORT_EDGE_TWIPS);
    landscape.setW(A4_LONG_EDGE_TWIPS);
    sectPr.setPgSz(landscape);
  }

  /**
   * Makes a row appear in the header of each page.
   *
   * @param headerRow the header row
   */
  public static void repeatOnEachPage(Tr headerRow) {
    ObjectFactory factory = ObjectFactory.get();
    JAXBElement<BooleanDefaultTrue> tableHeader =
        factory.createCTTrPrBaseTblHeader(new BooleanDefaultTrue());
    // An existing TrPr is reused so that earlier settings on the row survive; a new one is created
    // only when none exists.
    TrPr trPr = Optional.ofNullable(headerRow.getTrPr())
        .orElseGet(factory::createTrPr);
    // The tblHeader flag marks the row as a header row, which is repeated at the top of each page
    // the table spans.
    trPr.getCnfStyleOrDivIdOrGridBefore().add(tableHeader);
    headerRow.setTrPr(trPr);
  }

  /**
   * Both counts are inserted as given through %s, and the text uses the "Emphasis" run style.
   */
  public static P splitTablesWarning(int rowsPerTable, long tableCount) {
    String warning = String.format("This Acronym report contains more than %s rows."
        + " Large tables are known to cause performance issues in MS Word, particularly if you"
        + " wish to change the table layout. To avoid any performance issues with MS Word, we have split the output into %s tables.", rowsPerTable, tableCount);

    return createP(warning, "Emphasis");
  }

  public static void fillCellWithColor(Tc tc, String hexFillColor) {
    CTShd shd = new CTShd();
    shd.setFill(hexFillColor);

    // A new TcPr replaces the cell's existing properties, so a width or any other setting made
    // earlier is lost.
    TcPr tcProperty = new TcPr();
    tcProperty.setShd(shd);

    tc.setTcPr(tcProperty);
  }

  /**
   * Creates a basic paragraph
   * @param pContent - Raw text
   * @return a paragraph
   */
  public static P createP(String pContent) {
    // The cast selects the private Consumer overload, because a bare null would be ambiguous among
    // the String, Boolean and Consumer overloads.
    return createP(pContent, (Consumer<P>) null);
  }

  public static P createP(String pContent, String hexTextColor, Boolean isBold) {
    // Color is applied before bold, and both change the same single run.
    return createP(pContent, withColor(hexTextColor).andThen(toBold(isBold)));
  }

  public static P createP(String pContent, Boolean isBold) {
    return createP(pContent, toBold(isBold));
  }

  public static P createP(String pContent, String styleId) {
    return createP(pContent, withStyle(styleId));
  }

  public static P createP(String pContent, Acronym acronym, String hexNewColor, Boolean isBold) {
    // pContent is set first but then discarded, because the consumer rebuilds the paragraph from
    // the acronym's sentence.
    return createP(pContent, withColorAndBoldForAcronymAndDefinition(acronym, hexNewColor, isBold));
  }

  private static P createP(String pContent, Consumer<P> consumer) {
    ObjectFactory factory = Context.getWmlObjectFactory();
    P paragraph = factory.createP();
    org.docx4j.wml.R run = factory.createR();
    Text text = factory.createText();
    text.setValue(pContent);
    run.getContent().add(text);

    paragraph.getContent().add(run);
    // Empty PPr and RPr objects are set here so the consumers can call run.getRPr() without a null
    // check.
    paragraph.setPPr(new PPr());
    run.setRPr(new RPr());
    if (Objects.nonNull(consumer)) {
      consumer.accept(paragraph);
    }
    return paragraph;
  }

  public static Consumer<P> toBold(Boolean isBold) {
    return (paragraph) -> {
      BooleanDefaultTrue bool = new BooleanDefaultTrue();
      // With false, an explicit off value is written instead of leaving bold unset.
      bool.setVal(isBold);
      org.docx4j.wml.R run = AcronymDocUtils.findChild(paragraph.getContent(), org.docx4j.wml.R.class);
      run.getRPr().setB(bool);
    };
  }

  public static Consumer<P> withStyle(String styleId) {
    return (paragraph) -> {
      ObjectFactory factory = Context.getWmlObjectFactory();
      org.docx4j.wml.R run = AcronymDocUtils.findChild(paragraph.getContent(), org.docx4j.wml.R.class);
      RStyle rStyle = factory.createRStyle();
      rStyle.setVal(styleId);
      run.getRPr().setRStyle(rStyle);
    };
  }

  public static Consumer<P> withColor(String hexColor) {
    return (paragraph) -> {
      Color color = new Color();
      color.setVal(hexColor);
      org.docx4j.wml.R run = AcronymDocUtils.findChild(paragraph.getContent(), org.docx4j.wml.R.class);
      run.getRPr().setColor(color);
    };
  }

  /**
   * Splits the acronym's sentence into plain and highlighted runs, in whichever order the acronym
   * and its definition occur. Positions are offsets into getSentence, and the +1 shows that the
   * definition's end offset is inclusive.
   */
  private static Consumer<P> withColorAndBoldForAcronymAndDefinition(Acronym acronym,
      String hexColor, boolean isBold) {
    return (paragraph) -> {
      Color color = new Color();
      color.setVal(hexColor);

      BooleanDefaultTrue bool = new BooleanDefaultTrue();
      bool.setVal(isBold);

      BooleanDefaultTrue boolFalse = new BooleanDefaultTrue();
      boolFalse.setVal(false);

      List<org.docx4j.wml.R> runs = new ArrayListDocx4j(paragraph);
      Definition definition = acronym.getDefinition();
      if (definition != null && definition.getWords() != null) {
        // Definition after the acronym: in "The FBI (Federal Bureau of Investigation) said", the
        // acronym starts at 4 and the definition at 9, and 9 >= 4 + 3. The runs are "The ", "FBI",
        // " (", the definition text and, with sentenceEnd 39, ") said".
        if (definition.getSentenceStart()
            >= acronym.getSentenceStart() + acronym.getAcronym().length()) {
          runs.add(getRunWithColorAndBold(
              acronym.getSentence().substring(0, acronym.getSentenceStart()), null, boolFalse));

          runs.add(getRunWithColorAndBold(acronym.getAcronym(), color, bool));

          runs.add(getRunWithColorAndBold(
              acronym.getSentence().substring(acronym.getSentenceStart() + acronym.getAcronym().length(), definition.getSentenceStart()),
              null, boolFalse));

          // The definition run takes its text from getContent, not from a slice of the sentence.
          runs.add(getRunWithColorAndBold(definition.getContent(), color, bool));

          runs.add(getRunWithColorAndBold(
              acronym.getSentence().substring(definition.getSentenceEnd() + 1), null, boolFalse));
        } else {
          // This branch runs when the definition starts before the acronym ends. It expects the
          // definition to end before the acronym starts; otherwise the middle substring throws.
          runs.add(getRunWithColorAndBold(
              acronym.getSentence().substring(0, definition.getSentenceStart()), null, boolFalse));


          runs.add(getRunWithColorAndBold(definition.getContent(), color, bool));

          runs.add(getRunWithColorAndBold(
              acronym.getSentence().substring(definition.getSentenceEnd() + 1, acronym.getSentenceStart()),
              null, boolFalse));

          runs.add(getRunWithColorAndBold(acronym.getAcronym(), color, bool));

          runs.add(getRunWithColorAndBold(
              acronym.getSentence().substring(acronym.getSentenceStart() + acronym.getAcronym().length()),
              null, boolFalse));
        }

      } else {
        // With no definition or no words, only the acronym is highlighted: "FBI" at 4 in "The FBI
        // said" gives "The ", "FBI" and " said".
        runs.add(getRunWithColorAndBold(
            acronym.getSentence().substring(0, acronym.getSentenceStart()), null, boolFalse));

        runs.add(getRunWithColorAndBold(acronym.getAcronym(), color, bool));

        runs.add(getRunWithColorAndBold(
            acronym.getSentence().substring(acronym.getSentenceStart() + acronym.getAcronym().length()),
            null, boolFalse));
      }
      // The single run created by createP is dropped here and replaced by the new runs.
      paragraph.getContent().clear();
      paragraph.getContent().addAll(runs);
    };
  }

  /**
   * The runs are added as given; no text or run properties are created.
   */
  public static P createP(List<org.docx4j.wml.R> runs) {
    P paragraph = Context.getWmlObjectFactory().createP();
    paragraph.setPPr(new PPr());
    paragraph.getContent().addAll(runs);
    return paragraph;
  }

  /**
   * A null hexColor leaves the run without a color element, while bold is always written, true or
   * false.
   */
  public static org.docx4j.wml.R createRun(String text, String hexColor, boolean isBold) {
    BooleanDefaultTrue bold = new BooleanDefaultTrue();
    bold.setVal(isBold);
    Color color = null;
    if (hexColor != null) {
      color = new Color();
      color.setVal(hexColor);
    }
    return getRunWithColorAndBold(text, color, bold);
  }

  private static org.docx4j.wml.R getRunWithColorAndBold(String text, Color color,
      BooleanDefaultTrue isBold) {
    Text newText = new Text();
    newText.setValue(text);
    // "preserve" keeps the leading and trailing spaces of split segments such as " (".
    newText.setSpace("preserve");

    org.docx4j.wml.R newRun = new org.docx4j.wml.R();
    newRun.getContent().add(newText);
    newRun.setRPr(new RPr());
    newRun.getRPr().setB(isBold);
    if (color != null) {
      newRun.getRPr().setColor(color);
    }
    return newRun;
  }


  /**
   * Percentages are fractions such as 0.7, 0.2 and 0.1, one per grid column. The sum is checked
   * before the count, and passing no values throws IllegalArgumentException from orElseThrow.
   */
  public static void changeEachColumnWidth(final Tbl tbl,
      final Double... columnWidthPercentages) {

    Objects.requireNonNull(tbl);
    Integer columnNumber = tbl.getTblGrid().getGridCol().size();
    Integer columnsArgsLength = columnWidthPercentages.length;
    // Rounded so that floating point sums such as 0.7 + 0.2 + 0.1 still count as 100%
    Integer columnTotalPercentage =
        (int) Math.round(Arrays.stream(columnWidthPercentages)
            .reduce(Double::sum)
            .orElseThrow(IllegalArgumentException::new) * 100.0);

    if (!columnTotalPercentage.equals(100)) {
      throw new IllegalArgumentException("Each width has to sum up 100%");
    }

    if (!columnsArgsLength.equals(columnNumber)) {
      throw new IllegalArgumentException("No valid arguments");
    }

    // The current width is the sum of the grid column widths, so the total stays the same and is
    // only shared out anew.
    BigInteger tableWidth =
        tbl.getTblGrid().getGridCol().stream().map(TblGridCol::getW).reduce(BigInteger::add)
            .orElseThrow(IllegalArgumentException::new);

    changeColumnWidth(tbl, columnNumber, tableWidth, columnWidthPercentages);
  }

  private static void changeColumnWidth(Tbl tbl, Integer columnNumber, BigInteger tableWidth,
      Double[] columnWidthPercentages) {

    List<TblWidth> tblWidths = new ArrayList<>();
    IntStream.range(0, columnNumber)
        .forEach(index -> {
          Double colPercentage = columnWidthPercentages[index];
          // Example: grid widths 5000 + 5000 = 10000 with 0.7 and 0.3 give 7000 and 3000.
          // toBigInteger truncates fractional twips, so the new widths can add up to slightly less
          // than the old total.
          BigInteger newWidth =
              BigDecimal.valueOf(tableWidth.doubleValue() * colPercentage).toBigInteger();

          TblGridCol gridCol = tbl.getTblGrid().getGridCol().get(index);
          gridCol.setW(newWidth);
          TblWidth tcW = buildTblWidth(newWidth);
          tblWidths.add(tcW);
        });

    // Every table content item is cast to Tr, and the first columnNumber items of each row to Tc.
    // Rows must therefore hold cells directly, one per grid column, each with a TcPr. All cells in
    // one column share one TblWidth instance.
    tbl.getContent().stream()
        .map(Tr.class::cast)
        .forEach(tr -> IntStream.range(0, columnNumber)
            .forEach(index -> {
              TblWidth tcW = tblWidths.get(index);
              Tc tc = (Tc) tr.getContent().get(index);
              tc.getTcPr().setTcW(tcW);
            }));

  }

  private static TblWidth buildTblWidth(BigInteger newWidth) {
    TblWidth tcW = new TblWidth();
    tcW.setW(newWidth);
    // "dxa" makes the width an absolute value in twentieths of a point, the same unit as the grid
    // widths.
    tcW.setType("dxa");
    return tcW;
  }

  /**
   * Returns a result only when content holds exactly one element of the class. Two or more throw
   * the "More than one" ChildNotFoundException, and none throws the "not found" one. The supplier
   * builds the stream twice because a stream can be consumed only once.
   */
  protected static <T, R> T findChild(Collection<R> content, Class<T> clazz) {
    Supplier<Stream<T>> streamSupplier = () -> content.stream()
        .filter(clazz::isInstance)
        .map(clazz::cast);
    Long occurences = streamSupplier.get().count();
    Optional<T> element = streamSupplier.get()
        .findFirst();

    if (element.isPresent() && occurences == 1) {
      return element.get();
    }

    // This is reached with a positive count only when there are two or more matches, since a
    // single match has already returned.
    if (occurences > 0) {
      throw new ChildNotFoundException(
          String.format("More than one child for %s", clazz.getName()));
    }
    throw new ChildNotFoundException(
        String.format("Element of class %s not found", clazz.getName()));
  }


}
