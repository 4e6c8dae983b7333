package com.calvitra.settings.export;

import com.calvitra.utils.CSVUtils;

import java.io.IOException;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Writes the rows of an exported ignore or exception list (header first) as formula-safe CSV text.
 */
@Component
public class IgnoreListCsvExporter {

    public String createReport(List<String[]> rows) throws IOException {
        return CSVUtils.formatToCSV(rows);
    }
}
