/*
 * Reads and writes CSV with protection against spreadsheet formula injection and with
 * character-set detection. On output, cells that start like a formula get a leading tick, and
 * reformatFormulaSafe parses existing CSV with Commons CSV before rewriting every row through
 * FormulaSafeCSVWriter. On input, processCSVFile opens a file with a charset taken from its byte
 * order mark or guessed by ICU, reads rows with opencsv, strips the tick again and removes control
 * characters before handing each row to the caller. neutraliseFormula and restoreFormula share
 * needsFormulaEscape, so writing a cell and reading it back gives the original text.
 */
package com.calvitra.utils;

import au.com.bytecode.opencsv.CSVReader;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;
import com.calvitra.exception.CSVReportException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.StringUtils;

public class CSVUtils {

	/**
	 * Passed to opencsv as the escape character, so a backslash in a file is read as an ordinary
	 * character instead of escaping the next one.
	 */
	public static final char NO_ESCAPE_CHARACTER = 0;
	public static final String MALFORMED_CSV_MESSAGE = "The results could not be exported because they are not valid CSV.";

	private CSVUtils() {
		throw new IllegalStateException("Utility class");
	}

	// Cell texts beginning with one of these are interpreted as formulae
	// Note space is not one of the trigger characters.
	private static final String FORMULA_TRIGGER_CHARACTERS = "=+-@\t\r\n";
	// Tick before the trigger makes Excel treat the cell as text
	private static final char FORMULA_ESCAPE = '\'';

	// A trigger followed by a bare signed number calculates to that value, so it is a harmless numeric cell rather than a
	// formula and must not be neutralised; an actual formula call "-A1" or a function still is
	private static final Pattern SIGNED_PLAIN_NUMBER = Pattern.compile("[+-][\\d.,]*%?");

	// Apache Commons CSV default format (RFC-4180, comma, double-quote, CRLF) but with escaping disabled, so a '\' in a field is
	// parsed and written back verbatim.
	private static final CSVFormat VERBATIM_CSV_FORMAT = CSVFormat.DEFAULT.builder()
			.setEscape(null)
			.get();

	/**
	 * Auto detect the encoding of a CSV file.
	 *
	 * @return the likely valid encoding for the CSV file.
	 */
	public static String determineEncoding(File csvFile) throws IOException {
		// The whole file is read into memory, so detection sees every byte rather than a sample.
		try (FileInputStream csvStream = new FileInputStream(csvFile)) {
			byte[] inputStreamToDetect = IOUtils.toByteArray(csvStream);
			return determineEncoding(inputStreamToDetect);
		}
	}

	/**
	 * Writes all rows into an in-memory StringWriter through FormulaSafeCSVWriter and returns the
	 * collected text.
	 */
	public static String formatToCSV(List<String[]> data) throws IOException {
		try (StringWriter writer = new StringWriter();
				FormulaSafeCSVWriter csvWriter = new FormulaSafeCSVWriter(writer)) {
			csvWriter.writeAll(data);
			return writer.toString();
		}
	}

	/**
	 * Parses valid CSV into records and writes them back out through {@link FormulaSafeCSVWriter}, so the result is formula-safe
	 * regardless of what was already in the text. CSV that cannot be parsed is rejected with a {@link CSVReportException}.
	 */
	public static String reformatFormulaSafe(String csvText) throws IOException, CSVReportException {
		// Every row is parsed before any output, so malformed input fails before anything is
		// written; Commons CSV reports a parse error met while iterating, such as an unterminated
		// quoted field, as an UncheckedIOException, which becomes the user-facing
		// CSVReportException.
		List<String[]> rows = new ArrayList<>();
		try (CSVParser parser = VERBATIM_CSV_FORMAT.parse(new StringReader(csvText))) {
			for (CSVRecord csvRecord : parser) {
				rows.add(csvRecord.values());
			}
		} catch (UncheckedIOException e) {
			throw new CSVReportException(MALFORMED_CSV_MESSAGE);
		}
		return formatToCSV(rows);
	}

