/*
 * Sends CSV text to the browser as a file download and reads uploaded CSV lists. A download is
 * named <name>.csv; the UTF-8 variant starts the file with a byte-order mark so spreadsheet
 * programs read non-ASCII text correctly. Uploaded lists may start with the expected header row,
 * which is skipped; blank cells are ignored.
 */
package com.calvitra.common.service;

import com.calvitra.exception.CSVReportException;
import com.calvitra.settings.dto.AcronymIgnore;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.input.BOMInputStream;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class CsvService {

    private static final String CSV_CONTENT_TYPE = "text/csv";
    private static final byte[] UTF8_BOM = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};

    public void downloadCsv(String csv, String fileName, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        write(csv.getBytes(StandardCharsets.UTF_8), false, fileName, response);
    }

    public void downloadCsvAsUtf8(String csv, String fileName, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        write(csv.getBytes(StandardCharsets.UTF_8), true, fileName, response);
    }

    /** The first column of each row; the header row (when it matches) and blank cells are skipped. */
    public List<String> getStringListFromCsv(MultipartFile file, String[] header) throws IOException, CSVReportException {
        List<String> values = new ArrayList<>();
        for (CSVRecord row : read(file, header)) {
            String value = row.get(0).trim();
            if (!value.isEmpty()) {
                values.add(value);
            }
        }
        return values;
    }

    /** Rows of word and regex flag ("true" in any case); a missing flag means false. */
    public List<AcronymIgnore> getAcronymIgnoreListFromCsv(MultipartFile file, String[] header)
            throws IOException, CSVReportException {
        List<AcronymIgnore> values = new ArrayList<>();
        for (CSVRecord row : read(file, header)) {
            String word = row.get(0).trim();
            if (!word.isEmpty()) {
                boolean regex = row.size() > 1 && Boolean.parseBoolean(row.get(1).trim());
                values.add(new AcronymIgnore(word, regex));
            }
        }
        return values;
    }

    private static List<CSVRecord> read(MultipartFile file, String[] header) throws IOException, CSVReportException {
        List<CSVRecord> rows;
        try (Reader reader = new InputStreamReader(
                BOMInputStream.builder().setInputStream(file.getInputStream()).get(), StandardCharsets.UTF_8)) {
            rows = CSVFormat.DEFAULT.parse(reader).getRecords();
        } catch (IllegalStateException | java.io.UncheckedIOException e) {
            throw new CSVReportException("The CSV file could not be read: " + e.getMessage());
        }
        if (!rows.isEmpty() && header != null && header.length > 0
                && rows.get(0).get(0).trim().equalsIgnoreCase(header[0])) {
            rows = rows.subList(1, rows.size());
        }
        return rows;
    }

    private static void write(byte[] body, boolean withBom, String fileName, HttpServletResponse response)
            throws IOException {
        response.setContentType(CSV_CONTENT_TYPE + ";charset=UTF-8");
        response.setHeader(HttpHeaders.CONTENT_DISPOSITION,
                ContentDisposition.attachment().filename(fileName + ".csv", StandardCharsets.UTF_8).build().toString());
        response.setContentLength(body.length + (withBom ? UTF8_BOM.length : 0));
        if (withBom) {
            response.getOutputStream().write(UTF8_BOM);
        }
        response.getOutputStream().write(body);
        response.getOutputStream().flush();
    }
}
