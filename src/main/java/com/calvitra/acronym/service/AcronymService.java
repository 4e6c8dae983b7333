package com.calvitra.acronym.service;

import com.calvitra.acronym.AcronymExtractor;
import com.calvitra.acronym.AcronymTableRow;
import com.calvitra.acronym.entity.Acronym;
import com.calvitra.documentstore.VTDocument;
import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.report.TermListManager;
import com.calvitra.settings.dto.AcronymIgnore;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.xml.sax.SAXException;

/**
 * Interface that defines service methods for acronyms. This interface is used to define method
 * signatures that are needed by acronym related controllers.
 */
public interface AcronymService {

  /**
   * This method returns {@code List} of acronyms per document.
   *
   * @param acronymList {@code List} of acronyms objects per document.
   * @param extractor the extractor that found the acronyms, used for row-aware paragraph formatting.
   * @return {@code List} of AcronymTableRow.
   */
  List<AcronymTableRow> getAcronymTableRows(List<Acronym> acronymList, AcronymExtractor extractor);

  /**
   * This method returns {@code List} of acronyms per document. When the flag is on, each row is
   * marked when its spelling is one of the extractor's inconsistent spellings.
   *
   * @param acronymList {@code List} of acronyms objects per document.
   * @param extractor        the extractor that found the acronyms, used for row-aware paragraph
   *                         formatting.
   * @param flagReplaced     whether inconsistent spellings are marked on the rows.
   * @return {@code List} of AcronymTableRow.
   */
  List<AcronymTableRow> getAcronymTableRows(List<Acronym> acronymList, AcronymExtractor extractor,
                                            boolean flagReplaced);

  /**
   * This method selects icon class based on document name.
   *
   * @param vtDocument {@code type} VTDocument.
   * @return {@code type} String css icon class.
   */
  String getIconClass(VTDocument vtDocument);

  /**
   * This method selects icon class based on document name.
   *
   * @param documentName {@code type} String, document name.
   * @return {@code type} String css icon class.
   */
  String getIconClass(String documentName);

  /**
   * This method extracts acronyms from document and returns the extractor object.
   *
   * @param folderId {@code type} int Folder Id
   * @param documentId {@code type} int Document Id.
   * @param graphAccessor {@code type} TermListManager which reads the document.
   * @throws IOException {@code exception} {@link IOException}.
   * @throws XMLStreamException {@code exception} {@link XMLStreamException}.
   * @throws SQLException {@code exception} {@link SQLException}
   * @throws ParserConfigurationException {@code exception} {@link ParserConfigurationException}
   * @throws SAXException {@code exception} {@link SAXException}
   * @return {@code AcronymExtractor} extractor.
   */
  AcronymExtractor getExtractor(int folderId, int documentId, TermListManager graphAccessor)
      throws XMLStreamException, SQLException, IOException, ParserConfigurationException, SAXException;

  /**
   * This method extracts acronyms from a {@link NextgenDocument} and returns the populated
   * {@link AcronymExtractor}.
   *
   * @param nextgenDocument {@code type} NextgenDocument.
   * @param acronymIgnores the acronym ignores for the document, resolved by the caller.
   * @return {@code type} AcronymExtractor.
   */
  AcronymExtractor getExtractor(NextgenDocument nextgenDocument, List<AcronymIgnore> acronymIgnores);

}