	/**
	 * Neutralises a cell by prefixing a tick, for writing out, so that Excel treats it as text rather than a formula.
	 */
	public static String neutraliseFormula(String cell) {
		// The tick goes in front of any leading spaces, e.g. " =SUM(A1)" becomes "' =SUM(A1)",
		// while "-12.5" and "hello" are returned unchanged.
		return needsFormulaEscape(cell) ? FORMULA_ESCAPE + cell : cell;
	}

	/**
	 * Reverses the formula protection applied when a CSV file was written, stripping the leading tick from any cell that is a protected formula.
	 */
	public static String restoreFormula(String cell) {
		// The tick is removed only when what follows it, after any further ticks, would count as a
		// formula, so "'=A1" becomes "=A1" while a cell typed as "'hello" keeps its tick; null and
		// empty cells are returned as they are.
		if (cell != null && !cell.isEmpty() && cell.charAt(0) == FORMULA_ESCAPE && needsFormulaEscape(cell.substring(1))) {
			return cell.substring(1);
		}
		return cell;
	}

	/**
	 * Removes the formula protection from every cell value in a CSV row
	 */
	public static String[] restoreFormulas(String[] row) {
		// Returns a new array and leaves the input row unchanged.
		return Arrays.stream(row).map(CSVUtils::restoreFormula).toArray(String[]::new);
	}

	private static boolean needsFormulaEscape(String cell) {
		if (cell == null) {
			return false;
		}
		int start = 0;
		while (start < cell.length() && cell.charAt(start) == FORMULA_ESCAPE) {
			start++;
		}
		return startsLikeFormula(cell.substring(start));
	}

	private static boolean startsLikeFormula(String cell) {
		if (cell == null) {
			return false;
		}
		// Inspect the content after leading spaces
		String head = StringUtils.stripStart(cell, " ");
		// Only leading spaces are skipped, so a tab, CR or LF at the start is itself the trigger.
		// The signed-number pattern must match the whole stripped text: "-42", "+1,000.50" and
		// "-5%" pass as numbers, "-A1" and "=1" are formulae, and a lone "+" or "-" also matches
		// because the digits are optional.
		return !head.isEmpty()
				&& FORMULA_TRIGGER_CHARACTERS.indexOf(head.charAt(0)) >= 0
				&& !SIGNED_PLAIN_NUMBER.matcher(head).matches();
	}

	/**
	 * Auto detect the encoding of the input stream.
	 *
	 * This encoding is used to convert the original content into appropriate UTF-8
	 *
	 * @return the likely valid encoding for the CSV file.
	 */
	public static String determineEncoding(String contents) {
		// Prefer extended ASCII when it can hold the content, otherwise detect heuristically
		if (canEncodeStringAsExtendedAscii(contents)) return "WINDOWS-1252";
		// Only reached for text that Windows-1252 cannot hold; the bytes handed to the detector
		// come from the platform default charset.
		byte[] inputStreamToDetect = contents.getBytes();
		return determineEncoding(inputStreamToDetect);
	}

	/**
	 * Round-trips the text through UTF-8 and through Windows-1252 and compares the results; a
	 * character Windows-1252 cannot encode does not survive its round trip, so the strings differ
	 * and the result is false.
	 */
	public static boolean canEncodeStringAsExtendedAscii(String contents) {
		try {
			return new String(contents.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8)
					.equals(new String(contents.getBytes("Windows-1252"), "Windows-1252"));
		} catch (UnsupportedEncodingException e) {
			return false;
		}
	}

	/**
	 * Auto detect the encoding of the input stream.
	 *
	 * This encoding is used to convert the original content into appropriate UTF-8
	 *
	 * @return the likely valid encoding for the CSV file.
	 */
	public static String determineEncoding(byte[] inputStreamToDetect) {
		// ICU scores each candidate charset with a confidence from 0 to 100; a name reported more
		// than once keeps the last confidence put into the map.
		CharsetDetector detector = new CharsetDetector();
		detector.setText(inputStreamToDetect);
		Map<String, Integer> charsetMap = new HashMap<String, Integer>();
		for (CharsetMatch match : detector.detectAll()) {
			String charset = match.getName(); // eg "UTF-8"
			int confidence = match.getConfidence(); // eg: 45
			charsetMap.put(charset, confidence);
		}
		String charset = null;
		Map.Entry<String, Integer> maxEntry = null;
		for (Map.Entry<String, Integer> entry : charsetMap.entrySet()) {
			// Strict greater-than, so among equal confidences the first entry in HashMap iteration
			// order wins.
			if (maxEntry == null || entry.getValue().compareTo(maxEntry.getValue()) > 0) {
				maxEntry = entry;
			}
		}
		if (maxEntry != null) {
			charset = maxEntry.getKey();
		} else {
			// Used only when the detector reports no candidate at all.
			charset = "Cp1252";
		}
		return charset;
	}

	public static void processCSVFile(File csvFile, Consumer<String[]> csvConsumeRowFunction) throws IOException {
		// Ensure to use appropriate character set (may have UTF8 BOM)
		InputStreamReader reader = determineStreamReader(csvFile);
		// Closing the CSVReader also closes the reader from determineStreamReader and so the file.
		try (CSVReader csvReader = new CSVReader(reader, ',', '"', NO_ESCAPE_CHARACTER)) {
			String[] line;
			// Ticks are stripped before control characters are removed, so the formula check sees
			// each cell as it was written.
			while ((line = csvReader.readNext()) != null) {
				// Restore protected formulas and remove ascii control characters
				line = Arrays.stream(line).map(CSVUtils::restoreFormula).map(XMLUtils::removeAsciiControlCharacters).toArray(String[]::new);
				csvConsumeRowFunction.accept(line);
			}
		}
	}

	/**
	 * Determines the character set of the provided CSV file from the BOM or heuristically using ICU4J
	 *
	 * @param csvFile CSV file
	 * @return Java style stream reader (converts into UTF8)
	 * @throws IOException if the input can't be read
	 */
	public static InputStreamReader determineStreamReader(File csvFile) throws IOException {
		// The caller owns the returned reader and must close it.
		FileInputStream csvStream = new FileInputStream(csvFile);
		BOMInputStream bOMInputStream = new BOMInputStream(csvStream, ByteOrderMark.UTF_8, ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_16LE, ByteOrderMark.UTF_32BE,
				ByteOrderMark.UTF_32LE);
		InputStreamReader reader;
		// BOMInputStream compares the first bytes with the listed marks and skips a matching one,
		// so the mark never reaches the parser as text.
		ByteOrderMark bom = bOMInputStream.getBOM(); // UTF 8 BOM etc
		if (bom != null) {
			String charsetName = bom.getCharsetName(); // "UTF-8"
			reader = new InputStreamReader(new BufferedInputStream(bOMInputStream), charsetName);
		} else {
			// Without a mark the file is read twice: determineEncoding scans it through its own
			// stream, and the fresh stream opened here is the one decoded.
			csvStream.close();
			// re-open the file and use a bespoke character set detector on the stream
			String encoding = determineEncoding(csvFile);
			csvStream = new FileInputStream(csvFile);
			try {
				reader = new InputStreamReader(csvStream, encoding);
			} catch (UnsupportedEncodingException e) {
				csvStream.close();
				throw e;
			}
		}
		return reader;
	}

	/**
	 * Matches the Predefined constant name ignoring case, e.g. "excel" or "rfc4180"; an unknown
	 * name throws IllegalArgumentException.
	 */
	public static CSVFormat csvFormatFromString(String name) {
		for (CSVFormat.Predefined p : CSVFormat.Predefined.values()) {
			if (p.name().equalsIgnoreCase(name)) {
				return p.getFormat();
			}
		}
		throw new IllegalArgumentException("Unknown Apache Commons CSV format: " + name);
	}

	public static List<String> getCsvValues(String s) {
		if (s == null || s.isBlank()) {
			return null;
        }
        // Parts are trimmed, empties dropped and duplicates removed keeping first order, e.g. " a,
        // b ,,a " gives [a, b]; the list is unmodifiable, and null or blank input gives null
        // rather than an empty list.
        return Arrays.stream(s.split(",")).map(String::trim).filter((String t) -> !t.isEmpty()).distinct().toList();
	}

}
